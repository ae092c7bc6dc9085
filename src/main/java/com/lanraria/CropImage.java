/*
 * Crop screen that takes an image either as a Bitmap in the "data" extra or from the intent's data
 * URI. It shows the image in a CropImageView with a centered square HighlightView and lets the
 * user rotate the image and move the crop box. On save it draws the crop region into a new bitmap,
 * then either returns it inline in the result intent or, by default, writes it as JPEG at quality
 * 75 to the MediaStore.EXTRA_OUTPUT URI through a background job. outputX, outputY and
 * EXTRA_OUTPUT are required. mBitmap is recycled as soon as the cropped copy exists, and onDestroy
 * recycles it if that never happened.
 */
package com.lanraria;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.util.StringUtil;
import com.torrotia.util.graphics.ImageUtil;

import java.io.IOException;
import java.io.OutputStream;

public class CropImage extends WatchedActivity {

    private final Bitmap.CompressFormat mOutputFormat = Bitmap.CompressFormat.JPEG;
    private CropImageView mImageView;
    private ContentResolver mContentResolver;
    private Bitmap mBitmap;
    private Uri mSaveUri = null;
    /**
     * Set on the first save tap so repeated taps return early; it stays set for the rest of the
     * activity.
     */
    boolean mSaving;
    private final Handler mHandler = new Handler();
    /**
     * Target size in pixels; onCreate rejects 0 for either dimension, so later code can rely on
     * both being nonzero.
     */
    private int mOutputX;
    private int mOutputY;
    /**
     * Chooses between the two crop paths in createCroppedBitmap: true scales the crop to the
     * output size, false copies it unscaled into an exact output-sized canvas.
     */
    private boolean mScale;
    /**
     * Passed on to Util.transform in scaleBitmapToOutput.
     */
    private boolean mScaleUp = true;
    private boolean mReturnDataInIntent = false;

    /**
     * The crop box currently attached to mImageView; each rotation replaces it with a new default
     * box.
     */
    HighlightView mCrop;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mContentResolver = getContentResolver();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_crop);

        mImageView = (CropImageView) findViewById(R.id.image_crop);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mBitmap = extras.getParcelable("data");
            mOutputX = extras.getInt("outputX", 0);
            mOutputY = extras.getInt("outputY", 0);
            mScale = extras.getBoolean("scale", true);
            mScaleUp = extras.getBoolean("scaleUpIfNeeded", true);
            mSaveUri = extras.getParcelable(MediaStore.EXTRA_OUTPUT);
            mReturnDataInIntent = extras.getBoolean("return-data", false);
        }

        // Throws unless EXTRA_OUTPUT is set and both output sizes are nonzero, which also covers a
        // null extras bundle, where all three keep their defaults.
        if (false == (mSaveUri != null && mOutputX != 0 && mOutputY != 0)) {
            throw new IllegalStateException("missing one of the following extras outputX outputY " +
                    MediaStore.EXTRA_OUTPUT);
        }

        Ln.v("CropImage %s", "calling package " + getCallingPackage());
        // finish only schedules the close, so setup continues below.
        if (mReturnDataInIntent && getCallingPackage() == null) {
            // Returning data in the intent requires the activity to be started with
            // 'startActivityForResult', which provides a calling package.
            Ln.e("Cannot request return data in the intent without a calling package. " +
                    "Should be using StartActivtyForResult");
            finish();
        }

        // If the bitmap wasn't provided via the intent then it must be in
        // the Intent's URI/Media URL
        if (mBitmap == null) {
            Uri source = intent.getData();
            try {
                Point displaySize = new Point();
                this.getWindowManager().getDefaultDisplay().getSize(
                        displaySize);
                final String localFilePath = ImageUtil
                        .mediaImageUriToLocalFilePath(this, source);
                mBitmap = ImageUtil.getOrientedBitmap(localFilePath, displaySize, null);

                Ln.v("CropImage %s", String.format("Bitmap size is (%dW x %dH)",
                        mBitmap.getWidth(), mBitmap.getHeight()));
            } catch (Exception ex) {
                // Any exception while resolving or decoding the source ends the activity, with no
                // result set here.
                Ln.e(ex, "CropImage %s",
                        "Could not create bitmap from source " + StringUtil.safeToString(source));
                mBitmap = null;
                finish();
                return;
            }
        }

        mImageView.setImageBitmapResetBase(mBitmap, true);

        if (mImageView.getScale() == 1F) {
            mImageView.center(true, true);
        }

        // Runs after the bitmap is in the view, because the new box is set up with the view's
        // current image matrix.
        makeDefaultHighlightView();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Button onClick handlers
        findViewById(R.id.button_crop_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ln.v("CropImage %s", "Cancel tapped");
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        findViewById(R.id.button_crop_save).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Ln.v("CropImage %s", "Save tapped");
                onSaveClicked();
            }
        });

        // Rotating by -90 degrees replaces mBitmap. The old crop box is removed and a fresh
        // default one is built from the new bitmap's size, since the old box's coordinates belong
        // to the previous bitmap.
        findViewById(R.id.button_crop_rotate_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ln.v("CropImage %s", "Rotate Left tapped");
                Point displaySize = new Point();
                CropImage.this.getWindowManager().getDefaultDisplay().getSize(displaySize);
                mBitmap = Util.rotateImage(mBitmap, displaySize, -90.0F);
                mImageView.setImageBitmapResetBase(mBitmap, true);
                mImageView.remove(mCrop);
                makeDefaultHighlightView();
            }
        });

        // Same as the left rotation, with +90 degrees.
        findViewById(R.id.button_crop_rotate_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ln.v("CropImage %s", "Rotate Right tapped");
                Point displaySize = new Point();
                CropImage.this.getWindowManager().getDefaultDisplay().getSize(displaySize);
                mBitmap = Util.rotateImage(mBitmap, displaySize, 90.0F);
                mImageView.setImageBitmapResetBase(mBitmap, true);
                mImageView.remove(mCrop);
                makeDefaultHighlightView();
            }
        });
    }

    /**
     * Builds a square crop box whose side is 4/5 of the shorter image side, centered on the
     * bitmap: a 1000x600 bitmap gives side 480 at x 260, y 60. Integer division truncates, so an
     * odd leftover puts the box one pixel off center.
     */
    private void makeDefaultHighlightView() {
        HighlightView hv = new HighlightView(mImageView);

        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();

        Rect imageRect = new Rect(0, 0, width, height);

        // Make the default size about 4/5 of the width or height
        int cropWidth = Math.min(width, height) * 4 / 5;
        @SuppressWarnings("SuspiciousNameCombination")
        int cropHeight = cropWidth;

        int x = (width - cropWidth) / 2;
        int y = (height - cropHeight) / 2;

        RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
        hv.setup(mImageView.getImageMatrix(), imageRect, cropRect, false, true);
        mImageView.add(hv);
        // Kept in mCrop so that save and rotation can find the current box.
        mCrop = hv;
        mCrop.setFocus(true);
    }

    /**
     * Ignores taps while a save is under way or when there is no crop box.
     */
    private void onSaveClicked() {

        if (mSaving) {
            Ln.v("CropImage %s", "onSaveClicked already saving return");
            return;
        }

        if (mCrop == null) {
            Ln.v("CropImage %s", "onSaveClicked crop is null return");
            return;
        }

        mSaving = true;
        Bitmap croppedImage = createCroppedBitmap();

        if (croppedImage == null) {
            Ln.v("CropImage %s", "onSaveClicked failed to create a cropped image.");
            finish();
            // fall through to handle a null image.
        }

        // If the data should be returned as part of the intent.
        if (mReturnDataInIntent) {
            // Inline return puts the bitmap in a Bundle under "data", inside an intent whose
            // action is "inline-data".
            Bundle extras = new Bundle();
            extras.putParcelable("data", croppedImage);
            Ln.v("CropImage %s",
                    "onSaveClicked Returning the cropped image in the intent.");
            Ln.v("CropImage %s",
                    "onSaveClicked calling activity is now " + getCallingPackage());
            setResult(RESULT_OK, new Intent().setAction("inline-data").putExtras(extras));
            finish();
            Ln.v("CropImage %s", "onSaveClicked croppedImage recycled " +
                    croppedImage.toString());
            croppedImage.recycle();
        } else {
            Ln.v("CropImage %s",
                    "onSaveClicked Saving croppedImage to the specified URI.");
            // b is a final copy of the reference so the anonymous Runnable can capture it;
            // saveOutput runs through Util.startBackgroundJob with mHandler.
            final Bitmap b = croppedImage;
            Util.startBackgroundJob(this, null, "Saving image", new Runnable() {
                @Override
                public void run() {
                    saveOutput(b);
                }
            }, mHandler);
        }
    }

    /**
     * With both output sizes nonzero, which onCreate guarantees, mScale alone picks the branch,
     * and either branch recycles mBitmap.
     */
    private Bitmap createCroppedBitmap() {

        Rect r = mCrop.getCropRect();

        int width = r.width();
        int height = r.height();

        Bitmap croppedImage = null;

        // free memory
        if (mOutputX != 0 && mOutputY != 0 && !mScale) {
            // Unscaled path: the crop is centered in an exact outputX x outputY RGB_565 bitmap.
            // With a 400x300 crop and a 200x200 output, dx 100 and dy 50 shrink the source to its
            // middle 200x200. With a 100x100 crop, dx and dy are -50, so the source stays whole
            // and the destination shrinks to the middle 100x100, leaving the rest of the output
            // unpainted.
            Bitmap b = Bitmap.createBitmap(mOutputX, mOutputY, Bitmap.Config.RGB_565);

            Canvas canvas = new Canvas(b);
            Rect srcRect = r;
            Rect dstRect = new Rect(0, 0, mOutputX, mOutputY);
            int dx = (srcRect.width() - dstRect.width()) / 2;
            int dy = (srcRect.height() - dstRect.height()) / 2;
            srcRect.inset(Math.max(0, dx), Math.max(0, dy));
            dstRect.inset(Math.max(0, -dx), Math.max(0, -dy));
            canvas.drawBitmap(mBitmap, srcRect, dstRect, null);

            // The view is detached from mBitmap before the bitmap is recycled, so the view does
            // not keep drawing a recycled bitmap.
            mImageView.setImageBitmapResetBase(null, false);
            mBitmap.recycle();
            croppedImage = b;
        } else if (mOutputX != 0 && mOutputY != 0 && mScale) {
            // Scaled path: copy the crop at its own size, then pass it to scaleBitmapToOutput.
            croppedImage = scaleBitmapToOutput(createCroppedImage(r, width, height));
        }

        return croppedImage;
    }

    /**
     * Repeats the output-size and mScale checks, so a call from the scaled branch always goes to
     * Util.transform with mScaleUp; otherwise the input comes back unchanged.
     */
    private Bitmap scaleBitmapToOutput(Bitmap croppedImage) {

        if (mOutputX != 0 && mOutputY != 0 && mScale) {
            Ln.v("CropImage %s",
                    "scaleBitmapToOutput Scaling bitmap if needed using 'Util.transform'.");
            croppedImage = Util.transform(new Matrix(), croppedImage, mOutputX, mOutputY, mScaleUp, true);
        }

        return croppedImage;
    }

    /**
     * Copies rectangle r of mBitmap one-to-one into a new width x height ARGB_8888 bitmap, then
     * detaches and recycles mBitmap, so mBitmap is unusable after this call.
     */
    private Bitmap createCroppedImage(Rect r, int width, int height) {
        Bitmap croppedImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(croppedImage);
        Rect dstRect = new Rect(0, 0, width, height);
        canvas.drawBitmap(mBitmap, r, dstRect, null);

        mImageView.setImageBitmapResetBase(null, false);
        mBitmap.recycle();

        return croppedImage;
    }

    /**
     * saved stays false when the stream cannot be opened or compress fails, and the result is then
     * RESULT_CANCELED. The result intent's action is the save URI's string, and its extras bundle
     * is empty.
     */
    private void saveOutput(Bitmap croppedImage) {

        if (mSaveUri != null) {
            OutputStream outputStream = null;
            boolean saved = false;
            try {
                outputStream = mContentResolver.openOutputStream(mSaveUri);
                if (outputStream != null) {
                    saved = croppedImage.compress(mOutputFormat, 75, outputStream);
                }
            } catch (IOException ex) {
                Ln.e(ex, "CropImage %s", "saveOutput Cannot open file: " + mSaveUri);
            } finally {
                // Util.closeSilently gets the stream in finally, on every path, including when
                // openOutputStream returned null.
                Util.closeSilently(outputStream);
            }

            Ln.v("CropImage %s", "saveOutput setting intent result and bundle");
            Bundle extras = new Bundle();
            setResult(saved ? RESULT_OK : RESULT_CANCELED,
                    new Intent(mSaveUri.toString()).putExtras(extras));

        } else {
            Ln.e("CropImage %s", "saveOutput no defined destination uri");

        }
        // finish runs on both branches, and the cropped bitmap is recycled after it.
        finish();

        Ln.v("CropImage %s", "saveOutput croppedImage recycled " + croppedImage.toString());
        croppedImage.recycle();
    }

    /**
     * Recycles mBitmap only if no crop has done so already, clearing it from the view first.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if ((mBitmap != null) && (!mBitmap.isRecycled())) {
            Ln.v("CropImage %sonDestroyrecycling mBitmap :: " + mBitmap.toString());
            mImageView.setImageBitmapResetBase(null, false);
            mBitmap.recycle();
        }
    }
}
