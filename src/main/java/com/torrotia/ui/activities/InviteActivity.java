/*
 * Collects invite recipients as PIN pills in a grid, optionally adds a security question, and
 * sends contact or group invites through InviteUtil. Typed input is uppercased and, when
 * InviteUtil.isValidPin accepts it, becomes a pill through the suggestion view or the keyboard's
 * done action; other non-empty input becomes a rejected entry that keeps sending disabled. The
 * static targetList, the illegal-entry counter and the spinner selection are shared by the
 * watchers, adapters and updateSendButtonState, which is rerun after each change to them. Pressing
 * send activates an ObservableMonitor that waits for the ignore list, offers to unblock ignored
 * PINs, validates the answer, sends and finishes. The footer's scan and tap-to-invite actions hand
 * off to other screens.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torrotia.Alaska;
import com.torrotia.AppModel;
import com.torrotia.Ln;
import com.torrotia.bbmds.Ignore;
import com.torrotia.bbmds.PinToUser;
import com.torrotia.bbmds.User;
import com.torrotia.invite.InviteUtil;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.observers.StateAwareList;
import com.torrotia.ui.ActionBarItem;
import com.torrotia.ui.FooterActionBar;
import com.torrotia.ui.HeaderButtonActionBar;
import com.torrotia.ui.SheetActivityLifeCycleListener;
import com.torrotia.ui.StringLimiterTextWatcher;
import com.torrotia.util.Existence;
import com.torrotia.util.Util;
import com.lanraria.WatchedActivity;
import com.google.zxing.client.android.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class InviteActivity extends WatchedActivity {

    private ScrollView mInviteScrollView;
    private TextView mGroupInviteMessage;
    private HeaderButtonActionBar mHeaderActionBar;
    private EditText mContactInviteMessage;
    private RelativeLayout mMessageContainer;
    private TextView mPinSuggestion;
    private EditText mInputText;
    private GridView mContactGrid;
    private FooterActionBar mFooterActionBar;
    private SharedPreferences mSharedPrefs;
    private EditText mSecurityCustomQuestion;
    private LinearLayout mSecurityCustomContainer;
    private EditText mSecurityCustomAnswer;
    private TextView mSecurityQuestionLabel;
    private Spinner mSecurityQuestionSpinner;
    private SecurityQuestionAdapter mSecurityQuestionAdapter;

    private String[] mSecurityTitleArray;
    private String[] mSecurityQuestionArray;

    /**
     * Read from the "group_invite" extra in onCreate; it picks the layout, the kind of message
     * view, the send call and whether the NFC footer action appears.
     */
    private Boolean mIsGroupInvite = false;
    private String mGroupUri;
    private String mGroupName = "";

    /**
     * Spinner position: 0 means no question, 5 reads the custom question field, and 1 to 4 use the
     * matching entry of mSecurityQuestionArray.
     */
    private int mSecurityQuestionSelection = 0;
    /**
     * Number of rejected (type -1) entries in targetList; any value above zero disables sending,
     * so every add and delete of such an entry must adjust it.
     */
    private int mNbrIllegalTargets = 0;
    /**
     * Static, so it is shared by all instances; onCreate and onBackPressed replace it with a fresh
     * list. Type 0 entries carry a PIN, and type -1 entries hold raw text that failed validation.
     */
    private static ArrayList<ContactTarget> targetList;
    private GridAdapter mGridAdapter;

    protected AppModel mModel = Alaska.getModel();
    final User user = mModel.getBbmds().getMyUser();

    /**
     * Reread from the model each time the send monitor runs, so this initial value matters only
     * until the first send.
     */
    private StateAwareList<Ignore> mIgnores = mModel.getBbmds().getIgnoreList();

    /**
     * The sheet life-cycle listener is registered in the constructor, so it is in place before any
     * life-cycle callback runs.
     */
    public InviteActivity() {
        addLifeCycleListener(new SheetActivityLifeCycleListener());
    }

    /**
     * Tapping a pill toggles it between its normal look and a selected look that shows its delete
     * control and whitens the name; the delete click itself is wired per row in
     * GridAdapter.getView.
     */
    private final AdapterView.OnItemClickListener mGridOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (view.isActivated()) {
                view.setActivated(false);
                ((LinearLayout)view.findViewById(R.id.contact_delete)).setVisibility(View.GONE);
                ((TextView)view.findViewById(R.id.contact_name)).setTextColor(getResources().getColor(R.color.buzz_grey));
            } else {
                view.setActivated(true);
                ((LinearLayout)view.findViewById(R.id.contact_delete)).setVisibility(View.VISIBLE);
                ((TextView)view.findViewById(R.id.contact_name)).setTextColor(getResources().getColor(R.color.white));
            }
        }
    };

    /**
     * Attached to the security-question spinner: hides the soft keyboard and clears focus from the
     * focused view. It returns false so the spinner still receives the touch and opens.
     */
    private final View.OnTouchListener mCloseKeyboardOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (getCurrentFocus() != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                getCurrentFocus().clearFocus();
            }
            return false;
        }
    };

    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            // Uppercasing with Locale.US makes the result independent of the device locale, so it
            // matches the uppercased PINs added elsewhere.
            String text = s.toString().toUpperCase(Locale.US);
            mPinSuggestion.setText(String.format(getResources().getString(R.string.contact_pin), text));
            // The pill is offered only for a valid PIN that is not already a target; typing an
            // existing PIN in any letter case hides it, which blocks duplicates on this path.
            mPinSuggestion.setVisibility(InviteUtil.isValidPin(text) && !isPinInTargetList(text) ? View.VISIBLE : View.GONE);
            // The invite message is hidden while the user is typing. It returns once the field is
            // empty, which also happens after each add clears the field.
            mMessageContainer.setVisibility(text.isEmpty() ? View.VISIBLE : View.GONE);
            mPinSuggestion.setActivated(mPinSuggestion.getVisibility() == View.VISIBLE? true : false);
        }
    };

    private final TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // Only the done action is handled. Returning false leaves the event unconsumed, so the
            // default IME handling still runs.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                EditText inputField = (EditText)view;
                String input = inputField.getText().toString().toUpperCase(Locale.US);

                // A valid PIN is added as a type 0 target without the duplicate check the pill
                // applies. Non-empty text that fails validation is kept as a type -1 entry and
                // counted, so it shows in red and must be deleted before sending. Empty input adds
                // nothing.
                if(InviteUtil.isValidPin(input)) {
                    String displayName = String.format(getResources().getString(R.string.contact_pin), input);
                    targetList.add(new ContactTarget(displayName, null, input, 0));

                } else if(!TextUtils.isEmpty(input)) {
                    targetList.add(new ContactTarget(input, null, null, -1));
                    mNbrIllegalTargets++;
                }

                // Clearing the field last fires mTextWatcher, which hides the pill and shows the
                // message container again.
                updateSendButtonState();
                mGridAdapter.notifyDataSetChanged();
                inputField.setText("");
            }
            return false;
        }
    };

    /**
     * Shared by the custom question and answer fields, so the send button follows whether they are
     * empty.
     */
    private final TextWatcher mSecurityQuestionTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            updateSendButtonState();
        }
    };

    /**
     * Runs once the send button activates it. While the ignore list is still pending it returns
     * without disposing the monitor. Otherwise it collects every type 0 PIN and finds which of
     * them map to an ignored user.
     */
    private final ObservableMonitor mMonitor = new ObservableMonitor() {
        @Override
        protected void run() {
            mIgnores = mModel.getBbmds().getIgnoreList();
            if (mIgnores.isPending()) {
                return;
            }

            boolean displayDialog = false;
            ArrayList<String> invitePins = new ArrayList<String>();
            ArrayList<String> blockedContactPins = new ArrayList<String>();
            ArrayList<String> blockedContactUris = new ArrayList<String>();

            if (!mIgnores.isPending()) {
                for (ContactTarget target : targetList) {
                    switch (target.getType()) {
                    case 0:
                        String invitePin = target.getTargetPin();
                        invitePins.add(invitePin);
                        // A PIN is looked up only when hasPinToUser does not report MAYBE. Each
                        // ignore entry whose uri equals the PIN's user uri records that PIN and
                        // uri.
                        if (mModel.getBbmds().hasPinToUser(invitePin) != Existence.MAYBE) {
                            PinToUser pinToUser = mModel.getBbmds().getPinToUser(invitePin);
                            for (int i = 0; i < mIgnores.size(); i++) {
                                if (mIgnores.get(i).uri.equals(pinToUser.userUri)) {
                                    blockedContactPins.add(pinToUser.pin);
                                    blockedContactUris.add(pinToUser.userUri);
                                    displayDialog = true;
                                }
                            }
                        }
                        break;
                    }
                }
            }
            // The monitor is disposed before the dialog is shown. After a cancel, pressing send
            // calls activate again and the whole check repeats.
            if (displayDialog) {
                mMonitor.dispose();
                // One blocked user gives the singular title and text, and two or more give the
                // plural ones. The message format receives every blocked PIN, each preceded by a
                // space; for example, two PINs P1 and P2 give " P1 P2".
                String title = blockedContactUris.size() > 1 ? getString(R.string.invite_ignored_pins_title)
                        : getString(R.string.invite_ignored_pin_title);
                String message = blockedContactUris.size() > 1 ? getString(R.string.invite_ignored_pins_text)
                        : getString(R.string.invite_ignored_pin_text);
                String pins = "";
                for (int i = 0; i < blockedContactPins.size(); i++) {
                    pins += " " + blockedContactPins.get(i);
                }
                AlertDialog dialog = new AlertDialog.Builder(InviteActivity.this).setTitle(title).setMessage(String.format(message, pins))
                        .setPositiveButton(R.string.unblock, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Unblocking runs before validation, so the contacts are unblocked
                                // even when the answer check then fails. On success every
                                // collected PIN, including the unblocked ones, is invited and the
                                // screen closes.
                                InviteUtil.unblockContacts(blockedContactUris);
                                if (validateInvitation()) {
                                    sendInvites(invitePins);
                                    finish();
                                }
                            }
                        }).setNegativeButton(R.string.cancel, null).create();
                    dialog.show();
            } else if (validateInvitation()) {
                mMonitor.dispose();
                sendInvites(invitePins);
                finish();
            }
        }
    };

    /**
     * Requires an answer of at least 3 characters whenever the chosen question text is non-empty,
     * and shows a centered toast otherwise. The question comes from the custom field at index 5
     * and from mSecurityQuestionArray at other indexes, including 0, so with no question chosen
     * the check applies only if that first entry has text. Example: index 2 with answer "ab"
     * fails, and "abc" passes.
     */
    private boolean validateInvitation() {
        boolean result = true;
        String securityQuestion;
        if (mSecurityQuestionSelection == 5)
            securityQuestion = mSecurityCustomQuestion.getText().toString();
        else
            securityQuestion = mSecurityQuestionArray[mSecurityQuestionSelection];
        String securityAnswer = mSecurityCustomAnswer == null ? "" : mSecurityCustomAnswer.getText().toString();
        if (securityQuestion.length() > 0 && securityAnswer.length() < 3) {
            Toast toast = Toast.makeText(this, getString(R.string.security_answer_many_characters, 3), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
            result = false;
        }
        return result;
    }

    /**
     * Selection 0 sends without a question. Any other selection sends the question and answer only
     * when the question text is non-empty, so a custom selection with an empty question sends
     * nothing before the caller finishes.
     */
    private void sendInvites(List<String> invitePins) {
        if (mSecurityQuestionSelection == 0) { // No security question
            if (mIsGroupInvite) {
                // Group invites carry the group uri and name, and contact invites carry the
                // current text of the editable message.
                InviteUtil.getInstance(getApplicationContext()).sendGroupInvites(mGroupUri, mGroupName, invitePins);
            } else {
                InviteUtil.getInstance(getApplicationContext()).sendContactInvites(mContactInviteMessage.getText().toString(), invitePins);
            }
        } else {
            String securityQuestion;
            if (mSecurityQuestionSelection == 5)
                securityQuestion = mSecurityCustomQuestion.getText().toString();
            else
                securityQuestion = mSecurityQuestionArray[mSecurityQuestionSelection];

            String securityAnswer = mSecurityCustomAnswer.getText().toString();
            if (securityQuestion.length() > 0) {
                if (mIsGroupInvite) {
                    InviteUtil.getInstance(getApplicationContext()).sendGroupInvites(mGroupUri, mGroupName, invitePins, securityQuestion, securityAnswer);
                } else {
                    InviteUtil.getInstance(getApplicationContext()).sendContactInvites(mContactInviteMessage.getText().toString(), invitePins,
                            securityQuestion, securityAnswer);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Ln.lc("onCreate", InviteActivity.class);

        // Extras are read before setContentView because the group flag picks the layout. A group
        // invite without a non-empty group uri goes to checkStateOrFinish, and when that call
        // returns true, onCreate stops before inflating anything.
        if (getIntent().getExtras() != null) {
            mIsGroupInvite = getIntent().getExtras().getBoolean("group_invite", false);
            if (mIsGroupInvite) {
                mGroupUri = getIntent().getStringExtra("group_uri");
                if (Util.checkStateOrFinish(this, mGroupUri != null && !mGroupUri.isEmpty(), "Group InviteActivity invoked without group uri")) {
                    return;
                }
                Ln.i("InviteActivity: isGroupInvite=" + mIsGroupInvite);
                mGroupName = getIntent().getStringExtra("group_name");
            }
        }

        setContentView(mIsGroupInvite ? R.layout.activity_group_invite : R.layout.activity_invite);

        // Send starts disabled until updateSendButtonState enables it. Pressing it only activates
        // mMonitor, which does the checks and the sending.
        mHeaderActionBar = new HeaderButtonActionBar(this, getResources().getString(R.string.compose_send), 
                getResources().getString(R.string.cancel_narrowbutton), getResources().getString(R.string.menu_invite));
        mHeaderActionBar.setPositiveButtonEnabled(false);
        mHeaderActionBar.setPositiveButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMonitor.activate();
            }
        });
        mHeaderActionBar.setNegativeButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The custom header bar replaces the standard action bar content.
        ActionBar ab = getActionBar();
        ab.setCustomView(mHeaderActionBar, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // In the group layout the message is read-only text holding a greeting built from the
        // group name. In the contact layout it is an editable field prefilled with the default
        // invite text and wrapped by StringLimiterTextWatcher with 136.
        if (mIsGroupInvite) {
            mGroupInviteMessage = (TextView) findViewById(R.id.invite_activity_message);
            mGroupInviteMessage.setText(InviteUtil.getInstance(getApplicationContext()).getGroupGreeting(mGroupName));
        }
        else {
            mContactInviteMessage = (EditText) findViewById(R.id.invite_activity_message);
            mContactInviteMessage.setText(R.string.invite_message);
            StringLimiterTextWatcher.addTextWatcher(mContactInviteMessage, 136);
        }

        mMessageContainer = (RelativeLayout)findViewById(R.id.invite_activity_message_container);

        mPinSuggestion = (TextView)findViewById(R.id.pin_pill);
        // mInputText is read only on click, after it is assigned below. The pill adds the typed
        // PIN as a type 0 target, and clearing the input then hides the pill again through
        // mTextWatcher.
        mPinSuggestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pinValue = mInputText.getText().toString().toUpperCase(Locale.US);
                String name = String.format(getResources().getString(R.string.contact_pin), pinValue);
                targetList.add(new ContactTarget(name, null, pinValue, 0));

                mInputText.setText("");
                updateSendButtonState();
                mGridAdapter.notifyDataSetChanged();
            }
        });

        mInputText = (EditText)findViewById(R.id.invite_activity_input);
        // Focus is requested 100 ms later through the view's message queue instead of during
        // onCreate.
        mInputText.postDelayed(new Runnable() {
            @Override
            public void run() {
                mInputText.requestFocus();
            }
        }, 100);
        mInputText.addTextChangedListener(mTextWatcher);
        mInputText.setOnEditorActionListener(mOnEditorActionListener);

        // The custom question and answer are wrapped by StringLimiterTextWatcher with 63 and 32.
        mSecurityQuestionSpinner = (Spinner)findViewById(R.id.invite_activity_questions_spinner);
        mSecurityCustomContainer = (LinearLayout)findViewById(R.id.invite_activity_custom_questions);
        mSecurityCustomQuestion = (EditText) findViewById(R.id.security_question);
        StringLimiterTextWatcher.addTextWatcher(mSecurityCustomQuestion, 63);
        mSecurityCustomAnswer = (EditText) findViewById(R.id.security_answer);
        StringLimiterTextWatcher.addTextWatcher(mSecurityCustomAnswer, 32);
        mSecurityQuestionLabel = (TextView)findViewById(R.id.invite_activity_custom_questions_question_label);

        mSecurityTitleArray = getResources().getStringArray(R.array.invite_security_question_titles);
        mSecurityQuestionArray = getResources().getStringArray(R.array.invite_security_question_array);
        // Both the spinner and the custom container depend on the "security_question_invite"
        // preference; with it off, neither is shown and updateSendButtonState ignores the question
        // state.
        mSecurityQuestionSpinner.setVisibility(mSharedPrefs.getBoolean("security_question_invite", false) ? View.VISIBLE : View.GONE);
        mSecurityCustomContainer.setVisibility(mSharedPrefs.getBoolean("security_question_invite", false) ? View.VISIBLE : View.GONE);

        mSecurityQuestionSpinner.setOnItemSelectedListener(mOnItemSelectedListener);
        // The adapter reads both string arrays, which is why they are loaded just above, before it
        // is created.
        mSecurityQuestionAdapter = new SecurityQuestionAdapter(getApplicationContext(), R.layout.invite_security_question_header);
        mSecurityQuestionSpinner.setAdapter(mSecurityQuestionAdapter);
        mSecurityQuestionSpinner.setOnTouchListener(mCloseKeyboardOnTouch);

        mSecurityCustomQuestion.addTextChangedListener(mSecurityQuestionTextWatcher);
        mSecurityCustomAnswer.addTextChangedListener(mSecurityQuestionTextWatcher);

        // Keep the scroll view from intercepting touch events
        mInviteScrollView = (ScrollView) findViewById(R.id.activity_invite_scrollview);
        mInviteScrollView.requestDisallowInterceptTouchEvent(true);
        // Deactivate the scroll view by default
        mInviteScrollView.setEnabled(false);
        mInviteScrollView.setActivated(false);

        mFooterActionBar = (FooterActionBar) this.findViewById(R.id.invite_footer);
        // The scan action (id 0) is always added, while tap-to-invite (id 1) is added only for
        // contact invites on devices that report the NFC feature. onAction matches on these ids.
        mFooterActionBar.addAction(new ActionBarItem(this, R.drawable.ic_qr_code_scan, R.string.menu_scan), 0);
        if (!mIsGroupInvite && getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            mFooterActionBar.addAction(new ActionBarItem(this, R.drawable.ic_nfc_scan, R.string.menu_tap_to_invite), 1);
        }

        mFooterActionBar.setBackActionAndOverflowEnabled(false);
        mFooterActionBar.setFooterActionBarListener(mFooterActionBarListener);

        // targetList is reset before the grid adapter is attached, because the adapter's count and
        // items read it directly.
        targetList = new ArrayList<ContactTarget>();
        mGridAdapter = new GridAdapter(this);
        mContactGrid = (GridView)findViewById(R.id.invite_activity_contact_grid);
        mContactGrid.setAdapter(mGridAdapter);
        mContactGrid.setOnItemClickListener(mGridOnItemClickListener);

        // A PIN passed in "extra_user_pin" is preloaded as a type 0 pill exactly as given, without
        // uppercasing or validation.
        if (getIntent().getExtras() != null && getIntent().getExtras().getString("extra_user_pin") != null) {
            String pin = getIntent().getExtras().getString("extra_user_pin");
            targetList.add(new ContactTarget(String.format(getResources().getString(R.string.contact_pin), pin), null, pin, 0));
            mGridAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        Ln.lc("onPause", InviteActivity.class);
        super.onPause();
    }

    private final FooterActionBar.FooterActionBarListener mFooterActionBarListener = new FooterActionBar.FooterActionBarListener() {

        @Override
        public void onOverflowAction() {
        }

        @Override
        public void onBackAction() {
        }

        // Scan uses request code RESULT_FIRST_USER for groups and 0 for contacts, and
        // onActivityResult tells the two responses apart by these codes. Tap-to-invite starts its
        // own activity and closes this one.
        @Override
        public void onAction(int id) {
            switch (id) {
            case 0:
                if (mIsGroupInvite) {
                    InviteUtil.getInstance(getApplicationContext()).startGroupScanInvite(InviteActivity.this, mGroupName, mGroupUri, Activity.RESULT_FIRST_USER);
                } else {
                    InviteUtil.startContactScanInvite(InviteActivity.this, 0);
                }
                break;
            case 1:
                Intent tapTopInviteIntent = new Intent(InviteActivity.this, TapToInviteActivity.class);
                startActivity(tapTopInviteIntent);
                finish();
                break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        // Only RESULT_OK results are handled; each goes to the matching InviteUtil handler, and
        // then the screen closes. Other results leave the screen open with its targets intact.
        if(resultCode == Activity.RESULT_OK && requestCode == 0) {
            InviteUtil.getInstance(getApplicationContext()).handleContactScanInviteResponse(data);
            finish();
        }
        else if(resultCode == Activity.RESULT_OK && requestCode == Activity.RESULT_FIRST_USER) {
            InviteUtil.getInstance(getApplicationContext()).handleGroupScanInviteResponse(data);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ln.lc("onResume", InviteActivity.class);
        // Hides the keyboard and recomputes the send state on every resume, so the button follows
        // the current preference value.
        Util.hideKeyboard(this, true);
        Ln.pm("close", "Invite");
        updateSendButtonState();
    }

    @Override
    public void onBackPressed() {
        // The static list is emptied before the default back handling, so no entries are left in
        // it after this screen.
        targetList = new ArrayList<ContactTarget>();
        super.onBackPressed();
    }

    /**
     * Enabled only with at least one target, no rejected entries and, when the preference is on, a
     * complete security setup: index 0 needs nothing, index 5 needs both custom fields non-empty,
     * and 1 to 4 need a non-empty answer. Example: with the preference on, index 3 and answer
     * "ab", the button is enabled, but validateInvitation later rejects the answer for being
     * shorter than 3.
     */
    private void updateSendButtonState(){
        boolean sequrityQuestionEnabled = mSharedPrefs.getBoolean("security_question_invite", false);
        mHeaderActionBar.setPositiveButtonEnabled(
                targetList.size() > 0 && mNbrIllegalTargets == 0 && (!sequrityQuestionEnabled || (sequrityQuestionEnabled && (
                mSecurityQuestionSelection == 0 || (mSecurityQuestionSelection == 5 && mSecurityCustomQuestion.length() > 0 && mSecurityCustomAnswer.length() > 0)
                || (mSecurityQuestionSelection > 0 && mSecurityQuestionSelection < 5 && mSecurityCustomAnswer.length() > 0))))
        );
    }

    /**
     * Visibility is decided by matching the adapter title against "None" and "Custom" ignoring
     * case, while the stored index used for sending is the raw position. The label shows the
     * question text at that same position.
     */
    private final AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            mSecurityQuestionSelection = position;
            mSecurityCustomContainer.setVisibility(mSecurityQuestionAdapter.getItem(position).equalsIgnoreCase("None") ? View.GONE : View.VISIBLE);
            mSecurityQuestionLabel.setText(mSecurityQuestionArray[position]);
            mSecurityQuestionLabel
                    .setVisibility(mSecurityQuestionAdapter.getItem(position).equalsIgnoreCase("None") ? View.GONE : View.VISIBLE);
            mSecurityCustomQuestion.setVisibility(mSecurityQuestionAdapter.getItem(position).equalsIgnoreCase("Custom") ? View.VISIBLE : View.GONE);
            updateSendButtonState();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Falling back to 0 treats an empty selection as no question.
            mSecurityQuestionSelection = 0;
            updateSendButtonState();
        }
    };

    /**
     * Serves items from mSecurityTitleArray instead of ArrayAdapter's own storage, so getCount and
     * getItem follow that array's length. The closed spinner shows only the title, and dropdown
     * rows show title, question and a mark on the current selection.
     */
    public class SecurityQuestionAdapter extends ArrayAdapter<String> implements ListAdapter {

        private final LayoutInflater inflater;

        public SecurityQuestionAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mSecurityTitleArray.length;
        }

        @Override
        public String getItem(int position) {
            return mSecurityTitleArray[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // A new row is inflated only when no recycled view is supplied; otherwise its holder
            // is taken from the tag.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.invite_security_question_header, parent, false);
                vh.question = (TextView) convertView.findViewById(R.id.question_header_question);
                vh.mark = (ImageView) convertView.findViewById(R.id.question_header_mark);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            String title = mSecurityTitleArray[position];
            vh.question.setText(title);

            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.invite_security_question_dialog_item, parent, false);
                vh.title = (TextView) convertView.findViewById(R.id.invite_activity_security_question_title);
                vh.question = (TextView) convertView.findViewById(R.id.invite_activity_security_question_question);
                vh.mark = (ImageView) convertView.findViewById(R.id.invite_activity_security_question_mark);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            String title = mSecurityTitleArray[position];
            String question = mSecurityQuestionArray[position];
            vh.title.setText(title);
            vh.question.setText(question);
            // The mark and activated state are set again for each row, so a recycled row does not
            // keep a stale selection.
            vh.mark.setVisibility(mSecurityQuestionSelection == position ? View.VISIBLE : View.INVISIBLE);
            convertView.setActivated(mSecurityQuestionSelection == position ? true : false);
            return convertView;
        }

        class ViewHolder {
            TextView title;
            TextView question;
            ImageView mark;
        }
    }

    /**
     * Compares against every target's PIN ignoring case; an empty pin returns false without
     * scanning.
     */
    private boolean isPinInTargetList(String pin){
        if (!pin.isEmpty()){
            Iterator<ContactTarget> i = targetList.iterator();
            while (i.hasNext()){
                ContactTarget target = i.next();
                // Illegal targets carry no PIN
                if (pin.equalsIgnoreCase(target.getTargetPin()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Renders targetList as pills: rejected entries get the rejected background and red text, and
     * the others get the normal look.
     */
    public class GridAdapter extends BaseAdapter implements ListAdapter {

        private final LayoutInflater inflater;

        public GridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return targetList.size();
        }

        @Override
        public ContactTarget getItem(int position) {
            return targetList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.contact_grid_item, parent, false);
                vh.root = (RelativeLayout)convertView.findViewById(R.id.contact_grid_item);
                vh.name = (TextView)convertView.findViewById(R.id.contact_name);
                vh.delete = (LinearLayout)convertView.findViewById(R.id.contact_delete);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder)convertView.getTag();
            }

            final ContactTarget target = getItem(position);

            vh.root.setBackgroundResource(target.getType() == -1? R.drawable.contact_grid_item_rejected : R.drawable.contact_grid_item_normal);
            vh.name.setText(target.getTargetName());
            vh.name.setTextColor(target.getType() == -1? getResources().getColor(R.color.red) : getResources().getColor(R.color.buzz_grey));

            final ViewHolder holder = vh;
            // The delete listener is bound again on each getView, so a recycled row always removes
            // the target it currently shows. Deleting resets the row's selected look, lowers the
            // illegal counter for a rejected entry, removes that target object and refreshes both
            // the button and the grid.
            vh.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((View)v.getParent()).setActivated(false);
                    holder.name.setTextColor(getResources().getColor(R.color.buzz_grey));
                    if (target.getType() == -1) mNbrIllegalTargets--;
                    targetList.remove(target);
                    updateSendButtonState();
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }

        class ViewHolder {
            RelativeLayout root;
            TextView name;
            LinearLayout delete;
        }
    }
}
