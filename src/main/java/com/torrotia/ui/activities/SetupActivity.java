/*
 * Drives the first-run setup flow by turning each setup state read from the application into a
 * screen. mSwitchScreenMonitor reads the state from mAlaska and passes it to setSetupState, which
 * drops repeats, then calls one show* method or opens the next activity. Each show* method swaps
 * the layout through the overridden setContentView, wires the shared bottom buttons, and may
 * replace mScreenMonitor with a monitor that keeps that layout's user fields filled. The Complete,
 * ForAll and Invite screens are chained by button clicks tracked in mCurrentCompleteStep. The exit
 * receiver is registered in onResume and unregistered in onPause.
 */
package com.torrotia.ui.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.CrittercismWrapper;
import com.torrotia.IAlaska;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.SetupManager;
import com.torrotia.SetupStateError;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.User;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.invite.InviteUtil;
import com.torrotia.observers.ComputedValue;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.ui.InlineImageEditText;
import com.torrotia.ui.InlineImageTextView;
import com.torrotia.ui.ObservingAvatarImageView;
import com.torrotia.ui.SetupActivityLifeCycleListener;
import com.torrotia.ui.StringLimiterTextWatcher;
import com.torrotia.ui.dialogs.BBInfoDialog;
import com.torrotia.util.Equal;
import com.torrotia.util.Existence;
import com.torrotia.util.Util;
import com.torrotia.util.inlineimage.InlineImageUtil;
import com.google.common.base.Optional;

import java.util.Locale;

public class SetupActivity extends Activity {
    /**
     * Set from getApplication() in onCreate before anything else, so every later method, including
     * the monitors, can use it.
     */
    private IAlaska mAlaska;

    /**
     * Below enum represents sub-steps in the "Complete" pseudo-state seen by the user in the normal flow.
     * SetupState-only has a single "Complete" state which represents the whole end user series of screens.
     * Here it is seen that these are 3 different screens with different buttons, so we simulate
     * those separate screens using this enum and the mCurrentCompleteStep member.
     */
    private static enum SetupCompleteStep {
        Complete,
        ForAll,
        Invite,
    }

    /**
     * Only meaningful while the screen is STATE_COMPLETE; setSetupState resets it to Complete
     * whenever any other screen arrives.
     */
    private SetupCompleteStep mCurrentCompleteStep = SetupCompleteStep.Complete;

    /**
     * Holds the monitor for the currently shown layout; each show* that creates one disposes the
     * previous one first, and onDestroy disposes the last.
     */
    private ObservableMonitor mScreenMonitor = null;

    /**
     * Bridges the application's setup state into setSetupState; it is activated in onResume and
     * disposed in onPause.
     */
    private final ObservableMonitor mSwitchScreenMonitor = new ObservableMonitor() {
        @Override
        protected void run() {
          SetupManager.SetupState setupState = mAlaska.getSetupState();
          SetupActivity.this.setSetupState(setupState);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.mAlaska = (IAlaska) getApplication();
        super.onCreate(savedInstanceState);
        // Hide HOME icon.
        getActionBar().setDisplayShowHomeEnabled(false);
        Ln.lc("onCreate", SetupActivity.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerExitReceiver();
        Ln.lc("onResume", SetupActivity.class);
        // Clearing the last state makes the first state after a resume differ from mSetupState, so
        // the screen is rebuilt instead of skipped by the equality check.
        mSetupState = Optional.absent();
        mSwitchScreenMonitor.activate();
    }

    @Override
    protected void onPause() {
        // Must stay paired with registerExitReceiver in onResume; unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        unregisterExitReceiver();
        Ln.lc("onPause", SetupActivity.class);
        super.onPause();
        mSwitchScreenMonitor.dispose();
    }

    /**
     * Treats STATE_LOADING and STATE_IN_PROGRESS as one group so setSetupState can ignore moves
     * between them.
     */
    private boolean isLoadingScreen(SetupManager.SetupState state){
      SetupScreen screen = state.getScreen();
      return screen == SetupScreen.STATE_LOADING || screen == SetupScreen.STATE_IN_PROGRESS;
    }

    private Optional<SetupManager.SetupState> mSetupState = Optional.absent();
    /**
     * Ignores a state equal to the last one, and also a move from one loading-group screen to
     * another; for example, IN_PROGRESS followed by LOADING is dropped and the in-progress layout
     * stays. Otherwise it records the state and picks the screen.
     */
    public void setSetupState(SetupManager.SetupState newSetupState) {
        Optional<SetupManager.SetupState> newOptState = Optional.of(newSetupState);
        if (Equal.isEqual(newOptState, mSetupState)) {
          return;
        }
        // Besides skipping the rebuild, this leaves mSetupState at the earlier loading state.
        if (mSetupState.isPresent() && isLoadingScreen(mSetupState.get()) && isLoadingScreen(newSetupState)) {
          return;
        }
        mSetupState = Optional.of(newSetupState);
        if (newSetupState.getMessage().isPresent()) {
            Ln.d("Changed setup state: %1$s, message: %2$s", newSetupState.getScreen().toString(), newSetupState.getMessage().get());
        } else {
            Ln.d("Changed setup state: %1$s", newSetupState.getScreen().toString());
        }

        if (Equal.isEqual(newSetupState.getScreen(), SetupScreen.STATE_BBID_REGISTRATION)) {
            mAlaska.openBbidScreen(this, Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            mAlaska.getSetupManager().requireCompletedScreen();
        }

        // Every screen except STATE_LOADING and STATE_MAIN_UI asks the setup manager for a
        // completed screen, so a STATE_BBID_REGISTRATION state reaches requireCompletedScreen
        // twice.
        if (newSetupState.getScreen() != SetupScreen.STATE_LOADING && newSetupState.getScreen() != SetupScreen.STATE_MAIN_UI) {
            mAlaska.getSetupManager().requireCompletedScreen();
        }

        SetupScreen screen = newSetupState.getScreen();

        // special case for SetupCompleteStep; allows us to track which "Complete" screen(s)
        // we're seeing and simulate a more complex workflow than is conveyed by SetupState alone.
        if(!screen.equals(SetupScreen.STATE_COMPLETE)) {
            mCurrentCompleteStep = SetupCompleteStep.Complete;
        }

        if (screen.equals(SetupScreen.STATE_LOADING)) {
            showLoading();
        } else if (screen.equals(SetupScreen.STATE_IN_PROGRESS)) {
            showInProgress();
        } else if (screen.equals(SetupScreen.STATE_DEVICE_SWITCH)) {
            showDeviceSwitch();
        } else if (screen.equals(SetupScreen.STATE_UPGRADE)) {
            showUpgrade();
        } else if (screen.equals(SetupScreen.STATE_COMPLETE)) {
            // The sub-step survives repeated STATE_COMPLETE states: after Continue has moved to
            // ForAll, a new COMPLETE state with another message redraws ForAll instead of going
            // back to the first Complete screen.
            switch (mCurrentCompleteStep) {
                case Complete:
                    showComplete();
                    break;
                case ForAll:
                    showForAll();
                    break;
                case Invite:
                    showInvite();
                    break;
            }
        } else if (screen.equals(SetupScreen.STATE_ERROR)) {
            showError(newSetupState.getError());
        } else if (screen.equals(SetupScreen.STATE_FOR_ALL)) {
            showForAll();
        } else if (screen.equals(SetupScreen.STATE_INVITE)) {
            showInvite();
        } else if (screen.equals(SetupScreen.STATE_MAIN_UI)) {
            openNextActivity();
        } else if (screen.equals(SetupScreen.STATE_BBID_REGISTRATION)) {
            // The registration screen was opened above, so this activity shows only the loading
            // layout behind it.
            showLoading();
        } else {
            Ln.w("unknown value '" + screen + "' for screen'");
        }
    }

    /**
     * Starts the intent passed in the setupactivity_next_intent extra, or MainActivity with
     * NEW_TASK and NO_ANIMATION when the extra is absent, then finishes so setup is not left on
     * the back stack.
     */
    private void openNextActivity() {
        Intent nextIntent = getIntent().getParcelableExtra("setupactivity_next_intent");
        if (nextIntent == null) {
            Ln.e("SetupActivity was launched with an intent that was missing the required intent data setupactivity_next_intent");
            nextIntent = new Intent(this, MainActivity.class).
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).
                addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        startActivity(nextIntent);
        finish();
    }

    /**
     * Closes the activity when the EXIT_LOGIN_SCREEN broadcast arrives; it only receives it while
     * the activity is resumed.
     */
    private final BroadcastReceiver mExitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Ln.i("SetupActivity recieved webview quit event");
            finish();
        }
    };

    private void registerExitReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.torrotia.android.EXIT_LOGIN_SCREEN");
        registerReceiver(mExitReceiver, intentFilter);
    }

    private void unregisterExitReceiver() {
        unregisterReceiver(mExitReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (mScreenMonitor != null) {
            mScreenMonitor.dispose();
            mScreenMonitor = null;
        }

        super.onDestroy();
        Ln.lc("onDestroy", SetupActivity.class);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 matches the one passed to startContactScanInvite in
        // onClickInviteByBarcode.
        if (resultCode == RESULT_OK && requestCode == 0) {
            InviteUtil.getInstance(getApplicationContext()).handleContactScanInviteResponse(data);
        }
    }

    private void onClickExit(View view) {
        finish();
    }

    private void onClickDownload(View view) {
        // Opens this package's store page through a market URI built from getPackageName().
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    }

    public void onClickCompleteAvatar(View view) {
        Intent intent = new Intent(this, ProfileIconSourceActivity.class);
        intent.putExtra(SetupActivityLifeCycleListener.INTENT_EXTRA_CHECK_IF_SETUP_REQUIRED, false);
        startActivity(intent);
    }

    /**
     * Shows an information dialog with only a right button, which just dismisses it.
     */
    private void onClickCompleteLearnMore(View view) {
      final BBInfoDialog dlg = new BBInfoDialog(SetupActivity.this);
      dlg.setTitle(R.string.complete_dialog_title);
      dlg.setLeftButtonVisible(false);
      dlg.setFirstLineText(R.string.complete_dialog_message);
      dlg.setRightButtonText(R.string.got_it_btn);
      dlg.setOnRightButtonClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dlg.dismiss();
        }
      });
      dlg.show();
    }

    private void onClickCompleteContinue(View view) {
        // Hide the keyboard only if user is on Complete page
        Util.hideKeyboard(this, true);
        // Moves the Complete sequence to its ForAll step without waiting for a new setup state.
        showForAll();
    }

    /**
     * Advances to the Invite step first, then opens a view intent whose URI is the shared_pin_text
     * string formatted with the user's PIN.
     */
    public void onClickTellFriends(View view) {
        onClickForAllSkip(view);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.shared_pin_text,
            BbmdsUtil.getUserPin(Alaska.getBbmdsModel().getMyUser())))));
    }

    private void onClickForAllSkip(View view) {
      showInvite();
    }

    private void onClickInviteContinue(View view) {
        ((IAlaska)getApplication()).setStartupTabContacts(true);
        ((IAlaska)getApplication()).confirmSetupComplete();
    }

    public void onClickInviteByPin(View view) {
        InviteUtil.startContactPinInvite(this);
    }

    public void onClickInviteBySMS(View view) {
        InviteUtil.getInstance(getApplicationContext()).startSmsInvite(this);
    }

    public void onClickInviteByEmail(View view) {
        InviteUtil.getInstance(getApplicationContext()).startEmailInvite(this);
    }

    public void onClickInviteByBarcode(View view) {
        InviteUtil.startContactScanInvite(this, 0);
    }

    public void onClickEmail(View view) {
    }

    public void onClickSwitch(View view) {
        Alaska.getBbmdsModel().send(BbmdsModel.Msg.setupDeviceSwitch(""));
    }

    private void onClickRetry(View view) {
        Alaska.getBbmdsModel().clearSetupErrors();
    }

    public void onClickReportProblem(View view) {
        startActivity(new Intent(this, ReportProblemActivity.class));
    }

    /**
     * Sends a rename only when the field has no error, the name is non-null and it differs from
     * the stored display name, so an invalid or unchanged name never reaches the model.
     */
    private void updateProfileName(EditText et, String newUsername) {
        // we don't want to try to update the username if there's an error
        // and we don't want to update if the username hasn't changed
        if (et.getError() == null && newUsername != null && !newUsername.equals(Alaska.getBbmdsModel().getMyUser().displayName)) {
            Alaska.getBbmdsModel().changeUsername(newUsername);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Every show* method swaps layouts through here, so the report-problem check is applied
        // again to each new layout.
        super.setContentView(layoutResID);

        // Show the report problem button if the layout has one and the
        // crash reporting library is available.
        View reportProblemButton = findViewById(R.id.report_problem_btn);
        // The button is made visible only when the layout contains it and the wrapper reports its
        // library available; otherwise it keeps the layout's own visibility.
        if(reportProblemButton != null &&
           CrittercismWrapper.getInstance().isLibraryAvailable()){
            reportProblemButton.setVisibility(View.VISIBLE);
        }
    }

    private void showLoading() {
        setTitle(R.string.setup_loading_title);
        setContentView(R.layout.setup_loading);
    }

    private void showInProgress() {
        setTitle(R.string.setup_progress_title);
        setContentView(R.layout.setup_in_progress);
    }

    private void showDeviceSwitch() {
        setTitle(R.string.device_switch_title);
        setContentView(R.layout.setup_device_switch);
        final TextView bbidTextView = (TextView) findViewById(R.id.setup_device_switch_bbid);

        // The bottom bar is shown by each screen that uses the shared left and right buttons.
        findViewById(R.id.setup_bottom).setVisibility(View.VISIBLE);

        Button leftButton = (Button) findViewById(R.id.setup_bottom_left);
        leftButton.setText(R.string.device_switch_left_button_text);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickExit(v);
            }
        });

        Button rightButton = (Button) findViewById(R.id.setup_bottom_right);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(R.string.device_switch_right_button_text);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSwitch(v);
            }
        });

        // Disposing first stops the old monitor from writing into views of the layout that was
        // just replaced.
        if (mScreenMonitor != null) {
            mScreenMonitor.dispose();
        }
        mScreenMonitor = new ObservableMonitor() {

            @Override
            protected void run() {
                // bbidTextView is captured from this layout, so the monitor updates the text view
                // on screen at the time it was created.
                bbidTextView.setText(mAlaska.getBbidCredentials().bbid);
            }

        };
        mScreenMonitor.activate();
    }

    private void showUpgrade() {
        setTitle(getString(R.string.upgrade_title));
        setContentView(R.layout.setup_device_upgrade);

        findViewById(R.id.setup_bottom).setVisibility(View.VISIBLE);

        Button leftButton = (Button) findViewById(R.id.setup_bottom_left);
        leftButton.setText(R.string.device_switch_left_button_text);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickExit(v);
            }
        });

        Button rightButton = (Button) findViewById(R.id.setup_bottom_right);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(R.string.device_upgrade_right_button_text);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickDownload(v);
            }
        });
    }

    /**
     * Sets the step so a later STATE_COMPLETE redraws this screen; the display-name field, avatar
     * and PIN are kept filled by the monitor created below.
     */
    private void showComplete() {
        mCurrentCompleteStep = SetupCompleteStep.Complete;
        setTitle(R.string.complete_title);
        setContentView(R.layout.setup_complete);

        // If setup complete page clicking outside hide the keyboard
        View root = findViewById(R.id.setup_initial_layout);
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hide the keyboard
                Util.hideKeyboard(SetupActivity.this);
                // Returning false leaves the touch unconsumed, so views under the root still get
                // it after the keyboard is hidden.
                return false;
            }
        });

        final ObservingAvatarImageView avatar = (ObservingAvatarImageView) findViewById(R.id.complete_user_avatar);
        avatar.setObservableUser(new ComputedValue<User>() {
            @Override
            protected User compute() {
                return Alaska.getBbmdsModel().getMyUser();
            }
        });

        if (mScreenMonitor != null) {
            mScreenMonitor.dispose();
        }

        final Optional<InlineImageEditText> displayName =
            Optional.<InlineImageEditText>fromNullable(
                (InlineImageEditText) findViewById(R.id.complete_user_displayName));
        if (displayName.isPresent()) {
            InlineImageEditText et = displayName.get();
            et.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable edt) {
                    Button leftButton = (Button) findViewById(R.id.setup_bottom_left);
                    if (leftButton != null) {
                        String username = edt.toString();
                        // Keeps the continue button disabled while the name is empty, for example
                        // after the user deletes every character.
                        leftButton.setEnabled(username.length() > 0);
                    }
                }

                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                }

                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                }
            });
            et.setOnFocusChangeListener(this.mOnEditDisplayNameFocusChange);

            // Caps the display name at 64 characters.
            StringLimiterTextWatcher.addTextWatcher(et, 64);
        }

        mScreenMonitor = new ObservableMonitor() {
            // Prevents later runs from overwriting what the user typed: the name is written into
            // the field once, and only when the profile's existence is no longer MAYBE.
            boolean setUsername = false;
            @Override
            protected void run() {
                if (!setUsername) {
                    final User profile = Alaska.getBbmdsModel().getMyUser();
                    if (displayName.isPresent() && profile.exists != Existence.MAYBE) {
                        InlineImageEditText et = displayName.get();
                        et.setText(profile.displayName);
                        setUsername = true;
                    }
                }

                Optional<TextView> pin = Optional.<TextView>fromNullable((TextView) findViewById(R.id.complete_user_pin));
                if (pin.isPresent()) {
                    TextView tv = pin.get();
                    // Upper-casing with Locale.US avoids locale-specific case rules, such as the
                    // Turkish dotted and dotless i, changing the PIN's letters.
                    tv.setText(BbmdsUtil.getUserPin(Alaska.getBbmdsModel().getMyUser()).toUpperCase(Locale.US));
                }
            }
        };
        mScreenMonitor.activate();

        TextView learnMore = (TextView) findViewById(R.id.learn_more_btn);
        // OR-ing with the current flags adds underlining without dropping flags already set on the
        // text view.
        learnMore.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG | learnMore.getPaintFlags());
        learnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCompleteLearnMore(v);
            }
        });

        findViewById(R.id.setup_bottom).setVisibility(View.VISIBLE);

        Button leftButton = (Button) findViewById(R.id.setup_bottom_left);
        // The left bottom button is used here as Continue and labelled with the
        // complete_right_button_text string.
        leftButton.setText(R.string.complete_right_button_text);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCompleteContinue(v);
            }
        });
    }

    /**
     * Checks and saves the display name when the field loses focus, and restores the normal look
     * and keyboard when it gains focus.
     */
    private final View.OnFocusChangeListener mOnEditDisplayNameFocusChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(final View v, final boolean hasFocus) {
            if (!hasFocus) {
                // Show notification if the user name not valid
                EditText et = (EditText)v;
                final String displayName = et.getText().toString();
                // Illegal codes are first replaced; the second check sets an error only if the
                // replaced text still contains illegal characters, and that error then stops
                // updateProfileName from sending it.
                if (ProfileActivity.containsIllegals(displayName)) {
                    et.setText(InlineImageUtil.getInstance(SetupActivity.this).replaceInvalidCodes(displayName));
                }

                if (ProfileActivity.containsIllegals(et.getText().toString())) {
                    et.setError(getResources().getString(R.string.invalid_characters_message));
                    Util.showDefaultToast(SetupActivity.this, getString(R.string.invalid_characters_message));
                } else {
                    et.setError(null);
                }

                // If username has changed then broadcast the change to be saved in bbmds
                String newName = et.getText().toString();
                // An empty name gets the error background but no error text, so
                // updateProfileName's own equality and error checks decide whether it is sent.
                et.setBackgroundResource((newName.isEmpty()) ? R.drawable.edit_text_error : R.drawable.edit_text);
                // Setting a background resource can replace the view's padding with the
                // drawable's, so the padding is applied again after each background change.
                et.setPadding(5, 5, 5, 5);

                updateProfileName(et, newName);
            } else {
                ((EditText)v).setBackgroundResource(R.drawable.edit_text);
                ((EditText)v).setPadding(5, 5, 5, 5);
                Util.showKeyboard(SetupActivity.this);
            }
        }
    };

    /**
     * Fills the error layout's title and description from the error kind. The Retry button starts
     * hidden and is shown only for FileNotValid and EmailNotValid; a null error gets the general
     * title and an empty description.
     */
    private void showError(SetupStateError setupStateError) {
        setTitle(getString(R.string.upgrade_title));
        setContentView(R.layout.setup_error);

        String errorTitle;
        // Starts empty so cases that set no description, such as RestartRequired, clear the
        // description text.
        String errorDescription = "";

        TextView errorTextView = (TextView) findViewById(R.id.setup_error_title);
        TextView errorDescriptionTextView = (TextView) findViewById(R.id.setup_error_description);

        findViewById(R.id.setup_bottom).setVisibility(View.VISIBLE);

        Button leftButton = (Button) findViewById(R.id.setup_bottom_left);
        leftButton.setText(R.string.device_switch_left_button_text);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickExit(v);
            }
        });

        Button rightButton = (Button) findViewById(R.id.setup_bottom_right);
        rightButton.setVisibility(View.GONE);
        rightButton.setText(R.string.device_error_right_button_text);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRetry(v);
            }
        });

        if (setupStateError == null) {
            errorTitle = getString(R.string.general_error_title);
        } else {
            switch (setupStateError) {
                case FileNotValid:
                    errorTitle = getString(R.string.setup_error_invalid_data);
                    errorDescription = getString(R.string.setup_error_invalid_data_message);
                    rightButton.setVisibility(View.VISIBLE);
                    break;
                case EmailNotValid:
                    errorTitle = getString(R.string.setup_error_invalid_email);
                    errorDescription = getString(R.string.setup_error_invalid_email_message);
                    rightButton.setVisibility(View.VISIBLE);
                    break;
                case TemporaryServerError:
                    errorTitle = getString(R.string.setup_error_temporary_server);
                    errorDescription = getString(R.string.setup_error_temporary_server_message);
                    break;
                case VerifyDeviceTime:
                    errorTitle = getString(R.string.setup_error_verify_device_time);
                    errorDescription = getString(R.string.setup_error_verify_device_time_message);
                    break;
                case NoBlackBerryData:
                    errorTitle = getString(R.string.setup_error_no_ibm_data);
                    errorDescription = getString(R.string.setup_error_no_ibm_data_message);
                    break;
                case BbidMismatch:
                    errorTitle = getString(R.string.setup_error_bbid_mismatch);
                    errorDescription = getString(R.string.setup_error_bbid_mismatch_message);
                    break;
                case PermanentServerError:
                    errorTitle = getString(R.string.setup_error_temporary_server);
                    errorDescription = getString(R.string.setup_error_temporary_server_message);
                    break;
                case NoConnection:
                    errorTitle = getString(R.string.setup_error_no_connection);
                    errorDescription = getString(R.string.setup_error_no_connection_message);
                    break;
                case AttemptingReconnect:
                    errorTitle = getString(R.string.setup_error_reconnection);
                    // Some cases also override the activity title that was set at the top of this
                    // method.
                    setTitle(getString(R.string.upgrade_top_title));
                    break;
                case RestartRequired:
                    errorTitle = getString(R.string.general_error_title);
                    break;
                case Disabled:
                    errorTitle = getString(R.string.setup_error_expired);
                    errorDescription = getString(R.string.setup_error_expired_message);
                    setTitle(getString(R.string.upgrade_top_title));
                    break;

                case BbidAuthError:

                  setTitle(getString(R.string.upgrade_title));
                  errorTitle = getString(R.string.setup_error_incompatible_os_version);
                  break;
                case BbidGenericError:

                  setTitle(getString(R.string.upgrade_title));
                  errorTitle = getString(R.string.setup_error_incompatible_os_version);
                  break;
                case BbidUserNoLongerValid:

                  setTitle(getString(R.string.upgrade_title));
                  errorTitle = getString(R.string.setup_error_incompatible_os_version);
                  break;
                case InvalidSetupState:
                    errorTitle = getString(R.string.general_error_title);
                    setTitle(getString(R.string.upgrade_top_title));
                    break;
                default:
                  // Any error kind not listed falls back to the general title and is logged by
                  // name.
                  Ln.i("Default Error title used for error  %s", setupStateError.name());
                  errorTitle = getString(R.string.general_error_title);
                  break;
            }
        }
        errorTextView.setText(errorTitle);
        errorDescriptionTextView.setText(errorDescription);
    }

    /**
     * Sets the step to ForAll; Skip moves on to the Invite step.
     */
    private void showForAll() {
        mCurrentCompleteStep = SetupCompleteStep.ForAll;
        setTitle(R.string.loading_for_all_title);
        setContentView(R.layout.setup_for_all);

        findViewById(R.id.setup_bottom).setVisibility(View.VISIBLE);

        Button leftButton = (Button) findViewById(R.id.setup_bottom_left);
        leftButton.setText(R.string.skip_btn_text);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickForAllSkip(v);
            }
        });
    }

    /**
     * Sets the step to Invite and keeps the avatar and display name filled; Done sets contacts as
     * the startup tab and confirms setup as complete.
     */
    private void showInvite() {
        mCurrentCompleteStep = SetupCompleteStep.Invite;
        setTitle(R.string.invite_friends_title);
        setContentView(R.layout.setup_invite);

        final ObservingAvatarImageView avatar = (ObservingAvatarImageView) findViewById(R.id.complete_user_avatar);
        avatar.setObservableUser(new ComputedValue<User>() {
            @Override
            protected User compute() {
                return Alaska.getBbmdsModel().getMyUser();
            }
        });

        if (mScreenMonitor != null) {
            mScreenMonitor.dispose();
        }

        mScreenMonitor = new ObservableMonitor() {
            @Override
            protected void run() {
                // Looked up on each run instead of captured once, so a layout without this view is
                // skipped.
                Optional<InlineImageTextView> displayName = Optional.fromNullable((InlineImageTextView) findViewById(R.id.complete_user_displayName));
                if (displayName.isPresent()) {
                    InlineImageTextView tv = displayName.get();
                    tv.setText(Alaska.getBbmdsModel().getMyUser().displayName);
                }
            }
        };
        mScreenMonitor.activate();

        findViewById(R.id.setup_bottom).setVisibility(View.VISIBLE);

        Button leftButton = (Button) findViewById(R.id.setup_bottom_left);
        leftButton.setText(R.string.done_btn_text);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickInviteContinue(v);
            }
        });
    }
}
