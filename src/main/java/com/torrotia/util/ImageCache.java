package com.torrotia.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * A memory cache of decoded bitmaps, keyed by what they were loaded from, sized as a share of the
 * memory the app may use.
 */
public class ImageCache {

    public static class ImageCacheParams {
        private float mMemCacheSizePercent = 0.1f;

        /**
         * @param percent the share of the app's maximum memory, e.g. 0.25f
         */
        public void setMemCacheSizePercent(float percent) {
            mMemCacheSizePercent = percent;
        }
    }

    private final LruCache<String, Bitmap> mMemoryCache;

    public ImageCache(ImageCacheParams params) {
        int kiloBytes = Math.max(1, Math.round(params.mMemCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024));
        mMemoryCache = new LruCache<String, Bitmap>(kiloBytes) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return key == null ? null : mMemoryCache.get(key);
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            mMemoryCache.put(key, bitmap);
        }
    }
}
