/*
 * Lists the conversations of one group under a header showing the group's icon, name, description
 * and member count, and lets the user open, delete or start a conversation. The constructor wraps
 * the model's conversation list in a FilteredList that keeps only this group's items. An
 * ObservableListAdapter then inflates rows in createView and fills them in updateView. onCreate
 * wires the header, footer and list clicks, and sends a message clearing the group's "Chats"
 * splat. While the screen is resumed, mMonitor fills the header. The new-chat dialog sends a start
 * message, and StartGroupConversationMonitor opens the new conversation once it appears in the
 * list.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.bbmds.util.FilteredList;
import com.torrotia.groups.Group;
import com.torrotia.groups.GroupConversation;
import com.torrotia.groups.GroupsModel;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.observers.SingleshotMonitor;
import com.torrotia.observers.StateAwareList;
import com.torrotia.ui.ActionBarItem;
import com.torrotia.ui.FooterActionBar;
import com.torrotia.ui.InlineImageTextView;
import com.torrotia.ui.ObservableListAdapter;
import com.torrotia.ui.ObservingImageView;
import com.torrotia.ui.dialogs.BBInfoAndInputDialog;
import com.torrotia.ui.fragments.SlideMenuFragment;
import com.torrotia.util.DateUtil;
import com.torrotia.util.Existence;
import com.torrotia.util.GroupsUtil;
import com.google.zxing.client.android.R;

public class GroupChatListActivity extends GroupChildActivity {

    private final GroupsModel mGroupsModel = Alaska.getGroupsModel();
    private ObservingImageView mBarGroupIcon;
    private InlineImageTextView mBarGroupName;
    private InlineImageTextView mBarGroupDescription;
    private TextView mMemberCount;
    private ActionBar mActionBar;
    private ListView mGroupChatList;
    private FooterActionBar mFooterActionBar;
    private ObservableListAdapter<GroupConversation> mAdapter;
    private Context mContext;

    public GroupChatListActivity() {
        super(MainActivity.class);
        // matches reads getGroupUri() each time it is called rather than at construction, when the
        // base class has not yet read the group URI.
        final FilteredList<GroupConversation> chatList = new FilteredList<GroupConversation>(
                mGroupsModel.getGroupConversationList()) {
            @Override
            protected boolean matches(GroupConversation item) {
                return item.groupUri.compareTo(getGroupUri()) == 0;
            }
        };
        mAdapter = new ObservableListAdapter<GroupConversation>(chatList) {
            @Override
            public View createView(int position, View convertView, ViewGroup parent) {
                // Only new rows are inflated and tagged here. A recycled row is returned as is
                // because updateView rewrites every field.
                if (convertView == null) {
                    convertView = LayoutInflater.from(GroupChatListActivity.this).inflate(
                            R.layout.group_chat_list_item, parent, false);

                    final ViewHolder vh = new ViewHolder();
                    vh.chatTitle = (InlineImageTextView) convertView.findViewById(R.id.group_chat_list_item_title);
                    vh.chatMessage = (InlineImageTextView) convertView
                            .findViewById(R.id.group_chat_list_item_latest_msg);
                    vh.chatDate = (TextView) convertView.findViewById(R.id.group_chat_list_item_date);
                    vh.chatSplat = (ImageView) convertView.findViewById(R.id.activity_chat_list_item_splat);

                    convertView.setTag(vh);
                }
                return convertView;
            }

            @Override
            public void updateView(int position, View finalView, GroupConversation item) {
                // Relies on the ViewHolder tag set in createView.
                final ViewHolder vh = (ViewHolder) finalView.getTag();

                vh.chatTitle.setText(GroupsUtil.getGroupConversationName(GroupChatListActivity.this, item));
                vh.chatMessage.setText(item.latestMessage);
                // Set on every bind, so a recycled row cannot keep a different style.
                vh.chatMessage.setTypeface(null, Typeface.NORMAL);

                // A zero or negative timestamp clears the date text.
                if (item.latestTimestamp > 0) {
                    // Get Timestamp
                    vh.chatDate
                            .setText(DateUtil.observableChatBubbleHeaderTimestamp(mContext, item.latestTimestamp));
                } else {
                    vh.chatDate.setText("");
                }
                // The splat marker shows only for conversations flagged isUpdated.
                vh.chatSplat.setVisibility(item.isUpdated ? View.VISIBLE : View.GONE);
            }

            class ViewHolder {
                InlineImageTextView chatTitle;
                InlineImageTextView chatMessage;
                TextView chatDate;
                ImageView chatSplat;
            }
        };
    }

    /**
     * Opens the group's profile. It is reached by tapping the header icon.
     */
    public void headerLaunch() {
        final Intent intent = new Intent(this, GroupProfileActivity.class);
        intent.putExtra("groupUri", getGroupUri());
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Taken before super.onCreate and later used for timestamp formatting in updateView.
        mContext = getBaseContext();

        // The base class's early return ends only its own method, so the setup below still runs
        // after it finishes the activity.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_chat_list_activity);

        Ln.lc("onCreate", GroupChatListActivity.class);
        mActionBar = getActionBar();

        mActionBar.setCustomView(R.layout.group_action_bar);
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        // These lookups must follow setCustomView, since they search the custom header view it
        // installs.
        mBarGroupIcon = (ObservingImageView) mActionBar.getCustomView().findViewById(R.id.group_action_bar_icon);
        mBarGroupName = (InlineImageTextView) mActionBar.getCustomView().findViewById(R.id.group_action_bar_title);
        mBarGroupDescription = (InlineImageTextView) mActionBar.getCustomView().findViewById(
                R.id.group_action_bar_caption);
        mMemberCount = (TextView) mActionBar.getCustomView().findViewById(R.id.group_action_bar_member_count);

        mBarGroupIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                headerLaunch();
            }
        });
        mFooterActionBar = (FooterActionBar) findViewById(R.id.group_chat_list_footer_actionbar);

        mFooterActionBar.addAction(
                new ActionBarItem(this, R.drawable.ic_action_bar_new_chat_dark, R.string.group_chat_list_new_chat),
                ACTION_NEW_CHAT);
        mFooterActionBar.setOverflowEnabled(false);
        mFooterActionBar.setFooterActionBarListener(mFooterActionBarListener);

        mGroupChatList = (ListView) findViewById(R.id.group_inbox_list);
        mGroupChatList.setAdapter(mAdapter);
        mGroupChatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the conversation URI under the same extra key that the conversation
                // screens read, together with the group URI.
                final GroupConversation item = (GroupConversation) mGroupChatList.getItemAtPosition(position);

                final Intent intent = new Intent(GroupChatListActivity.this, GroupConversationActivity.class);
                intent.putExtra("groupConversationUri", item.uri);
                intent.putExtra("groupUri", getGroupUri());
                startActivity(intent);
            }
        });
        // Only conversations marked canDelete open the slide menu. Returning false leaves the long
        // press unconsumed.
        mGroupChatList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final GroupConversation item = mAdapter.getItem(position);
                if (item.canDelete) {
                    createContextSlideMenu(position);
                    showSecondaryMenu();
                    return true;
                }

                return false;
            }
        });

        // Sent on every onCreate for this group's "Chats" section.
        mGroupsModel.send(GroupsModel.Msg.groupClearSplatGroup(getGroupUri(), "Chats"));

    }

    /**
     * Id of the single footer action, matched in onAction.
     */
    private final static int ACTION_NEW_CHAT = 0;

    /**
     * The delete handler reads mAdapter.getItem(position) when tapped, not when the menu is built,
     * so it acts on whatever row holds that position at that moment. A delete is sent only while
     * the list has more than one conversation. With one conversation the tap does nothing and the
     * menu stays open.
     */
    private void createContextSlideMenu(final int position) {
        SlideMenuFragment menu = getSecondarySlideMenuFragment();

        SlideMenuFragment.SlideMenuItem bottomItem = new SlideMenuFragment.SlideMenuItem(R.drawable.icon_delete_dark,
                getResources().getString(R.string.chat_list_delete_chat), null, false);

        SlideMenuFragment.SlideMenuItem topItem = new SlideMenuFragment.SlideMenuItem(null,
                GroupsUtil.getGroupConversationName(this, mAdapter.getItem(position)), null, false);

        menu.setItems(null, topItem, bottomItem);
        menu.setOnBottomItemClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapter.getCount() > 1) {
                    mGroupsModel.send(GroupsModel.Msg.groupConversationDelete(mAdapter.getItem(position).uri));
                    mAdapter.notifyDataSetChanged();
                    showContent();
                }
            }
        });
    }

    /**
     * Runs only once the group exists. A non-empty customIcon path is tried first. If the path is
     * empty or cannot be decoded, the numeric icon indexes the built-in avatar array, so an icon
     * of 2 gives its third drawable. The typed array is recycled after that read. The member count
     * is the size of the model's member list.
     */
    private final ObservableMonitor mMonitor = new ObservableMonitor() {
        @Override
        protected void run() {
            final Group group = mGroupsModel.getGroup(getGroupUri());
            if (group.exists == Existence.YES) {

                Drawable groupIcon = null;

                if (!group.customIcon.isEmpty()) {
                    groupIcon = Drawable.createFromPath(group.customIcon);
                }

                if (groupIcon == null) {
                    TypedArray avatars = getResources().obtainTypedArray(
                            R.array.com_torrotia_ui_dialogs_NewGroupDlg_avatars);
                    groupIcon = avatars.getDrawable((int) group.icon);
                    avatars.recycle();
                }

                mBarGroupIcon.setImageDrawable(groupIcon);
                mBarGroupName.setText(group.name);
                mBarGroupDescription.setText(group.description);
                mMemberCount.setText(String.valueOf(mGroupsModel.getGroupMemberList(getGroupUri()).size()));

            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        Ln.lc("onResume", GroupChatListActivity.class);
        mMonitor.activate();
    }

    @Override
    protected void onPause() {
        // Disposed before super.onPause, mirroring onResume, which activates the monitor after
        // super.onResume.
        mMonitor.dispose();
        Ln.lc("onPause", GroupChatListActivity.class);
        super.onPause();
    }

    private final FooterActionBar.FooterActionBarListener mFooterActionBarListener = new FooterActionBar.FooterActionBarListener() {

        @Override
        public void onOverflowAction() {
        }

        @Override
        public void onBackAction() {
            goUp();
        }

        @Override
        public void onAction(int id) {
            switch (id) {
            case ACTION_NEW_CHAT: {
                // Display Dialog
                final BBInfoAndInputDialog newChatDialog = new BBInfoAndInputDialog(GroupChatListActivity.this);
                newChatDialog.setTitle(R.string.new_chat_title);
                newChatDialog.setInputHint(R.string.new_chat_input_hint);
                newChatDialog.setInputMaxLength(256);
                newChatDialog.setOnRightButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The typed name is sent as is and is also the key the start monitor later
                        // searches for.
                        final String name = newChatDialog.getEditBoxValue();
                        Alaska.getGroupsModel().send(
                                GroupsModel.Msg.groupConversationStart(getGroupUri(), name));
                        newChatDialog.dismiss();

                        Alaska.getInstance().getEventTracker().groupChatCreated();

                        // Started after the start message is sent, so it can watch for the
                        // conversation the model creates.
                        final StartGroupConversationMonitor monitor = new StartGroupConversationMonitor(
                                GroupChatListActivity.this, getGroupUri(), name);
                        monitor.activate();
                    }
                });

                newChatDialog.show();
                break;
            }
            default:
                break;
            }
        }
    };

    /**
     * runUntilTrue returns false while no matching conversation is listed, and true once it has
     * launched that conversation's screen.
     */
    public static class StartGroupConversationMonitor extends SingleshotMonitor {
        private final Activity mActivity;
        private final GroupsModel mGroupsModel = Alaska.getGroupsModel();
        private final String mGroupUri;
        private final String mConversationName;

        public StartGroupConversationMonitor(Activity activity, String groupUri, String conversationName) {
            mActivity = activity;
            mGroupUri = groupUri;
            mConversationName = conversationName;
        }

        @Override
        protected boolean runUntilTrue() {

            // Wait for the conversation to be created and open it
            final StateAwareList<GroupConversation> chatList = mGroupsModel.getGroupConversationList();
            for (int i = 0; i < chatList.size(); i++) {
                // Check for matching groupuri and name
                if (TextUtils.equals(chatList.get(i).groupUri, mGroupUri)
                        && TextUtils.equals(mConversationName, chatList.get(i).name)) {
                    final Intent intent = new Intent(mActivity, GroupConversationActivity.class);
                    intent.putExtra("groupConversationUri", chatList.get(i).uri);
                    intent.putExtra("groupUri", mGroupUri);
                    mActivity.startActivity(intent);
                    return true;
                }
            }

            return false;
        }
    }
}
