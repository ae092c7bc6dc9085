/*
 * Joins a changing list of observable lists into one flat observable list. The ComputedValue's
 * compute reads the outer list and each inner list in order, and any change it reports is passed
 * on to this list's observers. The accessors register this list with ObservableTracker and read
 * the computed result untracked.
 */
package com.torrotia.bbmds.util;

import com.torrotia.bbmds.internal.lists.BaseObservable;
import com.torrotia.observers.ComputedValue;
import com.torrotia.observers.IObserver;
import com.torrotia.observers.ObservableList;
import com.torrotia.observers.ObservableTracker;
import com.torrotia.observers.ObservableValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Concatenates the lists held by an ObservableValue<List<ObservableValue<List<T>>>> into one observable list.
 */
public class ConcatenatedList<T> extends BaseObservable implements ObservableList<T>, ObservableValue<List<T>> {

    ComputedValue<List<T>> mComputedValue = new ComputedValue<List<T>>() {
        @Override
        protected List<T> compute() {
            // Example: inner lists [a, b] and [c] give [a, b, c]; an empty outer list gives an
            // empty result.
            ArrayList<T> outputList = new ArrayList<T>();
            for (ObservableValue<List<T>> next : mLists.get()) {
                outputList.addAll(next.get());
            }
            return outputList;
        }
    };
    
    final ObservableValue<List<ObservableValue<List<T>>>> mLists;

    public ConcatenatedList(ObservableValue<List<ObservableValue<List<T>>>> data) {
        mLists = data;
        // mListObserver is declared later but is already set, because field initializers run
        // before this constructor body.
        mComputedValue.addObserver(mListObserver);
    }

    // See ObservableList
    @Override
    public final int size() {
        ObservableTracker.getterCalled(this);
        return mComputedValue.untrackedGet().size();
    }

    // See ObservableList
    @Override
    public final T get(int index) {
        ObservableTracker.getterCalled(this);
        return mComputedValue.untrackedGet().get(index);
    }

    @Override
    public final List<T> get() {
        ObservableTracker.getterCalled(this);
        // Wrapped read-only, so callers cannot change the computed list that size and get(int)
        // also read.
        return Collections.unmodifiableList(mComputedValue.untrackedGet());
    }

    private final IObserver mListObserver = new IObserver() {
        @Override
        public void changed() {
            notifyObservers();
        }
    };
}
