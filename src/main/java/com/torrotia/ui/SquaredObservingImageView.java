/*
 * Makes an image view square by letting the parent class measure it normally, then overwriting the
 * height with the measured width.
 */
package com.torrotia.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An ObservingImageView that is as tall as it is wide.
 */
public class SquaredObservingImageView extends ObservingImageView {

    public SquaredObservingImageView(Context context) {
        super(context);
    }

    public SquaredObservingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquaredObservingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Must follow super.onMeasure, which sets the measured size; a 120x80 result becomes
        // 120x120, whatever the height spec allowed.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
