/*
 * Keeps the observers registered on one observable and fans a change out to them. Owners forward
 * addObserver and removeObserver here and call notifyObservers when their state changes, which
 * calls changed() on every observer registered when the call starts.
 */
package com.torrotia.observers;

import com.torrotia.util.WeakReferenceSet;
import com.google.common.base.Preconditions;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements the basics of a {@link IObservable}.
 */
public class ObservableHelper {
    protected final WeakReferenceSet<IObserver> mObservers = new WeakReferenceSet<IObserver>();

    public void notifyObservers()
    {
        // Have to take a copy to avoid concurrent modifications
        List<IObserver> copy = new LinkedList<IObserver>();
        Iterator<IObserver> observers = mObservers.iterator();
        while (observers.hasNext()) {
            IObserver observer = observers.next();
            copy.add(observer);
        }

        // Notifying from the snapshot means an observer that adds or removes observers inside
        // changed() does not alter who is called in this round.
        observers = copy.iterator();
        while (observers.hasNext()) {
            IObserver observer = observers.next();
            observer.changed();
        }
    }

    public void addObserver(IObserver observer)
    {
        // Null observers are rejected with a NullPointerException at registration time.
        Preconditions.checkNotNull(observer);
        mObservers.add(observer);
    }

    public void removeObserver(IObserver observer)
    {
        mObservers.remove(observer);
    }
}
