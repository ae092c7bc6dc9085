package com.torrotia.ui;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.google.common.base.Optional;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Wraps another ListAdapter and hands out WrapperView placeholders sized like earlier rows. The
 * input's real row views are created later, a few per handler pass, and then faded in. Data calls
 * are forwarded to the input.
 */
public final class IncrementalListAdapter implements ListAdapter {
    private long mFadeDuration = 75L;
    private long mUpdatePeriod = 17L /* 60 Hz */;

    public int mRepresentativeWidth = 64;
    public int mRepresentativeHeight = 64;
    private boolean mEnableFadeIn = true;

    private final DataSetObservable mDataSetObservable = new DataSetObservable();
    /**
     * Every update pass and fade tick is posted to the looper of the thread that builds the
     * adapter, so the adapter must be built on a thread with a Looper.
     */
    private final Handler mHandler = new Handler(Looper.myLooper());

    /**
     * @param context
     * @param input The list adapter that will have its views scheduled for
     *            inflation.
     */
    public IncrementalListAdapter(Context context, ListAdapter input) {
        super();
        mInput = input;
        // mObserver is a field initializer, so it is already set when the constructor body runs.
        mInput.registerDataSetObserver(mObserver);
        mContext = context;
    }

    /*********************** Observation *************************/

    private final Context mContext;

    /**
     * Observe changes underlying changes in the dataset. Simply forward to our
     * own listeners.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            // Queued work refers to the old positions, so it is dropped before the wrappers are
            // refreshed against the new data.
            cancelPendingUpdates();
            reattachAll();

            super.onChanged();

            mDataSetObservable.notifyChanged();
        }

        @Override
        public void onInvalidated() {
            cancelPendingUpdates();
            reattachAll();

            super.onInvalidated();
            mDataSetObservable.notifyInvalidated();
        }
    };

    /**
     * Two passes: every changed child goes to mRecycler before any wrapper refreshes, so a refresh
     * can pick up a view freed by a wrapper that comes later in the set.
     */
    protected void reattachAll() {
        for (WrapperView view : mWrapperViews) {
            view.recycleIfChanged();
        }
        for (WrapperView view : mWrapperViews) {
            if (view.recycled()) {
                view.refresh();
            }
        }
    }

    /*********************** Queue!-try *************************/

    /**
     * Enables a fade in animation on list elements.
     */
    public final void enableFadeIn(final boolean enabled) {
        mEnableFadeIn = enabled;
    }

    public final void setFadeDuration(final long millis) {
        mFadeDuration = millis;
    }

    /**
     * Outstanding views to be created.
     */
    private final LinkedList<WeakReference<WrapperView>> mQueue = new LinkedList<WeakReference<WrapperView>>();

    /*
     * Implementation detail: Weakly hold references to the wrapper views that
     * are outstanding to reduce the need to manage their lifecycle with
     * onDetachWindow and onAttachWindow.
     */

    private void cancelPendingUpdates() {
        // Wrappers dropped here keep mQueued set. removeFromQueue clears it on their next getView.
        mQueue.clear();
    }

    /**
     * Call this when not attached to a window, or in general not visible. This
     * will avoid wasting CPU cycles rendering an un-used list. Call start when
     * attached to a window.
     */
    public void stop() {
        // A pass that is already posted still runs, but it does no work and posts no further pass.
        // Running fades jump to fully shown.
        mStopped = true;
    }

    public void start() {
        mStopped = false;
        /* A list might be scheduling when 'stop' is called. */
        if (!mQueue.isEmpty()) {
            // A pass that ran while stopped did not repost, so queued wrappers need a new one.
            scheduleUpdate();
        }
    }

    public int getCount() {
        return mInput.getCount();
    }

    public Object getItem(final int position) {
        return mInput.getItem(position);
    }

    public long getItemId(final int position) {
        return mInput.getItemId(position);
    }

    public boolean hasStableIds() {
        return mInput.hasStableIds();
    }

    /**
     * Reports a single view type while item view types are hidden.
     */
    public int getItemViewType(final int position) {
        // With types hidden, every wrapper is type 0 and the list may reuse any wrapper for any
        // row. refresh still asks the input for the real type of its child.
        return mHideItemViewTypes ? 0 : mInput.getItemViewType(position);
    }

    public boolean areAllItemsEnabled() {
        return mInput.areAllItemsEnabled();
    }

    public int getViewTypeCount() {
        return mHideItemViewTypes ? 1 : mInput.getViewTypeCount();
    }

    public boolean isEnabled(final int position) {
        return mInput.isEnabled(position);
    }

    public boolean isEmpty() {
        return mInput.isEmpty();
    }

    /** Simply forward to our listeners. */
    public void registerDataSetObserver(final DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(final DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }

    public View getView(final int position, final View recycled_view, final ViewGroup parent) {
        // Relies on the list passing back only views that this method returned.
        WrapperView view = (WrapperView) recycled_view;

        boolean recycling = false;
        if (view == null) {
            view = new WrapperView(mContext);
            mWrapperViews.add(view);
        } else {
            final Optional<View> child = view.getView();
            if (child.isPresent()) {
                if (!mFadeReusedViews) {
                	/* Reused views are shown at once instead of fading in again. */
                	recycling = true;
                }
                // Stays hidden until refresh sets it VISIBLE again, so content from the old
                // position is not drawn in the meantime.
                child.get().setVisibility(View.INVISIBLE);
            }
        }

        view.mHeightWhenUnrealised = this.mRepresentativeHeight;
        view.mWidthWhenUnrealised = this.mRepresentativeWidth;
        view.position = position;

        // A row is queued only while a pass is already pending. Otherwise it is realised at once
        // and that path schedules the pass. With one cell per pass, a layout asking for 10 rows
        // realises row 0 at once and the other 9 over about 9 passes of 17 ms, roughly 153 ms.
        if (mScheduled && !recycling && mEnableFadeIn) {
            addToQueue(view);
            /* Hide the child, if we have one */
            view.setFadeAmount(0f);
        } else {
            // Drops any older queue entry so that a later pass does not refresh this wrapper a
            // second time.
            removeFromQueue(view);
            view.refresh();
            view.setFadeAmount(1f);
            view.mFading = false;

            /* Learn from our peers how large we really ought to be. */
            if (mRepresentativeWidth == 0) {
                // MeasureSpec.UNSPECIFIED has size bits 0, so it is itself a valid unspecified
                // spec. The width is 0 here only if the public field was set that way or a child
                // measured 0 wide.
                view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                mRepresentativeWidth = view.getMeasuredWidth();
                mRepresentativeHeight = view.getMeasuredHeight();
            }

            scheduleUpdate();
        }

        return view;
    }

    private void removeFromQueue(final WrapperView wrapper) {
        if (wrapper.mQueued) {
            final Iterator<WeakReference<WrapperView>> iter = mQueue.iterator();
            while (iter.hasNext()) {
                final WeakReference<WrapperView> next = iter.next();
                WrapperView nextView = next.get();
                if (nextView == wrapper || nextView == null) {
                    iter.remove();
                }
            }
            wrapper.mQueued = false;
        }
    }

    private void addToQueue(final WrapperView view) {
        mQueue.add(new WeakReference<WrapperView>(view));
        view.mQueued = true;
        scheduleUpdate();
    }

    private void scheduleUpdate() {
        if (!mScheduled) {
            mScheduled = true;
            // At most one pass is posted at a time. mScheduled also tells getView whether to
            // queue.
            mHandler.postDelayed(mUpdate, mUpdatePeriod);
        }
    }

    private boolean mScheduled;

    /**
     * Perform the inflation of new list elements. Further passes are scheduled so long as the
     * adapter is not 'stop'ed and has outstanding work to do (in the queue).
     */
    private final Runnable mUpdate = new Runnable() {
        public void run() {
            /* The update may be scheduled in spite of 'stop'ing. */
            mScheduled = false;

            if (!mStopped) {
                int dones = 0;

                // A value of 0 or less realises nothing and posts no further pass. The queue then
                // waits for the next scheduleUpdate.
                while (dones < mCellsPerAllocation && !mQueue.isEmpty()) {
                    processNext();
                    /* Step deeper into the queue */
                    dones += 1;
                }
            }
        }
    };

    /**
     * Realises the first live queued wrapper. Dead references are discarded, and so are entries
     * whose wrapper is no longer marked queued. A wrapper queued twice is realised by its first
     * entry and its second entry is skipped.
     */
    public void processNext() {
        WrapperView view = null;
        while (view == null) {
            if (mQueue.isEmpty()) {
                return;
            }
            /* This loop is responsible for removing weak references that have gone dead. */
            WeakReference<WrapperView> next = mQueue.removeFirst();
            view = next.get();
            if (view != null && !view.mQueued) {
                view = null;
            }
        }

        view.mQueued = false;
        view.refresh();
        view.startFade();

        /* Step deeper into the queue */
        scheduleUpdate();
    }

    /**
     * A fully-delegating recycling ListAdapter.
     */
    private final ListAdapter mInput;

    /**
     * The number of cells to inflate each update pass.
     */
    private int mCellsPerAllocation = 1;
    private boolean mStopped = false;

    /**
     * Holds a child view from the input adapter. When it reaches the head of the queue, the
     * input adapter renders its child, which is then faded into place.
     */
    public class WrapperView extends CustomView {

        /**
         * Stays -1 until the input has supplied a child. Recycle calls are skipped while it is -1.
         */
        private int mItemType = -1;

        private boolean mFading;
        private long mFadeStartTime;

        /**
         * While stopped, a running fade is finished at once instead of ticking on.
         */
        private final Runnable mFadeRunnable = new Runnable() {
            public void run() {
                if (mStopped) {
                    setFadeAmount(1f);
                    mFading = false;
                } else {
                    tickFade();
                }
            }
        };

        public WrapperView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public WrapperView(Context context) {
            this(context, null);
        }

        public WrapperView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public Optional<View> getView() {
            return getChildCount() > 0 ? Optional.of(getChildAt(0)) : Optional
                    .<View> absent();
        }

        /**
         * A realised wrapper takes its child's size and publishes it as the size for later
         * placeholders. An unrealised one uses the size stored by getView.
         */
        @Override
        protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
            final Optional<View> v = getView();
            if (v.isPresent()) {
                final View view = v.get();
                view.measure(widthMeasureSpec, heightMeasureSpec);
                final int w = view.getMeasuredWidth();
                final int h = view.getMeasuredHeight();
                mRepresentativeWidth = w;
                mRepresentativeHeight = h;
                setMeasuredDimension(w, h);
            } else {
                setMeasuredDimension(mWidthWhenUnrealised, mHeightWhenUnrealised);
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            final Optional<View> v = getView();
            if (v.isPresent()) {
                final View view = v.get();
                final int width = r - l;
                final int height = b - t;
                // The child fills the wrapper and is placed in the wrapper's own coordinates.
                view.layout(0, 0, width, height);
            }
        }

        /*********************** Animation *************************/

        private void tickFade() {
            if (mFading) {
                float amount_open = getAmountOpen();
                setFadeAmount(amount_open);
                // Ticks are about 16 ms apart, one 60 Hz frame, so the 75 ms default fade takes
                // about 5 ticks.
                if (amount_open >= 1.0f) {
                    mFading = false;
                } else {
                    // Affect the next frame
                    mHandler.postDelayed(mFadeRunnable, 16);
                }
            }
        }

        /*********************** Generation *************************/

        /** index of the input view to show. */
        public int position;
        public boolean mQueued = false;
        /** id of the item view to show. */
        private long mItemId = -1;

        /**
         * These initialisers run when the wrapper is built and floor the size at 64. getView then
         * overwrites both with the representative size, without that floor.
         */
        private int mWidthWhenUnrealised = Math.max(mRepresentativeWidth, 64);
        private int mHeightWhenUnrealised = Math.max(mRepresentativeHeight, 64);
        private boolean mRecycled;

        /**
         * Recycle the current child if its type no longer fits, then check out a new element from
         * the input ListAdapter.
         */
        public void refresh() {
            // Uses the input's own type, not getItemViewType, which reports 0 while types are
            // hidden.
            final int desired_type = mInput.getItemViewType(position);
            View oldChild = getView().orNull();
            View current_child = oldChild;

            /*
             * If input.getView would not produce the desired type, we need to
             * recycle the current view
             */
            if (oldChild != null) {
                if (desired_type != mItemType) {
                    if (mItemType != -1) {
                        /* mItemType is -1 until a child has been shown */
                        mRecycler.recycle(mItemType, mItemId, oldChild);
                    }
                    removeView(oldChild);
                    // getView may have hidden this child, so it is made visible again before it
                    // leaves.
                    oldChild.setVisibility(VISIBLE);
                    oldChild = null;
                    current_child = null;
                } else {
                    oldChild.setVisibility(VISIBLE);
                }
            }


            long newItemId = mInput.getItemId(position);

            // Try to get a view from our recycleable cells.
            // Use a child of ours if available.
            // Pass the new item id to decide if the view is suitable.
            final View recycled = oldChild != null ? oldChild : mRecycler.getViewFor(
                    desired_type, newItemId);

            // Get a new view, or give the cell back
            final View newChild = mInput.getView(position, recycled, WrapperView.this);

            // Covers a fresh view, a pooled view or a replacement. When the input returns the
            // current child, that child stays in place.
            if (newChild != current_child) {
                removeView(recycled);
                addView(newChild);
            }

            // Stored so that recycleIfChanged can later tell whether the data at this position
            // changed.
            mItemId = newItemId;
            mItemType = desired_type;
            mRecycled = false;
        }

        public void startFade() {
            mFadeStartTime = SystemClock.uptimeMillis();
            mFading = true;
            tickFade();
        }

        /**
         * How much of the extra fade we're currently showing. 0 first, 1 last.
         */
        public float getAmountOpen() {
            // uptimeMillis does not jump with wall-clock changes. With the 75 ms default, 30 ms
            // elapsed gives 0.4, and anything past 75 ms is capped at 1.
            final long curTime = SystemClock.uptimeMillis();
            final long elapsed = curTime - mFadeStartTime;
            return elapsed > mFadeDuration ? 1.0f : (float)elapsed / (float)mFadeDuration;
        }

        public void setFadeAmount(final float amount_open) {
            final Optional<View> optView = getView();
            if (optView.isPresent()) {
                final View v = optView.get();
                // A hardware layer is kept only while the child is partly transparent. Alpha comes
                // from scaling the alpha channel in the layer paint's color matrix, and at 1 the
                // layer is dropped.
                final int layerType = (amount_open < 1.0f) ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE;
                final ColorMatrix cm = new ColorMatrix();
                cm.setScale(1f, 1f, 1f, amount_open);
                ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
                Paint paint = new Paint();
                paint.setColorFilter(cf);
                v.setLayerType(layerType, paint);
            }
        }

        public void recycleIfChanged() {
            if (position >= mInput.getCount()) {
                return;
            }
            final View oldChild = getView().orNull();
            final int desired_type = mInput.getItemViewType(position);
            final long desiredId = mInput.getItemId(position);

            // Only wrappers that already show an input child are checked. A changed type or id
            // sends the child to mRecycler and marks the wrapper for refresh in reattachAll's
            // second pass.
            if (oldChild != null && mItemType != -1) {
                if (mItemType != desired_type|| mItemId != desiredId) {
                    mRecycler.recycle(mItemType, mItemId, oldChild);
                    removeView(oldChild);
                    oldChild.setVisibility(VISIBLE);
                    mRecycled = true;
                }
            }
        }

        public boolean recycled() {
            return mRecycled;
        }
    }

    /**
     * Easy way to disable the set view type, making all view types identical. This increases view
     * recycling, with caveats.
     */
    private boolean mHideItemViewTypes = true;
    private boolean mFadeReusedViews = false;

    /*
     * Weakly held wrapper views handed out by getView.
     */
    private final Set<WrapperView> mWrapperViews = Collections
            .newSetFromMap(new WeakHashMap<WrapperView, Boolean>());

    private final CellRecycler mRecycler = new CellRecycler();

    /**
     * Sets the number of cells to inflate each update pass.
     */
    public void setCellsPerAllocation(final int i) {
        mCellsPerAllocation = i;
    }
}
