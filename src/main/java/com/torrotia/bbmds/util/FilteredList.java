/*
 * Keeps the items of an observable list for which the subclass's matches returns true, in input
 * order, as a ComputedValue with minimizeComputeCalls on.
 */
package com.torrotia.bbmds.util;

import com.torrotia.observers.ComputedValue;
import com.torrotia.observers.ObservableList;
import com.torrotia.observers.ObservableValue;

import java.util.ArrayList;
import java.util.List;

public abstract class FilteredList<T> extends ComputedValue<List<T>> implements ObservableList<T>  {

    private final ObservableValue<List<T>> mList;

    public FilteredList(ObservableValue<List<T>> list) {
        minimizeComputeCalls(true);
        mList = list;
    }

    @Override
    protected List<T> compute() {
        List<T> input = mList.get();
        ArrayList<T> output = new ArrayList<T>();
        // Example: input [1, 2, 3] with matches accepting odd values gives [1, 3].
        for (T next : input) {
            if (matches(next)) {
                output.add(next);
            }
        }
        return output;
    }

    @Override
    @Deprecated
    public final int size() {
        // Both index accessors go through get(), so each reads the current filtered list.
        return get().size();
    }

    @Override
    @Deprecated
    public final T get(int index) {
        return get().get(index);
    }

    protected abstract boolean matches(T item);
}
