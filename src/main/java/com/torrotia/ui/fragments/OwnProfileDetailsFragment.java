/*
 * Lets the signed-in user view and edit their own profile: a mood text field, a location and time
 * zone block, their PIN with a copy button, and a status spinner. Two observable monitors push
 * model data into these views. Both are activated in onResume and disposed in onPause, so they
 * rely on the views that onCreateView looks up. Mood edits go back to the model through
 * handleMoodChange when the field loses focus or the fragment pauses. The spinner lists the
 * model's statuses plus a final entry that opens ChangeStatusActivity; any other pick is saved
 * under the "Status" preference and sent to the model as a list change.
 */
package com.torrotia.ui.fragments;

import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.Status;
import com.torrotia.bbmds.User;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.observers.StateAwareList;
import com.torrotia.ui.BBSpinnerAdapter;
import com.torrotia.ui.LocationTimezoneContainer;
import com.torrotia.ui.StringLimiterTextWatcher;
import com.torrotia.ui.activities.ChangeStatusActivity;
import com.torrotia.util.Util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OwnProfileDetailsFragment extends Fragment {

    /**
     * Global reference to BBMDS.
     */
    private final BbmdsModel mModel;

    /**
     * Callback a host registers through setOnStatusClickedListener; in this class only
     * mOnClickListener invokes it.
     */
    public interface OnStatusClickedListener {
        void onStatusChanged();
    }

    /**
     * Editable mood field.
     */
    private EditText mUserMood;

    /**
     * Status names shown in the status spinner
     */
    private final ArrayList<String> mStatusList;

    /**
     * Location time zone
     */
    private LocationTimezoneContainer mLocationContainer;

    /**
     * Spinner adapter
      */
    private BBSpinnerAdapter mStatusSpinnerAdapter;

    /**
     * spinner list item selection listener
        */
    private BBSpinnerAdapter.OnSpinnerItemSelectedListener mStatusListener;

    /**
     * Status spinner
     */
    private Spinner mStatusSpinner;

    private Animation mFadeAnimationHide;
    private Animation mFadeAnimationShow;
    private Animation mRotateAnimationLeft;
    private Animation mRotateAnimationRight;
    private AnimationSet mHideAndRotate;
    private AnimationSet mShowAndRotate;

    /**
     * Null until setOnStatusClickedListener is called, so every caller checks it before use.
     */
    private OnStatusClickedListener mOnStatusClickedListener;

    /**
     * Default shared preferences, fetched in onCreateView; the "Status" key holds the last chosen
     * spinner position.
     */
    private SharedPreferences mSharedPrefs;

    private ClipboardManager mClipboard;

    /**
     * The model and the status list are set at construction, so both exist before any lifecycle
     * callback or monitor run touches them.
     */
    public OwnProfileDetailsFragment() {
        mModel = Alaska.getBbmdsModel();
        mStatusList = new ArrayList<>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ln.lc("onCreate", OwnProfileDetailsFragment.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_own_profile_details, container, false);

        // Fetched only once, so later view recreations keep the same preferences object.
        if (mSharedPrefs == null) {
            mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        }

        Ln.lc("onCreateView", OwnProfileDetailsFragment.class);

        mUserMood = (EditText) view.findViewById(R.id.profile_mood);
        mUserMood.setOnFocusChangeListener(mOnFocusChange);
        mUserMood.setOnKeyListener(mOnKeyListener);
        mUserMood.setOnEditorActionListener(mOnEditorActionListener);
        // Attaches a watcher to the mood field with a limit of 160.
        StringLimiterTextWatcher.addTextWatcher(mUserMood, 160);

        // Inflate the spinner footer view and set its label
        LayoutInflater footerInflater = LayoutInflater.from(getActivity());
        View footer = footerInflater.inflate(R.layout.spinner_footer, null, false);
        TextView statusName = (TextView) footer.findViewById(R.id.textView1);
        statusName.setText(R.string.change_status_title);

        // Shows the model's PIN upper-cased after a "PIN:" prefix; the copy button puts the same
        // upper-cased value on the clipboard.
        TextView myLocalPin = (TextView) view.findViewById(R.id.currentUserPin);
        String pin = Alaska.getBbmdsModel().getMyPin();
        myLocalPin.setText("PIN:" + pin.toUpperCase());

        mClipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        Button copyPinButton = (Button) view.findViewById(R.id.copy_pin);
        copyPinButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Uses the pin captured when the view was created; it is not read from the model
                // again on each click.
                ClipData clip = ClipData.newPlainText("simple text", pin.toUpperCase());
                mClipboard.setPrimaryClip(clip);
                Util.showDefaultToast(getActivity(), getString(R.string.copy_clipboard));
            }
        });

        mLocationContainer = (LocationTimezoneContainer) view.findViewById(R.id.profile_location_container);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInputFromInputMethod(mUserMood.getWindowToken(), 0);

        // Fade-out and fade-in animations of 300 ms that keep their end state because of
        // setFillAfter.
        mFadeAnimationHide = new AlphaAnimation(1.0f, 0.0f);
        mFadeAnimationHide.setFillAfter(true);
        mFadeAnimationHide.setDuration(300);
        mFadeAnimationShow = new AlphaAnimation(0.0f, 1.0f);
        mFadeAnimationShow.setFillAfter(true);
        mFadeAnimationShow.setDuration(300);

        // Half turns that pivot on the centre of the animated view, from 0 to 180 degrees and
        // back.
        mRotateAnimationLeft = new RotateAnimation(0.0f, 180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimationLeft.setFillAfter(true);
        mRotateAnimationLeft.setDuration(300);
        mRotateAnimationRight = new RotateAnimation(180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimationRight.setFillAfter(true);
        mRotateAnimationRight.setDuration(300);

        // Sets built with true share one interpolator. Each pairs a fade with a rotation: hide
        // fades out while turning from 180 back to 0, and show fades in while turning from 0 to
        // 180.
        mHideAndRotate = new AnimationSet(true);
        mShowAndRotate = new AnimationSet(true);

        mHideAndRotate.addAnimation(mFadeAnimationHide);
        mHideAndRotate.addAnimation(mRotateAnimationRight);
        mHideAndRotate.setFillAfter(true);
        mHideAndRotate.setDuration(300);

        mShowAndRotate.addAnimation(mFadeAnimationShow);
        mShowAndRotate.addAnimation(mRotateAnimationLeft);
        mShowAndRotate.setFillAfter(true);
        mShowAndRotate.setDuration(300);

        mStatusSpinner = (Spinner) view.findViewById(R.id.profile_status_spinner);

        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {

        //This is also done in mOnFocusChange.onFocusChange; it is done explicitly here as well.
        handleMoodChange();

        // Disposing both monitors stops model changes from writing into the views while paused;
        // onResume activates them again.
        mMonitor.dispose();

        mStatusMonitor.dispose();

        Ln.lc("onPause", OwnProfileDetailsFragment.class);
        super.onPause();

    }

    @Override
    public void onResume() {
        mMonitor.activate();
        mStatusMonitor.activate();
        Ln.lc("onResume", OwnProfileDetailsFragment.class);

        if(mSharedPrefs != null) {

            // Restores the last saved spinner position, or 0 if none was saved; mStatusMonitor
            // applies it again each time it rebuilds the entries.
            int position = mSharedPrefs.getInt("Status",0);
            mStatusSpinner.setSelection(position);
        }
        super.onResume();

    }

    /**
     * Reads the signed-in user from the model on every call, so callers always see its current
     * values.
     */
    private User getProfileData() {
        return mModel.getMyUser();
    }

    /**
     * Observable monitoring object monitoring the user's mood and location.
     */
    private final ObservableMonitor mMonitor = new ObservableMonitor() {

        // While active, copies the user's mood and location into the views; the location block is
        // hidden with GONE when the user does not share it.
        @Override
        protected void run() {
            // Personal message

            mUserMood.setText(getProfileData().personalMessage);

            if(getProfileData().showLocationTimezone) {
                mLocationContainer.setVisibility(View.VISIBLE);
                mLocationContainer.setLocation(
                        BbmdsUtil.getLocalisationAndTimezone(getProfileData()));
            } else {
                mLocationContainer.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Hides the keyboard and, if a host has registered one, notifies the OnStatusClickedListener.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        /**
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v) {

            Ln.gesture("mOnClickListener onClick", OwnProfileDetailsFragment.class);
            Util.hideKeyboard(getActivity(), true);

            if(mOnStatusClickedListener != null) {
                mOnStatusClickedListener.onStatusChanged();
            }
        }
    };

    /**
     * focus change
     */
    private final View.OnFocusChangeListener mOnFocusChange = new View.OnFocusChangeListener() {

        /**
         * @see android.view.View.OnFocusChangeListener#onFocusChange(android.view.View, boolean)
         */
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // If we are leaving focus on the mood field, save the data.
            if (v == mUserMood && !hasFocus) {
                // Losing focus is the main save point for the mood; onPause repeats the save in
                // case focus never leaves the field.
                handleMoodChange();

            }
        }

    };

    /**
     * Hides the keyboard and clears focus on the mood field, which fires mOnFocusChange and saves
     * the mood; returning false lets the default action handling go on.
     */
    private final TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {


        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            ((InputMethodManager)(getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))).
                    hideSoftInputFromWindow(v.getWindowToken(), 0);
            mUserMood.clearFocus();
            return false;

        }
    };

    /**
     * key listener
     */
    private final View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {

        /**
         * @see android.view.View.OnKeyListener#onKey(android.view.View, int, android.view.KeyEvent)
         */
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            Ln.gesture("onKeyListener", OwnProfileDetailsFragment.class);

            // Acts only on the release of Enter, so one press is handled once. Clearing focus then
            // saves the mood through mOnFocusChange, and returning false lets the key event
            // continue.
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                v.clearFocus();

            }
           return false;
        }
    };

    /**
     * Sends the field text to the model only when it differs from the stored personal message, so
     * repeated calls from focus loss and onPause don't resend the same text. Example: stored "hi"
     * with field "hi" sends nothing, while field "hey" calls changePersonalMessage("hey").
     */
    private void handleMoodChange() {
        String moodString = mUserMood.getText().toString();

        if (moodString != null && !moodString.equals(getProfileData().personalMessage)) {
            mModel.changePersonalMessage(moodString);
        }
    }

    /**
     * Replaces any earlier listener; passing null turns the callback off.
     */
    public void setOnStatusClickedListener(OnStatusClickedListener listener) {

        mOnStatusClickedListener = listener;

    }

    /**
     * Rebuilds the spinner entries whenever the model's status list has loaded; while the list is
     * pending, nothing changes.
     */
    private final ObservableMonitor mStatusMonitor = new ObservableMonitor() {

        @Override
        protected void run() {
            StateAwareList<Status> valuesList = mModel.getStatusList();
            String tempStatus;

            if(!valuesList.isPending()) {

                // The list is cleared and refilled in place because the adapter was given this
                // same instance, and the change-status title is appended last. Example: three
                // statuses give four entries, indices 0 to 3, with index 3 holding the title.
                mStatusList.clear();
                for(int i = 0; i < valuesList.get().size(); i++) {
                    tempStatus = valuesList.get().get(i).status;
                    mStatusList.add(tempStatus);
                }
                mStatusList.add(getString(R.string.change_status_title));

                // The adapter and the selection listener are created only on the first loaded run;
                // later runs reuse them.
                if(mStatusSpinnerAdapter == null){
                    mStatusSpinnerAdapter = new BBSpinnerAdapter(getActivity(),getString(R.string.select_status_title),mStatusList);
                    mStatusSpinner.setAdapter(mStatusSpinnerAdapter);
                }

                if(mSharedPrefs != null) {

                    // Applies the saved position again each time the entries are rebuilt.
                    int position = mSharedPrefs.getInt("Status",0);

                     mStatusSpinner.setSelection(position);

                }

                if (mStatusSpinnerAdapter != null && mStatusListener == null){
                    mStatusListener = new BBSpinnerAdapter.OnSpinnerItemSelectedListener(mStatusSpinnerAdapter,new BBSpinnerAdapter.OnSpinnerItemClickListener(){

                        @Override
                        public void onSpinnerItemClicked(AdapterView<?> parent, View view, int position, long id) {

                            // The last entry opens ChangeStatusActivity for this user's uri, but
                            // only when at least one real status comes before it. With three
                            // statuses, position 3 opens the activity and positions 0 to 2 go to
                            // handleStatusChange.
                            if(position == (mStatusList.size()-1) && mStatusList.size()>1){
                                Intent statusIntent = new Intent(getActivity(),ChangeStatusActivity.class);

                                statusIntent.putExtra("user_uri", getProfileData().uri);
                                startActivity(statusIntent);

                            }else{
                                handleStatusChange(mStatusSpinner.getSelectedItemPosition());
                            }
                        }
                    });

                    mStatusSpinner.setOnItemSelectedListener(mStatusListener);
                }
            }
        }
    };

    /**
     * Writes the int asynchronously with apply(); nothing is written when the preferences are
     * missing or the key is empty.
     */
    private void editPreference(String key,int value) {
        if (mSharedPrefs != null && !TextUtils.isEmpty(key)) {
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putInt(key,value);
            editor.apply();
        }
    }

    /**
     * Acts only when the spinner's selection differs from the saved "Status" position, so picking
     * the current status again sends nothing.
     */
    private void handleStatusChange(int position) {
        String statusString = (String)mStatusSpinner.getSelectedItem();
        int statusPosition = mSharedPrefs.getInt("Status",0);

        if (statusString != null && mStatusSpinner.getSelectedItemPosition() != statusPosition) {
            if(mSharedPrefs == null){

                mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            }

            if(mSharedPrefs != null){

                // Stores the new position so that onResume and mStatusMonitor restore it later.
                editPreference("Status",position);
            }
            JSONObject statusItem = new JSONObject();

            List<JSONObject> el = new LinkedList<>();

            try {

                // Builds one list entry naming statusMessageId, whose id is the spinner position
                // plus one; position 0 sends id 1 and position 2 sends id 3.
                el.add(statusItem.put("name", "statusMessageId")
                        .put("value",new JSONObject().put("id",mStatusSpinner.getSelectedItemPosition() + 1)));

                // The request is a list change on "global". A JSON error is only logged, and the
                // saved position stays updated even then.
                mModel.send(BbmdsModel.Msg.requestListChange(el, "global"));

            } catch (JSONException e) {
                Ln.e(e);
            }

        }
    }
}
