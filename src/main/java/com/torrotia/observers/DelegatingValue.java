package com.torrotia.observers;

import com.torrotia.util.Equal;
import com.google.common.base.Optional;

/**
 * An observable value that forwards to another delegated value (and therefore observes it). You can change what
 * {@link ObservableValue} that this value will delegate to at any time using {@link #delegateTo}. It will also observe
 * the target (if present) in order to forward them notifications.
 *
 * @param <T> the type of the underlying observable value
 */
public class DelegatingValue<T> implements ObservableValue<T> {
    private Optional<ObservableValue<T>> mTarget = Optional.absent();
    /**
     * Reading the target through get() makes it a tracked dependency, so its changes propagate.
     * When the target is absent, nothing is tracked and the default is returned.
     */
    private final ComputedValue<T> mImplementation = new ComputedValue<T>() {
        @Override
        protected T compute()
        {
            return mTarget.isPresent() ? mTarget.get().get() : mDefault;
        }
    };
    private final T mDefault;

    public DelegatingValue(T defaultValue)
    {
        mDefault = defaultValue;
    }

    @Override
    public T get()
    {
        return mImplementation.get();
    }

    @Override
    public void addObserver(IObserver observer)
    {
        mImplementation.addObserver(observer);
    }

    @Override
    public void removeObserver(IObserver observer)
    {
        mImplementation.removeObserver(observer);
    }

    /**
     * Delegate to a different underlying {@link ObservableValue}, or to the default value if the target is absent.
     * Observers are notified if the resulting value changes.
     *
     * @param target the new target
     */
    public void delegateTo(Optional<ObservableValue<T>> target)
    {
        // Re-delegating to an equal Optional does nothing. Otherwise dirty() recomputes, and
        // observers hear about it only if the resulting value differs.
        if (!Equal.isEqual(target, mTarget)) {
            mTarget = target;
            mImplementation.dirty();
        }
    }
}
