/*
 * Gives subclasses observer support by forwarding registration and notification to one
 * ObservableHelper; subclasses call notifyObservers after changing their state.
 */
package com.torrotia.bbmds.internal.lists;

import com.torrotia.observers.IObservable;
import com.torrotia.observers.IObserver;
import com.torrotia.observers.ObservableHelper;

public abstract class BaseObservable implements IObservable {
    protected ObservableHelper mObservableHelper = new ObservableHelper();

    /**
     * The registration methods are final, so every subclass keeps its observers in this one
     * helper.
     */
    @Override
    public final void addObserver(IObserver toAdd) {
        mObservableHelper.addObserver(toAdd);
    }

    @Override
    public final void removeObserver(IObserver toRemove) {
        mObservableHelper.removeObserver(toRemove);
    }

    protected void notifyObservers() {
        mObservableHelper.notifyObservers();
    }

}
