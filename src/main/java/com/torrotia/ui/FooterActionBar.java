/*
 * Bottom action bar holding a back button, up to three caller-supplied ActionBarItem views and an
 * overflow button, all inside an inflated content layout. The constructor reads weight sums from
 * integer resources, inflates the layout and applies the hasOverflowAction attribute. Added
 * actions are tracked in two maps kept in step, so clicks can be turned into ids and ids into
 * views. onClick forwards back, overflow or action clicks to a single FooterActionBarListener.
 * Whenever the action count or the back/overflow mode changes, updateLayoutWeights splits the
 * remaining weight evenly across the action children.
 */
package com.torrotia.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torrotia.R;

import java.util.HashMap;
import java.util.Map;

/**
 * A LinearLayout providing a list of ActionBarItem at the bottom of an
 * Activity or Fragment.
 * 
 */
public class FooterActionBar extends LinearLayout implements View.OnClickListener {

    private final int mActionBarWeightSum;
    private final int mActionsWeightSum;
    /**
     * Weight shared by the actions when back and overflow are hidden.
     */
    private final int mActionBarNoBackWeightSum;

    /**
     * Number of added actions. It is also used to compute child indexes, so it must match the
     * number of action views in mContentLayout.
     */
    private int mNbrActions = 0;

    /**
     * Weight shared among the actions. It starts as the total minus the back and overflow weights
     * and is switched by setBackActionAndOverflowEnabled.
     */
    private int mRemainingLayoutWeight;

    /**
     * Both maps must change together: onClick uses the first, while removeAction and the id-based
     * setters use the second.
     */
    private final Map<ActionBarItem, Integer> mItemToIdMap = new HashMap<ActionBarItem, Integer>();
    private final Map<Integer, ActionBarItem> mIdToItemMap = new HashMap<Integer, ActionBarItem>();

    private final ImageView mBackDivider;
    private final ActionBarItem mBackAction;
    private final ImageView mOverflowAction;
    private final LinearLayout mContentLayout;

    private FooterActionBarListener mListener = null;

    public FooterActionBar(Context context) {
        this(context, null);
    }

    public FooterActionBar(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public FooterActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mActionBarWeightSum = getResources().getInteger(R.integer.footer_action_bar_weight_sum);
        mActionsWeightSum = getResources().getInteger(R.integer.footer_action_bar_weight_sum)
                - getResources().getInteger(R.integer.footer_action_bar_back_weight)
                - getResources().getInteger(R.integer.footer_action_bar_overflow_weight);
        mActionBarNoBackWeightSum = getResources().getInteger(R.integer.footer_action_bar_weight_sum_no_back);
        mRemainingLayoutWeight = getResources().getInteger(R.integer.footer_action_bar_weight_sum)
                - getResources().getInteger(R.integer.footer_action_bar_back_weight)
                - getResources().getInteger(R.integer.footer_action_bar_overflow_weight);

        LayoutInflater.from(context).inflate(R.layout.custom_footer_action_bar, this, true);

        mBackAction = (ActionBarItem) findViewById(R.id.fab_back_action);
        mBackAction.setOnClickListener(this);
        mBackDivider = (ImageView) findViewById(R.id.fab_back_separator);

        mOverflowAction = (ImageView) findViewById(R.id.fab_overflow_action);
        mOverflowAction.setOnClickListener(this);

        mContentLayout = (LinearLayout) findViewById(R.id.fab_content_layout);

        // obtainStyledAttributes returns a TypedArray that must be recycled, hence the finally
        // block, which recycles it even if reading throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FooterActionBar, defStyle, 0);
        try {
            // Set the default settings
            boolean overflowEnabled = a.getBoolean(R.styleable.FooterActionBar_hasOverflowAction, true);
            setOverflowEnabled(overflowEnabled);
        } finally {
            a.recycle();
        }
    }

    /**
     * Add an item in the current layout.
     * 
     * @param item The item to be added.
     * @param uniqueId The unique identifier of this item and which may be used
     *            to identify it later on.
     */
    public void addAction(ActionBarItem item, int uniqueId) {
        // The limit is checked before the duplicate check, so with three actions present even
        // re-adding an existing id throws.
        if (mNbrActions < 3) {
            // A uniqueId already present is ignored without error: the new item is not added and
            // the count is unchanged.
            if (mIdToItemMap.get(uniqueId) == null) {
                ++mNbrActions;
                item.setBackgroundResource(R.drawable.abs__item_background_holo_dark);
                // A width of 0 lets the weight set in updateLayoutWeights decide the width.
                LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
                // The index is the new count plus one, so the first action goes to index 2 and the
                // third to index 4, after the back action and its divider.
                mContentLayout.addView(item, mNbrActions + 1, layoutParams);
                mItemToIdMap.put(item, uniqueId);
                mIdToItemMap.put(uniqueId, item);
                item.setOnClickListener(this);
                updateLayoutWeights();
            }
        } else {
            throw new IllegalStateException("Maximum 3 actions can be added.");
        }
    }

    /**
     * Remove an item from this FooterActionBar.
     * 
     * @param uniqueId
     */
    public void removeAction(int uniqueId) {
        // An id that was never added, or was already removed, changes nothing.
        ActionBarItem item = mIdToItemMap.get(uniqueId);
        if (item != null) {
            --mNbrActions;
            // removeView shifts later actions down one index, which keeps the actions contiguous
            // from index 2 as updateLayoutWeights expects.
            mContentLayout.removeView(item);
            mItemToIdMap.remove(item);
            mIdToItemMap.remove(uniqueId);
            updateLayoutWeights();
        }
    }

    public void removeAllActions() {
        // No weights need recomputing since no actions remain, so only a relayout is requested.
        mNbrActions = 0;
        for (Map.Entry<ActionBarItem, Integer> entry : mItemToIdMap.entrySet()) {
            mContentLayout.removeView(entry.getKey());
        }
        mItemToIdMap.clear();
        mIdToItemMap.clear();
        requestLayout();
    }

    /**
     * Enable or disable the overflow action button. Default is enabled.
     * 
     * @param enable
     */
    public void setOverflowEnabled(boolean enable) {
        // INVISIBLE keeps the overflow button's space, so the action widths do not change.
        mOverflowAction.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Minimize or recover the FooterActionBar to display only icons. All
     * texts set are not taken into account.
     * 
     * @param minimal
     */
    public void setMinimalMode(boolean minimal) {
        mBackAction.setMinimalMode(minimal);
        for (int i = 0; i < mContentLayout.getChildCount(); i++) {
            View child = mContentLayout.getChildAt(i);
            if (child instanceof ActionBarItem)
                ((ActionBarItem) child).setMinimalMode(minimal);
        }
        // The chosen height is written into the content layout's existing params object.
        int mActionBarHeight = minimal ? getResources().getDimensionPixelSize(R.dimen.generic_action_bar_minimal_height)
                : getResources().getDimensionPixelSize(R.dimen.generic_action_bar_normal_height);
        LinearLayout.LayoutParams params = (LayoutParams) mContentLayout.getLayoutParams();
        params.height = mActionBarHeight;
    }

    /**
     * Enable or disable the Back action and the Overflow action button. Default
     * value is enabled.
     * 
     * @param enable
     */
    public void setBackActionAndOverflowEnabled(boolean enable) {
        // When enabled, the actions share the weight left after back and overflow and align left.
        // When disabled, they share the no-back sum and are centred, while back, divider and
        // overflow become GONE.
        mRemainingLayoutWeight = enable ? mActionsWeightSum : mActionBarNoBackWeightSum;
        mContentLayout.setGravity(enable ? Gravity.LEFT : Gravity.CENTER);
        mBackAction.setVisibility(enable ? View.VISIBLE : View.GONE);
        mBackDivider.setVisibility(enable ? View.VISIBLE : View.GONE);
        mOverflowAction.setVisibility(enable ? View.VISIBLE : View.GONE);
        updateLayoutWeights();
    }

    /**
     * Enable or disable the action retrieved using the view uniqueId.
     * 
     * @param uniqueId
     * @param enabled
     */
    public void setActionEnabled(int uniqueId, boolean enabled) {
        ActionBarItem item = mIdToItemMap.get(uniqueId);
        if (item != null) {
            item.setEnabled(enabled);
        }
    }

    /**
     * Show or hide the action retrieved using the view uniqueId while
     * maintaining its space in the action bar.
     * 
     * @param uniqueId
     * @param hidden
     */
    public void setActionHidden(int uniqueId, boolean hidden) {
        ActionBarItem item = mIdToItemMap.get(uniqueId);
        if (item != null) {
            item.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public void setFooterActionBarListener(FooterActionBarListener listener) {
        mListener = listener;
    }

    private void updateLayoutWeights() {
        if (mNbrActions > 0) {
            // This is integer division: for example, a weight of 10 across 3 actions gives 3 each
            // and leaves 1 unassigned. With no actions, the weights are left untouched.
            int weight = mRemainingLayoutWeight / mNbrActions;
            for (int i = 2; i < mNbrActions + 2; ++i) { // Skip the first two
                                                        // elements that are the
                                                        // back action and its
                                                        // divider
                View item = mContentLayout.getChildAt(i);
                ((LinearLayout.LayoutParams) item.getLayoutParams()).weight = weight;
            }
        }
        requestLayout();
    }


    @Override
    public void onClick(View v) {
        if (mListener != null) {
            if (v == mBackAction) {
                mListener.onBackAction();
            } else if (v == mOverflowAction) {
                mListener.onOverflowAction();
            } else {
                // Any other view is looked up as an action. Clicks from unmapped views are
                // dropped, and so is every click while no listener is set.
                Integer uniqueId = mItemToIdMap.get(v);
                if (uniqueId != null) {
                    mListener.onAction(uniqueId);
                }
            }
        }
    }


    /**
     * Receives the clicks dispatched by onClick; onAction gets the uniqueId that was passed to
     * addAction.
     */
    public interface FooterActionBarListener {
        void onBackAction();

        void onOverflowAction();

        void onAction(int uniqueId);
    }
}
