/*
 * Shows one list that mixes person-to-person conversations from the BBMDS model with group
 * conversations from the groups model, newest first. A ComputedList builds ChatListItem entries,
 * and an ObservableValueAdapter wrapped in an IncrementalListAdapter fills each row with avatars,
 * names, a message preview, a status drawable and a date. Taps open the matching conversation
 * screen. Long-presses store the item and open MainActivity's sliding menu, whose choice comes
 * back through onSlidingContextItemSelected, while action-mode deletes go through
 * ListItemTouchHandler. The adapter's code reads mList, mEmptyView, mAlaska, the drawables and the
 * touch handler, which are all set in onCreateView; onResume starts the incremental adapter and
 * onPause stops it.
 */
package com.torrotia.ui.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.analytics.EventTracker;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.Conversation;
import com.torrotia.bbmds.Image;
import com.torrotia.bbmds.Message;
import com.torrotia.bbmds.User;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.bbmds.util.ComputedList;
import com.torrotia.groups.Group;
import com.torrotia.groups.GroupConversation;
import com.torrotia.groups.GroupsModel;
import com.torrotia.observers.ObservableValue;
import com.torrotia.observers.StateAwareList;
import com.torrotia.ui.IncrementalListAdapter;
import com.torrotia.ui.InlineImageTextView;
import com.torrotia.ui.ListItemTouchHandler;
import com.torrotia.ui.MpcAvatarView;
import com.torrotia.ui.ObservableValueAdapter;
import com.torrotia.ui.ObservingImageView;
import com.torrotia.ui.activities.ChatListItem;
import com.torrotia.ui.activities.ConversationActivity;
import com.torrotia.ui.activities.GroupConversationActivity;
import com.torrotia.ui.activities.GroupLobbyActivity;
import com.torrotia.ui.activities.MainActivity;
import com.torrotia.ui.activities.ProfileActivity;
import com.torrotia.ui.messages.MessagesDelegateAdapter;
import com.torrotia.util.DateUtil;
import com.torrotia.util.Existence;
import com.torrotia.util.GroupsUtil;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists all the current conversations
 */
public class ChatsFragment extends Fragment implements ListItemTouchHandler.Delegate {

    /**
     * Set in onCreateView and read by updateView to look up draft text for each conversation row.
     */
    private Alaska mAlaska;

    /**
     * Static, so the value outlives this fragment instance and is shared by every instance in the
     * process; onDetach writes it and onCreateView applies it with setSelection.
     */
    private static int mScrollPosition = 0;
    /**
     * Declared above mAdapter, so field initializers assign it before mAdapter's initializer runs
     * and builds the combined list that reads it.
     */
    private final BbmdsModel mModel = Alaska.getBbmdsModel();
    /**
     * Not attached to mList here; compute attaches it only once both models have finished loading.
     */
    private View mEmptyView;
    private ListView mList;
    private Context mContext;
    private IncrementalListAdapter mIncrementalAdapter;
    /**
     * Stays null until the first long-press; onSlidingContextItemSelected acts on whatever it
     * holds.
     */
    private ChatListItem mLongPressedItem = null;
    private ListItemTouchHandler<ChatListItem> mItemTouchHandler;
    /**
     * All fourteen status drawables below are loaded once in onCreateView, and every row shares
     * these instances.
     */
    private Drawable mUnreadDrawable;
    private Drawable mReadDrawable;
    private Drawable mDraftDrawable;
    private Drawable mPingDrawable;
    private Drawable mFileTransferDrawable;
    private Drawable mSentDrawable;
    private Drawable mDeliveredDrawable;
    private Drawable mFailDrawable;
    private Drawable mSendingDrawable;
    private Drawable mPendingDrawable;
    private Drawable mRDrawable;
    private Drawable mAvailableDrawable;
    private Drawable mBroadcastReadDrawable;
    private Drawable mBroadcastUnreadDrawable;

    /**
     * Builds the row source: each compute reads the visible conversation list and the group
     * conversation list and returns a fresh list of ChatListItem wrappers. While either source is
     * still pending it returns an empty list, so the adapter never shows a partial mix of the two
     * kinds.
     */
    private ObservableValue<List<ChatListItem>> getCombinedList() {
        return new ComputedList<ChatListItem>() {
            @Override
            protected List<ChatListItem> compute() {
                ObservableValue<List<Conversation>> inputChat = mModel.getVisibleConversationList();
                StateAwareList<GroupConversation> inputGroup = Alaska.getGroupsModel().getGroupConversationList();

                List<Conversation> chats = inputChat.get();
                // Capacity is an upper bound; group conversations with no timestamp are left out,
                // so the list can end up shorter.
                ArrayList<ChatListItem> result = new ArrayList<ChatListItem>(chats.size() + inputGroup.size());

                if(!inputGroup.isPending() && !mModel.getConversationList().isPending()) {
                    // The null check means the empty view is attached once, on the first compute
                    // after loading, and not again on later recomputes.
                    if(!inputGroup.isPending() && !mModel.getConversationList().isPending() && mList.getEmptyView() == null) {
                        mEmptyView.setVisibility(View.VISIBLE);
                        mList.setEmptyView(mEmptyView);
                    }

                    // Every visible conversation goes in, whatever its timestamp.
                    for(Conversation next : chats) {
                        result.add(new ChatListItem(next));
                    }

                    for(int i = 0; i < inputGroup.size(); i ++) {
                        //make sure group conversation is not empty
                        if(inputGroup.get(i).latestTimestamp > 0) {
                            result.add(new ChatListItem(inputGroup.get(i)));
                        }
                    }

                    // Sort based on timestamp of last message
                    Collections.sort(result, new Comparator<ChatListItem>() {
                        @Override
                        public int compare(final ChatListItem nextListItem1, final ChatListItem nextListItem2) {
                            // Swap comparison for most recent first
                            long timestamp2 = nextListItem2.getTimestamp();
                            long timestamp1 = nextListItem1.getTimestamp();
                            // Returns 1 when the second item is newer, so newer items sort first.
                            // With timestamps 100 and 200, compare(item100, item200) gives 1 and
                            // item200 comes first. Equal timestamps give 0, and Collections.sort
                            // is stable, so on a tie conversations stay ahead of groups because
                            // they were added first.
                            return timestamp2 > timestamp1 ? 1
                                    : timestamp1 > timestamp2 ? -1
                                    : 0;
                        }
                    });
                }

                return result;
            }
        };
    }

    /**
     * Refresh the chats list.
     */
    public void refreshChatsList() {
        // Tells the list views attached to the adapter to redraw their rows from the adapter's
        // data.
        if(mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Row adapter over the combined list. createView inflates a row and caches its child views in
     * a ViewHolder tag. updateView fills that holder for one item. getView then lets the touch
     * handler prepare the finished row.
     */
    private final ObservableValueAdapter<ChatListItem> mAdapter = new ObservableValueAdapter<ChatListItem>(getCombinedList()) {
        @Override
        public View createView(int position, View convertView, ViewGroup parent) {
            // A recycled row already carries its ViewHolder tag, so findViewById runs once per
            // inflated view and not on every bind.
            if(convertView == null) {
                final LayoutInflater inflater = LayoutInflater.from(getActivity());
                convertView = inflater.inflate(R.layout.item_chatlist, parent, false);
                ViewHolder vh = new ViewHolder();
                vh.chatPhoto = (MpcAvatarView) convertView.findViewById(R.id.item_chat__photo);
                vh.busyIcon = (ObservingImageView) convertView.findViewById(R.id.item_chat__busy);
                vh.chatTitle = (InlineImageTextView) convertView.findViewById(R.id.item_chat__title);
                vh.chatMessage = (InlineImageTextView) convertView.findViewById(R.id.item_chat__message);
                vh.chatDate = (TextView) convertView.findViewById(R.id.item_chat__date);
                convertView.setTag(vh);
            }
            return convertView;
        }
        @Override
        public void updateView(int position, View finalView, ChatListItem item) {
            // Fragment.getResources and getString throw when the fragment is not attached, so the
            // binding is skipped entirely in that state.
            if(isAdded()) {
                // A recycled row can still be activated from an earlier selection; outside action
                // mode that state is cleared.
                if(!mItemTouchHandler.getInActionMode()) {
                    finalView.setActivated(false);
                }

                ViewHolder vh = (ViewHolder) finalView.getTag();
                // Reset first because a recycled row may still be bold from an unread item; both
                // branches below set the final typeface.
                vh.chatTitle.setTypeface(null, Typeface.NORMAL);
                if(!item.getIsGroup()) {
                    final Conversation itemConversation = item.getConv();
                    final User owner = mModel.getUser(itemConversation.ownerUri);
                    final List<String> participants = itemConversation.participants;
                    User user;

                    ObservableValue<Image> leftTop = null;
                    ObservableValue<Image> leftBottom = null;
                    ObservableValue<Image> rightTop = null;
                    ObservableValue<Image> rightBottom = null;
                    StringBuilder names = new StringBuilder();

                    // Joins display names and fills the four avatar slots in the order leftTop,
                    // rightTop, rightBottom, leftBottom. With participants A, B and C, A goes top
                    // left, B top right, C bottom right, and bottom left stays null. A fifth or
                    // later participant only adds a name.
                    for(int i = 0; i < participants.size(); i ++) {
                        user = mModel.getUser(participants.get(i));
                        String displayName = BbmdsUtil.getUserName(user);

                        // A separator is added only before a non-empty name after the first one.
                        // Names "A", "" and "C" give "A, C".
                        if(i > 0 && !TextUtils.isEmpty(displayName)) {
                            names.append(", ");
                        }

                        names.append(displayName);

                        if(i == 0) {
                            leftTop = mModel.getAvatar(user.uri, user.avatarHash);
                        } else if(i == 1) {
                            rightTop = mModel.getAvatar(user.uri, user.avatarHash);
                        } else if(i == 2) {
                            rightBottom = mModel.getAvatar(user.uri, user.avatarHash);
                        } else if(i == 3) {
                            leftBottom = mModel.getAvatar(user.uri, user.avatarHash);
                        }

                    }

                    final Resources res = getResources();
                    vh.chatPhoto.setParticipantCount(participants.size());
                    // A conversation with no participants gets a generic person drawable and the
                    // leave-conversation text as its title instead of names and avatars.
                    if(participants.size() == 0){
                        vh.chatPhoto.setImages(getResources().getDrawable(R.drawable.qm_col_navigation_person), null, null, null);
                        vh.chatTitle.setText(R.string.lobby_message_leave_conversation);
                    }
                    else {
                        // Non-animated avatars get their own drawable copy
                        final Image leftTopImage = leftTop != null && !leftTop.get().isAnimated() ? new Image(leftTop.get().get(Drawable.class).getConstantState().newDrawable(res)) : leftTop != null ? leftTop.get() : null;
                        // A Drawable instance holds its own bounds and callback, so a still avatar
                        // is copied from its constant state before use. That keeps one view's
                        // bounds from changing the same avatar elsewhere. Animated images are
                        // passed on as they are, and an empty slot stays null.
                        final Image leftBottomImage = leftBottom != null && !leftBottom.get().isAnimated() ? new Image(leftBottom.get().get(Drawable.class).getConstantState().newDrawable(res)) : leftBottom != null ? leftBottom.get() : null;
                        final Image rightTopImage = rightTop != null && !rightTop.get().isAnimated() ? new Image(rightTop.get().get(Drawable.class).getConstantState().newDrawable(res)) : rightTop != null ? rightTop.get() : null;
                        final Image rightBottomImage = rightBottom != null && !rightBottom.get().isAnimated() ? new Image(rightBottom.get().get(Drawable.class).getConstantState().newDrawable(res)) : rightBottom != null ? rightBottom.get() : null;
                        vh.chatPhoto.setImages(leftTopImage, leftBottomImage, rightTopImage, rightBottomImage);
                        vh.chatTitle.setText(names.toString());
                    }

                    // The message is looked up by the conversation id derived from the
                    // conversation URI plus the conversation's last-message id; everything below
                    // the avatars relies on this message and its sender.
                    final Message lastMessage = mModel.getMessage(BbmdsModel.conversationUriToId(itemConversation.conversationUri), itemConversation.lastMessage);
                    final User sender = mModel.getUser(lastMessage.senderUri);

                    // Set secondary text
                    if(!itemConversation.isConference && !participants.isEmpty()) {

                        String userUri = participants.get(0);

                        // The typing lookup key is the user URI and the conversation URI joined by
                        // a pipe, for example "u|c" for user u in conversation c.
                        if(mModel.hasTypingUser(userUri + "|" + itemConversation.conversationUri) == Existence.YES) {
                            vh.chatMessage.setText(getResources().getString(R.string.is_typing));
                        } else {
                            vh.chatMessage.setText(BbmdsUtil.getMessageFromType(mContext, mModel, lastMessage, itemConversation, sender, owner, null));
                        }
                        // INVISIBLE keeps the icon's space in the layout when the partner is not
                        // busy.
                        vh.busyIcon.setVisibility(mModel.getUser(participants.get(0)).showBusy ? View.VISIBLE : View.INVISIBLE);
                    } else {
                        vh.chatMessage.setText(BbmdsUtil.getMessageFromType(mContext, mModel, lastMessage, itemConversation, sender, owner, null));
                    }

                    String draftMessage = "";

                    // A stored draft replaces the preview text. draftMessage also stays non-empty
                    // so that the status choice below shows the draft icon.
                    if (mAlaska.mDraftConversations.containsKey(itemConversation.conversationUri)) {
                        draftMessage = mAlaska.mDraftConversations.get(itemConversation.conversationUri);
                        vh.chatMessage.setText(draftMessage);
                    }

                    MessagesDelegateAdapter.MessageType type = MessagesDelegateAdapter.MessageType.parseMessageType(lastMessage.type);

                    final Drawable newStatus;

                    // For an incoming last message, a draft wins first, then ping, then picture or
                    // file transfer, then read or unread, with broadcast variants for each. For
                    // example, an incoming plain text with status "Delivered" and no draft gets
                    // mUnreadDrawable.
                    if (lastMessage.incoming) {

                        if (TextUtils.isEmpty(draftMessage)) {

                            if (MessagesDelegateAdapter.MessageType.PING.equals(type)) {
                                newStatus = mPingDrawable;
                            } else if (MessagesDelegateAdapter.MessageType.PICTURE_TRANSFER.equals(type) ||
                                    MessagesDelegateAdapter.MessageType.FILE_TRANSFER.equals(type)) {
                                newStatus = mFileTransferDrawable;
                            } else if (lastMessage.status.equalsIgnoreCase("Read")) {
                                if (MessagesDelegateAdapter.MessageType.BROADCAST.equals(type)) {
                                    newStatus = mBroadcastReadDrawable;
                                } else {
                                    newStatus = mReadDrawable;
                                }
                            } else if (MessagesDelegateAdapter.MessageType.BROADCAST.equals(type)) {
                                newStatus = mBroadcastUnreadDrawable;
                            } else {
                                newStatus = mUnreadDrawable;
                            }
                        } else {
                            newStatus = mDraftDrawable;
                        }

                        // The title is bolded from the incoming status alone, so an unread
                        // incoming message stays bold even when a draft icon is shown.
                        if (!lastMessage.status.equalsIgnoreCase("Read")) {
                            vh.chatTitle.setTypeface(null, Typeface.BOLD);
                        } else {
                            vh.chatTitle.setTypeface(null, Typeface.NORMAL);
                        }

                    } else if (!TextUtils.isEmpty(draftMessage)) {
                        newStatus = mDraftDrawable;

                    } else if (lastMessage.status.equalsIgnoreCase("Sending")) {
                        if (MessagesDelegateAdapter.MessageType.BROADCAST.equals(type)) {
                            newStatus = mBroadcastUnreadDrawable;
                        } else if (MessagesDelegateAdapter.MessageType.PICTURE_TRANSFER.equals(type) ||
                                MessagesDelegateAdapter.MessageType.FILE_TRANSFER.equals(type)) {
                            newStatus = mFileTransferDrawable;
                        } else {
                            newStatus = mSendingDrawable;
                        }
                    } else if (lastMessage.status.equalsIgnoreCase("Sent")) {
                        newStatus = mSentDrawable;
                    } else if (lastMessage.status.equalsIgnoreCase("Read")) {
                        if (itemConversation.isConference) {
                            newStatus = mReadDrawable;
                        } else {
                            newStatus = mRDrawable;
                        }
                    } else if (lastMessage.status.equalsIgnoreCase("Delivered")) {
                        if (itemConversation.isConference) {
                            newStatus = mUnreadDrawable;
                        } else {
                            newStatus = mDeliveredDrawable;
                        }
                    } else if (lastMessage.status.equalsIgnoreCase("Failed")) {
                        newStatus = mFailDrawable;
                    } else if (lastMessage.status.equalsIgnoreCase("Pending")) {
                        newStatus = mPendingDrawable;
                    } else {
                        newStatus = mAvailableDrawable;
                    }

                    // The status icon sits left of the preview; the title always gets
                    // mAvailableDrawable on its left.
                    vh.chatMessage.setCompoundDrawablesWithIntrinsicBounds(newStatus, null, null, null);
                    vh.chatTitle.setCompoundDrawablesWithIntrinsicBounds(mAvailableDrawable, null, null, null);
                    // Timestamps

                    if(lastMessage.timestamp > 0){
                        vh.chatDate.setText(DateUtil.observableChatBubbleHeaderTimestamp(mContext, lastMessage.timestamp));
                    }
                    else{
                        vh.chatDate.setText("");
                    }
                } else {
                    // Group rows show one avatar, a title made of the group name and conversation
                    // name, the latest message text, and unread styling taken from isUpdated.
                    final GroupConversation groupConversation = item.getGroupConv();
                    final GroupsModel mGroupsModel = Alaska.getGroupsModel();
                    final Group currentGroup = mGroupsModel.getGroup(groupConversation.groupUri);
                    Drawable avatar = null;

                    if(!currentGroup.customIcon.isEmpty()) {
                        // Drawable.createFromPath returns null when the file cannot be decoded,
                        // which leads to the fallback below.
                        avatar = Drawable.createFromPath(currentGroup.customIcon);
                    }

                    if(avatar == null) {
                        final Resources res = getResources();
                        // The fallback picks the built-in group icon at the index stored in
                        // currentGroup.icon. The TypedArray must be recycled after use.
                        TypedArray icons = res.obtainTypedArray(R.array.group_icons);
                        avatar = icons.getDrawable((int)currentGroup.icon);
                        icons.recycle();
                    }

                    vh.chatPhoto.setImages(avatar, null, null, null);
                    // Always a single avatar, so the view is told one participant whatever the
                    // group's size.
                    vh.chatPhoto.setParticipantCount(1);
                    vh.chatTitle.setText(getString(R.string.group_name_and_conversation, currentGroup.name, GroupsUtil.getGroupConversationName(mContext, groupConversation)));
                    vh.chatTitle.setCompoundDrawablesWithIntrinsicBounds(mAvailableDrawable, null, null, null);
                    vh.chatMessage.setText(groupConversation.latestMessage);

                    // isUpdated drives both the preview icon and the bold title, so the two always
                    // agree for group rows.
                    if(groupConversation.isUpdated) {
                        vh.chatMessage.setCompoundDrawablesWithIntrinsicBounds(mUnreadDrawable, null, null, null);
                        vh.chatTitle.setTypeface(null, Typeface.BOLD);
                    } else {
                        vh.chatMessage.setCompoundDrawablesWithIntrinsicBounds(mReadDrawable, null, null, null);
                        vh.chatTitle.setTypeface(null, Typeface.NORMAL);
                    }

                    if(groupConversation.latestTimestamp > 0){
                        vh.chatDate.setText(DateUtil.observableChatBubbleHeaderTimestamp(mContext, groupConversation.latestTimestamp));
                    }
                    else{
                        vh.chatDate.setText("");
                    }
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = super.getView(position, convertView, parent);
            // Runs on every bind, after the base adapter has produced the row, so a recycled view
            // is prepared for its new position.
            mItemTouchHandler.prepareItemView(result, position);
            return result;
        }

        // Per-row cache of child views, stored as the row view's tag by createView and read back
        // by updateView.
        class ViewHolder {
            MpcAvatarView chatPhoto;
            ObservingImageView busyIcon;
            TextView chatDate;
            InlineImageTextView chatTitle;
            InlineImageTextView chatMessage;
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // mContext and mAlaska are set before the adapter is attached, because row binding reads
        // both.
        mContext = inflater.getContext();
        mAlaska = Alaska.getInstance();
        View v = inflater.inflate(R.layout.fragment_chats, container, false);

        Ln.lc("onCreateView", ChatsFragment.class);

        mEmptyView = v.findViewById(2131362133);
        mList = (ListView) v.findViewById(R.id.list);
        mIncrementalAdapter = new IncrementalListAdapter(this.getActivity(), mAdapter);
        // The empty footer is added before setAdapter; older ListView versions do not accept
        // footers added after an adapter is set.
        mList.addFooterView(new View(mContext));
        mList.setAdapter(mIncrementalAdapter);
        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast assumes the host activity is MainActivity. The item is stored first so
                // the menu choice can act on it, and returning true consumes the long-press.
                MainActivity activity = (MainActivity) getActivity();
                mLongPressedItem = mAdapter.getItem(position);
                activity.createContextSlideMenu(0, position);
                activity.showSecondaryMenu();
                return true;
            }
        });

        mUnreadDrawable = getResources().getDrawable(R.drawable.chatsubtitle_messagereceived);
        mReadDrawable = getResources().getDrawable(R.drawable.chatsubtitle_messageread);
        mDraftDrawable = getResources().getDrawable(R.drawable.chatsubtitle_draft);
        mPingDrawable = getResources().getDrawable(R.drawable.chatsubtitle_pingsent);
        mFileTransferDrawable = getResources().getDrawable(R.drawable.chatsubtitle_messagetransfer);
        mSentDrawable = getResources().getDrawable(R.drawable.chatsubtitle_messagesent);
        mDeliveredDrawable = getResources().getDrawable(R.drawable.chatsubtitle_messagedelivered);
        mFailDrawable = getResources().getDrawable(R.drawable.chatsubtitle_messagefailed);
        mPendingDrawable = getResources().getDrawable(R.drawable.chatsubtitle_messagepending);
        mRDrawable = getResources().getDrawable(R.drawable.chatsubtitle_messageread_internal);
        mAvailableDrawable = getResources().getDrawable(R.drawable.status_active);
        mBroadcastReadDrawable = getResources().getDrawable(R.drawable.chatsubtitle_messagereadbroadcast);
        mBroadcastUnreadDrawable = getResources().getDrawable(R.drawable.chatsubtitle_messagereceivedbroadcast);
        mSendingDrawable = getResources().getDrawable(R.drawable.chatsubtitle_messagesending);

        // Created with the action-mode menu resource; getView calls it on every row, so it must
        // exist before the list lays out any rows.
        mItemTouchHandler = new ListItemTouchHandler<ChatListItem>(this, mAdapter, R.menu.menu_fragment_chats);
        // Restores the first visible row saved by the previous instance's onDetach, or 0 on first
        // use.
        mList.setSelection(mScrollPosition);

        return v;
    }

    @Override
    public void onResume() {
        // The tab timer starts here and is stopped in onPause. The new-message flag is cleared,
        // the groups model is told the chats screen is shown, and only then does the incremental
        // adapter start rendering rows.
        super.onResume();

        Ln.lc("onResume", ChatsFragment.class);

        Alaska.getInstance().getEventTracker().startFragmentTimer();

        // Indicate that the user has read our chats
        mModel.setGlobal("hasNewMessage", false);

        // Inform the library that the chats screen is shown, by clearing the splat wrt to it
        Alaska.getGroupsModel().send(GroupsModel.Msg.groupClearSplat().chats(true));

        // Ready to render items
        mIncrementalAdapter.start();
    }

    @Override
    public void onPause() {
        // Rendering stops before the timer is stopped with the TimeInChatsTab property, which
        // pairs with the start in onResume.
        mIncrementalAdapter.stop();
        Ln.lc("onPause", ChatsFragment.class);
        Alaska.getInstance().getEventTracker().stopFragmentTimer(EventTracker.Property.TimeInChatsTab);
        super.onPause();
    }

    /**
     * Acts on mLongPressedItem, so a long-press must come first. Positions are 0 for profile, 1
     * for group lobby, 2 for selection mode and 3 for removal; any other value does nothing.
     * Positions 0 and 1 throw IllegalStateException when the item is the wrong kind.
     */
    public void onSlidingContextItemSelected(int conversationMenuItemPosition) {
        // The menu acts on the long-pressed item.
        ChatListItem conv = mLongPressedItem;
        Intent intent;

        switch (conversationMenuItemPosition) {
        case 0:
            if (conv.getIsGroup()) {
                Ln.e("ChatsFragment: Selected chat is not a conversation chat.");
                throw new IllegalStateException("Selected chat is not a conversation chat.");
            }
            Conversation itemConv = conv.getConv();
            // The profile shown is that of the first participant, so the conversation needs at
            // least one participant.
            User rec = mModel.getUser(itemConv.participants.get(0));
            intent = new Intent(getActivity(), ProfileActivity.class);
            intent.putExtra("user_uri", rec.uri);
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
            break;
        case 1:
            if(!conv.getIsGroup()){
                Ln.e("ChatsFragment: Selected chat is not a group chat.");
                throw new IllegalStateException("Selected chat is not a group chat.");
            }
            GroupConversation itemGroup = conv.getGroupConv();
            // A null or empty group URI is rejected before the lobby is opened with it.
            if(itemGroup.groupUri == null || itemGroup.groupUri.isEmpty()) {
                Ln.e("ChatsFragment: Group URI is empty.");
                throw new IllegalStateException("Group URI is empty.");
            }
            intent = new Intent(getActivity(), GroupLobbyActivity.class);
            intent.putExtra("groupUri", itemGroup.groupUri);
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
            break;
        // Removes the long-pressed item.
        case 3:
            // The single item is wrapped in a list so it goes through the same removal path as an
            // action-mode delete.
            removeConversation(Lists.newArrayList(conv));

            break;
        case 2:
            mItemTouchHandler.activateSelectionMode(getActivity());
            break;
        default:
            break;
        }
    }

    /**
     * A conversation row passes only its conversation URI, while a group row passes both the group
     * conversation URI and the group URI.
     */
    @Override
    public void onItemClicked(final int position) {

        ChatListItem item = mAdapter.getItem(position);
        Intent intent;
        String performanceTag;

        if(!item.getIsGroup()) {
            intent = new Intent(getActivity(), ConversationActivity.class);
            intent.putExtra("conversation_uri", item.getConv().conversationUri);
            performanceTag = "Conversation";
        } else {
            intent = new Intent(getActivity(), GroupConversationActivity.class);
            intent.putExtra("groupConversationUri", item.getGroupConv().uri);
            intent.putExtra("groupUri", item.getGroupConv().groupUri);
            performanceTag = "GroupConversation";
        }

        startActivity(intent);
        Ln.pm("open", performanceTag);
        // overridePendingTransition only takes effect when called right after startActivity, so
        // the order here matters.
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);

    }

    @Override
    public View getItemViewAt( int position) {
        // getChildAt counts only the views currently attached, starting from the first visible
        // row, so an index outside that range returns null.
        return mList.getChildAt(position);
    }

    @Override
    public boolean onActionItemClicked(MenuItem item) {
        // Delete removes the selected items and leaves selection mode. With an empty selection the
        // mode stays open, yet the click still counts as handled; any other menu item returns
        // false.
        switch (item.getItemId()) {
        case R.id.action_delete: {
            List<ChatListItem> selection = mItemTouchHandler.getSelection();
            if (!selection.isEmpty()) {
                removeConversation(selection);
                mItemTouchHandler.exitSelectionMode();
            }

            return true;
        }
        default: {
            return false;
        }
        }
    }

    /**
     * Sends one request per item. For a conversation that is a list-remove of type "conversation"
     * holding a JSON element with its conversationUri; for a group conversation it is a
     * groupConversationClear by its URI. A JSONException skips only that item, and no local list
     * is edited here.
     */
    private void removeConversation(List<ChatListItem> convList) {
        for(ChatListItem conv : convList) {
            if (!conv.getIsGroup()) {
                try {
                    List<JSONObject> elements = Lists.newArrayList(new JSONObject().put("conversationUri", conv.getConv().conversationUri));
                    mModel.send(BbmdsModel.Msg.requestListRemove(elements, "conversation"));
                } catch(JSONException e) {
                    Ln.e(e);
                }

            } else {
                Alaska.getGroupsModel().send(GroupsModel.Msg.groupConversationClear(conv.getGroupConv().uri));
            }
        }
    }

    /**
     * Null until the first long-press; afterwards it holds the most recently long-pressed item.
     */
    public ChatListItem getLongPressedItem() {
        return mLongPressedItem;
    }

    public ListItemTouchHandler<ChatListItem> getItemTouchHandler() {
        return mItemTouchHandler;
    }

    @Override
    public void onDetach() {
        Ln.lc("onDetatch", ChatsFragment.class);
        // Saves the first visible row into the static field so the next onCreateView can scroll
        // back to it.
        mScrollPosition = mList.getFirstVisiblePosition();
        super.onDetach();
    }
}
