/*
 * Holds either a one-to-one conversation or a group conversation, with a flag saying which, so
 * both kinds can share one chat list and be ordered by getTimestamp.
 */
package com.torrotia.ui.activities;

import com.torrotia.bbmds.Conversation;
import com.torrotia.groups.GroupConversation;

public class ChatListItem {
    private final Conversation mConv;
    private final GroupConversation mGroupConv;
    private Boolean mIsGroup = false;

    public ChatListItem(Conversation conv) {
        mConv = conv;
        mIsGroup = false;
        mGroupConv = null;
    }

    public ChatListItem(GroupConversation groupConv) {
        mGroupConv = groupConv;
        mIsGroup = true;
        mConv = null;
    }

    public Boolean getIsGroup() {
        return mIsGroup;
    }

    public Conversation getConv() {
        return mConv;
    }

    public GroupConversation getGroupConv() {
        return mGroupConv;
    }

    public long getTimestamp() {
        // Each constructor sets only the field that matches the flag, so this reads the non-null
        // side.
        return mIsGroup ? mGroupConv.latestTimestamp : mConv.messageTimestamp;
    }

}
