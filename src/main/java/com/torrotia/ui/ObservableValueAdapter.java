/*
 * Adapts an observable list to a ListAdapter and serves rows from a snapshot of the list. The
 * snapshot is refreshed on the constructing thread's looper after change notifications, and item
 * ids equal positions.
 */
package com.torrotia.ui;

import android.os.Handler;
import android.os.Looper;
import android.widget.ListAdapter;

import com.torrotia.observers.IObserver;
import com.torrotia.observers.ObservableValue;

import java.util.List;

abstract public class ObservableValueAdapter<T> extends MonitoredAdapter<T> implements ListAdapter, IObserver {

    /**
     * Basic adapter for displaying long lists of data.
     * Subclass this and override getView to provide custom rows.
     */
    public ObservableValueAdapter(ObservableValue<List<T>> list) {
        mList = list;
        mList.addObserver(this);
    }

    private final ObservableValue<List<T>> mList;

    private List<T> mContents;

    private boolean mUpdateScheduled = false;
    /**
     * Bound to the constructing thread's Looper, so the adapter must be created on a thread that
     * has one.
     */
    private final Handler mHandler = new Handler(Looper.myLooper());

    private final Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // The snapshot is taken here, so rows stay consistent between notifyDataSetChanged
            // calls even if the list changes meanwhile.
            mContents = mList.get();
            mUpdateScheduled = false;
            notifyDataSetChanged();
        }
    };

    @Override
    public int getCount() {
        // An access before any change notification takes the first snapshot lazily.
        if (mContents==null) {
            mContents = mList.get();
        }
        return mContents.size();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public T getItem(int location) {
        if (mContents==null) {
            mContents = mList.get();
        }
        return mContents.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void changed() {
        // Coalesces bursts of changes: five changes before the runnable runs post it only once,
        // because the flag is cleared only inside the runnable.
        if (!mUpdateScheduled) {
            mUpdateScheduled = true;
            mHandler.post(mUpdateRunnable);
        }
    }
}
