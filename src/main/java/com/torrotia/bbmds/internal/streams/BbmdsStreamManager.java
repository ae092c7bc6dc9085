/*
 * Hands out observable avatar images keyed by user URI and avatar hash, and fetches their bytes
 * one at a time over the broker. getAvatar returns a Mutable that shows the default avatar at once
 * and queues a fetch. processNextIfNotBusy sends one avatar request and registers a
 * BbmdsImageStream under a fresh stream id. onMessage routes incoming stream messages to that
 * stream and, when it ends or fails, clears the busy flag so the next queued fetch starts. The
 * maps and flags are unsynchronized, and the Handler runs on the looper of the thread that built
 * the manager.
 */
package com.torrotia.bbmds.internal.streams;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.torrotia.R;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.Image;
import com.torrotia.core.Broker;
import com.torrotia.core.ProtocolMessage;
import com.torrotia.core.ProtocolMessageConsumer;
import com.torrotia.observers.ObservableValue;
import com.torrotia.util.Mutable;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.MapMaker;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

public class BbmdsStreamManager implements ProtocolMessageConsumer {
    private static int UNCOMPRESSED_CACHE_SIZE = 32;
    private static int COMPRESSED_CACHE_SIZE = 0;
    private static int MAX_SYNCHRONOUS_FETCHES = 0;
    private final Broker mShunt;
    private final Map<String, BbmdsStream> mPendingStreams = new HashMap<String, BbmdsStream>();
    /**
     * Values are held weakly, so an entry lasts only while a caller or mAvatarCache still holds
     * its Mutable; processNextIfNotBusy skips queued keys whose entry has gone.
     */
    private final Map<String, Mutable<Image>> mAvatars = new MapMaker().weakValues().concurrencyLevel(1).<String,Mutable<Image>>makeMap();
    /**
     * Keys are taken from the end, so the most recently requested avatar is fetched first.
     */
    private final LinkedList<String> mQueue = new LinkedList<String>();
    private final Context mContext;
    private boolean mPaused;
    private int mNumSynchronousFetches = 0;
    private final Cache<String,byte[]> mImageCache;
    /**
     * Strong references to the most recently created avatars, capped at UNCOMPRESSED_CACHE_SIZE,
     * which keep them alive in the weak mAvatars map.
     */
    private final LinkedList<Mutable<Image>> mAvatarCache;
    private final Drawable mDefaultAvatar;
    /**
     * Posted after a cache hit, so the busy flag is cleared and the next queued key is handled on
     * a later looper turn instead of in the same loop pass.
     */
    private final Runnable mFetchNext = new Runnable() {
        public void run() {
            mFetching = false;
            processNextIfNotBusy();
        }
    };
    private final Handler mHandler;
    /**
     * Set when a fetch starts and cleared only by mFetchNext and processNext, so at most one
     * avatar request is outstanding.
     */
    private boolean mFetching;
    private boolean mClearSynchFetchesScheduled = false;

    /**
     * Runs on the next looper turn, so the synchronous fetch limit counts only the getAvatar calls
     * made within one turn.
     */
    private final Runnable mClearFetchesRunnable = new Runnable() {

        @Override
        public void run() {
            mClearSynchFetchesScheduled = false;
            mNumSynchronousFetches = 0;
        };
    };

    public BbmdsStreamManager(Broker shunt, Context context) {
        mImageCache = CacheBuilder.newBuilder().maximumSize(COMPRESSED_CACHE_SIZE).build();
        mAvatarCache = new LinkedList<Mutable<Image>>();
        mShunt = shunt;
        mContext = context;
        // Binds to the calling thread's looper, so the constructor must run on a thread that has
        // one.
        mHandler = new Handler(Looper.myLooper());
        mDefaultAvatar = mContext.getResources().getDrawable(R.drawable.defaultavatar);
        shunt.addMessageConsumer(this);
    }

    protected static String newStreamId() {
        // A leading colon plus a random UUID, giving each pending stream its own id.
        return ":" + UUID.randomUUID();
    }

    public ObservableValue<Image> getAvatar(String userUri, String avatarHash) {
        // Example: user "u1" with hash "h9" gives key "u1#h9"; processNextIfNotBusy later recovers
        // "u1" from the text before the first '#'.
        String key = userUri + "#" + avatarHash;
        Mutable<Image> avatar = mAvatars.get(key);
        if (avatar == null) {
            avatar = new Mutable<Image>(new Image(mDefaultAvatar));
            mAvatars.put(key, avatar);
            // An empty hash keeps the default avatar and requests nothing.
            if (!avatarHash.isEmpty()) {
                boolean fetched = false;
                // A cache hit within the per-turn limit is applied at once and counted; otherwise
                // the key goes through the fetch queue.
                if (mNumSynchronousFetches < MAX_SYNCHRONOUS_FETCHES) {
                    byte[] cached = mImageCache.getIfPresent(key);
                    if (cached != null) {
                        mNumSynchronousFetches++;
                        fetched = true;
                        avatar.set(new Image(mContext.getResources(), cached));
                        scheduleClearSynchFetches();
                    }
                }
                if (!fetched) {
                    enqueueAvatarRequest(key);
                }
            }
            // Appending and trimming from the front keeps only the newest created avatars strongly
            // held.
            if (UNCOMPRESSED_CACHE_SIZE > 0) {
                mAvatarCache.addLast(avatar);
                while (mAvatarCache.size() > UNCOMPRESSED_CACHE_SIZE) {
                    mAvatarCache.removeFirst();
                }
            }
        }
        return avatar;
    }

    private void scheduleClearSynchFetches() {
        // The flag keeps at most one clear runnable posted at a time.
        if (!mClearSynchFetchesScheduled) {
            mClearSynchFetchesScheduled = true;
            mHandler.post(mClearFetchesRunnable);
        }
    }

    private void enqueueAvatarRequest(String key) {
        mQueue.addLast(key);
        processNextIfNotBusy();
    }

    private void processNextIfNotBusy() {
        if (!mPaused) {
            // Loops only to skip keys whose avatars were collected; once a fetch starts, mFetching
            // ends the loop.
            while (!mFetching && !mQueue.isEmpty()) {
                String key = mQueue.removeLast();
                Mutable<Image> avatar = mAvatars.get(key);
                if (avatar == null) {
                    continue;
                }
                mFetching = true;
                // Cached bytes are applied without a request, but the busy flag stays set until
                // mFetchNext runs.
                byte[] cached = mImageCache.getIfPresent(key);
                if (cached == null) {
                    String userUri = key.substring(0, key.indexOf('#'));
                    String streamId = newStreamId();
                    // The stream is registered before the request is sent, so replies carrying
                    // this id find it in onMessage.
                    mPendingStreams.put(streamId, new BbmdsImageStream(mContext, avatar, key, this));
                    mShunt.send(BbmdsModel.Msg.requestAvatar(streamId, userUri).create());
                } else {
                    avatar.set(new Image(mContext.getResources(), cached));
                    mHandler.post(mFetchNext);
                }
            }
        }
    }

    @Override
    public void onMessage(ProtocolMessage msg) {
        boolean done = false;
        String type = msg.getType();
        boolean isError = type.equals("streamError");
        // Only stream traffic is handled; other message types are ignored.
        if (isError || type.equals("stream")) {
            String streamId = msg.getData().optString("id");
            BbmdsStream stream = mPendingStreams.get(streamId);
            // The end is decided from the message itself, so a reply for an unknown id still
            // releases the queue below.
            if (isError || msg.getData().optBoolean("last", false)) {
                done = true;
            }
            if (stream != null) {
                stream.onStream(msg);
                if (done) {
                    mPendingStreams.remove(streamId);
                }
            }
            if (done) {
                // Clears the busy flag and starts the next queued fetch.
                processNext();
            }
        }
    }

    @Override
    public void resync() {
        // Drops every pending stream, so later messages for their ids are ignored, then restarts
        // the queue with the busy flag cleared.
        mPendingStreams.clear();
        processNext();
    }

    public void processNext() {
        mFetching = false;
        processNextIfNotBusy();
    }

    public void writeToCache(String cacheKey, byte[] data) {
        mImageCache.put(cacheKey, data);
    }

    public void clearCaches() {
        // Clearing the strong avatar list lets avatars in the weak map be collected once no caller
        // holds them.
        mImageCache.invalidateAll();
        mAvatarCache.clear();
    }

}
