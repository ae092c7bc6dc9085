/*
 * Abstract observable list whose content comes from the subclass's compute, wrapped in a
 * ComputedValue with minimizeComputeCalls on. The accessors register this list with
 * ObservableTracker, then read the computed value untracked, so dependents observe this list and
 * not the inner value; a change in the inner value is passed on to this list's observers.
 */
package com.torrotia.bbmds.util;

import com.torrotia.bbmds.internal.lists.BaseObservable;
import com.torrotia.observers.ComputedValue;
import com.torrotia.observers.IObserver;
import com.torrotia.observers.ObservableList;
import com.torrotia.observers.ObservableTracker;
import com.torrotia.observers.ObservableValue;

import java.util.List;

public abstract class ComputedList<Output> extends BaseObservable implements ObservableList<Output>, ObservableValue<List<Output>> {

    ComputedValue<List<Output>> mComputedValue = new ComputedValue<List<Output>>() {
        @Override
        protected List<Output> compute() {
            return ComputedList.this.compute();
        }
    };
    
    public ComputedList() {
        mComputedValue.minimizeComputeCalls(true);
        // mListObserver is declared below but is already set here, because field initializers run
        // before the constructor body.
        mComputedValue.addObserver(mListObserver);
    }

    // See ObservableList
    public final int size() {
        ObservableTracker.getterCalled(this);
        return mComputedValue.untrackedGet().size();
    }

    // See ObservableList
    public final Output get(int index) {
        ObservableTracker.getterCalled(this);
        return mComputedValue.untrackedGet().get(index);
    }

    @Override
    public List<Output> get() {
        ObservableTracker.getterCalled(this);
        return mComputedValue.untrackedGet();
    }

    protected abstract List<Output> compute();

    private final IObserver mListObserver = new IObserver() {
        @Override
        public void changed() {
            notifyObservers();
        }
    };
}
