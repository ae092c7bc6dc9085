package com.torrotia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

/**
 * An ImageWorker that decodes image files scaled down to about the size they are shown at.
 */
public class ImageResizer extends ImageWorker {
    protected final int mImageSize;

    /**
     * @param imageSize the width and height, in pixels, the images are decoded for
     */
    public ImageResizer(Context context, int imageSize) {
        super(context);
        mImageSize = imageSize;
    }

    @Override
    protected Bitmap processBitmap(String data) {
        return decodeSampledBitmapFromFile(data, mImageSize, mImageSize, getImageCache());
    }

    /**
     * Decodes the file at a power-of-two sample size that keeps it at least reqWidth x reqHeight.
     * A given cache is asked first and keeps the result. Returns null when the file can't be read.
     */
    public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight, ImageCache cache) {
        final String key = filename + "@" + reqWidth + "x" + reqHeight;
        if (cache != null) {
            Bitmap cached = cache.getBitmapFromMemCache(key);
            if (cached != null) {
                return cached;
            }
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        options.inSampleSize = calculateInSampleSize(new Point(options.outWidth, options.outHeight), new Point(reqWidth, reqHeight));
        options.inJustDecodeBounds = false;
        final Bitmap bitmap = BitmapFactory.decodeFile(filename, options);
        if (cache != null) {
            cache.addBitmapToCache(key, bitmap);
        }
        return bitmap;
    }

    /**
     * The largest power of two by which the image can be divided while both sides stay at least
     * the requested size; 1 when the image is already that small. For example 4000 x 3000 into
     * 500 x 500 gives 4 (1000 x 750).
     */
    public static int calculateInSampleSize(Point imageSize, Point requestedSize) {
        int sampleSize = 1;
        if (requestedSize.x <= 0 || requestedSize.y <= 0) {
            return sampleSize;
        }
        while (imageSize.x / (sampleSize * 2) >= requestedSize.x && imageSize.y / (sampleSize * 2) >= requestedSize.y) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
