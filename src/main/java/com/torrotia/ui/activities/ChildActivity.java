/*
 * Base activity that puts a left and a right sliding menu around its content, lets a rightward
 * fling finish it, and maps the home button to finishing when a parent class is set. onCreate
 * configures the SlidingMenu, attaches one SlideMenuFragment per side and builds three gesture
 * detectors. Two are fed by the menu fragments' touch listeners and toggle the menu; the third is
 * fed from dispatchTouchEvent and finishes the activity. finish adds an exit transition unless a
 * subclass turns it off, and onResume/onPause bracket a monitor that finishes the activity once
 * isActivityValid returns false.
 */
package com.torrotia.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.analytics.EventTracker;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.ui.EmoticonPicker;
import com.torrotia.ui.SetupActivityLifeCycleListener;
import com.torrotia.ui.fragments.SlideMenuFragment;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingActivity;

/**
 * Base class of activities with left and right sliding menus, a back swipe gesture
 * and an up navigation to a parent activity.
 */
public abstract class ChildActivity extends SlidingActivity {
    /**
     * Left and right menu contents: created on a fresh start, looked up by container id after
     * recreation.
     */
    private SlideMenuFragment mSlideMenuFragment;
    private SlideMenuFragment mSecondarySlideMenuFragment;
    /**
     * Fed by the two menu fragments' touch listeners, which are installed before these detectors
     * are assigned; hence the null checks in those listeners.
     */
    private GestureDetectorCompat mLeftMenuGestureDetector;
    private GestureDetectorCompat mRightMenuGestureDetector;
    /**
     * Back-swipe detector fed from dispatchTouchEvent; it stays null until onCreate builds it,
     * which dispatchTouchEvent checks.
     */
    private GestureDetectorCompat mDefaultGestureDetector;

    /**
     * Cleared for good by disableBackSwipe; checked before feeding the detector and again inside
     * the swipe callback.
     */
    private boolean mBackSwipeActivated = true;
    /**
     * Cleared by disableOverrideFinishTransition, so that finish leaves the default exit animation
     * in place.
     */
    private boolean mOnFinishTransitionOverride = true;

    /**
     * Forwards the menu's closed callback to the slidingMenuClosed hook.
     */
    private final SlidingMenu.OnClosedListener onClosedListener = new SlidingMenu.OnClosedListener() {
        @Override
        public void onClosed() {
            Ln.gesture("onClosed", ChildActivity.class);
            slidingMenuClosed();
        }
    };

    /**
     * Forwards the close callback to slidingMenuClose; both listeners are registered in onCreate.
     */
    private final SlidingMenu.OnCloseListener onCloseListener = new SlidingMenu.OnCloseListener() {

        @Override
        public void onClose() {
            Ln.gesture("onClose", ChildActivity.class);
            slidingMenuClose();
        }
    };

    /**
     * This needs to be null only if no Up functionality is desired, this is used to goUp()
     */
    protected Class<? extends Activity> mParentClass;

    /**
     * Leaves mParentClass null, which makes goUp do nothing.
     */
    public ChildActivity() {
        this(null);
    }

    public ChildActivity(final Class<? extends Activity> parentClass) {
        mParentClass = parentClass;
    }

    /**
     * Hooks for the two menu listeners above; the base versions do nothing, so subclasses override
     * whichever they need.
     */
    protected void slidingMenuClosed() {
        // empty body to be override by subclasses.
    }

    protected void slidingMenuClose() {
        // empty body to be override by subclasses.
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean retVal;
        // The home (up) item is always reported as handled, even when goUp does nothing because
        // mParentClass is null; every other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                goUp();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        // The back swipe is only looked for while no menu is showing, back swipe is on and the
        // touch lies outside the emoticon picker, so flings on an open menu or on the picker never
        // finish the activity.
        if (mDefaultGestureDetector != null && !getSlidingMenu().isMenuShowing() && mBackSwipeActivated && !isEmoticonPickerTouched(ev)) {
            // When the detector reports the event handled, for example the up event of a fling
            // that onFling accepts, the event is not dispatched to the views at all.
            if (mDefaultGestureDetector.onTouchEvent(ev)) {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // The left menu layout is the behind view and the right one becomes the secondary menu;
        // each holds the container that receives a SlideMenuFragment.
        setBehindContentView(R.layout.left_menu_layout);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Setup of the SlidingMenu and slideMenuFragment (content of the sliding menu)
        final SlidingMenu sm = getSlidingMenu();
        sm.setMode(1);
        sm.setSecondaryMenu(R.layout.right_menu_layout);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        // Integer division of the screen width by a resource divisor: a 1080 px wide screen with a
        // divisor of 4 gives a behind offset of 270 px. A divisor of 0 would throw
        // ArithmeticException.
        sm.setBehindOffset(getResources().getDisplayMetrics().widthPixels / getResources().getInteger(R.integer.menu_widthOffset_invert));
        sm.setOnClosedListener(onClosedListener);
        sm.setOnCloseListener(onCloseListener);
        sm.setBehindScrollScale(0.0f);  // Left Menu does not scroll
        sm.setFadeDegree(0.35f);        // Permits the main panel to darken when the Menu panel is displayed

        // After recreation the fragment manager has already restored both fragments, so they are
        // looked up by container id rather than added a second time.
        if (bundle == null) {
            mSlideMenuFragment = new SlideMenuFragment();
            getFragmentManager().beginTransaction().replace(R.id.left_menu_fl, mSlideMenuFragment).commit();

            mSecondarySlideMenuFragment = new SlideMenuFragment();
            getFragmentManager().beginTransaction().replace(R.id.right_menu_fl, mSecondarySlideMenuFragment).commit();
        } else {
            mSlideMenuFragment = (SlideMenuFragment) getFragmentManager().findFragmentById(R.id.left_menu_fl);
            mSecondarySlideMenuFragment = (SlideMenuFragment) getFragmentManager().findFragmentById(R.id.right_menu_fl);
        }

        // Each touch on the menu fragment goes to the left-menu detector and is reported as
        // handled; the detector is still null until it is assigned a few statements further on.
        mSlideMenuFragment.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (mLeftMenuGestureDetector != null) {
                    mLeftMenuGestureDetector.onTouchEvent(event);
                }
                return true;
            }
        });

        // Same for the right menu, which feeds its own detector.
        mSecondarySlideMenuFragment.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (mRightMenuGestureDetector != null) {
                    mRightMenuGestureDetector.onTouchEvent(event);
                }
                return true;
            }
        });
        mSecondarySlideMenuFragment.setActionOverflow(true);

        //--- Gesture detectors initialization
        mLeftMenuGestureDetector = new GestureDetectorCompat(ChildActivity.this, new BBMGestureDetector(
                new BBMGestureDetectorListener() {
                    // A leftward fling or a confirmed single tap on the left menu toggles the
                    // menu.
                    @Override
                    public void onSwipeLeft() {
                        toggle();
                    }

                    @Override
                    public void onSingleTap() {
                        toggle();
                    }
                }));

        // Mirror of the left menu: a rightward fling or a single tap toggles.
        mRightMenuGestureDetector = new GestureDetectorCompat(ChildActivity.this, new BBMGestureDetector(
                new BBMGestureDetectorListener() {
                    @Override
                    public void onSwipeRight() {
                        toggle();
                    }

                    @Override
                    public void onSingleTap() {
                        toggle();
                    }
                }));

        // Only the rightward fling is handled; mBackSwipeActivated is checked again at fling time.
        mDefaultGestureDetector = new GestureDetectorCompat(this, new BBMGestureDetector(
                new BBMGestureDetectorListener() {
                    @Override
                    public void onSwipeRight() {
                        if (mBackSwipeActivated) {
                            finish();
                        }
                    }
                }));

        // The setup check defaults to on; only an intent extra explicitly set to false skips
        // registering SetupActivityLifeCycleListener.
        boolean checkIfSetupRequired = true;
        if (getIntent().getExtras() != null) {
            checkIfSetupRequired = getIntent().getExtras().getBoolean(SetupActivityLifeCycleListener.INTENT_EXTRA_CHECK_IF_SETUP_REQUIRED, true);
        }
        if (checkIfSetupRequired) {
            addLifeCycleListener(new SetupActivityLifeCycleListener(this));
        }
        // Enter animation for this activity, applied as onCreate ends.
        final int transitionIn = R.anim.instant_step_in;
        final int transitionOut = R.anim.push_right_out_just_outstep;
        overridePendingTransition(transitionIn, transitionOut);
    }

    @Override
    public void finish() {
        // The override follows super.finish because overridePendingTransition applies to the
        // transition that was just requested.
        super.finish();
        if (mOnFinishTransitionOverride) {
            final int transitionIn = R.anim.cancel_from_new_in;
            final int transitionOut = R.anim.cancel_from_new_out;
            overridePendingTransition(transitionIn, transitionOut);
        }
    }

    /**
     * @return the left slide menu fragment that can be used to calculate the menu width
     */
    public SlideMenuFragment getSlideMenuFragment() {
        return mSlideMenuFragment;
    }

    public SlideMenuFragment getSecondarySlideMenuFragment() {
        return mSecondarySlideMenuFragment;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Teardown mirrors onResume: the monitor and the TimeInApp timer, started before
        // super.onResume, are stopped after super.onPause.
        mActivityValidMonitor.dispose();
        Alaska.getInstance().getEventTracker().stopTimer(EventTracker.Property.TimeInApp);
    }

    @Override
    protected void onResume() {
        Alaska.getInstance().getEventTracker().startTimer();
        mActivityValidMonitor.activate();
        super.onResume();
    }

    /**
     * Finishes rather than starting mParentClass; mParentClass only decides whether up does
     * anything.
     */
    public void goUp() {
        if (mParentClass != null) {
            finish();
        }
    }

    public void disableBackSwipe() {
        mBackSwipeActivated = false;
    }

    public void disableOverrideFinishTransition() {
        mOnFinishTransitionOverride = false;
    }

    /**
     * Hit test against the picker's static position and size; it can only return true while the
     * picker is visible and its location is set.
     */
    private boolean isEmoticonPickerTouched(final MotionEvent ev) {
        if (EmoticonPicker.isVisible && EmoticonPicker.screenLocation != null) {

            final int viewX = EmoticonPicker.screenLocation[0];
            final int viewY = EmoticonPicker.screenLocation[1];

            final int width = EmoticonPicker.viewWidth;
            final int height = EmoticonPicker.viewHeight;

            // x is the raw screen x, but y is measured up from the bottom of the display. On a
            // 1920 px tall display a touch at raw y 1500 gives y 420, which is then tested against
            // screenLocation[1].
            final float x = ev.getRawX();
            final float y = getWindowManager().getDefaultDisplay().getHeight() - ev.getRawY();

            // Bounds are strict, so a touch exactly on an edge counts as outside.
            if ((x > viewX) && (x < (viewX + width)) && (y > viewY) && (y < (viewY + height))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empty defaults let each detector's anonymous listener override only the callbacks it uses.
     */
    private abstract class BBMGestureDetectorListener {
        public void onSwipeLeft() {
        }

        public void onSwipeRight() {
        }

        public void onSingleTap() {
        }
    }


    /**
     * Adapts Android {@link GestureDetector} callbacks to a BBMGestureDetectorListener.
     */
    private class BBMGestureDetector extends GestureDetector.SimpleOnGestureListener {

        /**
         * Thresholds in pixels and in pixels per second for a fling to count as a horizontal
         * swipe.
         */
        private final int SWIPE_MIN_DISTANCE = 120;

        private final int SWIPE_THRESHOLD_VELOCITY = 200;

        private final float MAX_OFF_PATH = 200;

        private BBMGestureDetectorListener mListener = null;

        public BBMGestureDetector(final BBMGestureDetectorListener listener) {
            super();
            mListener = listener;
        }

        /**
         * Returning false leaves the down event unconsumed, so dispatchTouchEvent still passes it
         * to the views; the detector keeps tracking and can report a fling later.
         */
        @Override
        public boolean onDown(final MotionEvent e) {
            return false;
        }

        /**
         * Example: a fling from x 100 to x 300 with 50 px of vertical drift and velocityX 800
         * calls onSwipeRight and returns true. The same fling with 250 px of drift is ignored and
         * returns false.
         */
        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            boolean fullFilled = false;
            final float diffAbs = Math.abs(e1.getY() - e2.getY());

            final float diff = e2.getX() - e1.getX();

            if (diffAbs > MAX_OFF_PATH) {
                // If the move has an ordinance deviation it is not taken into consideration
            } else {
                if (diff > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    mListener.onSwipeRight();

                } else if (diff < -SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    mListener.onSwipeLeft();
                }
                // Set for any fling with little vertical drift, even one too short or slow to
                // count as a swipe, so such flings are still consumed in dispatchTouchEvent.
                fullFilled = true;
            }

            return fullFilled;
        }

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            // Returns false so the tap is not reported as handled.
            mListener.onSingleTap();
            return false;
        }
    }

    /**
     * Overridden by subclasses to have the activity finished by the monitor when its state is no longer valid.
     */
    protected boolean isActivityValid() {
        return true;
    }

    /**
     * Run by the monitor while it is activated between onResume and onPause; it finishes the
     * activity as soon as a subclass's isActivityValid returns false.
     */
    protected ObservableMonitor mActivityValidMonitor = new ObservableMonitor() {
        @Override
        protected void run() {
            if (!isActivityValid()) {
                finish();
            }
        }
    };
}
