package com.torrotia.observers;

/**
 * An IObservable that also yields a value. The implementations here report each get() to
 * ObservableTracker.getterCalled so that monitored runs subscribe to it.
 */
public interface ObservableValue<V> extends IObservable {
    /**
     * Obtain current value of the {@link ObservableValue}.
     *
     * @return the value
     */
    V get();

    /**
     * Add an observer for changes to this value.
     * {@inheritDoc}
     */
    @Override
    void addObserver(IObserver observer);

    /**
     * Remove an observer from this value.
     * {@inheritDoc}
     */

    @Override
    void removeObserver(IObserver observer);

}
