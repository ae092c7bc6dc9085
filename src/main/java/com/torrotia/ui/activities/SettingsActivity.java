/*
 * Builds a settings screen that loads stored values into switches and spinners and writes each
 * change back to the app's default SharedPreferences. Location and chat-history settings are the
 * exception: they are read from and written to the shared model instead. onCreate wires all
 * controls once. Two monitors are activated in onResume and disposed in onPause; while active they
 * keep the account id label and the location and history switches in step with the model. The
 * notification-sound spinner is backed by a title-to-URI map built from the device's notification
 * ringtones. Clearing history sends a model message and then shows a progress dialog that closes
 * after a fixed delay.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.IAlaska;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.Settings;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.core.IBbidEditScreenResultListener;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.observers.SingleshotMonitor;
import com.torrotia.ui.BBSpinnerAdapter;
import com.torrotia.ui.FooterActionBar;
import com.torrotia.ui.dialogs.BBInfoDialog;
import com.torrotia.util.Existence;
import com.torrotia.util.Util;
import com.lanraria.WatchedActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * This activity allows users to edit their BBM account, some privacy settings,
 * as well as other options
 */
public class SettingsActivity extends WatchedActivity {

    /**
     * Fetched once when the activity is constructed. The location and history switches, the
     * clear-history enablement and the clear message all go through this same model object.
     */
    private final BbmdsModel mModel = Alaska.getBbmdsModel();

    private SharedPreferences mSharedPrefs;

    private TextView mEditBBIdLabel;
    private Button mClearChatHistory;

    private Button mReportProblemButton;

    private Switch mAddContactOnTap;
    private Switch mSecurityQuestionInvite;
    private Switch mVibrateEnabled;
    private Switch mStickyNotification;
    private TextView mStickyNotificationWarning;
    private Switch mNotificationsEnabled;
    private Switch mShowLocation;
    private Switch mShowMusicUpdates;
    private Switch mKeepChatHistory;
    private Switch mShowActionBarWithKeyboard;

    private Spinner mContactsLayoutSpinner;
    private BBSpinnerAdapter mContactsSpinnerAdapter;

    private Spinner mBasicNotificationsSpinner;
    private BBSpinnerAdapter mBasicNotificationAdapter;

    private Spinner mLedNotificationSpinner;
    private BBSpinnerAdapter mLedNotificationAdapter;
    /**
     * Maps each displayed sound title to the URI string stored for it. Insertion order is spinner
     * order, so a spinner position equals the title's index in keySet(). A repeated title keeps
     * its first position and takes the later URI.
     */
    private LinkedHashMap<String, String> mSounds;


    /**
     * Sets the label to the account id from the app's credentials, with surrounding whitespace
     * trimmed. It is activated in onResume and disposed in onPause, so it only touches the label
     * while the screen is in the foreground.
     */
    private final ObservableMonitor mMonitor = new ObservableMonitor() {
        @Override
        protected void run() {
            String bbId = Alaska.getInstance().getBbidCredentials().bbid.trim();
            mEditBBIdLabel.setText(bbId);
        }
    };

    /**
     * Copies the model's location and history values into the switches when activated and whenever
     * they change, and returns true once both values exist in the model. A changed value fires those
     * switches' listeners, so they must cope with being driven from here.
     */
    private final SingleshotMonitor mSettingsMonitor = new SingleshotMonitor() {
        @Override
        protected boolean runUntilTrue() {
            boolean keepChatHistory = mModel.getKeepChatHistory();
            boolean showLocation = mModel.getShowLocation();

            mShowLocation.setChecked(showLocation);

            mKeepChatHistory.setChecked(keepChatHistory);
            // The clear button is usable only when history is kept and at least one visible
            // conversation exists. For example, history kept with zero conversations gives a
            // disabled button in light grey.
            mClearChatHistory.setEnabled(keepChatHistory && mModel.getVisibleConversationList().get().size() > 0);
            mClearChatHistory.setTextColor(keepChatHistory && mModel.getVisibleConversationList().get().size() > 0 ?
                    getResources().getColor(R.color.bbc_red) : getResources().getColor(R.color.bbc_light_grey));

            // Both the keepChatHistory global and the user record must report Existence.YES. Until
            // then this keeps returning false, and the switches keep being refreshed from whatever
            // values the model reports.
            return mModel.getGlobal("keepChatHistory").exists == Existence.YES && mModel.getMyUser().exists == Existence.YES;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bbactivity_settings);

        Ln.lc("onCreate", SettingsActivity.class);

        // The listeners and all three editPreference overloads depend on this being set before any
        // control can fire.
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        mClearChatHistory = (Button) findViewById(R.id.chat_history_clear_button);

        mReportProblemButton = (Button) findViewById(R.id.legal_report_problem);

        mReportProblemButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SettingsActivity.this.startActivity(new Intent(SettingsActivity.this, ReportProblemActivity.class));
            }
        });

        mContactsLayoutSpinner = (Spinner) findViewById(R.id.contacts_layout_spinner);
        mEditBBIdLabel = (TextView) findViewById(R.id.edit_bbid_label);

        String[] valuesArray = getResources().getStringArray(R.array.layout_array);
        ArrayList<String> items = new ArrayList<String>(Arrays.asList(valuesArray));
        mContactsSpinnerAdapter = new BBSpinnerAdapter(this, getString(R.string.contacts_layout), items);
        mContactsLayoutSpinner.setAdapter(mContactsSpinnerAdapter);
        BBSpinnerAdapter.OnSpinnerItemSelectedListener listener =
                new BBSpinnerAdapter.OnSpinnerItemSelectedListener(
                        mContactsSpinnerAdapter,
                        new BBSpinnerAdapter.OnSpinnerItemClickListener() {
                            @Override
                            public void onSpinnerItemClicked(AdapterView<?> parent, View view, int position, long id) {
                                // Position 0 stores grid = true and position 1 stores false.
                                // Because the test is on parity, any even position counts as grid.
                                editPreference("contacts_layout_grid", position % 2 == 0);
                            }
                        }
                );
        mContactsLayoutSpinner.setOnItemSelectedListener(listener);
        // Reverses the mapping above: a stored true, which is also the default, selects 0 and
        // false selects 1.
        mContactsLayoutSpinner.setSelection(mSharedPrefs.getBoolean("contacts_layout_grid", true)?0:1);
        
        // Must run before the sound adapter is built, because it fills mSounds. It returns the
        // spinner index of the currently saved sound URI.
        int index = buildSoundList();
        mBasicNotificationAdapter = new BBSpinnerAdapter(this, getString(R.string.settings_basic_notification_label), new ArrayList<String>(mSounds.keySet()));
        mBasicNotificationsSpinner = (Spinner) findViewById(R.id.basic_spinner);
        mBasicNotificationsSpinner.setAdapter(mBasicNotificationAdapter);
        BBSpinnerAdapter.OnSpinnerItemSelectedListener soundListener =
                new BBSpinnerAdapter.OnSpinnerItemSelectedListener(
                        mBasicNotificationAdapter,
                        new BBSpinnerAdapter.OnSpinnerItemClickListener() {
                            @Override
                            public void onSpinnerItemClicked(AdapterView<?> parent, View view, int position, long id) {
                                // Looks up the URI by its displayed title. The final "off" entry
                                // stores an empty string.
                                editPreference("notification_sound_uri", mSounds.get(mBasicNotificationAdapter.getItem(position)));
                            }
                        }
                );
        mBasicNotificationsSpinner.setOnItemSelectedListener(soundListener);
        mBasicNotificationsSpinner.setSelection(index);

        String[] ledValuesArray = getResources().getStringArray(R.array.led_colour_array);
        ArrayList<String> ledItems = new ArrayList<String>(Arrays.asList(ledValuesArray));
        mLedNotificationAdapter = new BBSpinnerAdapter(this, getString(R.string.settings_led_notification_label), ledItems);
        mLedNotificationSpinner = (Spinner) findViewById(R.id.led_spinner);
        mLedNotificationSpinner.setAdapter(mLedNotificationAdapter);
        BBSpinnerAdapter.OnSpinnerItemSelectedListener ledListener =
                new BBSpinnerAdapter.OnSpinnerItemSelectedListener(
                        mLedNotificationAdapter,
                        new BBSpinnerAdapter.OnSpinnerItemClickListener() {
                            @Override
                            public void onSpinnerItemClicked(AdapterView<?> parent, View view, int position, long id) {
                                // The raw position is what gets stored. The restore below reads it
                                // back as an index with default 0, so the order of
                                // led_colour_array defines the meaning of the stored numbers.
                                editPreference("notification_led_colour", position);
                            }
                        });
        mLedNotificationSpinner.setOnItemSelectedListener(ledListener);
        mLedNotificationSpinner.setSelection(mSharedPrefs.getInt("notification_led_colour", 0));

        mStickyNotificationWarning = (TextView) findViewById(R.id.sticky_notification_warning_label);

        // Must come after both notification spinners and the sticky warning label are assigned.
        // updateNotificationOptionsState and showStickyWarning use those views during setup.
        initSettingsSwitches();

        ActionBar ab = getActionBar();
        //Inflate the Custom action bar
        ab.setCustomView(R.layout.bbactivity_header_edittext);
        TextView titleView = (TextView) ab.getCustomView().findViewById(R.id.bbactivity_header_title);
        titleView.setText(getResources().getString(R.string.settings_page_title));
        // Passing only DISPLAY_SHOW_CUSTOM replaces every other display option, so the action bar
        // shows just the inflated custom header.
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        FooterActionBar footerActionBar = (FooterActionBar) findViewById(R.id.settings_action_bar);
        footerActionBar.setOverflowEnabled(false);
        // Only the back action does anything, and it finishes the screen. Overflow is disabled and
        // other actions are ignored.
        footerActionBar.setFooterActionBarListener(new FooterActionBar.FooterActionBarListener() {
            public void onOverflowAction() {
            }

            public void onBackAction() {
                SettingsActivity.this.finish();
            }

            public void onAction(int action) {
            }
        });

        initVersionName();
    }

    /**
     * Get the version name from the package info and set
     */
    private void initVersionName() {
        // If the lookup throws, "unknown" is shown. If it returns null, the layout's own text is
        // left unchanged.
        String versionName = "unknown";
        try {
            versionName = Alaska.getInstance().getVersionName();
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        if (versionName != null) {
            TextView version = (TextView) findViewById(R.id.legal_version_info);
            version.setText(versionName);
        }

    }



    private void initSettingsSwitches() {
        mAddContactOnTap = (Switch)findViewById(R.id.add_tap_switch);
        // On devices without NFC the switch is hidden and no listener is attached, so the stored
        // add_contact_on_tap value is never changed here.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)){
            // Each switch is set before its listener is attached, so loading the stored value does
            // not write it straight back.
            mAddContactOnTap.setChecked(mSharedPrefs.getBoolean("add_contact_on_tap", true));
            mAddContactOnTap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Ln.gesture("AddContactOnTap onCheckedChanged", SettingsActivity.class);
                    editPreference("add_contact_on_tap", isChecked);
                }
            });
        } else {
            mAddContactOnTap.setVisibility(View.GONE);
        }

        mSecurityQuestionInvite = (Switch)findViewById(R.id.sec_question_switch);
        mSecurityQuestionInvite.setChecked(mSharedPrefs.getBoolean("security_question_invite", false));
        mSecurityQuestionInvite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Ln.gesture("security question invite onCheckedChanged", SettingsActivity.class);
                editPreference("security_question_invite", isChecked);
            }
        });

        mVibrateEnabled = (Switch)findViewById(R.id.vibrate_enabled_switch);
        mVibrateEnabled.setChecked(mSharedPrefs.getBoolean("notification_vibrate_enabled",false));
        mVibrateEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Ln.gesture("vibrate enabled onCheckedChanged", SettingsActivity.class);
                editPreference("notification_vibrate_enabled", isChecked);
            }
        });
        // Sticky notification defaults to on; a warning is shown while it is off
        mStickyNotification = (Switch)findViewById(R.id.sticky_notification_switch);
        mStickyNotification.setChecked(mSharedPrefs.getBoolean("sticky_notification", true));
        // Sets the warning's visibility from the loaded value, because the listener attached below
        // does not run for this initial state.
        showStickyWarning(mStickyNotification.isChecked());
        mStickyNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Ln.gesture("sticky notification onCheckedChanged", SettingsActivity.class);
                editPreference("sticky_notification", isChecked);
                showStickyWarning(isChecked);
            }
        });

        mNotificationsEnabled = (Switch)findViewById(R.id.notifications_switch);
        mNotificationsEnabled.setChecked(mSharedPrefs.getBoolean("notifications_enabled", true));
        // Turning notifications off disables the sound spinner, the LED spinner and the vibrate
        // switch. The sticky and music switches stay usable.
        updateNotificationOptionsState(mNotificationsEnabled.isChecked());
        mNotificationsEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Ln.gesture("notifications enabled onCheckedChanged", SettingsActivity.class);
                editPreference("notifications_enabled", isChecked);
                updateNotificationOptionsState(isChecked);
            }
        });

        mShowLocation = (Switch)findViewById(R.id.show_location_switch);
        mShowLocation.setChecked(mModel.getShowLocation());
        mShowLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes to the model rather than to preferences. The settings monitor later
                // copies the model value back into this switch.
                mModel.setShowLocation(isChecked, SettingsActivity.this);
            }
        });

        mShowMusicUpdates = (Switch)findViewById(R.id.show_music_updates_switch);
        mShowMusicUpdates.setChecked(mSharedPrefs.getBoolean("notification_show_music_updates", true));
        mShowMusicUpdates.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Ln.gesture("show music update onCheckedChanged", SettingsActivity.class);
                editPreference("notification_show_music_updates", isChecked);
            }
        });

        mKeepChatHistory = (Switch)findViewById(R.id.keep_chat_history_switch);
        mKeepChatHistory.setChecked(mModel.getKeepChatHistory());
        mKeepChatHistory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a switch from off to on while the model still says off opens the warning,
                // and the model is updated only when Enable is pressed. When the monitor sets the
                // switch to true after the model is already true, neither branch runs, so nothing
                // is written twice.
                if (isChecked && !mModel.getKeepChatHistory()) {
                    // Show the warning only when enabling the option
                    final BBInfoDialog dlg = new BBInfoDialog(SettingsActivity.this);
                    dlg.setTitle(R.string.settings_chat_history_settings_label);
                    dlg.setFirstLineText(R.string.settings_keep_chat_history_warning);
                    dlg.setRightButtonText(R.string.dialog_enable);

                    dlg.setOnLeftButtonClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Unchecking the switch fires this same listener with false. That
                            // takes the else branch and calls setKeepChatHistory(false), which
                            // matches the model's current value.
                            mKeepChatHistory.setChecked(false);
                            dlg.dismiss();
                        }
                    });
                    dlg.setOnRightButtonClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            mModel.setKeepChatHistory(true);
                            dlg.dismiss();
                        }
                    });

                    dlg.show();
                } else if (!isChecked) {
                    // No warning when disabling the option
                    mModel.setKeepChatHistory(isChecked);
                }
            }
        });

        mShowActionBarWithKeyboard = (Switch)findViewById(R.id.show_actionbar_with_keyboard_switch);
        mShowActionBarWithKeyboard.setChecked(mSharedPrefs.getBoolean("show_action_bar_with_keyboard", true));
        mShowActionBarWithKeyboard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Ln.gesture("show action bar with keyboard onCheckedChanged", SettingsActivity.class);
                editPreference("show_action_bar_with_keyboard", isChecked);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ln.lc("onResume", SettingsActivity.class);

        // Activation lets each monitor refresh its views from the current model state as soon as
        // the screen returns.
        mSettingsMonitor.activate();
        mMonitor.activate();
    }

    @Override
    protected void onPause() {
        // Disposed before super.onPause so the monitors stop writing to views once the screen
        // leaves the foreground.
        mSettingsMonitor.dispose();
        mMonitor.dispose();

        Ln.lc("onPause", SettingsActivity.class);
        super.onPause();
    }

    /**
     * Click handler that receives the pressed view. It does nothing at all when chat history is
     * not being kept.
     */
    public void onDeleteChatHistoryClicked(View button) {
        boolean keepChatHistory = mModel.getKeepChatHistory();
        if (keepChatHistory) {
            final BBInfoDialog dlg = new BBInfoDialog(this);
            dlg.setTitle(R.string.settings_clear_chat_history_title);
            dlg.setFirstLineText(R.string.settings_clear_chat_history_warning);
            dlg.setRightButtonText(R.string.activity_conversation_menu_delete);
            dlg.setOnRightButtonClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The confirmation dialog is closed before the clear message is sent and the
                    // progress dialog opens.
                    dlg.dismiss();
                    mModel.send(BbmdsModel.Msg.clearMessageHistory());

                    // The progress dialog is time-based, not tied to a reply: it closes after 3000
                    // ms, and the "cleared" toast then appears whatever the model did.
                    timerDelayDismissDialog(3000, ProgressDialog.show(SettingsActivity.this, null, SettingsActivity.this.getResources().getString(R.string.settings_clearing_chat_history_progress)));
                }
            });
            dlg.show();
        }
    }

    /**
     * Opens the edit screen through the application object. The outcome is reported to
     * editBbidResultListener below.
     */
    public void onEditBlackberryIDClicked(View button) {
        ((IAlaska)getApplication()).openEditBbidScreen(editBbidResultListener);
    }

    public void onEditBlockedContactsClicked(View button) {
        startActivity(new Intent(this, BlockedContactsActivity.class));
    }

    /**
     * Only ERROR produces visible feedback, a toast. CANCELLED and SUCCESS are just logged.
     */
    IBbidEditScreenResultListener editBbidResultListener
            = new IBbidEditScreenResultListener() {
        public void onEditScreenFinished(EditScreenResult result) {
            switch (result) {
                case CANCELLED:
                    Ln.i("Edit bbid cancelled");
                    break;
                case ERROR:
                    Ln.i("Edit bbid error");
                    Util.showDefaultToast(SettingsActivity.this, getString(R.string.edit_bbid_failed_toast));
                    break;
                case SUCCESS:
                    Ln.i("Edit bbid success");
                    break;
            }
        }
    };
    
    /**
     * The Handler is bound to the looper of the calling thread, which here is the UI thread
     * running the click. Its Runnable therefore touches the dialog and shows the toast on that
     * thread after time milliseconds.
     */
    private void timerDelayDismissDialog(long time, final Dialog d) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // A screen turned or closed before the delay had the dialog's window removed at
                // its destroy, and dismissing it then would throw.
                if (d.getWindow().getDecorView().getWindowToken() != null) {
                    d.dismiss();
                }
                // The toast is shown even when the dialog was not dismissed because its window was
                // already gone.
                Util.showDefaultToast(SettingsActivity.this, getString(R.string.dialog_chat_history_cleared));
            }
        }, time);
    }

    // onClick handler for the Legal view
    public void onLegalClicked(View button) {
        startActivity(new Intent(this, LegalActivity.class));
    }

    /**
     * Each overload skips the write when preferences are not loaded or the key is null or empty.
     * apply() updates the in-memory values at once and writes to disk in the background.
     */
    private void editPreference(String key, boolean value) {
        if (mSharedPrefs != null && !TextUtils.isEmpty(key)) {
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }
    }

    private void editPreference(String key, int value) {
        if (mSharedPrefs != null && !TextUtils.isEmpty(key)) {
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putInt(key, value);
            editor.apply();
        }
    }

    private void editPreference(String key, String value) {
        if (mSharedPrefs != null && !TextUtils.isEmpty(key)) {
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }

    /**
     * Called both during setup and on every toggle of the notifications switch. It only changes
     * whether the controls are enabled, never their stored values.
     */
    private void updateNotificationOptionsState(boolean enabled) {
        mBasicNotificationsSpinner.setEnabled(enabled);
        mLedNotificationSpinner.setEnabled(enabled);
        mVibrateEnabled.setEnabled(enabled);

    }

    
    /**
     * Builds mSounds in this order: a default entry first, then each notification ringtone, then
     * an "off" entry whose URI is empty. It returns the index to select. For example, if the saved
     * URI matches the second ringtone, the default is at 0, ringtones sit at 1 and 2, and 2 is
     * returned. An empty saved URI selects the last index, and no match at all keeps 0.
     */
    private int buildSoundList(){
        mSounds = new LinkedHashMap<String, String>();
        String soundUri = Alaska.getSettings().soundNotificationUri();
        int selected = 0;
        mSounds.put(getResources().getString(R.string.settings_basic_notification_default), Settings.SOUND_URI);
        RingtoneManager manager = new RingtoneManager(this);
        manager.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor c = manager.getCursor();
        // With no cursor the list holds only the default and "off" entries.
        if(c != null){
            while(c.moveToNext()){
                String title = c.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                // Each ringtone's stored form is its base URI plus "/" plus its row id. The saved
                // value must have this exact form to be matched.
                String uri = c.getString(RingtoneManager.URI_COLUMN_INDEX)+"/"+c.getString(RingtoneManager.ID_COLUMN_INDEX);
                if(soundUri.equals(uri))
                    selected = mSounds.size();
                mSounds.put(title,uri);
            }
        }
        if(soundUri.equals(""))
            selected = mSounds.size();
        mSounds.put(getResources().getString(R.string.settings_basic_notification_off), "");
        
        return selected;
    }

    /**
     * The warning is visible exactly while sticky notifications are off.
     */
    private void showStickyWarning(boolean stickyEnabled) {
        if (stickyEnabled) {
            mStickyNotificationWarning.setVisibility(View.GONE);
        } else {
            mStickyNotificationWarning.setVisibility(View.VISIBLE);
        }
    }
}
