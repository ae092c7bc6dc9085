/*
 * Runs the current user's own profile screen: an editable display name in the action bar, a
 * two-option selector that swaps a details fragment and an updates fragment into
 * own_profile_content, and a footer bar with a barcode action. Name edits are saved through
 * updateProfileName when the field loses focus, when the details fragment reports a status change,
 * and in onPause. Each of these paths first runs the text through
 * InlineImageUtil.replaceInvalidCodes when containsIllegals finds bad codes. A layout-change
 * listener on the root view guesses whether the soft keyboard is open and hides the footer bar and
 * drop shadow while it is.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.bbmds.User;
import com.torrotia.observers.ComputedValue;
import com.torrotia.ui.ActionBarItem;
import com.torrotia.ui.FooterActionBar;
import com.torrotia.ui.FooterActionBar.FooterActionBarListener;
import com.torrotia.ui.ObservingAvatarImageView;
import com.torrotia.ui.SegmentedControl;
import com.torrotia.ui.StringLimiterTextWatcher;
import com.torrotia.ui.fragments.OwnProfileDetailsFragment;
import com.torrotia.ui.fragments.OwnProfileUpdatesFragment;
import com.torrotia.util.Util;
import com.torrotia.util.inlineimage.InlineImageUtil;
import com.google.common.base.Optional;

public class OwnProfileActivity extends ProfileActivity {
    
    private FooterActionBar mFooterActionBar = null;
    private ImageView mDropShadow = null;
    private OwnProfileDetailsFragment mOwnProfileDetails = null;
    private OwnProfileUpdatesFragment mOwnProfileUpdates = null;
    /**
     * Index of the selector option on screen: 0 is details and 1 is updates. It starts at 0 to
     * match the details fragment that onCreate adds.
     */
    private int mActiveFragment;
    /**
     * Read only in onCreate, for the show_action_bar_with_keyboard flag.
     */
    private SharedPreferences mSharedPrefs;
    
    private ObservingAvatarImageView mAvatarView;

    private final View.OnFocusChangeListener mOnFocusChange = new View.OnFocusChangeListener() {

        // On focus loss the text is cleaned and checked, any error is set, and the name is saved
        // last. updateProfileName returns early while the field carries an error, so setError must
        // come before it.
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                hideEmoticonPicker();
                String displayName = mDisplayName.get().getText().toString().toString();
                if (containsIllegals(displayName)) {
                    mDisplayName.get().setText(InlineImageUtil.getInstance(OwnProfileActivity.this)
                            .replaceInvalidCodes(displayName));
                }
                // This second check runs on the text after replacement. Only codes that
                // replaceInvalidCodes left in place set the error that blocks the save.
                if (containsIllegals(mDisplayName.get().getText().toString().toString())) {
                    mDisplayName.get().setError(getResources().getString(R.string.own_profile_error_invalid_characters));
                    Util.showCustomToast(OwnProfileActivity.this, getString(R.string.own_profile_error_invalid_characters), Gravity.CENTER_VERTICAL, 0, 0, Toast.LENGTH_LONG);
                } else {
                    mDisplayName.get().setError(null);
                }
                
                // v is the name EditText this listener is attached to. An empty name gets the red
                // background, but it is still passed on to updateProfileName.
                String newName = ((EditText) v).getText().toString();
                ((EditText) v).setBackgroundResource(newName.isEmpty() ? R.drawable.textbox_editing_bg_red : R.drawable.textbox_editing_bg);
                ((EditText) v).setPadding(5, 5, 5, 5);
                updateProfileName(newName);
            } else {
                ((EditText) v).setBackgroundResource(R.drawable.textbox_editing_bg);
                ((EditText) v).setPadding(5, 5, 5, 5);
                InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_FORCED opens the keyboard as soon as the name field gains focus.
                imgr.showSoftInput(v, InputMethodManager.SHOW_FORCED);
            }
        }
    };
    
    private final OwnProfileDetailsFragment.OnStatusClickedListener mOnStatusClickedListener = 
            new OwnProfileDetailsFragment.OnStatusClickedListener() {

        // Saves any pending name edit before the keyboard and emoticon picker are hidden. This is
        // the same clean-then-save path as the focus listener, but without the error marking.
        public void onStatusChanged() {
            if(mDisplayName.isPresent()) {
                
                String newName = mDisplayName.get().getText().toString();
                if (containsIllegals(newName)) {
                    mDisplayName.get().setText(InlineImageUtil.getInstance(OwnProfileActivity.this)
                            .replaceInvalidCodes(newName));
                    newName = mDisplayName.get().getText().toString();
                }
                updateProfileName(newName);
            }
            
            Util.hideKeyboard(OwnProfileActivity.this);
            hideEmoticonPicker();
        }
    };
    
    private final SegmentedControl.OnSelectorListener mFragmentSelectorListener = 
            new SegmentedControl.OnSelectorListener() {

        public void onSelectOption(int selectedOption) {
            // Reselecting the option already shown only calls showContent and starts no
            // transaction.
            if(mActiveFragment == selectedOption) {
                showContent();
            } else {
                FragmentTransaction ft = OwnProfileActivity.this.getFragmentManager().beginTransaction();
                switch(selectedOption) {
                case 0:
                    // The details fragment is created again whenever it was dropped by a switch to
                    // updates, and the status listener is attached each time.
                    if(null == mOwnProfileDetails) {
                        mOwnProfileDetails = new OwnProfileDetailsFragment();
                        mOwnProfileDetails
                                .setOnStatusClickedListener(mOnStatusClickedListener);                        
                    }
                    Ln.gesture("profile details selected", OwnProfileActivity.class);
                    
                    // If fragment has already been created and visible, hide it.
                    if(mOwnProfileUpdates != null) {
                        // The outgoing fragment's view is hidden at once, before the replace is
                        // committed. Its field is then nulled, so the next switch back builds a
                        // fresh instance.
                        mOwnProfileUpdates.getView().setVisibility(View.GONE);
                        mOwnProfileUpdates = null;
                    }

                    ft.replace(R.id.own_profile_content, mOwnProfileDetails);
                    break;
                case 1:
                    Bundle args = new Bundle();
                    // The updates fragment receives the current user's URI as its user_uri
                    // argument. Arguments are set on every switch to this option.
                    args.putString("user_uri", mModel
                            .getMyUri());
                    if(mOwnProfileUpdates == null) {
                        mOwnProfileUpdates = new OwnProfileUpdatesFragment();
                    }

                    mOwnProfileUpdates
                            .setArguments(args);

                    showContent();

                    Ln.gesture("profile updates selected", OwnProfileActivity.class);
                    
                    // If fragment has already been created and visible, hide it.
                    if(mOwnProfileDetails != null) {
                        mOwnProfileDetails.getView().setVisibility(View.GONE);
                        mOwnProfileDetails = null;
                    }
                    
                    ft.replace(R.id.own_profile_content, mOwnProfileUpdates);
                    break;
                }
                
                Util.hideKeyboard(OwnProfileActivity.this);
                hideEmoticonPicker();
                // Recorded before commit, so a quick reselect of the same option takes the
                // showContent-only branch.
                mActiveFragment = selectedOption;
                showContent();
                
                ft.commit();
                // Rebuilds the options menu after the fragment swap.
                invalidateOptionsMenu();                
            }
        }
    };
    
    private final FooterActionBarListener mFooterActionBarListener
            = new FooterActionBarListener() {

        public void onBackAction() {
            OwnProfileActivity.this.goUp();
        }

        // Left empty because onCreate turns overflow off for this bar.
        public void onOverflowAction() {
        }

        public void onAction(final int actionId) {
            switch (actionId) {
            // Id 0 is the barcode item that onCreate registers with addAction. It opens
            // ShowBarCodeActivity for the user's own URI.
            case 0:
                Intent intent = new Intent(OwnProfileActivity.this, ShowBarCodeActivity.class);
                intent.putExtra("user_uri", mModel.getMyUri());
                startActivity(intent);
                break;
            }
        }
    };

    View.OnLayoutChangeListener mLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (mFooterActionBar != null) {
                // Calculate if keyboard is visible.
                // If keyboard is visible, then hide action bar
                int currentHeight = bottom - top;
                Point appSize = new Point();
                Display display = OwnProfileActivity.this.getWindowManager().getDefaultDisplay();
                display.getSize(appSize);

                boolean keyboardIsVisible = currentHeight < appSize.y * 0.8;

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
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        mRootView = (LinearLayout) findViewById(R.id.own_profile_root);
        Ln.lc("onCreate", OwnProfileActivity.class);
        
        mFooterActionBar = (FooterActionBar) findViewById(R.id.own_profile_action_bar);
        // Registered with action id 0, which mFooterActionBarListener.onAction matches.
        mFooterActionBar.addAction(new ActionBarItem(this,
                R.drawable.footer_btn_barcode_selector, R.string.contacts_action_barcode), 0);
        mFooterActionBar.setOverflowEnabled(false);
        mFooterActionBar.setFooterActionBarListener(mFooterActionBarListener);
        mDropShadow = (ImageView) findViewById(R.id.own_profile_drop_shadow);
        
        mFragmentSelector = (SegmentedControl) findViewById(R.id.own_profile_selector);        
        mFragmentSelector.setOnOptionSelectedListener(mFragmentSelectorListener);
        
        getActionBar().setCustomView(R.layout.profile_actionbar);
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        
        mAvatarView = (ObservingAvatarImageView) getActionBar().getCustomView().findViewById(
                R.id.own_profile_actionbar_icon);
        // The avatar observes a computed value that looks up the user by the current own URI, so
        // it follows changes to that user record.
        mAvatarView.setObservableUser(new ComputedValue<User>() {

            @Override
            protected User compute() {
                return mModel.getUser(mModel.getMyUri());
            }
        });

        mAvatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(OwnProfileActivity.this, AvatarViewerActivity.class));
            }
        });
        
        // configure the editable text field in the action bar
        mDisplayName = Optional.fromNullable((EditText) getActionBar().getCustomView().findViewById(
                R.id.own_profile_actionbar_name));
        if (mDisplayName.isPresent()) {
            EditText displayName = mDisplayName.get();
            // Seeds the field from the stored profile, which is the value updateProfileName
            // compares against later.
            displayName.setText(getProfileData().displayName);
            displayName.setOnFocusChangeListener(mOnFocusChange);
            // Caps the display name at 64 characters as it is typed.
            StringLimiterTextWatcher.addTextWatcher(displayName, 64);
        }

        getActionBar().setDisplayShowHomeEnabled(false);

        // Layout Change listener to hide footer action bar when keyboard becomes visible
        mRootView.addOnLayoutChangeListener(mLayoutChangeListener);

        // We want to hide keyboard if background area is clicked.
        mRootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideKeyboard(OwnProfileActivity.this);

                hideEmoticonPicker();
                // take the focus away from the name field
                mRootView.requestFocus();
                // Once focus leaves the name field, mOnFocusChange runs its clean-and-save path.
                Util.hideKeyboard(OwnProfileActivity.this, true);
            }
        });

        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The preference defaults to true. When it is false, the emoticon button area is hidden
        // and gets no click listener.
        if (!mSharedPrefs.getBoolean("show_action_bar_with_keyboard", true)) {
            mEmoticonButtonArea.setVisibility(View.GONE);
        } else {
            mEmoticonButtonArea.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // when emoticon button area is clicked, first hide the keyboard, then show footer action bar
                    Util.hideKeyboard(OwnProfileActivity.this);
                    setFooterActionBarHidden(false);
                }
            });
        }

        mKeyboardButtonArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // hide emoticon, show footer action bar
                hideEmoticonPicker();
                setFooterActionBarHidden(false);
            }
        });
        
        // Adds the details fragment at start, which matches the initial mActiveFragment value of
        // 0.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        mOwnProfileDetails = new OwnProfileDetailsFragment();
        mOwnProfileDetails.setOnStatusClickedListener(mOnStatusClickedListener);
        
        ft.add(R.id.own_profile_content, mOwnProfileDetails);
        ft.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ln.lc("onResume", OwnProfileActivity.class);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Ln.lc("onPause", OwnProfileActivity.class);
        // On pause the name is saved only when the cleaned text has no illegal codes left. This
        // path checks that directly rather than relying on the field's error state.
        if (mDisplayName.isPresent()) {
            String newName = mDisplayName.get().getText().toString();
            if (containsIllegals(newName)) {
                mDisplayName.get().setText(
                        InlineImageUtil.getInstance(this).replaceInvalidCodes(newName));
                newName = mDisplayName.get().getText().toString();
            }
            if (!containsIllegals(newName)) {
                updateProfileName(newName);
            }
        }
    }

    @Override
    protected User getProfileData() {
        // Profile data is always the user found under the model's own URI.
        return mModel.getUser(mModel.getMyUri());
    }

    @Override
    protected boolean setContentView() {
        // This layout supplies the ids that onCreate looks up, such as own_profile_root and
        // own_profile_action_bar.
        setContentView(R.layout.activity_own_profile);
        return true;
    }
    
    /**
     * Update the display name in the profile DB.
     * 
     * @param newUsername new username
     */
    protected void updateProfileName(final String newUsername) {
        
        // An error left on the field, for example by the focus listener, blocks the save.
        if (mDisplayName.get().getError() != null) {
            // displayName not valid
            return;
        }
        final User user = getProfileData();
        // A null name or one equal to the stored displayName does nothing. Otherwise the value is
        // cached in mUserDisplayName and sent to mModel.changeUsername.
        if (newUsername != null && !newUsername.equals(user.displayName)) {
            // Only update when the name changed
            mUserDisplayName = newUsername;
            mModel.changeUsername(newUsername);
        }
    }
    
    private void setFooterActionBarHidden(final boolean hidden) {
        if (hidden) {
            // INVISIBLE keeps the views' layout space, unlike GONE, so hiding them does not itself
            // change the root's height.
            mFooterActionBar.setVisibility(View.INVISIBLE);
            mDropShadow.setVisibility(View.INVISIBLE);
        } else {
            mFooterActionBar.setVisibility(View.VISIBLE);
            mDropShadow.setVisibility(View.VISIBLE);
        }
    }
}
