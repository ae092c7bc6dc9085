/*
 * Lets the user choose how long one group conversation keeps its messages, and sends that choice
 * to the groups model. onCreate reads the conversation URI from the intent and stops early if it
 * is missing. It then builds the header bar and fills mData with eight label/type pairs, which
 * HistoryListAdapter shows as radio buttons. While the screen is resumed, mMonitor turns the
 * conversation's keepMessagesFor string into a HistoryType and redraws the list. Tapping a radio
 * button or receiving a monitor update both write mSelectedHistoryType. Save sends that value's
 * string and closes the screen.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.groups.GroupConversation;
import com.torrotia.groups.GroupsModel;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.ui.HeaderButtonActionBar;
import com.torrotia.util.Existence;
import com.torrotia.util.Util;
import com.google.zxing.client.android.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class GroupChatHistorySettingsActivity extends GroupChildActivity {

    private Context mContext;
    protected GroupsModel mModel;
    private String mConversationUri;
    private final List<HistoryItem> mData = new ArrayList<HistoryItem>();
    private ListView mHistoryItemList;
    private HistoryListAdapter mAdapter;
    /**
     * Stays null until the monitor maps a known keepMessagesFor value or the user taps a row.
     * While it is null, no row is checked and Save does nothing.
     */
    private HistoryType mSelectedHistoryType = null;

    /**
     * Kept in the row's tag, so a recycled row reuses its radio button instead of looking it up
     * again.
     */
    class ViewHolder {
        RadioButton historyRadioButton;
    }

    private class HistoryItem {
        public final String label;
        public final HistoryType type;

        public HistoryItem(String label, HistoryType type) {
            this.label = label;
            this.type = type;
        }
    }

    /**
     * Each constant carries the exact string that is compared against the conversation's
     * keepMessagesFor when parsing, and sent back on Save. The mapping therefore runs both ways
     * through the same field.
     */
    private enum HistoryType {
        DAYS_ONE("1 day"),
        DAYS_TWO("2 days"),
        DAYS_THREE("3 days"),
        WEEKS_ONE("1 week"),
        WEEKS_TWO("2 weeks"),
        WEEKS_THREE("3 weeks"),
        MONTHS_ONE("1 month"),
        FOREVER("Forever");

        /**
         * Builds the string-to-constant table from values() on the first call and reuses it
         * afterwards. For example, "2 weeks" gives WEEKS_TWO, and any string that matches no
         * constant gives null.
         */
        public static HistoryType parseKeepMessagesFor(String keepMessagesFor) {
            if (keepMessagesForToHistoryType == null) {
                keepMessagesForToHistoryType = new Hashtable<String, GroupChatHistorySettingsActivity.HistoryType>();
                for (HistoryType historyType : values()) {
                    keepMessagesForToHistoryType.put(historyType.keepMessagesFor, historyType);
                }
            }
            return keepMessagesForToHistoryType.get(keepMessagesFor);
        }

        private static Hashtable<String, HistoryType> keepMessagesForToHistoryType = null;

        public final String keepMessagesFor;

        HistoryType(String keepMessagesFor) {
            this.keepMessagesFor = keepMessagesFor;
        }
    }

    /**
     * Runs only once the conversation exists. The adapter null check covers an onCreate that
     * returned early, where mAdapter was never created but onResume still activates the monitor.
     * Each run replaces the current selection with the model's value.
     */
    private final ObservableMonitor mMonitor = new ObservableMonitor() {
        @Override
        protected void run() {
            GroupConversation conversation = mModel.getGroupConversation(mConversationUri);
            if (conversation.exists == Existence.YES) {
                mSelectedHistoryType = HistoryType.parseKeepMessagesFor(conversation.keepMessagesFor);
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Passes GroupConversationActivity as the parent class up through GroupChildActivity to
     * ChildActivity.
     */
    public GroupChatHistorySettingsActivity() {
        super(GroupConversationActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        mModel = Alaska.getGroupsModel();
        if (getIntent().getExtras() != null) {
            mConversationUri = getIntent().getStringExtra("groupConversationUri");
        }
        // When this returns true the rest of setup is skipped, so mAdapter and the list view stay
        // unset.
        if (Util.checkStateOrFinish(this, mConversationUri != null && !mConversationUri.isEmpty(),
                "GroupChatHistorySettingsActivity invoked without group conversation uri")) {
            return;
        }

        Ln.lc("onCreate", GroupChatHistorySettingsActivity.class);

        setContentView(R.layout.group_chat_history_settings_activity);

        final HeaderButtonActionBar headerActionBar = new HeaderButtonActionBar(this, getResources().getString(
                R.string.chatsettings_activity_history_title), getResources()
                .getString(R.string.cancel_narrowbutton), getResources().getString(R.string.save_narrowbutton));
        headerActionBar.setNegativeButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goUp();
            }
        });
        headerActionBar.setPositiveButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a selection, Save leaves the screen open. Otherwise it sends the edit
                // and finishes at once, without waiting for the model to apply it.
                if (mSelectedHistoryType != null) {
                    mModel.send(GroupsModel.Msg.groupConversationOptionsEdit(mConversationUri,
                            mSelectedHistoryType.keepMessagesFor));

                    finish();
                }
            }
        });
        final ActionBar actionBar = getActionBar();
        actionBar.setCustomView(headerActionBar, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // mData must be filled before the adapter is attached, because getCount and getItem read
        // it directly.
        constructListData();
        mAdapter = new HistoryListAdapter(mContext);
        mHistoryItemList = (ListView) findViewById(R.id.history_item_list);
        mHistoryItemList.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        Ln.lc("onResume", GroupChatHistorySettingsActivity.class);
        mMonitor.activate();
    }

    @Override
    public void onPause() {
        mMonitor.dispose();
        Ln.lc("onPause", GroupChatHistorySettingsActivity.class);
        super.onPause();
    }

    /**
     * The order of these adds sets the row order on screen, from one day up to forever. The labels
     * come from resources, while the types paired with them are fixed.
     */
    private void constructListData() {
        mData.add(new HistoryItem(getResources().getString(R.string.group_chat_history_option_one_day),
                HistoryType.DAYS_ONE));
        mData.add(new HistoryItem(getResources().getString(R.string.group_chat_history_option_two_days),
                HistoryType.DAYS_TWO));
        mData.add(new HistoryItem(getResources().getString(R.string.group_chat_history_option_three_days),
                HistoryType.DAYS_THREE));
        mData.add(new HistoryItem(getResources().getString(R.string.group_chat_history_option_one_week),
                HistoryType.WEEKS_ONE));
        mData.add(new HistoryItem(getResources().getString(R.string.group_chat_history_option_two_weeks),
                HistoryType.WEEKS_TWO));
        mData.add(new HistoryItem(getResources().getString(R.string.group_chat_history_option_three_weeks),
                HistoryType.WEEKS_THREE));
        mData.add(new HistoryItem(getResources().getString(R.string.group_chat_history_option_one_month),
                HistoryType.MONTHS_ONE));
        mData.add(new HistoryItem(getResources().getString(R.string.group_chat_history_option_forever),
                HistoryType.FOREVER));
    }

    private class HistoryListAdapter extends BaseAdapter implements ListAdapter {
        private final LayoutInflater inflater;

        public HistoryListAdapter(Context context) {
            inflater = LayoutInflater.from(context);

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder vh;

            if (convertView == null) {
                vh = new ViewHolder();

                convertView = inflater.inflate(R.layout.group_chat_history_list_item, parent, false);
                vh.historyRadioButton = (RadioButton) convertView.findViewById(R.id.history_list_radio_button);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            final HistoryItem mItem = getItem(position);
            vh.historyRadioButton.setText(mItem.label);
            vh.historyRadioButton.setChecked(mSelectedHistoryType != null && mSelectedHistoryType == mItem.type);
            vh.historyRadioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the row that is already selected does nothing. Otherwise every row
                    // is redrawn, so the previously checked button is unchecked, since the buttons
                    // are not grouped.
                    if (mSelectedHistoryType != mItem.type) {
                        mSelectedHistoryType = mItem.type;
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });

            return convertView;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public HistoryItem getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, which stays stable because mData never changes after
            // onCreate.
            return position;
        }

    }
}
