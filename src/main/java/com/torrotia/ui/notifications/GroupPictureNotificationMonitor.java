/*
 * Each run scans the group list, gathers the names of groups flagged with new pictures that are
 * not set to ignore updates, and passes show either one notification listing them or null when
 * none qualify. The notification joins the names for its text and, when tapped, opens MainActivity
 * with section 2 requested.
 */
package com.torrotia.ui.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.torrotia.AppModel;
import com.torrotia.R;
import com.torrotia.groups.Group;
import com.torrotia.ui.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Posts a notification naming the groups that have new pictures; tapping it opens the groups
 * section.
 */
public class GroupPictureNotificationMonitor extends GenericNotificationMonitor {

    public GroupPictureNotificationMonitor(final Context context, final AppModel app) {
        super(context, app);
    }

    @Override
    protected void run() {
        final List<String> groupNames = new ArrayList<String>();
        for (Group group : mGroupsModel.getGroupList().get()) {
            if (group.isPicturesUpdated && !group.ignoreUpdatesForThisGroup) {
                groupNames.add(group.name);
            }
        }
        // Names keep the order of the group list, so groups "A" and "B" give the text "A, B" and
        // an id ending in "A,B".
        show(groupNames.isEmpty() ? null : new GroupPictureNotification(mContext, groupNames, mDeletedIntent));
    }

    private static class GroupPictureNotification extends AlaskaNotification {
        private final String mText;

        GroupPictureNotification(Context context, List<String> groupNames, PendingIntent deleteIntent) {
            // The id follows the names, so a change of groups replaces the notification.
            super(context, deleteIntent, "group-picture-notification#" + TextUtils.join(",", groupNames), 5);
            mText = TextUtils.join(", ", groupNames);
        }

        @Override
        public Notification build() {
            Intent intent = new Intent(getContext(), MainActivity.class);
            // The extra and the action together tell MainActivity which section to show.
            intent.putExtra("active_section", 2);
            intent.setAction("com.torrotia.ui.activities.action.SECTION_CHANGED");
            PendingIntent contentIntent =
                    PendingIntent.getActivity(getContext(), 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            String title = getContext().getString(R.string.group_picture_notification_title);
            return getDefaultBuilder()
                    .setContentTitle(title)
                    .setContentText(mText)
                    .setTicker(title)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.icon_notification_24)
                    .build();
        }
    }
}
