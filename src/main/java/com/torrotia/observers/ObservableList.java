package com.torrotia.observers;

import java.util.List;

/**
 * Adds size() and indexed access on top of the whole list returned by get().
 */
@Deprecated
public interface ObservableList<V> extends IObservable, ObservableValue<List<V>> {

    /** @return the number of elements in the list */
    @Deprecated int size();

    @Deprecated
    V get(int index);
}
