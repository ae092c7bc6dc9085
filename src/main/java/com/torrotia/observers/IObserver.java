/*
 * Callback contract: changed() is called when an observed object changes.
 */
package com.torrotia.observers;

public interface IObserver {
    public void changed();
}
