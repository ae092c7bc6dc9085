package com.torrotia.ui;

import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

/**
 * An image span for inline images whose vertical alignment can be changed after it is made.
 * The drawable is drawn at its own bounds (its intrinsic size when none are set yet).
 */
public class MutableImageSpan extends DynamicDrawableSpan {
    private final Drawable mDrawable;
    private int mVerticalAlignment = ALIGN_BASELINE;

    /**
     * @param scale the scale the drawable was made at (it arrives already scaled)
     */
    public MutableImageSpan(Drawable drawable, float scale) {
        mDrawable = drawable;
        if (mDrawable.getBounds().isEmpty()) {
            mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
        }
    }

    @Override
    public Drawable getDrawable() {
        return mDrawable;
    }

    @Override
    public int getVerticalAlignment() {
        return mVerticalAlignment;
    }

    public void setVerticalAlignment(int verticalAlignment) {
        mVerticalAlignment = verticalAlignment;
    }
}
