/*
 * Wraps one decoded image, which is either an animated Movie or a Drawable, chosen when it is
 * built from a resource, raw bytes, a Bitmap, a Drawable or a file path. Callers check isAnimated,
 * then take the object out with get. get returns null when the stored object is not of the
 * requested class, and also when decoding failed and nothing was stored.
 */
package com.torrotia.bbmds;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.torrotia.Ln;
import com.torrotia.util.Util;
import com.torrotia.util.graphics.ImageUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class Image {

    private boolean mAnimated = false;
    private Object mImage = null;
    private byte[] mRawData;

    public Image(Resources res, int resourceId) {
        InputStream inputStream = res.openRawResource(resourceId);
        Movie m = Movie.decodeStream(inputStream);
        Util.closeQuietly(inputStream);
        // A Movie counts as animated only with a positive duration. Otherwise the resource is
        // reopened, because the first stream has already been read and closed, and it is decoded
        // again as a BitmapDrawable.
        if (m != null && m.duration() > 0) {
            mImage = m;
            mAnimated = true;
        } else {
            mAnimated = false;
            inputStream = res.openRawResource(resourceId);
            try {
                mImage = new BitmapDrawable(res, inputStream);
            } catch (OutOfMemoryError oome) {
                Ln.e(oome);
            } finally {
                Util.closeQuietly(inputStream);
            }
        }
    }

    public Image(Resources res, byte[] rawImageData) {
        Movie m = Movie.decodeByteArray(rawImageData, 0, rawImageData.length);
        // Only this constructor keeps the raw bytes; getRawData returns null for every other
        // constructor.
        mRawData = rawImageData;
        if (m != null && m.duration() > 0) {
            mImage = m;
            mAnimated = true;
        } else {
            mAnimated = false;
            try {
                mImage = new BitmapDrawable(res, new ByteArrayInputStream(rawImageData));
            } catch (OutOfMemoryError oome) {
                Ln.e(oome);
            }
        }
    }

    public Image(Bitmap image) {
        mAnimated = false;
        mImage = new BitmapDrawable(image);
    }

    public Image(Drawable drawable) {
        mAnimated = false;
        mImage = drawable;
    }

    public Image(String file) {
        String contentType = ImageUtil.getMimeType(file);
        // A GIF is decoded as a Movie and flagged animated without the duration check that the
        // resource and byte constructors make.
        if ("image/gif".equalsIgnoreCase(contentType)) {
            mAnimated = true;
            mImage = Movie.decodeFile(file);
        } else {
            mAnimated = false;
            mImage = Drawable.createFromPath(file);
        }
    }

    public boolean isAnimated() {
        return mAnimated;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Class<T> clazz) {
        // For example, get(Movie.class) on a still image returns null, while get(Drawable.class)
        // returns the drawable.
        return (clazz.isInstance(mImage) ? (T) mImage : null);
    }

    public byte[] getRawData() {
        return mRawData;
    }
}
