package com.torrotia.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An ObservingImageView kept as tall as it is wide.
 */
public class SquaredObservingImageView extends ObservingImageView {

    public SquaredObservingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
