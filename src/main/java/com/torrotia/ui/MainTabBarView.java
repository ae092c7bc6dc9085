/*
 * Tab bar whose tabs are views tagged with integer ids and routed through one click handler into
 * selectTab, which moves the activated state from the previous tab to the new one and then
 * notifies an optional listener. The invites and updates tabs share a slot with the left-menu tab:
 * selecting 4 or 3 swaps the visible view in that slot, fades in its icon and label and slides an
 * overflow icon, and moving to tabs 0 to 2 plays the reverse, restoring the left-menu tab when the
 * fade-out ends. mPreviousTabId is the shared state that tells the reverse which view to undo.
 */
package com.torrotia.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrotia.R;

/*
 * Tab ids: 0 chats, 1 contacts, 2 groups, 3 updates, 4 invites,
 * 5 left menu, 6 overflow menu.
 */
public class MainTabBarView extends LinearLayout implements View.OnClickListener {

    /**
     * Receives every selectTab call, including 5 and 6, which change no activated state.
     */
    public interface OnTabListener {
        public void onSelectTab(int index);
    }

    private final RelativeLayout mChatsTab;
    private final ImageView mChatsBadge;
    private final RelativeLayout mContactsTab;
    private final RelativeLayout mGroupsTab;
    private final RelativeLayout mInvitesTab;
    private final ImageView mInvitesBadge;
    private final RelativeLayout mUpdatesTab;
    private final ImageView mUpdatesBadge;
    private final RelativeLayout mOverflowTab;
    private final RelativeLayout mLeftMenuTab;
    private final ImageView mLeftMenuBadge;

    private final ImageView mLeftMenuIconInvitesOverflow;
    private final ImageView mLeftMenuIconUpdatesOverflow;
    private OnTabListener mListener = null;
    /**
     * Last tab that took the activated state; never 5 or 6, because selectTab skips those.
     */
    private int mPreviousTabId = 0;
    private final int mOverflowIconWidth;

    private final ImageView mInvitesIcon;
    private final TextView mInvitesLabel;
    private final ImageView mUpdatesIcon;
    private final TextView mUpdatesLabel;

    private final Animation mTabFadeInAnimation;
    private final Animation mTabFadeOutAnimation;

    /**
     * Screen x and y of the invites overflow icon, read in the constructor and used as the base of
     * both overflow icon slides.
     */
    private final int[] mOldLocationLeftMenuIcon = new int[2];
    private int mTabBarIconOverFlowOffset = 0;

    public MainTabBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.main_tab_bar, this, true);

        mChatsTab = (RelativeLayout) findViewById(R.id.chats_tab);
        mChatsTab.setOnClickListener(this);
        // Tags are the ids selectTab and onClick work with, and findViewWithTag finds each tab by
        // them, so each number must stay unique.
        mChatsTab.setTag(0);
        mChatsBadge = (ImageView) findViewById(R.id.chats_badge);

        mContactsTab = (RelativeLayout) findViewById(R.id.contacts_tab);
        mContactsTab.setOnClickListener(this);
        mContactsTab.setTag(1);

        mGroupsTab = (RelativeLayout) findViewById(R.id.groups_tab);
        mGroupsTab.setOnClickListener(this);
        mGroupsTab.setTag(2);

        mInvitesTab = (RelativeLayout) findViewById(R.id.tab_bar_leftview_invites);
        mInvitesTab.setOnClickListener(this);
        mInvitesTab.setTag(4);
        mInvitesBadge = (ImageView) findViewById(R.id.invites_left_tab_badge);

        mUpdatesTab = (RelativeLayout) findViewById(R.id.tab_bar_leftview_updates);
        mUpdatesTab.setOnClickListener(this);
        mUpdatesTab.setTag(3);
        mUpdatesBadge = (ImageView) findViewById(R.id.updates_left_tab_badge);

        mLeftMenuTab = (RelativeLayout) findViewById(R.id.tab_bar_leftview);
        mLeftMenuTab.setOnClickListener(this);
        mLeftMenuTab.setTag(5);
        mLeftMenuBadge = (ImageView) findViewById(R.id.left_tab_badge);

        mOverflowTab = (RelativeLayout) findViewById(R.id.overflow_tab);
        mOverflowTab.setOnClickListener(this);
        mOverflowTab.setTag(6);

        mLeftMenuIconInvitesOverflow = (ImageView) findViewById(R.id.imageview_invites_overflow);
        mLeftMenuIconUpdatesOverflow = (ImageView) findViewById(R.id.imageview_updates_overflow);
        // Only the invites icon's position is read; the updates icon slides from the same base.
        mLeftMenuIconInvitesOverflow.getLocationOnScreen(mOldLocationLeftMenuIcon);

        // The cast requires icn_overflow_small to be a bitmap drawable; its pixel width feeds the
        // slide distance.
        mOverflowIconWidth = ((BitmapDrawable) getResources().getDrawable(R.drawable.icn_overflow_small)).getBitmap().getWidth();
        mTabBarIconOverFlowOffset = getResources().getDimensionPixelSize(R.dimen.main_tab_bar_icon_overflow_offset);

        mInvitesIcon = (ImageView) findViewById(R.id.tab_bar_invites_button);
        mInvitesLabel = (TextView) findViewById(R.id.tab_bar_invites_button_text);
        mUpdatesIcon = (ImageView) findViewById(R.id.tab_bar_updates_button);
        mUpdatesLabel = (TextView) findViewById(R.id.tab_bar_updates_button_text);

        // These two animation objects are shared by the invites and updates icons and labels; each
        // waits 150 ms and then runs for 200 ms.
        mTabFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        mTabFadeInAnimation.setDuration(200);
        mTabFadeInAnimation.setStartOffset(150);
        mTabFadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        mTabFadeOutAnimation.setDuration(200);
        mTabFadeOutAnimation.setStartOffset(150);

        // Activates the chats tab at start; no listener can be set yet, so none is called.
        selectTab(0);
    }

    public void selectTab(final int tabIndex) {
        // Ids 5 and 6 leave the activated tab and the shared slot as they are, but still reach the
        // listener.
        if (tabIndex != 6 && tabIndex != 5) {
            final View v = findViewWithTag(mPreviousTabId);
            if (v != null) {
                v.setActivated(false);
            }
            final View w = findViewWithTag(tabIndex);
            if (w != null) {
                w.setActivated(true);
            }
            // Runs before mPreviousTabId is updated, because handleTabBarSwitching reads the old
            // value to choose which transition to reverse.
            handleTabBarSwitching(tabIndex);
            mPreviousTabId = tabIndex;
        }
        if (mListener != null) {
            mListener.onSelectTab(tabIndex);
        }
    }

    /*
     * The "chats" badge is invalidated after its visibility changes so that
     * it is redrawn when re-enabled.
     */
    public void setBadgeEnabled(int tabIndex, boolean enable) {
        switch (tabIndex) {
        case 6: {
            // nothing
            break;
        }
        case 5: {
            // INVISIBLE rather than GONE keeps the badge's space, so hiding it does not shift the
            // tab's layout.
            mLeftMenuBadge.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
            break;
        }
        case 0: {
            mChatsBadge.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
            mChatsBadge.invalidate();
            break;
        }
        case 4:
            mInvitesBadge.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
            break;
        case 3: {
            mUpdatesBadge.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        }
        case 1:
        case 2: {
            // never badged
            break;
        }
        }
    }

    /**
     * Shows the plain left-menu tab in the shared slot at once, with no animation and no change to
     * mPreviousTabId.
     */
    public void resetLeftTab() {
        mUpdatesTab.setVisibility(View.GONE);
        mInvitesTab.setVisibility(View.GONE);
        mLeftMenuTab.setVisibility(View.VISIBLE);
    }

    public void setOnTabClickListener(final OnTabListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View view) {
        // Unboxing relies on every view with this listener carrying the Integer tag set in the
        // constructor.
        final int tabId = (Integer) (view).getTag();
        // Clicks on the invites, updates or left-menu tab all select 5, so a click never switches
        // to 3 or 4; only a direct selectTab call does.
        if (tabId != 4 && tabId != 3 && tabId != 5) {
            selectTab(tabId);
        } else {
            selectTab(5);
        }
    }

    private void handleTabBarSwitching(int tabIndex) {
        // Example: going from 4 to 1, case 1 sees mPreviousTabId 4, fades the invites icon and
        // label out and slides its overflow icon back; the fade-out listener then hides the
        // invites tab and shows the left-menu tab.
        switch (tabIndex) {
        case 4:
            mInvitesTab.setVisibility(View.VISIBLE);
            mUpdatesTab.setVisibility(View.GONE);
            mLeftMenuTab.setVisibility(View.GONE);
            fadeInvitesTab(true);
            animateOverflowIcon(mLeftMenuIconInvitesOverflow, true);
            break;
        case 3:
            mUpdatesTab.setVisibility(View.VISIBLE);
            mInvitesTab.setVisibility(View.GONE);
            mLeftMenuTab.setVisibility(View.GONE);
            fadeUpdatesTab(true);
            animateOverflowIcon(mLeftMenuIconUpdatesOverflow, true);
            break;
        case 0:
        case 1:
        case 2:
            // Moving among 0, 1 and 2 matches neither branch and leaves the slot alone.
            if (mPreviousTabId == 4) {
                fadeInvitesTab(false);
                animateOverflowIcon(mLeftMenuIconInvitesOverflow, false);
            } else if (mPreviousTabId == 3) {
                fadeUpdatesTab(false);
                animateOverflowIcon(mLeftMenuIconUpdatesOverflow, false);
            }
            break;
        }
    }

    private void fadeInvitesTab(final boolean fadeIn) {
        // The listener goes on the shared fade-out animation, replacing any listener
        // fadeUpdatesTab set there.
        if (!fadeIn) {
            mTabFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mInvitesTab.setVisibility(View.GONE);
                    mLeftMenuTab.setVisibility(View.VISIBLE);
                }
            });
        }
        // Starting the same Animation on both views keeps the icon and label in step.
        mInvitesIcon.startAnimation(fadeIn ? mTabFadeInAnimation : mTabFadeOutAnimation);
        mInvitesLabel.startAnimation(fadeIn ? mTabFadeInAnimation : mTabFadeOutAnimation);
    }

    private void fadeUpdatesTab(final boolean fadeIn) {
        // Mirror of fadeInvitesTab for the updates tab.
        if (!fadeIn) {
            mTabFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mUpdatesTab.setVisibility(View.GONE);
                    mLeftMenuTab.setVisibility(View.VISIBLE);

                }
            });
        }
        mUpdatesIcon.startAnimation(fadeIn ? mTabFadeInAnimation : mTabFadeOutAnimation);
        mUpdatesLabel.startAnimation(fadeIn ? mTabFadeInAnimation : mTabFadeOutAnimation);
    }

    private void animateOverflowIcon(final ImageView imageView, boolean slideToLeft) {
        // Slide distance is half the spare width of the left-menu tab beside the icon, plus the
        // icon width, less the offset; example: tab 120, icon 24, offset 8 gives 48 + 24 - 8 = 64
        // px.
        int newX = (mLeftMenuTab.getWidth() - mOverflowIconWidth) / 2 + mOverflowIconWidth - mTabBarIconOverFlowOffset;
        // Sliding left goes from the saved x to x minus newX, and sliding back reverses those
        // ends; y stays at the saved y throughout.
        float xFrom = slideToLeft ? (float) (mOldLocationLeftMenuIcon[0]) : (float) (mOldLocationLeftMenuIcon[0] - newX);
        float xTo = slideToLeft ? (float) (mOldLocationLeftMenuIcon[0] - newX) : (float) (mOldLocationLeftMenuIcon[0]);
        TranslateAnimation slideIconAnimation = new TranslateAnimation(xFrom, xTo, mOldLocationLeftMenuIcon[1], mOldLocationLeftMenuIcon[1]);
        // Fill-after holds the icon at its end offset once the slide stops, since the view's
        // layout position itself does not change.
        slideIconAnimation.setFillAfter(true);
        slideIconAnimation.setDuration(200);
        slideIconAnimation.setStartOffset(150);
        imageView.startAnimation(slideIconAnimation);
    }
}
