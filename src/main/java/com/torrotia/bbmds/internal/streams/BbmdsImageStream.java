/*
 * Receives an avatar's decoded bytes once its stream ends, stores them in the manager's byte cache
 * under the given key, then builds an Image from them and sets it on the shared Mutable so its
 * observers see the new avatar.
 */
package com.torrotia.bbmds.internal.streams;

import android.content.Context;
import android.content.res.Resources;

import com.torrotia.bbmds.Image;
import com.torrotia.util.Mutable;

public class BbmdsImageStream extends BbmdsStream {

    private final Mutable<Image> mTarget;
    private final Resources mResources;
    private final String mCacheKey;
    private final BbmdsStreamManager mMgr;

    public BbmdsImageStream(Context context, Mutable<Image> target, String cacheKey, BbmdsStreamManager mgr) {
        mTarget = target;
        mResources = context.getResources();
        mCacheKey = cacheKey;
        mMgr = mgr;
    }

    @Override
    protected void onDone(byte[] data) {
        mMgr.writeToCache(mCacheKey, data);
        Image image = new Image(mResources, data);
        mTarget.set(image);
    }
}
