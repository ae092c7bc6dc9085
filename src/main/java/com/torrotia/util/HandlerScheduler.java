/*
 * Adapts an Android Handler to the Scheduler interface, forwarding posts, delayed posts and
 * cancellations unchanged; createDefault targets the main looper, so posted Runnables run on the
 * main thread.
 */
package com.torrotia.util;

import android.os.Handler;
import android.os.Looper;

public class HandlerScheduler implements Scheduler {

    private final Handler mHandler;

    public HandlerScheduler(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void post(Runnable toPost) {
        mHandler.post(toPost);
    }

    @Override
    public void post(Runnable toPost, long delayMillis) {
        mHandler.postDelayed(toPost, delayMillis);
    }

    @Override
    public void removeCallbacks(Runnable toCancel) {
        mHandler.removeCallbacks(toCancel);
    }

    public static HandlerScheduler createDefault() {
        return new HandlerScheduler(new Handler(Looper.getMainLooper()));
    }
}
