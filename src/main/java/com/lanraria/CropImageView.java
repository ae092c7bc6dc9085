/*
 * Fits a bitmap into the view with a uniform, centred matrix and draws each HighlightView over it
 * through the current image matrix. A touch down picks the box to drag and fixes whether the
 * gesture grows or moves it. Each move event takes the finger's change since the previous event,
 * converts it to image pixels with the matrix scale, and passes it to that box, which holds the
 * box state.
 */
package com.lanraria;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The image of the crop screen, fitted into the view, with HighlightViews drawn over it. Dragging
 * inside the focused box moves it; dragging its border grows or shrinks it.
 */
public class CropImageView extends ImageView {
    /**
     * Width in view pixels of the band on each side of a box edge that counts as border: a down up
     * to 40 px outside or inside the edge grows the box, and one deeper inside moves it.
     */
    private static final float BORDER_SLOP = 40f;

    /**
     * Drawn in insertion order; a touch drags the first focused box it hits.
     */
    private final List<HighlightView> mHighlightViews = new ArrayList<HighlightView>();
    private final Matrix mBaseMatrix = new Matrix();
    private Bitmap mBitmap;
    /**
     * Target of the current drag, from the down event until up or cancel; while null, move events
     * change nothing.
     */
    private HighlightView mMotionHighlight;
    private boolean mGrowing;
    /**
     * Previous touch point in view pixels, the base of each move delta.
     */
    private float mLastX;
    private float mLastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX makes the view draw through the matrix set by fitBitmap and center rather than
        // scaling on its own.
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Shows the bitmap fitted into the view.
     *
     * @param resetSupp not used: there is no zoom to reset
     */
    public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
        mBitmap = bitmap;
        super.setImageBitmap(bitmap);
        // If the view has no size yet, the matrix stays identity until onSizeChanged refits it.
        fitBitmap();
    }

    /** The zoom over the fitted image: the view has none, so always 1. */
    public float getScale() {
        return 1F;
    }

    /** Centres the image in the view along the axes asked for. */
    public void center(boolean horizontal, boolean vertical) {
        if (mBitmap == null) {
            return;
        }
        final RectF r = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        getImageMatrix().mapRect(r);
        final Matrix m = new Matrix(getImageMatrix());
        // Shifts the on-screen bounds so the gaps on both sides are equal: a 200 px wide image at
        // left 0 in a 300 px view moves by (300 - 200) / 2 - 0 = 50.
        m.postTranslate(horizontal ? (getWidth() - r.width()) / 2 - r.left : 0,
                vertical ? (getHeight() - r.height()) / 2 - r.top : 0);
        setImageMatrix(m);
    }

    public void add(HighlightView hv) {
        mHighlightViews.add(hv);
        invalidate();
    }

    public void remove(HighlightView hv) {
        mHighlightViews.remove(hv);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitBitmap();
    }

    private void fitBitmap() {
        // Resetting first leaves an identity matrix when there is no bitmap or no size yet.
        mBaseMatrix.reset();
        if (mBitmap != null && getWidth() > 0 && getHeight() > 0) {
            // CENTER scales both axes by the same factor so the whole image fits, then centres it:
            // a 1000x500 bitmap in a 500x500 view scales by 0.5 to 500x250, with its top at 125.
            mBaseMatrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(mBaseMatrix);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (HighlightView hv : mHighlightViews) {
            hv.draw(canvas, getImageMatrix());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Cleared first, so a down that hits no box drags nothing.
                mMotionHighlight = null;
                for (HighlightView hv : mHighlightViews) {
                    final RectF r = hv.getScreenRect(getImageMatrix());
                    final RectF outer = new RectF(r);
                    outer.inset(-BORDER_SLOP, -BORDER_SLOP);
                    if (hv.hasFocus() && outer.contains(event.getX(), event.getY())) {
                        final RectF inner = new RectF(r);
                        inner.inset(BORDER_SLOP, BORDER_SLOP);
                        // A 200 px box at screen x 100 gives outer 60 to 340 and inner 140 to 260,
                        // so a down at x 120 grows it and one at x 200 moves it.
                        mGrowing = !inner.contains(event.getX(), event.getY());
                        mMotionHighlight = hv;
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mMotionHighlight != null) {
                    final float scale = imageScale();
                    if (mGrowing) {
                        final RectF r = mMotionHighlight.getScreenRect(getImageMatrix());
                        final float before = distance(r, mLastX, mLastY);
                        final float after = distance(r, event.getX(), event.getY());
                        // How much farther the finger is from the centre, in image pixels: with
                        // scale 0.5, going from 100 to 110 view pixels out calls growBy(20).
                        mMotionHighlight.growBy((after - before) / scale);
                    } else {
                        mMotionHighlight.moveBy((event.getX() - mLastX) / scale, (event.getY() - mLastY) / scale);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mMotionHighlight = null;
                break;
            default:
                break;
        }
        // Set on every event, the down included, so the first move is measured from the down
        // point.
        mLastX = event.getX();
        mLastY = event.getY();
        // Returning true keeps the later events of the gesture coming to this view.
        return true;
    }

    /** Screen pixels per image pixel. */
    private float imageScale() {
        final float[] values = new float[9];
        getImageMatrix().getValues(values);
        // The fit scales both axes equally, so the x scale serves for both; a zero scale falls
        // back to 1 to avoid dividing by zero.
        return values[Matrix.MSCALE_X] == 0 ? 1f : values[Matrix.MSCALE_X];
    }

    private static float distance(RectF r, float x, float y) {
        // Taking the larger axis offset means dragging outwards along either axis grows the box.
        return Math.max(Math.abs(x - r.centerX()), Math.abs(y - r.centerY()));
    }
}
