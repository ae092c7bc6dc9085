package com.lanraria;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * The crop box over a CropImageView. The box is kept in image coordinates and drawn through the
 * view's image matrix, with the rest of the image dimmed. It can be moved, and grown or shrunk
 * about its centre.
 */
public class HighlightView {
    private static final float MIN_SIZE = 16f;

    private final View mView;
    private final Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDimPaint = new Paint();
    private Rect mImageRect;
    private RectF mCropRect;
    private boolean mMaintainAspectRatio;
    private boolean mFocused;

    public HighlightView(View view) {
        mView = view;
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setStrokeWidth(3f);
        mOutlinePaint.setColor(Color.WHITE);
        mDimPaint.setColor(0x88000000);
    }

    /**
     * @param matrix the image matrix at setup (the box follows the view's current one)
     * @param imageRect the whole image, in image coordinates
     * @param cropRect the box, in image coordinates
     * @param circle not used: the box is always a rectangle
     * @param maintainAspectRatio whether growing keeps the box's proportions
     */
    public void setup(Matrix matrix, Rect imageRect, RectF cropRect, boolean circle, boolean maintainAspectRatio) {
        mImageRect = new Rect(imageRect);
        mCropRect = new RectF(cropRect);
        mMaintainAspectRatio = maintainAspectRatio;
    }

    public void setFocus(boolean focused) {
        mFocused = focused;
        mView.invalidate();
    }

    public boolean hasFocus() {
        return mFocused;
    }

    /** The box in image pixels. */
    public Rect getCropRect() {
        return new Rect(Math.round(mCropRect.left), Math.round(mCropRect.top), Math.round(mCropRect.right), Math.round(mCropRect.bottom));
    }

    /** The box in view coordinates. */
    RectF getScreenRect(Matrix imageMatrix) {
        final RectF r = new RectF(mCropRect);
        imageMatrix.mapRect(r);
        return r;
    }

    void draw(Canvas canvas, Matrix imageMatrix) {
        final RectF r = getScreenRect(imageMatrix);
        canvas.drawRect(0, 0, canvas.getWidth(), r.top, mDimPaint);
        canvas.drawRect(0, r.bottom, canvas.getWidth(), canvas.getHeight(), mDimPaint);
        canvas.drawRect(0, r.top, r.left, r.bottom, mDimPaint);
        canvas.drawRect(r.right, r.top, canvas.getWidth(), r.bottom, mDimPaint);
        mOutlinePaint.setColor(mFocused ? Color.WHITE : Color.GRAY);
        canvas.drawRect(r, mOutlinePaint);
    }

    /** Moves the box by dx, dy image pixels, keeping it on the image. */
    void moveBy(float dx, float dy) {
        dx = Math.max(mImageRect.left - mCropRect.left, Math.min(mImageRect.right - mCropRect.right, dx));
        dy = Math.max(mImageRect.top - mCropRect.top, Math.min(mImageRect.bottom - mCropRect.bottom, dy));
        mCropRect.offset(dx, dy);
        mView.invalidate();
    }

    /** Grows the box by d image pixels on each side (shrinks when negative), keeping it on the image. */
    void growBy(float d) {
        final float dx = d;
        final float dy = mMaintainAspectRatio ? d * mCropRect.height() / mCropRect.width() : d;
        final RectF grown = new RectF(mCropRect.left - dx, mCropRect.top - dy, mCropRect.right + dx, mCropRect.bottom + dy);
        if (grown.width() < MIN_SIZE || grown.height() < MIN_SIZE
                || grown.width() > mImageRect.width() || grown.height() > mImageRect.height()) {
            return;
        }
        grown.offset(Math.max(0, mImageRect.left - grown.left) - Math.max(0, grown.right - mImageRect.right),
                Math.max(0, mImageRect.top - grown.top) - Math.max(0, grown.bottom - mImageRect.bottom));
        mCropRect.set(grown);
        mView.invalidate();
    }
}
