/*
 * Adapts an ObservableList into a sectioned list. Items are bucketed by getSectionOrder into a
 * TreeMap, then flattened into one list in which a null entry marks each section header. The
 * adapter registers itself as an observer of the source list, and changed() rebuilds the grouping
 * and notifies the list view. getView hands item rows to the parent adapter and builds header rows
 * through the abstract create and update methods. Each header also gets an ObservableMonitor whose
 * run calls updateHeaderView.
 */
package com.torrotia.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.torrotia.R;
import com.torrotia.observers.IObserver;
import com.torrotia.observers.ObservableList;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.observers.ObservableTracker;

import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public abstract class GroupedObservableListAdapter<T> extends MonitoredAdapter<T> implements ListAdapter, IObserver {
    private final ObservableList<T> mSourceList;
    /**
     * Sections are keyed by order, and TreeMap iterates its keys in ascending order, which fixes
     * the order of sections on screen.
     */
    private final TreeMap<Integer, List<T>> mGroups = new TreeMap<Integer, List<T>>();
    private final List<T>                   mList   = new LinkedList<T>();

    public GroupedObservableListAdapter(ObservableList<T> sourcelist) {
        mSourceList = sourcelist;
        mSourceList.addObserver(this);
        groupItems();
    }

    private void groupItems() {
        mGroups.clear();
        for (int x = 0; x < mSourceList.size(); x++) {
            T item = mSourceList.get(x);
            int sectionsOrder = getSectionOrder(item);
            List<T> group = mGroups.get(sectionsOrder);
            if (group == null) {
                group = new LinkedList<T>();
                mGroups.put(sectionsOrder, group);
            }
            group.add(item);
        }

        // create a single list
        // add a header row followed by the rows that go with that header (rinse, repeat);
        mList.clear();
        // For example, items A (order 2), B (order 0) and C (order 2) yield [null, B, null, A, C],
        // where each null is a header.
        for (Integer i : mGroups.keySet()) {
            mList.add(null);
            for (T t : mGroups.get(i)) {
                mList.add(t);
            }
        }
    }

    /** Return the group number given the item of that group.
        This number indicates the position of the group header in the final list
    */
    abstract protected int getSectionOrder(T item);

    abstract protected ListHeaderView createHeaderView(ListHeaderView convertView, ViewGroup parent, int groupOrder, List<T> groupList);

    abstract protected void updateHeaderView(ListHeaderView v, int groupOrder, List<T> groupList);

    @Override
    public final int getCount() {
        ObservableTracker.getterCalled(mSourceList);
        return mList.size();
    }

    @Override
    public final T getItem(int position) {
        ObservableTracker.getterCalled(mSourceList);
        return mList.get(position);
    }

    /**
     * The argument is a section order key, not a list position, and a key with no items returns
     * null.
     */
    public final List<T> getSectionList(int position) {
        ObservableTracker.getterCalled(mSourceList);
        return mGroups.get(position);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }
    
    // IDs are not stable: the position is used as the ID, so adding an item
    // shifts the IDs of the items after it.
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void changed() {
        groupItems();
        notifyDataSetChanged();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        T item = getItem(position);
        if (item != null) {
            return super.getView(position, convertView, parent);
        }

        // fill in the header based on the item that follows it
        int sectionOrder = getSectionOrder(getItem(position+1));

        final List<T> sectionList = getSectionList(sectionOrder);
        final int groupOrderFinalVar = sectionOrder;
        final ListHeaderView result = createHeaderView((ListHeaderView) convertView, parent, sectionOrder, sectionList);

        {
            // cleanup previous observer monitor
            ObservableMonitor previous = (ObservableMonitor) result.getTag(R.id.view_observmonitor);
            if (previous != null) {
                previous.dispose();
            }
            // create new observers
            ObservableMonitor monitor = new ObservableMonitor() {
                @Override
                public void run() {
                    updateHeaderView(result, groupOrderFinalVar, sectionList);
                }
            };

            monitor.activate();
            result.setTag(R.id.view_observmonitor, monitor);
        }

        return result;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be selected; only real items are enabled.
        return getItem(position) != null;
    }

    @Override
    public final int getItemViewType(int position) {
        T item = getItem(position);
        // Type 0 is a header and 1 is an item, matching the two types from getViewTypeCount, so a
        // convertView is reused only for the same kind of row.
        return item == null ? 0 : 1;
    }

    @Override
    public final int getViewTypeCount() {
        return 2;
    }
}
