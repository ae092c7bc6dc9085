/*
 * Adapter base that gives each bound row view an ObservableMonitor whose run calls updateView with
 * the row's position, the view and the item read at bind time. Any monitor left on a recycled view
 * is disposed before a new one is activated and stored in its tag, and stop and start gate
 * updateView for every monitor through one flag.
 */
package com.torrotia.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.torrotia.R;
import com.torrotia.observers.ObservableMonitor;

public abstract class MonitoredAdapter<T> extends BaseAdapter implements ListAdapter {

    private boolean mIsStopped = false;

    @Override
    public abstract int getCount();

    @Override
    public abstract T getItem(int position);

    protected abstract View createView(int position, View convertView, ViewGroup parent);

    protected abstract void updateView(int position, View view, T item);

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The item is read once per bind, so later updateView calls receive this same object.
        final T state = getItem(position);
        final View result = createView(position, convertView, parent);

        // The R.id.contact_icon tag key holds the row's monitor; disposing the previous one keeps
        // only one monitor stored per view.
        ObservableMonitor existingMonitor = (ObservableMonitor) result.getTag(R.id.contact_icon);
        if (existingMonitor != null) {
            existingMonitor.dispose();
        }

        ObservableMonitor monitor = new ObservableMonitor() {

            @Override
            public void run() {
                // While stopped, each run does nothing, and start does not replay the runs that
                // were skipped.
                if (!MonitoredAdapter.this.mIsStopped) {
                    updateView(position, result, state);
                }
            }
        };
        monitor.activate();
        result.setTag(R.id.contact_icon, monitor);
        return result;
    }

    public void stop() {
        mIsStopped = true;
    }

    public void start() {
        mIsStopped = false;
    }
}
