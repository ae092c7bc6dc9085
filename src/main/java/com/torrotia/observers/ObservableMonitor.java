package com.torrotia.observers;

import android.os.Handler;
import android.os.Looper;

import com.torrotia.util.HandlerScheduler;
import com.torrotia.util.Scheduler;

import java.util.List;

/**
 * Base class for any objects that want to run some logic that associates with state contained within observed objects
 * ({@link ObservableValue}, etc) and then re-run that logic again in the future when that state
 * changes.
 *
 * Simply subclass, define a {@link #run} method that runs any observed values, then create an instance and call
 * {@link #activate}.
 */
public abstract class ObservableMonitor {
    /**
     * Adapter so that ObservableTracker.runAndMonitor() can run the abstract run().
     */
    private final Runnable mContentRunner = new Runnable() {
        @Override
        public void run()
        {
            ObservableMonitor.this.run();
        }
    };

    private List<IObservable> mDependencies = null;

    /**
     * Whether we have called activate() without having called dispose() since. If we are inactive then we won't hook
     * any dependency listeners and will never do more than 1 run.
     */
    private boolean mActive = false;

    /** Scheduler used to dispatch asynchronous requests, passed to constructors. */
    private final Scheduler mScheduler;

    /**
     * True from posting mAsyncHandler until it runs or is cancelled, so a burst of changes yields
     * one re-run.
     */
    private boolean mScheduled;

    private final IObserver mObserver = new IObserver() {
        @Override
        public void changed()
        {
            schedule();
        }
    };

    private final Runnable mAsyncHandler;
    private final String mDescription;
    private final long mDelay;

    /**
     * A delayMillis of 0 uses a plain post; any other value posts with that delay.
     */
    public ObservableMonitor(String description, Scheduler scheduler, long delayMillis)
    {
        mScheduler = scheduler;
        mDescription = description;
        mDelay = delayMillis;
        mAsyncHandler = new Runnable() {
            @Override
            public void run()
            {
                activateImpl();
            }
        };
        mScheduled = false;
    }

    /**
     * Create an observable monitor.
     *
     * Re-runs are posted to the looper of the current thread.
     *
     * @param delayMillis number of milliseconds to schedule any async call
     */
    public ObservableMonitor(long delayMillis)
    {
        // Must be constructed on a thread that has a Looper; re-runs then happen on that thread.
        this("", new HandlerScheduler(new Handler(Looper.myLooper())), delayMillis);
    }

    /**
     * Create an observable monitor.
     *
     */
    public ObservableMonitor()
    {
        this("", new HandlerScheduler(new Handler(Looper.myLooper())),  0);
    }

    private final void schedule()
    {
        if (!mScheduled) {
            mScheduled = true;
            if (mDelay == 0) {
                mScheduler.post(mAsyncHandler);
            } else {
                mScheduler.post(mAsyncHandler, mDelay);
            }
        }
    
    }

    /**
     * Activates this monitor by running its {@link #run} method (synchronously). Any observed state accessed during the
     * execution of this method will automatically cause {@link #run} to be scheduled again through the scheduler
     * when that state changes.
     *
     * After a call to {@link #dispose()}, this starts the monitor afresh.
     */
    public final void activate()
    {
        // mActive is set first so the dependencies read by this first run get hooked.
        mActive = true;
        trigger();
    }

    /** If this monitor is waiting for replay with {@link #schedule()}, then run its loop now. */
    public void runIfDirty()
    {
        // Runs synchronously only when a re-run is pending; trigger() cancels the posted one.
        if (mScheduled) {
            trigger();
        }
    }

    @Override
    public String toString()
    {
        return "ObservableMonitor(" + mDescription + ")";
    }
    
    /**
     * Sub-classes must implement this method with any logic that includes observable data.
     */
    protected abstract void run();

    /**
     * Prevents this monitor from running for any reason in the future, putting it into an inert state. After calling
     * this method it is safe to abandon this instance as it will not be referenced by anything, until {@link #activate()}
     * starts it again.
     */
    public void dispose()
    {
        // With mActive false, a trigger() already in progress (dispose() called from run()) hooks
        // nothing afterwards.
        mActive = false;
        mScheduled = false;
        mScheduler.removeCallbacks(mAsyncHandler);
        unhookListeners(mDependencies);
        mDependencies = null;
    }

    private final void activateImpl()
    {
        // Cleared before running, so a change notified after the new dependencies are hooked can
        // post again.
        mScheduled = false;
        trigger();
    }

    private void trigger()
    {
        // Cancels any pending post so a synchronous run is not followed by a duplicate.
        if (mScheduled) {    
            mScheduler.removeCallbacks(mAsyncHandler);
            mScheduled = false;    
        }
        
        // Old listeners go before run() and new ones are hooked only while active. An inactive run
        // leaves nothing hooked.
        unhookListeners(mDependencies);
        List<IObservable> newDependencies = ObservableTracker.runAndMonitor(mContentRunner);
        if (mActive) {
            mDependencies = newDependencies;
            hookListeners(newDependencies);
        }
    }

    private void unhookListeners(List<IObservable> observables)
    {
        if (observables != null) {
            for (IObservable observable : observables) {
                observable.removeObserver(mObserver);
            }
        }
    }

    private void hookListeners(List<IObservable> observables)
    {
        if (observables != null) {
            for (IObservable observable: observables) {
                observable.addObserver(mObserver);
            }
        }
    }
}
