/*
 * Produces a sorted copy of an observable input list: compute copies the current input into a new
 * list and sorts it with the subclass's compare, so the input list is never reordered.
 */
package com.torrotia.bbmds.util;

import com.torrotia.observers.ObservableValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class SortedList<T> extends ComputedList<T> {
    ObservableValue<List<T>> mInputList;

    public SortedList(ObservableValue<List<T>> inputList) {
        mInputList = inputList;
    }

    public abstract int compare(T lhs, T rhs);

    @Override
    protected final List<T> compute() {
        List<T> input = mInputList.get();
        List<T> outputList = new ArrayList<T>(input.size());
        for (int i = 0; i < input.size(); i++) {
            outputList.add(input.get(i));
        }
        // Collections.sort is stable, so elements that compare equal keep their input order.
        Collections.sort(outputList, new Comparator<T>() {
            @Override
            public int compare(T lhs, T rhs) {
                return SortedList.this.compare(lhs, rhs);
            }
        });
        return outputList;
    }
}
