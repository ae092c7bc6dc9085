/*
 * Hosts a single child view that fills its bounds. On each layout pass it infers from its own
 * height whether the soft keyboard is showing, then switches the emoticon picker and footer action
 * bar through the IConversation callbacks. setConversationActivity has to be called before the
 * first layout, because it stores the callback and captures the screen size used by the keyboard
 * check, and onLayout uses both without a null check. dispatchKeyEventPreIme lets the Back key
 * close the emoticon picker while the input method is active.
 */
package com.torrotia.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

public class ConversationLayout extends ViewGroup {
    /**
     * Interface through which this class can communicate with the conversation.
     */
    public interface IConversation {
        Display getDisplay();

        boolean isEmoticonPickerVisible();

        void setFooterActionBarVisible(boolean isVisible);

        FooterActionBar getFooterActionBar();

        EmoticonPicker getEmoticonPicker();

        void hideEmoticonPicker();

        SharedPreferences getSharedPrefs();

        InputMethodManager getInputhMethodManager();
    }

    /**
     * Stays null until setConversationActivity is called. Only dispatchKeyEventPreIme checks for
     * null.
     */
    private IConversation mIConversationActivity = null;
    private final Point mScreenSize = new Point();

    public ConversationLayout(final Context context) {
        this(context, null);
    }

    public ConversationLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConversationLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setConversationActivity(final IConversation parentActivity) {
        mIConversationActivity = parentActivity;
        final Display display = mIConversationActivity.getDisplay();
        // The screen size is captured only here, so later layouts compare against the size at the
        // time of this call.
        display.getSize(mScreenSize);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        final int height = b - t;
        final int width = r - l;
        // The keyboard counts as visible when the height is under 80% of the screen height. On a
        // 1920-pixel screen the threshold is 1536, so a 1100-pixel layout counts as keyboard
        // visible.
        final boolean keyboardIsVisible = height < mScreenSize.y * 0.8;
        int newEmoticonVisibility = View.GONE;
        int newActionBarVisibility = View.VISIBLE;
        if (keyboardIsVisible) {
            newEmoticonVisibility = View.GONE;
            newActionBarVisibility = View.GONE;
        } else if (mIConversationActivity.isEmoticonPickerVisible()) {
            newEmoticonVisibility = View.VISIBLE;
        }
        // The footer shows when there is no keyboard. With the keyboard up, it shows only if the
        // preference is true, and an unset preference counts as true.
        mIConversationActivity.setFooterActionBarVisible(!keyboardIsVisible || keyboardIsVisible
                && mIConversationActivity.getSharedPrefs().getBoolean("show_action_bar_with_keyboard", true));
        toggleVisibility(newEmoticonVisibility, mIConversationActivity.getEmoticonPicker());
        // Minimal mode is on exactly when the keyboard is visible, because that is the only branch
        // that sets the action bar visibility to GONE.
        mIConversationActivity.getFooterActionBar().setMinimalMode(newActionBarVisibility != View.VISIBLE);
        // Only the first child is measured and laid out, and it gets the full width and height.
        // The layout needs at least one child here.
        View control = getChildAt(0);
        control.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        control.layout(0, 0, width, height);
    }

    public static void toggleVisibility(final int newVisibility, View view) {
        final int oldVisibility = view.getVisibility();
        // setVisibility is called only when the value actually changes.
        if (oldVisibility != newVisibility)
            view.setVisibility(newVisibility);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (mIConversationActivity != null) {
            InputMethodManager imm = mIConversationActivity.getInputhMethodManager();
            // Back is consumed only when the input method is active and the picker is visible.
            // Every other key event goes through normal dispatch.
            if (imm.isActive()) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (mIConversationActivity.isEmoticonPickerVisible()) {
                        mIConversationActivity.hideEmoticonPicker();
                        return true;
                    }
                }
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }
}
