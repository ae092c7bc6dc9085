/*
 * Decodes images scaled for a square target size. Plain file paths go through the parent's cached
 * file decoder, and strings with a URI scheme are read through the content resolver. A URI is
 * opened twice: once for its bounds only, to pick the sample size, and then for the pixels.
 */
package com.torrotia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;

import com.torrotia.Ln;

import java.io.IOException;
import java.io.InputStream;

/**
 * An ImageResizer that also takes content and file URIs, read through the content resolver.
 */
public class ImageFetcher extends ImageResizer {

    public ImageFetcher(Context context, int imageSize) {
        super(context, imageSize);
    }

    @Override
    protected Bitmap processBitmap(String data) {
        return decodeSampledBitmapFromFile(data);
    }

    /**
     * Decodes a file path or URI at this fetcher's image size.
     */
    public Bitmap decodeSampledBitmapFromFile(String data) {
        final Uri uri = Uri.parse(data);
        // A string with no scheme is taken as a file path, and only this branch goes through the
        // size-keyed image cache.
        if (uri.getScheme() == null) {
            return decodeSampledBitmapFromFile(data, mImageSize, mImageSize, getImageCache());
        }
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(uri, options);
            options.inSampleSize = calculateInSampleSize(new Point(options.outWidth, options.outHeight), new Point(mImageSize, mImageSize));
            options.inJustDecodeBounds = false;
            return decode(uri, options);
        } catch (IOException e) {
            Ln.e(e, "ImageFetcher: cannot read %s", data);
            return null;
        }
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        // A null stream from the resolver gives null rather than an exception, and the finally
        // closes the stream even when decoding throws.
        final InputStream in = mContext.getContentResolver().openInputStream(uri);
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
