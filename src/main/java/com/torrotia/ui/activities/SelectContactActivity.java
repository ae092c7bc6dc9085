/*
 * Shows the contact list so the user can pick users, then returns the choice to the caller or
 * sends group invites from it. In single mode a tap finishes at once with that user's URI.
 * Otherwise taps toggle rows, the footer can select every listed user, and the header's positive
 * button either returns the collected URIs or, in group-invite mode, sends invites for the
 * collected PINs. The search box feeds a SearchableList that also drops excluded URIs, and the
 * adapter built on that list redraws each row's selected look from mSelected. A monitor activated
 * in onResume and disposed in onPause recomputes the empty-list state.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.User;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.bbmds.util.SearchableList;
import com.torrotia.invite.InviteUtil;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.observers.ObservableValue;
import com.torrotia.ui.ActionBarItem;
import com.torrotia.ui.FooterActionBar;
import com.torrotia.ui.HeaderButtonActionBar;
import com.torrotia.ui.ObservableValueAdapter;
import com.torrotia.ui.ObservingImageView;
import com.torrotia.ui.SheetActivityLifeCycleListener;
import com.torrotia.util.Util;
import com.lanraria.WatchedActivity;
import com.google.zxing.client.android.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectContactActivity extends WatchedActivity {
    private final BbmdsModel mModel = Alaska.getBbmdsModel();

    private FooterActionBar mFooterActionBar;
    private HeaderButtonActionBar mHeaderActionBar;
    private ListView mList;
    /**
     * Set by the monitor to whether the filtered list was empty on its last run;
     * updateListEmptyState writes the empty-list message only while it is false.
     */
    private boolean mAllContactsAdded = false;
    /**
     * Holds user URIs, or user PINs in group-invite mode. It is the list returned to the caller or
     * passed to sendGroupInvites, and the adapter reads it to mark rows; selectAllContacts
     * replaces it with a new list rather than clearing it.
     */
    private ArrayList<String> mSelected = new ArrayList<String>();
    private EditText mSearch;
    private Button mSearchCancel;
    private LinearLayout mSearchCancelMark;
    private ContactsAdapter mAdapter;
    /**
     * URIs that mContactList.matches rejects, so those users never appear; filled in onCreate from
     * the intent extra.
     */
    private Set<String> mExcludedUserUris;

    private boolean mSelectSingleContact;
    private boolean mGroupInviteSelect;

    public SelectContactActivity() {
        // Registered in the constructor so the listener is in place before any lifecycle callback
        // runs.
        addLifeCycleListener(new SheetActivityLifeCycleListener());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contact_list);

        Ln.lc("onCreate", SelectContactActivity.class);

        getWindow().setBackgroundDrawable(null);

        mFooterActionBar = (FooterActionBar) findViewById(2131361818);
        // Action id 0 is the select-all item; the listener's onAction and every
        // setActionEnabled(0, ...) call refer to it by that id.
        mFooterActionBar.addAction(new ActionBarItem(this, R.drawable.ic_select_all, R.string.action_select_all), 0);
        mFooterActionBar.setBackActionAndOverflowEnabled(false);
        mFooterActionBar.setFooterActionBarListener(mFooterActionBarListener);

        // Intent extras: "com.torrotia.onlyone" selects single mode, "com.torrotia.excludedcontacts" lists
        // user URIs to hide, "group_invite" makes the selection hold PINs and send invites, and
        // "com.torrotia.selectall" shows the select-all footer.
        mSelectSingleContact = getIntent().getBooleanExtra("com.torrotia.onlyone", false);
        // The set is created and filled here, before the adapter below is built on mContactList,
        // whose matches reads it.
        mExcludedUserUris = new HashSet<String>();
        List<String> intentExcludes = getIntent().getStringArrayListExtra("com.torrotia.excludedcontacts");
        if (intentExcludes != null) {
            mExcludedUserUris.addAll(intentExcludes);
        }

        if (getIntent().getBooleanExtra("group_invite", false)) {
            mGroupInviteSelect = true;
        }

        // Without the select-all extra the footer and its divider are hidden, though the footer
        // still receives enable updates from the other methods.
        if (!getIntent().getBooleanExtra("com.torrotia.selectall", false)) {
            mFooterActionBar.setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.divider_actionbar)).setVisibility(View.GONE);
        }

        mList = (ListView) findViewById(2131361965);
        // The adapter is built on mContactList, the same list that setQueryString filters and the
        // monitor inspects.
        mAdapter = new ContactsAdapter(mContactList);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(mOnItemClickListener);

        View root = findViewById(R.id.contact_list);
        // Both the root and the list use the touch listener, so a touch on either hides the
        // keyboard.
        root.setOnTouchListener(mOnRootTouchListener);
        mList.setOnTouchListener(mOnRootTouchListener);

        mSearch = (EditText) findViewById(R.id.search_contact);
        mSearchCancel = (Button)findViewById(R.id.search_cancel);
        mSearchCancelMark = (LinearLayout)findViewById(R.id.search_cancel_constraint);

        mSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Concatenating with an empty string turns the CharSequence into a String. Each
                // keystroke re-filters the list, and both cancel controls show only while the box
                // has text.
                setQueryString("" + s);
                mSearchCancel.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                mSearchCancelMark.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // The cancel mark shows only while the box both has focus and holds text.
                    mSearchCancelMark.setVisibility(mSearch.getText().length() > 0 ? View.VISIBLE
                            : View.GONE);
                } else {
                    mSearchCancelMark.setVisibility(View.GONE);
                }
            }
        });

        mSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Re-applies the query on an editor action and returns false so the editor's
                // default handling of the action still runs.
                setQueryString("" + v.getText());
                mSearch.setImeOptions(EditorInfo.IME_ACTION_DONE);
                return false;
            }
        });

        mSearchCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires onTextChanged, which resets the query and hides both
                // cancel controls.
                mSearch.setText("");
                Util.hideKeyboard(SelectContactActivity.this, true);
            }
        });

        mSearchCancelMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSearch.setText("");
                Util.hideKeyboard(SelectContactActivity.this, true);
            }
        });

        initHeaderActionBar();
    }

    private void initHeaderActionBar() {
        // Single mode gets only a cancel button, since a tap on a row already returns the result.
        // Multi mode adds a Done button, disabled until the item click listener or select-all
        // leaves mSelected non-empty.
        if (mSelectSingleContact) {
            mHeaderActionBar = new HeaderButtonActionBar(this, getTitle().toString(), getResources().getString(R.string.cancel_narrowbutton));
        } else {
            mHeaderActionBar = new HeaderButtonActionBar(this, getTitle().toString(), getResources().getString(R.string.cancel_narrowbutton), getResources().getString(R.string.done_narrowbutton));
            mHeaderActionBar.setPositiveButtonEnabled(false);
            mHeaderActionBar.setPositiveButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Group-invite mode sends the selected PINs directly and sets no result.
                    // Otherwise the selected URIs are returned under "com.torrotia.selectedcontacts".
                    if (mGroupInviteSelect) {
                        InviteUtil.getInstance(getApplicationContext()).sendGroupInvites(getIntent().getStringExtra("group_uri"), getIntent().getStringExtra("group_name"), mSelected);
                        mGroupInviteSelect = false;
                        finish();
                    } else {
                        Intent intent = new Intent();
                        intent.putStringArrayListExtra("com.torrotia.selectedcontacts", mSelected);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            });
        }
        mHeaderActionBar.setNegativeButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.hideKeyboard(SelectContactActivity.this, true);
                // Cancelling returns RESULT_CANCELED with no data, whatever is selected.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        ActionBar actionBar = getActionBar();
        // The header bar replaces the action bar's content as a full-size custom view.
        actionBar.setCustomView(mHeaderActionBar, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    final private View.OnTouchListener mOnRootTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Hides the keyboard only when some view holds focus. Returning false leaves the touch
            // to the list, so scrolling and item clicks still work.
            if (SelectContactActivity.this.getWindow().getCurrentFocus() != null) {
                Util.hideKeyboard(SelectContactActivity.this, true);
            }
            return false;
        }
    };

    final private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            User user = mAdapter.getItem(position);
            // In single mode the tapped user's URI is the only entry, and the result is returned
            // at once.
            if (mSelectSingleContact) {
                mSelected.add(user.uri);
                Intent intent = new Intent();
                intent.putStringArrayListExtra("com.torrotia.selectedcontacts", mSelected);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                // The row's activated state, set by updateView from mSelected, tells whether the
                // user was selected; it is flipped and the URI or PIN added or removed to match.
                boolean isSelected = view.isActivated();
                isSelected = !isSelected;
                view.setActivated(isSelected);
                if (isSelected) {
                    if (mGroupInviteSelect) {
                        mSelected.add(BbmdsUtil.getUserPin(user));
                    } else {
                        mSelected.add(user.uri);
                    }
                } else {
                    if (mGroupInviteSelect) {
                        mSelected.remove(BbmdsUtil.getUserPin(user));
                    } else {
                        mSelected.remove(user.uri);
                    }
                }
                // The title shows the count, and select-all stays enabled only while fewer entries
                // are selected than mContactList reports. Example: 3 of 5 selected keeps it
                // enabled; 5 of 5 disables it.
                mHeaderActionBar.setTitle(MessageFormat.format(getResources().getString(R.string.selected_contacts), mSelected.size()));
                mFooterActionBar.setActionEnabled(0, mSelected.size() < mContactList.size());

                // Redraws the rows so updateView re-derives each activated state and text color
                // from mSelected.
                mAdapter.notifyDataSetChanged();
            }

            // Keeps Done disabled whenever the selection becomes empty.
            if (!mSelectSingleContact) {
                mHeaderActionBar.setPositiveButtonEnabled(!mSelected.isEmpty());
            }
        }
    };

    final private FooterActionBar.FooterActionBarListener mFooterActionBarListener = new FooterActionBar.FooterActionBarListener() {
        @Override
        public void onAction(int actionId) {
            switch (actionId) {
                case 0:
                    selectAllContacts();
                    break;
            }
        }

        @Override
        public void onOverflowAction() {
        }

        @Override
        public void onBackAction() {
        }
    };

    final private ObservableMonitor mMonitor = new ObservableMonitor() {
        @Override
        protected void run() {
            // Records whether the filtered list was empty, then refreshes list visibility and the
            // select-all state.
            mAllContactsAdded = mContactList.get().size() == 0;

            updateListEmptyState();
        }
    };

    /**
     * Wraps the model's sorted contacts. matches rejects excluded URIs before the inherited query
     * test, and getStringValue supplies the display name as each user's string value.
     */
    private final SearchableList<User> mContactList = new SearchableList<User>(mModel.getSortedContactList()) {
        @Override
        protected boolean matches(User value) {
            if (mExcludedUserUris.contains(value.uri)) {
                return false;
            }
            return super.matches(value);
        }

        @Override
        public String getStringValue(User value) {
            return BbmdsUtil.getUserName(value);
        }
    };

    /**
     * Used by both search listeners: changes the filter, then updates list visibility and the
     * select-all state right away.
     */
    public void setQueryString(String query) {
        mContactList.setQueryString(query);
        updateListEmptyState();
    }

    private void updateListEmptyState() {
        // With rows to show, the list is visible and select-all is enabled unless every entry is
        // already selected; with none, the list is hidden and select-all disabled.
        if (mContactList.get().size() > 0) {
            mList.setVisibility(View.VISIBLE);
            mFooterActionBar.setActionEnabled(0, mSelected.size() < mContactList.size());
        } else {
            // The message is written only when the last monitor run saw a non-empty list, so the
            // empty result comes from the query or exclusions, e.g. five contacts and a query
            // matching none; it is also skipped if the view is not found.
            if (!mAllContactsAdded && findViewById(2131362142) != null) {
                ((TextView) findViewById(2131362142)).setText(R.string.no_uninvited_friends);
            }
            mList.setVisibility(View.GONE);
            mFooterActionBar.setActionEnabled(0, false);
        }
    }

    private void selectAllContacts() {
        // Replaces the selection with the users currently listed, so the selection covers only
        // the filtered list. Entries are PINs in group-invite mode and URIs otherwise.
        mSelected = new ArrayList<String>();
        for (int x = 0; x < mContactList.get().size(); x++) {
            User user = mContactList.get().get(x);
            mSelected.add(mGroupInviteSelect ? BbmdsUtil.getUserPin(user) : user.uri);
        }
        // Done is enabled only if the filtered list had entries. Select-all is disabled because
        // every listed user is now selected.
        mHeaderActionBar.setPositiveButtonEnabled(mSelected.size() > 0);
        mHeaderActionBar.setTitle(MessageFormat.format(getResources().getString(R.string.selected_contacts), mSelected.size()));
        mFooterActionBar.setActionEnabled(0, false);

        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        Ln.lc("onPause", SelectContactActivity.class);
        // Disposing before super.onPause stops updates while the screen is hidden; onResume
        // activates the monitor again, so each activate pairs with one dispose.
        mMonitor.dispose();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Ln.lc("onResume", SelectContactActivity.class);

        mMonitor.activate();
    }

    private class ContactsAdapter extends ObservableValueAdapter<User> {
        public ContactsAdapter(ObservableValue<List<User>> list) {
            super(list);
        }

        @Override
        protected View createView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated once and their child views cached in a ViewHolder tag. Recycled
            // views skip the lookup, and updateView fills them.
            if (convertView == null) {
                convertView = LayoutInflater.from(SelectContactActivity.this).inflate(R.layout.contact_item, parent, false);
                ContactsAdapter.ViewHolder vh = new ContactsAdapter.ViewHolder();
                vh.contactName = (TextView) convertView.findViewById(R.id.contact_name);
                vh.contactPhoto = (ObservingImageView) convertView.findViewById(R.id.contact_photo);
                vh.contactStatus = (TextView) convertView.findViewById(R.id.contact_status);

                convertView.setTag(vh);
            }
            return convertView;
        }

        @Override
        protected void updateView(int position, View convertView, User item) {
            ContactsAdapter.ViewHolder vh = (ContactsAdapter.ViewHolder) convertView.getTag();

            vh.contactName.setText(BbmdsUtil.getUserName(item));
            vh.contactPhoto.setObservableImage(mModel.getAvatar(item.uri, item.avatarHash));

            String status = BbmdsUtil.getUserDisplayStatus(SelectContactActivity.this, item);
            // The status line is hidden when the display status is empty.
            if (!status.isEmpty()) {
                vh.contactStatus.setText(status);
                vh.contactStatus.setVisibility(View.VISIBLE);
            } else {
                vh.contactStatus.setVisibility(View.GONE);
            }

            // Checks both the URI and the PIN, so rows show as selected in either mode.
            if (mSelected.contains(item.uri) || mSelected.contains(BbmdsUtil.getUserPin(item))) {
                convertView.setActivated(true);
                vh.contactName.setTextColor(getResources().getColor(R.color.account_item_state_activated));
                vh.contactStatus.setTextColor(getResources().getColor(R.color.account_item_state_activated));
            } else {
                convertView.setActivated(false);
                vh.contactName.setTextColor(getResources().getColor(R.color.account_item_name));
                vh.contactStatus.setTextColor(getResources().getColor(R.color.account_item_name));
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        private class ViewHolder {
            private TextView contactName;
            private ObservingImageView contactPhoto;
            private TextView contactStatus;
        }
    }
}
