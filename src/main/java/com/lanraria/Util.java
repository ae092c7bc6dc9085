package com.lanraria;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Handler;

import com.torrotia.Ln;

import java.io.Closeable;
import java.io.IOException;

/**
 * Bitmap and job helpers of the crop screen.
 */
public final class Util {

    private Util() {
    }

    /**
     * Returns a copy of the bitmap turned by the given degrees, scaled down when needed so that it
     * fits the given size.
     */
    public static Bitmap rotateImage(Bitmap source, Point maxSize, float degrees) {
        final Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        final boolean sideways = Math.abs(degrees) % 180 == 90;
        final int width = sideways ? source.getHeight() : source.getWidth();
        final int height = sideways ? source.getWidth() : source.getHeight();
        final float scale = Math.min(1f, Math.min((float) maxSize.x / width, (float) maxSize.y / height));
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Scales the source so that it covers targetWidth x targetHeight and returns the centre part of
     * that size. When scaleUp is false a smaller source is not enlarged, and the result is only as
     * big as the source allows. The source is recycled when asked and not returned itself.
     */
    public static Bitmap transform(Matrix scaler, Bitmap source, int targetWidth, int targetHeight, boolean scaleUp, boolean recycle) {
        float scale = Math.max((float) targetWidth / source.getWidth(), (float) targetHeight / source.getHeight());
        if (scale > 1f && !scaleUp) {
            scale = 1f;
        }
        scaler.setScale(scale, scale);
        final Bitmap scaled = scale == 1f ? source
                : Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), scaler, true);
        final int width = Math.min(targetWidth, scaled.getWidth());
        final int height = Math.min(targetHeight, scaled.getHeight());
        final Bitmap result = Bitmap.createBitmap(scaled, (scaled.getWidth() - width) / 2, (scaled.getHeight() - height) / 2, width, height);
        if (scaled != source && scaled != result) {
            scaled.recycle();
        }
        if (recycle && source != result) {
            source.recycle();
        }
        return result;
    }

    /**
     * Runs the job on its own thread while a progress dialog shows the message; the dialog is
     * dismissed through the handler when the job ends.
     */
    public static void startBackgroundJob(Activity activity, String title, String message, final Runnable job, final Handler handler) {
        final ProgressDialog dialog = ProgressDialog.show(activity, title, message, true, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    job.run();
                } finally {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    public static void closeSilently(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Ln.w(e);
        }
    }
}
