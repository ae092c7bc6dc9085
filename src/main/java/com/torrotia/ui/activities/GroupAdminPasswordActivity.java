/*
 * Collects a new admin password twice and, when both entries match, sends it to the groups model
 * for the current group and closes. The header's positive button is enabled only while the first
 * field holds at least MIN_PASSWORD_LENGTH characters. The match check happens on click, and a
 * mismatch shows a toast and keeps the sheet open.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.groups.GroupsModel;
import com.torrotia.ui.HeaderButtonActionBar;
import com.torrotia.ui.SheetActivityLifeCycleListener;
import com.torrotia.ui.StringLimiterTextWatcher;
import com.torrotia.util.Util;
import com.google.zxing.client.android.R;

/**
 * Activity allowing a group admin to set a new primary admin password and confirm it.
 *
 */
public class GroupAdminPasswordActivity extends GroupChildActivity{
	/**
	 * Minimum length, in characters, of the first field for the positive button to be enabled; the
	 * confirm field is not counted.
	 */
	private final int MIN_PASSWORD_LENGTH = 4;
	private final GroupsModel mGroupsModel = Alaska.getGroupsModel();
	private HeaderButtonActionBar mHeaderActionBar;
	private EditText mPasswordField;
	private EditText mConfirmField;

	/**
	 * creates the activity and registers the sheet lifecycle listener
	 */
	public GroupAdminPasswordActivity(){
		super();
		// Registered in the constructor so the listener exists before onCreate and the other
		// lifecycle callbacks run.
		addLifeCycleListener(new SheetActivityLifeCycleListener());
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_admin_password);

		Ln.lc("onCreate", GroupAdminPasswordActivity.class);

		// init header action bar
		mHeaderActionBar = new HeaderButtonActionBar(GroupAdminPasswordActivity.this, getResources().getString(R.string.group_admin_password_title), getResources().getString(R.string.cancel_narrowbutton), getResources()
				.getString(R.string.group_public_password_positive));

		// set to disabled
		mHeaderActionBar.setPositiveButtonEnabled(false);

		// set header buttons clicklisteners
		mHeaderActionBar.setNegativeButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mHeaderActionBar.setPositiveButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: "abcd" in both fields sends groupAdminSetPassword with "abcd" and
				// finishes; "abcd" and "abce" instead show the unmatched toast at the top with y
				// offset 100 and leave both fields as typed.
				if(mConfirmField.getText().toString().equals(mPasswordField.getText().toString())){
					mGroupsModel.send(GroupsModel.Msg.groupAdminSetPassword(getGroupUri(), mPasswordField.getText().toString()));
					finish();
				}else{
					Util.showCustomToast(GroupAdminPasswordActivity.this, getString(R.string.group_admin_password_unmatched), Gravity.TOP, 0, 100, Toast.LENGTH_LONG);
				}

			}
		});

		// bind header actionbar to activity action bar
		final ActionBar actionBar = getActionBar();
		actionBar.setCustomView(mHeaderActionBar, new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		//handle input
		mPasswordField = (EditText)findViewById(R.id.group_primary_admin_password_field);
		mConfirmField = (EditText)findViewById(R.id.group_primary_admin_password_confirm_field);

		mPasswordField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				Ln.gesture("password field afterTextChanged", GroupAdminPasswordActivity.class);
				// Re-evaluated after every edit of the password field, so deleting down to three
				// characters disables the button again.
				mHeaderActionBar.setPositiveButtonEnabled(mPasswordField.length() >= MIN_PASSWORD_LENGTH);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
			                              int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});

		// Both fields are given the same limit value, 32, so the two entries are handled alike.
		StringLimiterTextWatcher.addTextWatcher(mPasswordField, 32);
		StringLimiterTextWatcher.addTextWatcher(mConfirmField, 32);
	}

	@Override
	protected void onResume(){
		super.onResume();

		Ln.lc("onResume", GroupAdminPasswordActivity.class);
	}

	@Override
	protected void onPause(){
		super.onPause();

		Ln.lc("onPause", GroupAdminPasswordActivity.class);
	}
}
