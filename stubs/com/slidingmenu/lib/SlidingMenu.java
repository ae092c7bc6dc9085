// A small replacement for the sliding side-menu library the app was written against (not served
// by any registry here), written from the app's callers: a content view on top of a menu on each
// side, which showMenu / showSecondaryMenu / showContent / toggle slide in and out.
package com.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    /** The menu is on the left. */
    public static final int LEFT = 0;
    /** The menu is on the right. */
    public static final int RIGHT = 1;
    /** The menu is on the left and the secondary menu on the right. */
    public static final int LEFT_RIGHT = 2;

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;

    private static final int SLIDE_MILLIS = 200;

    public interface OnCloseListener {
        void onClose();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout mMenu;
    private final FrameLayout mSecondaryMenu;
    private final FrameLayout mContent;
    private int mMode = LEFT;
    private int mBehindOffset = 0;
    /** -1: the left menu shows, 1: the right one, 0: only the content. */
    private int mShowing = 0;
    private boolean mScrolling = false;
    private ObjectAnimator mSlide;
    private OnCloseListener mOnCloseListener;
    private OnClosedListener mOnClosedListener;

    public SlidingMenu(Context context) {
        super(context);
        mMenu = new FrameLayout(context);
        mSecondaryMenu = new FrameLayout(context);
        mContent = new FrameLayout(context);
        addView(mMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mSecondaryMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // A tap on the part of the content left in view brings it back.
        mContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMenuShowing()) {
                    showContent();
                }
            }
        });
        placeMenus();
    }

    public void setContent(View view) {
        mContent.removeAllViews();
        mContent.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View view) {
        mMenu.removeAllViews();
        mMenu.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setSecondaryMenu(int layoutResId) {
        mSecondaryMenu.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, mSecondaryMenu, true);
    }

    public void setMode(int mode) {
        mMode = mode;
        placeMenus();
    }

    public void setBehindOffset(int offset) {
        mBehindOffset = offset;
        placeMenus();
    }

    public void setTouchModeAbove(int touchMode) {
    }

    public void setShadowWidthRes(int resId) {
    }

    public void setShadowDrawable(int resId) {
    }

    public void setBehindScrollScale(float scale) {
    }

    public void setFadeDegree(float degree) {
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mOnCloseListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mOnClosedListener = listener;
    }

    public boolean isMenuShowing() {
        return mShowing != 0;
    }

    public boolean isScrolling() {
        return mScrolling;
    }

    /** Shows the menu on the left, or the only menu when there is just one. */
    public void showMenu() {
        slideTo(mMode == RIGHT ? 1 : -1);
    }

    /** Shows the menu on the right, or the only menu when there is just one. */
    public void showSecondaryMenu() {
        slideTo(mMode == LEFT ? -1 : 1);
    }

    public void showContent() {
        slideTo(0);
    }

    public void toggle() {
        if (isMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }

    /**
     * The menu on the left side is the primary one unless the mode is RIGHT; on the right side it
     * is the secondary one in LEFT_RIGHT mode and the primary one in RIGHT mode. Each is as wide as
     * the screen less the behind offset.
     */
    private void placeMenus() {
        LayoutParams menu = (LayoutParams) mMenu.getLayoutParams();
        LayoutParams secondary = (LayoutParams) mSecondaryMenu.getLayoutParams();
        menu.gravity = mMode == RIGHT ? Gravity.RIGHT : Gravity.LEFT;
        menu.leftMargin = mMode == RIGHT ? mBehindOffset : 0;
        menu.rightMargin = mMode == RIGHT ? 0 : mBehindOffset;
        secondary.gravity = Gravity.RIGHT;
        secondary.leftMargin = mBehindOffset;
        mMenu.setLayoutParams(menu);
        mSecondaryMenu.setLayoutParams(secondary);
        updateMenuVisibility();
    }

    private void updateMenuVisibility() {
        boolean primaryOnRight = mMode == RIGHT;
        mMenu.setVisibility(mShowing != 0 && (mShowing > 0) == primaryOnRight ? VISIBLE : INVISIBLE);
        mSecondaryMenu.setVisibility(mShowing > 0 && mMode == LEFT_RIGHT ? VISIBLE : INVISIBLE);
    }

    private void slideTo(final int side) {
        if (side == mShowing && !mScrolling) {
            return;
        }
        final boolean closing = side == 0;
        if (closing && mOnCloseListener != null) {
            mOnCloseListener.onClose();
        }
        if (!closing) {
            mShowing = side;
            updateMenuVisibility();
        }
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        float target = -side * (width - mBehindOffset);
        if (mSlide != null) {
            mSlide.removeAllListeners();
            mSlide.cancel();
        }
        mScrolling = true;
        mSlide = ObjectAnimator.ofFloat(mContent, "translationX", target).setDuration(SLIDE_MILLIS);
        mSlide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mScrolling = false;
                if (closing) {
                    mShowing = 0;
                    updateMenuVisibility();
                    if (mOnClosedListener != null) {
                        mOnClosedListener.onClosed();
                    }
                }
            }
        });
        mSlide.start();
    }
}
