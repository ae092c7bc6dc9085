/*
 * Draws up to four avatar images, each held in an Image that yields a Drawable or, when
 * isAnimated() is true, a Movie. drawAsCount chooses one of four layouts from which slots are
 * filled. Each onDraw first runs adjustDrawableBounds to recompute the still images' bounds and
 * matrices and the count-text position for the current size. It then draws the slots in the order
 * left-top, left-bottom, right-top, right-bottom, and adjustMovieCanvas places any Movie frames.
 * At a participant count of five or more, the right-bottom slot shows a fixed blank frame with the
 * number instead of its image, and any animated slot keeps the view redrawing.
 */
package com.torrotia.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.torrotia.R;
import com.torrotia.bbmds.Image;

/**
 * Layouts by number: in 1, left-top fills the view; in 2, left-top and right-top each take a half,
 * center-cropped; in 3, left-top takes the left half while right-top and right-bottom take the
 * right quarters; in 4, each slot takes a quarter.
 */
public class MpcAvatarView extends View {

    /**
     * Slot images; null means the slot is empty, and which slots are non-null picks the layout in
     * drawAsCount.
     */
    private Image   mDrawableLeftTop;
    private Image   mDrawableLeftBottom;
    private Image   mDrawableRightTop;
    private Image   mDrawableRightBottom;
    /**
     * Center-crop transforms for the left-top and right-top still images in the half-width
     * layouts, rebuilt by adjustDrawableBounds before each draw; mMatrixRight also carries the
     * shift into the right half.
     */
    private final Matrix  mMatrixLeft  = new Matrix();
    private final Matrix  mMatrixRight = new Matrix();
    /**
     * Drawn in the right-bottom quarter in place of that slot's image once the participant count
     * reaches five.
     */
    private final Drawable mDrawableRightBottomBlank;
    private final Paint mTextPaint = new Paint();
    /**
     * Baseline point for the count text, centred in the right-bottom quarter.
     */
    private int mParticipantCountX = 0;
    private int mParticipantCountY = 0;
    private int mParticipantCount = 0;
    /**
     * Uptime in milliseconds of the first draw; zero means not yet set, and every Movie's frame is
     * timed from it, so all animations share one clock.
     */
    private long mAnimationStart = 0;

    public MpcAvatarView(Context context) {
        this(context, null);
    }

    public MpcAvatarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public MpcAvatarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Renders this view into a software layer rather than with hardware acceleration, which
        // also covers the Movie frames drawn in onDraw.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        Image drawableLeftTop = null;
        Image drawableLeftBottom = null;
        Image drawableRightTop = null;
        Image drawableRightBottom = null;
        // If the text-size attribute is absent, this value goes to the paint unchanged as a pixel
        // size.
        int textSize = 15; //Dimension gets converted to pixels beneath.

        // Iterating up to getIndexCount visits only the attributes actually set, so slots with no
        // attribute stay null.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MpcAvatarView, defStyle, 0);
        final int indexCount = typedArray.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            final int attr = typedArray.getIndex(i);

            // Styleable indices: 0-3 are the four images, 4 is the count text size
            switch (attr) {
            case 0:
                drawableLeftTop = new Image(typedArray.getDrawable(attr));
                break;
            case 1:
                drawableLeftBottom = new Image(typedArray.getDrawable(attr));
                break;
            case 2:
                drawableRightTop = new Image(typedArray.getDrawable(attr));
                break;
            case 3:
                drawableRightBottom = new Image(typedArray.getDrawable(attr));
                break;
            case 4:
                textSize = typedArray.getDimensionPixelSize(attr, textSize);
                break;
            default:
                break;
            }
        }

        // Recycled once all values are read; the TypedArray must not be used after this.
        typedArray.recycle();
        // Centre alignment makes the x given to drawText the middle of the text, which is what
        // mParticipantCountX holds.
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        setTextSize(textSize);
        // invalidate inside setImages only schedules a draw, so the blank frame assigned on the
        // next line is in place before onDraw runs.
        setImages(drawableLeftTop, drawableLeftBottom, drawableRightTop, drawableRightBottom);
        mDrawableRightBottomBlank = getResources().getDrawable(R.drawable.ic_mpc_group_add);
        // Starting at 5 means the blank frame with the number 5 shows in the right-bottom quarter
        // until a smaller count is set.
        setParticipantCount(5);
    }

    /**
     * A resource id of 0 leaves that slot empty; other ids are loaded and passed on to the
     * Drawable overload.
     */
    public void setImages(int leftTop, int leftBottom, int rightTop, int rightBottom) {
        final Resources resources = getContext().getResources();
        setImages(leftTop != 0 ? resources.getDrawable(leftTop) : null, leftBottom != 0 ? resources.getDrawable(leftBottom) : null,
                rightTop != 0 ? resources.getDrawable(rightTop) : null, rightBottom != 0 ? resources.getDrawable(rightBottom) : null);
    }

    /**
     * Every call replaces all four slots, wrapping each non-null Drawable in a new Image and
     * clearing the slot for null. It invalidates but does not request a new layout, so the size
     * from onMeasure is not recomputed by this call.
     */
    public void setImages(Drawable leftTop, Drawable leftBottom, Drawable rightTop, Drawable rightBottom) {
        if (leftTop != null) {
            mDrawableLeftTop = new Image(leftTop);
        } else {
            mDrawableLeftTop = null;
        }
        if (leftBottom != null) {
            mDrawableLeftBottom = new Image(leftBottom);
        } else {
            mDrawableLeftBottom = null;
        }
        if (rightTop != null) {
            mDrawableRightTop = new Image(rightTop);
        } else {
            mDrawableRightTop = null;
        }
        if (rightBottom != null) {
            mDrawableRightBottom = new Image(rightBottom);
        } else {
            mDrawableRightBottom = null;
        }
        invalidate();
    }

    /**
     * Takes the Images as given, nulls included, without wrapping.
     */
    public void setImages(Image leftTop, Image leftBottom, Image rightTop, Image rightBottom) {
        mDrawableLeftTop = leftTop;
        mDrawableLeftBottom = leftBottom;
        mDrawableRightTop = rightTop;
        mDrawableRightBottom = rightBottom;
        invalidate();
    }

    /**
     * Below 5 the right-bottom image is drawn; 5 and above switch to the blank frame with the
     * number.
     */
    public void setParticipantCount(int count) {
        mParticipantCount = count;
        invalidate();
    }

    /**
     * Does not redraw; the new size, and the count's vertical centring that depends on ascent and
     * descent, take effect at the next draw.
     */
    public void setTextSize(int textSize) {
        mTextPaint.setTextSize(textSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int w = getWidth();
        final int h = getHeight();
        // Bounds and matrices are recomputed from the current size every frame, before any slot is
        // drawn.
        adjustDrawableBounds();
        long now = SystemClock.uptimeMillis();
        if (mAnimationStart == 0) {
            mAnimationStart = now;
        }
        // Integer division happens before rounding: w = 101 gives 50, so the right half gets the
        // extra pixel.
        final int leftWidth = Math.round(w / 2);

        if (mDrawableLeftTop != null && mDrawableLeftTop.isAnimated()) {
            final Movie animatedImage = mDrawableLeftTop.get(Movie.class);
            // Frame time is elapsed time wrapped by the Movie's duration: 2500 ms elapsed with a
            // 1000 ms duration shows frame time 500.
            int relTime = (int) ((now - mAnimationStart) % animatedImage.duration());
            animatedImage.setTime(relTime);
            // save and restore confine the translate and scale from adjustMovieCanvas to this one
            // Movie.
            canvas.save();
            canvas = adjustMovieCanvas(canvas, animatedImage);
            // No clip is applied, so a Movie scaled past its slot reaches into neighbouring slots,
            // and slots drawn later paint over it.
            animatedImage.draw(canvas, 0, 0);
            canvas.restore();
        } else if (mDrawableLeftTop != null && !mDrawableLeftTop.isAnimated()) {
            Drawable drawable = mDrawableLeftTop.get(Drawable.class);
            canvas.save();
            // The left-top image is clipped to the left half and center-cropped by mMatrixLeft
            // only when there is no left-bottom image and there is a right-top or right-bottom
            // one. In layout 1 its bounds already fill the view.
            if (mDrawableLeftBottom == null && (mDrawableRightTop != null || mDrawableRightBottom != null)) {
                canvas.clipRect(0, 0, leftWidth, h);
                canvas.concat(mMatrixLeft);
            }
            // In layout 4 the clip is skipped and the drawable fills the top-left quarter bounds
            // set by adjustDrawableBounds.
            drawable.draw(canvas);
            canvas.restore();
        }

        // A non-null left-bottom slot always means layout 4, so its bounds are the bottom-left
        // quarter.
        if (mDrawableLeftBottom != null && mDrawableLeftBottom.isAnimated()) {
            final Movie animatedImage = mDrawableLeftBottom.get(Movie.class);
            int relTime = (int) ((now - mAnimationStart) % animatedImage.duration());
            animatedImage.setTime(relTime);
            canvas.save();
            canvas = adjustMovieCanvas(canvas, animatedImage);
            animatedImage.draw(canvas, 0, 0);
            canvas.restore();
        } else if (mDrawableLeftBottom != null && !mDrawableLeftBottom.isAnimated()) {
            final Drawable drawableleftbottom = mDrawableLeftBottom.get(Drawable.class);
            if (drawableleftbottom != null) {
                canvas.save();
                drawableleftbottom.draw(canvas);
                canvas.restore();
            }
        }

        if (mDrawableRightTop != null && mDrawableRightTop.isAnimated()) {
            final Movie animatedImage = mDrawableRightTop.get(Movie.class);
            int relTime = (int) ((now - mAnimationStart) % animatedImage.duration());
            animatedImage.setTime(relTime);
            canvas.save();
            canvas = adjustMovieCanvas(canvas, animatedImage);
            animatedImage.draw(canvas, 0, 0);
            canvas.restore();
        } else if (mDrawableRightTop != null && !mDrawableRightTop.isAnimated()) {
            final Drawable drawable = mDrawableRightTop.get(Drawable.class);
            canvas.save();
            // Clip and center-crop apply only in layout 2; in layouts 3 and 4 the drawable's
            // bounds are already the top-right quarter.
            if (mDrawableLeftBottom == null && mDrawableRightBottom == null) {
                canvas.clipRect(leftWidth, 0, w, h);
                // mMatrixRight already includes the shift by leftWidth, so the scaled image lands
                // in the right half.
                canvas.concat(mMatrixRight);
            }
            if (drawable != null) {
                drawable.draw(canvas);
            }
            canvas.restore();
        }

        // The right-bottom image is shown only below five participants. The last branch has no
        // slot check, so a count of five or more draws the blank frame even when no right-bottom
        // image is set.
        if (mDrawableRightBottom != null && !mDrawableRightBottom.isAnimated() && mParticipantCount < 5) {
            final Drawable rightbottom = mDrawableRightBottom.get(Drawable.class);
            if (rightbottom != null) {
                canvas.save();
                rightbottom.draw(canvas);
                canvas.restore();
            }
        } else if (mDrawableRightBottom != null && mDrawableRightBottom.isAnimated() && mParticipantCount < 5) {
            final Movie animatedImage = mDrawableRightBottom.get(Movie.class);
            int relTime = (int) ((now - mAnimationStart) % animatedImage.duration());
            animatedImage.setTime(relTime);
            canvas.save();
            canvas = adjustMovieCanvas(canvas, animatedImage);
            animatedImage.draw(canvas, 0, 0);
            canvas.restore();
        } else if ( mParticipantCount >= 5) {
            //Draw static blank frame
            canvas.save();
            // The frame's bounds and the count's position are set only in layouts 3 and 4.
            // Otherwise the last computed values are used, or (0, 0) before any.
            mDrawableRightBottomBlank.draw(canvas);
            // The paint centres the text on x, and y is a baseline already lowered so the text
            // sits centred vertically in the quarter.
            canvas.drawText(Integer.toString(mParticipantCount), mParticipantCountX, mParticipantCountY, mTextPaint);
            canvas.restore();
        }

        if ((mDrawableLeftTop != null && mDrawableLeftTop.isAnimated()) || (mDrawableLeftBottom != null && mDrawableLeftBottom.isAnimated())
                || (mDrawableRightTop != null && mDrawableRightTop.isAnimated()) || (mDrawableRightBottom != null && mDrawableRightBottom.isAnimated())) {
            // Any animated slot requests another draw straight away, so frames keep advancing;
            // with only still images the view redraws only when invalidated.
            invalidate();
        }
    }

    /**
     * Returns the same canvas after a translate then a scale, so the translation is in view pixels
     * and the scale maps the Movie's own size onto its slot. The slot is found by comparing this
     * Movie's reference with each slot's Movie.
     */
    private Canvas adjustMovieCanvas(Canvas canvas, final Movie animatedImage) {
        final int scale;
        float scalefactorx = 1.0f;
        float scalefactory = 1.0f;
        float translatex = 0.0f;
        float translatey = 0.0f;
        scale = this.drawAsCount();
        switch (scale) {
        case (1):
            // Layout 1 stretches the Movie to the whole view; x and y scale separately, so the
            // aspect ratio is not kept.
            scalefactorx = (float) getWidth() / (float) animatedImage.width();
            scalefactory = (float) getHeight() / (float) animatedImage.height();
            translatex = 0.0f;
            translatey = 0.0f;
            break;
        case (2):
            scalefactorx = (float) getWidth() / (float) animatedImage.width();
            scalefactory = (float) getHeight() / (float) animatedImage.height();
            if (mDrawableLeftTop != null && animatedImage == mDrawableLeftTop.get(Movie.class)) {
                // The left-top Movie is stretched to the full view and moved left by a quarter:
                // with w = 200 it covers x from -50 to 150, centring it on the left half, and the
                // right-top slot drawn later covers the overlap.
                translatex = -(float) getWidth() / (float) 4;
                translatey = 0.0f;
                break;
            } else if (animatedImage == mDrawableRightTop.get(Movie.class)) {
                // The right-top Movie, also full-view size, starts at the middle: with w = 200 it
                // covers 100 to 300, past the right edge.
                translatex = (float) getWidth() / (float) 2;
                translatey = 0.0f;
                break;
            }
            break;
        case (3):
            // Layout 3 places the left-top Movie as in layout 2; every other Movie is scaled to a
            // quarter of the view.
            if (mDrawableLeftTop != null && animatedImage == mDrawableLeftTop.get(Movie.class)) {
                scalefactorx = (float) getWidth() / (float) animatedImage.width();
                scalefactory = (float) getHeight() / (float) animatedImage.height();
                translatex = -(float) getWidth() / (float) 4;
                translatey = 0.0f;
                break;
            }
            scalefactorx = (float) getWidth() / (float) 2 / (float) animatedImage.width();
            scalefactory = (float) getHeight() / (float) 2 / (float) animatedImage.height();
            if (mDrawableRightTop != null && animatedImage == mDrawableRightTop.get(Movie.class)) {
                // getWidth() / 2 is integer division before the float assignment, so w = 201 gives
                // 100.
                translatex = getWidth() / 2;
                translatey = 0.0f;
                break;
            } else if (animatedImage == mDrawableRightBottom.get(Movie.class)) {
                translatex = getWidth() / 2;
                translatey = getHeight() / 2;
                break;
            }
            break;
        case (4):
            // Each Movie is scaled to a quarter: a 50 by 50 Movie in a 200 by 100 view gets scale
            // 2.0 by 1.0, then is moved to its quarter's corner.
            scalefactorx = (float) getWidth() / (float) 2 / (float) animatedImage.width();
            scalefactory = (float) getHeight() / (float) 2 / (float) animatedImage.height();

            if (mDrawableLeftTop != null && animatedImage == mDrawableLeftTop.get(Movie.class)) {
                translatex = 0.0f;
                translatey = 0.0f;
                break;
            } else if (mDrawableRightTop != null && animatedImage == mDrawableRightTop.get(Movie.class)) {
                translatex = getWidth() / 2;
                translatey = 0.0f;
                break;
            } else if (mDrawableRightBottom != null && animatedImage == mDrawableRightBottom.get(Movie.class)) {
                translatex = getWidth() / 2;
                translatey = getHeight() / 2;
                break;
            } else if (animatedImage == mDrawableLeftBottom.get(Movie.class)) {
                translatex = 0.0f;
                translatey = getHeight() / 2;
                break;
            }
            break;
        // Any other value, which drawAsCount never returns, leaves a zero translate and unit
        // scale.
        default:
            break;
        }
        canvas.translate(translatex, translatey);
        canvas.scale(scalefactorx, scalefactory);
        return canvas;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both sizes start at 0, so with no images the desired size is 0, and a Drawable reporting
        // -1 for no intrinsic size adds nothing.
        int maxWidth = 0;
        int maxHeight = 0;

        // Desired size is the largest intrinsic size of the loaded images
        if (mDrawableLeftTop != null && !mDrawableLeftTop.isAnimated()) {
            final Drawable drawableLeftTop = mDrawableLeftTop.get(Drawable.class);
            maxWidth = Math.max(maxWidth, drawableLeftTop.getIntrinsicWidth());
            maxHeight = Math.max(maxHeight, drawableLeftTop.getIntrinsicHeight());
        } else if (mDrawableLeftTop != null && mDrawableLeftTop.isAnimated()) {
            final Movie animatedImage = mDrawableLeftTop.get(Movie.class);
            maxWidth = Math.max(maxWidth, animatedImage.width());
            maxHeight = Math.max(maxHeight, animatedImage.height());
        }

        if (mDrawableLeftBottom != null && !mDrawableLeftBottom.isAnimated()) {
            final Drawable drawableLeftBottom = mDrawableLeftBottom.get(Drawable.class);
            if (drawableLeftBottom != null) {
                maxWidth = Math.max(maxWidth, drawableLeftBottom.getIntrinsicWidth());
                maxHeight = Math.max(maxHeight, drawableLeftBottom.getIntrinsicHeight());
            }
        } else if (mDrawableLeftBottom != null && mDrawableLeftBottom.isAnimated()) {
            final Movie animatedImage = mDrawableLeftBottom.get(Movie.class);
            maxWidth = Math.max(maxWidth, animatedImage.width());
            maxHeight = Math.max(maxHeight, animatedImage.height());
        }

        if (mDrawableRightTop != null && !mDrawableRightTop.isAnimated()) {
            final Drawable drawableRightTop = mDrawableRightTop.get(Drawable.class);
            if (drawableRightTop != null) {
                maxWidth = Math.max(maxWidth, drawableRightTop.getIntrinsicWidth());
                maxHeight = Math.max(maxHeight, drawableRightTop.getIntrinsicHeight());
            }
        } else if (mDrawableRightTop != null && mDrawableRightTop.isAnimated()) {
            final Movie animatedImage = mDrawableRightTop.get(Movie.class);
            maxWidth = Math.max(maxWidth, animatedImage.width());
            maxHeight = Math.max(maxHeight, animatedImage.height());
        }

        if (mDrawableRightBottom != null && !mDrawableRightBottom.isAnimated()) {
            final Drawable drawableRightBottom = mDrawableRightBottom.get(Drawable.class);
            if (drawableRightBottom != null) {
                maxWidth = Math.max(maxWidth, drawableRightBottom.getIntrinsicWidth());
                maxHeight = Math.max(maxHeight, drawableRightBottom.getIntrinsicHeight());
            }
        } else if (mDrawableRightBottom != null && mDrawableRightBottom.isAnimated()) {
            final Movie animatedImage = mDrawableRightBottom.get(Movie.class);
            maxWidth = Math.max(maxWidth, animatedImage.width());
            maxHeight = Math.max(maxHeight, animatedImage.height());
        }
        // Each axis is resolved against its own spec from the parent.
        setMeasuredDimension(resolveAdjustedSize(maxWidth, widthMeasureSpec), resolveAdjustedSize(maxHeight, heightMeasureSpec));
    }

    /**
     * Only still images get bounds here; Movies are positioned in onDraw by adjustMovieCanvas.
     * This runs at the start of every onDraw, so it always uses the current size.
     */
    private void adjustDrawableBounds() {
        final int w = getWidth();
        final int h = getHeight();
        final int leftWidth = Math.round(w / 2);
        // Same integer halving as leftWidth: h = 101 gives 50.
        final int left_height = Math.round(h / 2);
        int scale = drawAsCount();
        switch (scale) {
        case (1):
            if (mDrawableLeftTop != null && !mDrawableLeftTop.isAnimated()) {
                mDrawableLeftTop.get(Drawable.class).setBounds(0, 0, w, h);
            }
            break;
        case (2):
            if (mDrawableLeftTop != null && !mDrawableLeftTop.isAnimated()) {
                // In layout 2 the bounds stay at the intrinsic size, and mMatrixLeft does the
                // scaling and centring into the left half that onDraw applies together with a
                // clip.
                updateMatrix(mMatrixLeft, mDrawableLeftTop.get(Drawable.class), leftWidth, h);
                mDrawableLeftTop.get(Drawable.class).setBounds(0, 0, mDrawableLeftTop.get(Drawable.class).getIntrinsicWidth(),
                        mDrawableLeftTop.get(Drawable.class).getIntrinsicHeight());
            }
            if (mDrawableRightTop!= null && !mDrawableRightTop.isAnimated()) {
                updateMatrix(mMatrixRight, mDrawableRightTop.get(Drawable.class), w - leftWidth, h);
                // The center-crop matrix is built for a box at the origin, so it is shifted right
                // by leftWidth to sit in the right half.
                mMatrixRight.postTranslate(leftWidth, 0);
                mDrawableRightTop.get(Drawable.class).setBounds(0, 0, mDrawableRightTop.get(Drawable.class).getIntrinsicWidth(),
                        mDrawableRightTop.get(Drawable.class).getIntrinsicHeight());
            }
            break;
        case (3):
            if (mDrawableLeftTop != null && !mDrawableLeftTop.isAnimated()) {
                updateMatrix(mMatrixLeft, mDrawableLeftTop.get(Drawable.class), leftWidth, h);
                mDrawableLeftTop.get(Drawable.class).setBounds(0, 0, mDrawableLeftTop.get(Drawable.class).getIntrinsicWidth(),
                        mDrawableLeftTop.get(Drawable.class).getIntrinsicHeight());
            }
            if (mDrawableRightTop != null && !mDrawableRightTop.isAnimated()) {
                // In layout 3 the right-hand images fill their quarters directly, stretched
                // without a matrix.
                mDrawableRightTop.get(Drawable.class).setBounds(leftWidth, 0, w, left_height);
            }
            if (mDrawableRightBottom != null && !mDrawableRightBottom.isAnimated()) {
                mDrawableRightBottom.get(Drawable.class).setBounds(leftWidth, left_height, w, h);
            }
            // The blank frame takes the right-bottom quarter in layouts 3 and 4, whether or not
            // the count is shown.
            mDrawableRightBottomBlank.setBounds(leftWidth, left_height, w, h);
            // This is the centre of the right-bottom quarter: w = 200 gives x = 50 + 100 = 150.
            // Ascent is negative, so subtracting half of descent plus ascent lowers the baseline
            // to centre the text: h = 100, ascent -14 and descent 4 give y = 25 + 50 + 5 = 80.
            mParticipantCountX = Math.round((w - leftWidth) / 2) +  leftWidth;
            mParticipantCountY = Math.round((h - left_height) / 2) + left_height - Math.round((mTextPaint.descent() + mTextPaint.ascent())/2);
            break;
        case (4):
            // Layout 4 gives every still image its own quarter, and onDraw uses no clip or matrix
            // here because the left-bottom slot is set.
            if (mDrawableLeftTop != null && !mDrawableLeftTop.isAnimated()) {
                final Drawable drawableLeftTop = mDrawableLeftTop.get(Drawable.class);
                if (drawableLeftTop!= null) {
                    drawableLeftTop.setBounds(0, 0, leftWidth, left_height);
                }
            }
            if (mDrawableLeftBottom != null && !mDrawableLeftBottom.isAnimated()) {
                final Drawable drawableLeftBottom = mDrawableLeftBottom.get(Drawable.class);
                if (drawableLeftBottom!= null) {
                    drawableLeftBottom.setBounds(0, left_height, leftWidth, h);
                }
            }
            if (mDrawableRightTop != null && !mDrawableRightTop.isAnimated()) {
                final Drawable drawableRightTop = mDrawableRightTop.get(Drawable.class);
                if (drawableRightTop != null) {
                    drawableRightTop.setBounds(leftWidth, 0, w, left_height);
                }
            }
            if (mDrawableRightBottom != null && !mDrawableRightBottom.isAnimated()) {
                final Drawable drawableRightBottom = mDrawableRightBottom.get(Drawable.class);
                if (drawableRightBottom != null) {
                    drawableRightBottom.setBounds(leftWidth, left_height, w, h);
                }
            }
            mDrawableRightBottomBlank.setBounds(leftWidth, left_height, w, h);
            //Set the location for our participant text
            mParticipantCountX = Math.round((w - leftWidth) / 2) +  leftWidth;
            mParticipantCountY = Math.round((h - left_height) / 2) + left_height - Math.round((mTextPaint.descent() + mTextPaint.ascent())/2);
            break;
        }
    }

    /**
     * Builds a center-crop transform, scaling the drawable's intrinsic size uniformly to cover the
     * box and centring it so the overflow is split evenly. Example: a 200 by 100 drawable in a 50
     * by 100 box gives 20000 > 5000, so scale = 1.0 and dx = (50 - 200) * 0.5 = -75.
     */
    private void updateMatrix(Matrix matrix, Drawable drawable, float width, float height) {
        int dx = 0;
        int dy = 0;

        final int dwidth = drawable.getIntrinsicWidth();
        final int dheight = drawable.getIntrinsicHeight();
        float scale;

        // Cross-multiplying compares aspect ratios without dividing; it is true when the drawable
        // is relatively wider than the box, so height sets the scale.
        if (dwidth * height > dheight * width) {
            scale = height / dheight;
            // dx is an int, so the compound assignment truncates the centring offset toward zero.
            dx += (width - dwidth * scale) * 0.5f;
        } else {
            scale = width / dwidth;
            dy += (height - dheight * scale) * 0.5f;
        }

        matrix.setScale(scale, scale);
        matrix.postTranslate(dx, dy);
    }

    /**
     * Example: desired 120 with AT_MOST 100 gives 100; EXACTLY 300 gives 300 whatever was desired;
     * UNSPECIFIED keeps 120.
     */
    private int resolveAdjustedSize(int desiredSize, int measureSpec) {
        int result = desiredSize;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        switch (specMode) {
        case MeasureSpec.UNSPECIFIED:
            result = desiredSize;
            break;
        case MeasureSpec.AT_MOST:
            result = Math.min(desiredSize, specSize);
            break;
        case MeasureSpec.EXACTLY:
            result = specSize;
            break;
        }
        return result;
    }

    /**
     * Picks the layout by the first filled slot in the order left-bottom, right-bottom, right-top:
     * any left-bottom image means 4 even if others are empty, and only the left-top slot, or none
     * at all, means 1. The left-top slot never affects the choice.
     */
    private int drawAsCount() {
        int scale = 1;
        if (mDrawableLeftBottom != null) {
            scale = 4;
        } else if (mDrawableRightBottom != null) {
            scale = 3;
        } else if (mDrawableRightTop != null) {
            scale = 2;
        }
        return scale;
    }
}
