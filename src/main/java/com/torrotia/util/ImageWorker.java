package com.torrotia.util;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.torrotia.Ln;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads bitmaps into ImageViews off the main thread. The view shows the loading image until its
 * bitmap is ready; a view that was handed another image meanwhile keeps the newer one.
 * Subclasses say how a bitmap is made from the data string.
 */
public abstract class ImageWorker {
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    protected final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** The data each view waits for, so a late bitmap never lands in a view that moved on. */
    private final Map<ImageView, String> mPending = new WeakHashMap<ImageView, String>();
    private ImageCache mImageCache;
    private Bitmap mLoadingBitmap;

    protected ImageWorker(Context context) {
        mContext = context;
    }

    protected abstract Bitmap processBitmap(String data);

    public void setLoadingImage(int resId) {
        mLoadingBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
    }

    /**
     * The fragment manager is not used: the cache lives as long as this worker.
     */
    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = new ImageCache(cacheParams);
    }

    protected ImageCache getImageCache() {
        return mImageCache;
    }

    public void loadImage(final String data, final ImageView imageView) {
        if (data == null) {
            return;
        }
        final Bitmap cached = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(data);
        if (cached != null) {
            mPending.remove(imageView);
            imageView.setImageBitmap(cached);
            return;
        }
        mPending.put(imageView, data);
        if (mLoadingBitmap != null) {
            imageView.setImageBitmap(mLoadingBitmap);
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = processBitmap(data);
                } catch (RuntimeException e) {
                    Ln.e(e, "ImageWorker: cannot load %s", data);
                }
                final Bitmap result = bitmap;
                if (result != null && mImageCache != null) {
                    mImageCache.addBitmapToCache(data, result);
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (data.equals(mPending.get(imageView))) {
                            mPending.remove(imageView);
                            if (result != null) {
                                imageView.setImageBitmap(result);
                            }
                        }
                    }
                });
            }
        });
    }
}
