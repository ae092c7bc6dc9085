package com.torrotia.util;

import com.torrotia.observers.IObserver;
import com.torrotia.observers.ObservableHelper;
import com.torrotia.observers.ObservableTracker;
import com.torrotia.observers.ObservableValue;
import com.google.common.base.Preconditions;

/**
 * This class implements the Observable interface for a value (of any type V).
 * Useful for creating simple observable objects from any type.
 * The initial value cannot be null.
 */
public class Mutable<V> implements ObservableValue<V> {
    protected V mValue;
    protected ObservableHelper mObservableHelper = new ObservableHelper();

    public Mutable(V initialValue) {
        Preconditions.checkNotNull(initialValue);
        mValue = initialValue;
    }

    @Override
    public V get() {
        ObservableTracker.getterCalled(this);
        return mValue;
    }

    public void set(V newValue) {
        if (!Equal.isEqual(mValue, newValue)) {
            mValue = newValue;
            mObservableHelper.notifyObservers();
        }
    }

    @Override
    public void addObserver(IObserver observer) {
        mObservableHelper.addObserver(observer);
    }

    @Override
    public void removeObserver(IObserver observer) {
        mObservableHelper.removeObserver(observer);
    }
}
