package com.torrotia.observers;

/**
 *  The simplest contract.  Can register and deregister observers. Using this, you can figure out when something
 *  changes, but you have to figure out what that something is for yourself.
 *
 *  @see ObservableValue an observable that can also give you data
 */
public interface IObservable {
    /**
     * Subscribe to receive notifications of changes.
     *
     * @param observer the observer to add
     */
    void addObserver(IObserver observer);

    /** Unsubscribe from notifications of changes. */
    void removeObserver(IObserver observer);
}
