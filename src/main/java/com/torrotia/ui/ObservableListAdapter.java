package com.torrotia.ui;

import com.torrotia.observers.IObserver;
import com.torrotia.observers.ObservableList;
import com.torrotia.observers.ObservableTracker;

/**
 * A MonitoredAdapter over an ObservableList: one row per element, in list order. The adapter
 * observes the list and tells its views when the list changes.
 */
public abstract class ObservableListAdapter<T> extends MonitoredAdapter<T> implements IObserver {
    private final ObservableList<T> mList;

    public ObservableListAdapter(ObservableList<T> list) {
        mList = list;
        mList.addObserver(this);
    }

    @Override
    public int getCount() {
        ObservableTracker.getterCalled(mList);
        return mList.size();
    }

    @Override
    public T getItem(int position) {
        ObservableTracker.getterCalled(mList);
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void changed() {
        notifyDataSetChanged();
    }
}
