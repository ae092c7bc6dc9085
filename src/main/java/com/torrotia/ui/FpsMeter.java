/*
 * Measures redraw rate by counting draw calls since the last reset and invalidating after each
 * draw, so the view keeps redrawing itself. It shows the average frames per second and the longest
 * gap between draws in milliseconds; a touch-down resets both.
 */
package com.torrotia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * A view that displays the frames per second since it was created or last
 * touched.
 */
public class FpsMeter extends CustomView {
    private final TextView mText;

    private long mDraws = 0;
    private long mStartTime;
    private long mLastFrame;
    private long mWorstFrame = 0;

    private long mCurrentTime = 0;

    public FpsMeter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mText = new TextView(context);
        mText.setPadding(20, 20, 20, 20);
        mText.setTextColor(0xff5566ff);
        setOnTouchListener(mOnTouchListener);
        setBackgroundColor(0xff000000);
        addView(mText);
        reset();
    }

    public FpsMeter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FpsMeter(Context context) {
        this(context, null);
    }


    @Override
    public void draw(Canvas canvas) {
        mDraws++;
        mLastFrame = mCurrentTime;
        mCurrentTime = System.currentTimeMillis();
        // Gaps are in milliseconds, and after reset the first gap is measured from the reset time.
        if (mCurrentTime - mLastFrame > mWorstFrame) {
            mWorstFrame = mCurrentTime - mLastFrame;
        }

        // Scaling by 10 and truncating keeps one decimal: 59.87 becomes 598, shown as 59.8.
        long fps = (long) (getFps() * 10);
        mText.setText((fps / 10.0) + " fps, worst frame = " + mWorstFrame);

        super.draw(canvas);
        invalidate();
    }

    private double getFps() {
        // A draw in the same millisecond as reset divides by zero and yields Infinity.
        return mDraws * 1000.0 / (mCurrentTime - mStartTime);
    }

    public void reset() {
        mDraws = 0;
        mCurrentTime = mStartTime = System.currentTimeMillis();
        mLastFrame = mCurrentTime;
        mWorstFrame = 0;
    }

    private final OnTouchListener mOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                reset();
                return true;
            }
            return false;
        }
    };

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mText.layout(0, 0, right - left, bottom - top);
    }
}
