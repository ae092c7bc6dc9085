/*
 * Turns the one-on-one conversation list and the group conversation list into widget rows.
 * getInputList merges both lists into one newest-first list of ChatListItem, but only once neither
 * list is still loading. The base class observes that list, asks getKeyFor for a key per row, and
 * calls createView then updateView for each row. updateView fills one row from the BbmdsModel or
 * the GroupsModel: avatar, title, subject line, status icon and time, plus a fill-in intent whose
 * extras TapOnWidgetActivity reads when the row is tapped.
 */
package com.torrotia.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.torrotia.Alaska;
import com.torrotia.R;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.Conversation;
import com.torrotia.bbmds.Message;
import com.torrotia.bbmds.User;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.bbmds.util.ComputedList;
import com.torrotia.groups.Group;
import com.torrotia.groups.GroupConversation;
import com.torrotia.groups.GroupsModel;
import com.torrotia.observers.ObservableValue;
import com.torrotia.observers.StateAwareList;
import com.torrotia.ui.activities.ChatListItem;
import com.torrotia.ui.messages.MessagesDelegateAdapter.MessageType;
import com.torrotia.util.DateUtil;
import com.torrotia.util.Existence;
import com.torrotia.util.graphics.ImageUtil;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Pulls data out of the BbmdsModel and composes widget remote-views for the list
 * of conversations.
 */
public class ChatsRemoteViewsFactory extends ObservableRemoteViewsFactory<ChatListItem, String> {

    private final Context mContext;
    private final Alaska mAlaska;
    /**
     * Cached model, set on first use by getModel; other methods still fetch models from Alaska
     * directly.
     */
    private BbmdsModel mModel;
    /**
     * Status icons decoded once in the constructor and shared by every row, so updateView only
     * picks one per row and never decodes.
     */
    private final Bitmap mReadBitmap,
            mUnreadBitmap,
            mDraftBitmap,
            mPingBitmap,
            mFileTransferBitmap,
            mSentBitmap,
            mDeliveredBitmap,
            mFailBitmap,
            mPendingBitmap,
            mRBitmap,
            mAvailableBitmap,
            mBroadcastReadBitmap,
            mBroadcastUnreadBitmap,
            mSendingBitmap;



    /**
     * widgetId and viewId go to the base class, which uses them to tell the AppWidgetManager which
     * collection view to refresh.
     */
    public ChatsRemoteViewsFactory(Context applicationContext, int widgetId, int viewId) {
        super(applicationContext, widgetId, viewId);
        mContext = applicationContext;
        mAlaska = Alaska.getInstance();

        Resources res = applicationContext.getResources();
        mUnreadBitmap = BitmapFactory.decodeResource(res,R.drawable.status_unread);
        mReadBitmap = BitmapFactory.decodeResource(res,R.drawable.status_read);
        mDraftBitmap = BitmapFactory.decodeResource(res,R.drawable.status_draft);
        mPingBitmap = BitmapFactory.decodeResource(res,R.drawable.status_ping);
        mFileTransferBitmap = BitmapFactory.decodeResource(res,R.drawable.status_file_transfer);
        mSentBitmap = BitmapFactory.decodeResource(res,R.drawable.status_sent);
        mDeliveredBitmap = BitmapFactory.decodeResource(res,R.drawable.status_delivered);
        mFailBitmap = BitmapFactory.decodeResource(res,R.drawable.status_fail);
        mPendingBitmap = BitmapFactory.decodeResource(res,R.drawable.status_pending);
        mRBitmap = BitmapFactory.decodeResource(res,R.drawable.status_r);
        mAvailableBitmap = BitmapFactory.decodeResource(res,R.drawable.status_available);
        mBroadcastReadBitmap = BitmapFactory.decodeResource(res, R.drawable.status_broadcast_read);
        mBroadcastUnreadBitmap = BitmapFactory.decodeResource(res, R.drawable.status_broadcast_unread);
        mSendingBitmap = BitmapFactory.decodeResource(res, R.drawable.status_sending);
    }

    @Override
    protected String getKeyFor(ChatListItem value) {
        // Group rows are keyed by groupUri followed by their primary key, one-on-one rows by their
        // primary key alone; the base class maps each key to a row id, so a row keeps its id when
        // the list is reordered.
        return value.getIsGroup() ? value.getGroupConv().groupUri + value.getGroupConv().getPrimaryKey() : value.getConv().getPrimaryKey();
    }

    @Override
    protected boolean isInputPending() {

        // Reports pending while either source list is still loading, which makes the base class
        // skip the refresh instead of publishing a partial list.
        BbmdsModel model = Alaska.getBbmdsModel();
        StateAwareList<GroupConversation> inputGroup = Alaska.getGroupsModel().getGroupConversationList();
        return inputGroup.isPending() || model.getConversationList().isPending();
    }

    @Override
    protected ObservableValue<List<ChatListItem>> getInputList() {
        return new ComputedList<ChatListItem>() {
            @Override
            protected List<ChatListItem> compute() {
                final BbmdsModel model = Alaska.getBbmdsModel();
                final ObservableValue<List<Conversation>> obsInputChat = model.getVisibleConversationList();
                final StateAwareList<GroupConversation> obsInputGroup = Alaska.getGroupsModel().getGroupConversationList();

                List<GroupConversation> inputGroup = obsInputGroup.get();
                List<Conversation> inputChat = obsInputChat.get();

                // Sized for every input item, though groups without a positive timestamp are
                // dropped below.
                final ArrayList<ChatListItem> result = new ArrayList<ChatListItem>(inputChat.size() + inputGroup.size());

                /*
                 * Block update to result if input data not fully loaded.
                 * Without this hack, temporary zero input can flush the whole result, resulting in glitch.
                 */
                if (!obsInputGroup.isPending() && !model.getConversationList().isPending()) {

                    int i;
                    for (i = 0; i < inputChat.size(); i++) {
                        result.add(new ChatListItem(inputChat.get(i)));
                    }
                    for (i = 0; i < inputGroup.size(); i++) {
                        // Group conversations whose latestTimestamp is 0 or negative are left out
                        // of the widget.
                        if (inputGroup.get(i).latestTimestamp > 0L) {
                            result.add(new ChatListItem(inputGroup.get(i)));
                        }
                    }
                    // Newest first
                    Collections.sort(result, new Comparator<ChatListItem>() {
                        @Override
                        public int compare(ChatListItem lhs, ChatListItem rhs) {

                            // Arguments are swapped so larger timestamps sort first: with lhs at 5
                            // and rhs at 9, time1 is 9 and time2 is 5, the result is 1, and lhs
                            // moves after rhs. Comparing instead of subtracting keeps long
                            // differences from overflowing an int.
                            long time1 = rhs.getTimestamp();
                            long time2 = lhs.getTimestamp();
                            return time1 > time2 ? 1 : time2 > time1 ? -1 : 0;
                        }
                    });
                }
                // While either input is pending this is an empty list; the base class checks
                // isInputPending before reading it, so that empty list is not shown.
                return result;
            }
        };
    }

    private BbmdsModel getModel() {
        if (mModel == null) {
            mModel = Alaska.getBbmdsModel();
        }
        return mModel;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the widget host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses the single cell_conv_view_widget layout.
        return 1;
    }

    @Override
    protected RemoteViews createView(final int position) {
        // A new RemoteViews per row on every refresh, so updateView starts from the layout's
        // defaults and nothing carries over from an earlier row.
        return new RemoteViews(mContext.getPackageName(), R.layout.cell_conv_view_widget);
    }

    @Override
    protected void updateView(int position, RemoteViews view, final ChatListItem content) {

        // The model is lazy-loaded.
        final BbmdsModel model = getModel();
        // Default title state; only incoming one-on-one messages and group rows change it below,
        // so outgoing rows keep this one.
        view.setViewVisibility(R.id.last_msg_title_unread, View.VISIBLE);
        view.setViewVisibility(R.id.last_msg_title_read, View.GONE);

        // The extra names match the ones TapOnWidgetActivity reads; the host merges this fill-in
        // intent into the collection's click template.
        final Intent fillInIntent = new Intent();
        if (content.getIsGroup()) {
            fillInIntent.putExtra("groupConversationUri", content.getGroupConv().uri);
            fillInIntent.putExtra("groupUri", content.getGroupConv().groupUri);
        } else {
            fillInIntent.putExtra("conversation_uri", content.getConv().conversationUri);
        }
        view.setOnClickFillInIntent(R.id.cell_conv_view, fillInIntent);


        if (!content.getIsGroup()) {

            final Conversation itemConversation = content.getConv();

            final User owner = model.getUser(itemConversation.ownerUri);
            final List<String> participants = itemConversation.participants;

            // The last message and its sender drive the avatar, subject, icon and time below; its
            // id is derived from the conversation uri.
            final Message lastMessage = model.getMessage(BbmdsModel.conversationUriToId(itemConversation.conversationUri), itemConversation.lastMessage);
            final User sender = model.getUser(lastMessage.senderUri);
            final StringBuilder participantNames = new StringBuilder();

            // Builds the title from participant names. A separator is added only before a
            // non-empty name after the first, so names A, empty, C give A, C.
            for (int i = 0; i < participants.size(); ++i) {

                final User user = model.getUser(participants.get(i));

                String displayName = BbmdsUtil.getUserName(user);

                if (i > 0 && !TextUtils.isEmpty(displayName))
                    participantNames.append(", ");

                participantNames.append(displayName);
            }

            final Resources res = mContext.getResources();
            // A conversation with no participants gets a fixed fallback image and a
            // missing-participant title in both title views.
            if (participants.size() == 0) {
                view.setImageViewResource(R.id.roundAvatarView, 2130837610);
                view.setTextViewText(R.id.last_msg_title_unread, res.getString(R.string.missing_participant));
                view.setTextViewText(R.id.last_msg_title_read, res.getString(R.string.missing_participant));
            } else {
                // With one participant that user's avatar is shown; with more, the avatar of the
                // last message's sender is used.
                final User userWhoseAvatarShouldBeShown = participants.size() == 1 ? model.getUser(participants.get(0)) : sender;
                final Optional<Bitmap> avatar = ImageUtil.getBitmapFromImage(res, model.getAvatar(userWhoseAvatarShouldBeShown).get());
                // Falls back to the same fixed image when the avatar cannot be turned into a
                // bitmap.
                if (avatar.isPresent()) {
                    view.setImageViewBitmap(R.id.roundAvatarView, avatar.get());
                } else {
                    view.setImageViewResource(R.id.roundAvatarView, 2130837610);
                }
                view.setTextViewText(R.id.last_msg_title_unread, participantNames.toString());
                view.setTextViewText(R.id.last_msg_title_read, participantNames.toString());
            }

            // Typing and busy state are read from the first participant, so only non-conference
            // chats with at least one participant show them; other chats always show the last
            // message.
            if (!itemConversation.isConference && !participants.isEmpty()) {

                String userUri = participants.get(0);
                // Typing state is looked up by the participant uri and the conversation uri joined
                // with a vertical bar.
                if (model.hasTypingUser(userUri + "|" + itemConversation.conversationUri) == Existence.YES) {
                    view.setTextViewText(R.id.subject, res.getString(R.string.conversation_typing));
                } else {
                    view.setTextViewText(R.id.subject, BbmdsUtil.getMessageFromType(mContext, model, lastMessage, itemConversation, sender, owner, null));
                }

                view.setViewVisibility(R.id.cell_online_status, model.getUser(participants.get(0)).showBusy ? View.VISIBLE : View.INVISIBLE);
            } else {

                view.setTextViewText(R.id.subject, BbmdsUtil.getMessageFromType(mContext, model, lastMessage, itemConversation, sender, owner, null));
            }

            final String draftMessage;
            // Runs after the subject is set, so a saved draft replaces the typing text or the last
            // message preview.
            if (mAlaska.mDraftConversations.containsKey(itemConversation.conversationUri)) {
                draftMessage = mAlaska.mDraftConversations.get(itemConversation.conversationUri);
                view.setTextViewText(R.id.subject, draftMessage);
            } else {
                draftMessage = "";
            }

            // Picks the status icon. A draft wins in both directions; otherwise incoming messages
            // are ranked by type before read state, outgoing ones by delivery status before type.
            final Bitmap lastMessageIcon;
            final MessageType messageType = MessageType.parseMessageType(lastMessage.type);
            if (lastMessage.incoming) {

                if (TextUtils.isEmpty(draftMessage)) {

                    if (MessageType.PING.equals(messageType)) {
                        lastMessageIcon = mPingBitmap;
                    } else if (MessageType.PICTURE_TRANSFER.equals(messageType) || MessageType.FILE_TRANSFER.equals(messageType)) {
                        lastMessageIcon = mFileTransferBitmap;
                    } else if (lastMessage.status.equalsIgnoreCase("Read")) {
                        if (MessageType.BROADCAST.equals(messageType)) {
                            lastMessageIcon = mBroadcastReadBitmap;
                        } else {
                            lastMessageIcon = mReadBitmap;
                        }
                    } else if (MessageType.BROADCAST.equals(messageType)) {
                        lastMessageIcon = mBroadcastUnreadBitmap;
                    } else {
                        lastMessageIcon = mUnreadBitmap;
                    }
                } else {

                    lastMessageIcon = mDraftBitmap;
                }
                // Only incoming messages switch the title views by read state; outgoing rows keep
                // the defaults set at the top.
                if (!lastMessage.status.equalsIgnoreCase("Read")) {
                    view.setViewVisibility(R.id.last_msg_title_unread, View.INVISIBLE);
                    view.setViewVisibility(R.id.last_msg_title_read, View.VISIBLE);
                } else {
                    view.setViewVisibility(R.id.last_msg_title_unread, View.VISIBLE);
                    view.setViewVisibility(R.id.last_msg_title_read, View.GONE);
                }
            } else {

                if (!TextUtils.isEmpty(draftMessage)) {
                    lastMessageIcon = mDraftBitmap;
                } else if (lastMessage.status.equalsIgnoreCase("Sending")) {
                    if (MessageType.BROADCAST.equals(messageType)) {
                        lastMessageIcon = mBroadcastUnreadBitmap;
                    } else if (MessageType.PICTURE_TRANSFER.equals(messageType) || MessageType.FILE_TRANSFER.equals(messageType)) {
                        lastMessageIcon = mFileTransferBitmap;
                    } else {
                        lastMessageIcon = mSendingBitmap;
                    }
                } else if (lastMessage.status.equalsIgnoreCase("Sent")) {
                    lastMessageIcon = mSentBitmap;
                } else if (lastMessage.status.equalsIgnoreCase("Read")) {
                    // A read outgoing message shows the read icon in a conference and the R icon
                    // otherwise; delivered, below, shows the unread icon in a conference and the
                    // delivered icon otherwise.
                    if (itemConversation.isConference) {
                        lastMessageIcon = mReadBitmap;
                    } else {
                        lastMessageIcon = mRBitmap;
                    }
                } else if (lastMessage.status.equalsIgnoreCase("Delivered")) {
                    if (itemConversation.isConference) {
                        lastMessageIcon = mUnreadBitmap;
                    } else {
                        lastMessageIcon = mDeliveredBitmap;
                    }
                } else if (lastMessage.status.equalsIgnoreCase("Failed")) {
                    lastMessageIcon = mFailBitmap;
                } else if (lastMessage.status.equalsIgnoreCase("Pending")) {
                    lastMessageIcon = mPendingBitmap;
                } else {
                    // Any status not matched above, such as an empty string, gets the available
                    // icon.
                    lastMessageIcon = mAvailableBitmap;
                }
            }
            view.setImageViewBitmap(R.id.last_msg_icon, lastMessageIcon);

            // A timestamp of 0 or less clears the time text instead of formatting it.
            if (lastMessage.timestamp > 0) {

                view.setTextViewText(R.id.last_msg_time, DateUtil.observableChatBubbleHeaderTimestamp(mContext, lastMessage.timestamp));
            } else {

                view.setTextViewText(R.id.last_msg_time, "");
            }
        } else {

            final GroupConversation itemGroup = content.getGroupConv();
            GroupsModel mGroupsModel = Alaska.getGroupsModel();
            Group currentGroup = mGroupsModel.getGroup(itemGroup.groupUri);

            final Resources res = mContext.getResources();
            Drawable avatar = null;
            // The custom icon path is tried first; Drawable.createFromPath returns null when the
            // file cannot be decoded, which leads into the fallback below.
            if (!(currentGroup.customIcon.isEmpty())) {

                avatar = Drawable.createFromPath(currentGroup.customIcon);
            }

            if (avatar == null) {

                // The fallback picks a drawable from the icons_account_owner array, indexed by the
                // group's icon number; the TypedArray is recycled right after use, as the
                // framework requires.
                TypedArray icons = res.obtainTypedArray(R.array.icons_account_owner);
                avatar = icons.getDrawable((int) currentGroup.icon);
                icons.recycle();
            }

            view.setImageViewBitmap(R.id.roundAvatarView, ImageUtil.getBitmapFromDrawable(avatar));

            // The title is formatted from the group's name and the conversation's name, set in
            // both title views.
            view.setTextViewText(R.id.last_msg_title_unread, res.getString(R.string.group_list_group_name, currentGroup.name, itemGroup.name));
            view.setTextViewText(R.id.last_msg_title_read, res.getString(R.string.group_list_group_name, currentGroup.name, itemGroup.name));
            view.setTextViewText(R.id.subject, itemGroup.latestMessage);

            // isUpdated selects the unread icon and the same title views used for unread incoming
            // chats; otherwise the read icon and the default titles.
            if (itemGroup.isUpdated) {
                view.setImageViewBitmap(R.id.last_msg_icon, mUnreadBitmap);
                view.setViewVisibility(R.id.last_msg_title_unread, View.INVISIBLE);
                view.setViewVisibility(R.id.last_msg_title_read, View.VISIBLE);
            } else {
                view.setImageViewBitmap(R.id.last_msg_icon, mReadBitmap);
                view.setViewVisibility(R.id.last_msg_title_unread, View.VISIBLE);
                view.setViewVisibility(R.id.last_msg_title_read, View.GONE);
            }
            if (itemGroup.latestTimestamp > 0) {
                view.setTextViewText(R.id.last_msg_time, DateUtil.observableChatBubbleHeaderTimestamp(mContext, itemGroup.latestTimestamp));
            } else {
                view.setTextViewText(R.id.last_msg_time, "");
            }

        }
    }

}
