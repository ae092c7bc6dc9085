/*
 * Screen for starting a new list inside the current group. The user types a title, and the
 * header's create button sends a list-start message to the groups model for the group URI from
 * GroupChildActivity, then closes. The create button starts disabled, and mListTitleWatcher
 * enables it only while the title has text. Cancel just finishes without sending anything.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.groups.GroupsModel;
import com.torrotia.ui.HeaderButtonActionBar;
import com.torrotia.ui.SheetActivityLifeCycleListener;
import com.torrotia.ui.StringLimiterTextWatcher;
import com.google.zxing.client.android.R;

public class NewListActivity extends GroupChildActivity {

	private EditText mListTitle;
	private HeaderButtonActionBar mHeaderActionBar;
	
	/**
	 * Added at construction so the listener receives every callback from onCreate on.
	 */
	public NewListActivity() {
		addLifeCycleListener(new SheetActivityLifeCycleListener());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Ln.lc("onCreate", NewListActivity.class);
	
		setContentView(R.layout.newlist);

        final GroupsModel groupsModel = Alaska.getGroupsModel();

		mListTitle = (EditText)findViewById(R.id.create_list_title);
		// The watcher field is initialised with the instance, so it already exists when onCreate
		// attaches it here.
		mListTitle.addTextChangedListener(mListTitleWatcher);
		
        // The limiter watcher caps the title at 512 characters.
        StringLimiterTextWatcher.addTextWatcher(mListTitle, 512);
        mHeaderActionBar = new HeaderButtonActionBar(this, getResources().getString(R.string.create_a_list), getResources().getString(R.string.cancel_narrowbutton), getResources().getString(R.string.create));
        // Disable the create button initially
        mHeaderActionBar.setPositiveButtonEnabled(false);
        mHeaderActionBar.setNegativeButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });
        mHeaderActionBar.setPositiveButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                String title = mListTitle.getText().toString();
                // Emptiness is checked again at click time, so an empty title never produces a
                // message; the screen closes either way.
                if (!TextUtils.isEmpty(title)) {
                    groupsModel.send(GroupsModel.Msg.groupListStartNew(getGroupUri(), title));
                }
                finish();
            }

        });                
        // Set the custom action bar
        ActionBar actionBar = getActionBar();
        // The header view fills the action bar, and showing only the custom view replaces the
        // default title.
        actionBar.setCustomView(mHeaderActionBar, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	}

	final TextWatcher mListTitleWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(final Editable s) {}

		@Override
		public void beforeTextChanged(final CharSequence s,
				final int start, final int count, final int after) {}

		@Override
		public void onTextChanged(final CharSequence s, final int start,
				final int before, final int count) {
			// Enable or disable create button based on if there is text in list name.
			mHeaderActionBar.setPositiveButtonEnabled(mListTitle.length() > 0);
		}

	};
	
	@Override
	protected void onPause() {
		Ln.lc("onPause", NewListActivity.class);
		super.onPause();
	}
}
