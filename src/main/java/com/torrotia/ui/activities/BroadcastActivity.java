/*
 * Builds a broadcast by collecting recipient URIs and a message, then hands both to the model to
 * send. Recipients live in the static targetList, which grows in two ways: tapping a suggestion
 * from the search list, or returning from SelectContactActivity. GridAdapter draws targetList and
 * lets a cell's delete control remove an entry. ContactAdapter draws suggestedContact, which the
 * search field's watcher rebuilds on each edit. The send button's state is recomputed in the
 * message watcher, in the delete handler and on each getView of both adapters; sending or
 * cancelling resets targetList and finishes.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.Contact;
import com.torrotia.bbmds.User;
import com.torrotia.bbmds.util.FilteredList;
import com.torrotia.ui.CustomGridView;
import com.torrotia.ui.CustomListView;
import com.torrotia.ui.HeaderButtonActionBar;
import com.torrotia.ui.SheetActivityLifeCycleListener;
import com.torrotia.ui.StringLimiterTextWatcher;
import com.torrotia.util.Util;
import com.lanraria.WatchedActivity;
import com.google.zxing.client.android.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Composes a broadcast message and sends it to a selected list of contacts.
 */
public class BroadcastActivity extends WatchedActivity {

    // Data
    protected BbmdsModel mModel = Alaska.getBbmdsModel();

    final User user = mModel.getMyUser();

    /**
     * Replaced on every edit of the search field. ContactAdapter reads it directly, so
     * it must be assigned before mListAdapter is created.
     */
    private FilteredList<Contact> suggestedContact;
    /**
     * Static, so the recipient list outlives this activity instance. The close and send paths
     * in mOnClickListener replace it with an empty list, and a fresh start of the screen empties
     * it, so only a recreated instance keeps its recipients.
     */
    private static ArrayList<String> targetList = new ArrayList<String>();

    // UI
    private ScrollView mRoot;
    private RelativeLayout mMessageContainer;
    private EditText mInputText;
    private CustomGridView mContactGrid;
    private CustomListView mContactList;
    private EditText mMessage;
    private TextView mBroadcastTo;
    private LinearLayout mContactAdd;

    private HeaderButtonActionBar mHeaderActionBar;
    private ContactAdapter mListAdapter;
    private GridAdapter mGridAdapter;

    public BroadcastActivity() {
        // Registered in the constructor so the listener is in place before any lifecycle callback,
        // onCreate included, runs.
        addLifeCycleListener(new SheetActivityLifeCycleListener());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a fresh start rather than a recreation, so this drops recipients
        // left by an earlier instance that ended without going through the cancel or send path.
        if (savedInstanceState == null) {
            targetList = new ArrayList<String>();
        }
        setContentView(R.layout.broadcast_activity);
        Ln.lc("onCreate", BroadcastActivity.class);
        mHeaderActionBar = new HeaderButtonActionBar(this, getResources().getString(R.string.broadcast_header_title),
                getResources().getString(R.string.cancel_narrowbutton), getResources().getString(R.string.send));

        // Send starts disabled; one of the later checks enables it only once targetList and the
        // message are both non-empty.
        mHeaderActionBar.setPositiveButtonEnabled(false);
        mHeaderActionBar.setNegativeButtonOnClickListener(mOnClickListener);
        mHeaderActionBar.setPositiveButtonOnClickListener(mOnClickListener);

        final ActionBar actionBar = getActionBar();
        // The custom header fills the whole action bar, and passing only DISPLAY_SHOW_CUSTOM turns
        // off the other display options such as the title.
        actionBar.setCustomView(mHeaderActionBar, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        
        // grid adapter
        mGridAdapter = new GridAdapter(this);
        // contact recipient grid
        mContactGrid = (CustomGridView) findViewById(R.id.broadcast_contact_grid);
        mContactGrid.setAdapter(mGridAdapter);
        mContactGrid.setOnItemClickListener(mGridOnItemClickListener);
        // main scroll view
        mRoot = (ScrollView) findViewById(R.id.broadcast_root_scroll_view);
        // The listener returns false, so the scroll view still scrolls; only ACTION_DOWN hides the
        // keyboard.
        mRoot.setOnTouchListener(mOnRootTouchListener);
        // message container + input field
        mMessageContainer = (RelativeLayout) findViewById(R.id.bradcast_message_container);
        mMessage = (EditText) findViewById(R.id.broadcast_message);
        mMessage.addTextChangedListener(mTextWatcherMessage);
        StringLimiterTextWatcher.addTextWatcher(mMessage, 2000);

        // search contact field
        mInputText = (EditText) findViewById(R.id.broadcast_input_text);
        mInputText.addTextChangedListener(mTextWatcherInput);
        mInputText.setOnFocusChangeListener(mOnFocusChange);

        mBroadcastTo = (TextView) findViewById(R.id.broadcast_to_hint);
        mContactAdd = (LinearLayout) findViewById(R.id.contactadd);
        mContactAdd.setOnClickListener(mOnClickListener);

        // matches always returns false here, so the suggestion list has zero items until the
        // search field is first edited.
        suggestedContact = new FilteredList<Contact>(mModel.getContactList()) {
            @Override
            protected boolean matches(Contact item) {
                return false;
            }
        };

        mListAdapter = new ContactAdapter(this);
        mContactList = (CustomListView) findViewById(R.id.broadcast_contact_list);
        mContactList.setAdapter(mListAdapter);

        mContactList.setOnItemClickListener(mListOnItemClickListener);
    }

    @Override
    protected void onPause() {
        Ln.lc("onPause", BroadcastActivity.class);
        super.onPause();
    }

    private final View.OnTouchListener mOnRootTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Ln.gesture("mOnRootTouchListener onTouch", BroadcastActivity.class);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Util.hideKeyboard(BroadcastActivity.this, true);
            }
            return false;
        }
    };

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // One listener serves the header's cancel and send buttons and the add-contact row,
            // told apart by view id.
            switch (v.getId()) {
                case R.id.chat_header_action_bar_negative_button:
                    targetList = new ArrayList<String>();
                    finish();
                    break;
                case R.id.chat_header_action_bar_positive_button:
                    // send broadcast
                    mModel.sendBroadcastMessage(mMessage.getText().toString(), targetList);
                    // The toast count is read before targetList is replaced, so three recipients
                    // select the plural form for 3 and format it with 3.
                    String message = BroadcastActivity.this.getResources().getQuantityString(R.plurals.toastmessage_broadcast_sent, targetList.size(),targetList.size());
                    Util.showDefaultToast(BroadcastActivity.this, message);

                    // Reset only after the toast has read the size; resetting first would report 0
                    // recipients.
                    targetList = new ArrayList<String>();
                    finish();
                    break;
                case R.id.contactadd:
                    Intent intent = new Intent(BroadcastActivity.this, SelectContactActivity.class);
                    // Current recipients are passed under the excluded key, and request code 0 is
                    // the value onActivityResult checks.
                    intent.putStringArrayListExtra("com.torrotia.excludedcontacts", targetList);
                    intent.putExtra("com.torrotia.selectall", true);
                    startActivityForResult(intent, 0);
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result or another request code leaves targetList unchanged. Returned URIs
        // are appended in order, with no check against entries already in the list.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            final ArrayList<String> selectedContactUris = data.getStringArrayListExtra("com.torrotia.selectedcontacts");
            for (String s : selectedContactUris) {
                targetList.add(s);
            }
            // Rebinding the grid runs GridAdapter.getView, which also recomputes the send button,
            // so contacts added here can enable sending.
            mGridAdapter.notifyDataSetChanged();
        }
    }

    private final AdapterView.OnItemClickListener mGridOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Ln.gesture("mGridOnItemClickListener onItemClick", BroadcastActivity.class);
            // Selection lives only on the cell view. Tapping toggles between a selected look
            // (delete control shown, selected link colour) and the plain look. Any rebind by
            // getView returns the cell to the plain look.
            if (view.isActivated()) {
                view.setActivated(false);
                ((LinearLayout) view.findViewById(R.id.broadcast_delete)).setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.broadcast_cell_title)).setTextColor(getResources().getColor(R.color.widget_text_color_link));
            } else {
                view.setActivated(true);
                ((LinearLayout) view.findViewById(R.id.broadcast_delete)).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.broadcast_cell_title)).setTextColor(getResources().getColor(R.color.widget_text_color_link_selected));
            }
        }
    };

    private final AdapterView.OnItemClickListener mListOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Ln.gesture("mListOnItemClickListener onItemClick", BroadcastActivity.class);
            // Position indexes the current suggestedContact, the same list ContactAdapter counted
            // when it drew the row.
            String target = mListAdapter.getItem(position).uri;

            // The suggestion filter leaves out URIs already in targetList, so a listed suggestion
            // is normally not yet a recipient.
            targetList.add(target);
            mGridAdapter.notifyDataSetChanged();
            // Clearing the field fires mTextWatcherInput, whose empty-text branch hides the
            // suggestion list.
            mInputText.setText("");
        }
    };


    private final TextWatcher mTextWatcherInput = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            Ln.gesture("afterTextChanged", BroadcastActivity.class);
            // Matching is a case-insensitive substring test on the display name under Locale.US,
            // and it skips current recipients. For example, input "An" becomes "an", and a user
            // named "Joanna" becomes "joanna" and matches unless that user's URI is already in
            // targetList.
            if (mInputText.length() > 0) {
                suggestedContact = new FilteredList<Contact>(mModel.getContactList()) {
                    @Override
                    protected boolean matches(Contact item) {
                        User user = mModel.getUser(item.uri);
                        String input = mInputText.getText().toString().toLowerCase(Locale.US);
                        return (user.displayName.toLowerCase(Locale.US).contains(input) && !targetList.contains(user.uri));
                    }
                };
                // Hidden when nothing matches, so an empty list takes no space under the field.
                mContactList.setVisibility(suggestedContact.size() == 0 ? View.GONE : View.VISIBLE);
            } else {
                mContactList.setVisibility(View.GONE);
            }
            // Needed after suggestedContact is replaced, because ContactAdapter reads the field on
            // every call and shows the new list only when asked to rebind.
            mListAdapter.notifyDataSetChanged();
        }
    };


    private final TextWatcher mTextWatcherMessage = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Ln.gesture("onTextChanged", BroadcastActivity.class);
            // Recomputed on every message edit: with 2 recipients and an empty message send stays
            // disabled, and typing one character enables it.
            mHeaderActionBar.setPositiveButtonEnabled(targetList.size() > 0 && mMessage.length() > 0);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Listen to the focus change
     * to update the to label
     */
    private final View.OnFocusChangeListener mOnFocusChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            Ln.gesture("onFocusChange", BroadcastActivity.class);
            // Passing a float without a unit means the size is in scaled pixels, so the hint
            // shrinks to 10 while the search field has focus and returns to 16 when it loses it.
            mBroadcastTo.setTextSize(hasFocus ? 10 : 16);
        }
    };

    /**
     * Reads the static targetList directly and keeps no copy of its own, so each change to
     * targetList must be followed by notifyDataSetChanged for the grid to show it.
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
        public String getItem(int position) {
            return targetList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they shift when an earlier recipient is removed.
            return position;
        }

        class ViewHolder {
            RelativeLayout root;
            TextView name;
            LinearLayout delete;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            // Inflates a cell only when no recycled view is given, and caches its child views in
            // the tag so later binds skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.broadcast_contact_grid_cell, parent, false);

                holder.root = (RelativeLayout) convertView.findViewById(R.id.broadcast_cell);
                holder.name = (TextView) convertView.findViewById(R.id.broadcast_cell_title);
                holder.delete = (LinearLayout) convertView.findViewById(R.id.broadcast_delete);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final String target = getItem(position);

            User user = mModel.getUser(target);
            holder.root.setBackgroundResource(R.drawable.broadcast_grid_selector);
            // A recycled cell may still carry the selected look from the item it showed before, so
            // activation, delete visibility and colour are reset on each bind.
            convertView.setActivated(false);
            holder.delete.setVisibility(View.GONE);
            holder.name.setText(user.displayName);
            holder.name.setTextColor(getResources().getColor(R.color.widget_text_color_link));


            // A new listener is attached on each bind and captures this bind's target and holder,
            // so it removes the URI the cell shows now. ArrayList.remove(Object) removes only the
            // first equal entry.
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((View) v.getParent()).setActivated(false);
                    holder.name.setTextColor(getResources().getColor(R.color.widget_text_color_link));
                    targetList.remove(target);

                    // Removing the last recipient must disable send, even while the message is
                    // non-empty.
                    mHeaderActionBar.setPositiveButtonEnabled(targetList.size() > 0 && mMessage.length() > 0);
                    // Rebinding redraws the grid without the removed URI and resets every cell to
                    // the plain look.
                    GridAdapter.this.notifyDataSetChanged();
                }
            });

            // Evaluated on every bind, so any grid refresh brings the send button in line with the
            // list and the message.
            mHeaderActionBar.setPositiveButtonEnabled(targetList.size() > 0 && mMessage.length() > 0);
            return convertView;
        }
    }

    /**
     * Suggestion list backed directly by suggestedContact.
     */
    public class ContactAdapter extends BaseAdapter implements ListAdapter {
        private final LayoutInflater inflater;

        public ContactAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Reads the suggestedContact field on each call, so a replaced list takes effect at
            // the next notifyDataSetChanged.
            return suggestedContact.size();
        }

        @Override
        public Contact getItem(int position) {
            return suggestedContact.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            RelativeLayout root;
            TextView name;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.broadcast_contact_list_cell, parent, false);

                holder.root = (RelativeLayout) convertView.findViewById(R.id.broadcast_listcell);
                holder.name = (TextView) convertView.findViewById(R.id.broadcast_listcell_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Contact target = getItem(position);

            // The display name comes from the model by URI, the same lookup the grid cells and the
            // filter use.
            User user = mModel.getUser(target.uri);
            holder.name.setText(user.displayName);

            // Repeats the send check on each suggestion bind, which keeps the button in line
            // whenever the suggestion list is redrawn.
            mHeaderActionBar.setPositiveButtonEnabled(targetList.size() > 0 && mMessage.length() > 0);
            return convertView;
        }
    }

}
