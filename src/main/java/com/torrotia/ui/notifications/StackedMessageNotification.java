/*
 * Builds one notification that stacks the latest one-to-one and group conversation messages. The
 * constructor derives the notification id from the first entry of each list. mergeConversation()
 * then filters the lists by the notifications setting and records whether any included message is
 * a ping. build() renders up to five entries as inbox lines and vibrates when a ping was found,
 * and post() skips posting when filtering left nothing.
 */
package com.torrotia.ui.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;

import com.torrotia.Alaska;
import com.torrotia.R;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.Conversation;
import com.torrotia.bbmds.Message;
import com.torrotia.bbmds.User;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.groups.Group;
import com.torrotia.groups.GroupConversation;
import com.torrotia.groups.GroupsModel;
import com.torrotia.ui.activities.MainActivity;
import com.torrotia.ui.messages.MessagesDelegateAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * AlaskaNotification for stacked m2m message notifications.
 *
 */
class StackedMessageNotification extends AlaskaNotification {

    private final Context mContext;
    private final BbmdsModel mModel;
    private final GroupsModel mGroupsModel;
    private List<Conversation> mConversationList = null;
    private List<GroupConversation> mGroupConversationList = null;
    private List<ConversationMessageNotification> mMessageNotificationList = null;
    /**
     * Set by mergeConversation() when an included one-to-one message is a ping; build() then adds
     * vibration.
     */
    private boolean hasPing;

    public StackedMessageNotification(Context context, BbmdsModel model, GroupsModel groupsModel,
                                      List<Conversation> conversationList,
                                      List<GroupConversation> groupConversationList,
                                      PendingIntent deleteIntent) {
        // The id joins the first conversation's URI and lastMessage value with the first group
        // conversation's URI and latestMessage. With no group conversations it looks like
        // uri#lastMessage_stacked-message-notification#, and with both lists empty it is
        // stacked-message-notification#_stacked-message-notification#. It changes whenever either
        // newest entry changes, and both lists must be non-null.
        super(context,
              deleteIntent,
              // Id built from the latest conversation and group conversation messages
              (conversationList.size() > 0 ? BbmdsModel.conversationIdToUri(conversationList.get(0).conversationUri)
              : "stacked-message-notification") + "#"
              + (conversationList.size() > 0 ? conversationList.get(0).lastMessage : "")
              + "_"
              + (groupConversationList.size() > 0 ? BbmdsModel.conversationIdToUri(groupConversationList.get(0).uri)
              : "stacked-message-notification") + "#"
              + (groupConversationList.size() > 0 ? groupConversationList.get(0).latestMessage : ""),
              1);
        mContext = context;
        mModel = model;
        mGroupsModel = groupsModel;
        mConversationList = conversationList;
        mGroupConversationList = groupConversationList;

        // Done here because build() and post() only read the merged list and the ping flag.
        mergeConversation();
    }

    @Override
    public Notification build() {
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.putExtra("active_section", 0);
        intent.setAction("com.torrotia.ui.activities.action.SECTION_CHANGED");
        // Request code 0 matches the section 0 extra. With FLAG_UPDATE_CURRENT, an existing
        // matching PendingIntent has its extras replaced.
        PendingIntent contentIntent =
                PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = getContext().getString(R.string.s_new_messages,
                                              mMessageNotificationList.size());
        NotificationCompat.Builder builder = getDefaultBuilder()
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setTicker(title)
                .setNumber(mMessageNotificationList.size())
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.ic_stat_bbm3_ns))
                .setSmallIcon(R.drawable.ic_stat_bbm3_ns);
        if (hasPing) {
            builder.setVibrate(VIBRATE_PATTERN);
        }

        // Create an inbox style for the new style notifications.
        NotificationCompat.InboxStyle inboxStyle;
        inboxStyle = new NotificationCompat.InboxStyle(builder);

        // Populate.
        for (int x = 0; x >= 0 && x < mMessageNotificationList.size(); x++) {
            // Only the first five entries get lines. One-to-one entries come first in the list, so
            // group lines appear only when fewer than five one-to-one entries were included.
            if (x < 5) {
                ConversationMessageNotification conversationMessage = mMessageNotificationList.get(x);
                // Type 0 entries were built from a message and a user, type 1 from a group
                // conversation and a group. Each branch calls only the getters whose fields its
                // constructor set, and every text part is HTML-encoded so only the added bold tags
                // act as markup.
                if (conversationMessage.getFromType()==0){
                    inboxStyle.addLine(Html.fromHtml("<b>" + TextUtils.htmlEncode(conversationMessage.getUserName()) + "</b>: " +
                        TextUtils.htmlEncode(conversationMessage.getLastMessage())));
                }else{
                    //In case of group conversation, display the group and conversation name.
                    inboxStyle.addLine(Html.fromHtml("<b>" + TextUtils.htmlEncode(conversationMessage.getGroupName()) + "(" +
                        TextUtils.htmlEncode(conversationMessage.getGroupConversationName())+ ")</b>: " +
                        TextUtils.htmlEncode(conversationMessage.getGroupLastMessage())));
                }
            }
        }

        // With seven entries, five lines are shown and the summary reads + 2 more; at five or
        // fewer it is empty.
        if (mMessageNotificationList.size() > 5) {
            inboxStyle.setSummaryText("+ " + (mMessageNotificationList.size() - 5) +
                    " more");
        } else {
            inboxStyle.setSummaryText("");
        }

        return inboxStyle.build();
    }

    @Override
    public void post() {
        // The merged list is empty when both input lists are empty, or when notifications are
        // disabled and no one-to-one last message is a ping; nothing is posted then.
        if (mMessageNotificationList.size() > 0) {
            super.post();
        }
    }

    private void mergeConversation() {
        // Read once per construction. When disabled, only one-to-one pings are kept and group
        // conversations are dropped entirely.
        final boolean displayNotification = Alaska.getSettings().notificationsEnabled();
        mMessageNotificationList = new ArrayList<ConversationMessageNotification>();
        for (int xConversationCounter = 0; xConversationCounter < mConversationList.size(); xConversationCounter++) {
            Conversation conversation = mConversationList.get(xConversationCounter);

            // Only each conversation's last message is looked up, so a conversation contributes at
            // most one entry.
            Message message = mModel.getMessage(BbmdsModel.conversationUriToId(conversation.conversationUri),
                                                conversation.lastMessage);
            //  Here we look for a ping. If it's a ping, we display the notification
            if (displayNotification || MessagesDelegateAdapter.MessageType.parseMessageType(message.type)
                    == MessagesDelegateAdapter.MessageType.PING) {
                if (MessagesDelegateAdapter.MessageType.parseMessageType(message.type)
                        == MessagesDelegateAdapter.MessageType.PING) {
                    hasPing = true;
                }
                // The sender is resolved from the message itself and stored with it for the bold
                // name in build().
                User user = mModel.getUser(message.senderUri);
                mMessageNotificationList.add(new ConversationMessageNotification(message, user));
            }
        }

        //  If notifications are disabled, group conversations are not shown.
        if (displayNotification) {
            for (int xConversationCounter = 0; xConversationCounter < mGroupConversationList.size(); xConversationCounter++) {
                GroupConversation conversation = mGroupConversationList.get(xConversationCounter);
                // The group is stored with its conversation so build() can show the group name
                // beside the conversation name.
                Group group = mGroupsModel.getGroup(conversation.groupUri);

                mMessageNotificationList.add(new ConversationMessageNotification(conversation, group));
            }
        }
    }

    public class ConversationMessageNotification {
        private Message mLastMessage;
        private User mUser;
        private GroupConversation mGroupConversation;
        private Group mGroup;
        /**
         * 0 marks a one-to-one entry and 1 a group entry. Fields of the other kind stay null, so
         * callers check this before using the type-specific getters.
         */
        private final int mFromType;

        public  ConversationMessageNotification(Message lastMessage, User user) {
            mFromType = 0;
            mLastMessage = lastMessage;
            mUser = user;
        }

        public  ConversationMessageNotification(GroupConversation groupConversation, Group group) {
            mFromType = 1;
            mGroupConversation = groupConversation;
            mGroup = group;
        }

        /**
         * Valid only for type 1 entries; on a type 0 entry mGroup is null.
         */
        public String getGroupName(){
            return mGroup.name;
        }

        public String getGroupConversationName(){
            return mGroupConversation.name;
        }

        public String getGroupLastMessage(){
            return mGroupConversation.latestMessage;
        }

        public String getUserName(){
            return BbmdsUtil.getUserName(mUser);
        }

        public String getLastMessage(){
            MessagesDelegateAdapter.MessageType messageType = MessagesDelegateAdapter.MessageType.parseMessageType(mLastMessage.type);
            // A ping shows the localized ping string instead of its message text. This reads the
            // outer class's mContext, so each instance depends on its enclosing notification.
            return (MessagesDelegateAdapter.MessageType.PING.equals(messageType) ? mContext.getString(R.string.ping) : mLastMessage.message);
        }

        public int getFromType(){
           return mFromType;
        }
    }
}
