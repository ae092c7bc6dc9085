package com.torrotia.bbmds.internal;

import java.util.Iterator;
import java.util.LinkedHashSet;

public class LruReferenceCache implements ReferenceCache {

    private final int mMaxSize;

    private final LinkedHashSet<Object> mCache;

    public LruReferenceCache(int maxSize) {
        mMaxSize = maxSize;
        mCache = new LinkedHashSet<>();
    }

    /**
     * A LinkedHashSet keeps insertion order, so remove-then-add moves the item to the newest end,
     * and eviction takes from the head. With maxSize 0 or less, nothing is kept.
     */
    protected synchronized void push(Object item) {
        // Bump existing items back to the end of the cache.
        mCache.remove(item);
        mCache.add(item);
        // Remove least recently used items from the cache.
        while (mCache.size() > mMaxSize) {
            Iterator<Object> it = mCache.iterator();
            it.next();
            it.remove();
        }
    }

    @Override
    public synchronized void clear() {
        mCache.clear();
    }

    @Override
    public void push(Object item, ListId id) {
        push(item);
    }
}
