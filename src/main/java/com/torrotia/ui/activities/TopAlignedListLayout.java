/*
 * Pins a single list child to the top-left of this container, at full width and only as tall as
 * its rows need, capped at the container height. onMeasure claims the whole size the parent
 * offers. onLayout measures the list itself, first estimating whether all rows fit from the
 * adapter count times a fixed per-row height. Only the first child is handled, and only if it is a
 * ListView; other children are never measured or placed.
 */
package com.torrotia.ui.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.common.base.Optional;

/**
 * This layout takes a list view and moves it to the top of the view container.
 */
public class TopAlignedListLayout extends ViewGroup {
    
    private final int mMinRowHeight;
    
    public TopAlignedListLayout(final Context context) {
        this(context, null);
    }
    
    public TopAlignedListLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public TopAlignedListLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mMinRowHeight = -1;
    }

    /**
     * Fixed per-row estimate; onLayout multiplies it by the adapter count to judge whether every
     * row can fit.
     */
    private int getMinRowHeight() {
        return 32; 
    }

    private Optional<View> getView() {
        return getChildCount() > 0 ? Optional.of(getChildAt(0)) : Optional.<View> absent();
    }
    
    /**
     * Absent when there are no children or when the first child is not a ListView; onLayout then
     * places nothing.
     */
    private Optional<ListView> getListView() {
        final Optional<View> optView = getView();
        if (optView.isPresent()) {
            final View view = optView.get();
            if (view instanceof ListView) {
                final ListView result = (ListView)view;
                return Optional.of(result);
            } 
        }
        return Optional.absent(); 
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Uses the spec sizes whatever their mode, so this group fills all the space the parent
        // offers. Children are measured later, in onLayout.
        final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        int height = b - t;
        int width = r - l;
        final Optional<ListView> optList = getListView();
        if (optList.isPresent()) {
            final int minHeight = getMinRowHeight();
            ListView list = optList.get();
            // Example: 10 rows at 32 give 320, which is below a height of 500, so the list is
            // measured AT_MOST 500 and may come out shorter. 20 rows give 640, so it is measured
            // EXACTLY 500.
            if (list.getAdapter().getCount() * minHeight < height) {
                // The list may fit; measure it with the available height as an upper bound
                list.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            } else {
                // The list does not fit, it gets the full height
                list.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));               
            }
            // The clamp keeps the list inside the container, and it is always placed at this
            // view's own 0,0.
            final int listHeight = Math.min(list.getMeasuredHeight(), height);
            list.layout(0, 0, width, listHeight);
        }
    }

}
