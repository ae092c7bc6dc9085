/*
 * Lists the user's contacts so one can be picked as the target of a share. The sorted contact list
 * is wrapped in a SearchableList that matches on user name, shown through ContactsAdapter, and
 * narrowed as the search box reports new query text. Tapping a row reads the user URI that
 * updateView stored in the row's ViewHolder and passes it to startChat. startChat builds the
 * message from the launching intent's subject and text extras, opens the chat through MainActivity
 * with any attached stream URI, and finishes this activity.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.User;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.bbmds.util.SearchableList;
import com.torrotia.observers.ObservableValue;
import com.torrotia.ui.ObservableValueAdapter;
import com.torrotia.ui.ObservingImageView;
import com.torrotia.ui.SearchEditText;

import java.util.List;

/**
 * An activity for Sharing - will display current users and startup a chat
 */
public class ShareActivity extends ChildActivity implements SearchEditText.SearchEditTextListener {

    /**
     * Fetched once at construction; both the contact list and the avatar lookups in updateView
     * come from this model.
     */
    private final BbmdsModel mBbmdsModel = Alaska.getBbmdsModel();
    private ListView mUserList;
    ContactsAdapter contactsAdapter;
    /**
     * Both the adapter's data source and the filter target: onQueryStringChanged sets its query,
     * and the adapter, built on it as an ObservableValue, shows the matching users.
     */
    private SearchableList<User> mContactList;
    private SearchEditText mSearch;

    private ActionBar mActionBar;
    Button abCancel;
    TextView abHeader;


    public ShareActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_contacts);
        Ln.lc("onCreate", ShareActivity.class);

        mActionBar = getActionBar();
        // The custom view must be set before the cancel button and the header can be looked up
        // from it below.
        mActionBar.setCustomView(R.layout.actionbar_share_contacts);
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        abCancel = (Button)mActionBar.getCustomView().findViewById(R.id.ab_cancel);
        abHeader = (TextView)mActionBar.getCustomView().findViewById(R.id.ab_header);
        abHeader.setText(getResources().getString(R.string.share));
        abCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mSearch = (SearchEditText) findViewById(R.id.search_box);
        mSearch.setListener(this);
        mUserList = (ListView) findViewById(R.id.share_contacts_list);
        // getStringValue decides what a query is matched against, here the name from
        // BbmdsUtil.getUserName rather than the URI.
        mContactList = new SearchableList<User>(mBbmdsModel.getSortedContactList()) {
            @Override
            public String getStringValue(User value) {
                return BbmdsUtil.getUserName(value);
            }
        };

        contactsAdapter = new ContactsAdapter(mContactList);
        mUserList.setAdapter(contactsAdapter);
        mUserList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag is the ViewHolder set in createView, and its userUri is the one written
                // by the latest updateView for this row, so a recycled row yields the user it now
                // shows.
                ViewHolder vh = (ViewHolder) view.getTag();
                if (vh != null) {
                    startChat(vh.userUri);
                } else {
                    Ln.e("Unable to get ViewHolder from View - will not start chat");
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        Ln.lc("onResume", ShareActivity.class);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Ln.lc("onPause", ShareActivity.class);
    }


    /**
     * Per-row cache of the child views found in createView, plus the URI of the user the row
     * currently shows, read back on click.
     */
    protected class ViewHolder {
        ObservingImageView updatePhoto;
        TextView updateMessage;
        String userUri;
    }

    /**
     * Builds the outgoing text from the launching intent: subject alone, text alone, or subject, a
     * newline, then text. For example, subject "Hi" and text "there" give "Hi\nthere", text alone
     * gives "there", and neither gives null. Any exception while starting the chat is logged, and
     * the activity finishes either way.
     */
    private void startChat(String userUri) {
        try {
            String message = null;
            if (getIntent() != null) {
                if (getIntent().hasExtra(Intent.EXTRA_SUBJECT)) {
                    message = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
                }
                if (getIntent().hasExtra(Intent.EXTRA_TEXT)) {
                    if (message == null) {
                        message = "";
                    } else {
                        message += "\n";
                    }
                    // Read as a CharSequence: styled text is not a String, and getStringExtra
                    // gives null for it.
                    message += getIntent().getCharSequenceExtra(Intent.EXTRA_TEXT);
                }
            }
            // The EXTRA_STREAM parcelable, if present, is passed as a Uri alongside the text so a
            // shared attachment reaches the chat.
            MainActivity.startChatWith(this, userUri, (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM), message);
        } catch (Exception e) {
            Ln.e(e);
        }
        Ln.pm("open", "Conversation");
        finish();
    }

    public class ContactsAdapter extends ObservableValueAdapter<User> {
        public ContactsAdapter(ObservableValue<List<User>> observableValue) {
            super(observableValue);
        }

        @Override
        protected View createView(int position, View view, ViewGroup parent) {
            // Only a fresh view is inflated and given a ViewHolder; a recycled view keeps its
            // existing holder, and updateView fills in the data.
            if (view == null) {
                view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.updateslist_row, parent, false);

                ViewHolder vh = new ViewHolder();
                vh.updatePhoto = (ObservingImageView) view.findViewById(R.id.textcard_photo);
                vh.updateMessage = (TextView) view.findViewById(R.id.updates_item_text);

                view.setTag(vh);
            }
            return view;
        }

        @Override
        protected void updateView(int position, View view, User user) {
            ViewHolder viewHolder = (ViewHolder) view.getTag();

            String userName = user.displayName;
            String userUri = user.uri;
            String avatarHash = user.avatarHash;

            // A null field here is logged and the row is left part-bound, but its userUri is
            // already this user's.
            viewHolder.userUri = userUri;
            try {
                viewHolder.updatePhoto.setObservableImage(mBbmdsModel.getAvatar(userUri, avatarHash));
                viewHolder.updateMessage.setText(userName);
                viewHolder.updateMessage.setTextColor(Color.BLACK);
            } catch (NullPointerException npe) {
                Ln.e(npe);
            }
        }
    }

    @Override
    public void onQueryStringChanged(String query) {
        // Filtering itself happens in SearchableList; the adapter follows the change by observing
        // it.
        mContactList.setQueryString(query);

    }

}
