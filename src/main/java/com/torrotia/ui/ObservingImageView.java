/*
 * An image view bound to an observable Image that shows static images as drawables and draws
 * animated ones itself as a Movie. mMonitor copies the current image into the view, and onDraw
 * keeps an animation playing by posting a redraw every 50 ms. Playback stops on the final frame
 * after eight seconds unless setLimitedLengthAnimation(false) is called, and
 * setAnimationAllowed(false) holds it on that frame at once. restartAnimation replays a
 * time-limited animation that has stopped.
 */
package com.torrotia.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.torrotia.Ln;
import com.torrotia.bbmds.Image;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.observers.ObservableValue;
import com.torrotia.util.Mutable;
import com.google.common.base.Preconditions;

/**
 * ObservingImageView adds functionality to eliminate boilerplate code around observing ObservableValues<Image>.
 */

public class ObservingImageView extends ImageView {
    protected Movie mAnimatedImage = null;
    protected boolean mAnimated = false;
    /**
     * Uptime in ms of the first animated frame; zero means the clock restarts on the next draw.
     */
    protected long mAnimationStart = 0;
    protected boolean mAnimationAllowed = true;
    protected boolean mLimitedLengthAnimation = true;
    private final Handler mHandler = new Handler(Looper.myLooper());
    private ObservableValue<Image> mDrawable;
    protected final ObservableMonitor mMonitor = new ObservableMonitor() {
        @Override
        public void run() {
            Image image = mDrawable.get();
            if (!image.isAnimated()) {
                mAnimated = false;
                mAnimatedImage = null;
                setImageDrawable(image.get(Drawable.class));
            } else if (image.isAnimated()) {
                mAnimated = true;
                mAnimationStart = 0;
                mAnimatedImage = image.get(Movie.class);
                invalidate();
            }
        }
    };

    public ObservingImageView(Context context) {
        super(context);
        // A software layer lets Movie frames be drawn onto the view's canvas.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public ObservingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public ObservingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void setObservableImage(ObservableValue<Image> drawable) {
        Preconditions.checkNotNull(drawable);
        Image image = drawable.get();
        if (image.isAnimated()) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Only a different observable reactivates the monitor. The Bitmap, file and resource
        // overloads wrap a new Mutable on every call, so they always differ and always reactivate
        // it.
        if (drawable != mDrawable) {
            mDrawable = drawable;
            mMonitor.activate();
        }
    }

    public void setObservableImage(Bitmap bmp) {
        Preconditions.checkNotNull(bmp);
        setObservableImage(new Mutable<Image>(new Image(bmp)));
    }

    public void setObservableImage(String file) {
        Preconditions.checkNotNull(file);
        setObservableImage(new Mutable<Image>(new Image(file)));
    }

    public void setObservableImage(int resId) {
        setObservableImage(new Mutable<Image>(new Image(this.getResources(), resId)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mAnimated && mAnimatedImage != null) {
            // Clears to fully transparent before the frame is drawn.
            canvas.drawColor(0x00000000);
            final long uptimeMillis = SystemClock.uptimeMillis();

            if (mAnimationStart == 0) {
                mAnimationStart = uptimeMillis;
            }

            final int duration = mAnimatedImage.duration();

            // Example: started at uptime 10,000 and now 18,001 with the limit on, 8,001 ms exceeds
            // 8,000, so the last frame (time = duration) is drawn and no next frame is posted,
            // which ends the redraws.
            if (!mAnimationAllowed || (mLimitedLengthAnimation && uptimeMillis - mAnimationStart > 8 * 1000)) {
                drawAnimation(canvas, mAnimatedImage, duration);
            } else {
                // Example: 2,700 ms elapsed on a 1,200 ms movie gives frame time 300. A zero
                // duration always shows time 0.
                final int relTime = duration != 0 ? (int) ((uptimeMillis - mAnimationStart) % duration) : 0;
                drawAnimation(canvas, mAnimatedImage, relTime);
                // Redraws about 20 times a second while playing.
                mHandler.postDelayed(mNextFrame, 50);
            }
        } else {
            super.onDraw(canvas);
        }
    }

    private void drawAnimation(Canvas canvas, Movie animatedImage, int relTime) {
        animatedImage.setTime(relTime);
        // Fits the movie into a centered square whose side is min(width, height). A 200x100 view
        // and a 50x25 movie give side 100, ratios 2 and 4 and an offset of (50, 0); the separate
        // ratios stretch non-square frames to fill the square.
        int smallestWidth = Math.min(getWidth(), getHeight());
        float widthRatio = (float) smallestWidth;
        float heightRatio = (float) smallestWidth;
        try {
            widthRatio = widthRatio / (float) animatedImage.width();
            heightRatio = heightRatio / (float) animatedImage.height();
        } catch (ArithmeticException arithmeticEx) {
            Ln.e("Divide by 0, gif animation file was incorrect: " + arithmeticEx);
            widthRatio = 1.0f;
            heightRatio = 1.0f;
        } catch (Exception e) {
            Ln.e(e);
            widthRatio = 1.0f;
            heightRatio = 1.0f;
        }
        // save and restore keep the translate and scale from affecting later drawing on this
        // canvas.
        canvas.save();
        canvas.translate((getWidth() - smallestWidth) / 2, (getHeight() - smallestWidth) / 2);
        canvas.scale(widthRatio, heightRatio);
        animatedImage.draw(canvas, 0, 0);
        canvas.restore();
    }

    public void setLimitedLengthAnimation(boolean limit) {
        mLimitedLengthAnimation = limit;
    }

    public boolean isAnimationAllowed() {
        return mAnimationAllowed;
    }

    /**
     * @param enableAnimation Enable/disable animation.
     */
    public void setAnimationAllowed(boolean enableAnimation) {
        mAnimationAllowed = enableAnimation;
    }

    /**
     * Restart the animation if it was stopped for being too long and animation is allowed
     */
    public void restartAnimation() {
        if (mAnimationAllowed) {
            final long uptimeMillis = SystemClock.uptimeMillis();
            // Only a limited animation past its eight seconds is restarted; one that is still
            // running or has no limit is left alone.
            if (mLimitedLengthAnimation && uptimeMillis - mAnimationStart > 8 * 1000) {
                mAnimationStart = 0;
                mAnimated = true;
                invalidate();
            }
        }
    }

    private final Runnable mNextFrame = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };
}
