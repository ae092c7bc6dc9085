/*
 * Each run gathers two sets: visible chats whose last message is incoming, not marked Read and
 * newer than lastNotificationDismiss, and group chats flagged as updated with a latest timestamp
 * past that same point. It then passes show null, a single group notification, or a stacked one
 * covering both sets.
 */
package com.torrotia.ui.notifications;

import android.content.Context;

import com.torrotia.AppModel;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.Conversation;
import com.torrotia.bbmds.Message;
import com.torrotia.groups.GroupConversation;

import java.util.ArrayList;
import java.util.List;

/**
 * Posts one stacked notification for the chats and group chats with unread messages newer than
 * the last dismissal, leaving out the chat the user has open.
 */
public class MessageNotificationMonitor extends GenericNotificationMonitor {

    public MessageNotificationMonitor(final Context context, final AppModel app) {
        super(context, app);
    }

    @Override
    protected void run() {
        final String activeConversationUri = mModel.getActiveConversationUri();
        final List<Conversation> conversations = new ArrayList<Conversation>();
        for (Conversation conversation : mModel.getVisibleConversationList().get()) {
            // An active uri that matches no conversation, such as null, skips nothing.
            if (conversation.conversationUri.equals(activeConversationUri)) {
                continue;
            }
            // The message is looked up by the conversation's id and its lastMessage, so only the
            // newest message decides whether a chat qualifies.
            Message message = mModel.getMessage(BbmdsModel.conversationUriToId(conversation.conversationUri),
                    conversation.lastMessage);
            // The status test ignores case, and the timestamp must be strictly later than the last
            // dismissal, so a message stamped exactly at that moment stays silent.
            if (message.incoming && !"Read".equalsIgnoreCase(message.status)
                    && message.timestamp > lastNotificationDismiss) {
                conversations.add(conversation);
            }
        }

        final List<GroupConversation> groupConversations = new ArrayList<GroupConversation>();
        for (GroupConversation groupConversation : mGroupsModel.getGroupConversationList().get()) {
            if (groupConversation.isUpdated && groupConversation.latestTimestamp > lastNotificationDismiss) {
                groupConversations.add(groupConversation);
            }
        }

        if (conversations.isEmpty() && groupConversations.isEmpty()) {
            show(null);
        } else if (conversations.isEmpty() && groupConversations.size() == 1) {
            show(new GroupMessageNotification(mContext, mGroupsModel, groupConversations.get(0), mDeletedIntent));
        } else {
            show(new StackedMessageNotification(mContext, mModel, mGroupsModel, conversations, groupConversations,
                    mDeletedIntent));
        }
    }
}
