package com.torrotia.ui.messages;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Used to create blank space in a list view when a spacer is needed between elements or for
 * padding. Uses dp to define size.
 */
class BlankView extends View {

    /**
     * Defaults give a 16 by 16 dp square; the three-argument constructor replaces both values.
     */
    private int mHeightDp = 16;
    private int mWidthDp = 16;

    /**
     * Creates a blank view with 16 dp width and height.
     * @param context
     */
    public BlankView(Context context) {
        super(context);
    }

    /**
     * Creates a blank view with user defined width and height in dp.
     * @param context
     * @param widthDp
     * @param heightDp
     */
    public BlankView(Context context, int widthDp, int heightDp) {
        super(context);
        mWidthDp = widthDp;
        mHeightDp = heightDp;
    }

    /**
     * Converts a dp value to px using the vertical pixel density
     * @return the value in pixels
     */
    public int dpToPxY(int dpValue) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Uses the physical vertical density over the 160 dpi baseline. At ydpi 320, 16 dp becomes
        // 32 px. Both width and height go through this method.
        float pxY = dpValue * (metrics.ydpi / DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(pxY);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getDefaultSize keeps the dp-based size only for an UNSPECIFIED spec. For AT_MOST or
        // EXACTLY the parent's spec size wins.
        setMeasuredDimension(getDefaultSize(dpToPxY(mWidthDp), widthMeasureSpec),
                             getDefaultSize(dpToPxY(mHeightDp), heightMeasureSpec));
    }

}
