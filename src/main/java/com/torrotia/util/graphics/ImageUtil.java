package com.torrotia.util.graphics;

import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.bbmds.Image;
import com.torrotia.util.ImageCache;
import com.torrotia.util.ImageResizer;
import com.torrotia.util.StringUtil;
import com.torrotia.util.Util;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.NonWritableChannelException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers for temporary image files, gallery saves, JPEG compression, EXIF orientation,
 * MIME types and bitmap conversion.
 */
public class ImageUtil {

    /**
     * Returns temporary file name for storing user icon
     * @param context
     * @param isGif
     * @return The file's path
     */
    public static String getUserIconTempPath(Context context, boolean isGif){
        // The name is the current time in milliseconds, so two calls in the same millisecond with
        // the same isGif flag return the same path.
        File tempDirectory = getTempTransferDirectory(context);
        String extension = isGif ? ".gif" : ".jpg";
        final String dstFilePath = tempDirectory.getAbsolutePath() + File.separator + System.currentTimeMillis() + extension;

        return dstFilePath;
    }

    /**
     * Does nothing when path or context is null. A failed copy shows a toast matching the
     * exception and returns before the media scan.
     */
    public static void saveImageToGallery(final String path, Context context) {
        if(path != null && context != null) {
            // Type 1 makes newFile build an IMG_<yyyyMMdd_HHmmss>.jpg path in Pictures/BBM.
            Uri pictureUri = getOutputMediaFileUri(1);

            try {
                copyFile(path, pictureUri.getPath());
            } catch (NonReadableChannelException e) {
                Util.showDefaultToast(context, context.getString(R.string.tab_profile_save_unable_to_read));
                Ln.e(e);
                return;
            } catch (NonWritableChannelException e) {
                Util.showDefaultToast(context, context.getString(R.string.tab_profile_save_unable_to_write));
                Ln.e(e);
                return;
            } catch (IOException e) {
                Util.showDefaultToast(context, context.getString(R.string.tab_profile_save_cannot_copy));
                Ln.e(e);
                return;
            }

            // The scan runs only after a successful copy, so the gallery indexes a complete file.
            scanMedia(context, pictureUri);
            Util.showDefaultToast(context, context.getString(R.string.tab_profile_save_ok));
        }
    }

    /**
     * Copy the given file (source file - fromFile) to the destination file (toFile).
     * Will overwrite any existing file in the destination.
     * @param fromFile
     * @param toFile
     * @throws IOException
     * @throws NonReadableChannelException
     * @throws NonWritableChannelException
     */
    public static void copyFile(String fromFile, String toFile ) throws IOException, NonReadableChannelException, NonWritableChannelException {
        File sourceFile = new File(fromFile);
        File destFile = new File(toFile);

        // Opening the output stream truncates any existing destination, which is what makes the
        // copy overwrite.
        FileInputStream source = new FileInputStream( sourceFile );
        FileOutputStream destination = null;
        try {
            destination =  new FileOutputStream( destFile.getPath() );
            FileChannel sourceChannel   = source.getChannel();
            FileChannel destinationChannel = destination.getChannel();
            // Copies from position 0 up to the source size as measured now.
            sourceChannel.transferTo(0, sourceChannel.size(), destinationChannel);

            destination.flush();
        } finally {
            source.close();
            if (destination != null) {
                destination.close();
            }
        }
    }

    private static File getTempTransferDirectory(Context context){
        // The directory sits under the app's internal files directory. mkdirs also returns quietly
        // when the directory already exists.
        File tempDirectory = new File(context.getFilesDir().getAbsolutePath(), "tmp/transfer");
        tempDirectory.mkdirs();
        return tempDirectory;
    }

    /**
     * Helper for saving images. Compresses image by reducing quality in increments of 10% till the
     * file is smaller than 32 KB.
     *
     * @param bitmap The image to be saved
     * @param filepath The path of the output file
     * @param cropSquare If true, the image is cropped to a square before compression
     * @return true if the image was compressed, and false if the bitmap is null
     */
    public static boolean compressJpegImage(Bitmap bitmap, String filepath, boolean cropSquare) throws IOException {
        FileOutputStream file;

        if (null == bitmap) {
            return false;
        }
        if(cropSquare){
            // When cropping happens, cropSquare recycles the bitmap that was passed in, so only
            // the returned one is used from here on.
            bitmap = cropSquare(bitmap);
        }

        File outputFile = new File(filepath);

        if(outputFile.exists()){
            outputFile.delete();
        }

        outputFile.createNewFile();
        file = new FileOutputStream(outputFile);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, file);
        file.close();

        // 32768 bytes is the 32 KB limit. Smaller results keep the quality-100 file and skip the
        // loop.
        if(outputFile.length() > 32768L){
            if(outputFile.exists()){
                outputFile.delete();
            }
            outputFile.createNewFile();
            file = new FileOutputStream(outputFile);
            int quality = 100;
            // Each pass rewrites the file 10 lower, 100, 90, 80 and so on. It stops once the file
            // is under 32768 bytes or compress returns false.
            while (bitmap.compress(Bitmap.CompressFormat.JPEG, quality, file)){
                file.flush();
                file.close();

                // The length is read only after the stream is closed, so the whole written file is
                // counted.
                outputFile = new File(filepath);
                if (outputFile.length() < 32768L){
                    break;
                }
                quality -= 10;
                if(outputFile.exists()){
                    outputFile.delete();
                }
                outputFile.createNewFile();
                file = new FileOutputStream(outputFile);
            }

            // This closes the stream that is left open when compress returns false. After a break
            // it is already closed.
            file.flush();
            file.close();
        }

        return true;
    }

    /**
     * Compress the image stored at the given path, overwriting it.
     *
     * @param path the file path to the image to be compressed
     * @param cropSquare Whether to crop the image to a square
     *
     * @return true iff the image was successfully saved
     */
    public static boolean compressJpegImage(String path, boolean cropSquare) {
        // The image is decoded at most about 320x320 before cropping and compression. The result
        // then overwrites the source path.
        Point maxSize = new Point(320, 320);
        try {
            Bitmap photo = ImageUtil.getOrientedBitmap(path, maxSize, null);
            return compressJpegImage(photo, path, cropSquare);
        } catch (IOException e) {
            Ln.e(e);
        } catch (NullPointerException e) {
            Ln.e(e);
        }
        return false;
    }

    public static Bitmap getOrientedBitmap(String filename, Point maxSize, ImageCache cache) throws IOException {
        Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFile(filename, maxSize.x, maxSize.y, cache);
        Matrix matrix = getBitmapOrientationMatrixFromEXIFTag(filename);
        // The image is rotated only for EXIF rotations of 90, 180 or 270. For 0, -1 and any other
        // raw value the matrix stays the identity.
        if (!matrix.isIdentity()){
            bitmap = com.lanraria.Util.rotateImage(bitmap, maxSize, getOrientation(filename));
        }
        return bitmap;
    }

    /**
     * Only 90, 180 and 270 add a rotation. Every other value from getOrientation, including -1 and
     * flip codes, gives an identity matrix.
     */
    public static Matrix getBitmapOrientationMatrixFromEXIFTag(String filepath) {
        Matrix m = new Matrix();
        switch (getOrientation(filepath)) {
            case 90:
                m.postRotate(90);
                break;
            case 180:
                m.postRotate(180);
                break;
            case 270:
                m.postRotate(270);
                break;
            case 0:
            default:
        }
        return m;
    }

    /**
     * <p>Get the photo orientation from an image's EXIF data<p>
     * @param filename
     * @return Photo orientation in degrees; other EXIF values are returned unchanged, -1 if unreadable
     */
    public static int getOrientation(String filename){
        // -1 is kept when the EXIF data cannot be read. A readable file without the tag defaults
        // to ORIENTATION_NORMAL, which is 0.
        int exifOrientation = -1;

        try {
            ExifInterface exif = new ExifInterface(StringUtil.safeString(filename));
            exifOrientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            Ln.e(e);
        }

        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: return 90;
            case ExifInterface.ORIENTATION_ROTATE_180: return 180;
            case ExifInterface.ORIENTATION_ROTATE_270: return 270;
            case ExifInterface.ORIENTATION_NORMAL: return 0;
            // Other EXIF codes are passed through as raw values, not degrees.
            default: return exifOrientation;
        }
    }

    /**
     * Check if the uri is an http uri
     * @param filepath
     * @return returns true if the filepath is an http uri
     */
    private static boolean isHttpUri(String filepath){
        boolean httpUri = false;

        try{
            // Parsing a null path throws, and that is reported as not http.
            Uri fileUri = Uri.parse(filepath);
            String scheme = fileUri.getScheme();
            if ("http".equals(scheme) || "https".equals(scheme)) {
                httpUri = true;
            }
        }catch (NullPointerException e){
            Ln.v(e);
        }
        return httpUri;
    }

    /**
     * Converts an URI string to a file path.
     * @param context the calling Context
     * @param imageUri the URI of an image
     * @return String of the local file path (on the device) to the image.
     * @throws java.io.IOException
     */
    public static String mediaImageUriToLocalFilePath(Context context, Uri imageUri) throws IOException {
        String filepath;
        // file URIs map straight to their path. Any other scheme asks MediaStore first and copies
        // the content when that path is null, empty or http.
        if ("file".equals(imageUri.getScheme())) {
            filepath = imageUri.getPath();
        } else {
            filepath = ImageUtil.getFilePathFromMediaStore(context, imageUri);
            if(filepath == null || filepath.isEmpty() || isHttpUri(filepath)){
                Uri filepathUri = imageUri;
                // A non-null MediaStore path supplies only the name. The bytes are always read
                // from imageUri.
                if(filepath != null){
                    filepathUri = Uri.parse(filepath);
                }
                //if filepath is empty or http copy the content to a temp file, named randomly if no name is known
                String filename = new File(StringUtil.safeString(filepathUri.getLastPathSegment())).getName();
                // getName drops any directory part. An empty name, "." or ".." would point at the
                // directory itself or its parent, so a random name replaces it.
                if(filename.isEmpty() || ".".equals(filename) || "..".equals(filename)){
                    filename = UUID.randomUUID().toString();
                }
                File tempDirectory = getTempTransferDirectory(context);
                File tempFile = new File(tempDirectory, filename);
                // If the name does not resolve canonically to a direct child of the temp
                // directory, a random name is used. The copy then always lands directly inside
                // that directory.
                if (!tempDirectory.getCanonicalPath().equals(tempFile.getCanonicalFile().getParent())) {
                    tempFile = new File(tempDirectory, UUID.randomUUID().toString());
                }
                filepath = tempFile.getPath();
                // false truncates an existing file of the same name.
                FileOutputStream fileOutputStream = new FileOutputStream(filepath, false);
                InputStream inputStream = null;
                boolean copied = false;
                try {
                    inputStream = context.getContentResolver().openInputStream(imageUri);
                    byte[] buffer = new byte[1024];
                    int bytesRead = 0;
                    // Copies 1024 bytes at a time until read signals end of stream with -1.
                    while((bytesRead = inputStream.read(buffer)) != -1){
                        fileOutputStream.write(buffer, 0, bytesRead);
                    }
                    fileOutputStream.flush();
                    copied = true;
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } finally {
                        fileOutputStream.close();
                        if (!copied) {
                            tempFile.delete();
                        }
                    }
                }
            }
        }

        return filepath;
    }

    public static String getFilePathFromMediaStore(Context context, Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor;
        // Both branches run the query synchronously on the calling thread. On the main thread a
        // CursorLoader's loadInBackground is called directly.
        if(Looper.getMainLooper().getThread() == Thread.currentThread()) {
            CursorLoader loader = new CursorLoader(context, contentUri, proj, null, null, null);
            cursor = loader.loadInBackground();
        } else {
            //noinspection deprecation
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        }
        String selectedImagePath;
        if (cursor != null) {
            try {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                selectedImagePath = cursor.moveToFirst() ? cursor.getString(column_index) : null;
            } finally {
                cursor.close();
            }
        } else {
            // With no cursor, the URI's own path is returned as the file path.
            selectedImagePath = contentUri.getPath();
        }
        return selectedImagePath;
    }

    /** Create a file Uri for saving an image or video */
    public static Uri getOutputMediaFileUri(int type){
        File mediaFile = getOutputMediaFile(type);
        // Returns null when the type is neither 1 (image) nor 2 (video).
        return mediaFile != null ? Uri.fromFile(mediaFile) : null;
    }

    /** Create a File for saving an image or video */
    public static File getOutputMediaFile(int type){
        // This only logs. The path is still built on the public Pictures directory.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Ln.d("no external media available.");
        }

        File mediaDir = Environment.getExternalStoragePublicDirectory(
                  Environment.DIRECTORY_PICTURES);
        File mediaStorageDir = new File(mediaDir, "BBM");

        // Create the storage directory if it does not exist
        mediaStorageDir.mkdirs();

        return newFile(mediaStorageDir.getPath(), type);
    }

    private static File newFile(String directorPath, int type) {
        File mediaFile = null;
        // Locale.US keeps the digits ASCII whatever the device locale. The second resolution means
        // two calls in the same second with the same type get the same name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());

        if (type == 1){
            mediaFile = new File(directorPath + File.separator +
                        "IMG_"+ timeStamp + ".jpg");
        } else if(type == 2) {
            mediaFile = new File(directorPath + File.separator +
                        "VID_"+ timeStamp + ".mp4");
        }
        return mediaFile;
    }

    /**
     * Asks the MediaScanner, which builds a content provider index of the media files,
     * to scan the given file.
     * @param contentUri
     */
    public static void scanMedia(Context context, Uri contentUri){
        // The broadcast carries the file URI, so the scanner indexes that single file.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    public static Bitmap cropSquare(Bitmap photo) {
        if (photo == null) {
            Ln.w("ImageUtils.cropSquare. Bitmap is null return");
            return photo;
        }

        Bitmap sourceBitmap;
        int srcWidth  = photo.getWidth();
        int srcHeight = photo.getHeight();

        if(srcWidth > srcHeight){
            // Keeps a centred square. For example, 400x300 starts at x = (400-300)/2 = 50 and
            // keeps 300x300. The input is recycled, so callers must use only the returned bitmap.
            sourceBitmap = Bitmap.createBitmap(photo, (srcWidth-srcHeight)/2, 0, srcHeight, srcHeight);
            photo.recycle();
            Ln.v("ImageUtils.cropSquare. Cropped height");

        } else if (srcHeight > srcWidth){
            sourceBitmap = Bitmap.createBitmap(photo, 0, (srcHeight-srcWidth)/2, srcWidth, srcWidth);
            photo.recycle();
            Ln.v("ImageUtils.cropSquare. Cropped width");
        } else {
            // An already square bitmap is returned as the same object and is not recycled.
            sourceBitmap = photo;
        }

        return sourceBitmap;
    }

    /**
     * @param filePath file path to be used to detect MIME type
     * @return MIME type of a file, null if type cant be identified
     */
    public static String getMimeType(String filePath) {
        Preconditions.checkNotNull(filePath);
        File file = new File(filePath);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // Only the file name is used to find the extension. A name without an extension gives no
        // type.
        String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        return mime.getMimeTypeFromExtension(ext);
    }

    /**
     * For content URIs the MIME-type comes from the ContentResolver; otherwise it is determined
     * from the file extension.
     * @param context Context to be used to detect MIME type
     * @param imageUri image URI
     * @return MIME type of an Image, null if type cant be identified
     */
    public static String getMimeType(Context context, Uri imageUri){
        Preconditions.checkNotNull(imageUri);
        Preconditions.checkNotNull(context);

        String resultType;
        // Content URIs are typed by their provider. All other schemes are typed by the extension
        // of the URI path.
        if (ContentResolver.SCHEME_CONTENT.equals(imageUri.getScheme())) {
            ContentResolver cR = context.getContentResolver();
            resultType = cR.getType(imageUri);
        } else {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            resultType = mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(imageUri.getPath()));
        }
        Ln.v("ImageUtils.getMimeType Mime type = " + resultType);
        return resultType;
    }

    /**
     * Returns a bitmap from a drawable. A BitmapDrawable's own bitmap is returned; other
     * drawables are drawn into a new bitmap.
     * @param drawable
     * @return a Bitmap, or null if drawable is null
     */
    @SuppressWarnings("deprecation")
    public static Bitmap getBitmapFromDrawable(Drawable drawable) {
        Bitmap bitmap;
        if (drawable == null) {
            bitmap = null;
        } else if (drawable instanceof BitmapDrawable) {
            // The drawable's own bitmap is returned, not a new one.
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            // You must draw the Drawable to the Canvas to create a Bitmap.
            Canvas canvas = new Canvas(bitmap);
            // The drawable is stretched over the whole intrinsic-size canvas.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Return the exact frame of the movie asset at a specific time.
     * If the asset has no animation, then any value for animationTimeMs will return a static image
     * representing the asset.
     * @param movie A movie representing the animated asset.
     * @param animationTimeMs The time in the animation to capture.
     * @return A bitmap representation of the asset from a specific point in time.
     */
    @SuppressWarnings("deprecation")
    public static Bitmap getBitmapFromMovie(@SuppressWarnings("unused") Resources resources, Movie movie, int animationTimeMs) {
        // The bitmap matches the movie's size, and the frame is drawn at its origin.
        Bitmap bitmap = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        movie.setTime(animationTimeMs); // Set the point time in the animation
        movie.draw(canvas, 0, 0);
        return bitmap;
    }

    /**
     * Convert an image to its bitmap representation.
     * @param image Image to be converted
     * @return If the image types supports a bitmap representation, or contains the necessary data to
     * create one, then the bitmap is returned. Otherwise, the returned bitmap is absent.
     */
    public static Optional<Bitmap> getBitmapFromImage(Resources resources, Image image) {
        Bitmap bitmap = null;
        if (image.isAnimated()){
            Movie movie = image.get(Movie.class);
            if (movie != null) {
                bitmap = getBitmapFromMovie(resources, movie, 0); // Just use the first frame of a movie
            }
        } else {
            Drawable dr = image.get(Drawable.class);
            if (dr != null) {
                bitmap = getBitmapFromDrawable(dr);
            }
        }
        // Absent when the image holds no Movie (animated) or Drawable (static).
        return Optional.fromNullable(bitmap);
    }


}
