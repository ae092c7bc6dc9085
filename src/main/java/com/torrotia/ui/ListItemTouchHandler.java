/*
 * Tracks row selection for a list whose rows are bound through prepareItemView, and serves as the
 * ActionMode callback for a multi-select mode. Outside that mode, each touch shows a press border
 * and stores the touched item as the only selection and its position, and each click goes to the
 * delegate, with a 500 ms lock against repeats. activateSelectionMode starts the action mode and
 * marks the stored row; inside the mode, clicks toggle items in the one shared selection list.
 * When the mode is destroyed, the borders are hidden, the flags are reset and the adapter rebinds
 * every row.
 */
package com.torrotia.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Handler;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.torrotia.R;

import java.util.ArrayList;
import java.util.List;

public class ListItemTouchHandler<T> implements ActionMode.Callback {
    private boolean mInActionMode;
    public int mSelectionBorderId = R.id.storyfeedselection;
    public int mMultiSelectionBorderId = R.id.storyfeedmultiselection;
    /**
     * Position of the last row touched outside action mode; activateSelectionMode uses it to mark
     * the row that started the mode.
     */
    private int mLongSelectedPosition;
    /**
     * Membership is tested with contains and remove, so selection relies on T's equals;
     * getSelection returns this same list, not a copy.
     */
    private final List<T> mSelectedItems = new ArrayList<T>();
    private final Handler mHandler = new Handler();
    /**
     * Cleared for 500 ms after each delegate click, so a quick second tap on any row is ignored.
     */
    private boolean allowClick = true;
    MonitoredAdapter<T> mAdapter;
    Delegate mDelegate;
    private final CustomActionMode mCustomActionMode;
    private final int mActionModeMenuId;
    private ActionMode mActionMode;

    public interface Delegate {
        public void onItemClicked(int position);

        public boolean onActionItemClicked(MenuItem item);

        public View getItemViewAt(int position);
    }

    public ListItemTouchHandler(Delegate delegate, MonitoredAdapter<T> adapter, int actionModeMenuId) {
        this.mActionModeMenuId = actionModeMenuId;
        mAdapter = adapter;
        mDelegate = delegate;
        // The delegate must also be a Fragment, or this cast throws ClassCastException; its
        // activity supplies the context for the custom action-mode view.
        final Context context = ((Fragment) mDelegate).getActivity();
        mCustomActionMode = new CustomActionMode(context);
        // Cancelling from the custom view runs exitSelectionMode.
        mCustomActionMode.setListener(mCanceledListener);
    }

    public void prepareItemView(View v, final int position) {
        v.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Every touch event outside action mode replaces the selection with this row's
                // item, so activateSelectionMode later starts with exactly that item.
                if (!mInActionMode) {
                    mSelectedItems.clear();
                    mSelectedItems.add(mAdapter.getItem(position));
                    mLongSelectedPosition = position;

                    final int action = event.getActionMasked();
                    if (action == MotionEvent.ACTION_DOWN) {
                        setSubviewVisibility(v, mSelectionBorderId, View.VISIBLE);
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        setSubviewVisibility(v, mSelectionBorderId, View.GONE);
                    }
                }

                // Returning false leaves the event unconsumed, so the click and long-click
                // listeners still fire.
                return false;
            }
        });

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInActionMode) {
                    // Toggles membership: a new item is added, its border shown and the row
                    // activated; an item already present is removed and both are cleared.
                    if (!mSelectedItems.contains(mAdapter.getItem(position))) {
                        mSelectedItems.add(mAdapter.getItem(position));
                        setSubviewVisibility(v, mMultiSelectionBorderId, View.VISIBLE);
                        v.setActivated(true);
                    } else {
                        mSelectedItems.remove(mAdapter.getItem(position));
                        setSubviewVisibility(v, mMultiSelectionBorderId, View.GONE);
                        v.setActivated(false);
                    }
                } else if (allowClick) {
                    mDelegate.onItemClicked(position);
                    // Example: a tap at 0 ms reaches the delegate, and any tap before the posted
                    // runnable runs at 500 ms is dropped.
                    allowClick = false;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            allowClick = true;
                        }
                    }, 500);
                }

            }
        });

        // Rows are recycled, so long-clickability, activated state and the multi-select border are
        // reset from the current mode on every bind.
        v.setLongClickable(!mInActionMode);
        // Outside action mode this is always false, so a recycled row never shows a stale
        // selection.
        final boolean selected = getInActionMode() && mSelectedItems.contains(mAdapter.getItem(position));
        v.setActivated(selected);
        setSubviewVisibility(v, mMultiSelectionBorderId, selected ? View.VISIBLE : View.GONE);

    }

    public void activateSelectionMode(final Activity context) {
        // A running action mode is reused, so a second call only re-marks the row and rebinds.
        if (mActionMode == null)
            mActionMode = context.startActionMode(this);

        mActionMode.setCustomView(mCustomActionMode);

        // The delegate may return null here; setSubviewVisibility and the check below both
        // tolerate that, and the rebind below redraws rows from mSelectedItems anyway.
        View selectedItemView = mDelegate.getItemViewAt(mLongSelectedPosition);
        setSubviewVisibility(selectedItemView, mMultiSelectionBorderId, View.VISIBLE);
        if (selectedItemView != null) {
            selectedItemView.setActivated(true);
        }
        // Set before the rebind, so prepareItemView makes rows not long-clickable and shows the
        // border on selected items.
        mInActionMode = true;

        // re-map selection view states
        mAdapter.notifyDataSetChanged();
    }

    public List<T> getSelection() {
        return mSelectedItems;
    }

    public void exitSelectionMode() {
        // Must run only while the mode is active, since mActionMode is null otherwise; finish
        // leads to onDestroyActionMode, and the selection is emptied afterwards.
        mActionMode.finish();
        mSelectedItems.clear();
    }

    private final CustomActionMode.OnCanceledListener mCanceledListener = new CustomActionMode.OnCanceledListener() {
        @Override
        public void onCanceled() {
            exitSelectionMode();
        }
    };

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        final MenuInflater inflater = mode.getMenuInflater();
        // Returning true lets the action mode start with the menu resource given at construction.
        inflater.inflate(mActionModeMenuId, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False reports that the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return mDelegate.onActionItemClicked(item);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {

        // Walks every adapter position and hides the border on each view the delegate returns,
        // skipping positions without one.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View v = mDelegate.getItemViewAt(i);
            if (v != null) {
                setSubviewVisibility(v, mMultiSelectionBorderId, View.GONE);
            }
        }

        // Cleared so the next activateSelectionMode starts a new mode instead of reusing the
        // finished one.
        mActionMode = null;
        mInActionMode = false;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A null parent or a missing child is ignored, so callers can pass rows the delegate could not
     * find or layouts without the border view.
     */
    private void setSubviewVisibility(View parentView, int childId, int visibility) {
        if (parentView != null) {
            View v = parentView.findViewById(childId);
            if (v != null) {
                v.setVisibility(visibility);
            }
        }
    }

    public boolean getInActionMode() {
        return mInActionMode;
    }

}
