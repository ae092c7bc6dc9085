/*
 * Connects an observable list to an Android collection widget. The constructor posts work to the
 * main looper that fetches the subclass's input list and starts a monitor; each monitor run calls
 * updateInUIThread, which builds one RemoteViews per item, gives each a stable id, swaps the
 * results in under the object lock and, if the views differ, calls changed so the AppWidgetManager
 * has the host reload. getCount, getItemId and getViewAt only read that snapshot under the same
 * lock, so the host never sees a half-built list.
 */
package com.torrotia.ui.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.torrotia.Ln;
import com.torrotia.observers.IObserver;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.observers.ObservableValue;
import com.torrotia.util.Equal;
import com.torrotia.util.Mutable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class that can connect a set of ObservableValue to a RemoteViewsFactory.
 * This class is generic and abstracts away lower-level stuff.
 */
public abstract class ObservableRemoteViewsFactory<T,K> implements RemoteViewsService.RemoteViewsFactory, IObserver {
    protected ObservableMonitor mMonitor;
    private   boolean           mIsStopped = false;
    /**
     * Rows, their ids and the key-to-id map are replaced together under the lock in
     * updateInUIThread; mRemoteViews and mPrimaryKeys are built with one entry per item.
     */
    private   List<RemoteViews> mRemoteViews = new ArrayList<RemoteViews>();
    private   List<Long>        mPrimaryKeys = new ArrayList<Long>();
    private   Map<K, Long>      mMapKeyToId  = new HashMap<K,Long>();
    /**
     * Starts true and is cleared after the first published update.
     */
    private   Mutable<Boolean>  mOutputPending; /* Lazy loaded */
    private   ObservableValue<List<T>> mList;
    private   final Handler mHandler;
    private   final Context mContext;
    private   final int     mWidgetId;
    private   final int mViewId;
    
    public ObservableRemoteViewsFactory(Context context, int widgetId, int viewId) {
        mHandler = new Handler(Looper.getMainLooper());
        mContext = context;
        mWidgetId = widgetId;
        mViewId = viewId;
        // Posting delays reading the input list and creating the monitor until the main looper
        // runs it, so mMonitor is null until then; the posts from stop and start queue behind this
        // one.
        mHandler.post (new Runnable () {
            @Override
            public void run() {
                mList = getInputList();
                mMonitor = new ObservableMonitor(1000L) {
                    @Override
                    protected void run() {
                        updateInUIThread();
                    }
                };
                mMonitor.activate();
            }
        });
    }
    
    
    private Mutable<Boolean> getOutputPendingMutable () {
        if (mOutputPending == null) {
            mOutputPending = new Mutable<Boolean>(true) {};
        }
        return mOutputPending;
    }
    
    /**
     * The monitor is disposed and activated again on the main looper, after the constructor's
     * post that creates it.
     */
    public void stop () {
        mIsStopped = true;
        mHandler.post (new Runnable () {
            @Override
            public void run() {
                mMonitor.dispose();
            }
        });
    }
    
    public void start () {
        // A factory stopped by the host and handed out again from the cache observes once more.
        if (mIsStopped) {
            mHandler.post (new Runnable () {
                @Override
                public void run() {
                    mMonitor.activate();
                }
            });
        }
        // The first start, from onCreate, finds mIsStopped false and so does not activate again;
        // the constructor's post already did.
        mIsStopped = false;
    }

    @Override
    public void onCreate() {
        start ();
    }

    @Override
    public void onDestroy() {
        stop();
    }

    @Override
    public synchronized int getCount() {
        return mRemoteViews.size();
    }

    @Override
    public synchronized long getItemId(int position) {
        // Positions past the known ids return -1 instead of throwing.
        return position < mPrimaryKeys.size() ? mPrimaryKeys.get(position) : -1;
    }
    
    @Override
    public boolean hasStableIds() {
        // Ids hold across refreshes because updateInUIThread reuses the id each key had in the
        // previous refresh.
        return true;        
    }
    
    private void updateInUIThread () {
        
        // While input is pending the previous rows stay in place.
        if (isInputPending()) {
            Ln.d ("WIDGET: update suppressed due to pending state");
        }
        else {
            List<RemoteViews> views = new ArrayList<RemoteViews>();
            List<Long> newKeys = new ArrayList<Long>();
            final List<T> currentContents = mList.get();
            Map<K,Long> newMapKeyToValue = new HashMap<K,Long>();

            for (int idx=0, sz=currentContents.size(); idx<sz; ++idx) {

                final T nextElement =  currentContents.get(idx);
                final RemoteViews next = createView(idx);
                updateView(idx, next, nextElement);
                views.add(next);
                K primaryKey = getKeyFor(nextElement);
                // A key seen in the previous refresh keeps its id. A new key starts from its
                // hashCode and steps up by one until the id is unused in both the old map and this
                // refresh: if 42 is taken and 43 free, the row gets 43.
                Long oldKey = mMapKeyToId.get(primaryKey);
                if (oldKey == null) {
                    long newKey = primaryKey.hashCode();
                    while (mMapKeyToId.containsValue(newKey) || newKeys.contains(newKey)) {
                        newKey = newKey + 1L;
                    }
                    oldKey = newKey;
                }
                newKeys.add(oldKey);
                newMapKeyToValue.put(primaryKey, oldKey);
            }
            boolean shouldFireChange = false;
            // The swap takes the same lock as the host's getters.
            synchronized(this) {
                mMapKeyToId = newMapKeyToValue;
                mPrimaryKeys = newKeys;
                if (!Equal.isEqual(mRemoteViews, views)) {
                    mRemoteViews = views;
                    shouldFireChange = true;
                }
            }
            if (getOutputPendingMutable().get()) {
                Ln.d ("WIDGET: clearing pending flag");
            }
            getOutputPendingMutable().set(false);
            // The host is notified only when the rows differ per Equal.isEqual, though the ids and
            // map are replaced every time.
            if (shouldFireChange) {
                changed();        
            }
        }
    }

    protected boolean isInputPending () {
        return false;
    }

    @Override
    final public synchronized RemoteViews getViewAt(int position) {
        // A position past the current rows, as when the list shrank between getCount and
        // getViewAt, gets an empty row layout.
        return position < mRemoteViews.size() ? mRemoteViews.get(position) : createView(0);
    }
    
    protected abstract ObservableValue<List<T>> getInputList();

    protected abstract K    getKeyFor(T value);
    
    protected abstract RemoteViews createView (int viewIndex);
    
    protected abstract void updateView (int viewIndex, RemoteViews view, T value);

    @Override
    public void onDataSetChanged() {}

    @Override
    public void changed() {
        Ln.d ("WIDGET: notifyAppWidgetViewDataChanged " + mWidgetId);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
        // Makes the host call onDataSetChanged and re-read getCount and getViewAt for this
        // widget's collection view.
        appWidgetManager.notifyAppWidgetViewDataChanged(mWidgetId, mViewId);
    }
}
