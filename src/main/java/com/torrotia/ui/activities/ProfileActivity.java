/*
 * Shows the profile of one user, named by the "user_uri" intent extra, with an editable display
 * name and an avatar in a custom action bar, a two-option selector that swaps a details fragment
 * and an updates fragment in one container, and a footer bar of actions. An ObservableMonitor,
 * activated in onResume and disposed in onPause, re-reads the user from the model and passes it to
 * updateView, which refreshes the header and picks the footer's chat or add-contact action. Name
 * edits are committed on focus loss, Enter, a revert click or pause, all through
 * handleNicknameChange, which sends a list-change request only when the field has no error and the
 * name differs from the stored display name. An emoticon picker and the soft keyboard take turns
 * at the bottom of the screen, and a layout-change listener treats a shrunken root view as an open
 * keyboard and hides the footer bar. The listeners dereference views found in setContentView, so
 * that lookup has to succeed before any of them runs.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLayoutChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.BbmdsModel.Msg;
import com.torrotia.bbmds.Contact;
import com.torrotia.bbmds.User;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.bbmds.util.FilteredList;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.ui.ActionBarItem;
import com.torrotia.ui.EmoticonPicker;
import com.torrotia.ui.EmoticonPicker.EmoticonPickListener;
import com.torrotia.ui.FooterActionBar;
import com.torrotia.ui.FooterActionBar.FooterActionBarListener;
import com.torrotia.ui.InlineImageEditText;
import com.torrotia.ui.ObservingAvatarImageView;
import com.torrotia.ui.SegmentedControl;
import com.torrotia.ui.StringLimiterTextWatcher;
import com.torrotia.ui.fragments.ProfileDetailsFragment;
import com.torrotia.ui.fragments.ProfileUpdatesFragment;
import com.torrotia.util.Util;
import com.torrotia.util.inlineimage.InlineImageUtil;
import com.google.common.base.Optional;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User profile screen with details and updates tabs.
 */
public class ProfileActivity extends ChildActivity {

    /**
     * Last user snapshot fetched by the monitor, handed to updateView on each refresh.
     */
    private User profileData;

    /**
     * Static, so every instance of this activity shares one flag; showEmoticonPicker and
     * hideEmoticonPicker act only when it differs from the wanted state, so it has to match the
     * picker's real visibility.
     */
    private static volatile Boolean mEmoticonPickerVisible = false;
    protected BbmdsModel mModel;
    protected LinearLayout mRootView;
    protected SegmentedControl mFragmentSelector;
    /**
     * Index of the selected segment; the constructor leaves it at 0, which matches the details
     * fragment that setContentView adds first.
     */
    private int mActiveFragment;
    private ProfileUpdatesFragment mProfileUpdates = null;
    private ProfileDetailsFragment mProfileDetails = null;
    protected LinearLayout mKeyboardButtonArea;
    protected LinearLayout mEmoticonButtonArea;
    protected EmoticonPicker mEmoticonPicker;
    private ImageButton mKeyboardButton;
    private ImageButton mEmoticonButton;
    private FooterActionBar mFooterActionBar = null;
    private ImageView mDropShadow = null;
    private String mUserUri;
    protected String mUserDisplayName;
    /**
     * Set by a revert click so that a following focus loss clears it instead of committing the
     * typed text, and so that updateView rewrites the name field even while it holds focus.
     */
    private boolean isReverting = false;
    /**
     * Posts the delayed picker show and root relayout.
     */
    private final Handler mHandler = new Handler();
    private SharedPreferences mSharedPrefs;
    final Handler handler = new Handler();

    /**
     * Absent until setContentView looks the views up; fromNullable leaves them absent if the
     * action bar layout lacks them.
     */
    private Optional<ObservingAvatarImageView> mAvatarView = Optional.absent();
    protected Optional<EditText> mDisplayName = Optional.absent();
    private ImageView mRevertNickName;

    private final OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // Reverting sends an empty nickname; with a non-empty stored display name the empty
            // string differs from it, so handleNicknameChange sends the request.
            if (v == mRevertNickName) {
                isReverting = true;
                handleNicknameChange("");
                Ln.gesture("revert nickname clicked", ProfileActivity.class);
                Util.hideKeyboard(ProfileActivity.this, true);
            }

            // Opens the full-size viewer only when the user has an avatar hash; with an empty hash
            // the click does nothing.
            if ((v == mAvatarView.get())
                    && !getProfileData().avatarHash.isEmpty()) {

                Intent showLargerAvatar = new Intent(ProfileActivity.this, ImageViewerActivity.class);
                showLargerAvatar.putExtra("extra_is_avatar", true);
                showLargerAvatar.putExtra("extra_avatar_user_uri", getProfileData().uri);
                Ln.gesture("avatar clicked", ProfileActivity.class);
                startActivity(showLargerAvatar);
            }
        }
    };

    private final OnFocusChangeListener mFocusChange = new OnFocusChangeListener() {
        public void onFocusChange(final View v, boolean hasFocus) {
            // On focus loss the text is first passed through replaceInvalidCodes, then checked
            // again, because only what remains decides the error state.
            if (v == mDisplayName.get() && !hasFocus) {
                hideEmoticonPicker();
                String displayName = mDisplayName.get().getText().toString().toString();
                if (containsIllegals(displayName)) {
                    // Screen out any invalid entities to prevent from going to BBMDS
                    // and to ui
                    mDisplayName.get().setText(InlineImageUtil.getInstance(ProfileActivity.this).replaceInvalidCodes(displayName));
                }
                // A non-null error set here stops the handleNicknameChange call below from sending
                // anything, since that method skips any field with an error; clearing the error on
                // valid text lets the next commit through.
                if (ProfileActivity.containsIllegals(mDisplayName.get().getText().toString().toString())) {
                    mDisplayName.get().setError(getResources().getString(R.string.error_string_parenthesis));
                    Util.showCustomToast(
                            ProfileActivity.this,
                            getString(R.string.error_string_parenthesis),
                            Gravity.CENTER_VERTICAL, 0, 0,
                            Toast.LENGTH_LONG);

                } else {
                    mDisplayName.get().setError(null);
                }
                // A revert already sent its own empty nickname, so the flag is consumed here
                // instead of committing the field's text a second time.
                if (!isReverting) {
                    String newNickname = mDisplayName.get().getText().toString();
                    ((EditText) v).setBackgroundResource(newNickname.isEmpty() ? R.drawable.profile_edit_field_big_empty : R.drawable.profile_edit_field_big_edit);
                    ((EditText) v).setPadding(5, 5, 5, 5);
                    handleNicknameChange(newNickname);
                } else {
                    isReverting = false;
                }
            } else if (v == mDisplayName.get() && hasFocus) {
                // Gaining focus drops any stale revert flag, so later edits are committed
                // normally.
                isReverting = false;
                ((EditText) v).setBackgroundResource(R.drawable.profile_edit_field_big_edit);
                ((EditText) v).setPadding(5, 5, 5, 5);
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(v, InputMethodManager.SHOW_FORCED);
            }
        }
    };

    private final OnKeyListener mOnKeyListener = new OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Commits on key-up of Enter only, and only for a name with neither ':' nor ',';
            // returning false lets the EditText still handle the key itself.
            if ((event.getAction() == KeyEvent.ACTION_UP)
                    && (keyCode == KeyEvent.KEYCODE_ENTER) && !isReverting) {
                String newNickname = mDisplayName.get().getText().toString();
                if (!containsIllegals(newNickname)) {
                    handleNicknameChange(newNickname);
                }

                Util.hideKeyboard(ProfileActivity.this,true);
            }
            return false;
        }
    };

    public ProfileActivity() {
        super(MainActivity.class);
    }

    private final com.torrotia.ui.SegmentedControl.OnSelectorListener mFragmentSelectorListener = new SegmentedControl.OnSelectorListener() {

        @Override
        public void onSelectOption(int index) {
            // Reselecting the active option only calls showContent; no fragment transaction is
            // made.
            if (mActiveFragment == index) {
                showContent();
            } else {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Both references are cleared before the switch, so each branch builds a fresh
                // fragment and only the chosen one stays referenced.
                mProfileDetails = null;
                mProfileUpdates = null;

                // Index 0 is details and 1 is updates; any other index commits an empty
                // transaction but is still stored as mActiveFragment.
                switch (index) {
                    case 0:
                        Bundle detailsData = new Bundle();
                        detailsData.putString("user_uri", mUserUri);
                        if (mProfileDetails == null) {
                            mProfileDetails = new ProfileDetailsFragment();
                        }
                        mProfileDetails.setArguments(detailsData);
                        Ln.gesture("profile details selected", ProfileActivity.class);
                        ft.replace(R.id.profile_fragment_container, mProfileDetails);
                        break;
                    case 1:
                        Bundle updatesData = new Bundle();
                        updatesData.putString("user_uri", mUserUri);
                        if (mProfileUpdates == null) {
                            mProfileUpdates = new ProfileUpdatesFragment();
                        }
                        mProfileUpdates.setArguments(updatesData);
                        showContent();
                        Ln.gesture("profile updates selected", ProfileActivity.class);
                        ft.replace(R.id.profile_fragment_container, mProfileUpdates);
                        break;
                }
                Util.hideKeyboard(ProfileActivity.this);
                hideEmoticonPicker();
                // The index is recorded before the commit, so a second selection of the same
                // option takes the showContent-only path above.
                mActiveFragment = index;
                showContent();
                ft.commit();
                // Rebuilds the options menu for the newly shown fragment.
                invalidateOptionsMenu();
            }
        }
    };

    private final ObservableMonitor mMonitor = new ObservableMonitor() {
        @Override
        protected void run() {
            // Runs again each time the observed model data changes while the monitor is active.
            profileData = getProfileData();
            updateView(profileData);
        }
    };

    /**
     * Each call fetches a fresh contact filter, so the footer follows contact-list changes
     * reported through the monitor. Example: if the list holds a contact whose uri matches
     * ignoring case, slot 2 is removed and the start-chat action goes into slot 1; otherwise slot
     * 1 is removed and add-contact goes into slot 2.
     */
    private void updateView(User profileData) {
        if (mRevertNickName != null) {
            mRevertNickName.setVisibility(profileData.nickname.isEmpty() ? View.GONE : View.VISIBLE);
        }
        // The field is left alone while the user is typing in it, unless a revert is pending, so
        // an observed update never overwrites unsaved text.
        if (mDisplayName.isPresent() && (!mDisplayName.get().hasFocus() || isReverting)) {
            mDisplayName.get().setText(BbmdsUtil.getUserName(profileData));
        }
        if (mAvatarView.isPresent()) {
            mAvatarView.get().setObservableImage(mModel.getAvatar(profileData.uri, profileData.avatarHash));
        }

        // handle footer action button logic
        if (mFooterActionBar != null) {
            final String userUri = profileData.uri;
            FilteredList<Contact> contacts = new FilteredList<Contact>(mModel.getContactList()) {
                @Override
                protected boolean matches(Contact contact) {
                    return contact.uri.equalsIgnoreCase(userUri);
                }
            };
            // Slots 1 and 2 match the cases in mFooterActionBarListener.onAction, so either action
            // reaches the right handler.
            if (contacts.get().size() > 0) {
                mFooterActionBar.removeAction(2);
                // start chat
                mFooterActionBar.addAction(new ActionBarItem(this, R.drawable.chat_icon_normal, R.string.action_start_chat), 1);
            } else {
                mFooterActionBar.removeAction(1);
                // add contact
                mFooterActionBar.addAction(new ActionBarItem(this, R.drawable.icn_action_add_contact, R.string.action_add_contact), 2);
            }
        }
    }

    protected User getProfileData() {
        // Reads the user anew from the model on every call; mUserUri must already be set by
        // setContentView.
        return mModel.getUser(mUserUri);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ln.lc("onCreate", ProfileActivity.class);

        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mModel = Alaska.getBbmdsModel();
        // The button areas, picker and their listeners are wired only when setContentView reports
        // that the layout was built.
        if (setContentView()) {
            mKeyboardButtonArea = (LinearLayout) findViewById(R.id.next_btn_area);
            mEmoticonButtonArea = (LinearLayout) findViewById(R.id.next_emoticon_btn_area);
            // The preference defaults to true; when it is false the emoticon button area is hidden
            // and mEmoticonButton is never looked up.
            if (!mSharedPrefs.getBoolean("show_action_bar_with_keyboard", true)) {
                mEmoticonButtonArea.setVisibility(View.GONE);
            } else {
                mEmoticonButtonArea.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Util.hideKeyboard(ProfileActivity.this);
                        setFooterActionBarHidden(false);
                    }
                });
                mEmoticonButton = (ImageButton) findViewById(R.id.next_emoticon_btn);
                mEmoticonButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Toggles: an open picker gives way to the keyboard, a closed one replaces
                        // it.
                        if (mEmoticonPickerVisible) {
                            switchKeyboards(false);
                        } else {
                            switchKeyboards(true);
                        }
                    }
                });
            }

            mKeyboardButtonArea.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    hideEmoticonPicker();
                    setFooterActionBarHidden(false);
                }
            });
            mKeyboardButton = (ImageButton) findViewById(R.id.next_btn);
            mKeyboardButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mEmoticonPickerVisible) {
                        switchKeyboards(false);
                    } else {
                        switchKeyboards(true);
                    }
                }
            });
            mEmoticonPicker = (EmoticonPicker) findViewById(R.id.emoticon_picker);
            // The picked code goes into whichever of the name field or the status field has focus;
            // for any other focused EditText nothing is inserted, but the keyboard still comes
            // back.
            mEmoticonPicker.setEmotcionPickerListener(new EmoticonPickListener() {
                @Override
                public void onEmoticonPicked(String emoticonKey) {
                    InlineImageEditText statusView = (InlineImageEditText) findViewById(R.id.status);
                    View focussed = getCurrentFocus();
                    if (focussed instanceof EditText) {
                        if (focussed == mDisplayName.get()) {
                            EmoticonPicker.appendAtCursor(mDisplayName.get(), emoticonKey);
                        } else if (focussed == statusView) {
                            EmoticonPicker.appendAtCursor(statusView, emoticonKey);
                        }
                        switchKeyboards(false);
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ln.lc("onResume", ProfileActivity.class);
        mMonitor.activate();
    }

    @Override
    protected void onPause() {
        // Commits a pending name edit the same way focus loss does: invalid codes are replaced
        // first, and only a name without ':' or ',' is sent.
        Util.hideKeyboard(this);
        Ln.lc("onPause", ProfileActivity.class);
        if (mDisplayName.isPresent()) {
            String newName = mDisplayName.get().getText().toString();
            if (containsIllegals(newName)) {
                // Screen out any invalid entities to prevent from going to BBMDS
                // and to ui
                mDisplayName.get().setText(InlineImageUtil.getInstance(this).replaceInvalidCodes(newName));
            }
            newName = mDisplayName.get().getText().toString();
            if (!containsIllegals(newName)) {
                handleNicknameChange(newName);
            }
        }
        // Disposing stops model updates while paused; onResume activates the monitor again.
        mMonitor.dispose();
        super.onPause();
    }

    /**
     * Returns true only after the layout is built and the views are looked up; the body runs only
     * when Util.checkStateOrFinish returns false for the non-empty uri check.
     */
    protected boolean setContentView() {
        boolean result = false;

        mUserUri = getIntent().getStringExtra("user_uri");
        if (!Util.checkStateOrFinish(this, mUserUri != null && !mUserUri.isEmpty(), "ProfileActivity invoked without user uri")) {
            setContentView(R.layout.profile_container);
            mRootView = (LinearLayout) findViewById(R.id.profile);
            mRootView.addOnLayoutChangeListener(mLayoutChangeListener);
            mRootView.addOnLayoutChangeListener(mLayoutChangeListener);
            mRootView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Util.hideKeyboard(ProfileActivity.this);
                    hideEmoticonPicker();
                    mRootView.requestFocus();
                    Util.hideKeyboard(ProfileActivity.this, true);
                }
            });
            mFooterActionBar = (FooterActionBar) findViewById(R.id.footer_action_bar);
            // share contact code
            mFooterActionBar.addAction(new ActionBarItem(this, R.drawable.sharecontactcode_icon_normal, R.string.action_share_contact_code), 0);
            mFooterActionBar.setOverflowEnabled(false);
            mFooterActionBar.setFooterActionBarListener(mFooterActionBarListener);

            mDropShadow = (ImageView) findViewById(R.id.footer_action_bar_dropshadow);

            mFragmentSelector = (SegmentedControl) findViewById(R.id.profile_segment_control);
            mFragmentSelector.setOnOptionSelectedListener(mFragmentSelectorListener);

            getActionBar().setCustomView(R.layout.profile_action_bar);
            getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            // The avatar and name field live in the action bar's custom view, so they are looked
            // up there rather than in the content layout.
            mAvatarView = Optional.fromNullable((ObservingAvatarImageView) getActionBar().getCustomView().findViewById(R.id.profile_action_bar_avatar));
            mAvatarView.get().setOnClickListener(mOnClickListener);
            mDisplayName = Optional.fromNullable((EditText) getActionBar().getCustomView().findViewById(R.id.profile_action_bar_DisplayName));
            mRevertNickName = (ImageView) getActionBar().getCustomView().findViewById(R.id.revert_default_nickname);
            getActionBar().setDisplayShowHomeEnabled(false);

            if (mDisplayName.isPresent()) {
                EditText displayNameEditText = mDisplayName.get();
                displayNameEditText.setOnFocusChangeListener(mFocusChange);
                // Limit display NAME to be no bigger than 64 bytes
                StringLimiterTextWatcher.addTextWatcher(displayNameEditText, 64);
                displayNameEditText.setOnKeyListener(mOnKeyListener);
            }

            mRevertNickName.setOnClickListener(mOnClickListener);

            // The details fragment is added directly at start, matching the initial
            // mActiveFragment of 0.
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Bundle detailsData = new Bundle();
            detailsData.putString("user_uri", mUserUri);
            mProfileDetails = new ProfileDetailsFragment();
            mProfileDetails.setArguments(detailsData);
            ft.add(R.id.profile_fragment_container, mProfileDetails);
            ft.commit();

            // Fills the header and footer once, before the monitor is activated in onResume.
            updateView(getProfileData());
            result = true;

        }

        return result;
    }

    /**
     * Sends a one-element "user" list change holding {"nickname": newNickname, "uri": uri}.
     * Nothing is sent for null, for a field with an error, or for a name equal to the stored
     * display name: with display name "Ann", committing "Ann" sends nothing, while "Annie" sends a
     * request. mDisplayName must be present, since get() is called on it.
     */
    private void handleNicknameChange(String newNickname) {
    	//don't make any changes if there is an error
        if (!(mDisplayName.get().getError() != null) && newNickname != null
                && !newNickname.equals(getProfileData().displayName)) {
            String uri = getProfileData().uri;
            JSONObject user = new JSONObject();
            List<JSONObject> el = new LinkedList<JSONObject>();
            try {
                user.put("nickname", newNickname).put("uri", uri);
                el.add(user);
                mModel.send(Msg.requestListChange(el, "user"));
            } catch (JSONException jsonEx) {
                Ln.e(jsonEx);
            }
        }
    }

    /**
     * Checks if the input contains a colon or a comma.
     * 
     * @param input
     * @return true if the input contains an illegal character, false otherwise
     */
    public static boolean containsIllegals(String input)
    {

        Pattern pattern;
        Matcher matcher;

        // find stops at the first ':' or ',' anywhere in the text: "a,b" gives true and "ab" gives
        // false.
        pattern = Pattern.compile("[:,]");
        matcher = pattern.matcher(input);
        return matcher.find();
    }

    protected void switchKeyboards(boolean showEmoticon) {
        // The keyboard is asked to hide at once and the picker appears 300 ms later on mHandler;
        // the reverse switch happens with no delay.
        if (showEmoticon) {
            Util.hideKeyboard(ProfileActivity.this);
            // Show the picker after a short delay
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showEmoticonPicker();
                }
            }, 300);
        } else {
            hideEmoticonPicker();
            Util.showKeyboard(this);
        }
    }

    /**
     * Show the emoticon picker and next button
     */
    private void showEmoticonPicker() {
        // The guard makes repeated calls no-ops, so a delayed show after the picker is already
        // open changes nothing.
        if (!mEmoticonPickerVisible) {
            mEmoticonPickerVisible = true;
            mRootView.requestLayout();
            mEmoticonPicker.setVisibility(View.VISIBLE);
            mKeyboardButtonArea.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hide the emoticon picker and next button
     */
    protected void hideEmoticonPicker() {
        // The picker and button area are hidden at once, while the root relayout is posted 300 ms
        // later.
        if (mEmoticonPickerVisible) {
            mEmoticonPickerVisible = false;
            mEmoticonPicker.setVisibility(View.GONE);
            mKeyboardButtonArea.setVisibility(View.GONE);
            // Re-layout the root view after a short delay
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRootView.requestLayout();
                }
            }, 300);
        }
    }

    /**
     * Added in setContentView; every root layout pass re-evaluates the keyboard state from the
     * root's height.
     */
    OnLayoutChangeListener mLayoutChangeListener = new OnLayoutChangeListener() {

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (mFooterActionBar != null) {
                int height = bottom - top;
                // the keyboard is assumed visible when the view is under 80% of the display height
                Point sizePoint = new Point();
                Display display = getWindowManager().getDefaultDisplay();
                display.getSize(sizePoint);
                // Example: a display 1920 px tall gives a threshold of 1536; a root 1200 px tall
                // counts as keyboard open, so the footer is hidden along with the picker, while
                // 1800 px shows the footer again.
                boolean keyboardIsVisible = (height < (sizePoint.y * 0.8)) ? true : false;
                if (keyboardIsVisible) {
                    setFooterActionBarHidden(true);
                    hideEmoticonPicker();
                } else {
                    setFooterActionBarHidden(false);
                }
            }
        }
    };

    /**
     * INVISIBLE rather than GONE keeps the bar's space in the layout, so hiding it does not resize
     * the root view.
     */
    private void setFooterActionBarHidden(boolean isHidden) {
        if (isHidden) {
            mFooterActionBar.setVisibility(View.INVISIBLE);
            mDropShadow.setVisibility(View.INVISIBLE);
        } else {
            mFooterActionBar.setVisibility(View.VISIBLE);
            mDropShadow.setVisibility(View.VISIBLE);
        }
    }

    private final FooterActionBarListener mFooterActionBarListener = new FooterActionBarListener() {

        @Override
        public void onOverflowAction() {
            // do nothing
        }

        @Override
        public void onBackAction() {
            goUp();
        }

        @Override
        public void onAction(int position) {
            // Positions follow the addAction slots: 0 share code, 1 start chat, 2 add contact.
            switch (position) {
            case 0:
                Intent intent = new Intent(ProfileActivity.this, ShowBarCodeActivity.class);
                intent.putExtra("user_uri", mUserUri);
                startActivity(intent);
                break;
            case 1:
                // When opened from a conversation, finishing returns to it instead of starting a
                // second chat with the same user.
                if (getIntent().getBooleanExtra("from_conv", false)) {
                    finish();
                } else {
                    MainActivity.startChatWith(ProfileActivity.this, mUserUri);
                }
                break;
            case 2:
                User u = mModel.getUser(mUserUri);
                // The invitation uses the user's PIN and the default greeting string.
                mModel.send(Msg.contactInvitation().pin(BbmdsUtil.getUserPin(u)).greeting(getResources().getString(R.string.default_greeting)));
                Util.showDefaultToast(ProfileActivity.this, getString(R.string.confirm_invite_sent));
                break;
            default:
                break;
            }
        }

    };
}
