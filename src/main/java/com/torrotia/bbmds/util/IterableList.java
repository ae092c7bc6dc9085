/*
 * Adapts an ObservableList to Iterable by index: the iterator reads the size and items through the
 * list's own getters at each step, so a list that changes during iteration changes what the
 * iterator returns.
 */
package com.torrotia.bbmds.util;

import com.torrotia.observers.ObservableList;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IterableList<T> implements Iterable<T> {
    private final ObservableList<T> mInputList;

    public IterableList(ObservableList<T> inputList) {
        mInputList = inputList;
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            int next = 0;
            @Override public boolean hasNext() {
                return next < mInputList.size();
            }

            @Override public T next() {
                // Past the end it throws NoSuchElementException, as the Iterator contract
                // requires.
                if (!hasNext()) throw new NoSuchElementException();
                return mInputList.get(next++);
            }

            @Override public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
