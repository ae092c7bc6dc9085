// A small replacement for the sliding side-menu library's SlidingActivity (not served by any
// registry here), written from the app's callers: a WatchedActivity whose window holds a
// SlidingMenu, with the content view on top and the behind view as its menu.
package com.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanraria.WatchedActivity;
import com.slidingmenu.lib.SlidingMenu;

/**
 * Wraps the window in a SlidingMenu created in onCreate, so setContentView fills its content and
 * setBehindContentView fills its menu. The layout params given to setContentView are ignored here,
 * whereas the library's SlidingActivity applies them.
 */
public class SlidingActivity extends WatchedActivity {

    public interface OnHardwareMenuButtonClickListener {
        void onHardwareMenuButtonClicked();
    }

    private SlidingMenu mSlidingMenu;
    private OnHardwareMenuButtonClickListener mOnHardwareMenuButtonClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
        super.setContentView(mSlidingMenu);
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(LayoutInflater.from(this).inflate(layoutResID, mSlidingMenu, false));
    }

    @Override
    public void setContentView(View view) {
        mSlidingMenu.setContent(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        mSlidingMenu.setContent(view);
    }

    public void setBehindContentView(int layoutResID) {
        mSlidingMenu.setMenu(LayoutInflater.from(this).inflate(layoutResID, mSlidingMenu, false));
    }

    public void showMenu() {
        mSlidingMenu.showMenu();
    }

    public void showSecondaryMenu() {
        mSlidingMenu.showSecondaryMenu();
    }

    public void showContent() {
        mSlidingMenu.showContent();
    }

    public void toggle() {
        mSlidingMenu.toggle();
    }

    public void setOnHardwareMenuButtonClickListerner(OnHardwareMenuButtonClickListener listener) {
        mOnHardwareMenuButtonClickListener = listener;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && mOnHardwareMenuButtonClickListener != null) {
            mOnHardwareMenuButtonClickListener.onHardwareMenuButtonClicked();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
