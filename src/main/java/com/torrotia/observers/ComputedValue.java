package com.torrotia.observers;

import com.torrotia.util.Equal;

import java.util.Collections;
import java.util.List;

/**
 * The base class for {@link ObservableValue}s whose value is computed from other observables and recomputed when
 * those observables change.
 *
 * @param <V> the type for the stored computed value
 */
public abstract class ComputedValue<V> implements ObservableValue<V> {
    /**
     * Starts Dirty so the first untrackedGet() computes; mValue is null until then.
     */
    private  DirtyState mDirtyState = DirtyState.Dirty;
    private V mValue = null;
    private final ObservableHelper mObservableHelper = new ObservableHelper();
    private boolean mMinimizeComputeCalls = false;
    /**
     * Empty rather than null so the first recomputeValue() has nothing to unhook.
     */
    private List<IObservable> mObservables = Collections.emptyList();

    private final Runnable mComputeRunner = new Runnable() {
        @Override
        public void run()
        {
            mValue = compute();
        }
    };

    private final IObserver mObserver = new IObserver() {
        @Override
        public void changed()
        {
            handleChanged();
        }
    };

    @Override
    public final V get()
    {
        ObservableTracker.getterCalled(this);
        return untrackedGet();
    }

    public final V untrackedGet()
    {
        // In minimize mode RecentlyFired means handleChanged() cleared mValue to null, so it must
        // be recomputed. Otherwise RecentlyFired still holds the value that was just recomputed.
        if (mDirtyState == DirtyState.Dirty || mMinimizeComputeCalls && mDirtyState == DirtyState.RecentlyFired) {
            recomputeValue();
        }
        mDirtyState = DirtyState.Accessed;
        return mValue;
    }

    /**
     * Subscribe to receive notifications of changes.
     * @param observer the observer to add
     */
    @Override
    public void addObserver(IObserver observer)
    {
        mObservableHelper.addObserver(observer);
    }

    /**
     * Unsubscribe from notifications of changes.
     * @param observer the observer to remove
     */
    @Override
    public void removeObserver(IObserver observer)
    {
        mObservableHelper.removeObserver(observer);
    }

    /**
     * Configure whether {@link #get()} will attempt to reduce the number of calls to the internal {@link #compute}
     * implementation. Using this mode will minimize the number of calls to {@code compute} (all the way down to 0 if
     * {@code get} is never actually called), but observers are notified of every change of the internal dependencies,
     * even if the computed value stays the same.
     *
     * Defaults to {@code false}.
     * @param minimizeComputeCalls if {@code true}, minimize calls to {@code compute} (default: {@code false})
     */
    public final void minimizeComputeCalls(boolean minimizeComputeCalls)
    {
        mMinimizeComputeCalls = minimizeComputeCalls;
    }

    /**
     * Subclasses implement this method to actually compute the value.
     * @return the computed value
     */
    protected abstract V compute();

    /**
     * Dependencies are unhooked, then rehooked to exactly the set read by this compute(), so one
     * no longer read stops notifying us. compute() runs under its own tracking list, so an
     * enclosing monitored run records only this value, not what it reads.
     */
    private void recomputeValue()
    {
        unhookListeners(mObservables);
        List<IObservable> newObservables = ObservableTracker.runAndMonitor(mComputeRunner);
        mObservables = newObservables;
        hookListeners(mObservables);
    }

    /**
     * Handle a change as if one of the observed dependencies had notified us.
     */
    public void dirty() {
    	handleChanged();
    }

    /**
     * A change that arrives in RecentlyFired becomes Dirty and is not re-broadcast: observers
     * already have a pending notification. The next get() recomputes.
     */
    private void handleChanged()
    {
        if (mDirtyState == DirtyState.RecentlyFired) {
            // This is the notification call that we expected; we don't need to track the dirty state any more
            mDirtyState = DirtyState.Dirty;
        }

        if (mDirtyState != DirtyState.Dirty) {
            if (mMinimizeComputeCalls) {
                mDirtyState = DirtyState.RecentlyFired;
                // The value is dropped rather than recomputed; untrackedGet() recomputes it on the
                // next read. Until then compute() is never called.
                mValue = null;
                mObservableHelper.notifyObservers();
            }
            else {
                // If the value changed, then we're going to notify everyone
                V oldValue = mValue;
                // Recomputing eagerly lets observers be notified only when the value actually
                // differs under Equal.isEqual.
                recomputeValue();
                if (!Equal.isEqual(oldValue, mValue)) {
                    if (mDirtyState == DirtyState.Accessed) {
                        // The value has been accessed and has now changed, so the next call to get() is expected
                        // to happen during the corresponding notification.
                        mDirtyState = DirtyState.RecentlyFired;
                    }

                    // Ok, actually broadcast the news
                    mObservableHelper.notifyObservers();
                }
            }
        }
    }

    private void unhookListeners(List<IObservable> observables){
        for (IObservable observable : observables) {
            observable.removeObserver(mObserver);
        }
    }

    private void hookListeners(List<IObservable> observables){
        for (IObservable observable: observables) {
            observable.addObserver(mObserver);
        }
    }

    private enum DirtyState {
        /** The value has been accessed since its last notification. {@code mValue} is up-to-date. */
        Accessed,
        /** Observers have been notified of a change and {@link #get()} has not been called since. */
        RecentlyFired,
        /** The value has to be recomputed on the next call to {@link #get()}. */
        Dirty;
    }

}
