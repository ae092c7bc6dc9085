/*
 * Each run counts the unread contact invites and filters the group invitations down to the unread
 * ones, then picks what show gets: null when both are zero, a single group notification when the
 * only unread invite is one group invite, and a stacked notification otherwise.
 */
package com.torrotia.ui.notifications;

import android.content.Context;

import com.torrotia.AppModel;
import com.torrotia.bbmds.util.FilteredList;
import com.torrotia.groups.GroupInvitation;
import com.torrotia.observers.ObservableList;

/**
 * Posts a notification for the unread contact and group invites: one group invite on its own,
 * otherwise a stacked one.
 */
public class InviteNotificationMonitor extends GenericNotificationMonitor {

    public InviteNotificationMonitor(final Context context, final AppModel app) {
        super(context, app);
    }

    @Override
    protected void run() {
        // The filtered view wraps the group invitation list, keeping only items whose isUnread is
        // set.
        final ObservableList<GroupInvitation> groupInvites =
                new FilteredList<GroupInvitation>(mGroupsModel.getGroupInvitationList()) {
                    @Override
                    protected boolean matches(GroupInvitation item) {
                        return item.isUnread;
                    }
                };
        final int contactInvites = mModel.getUnreadInvitesList().size();

        // One contact invite with no group invites, or two group invites with no contact invites,
        // both fall to the stacked branch.
        if (contactInvites == 0 && groupInvites.size() == 0) {
            show(null);
        } else if (contactInvites == 0 && groupInvites.size() == 1) {
            show(new GroupInviteNotification(mContext, mGroupsModel, groupInvites.get(0), mDeletedIntent));
        } else {
            show(new StackedInviteNotification(mContext, mModel, mModel.getUnreadInvitesList(), groupInvites,
                    mDeletedIntent));
        }
    }
}
