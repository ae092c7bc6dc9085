/*
 * Returns formatted timestamps and also reports a shared tick observable to ObservableTracker,
 * which fires when the text may next change. Ticks are keyed by the boundary rounded up to a whole
 * second. They are kept in a map guarded by this object's lock and removed just before their
 * observers are notified. A timestamp whose form never changes again registers no tick.
 */
package com.torrotia.util.timestamp;

import com.torrotia.observers.IObservable;
import com.torrotia.observers.IObserver;
import com.torrotia.observers.ObservableHelper;
import com.torrotia.observers.ObservableTracker;
import com.torrotia.util.HandlerScheduler;
import com.torrotia.util.Scheduler;

import java.util.HashMap;
import java.util.Map;

/**
 * Formats timestamps for observers: each call registers (through ObservableTracker) a tick that
 * fires when the formatted text may next change, so monitored views refresh by themselves.
 */
public final class TimestampScheduler {

    private static TimestampScheduler sInstance;

    private final Scheduler mScheduler;
    private final Map<Long, Tick> mTicks = new HashMap<Long, Tick>();

    private TimestampScheduler(Scheduler scheduler) {
        mScheduler = scheduler;
    }

    public static synchronized TimestampScheduler getInstance() {
        if (sInstance == null) {
            sInstance = new TimestampScheduler(HandlerScheduler.createDefault());
        }
        return sInstance;
    }

    /**
     * @param timestamp seconds since the epoch
     */
    public String process(long timestamp, TimeRangeFormatter formatter) {
        long now = System.currentTimeMillis();
        long boundary = formatter.nextBoundary(timestamp, now);
        // Long.MAX_VALUE from nextBoundary marks the text as final, so no dependency is recorded.
        if (boundary != Long.MAX_VALUE) {
            ObservableTracker.getterCalled(tickAt(boundary, now));
        }
        return formatter.format(timestamp, now);
    }

    private synchronized Tick tickAt(long boundary, long now) {
        // One tick per second of boundary time, shared by every timestamp that changes then.
        final long key = (boundary + 999L) / 1000L;
        Tick tick = mTicks.get(key);
        if (tick == null) {
            final Tick newTick = new Tick();
            mTicks.put(key, newTick);
            // The delay is counted from the caller's now: with now 2500 and a boundary of 5001,
            // the key is 6 and the post runs after 3500 ms, never before the boundary.
            mScheduler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the entry before notifying means a later call for the same second
                    // creates and posts a new tick instead of reusing this spent one.
                    synchronized (TimestampScheduler.this) {
                        mTicks.remove(key);
                    }
                    newTick.mHelper.notifyObservers();
                }
            }, key * 1000L - now);
            tick = newTick;
        }
        return tick;
    }

    private static final class Tick implements IObservable {
        final ObservableHelper mHelper = new ObservableHelper();

        @Override
        public void addObserver(IObserver observer) {
            mHelper.addObserver(observer);
        }

        @Override
        public void removeObserver(IObserver observer) {
            mHelper.removeObserver(observer);
        }
    }
}
