/*
 * Posting, delayed posting and cancellation of Runnable tasks.
 */
package com.torrotia.util;

public interface Scheduler {
    void post(Runnable r);
    void post(Runnable r, long delayMillis);
    void removeCallbacks(Runnable r);

}
