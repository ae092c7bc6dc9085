/*
 * Builds one summary notification that lists pending contact invitations and group invitations
 * together. The constructor turns both observable lists into display items (a name and a short
 * timestamp) once, so build() shows the invites as they were at construction, and later list
 * changes need a new instance. build() turns that snapshot into an inbox-style notification with
 * at most five lines plus a count of the rest.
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

import com.torrotia.R;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.PendingContact;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.groups.GroupInvitation;
import com.torrotia.observers.ObservableList;
import com.torrotia.ui.activities.MainActivity;
import com.torrotia.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * AlaskaNotification for stacked invite notifications.
 *
 */
public class StackedInviteNotification extends AlaskaNotification {

    private final Context mContext;
    private final BbmdsModel mModel;
    private final ObservableList<PendingContact> mInviteList;
    private final ObservableList<GroupInvitation> mGroupInviteList;
    /**
     * Set only by mergeInviteLists(). Contact invites come first, then group invites, and that
     * order decides which five appear in the expanded view.
     */
    private List<InviteNotificationItem> mInviteNotificationList;

    public StackedInviteNotification(Context context, BbmdsModel model,
                                     ObservableList<PendingContact> inviteList,
                                     ObservableList<GroupInvitation> groupInviteList,
                                     PendingIntent deleteIntent) {
        super(context,
              deleteIntent,
              //Static id that will never change so only one instance of this notification will ever be fired
              "stacked-invite-notification",
              2);
        mContext = context;
        mModel = model;
        mInviteList = inviteList;
        mGroupInviteList = groupInviteList;

        // Must run before build(), which reads the merged list's size and entries with no null
        // check.
        mergeInviteLists();
    }

    @Override
    public Notification build() {
        Intent intent = new Intent(getContext(), MainActivity.class);
        // The value 4 is used both as the section extra and as the PendingIntent request code
        // below. With FLAG_UPDATE_CURRENT, a matching existing PendingIntent is reused and its
        // extras are replaced by these.
        intent.putExtra("active_section", 4);
        intent.setAction("com.torrotia.ui.activities.action.SECTION_CHANGED");
        PendingIntent contentIntent =
                PendingIntent.getActivity(getContext(), 4, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The title and badge number both use the full merged count, not just the lines shown.
        String title = getContext().getString(R.string.s_new_invitations, mInviteNotificationList.size());
        NotificationCompat.Builder builder = getDefaultBuilder();
        builder.setContentTitle(title)
              .setContentIntent(contentIntent)
              .setSmallIcon(R.drawable.ic_stat_bbm3_ns)
              .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher))
              .setNumber(mInviteNotificationList.size())
              .setTicker(title);

        // Create an inbox style for the new style notifications.
        NotificationCompat.InboxStyle inboxStyle;
        inboxStyle = new NotificationCompat.InboxStyle(builder);

        // Populate.
        for (int x = 0; x >= 0 && x < mInviteNotificationList.size(); x++) {
            // Only the first five items become lines: with eight invites, items 0 to 4 are shown
            // and the other three are counted in the summary text.
            if (x < 5) {
                InviteNotificationItem inviteItem = mInviteNotificationList.get(x);
                String name = inviteItem.getFrom();
                String time = inviteItem.getTimestamp();
                // The name is HTML-encoded before being wrapped in bold tags, so characters such
                // as < or & show literally. String.valueOf turns a null name into the text null.
                inboxStyle.addLine(Html.fromHtml("<b>" + TextUtils.htmlEncode(String.valueOf(name)) + "</b> " + time));
            }
        }

        // With five or fewer items the summary is empty; with 12 it reads + 7 more.
        if (mInviteNotificationList.size() > 5) {
            inboxStyle.setSummaryText("+ " + (mInviteNotificationList.size() - 5) +
                                      " more");
        } else {
            inboxStyle.setSummaryText("");
        }

        return inboxStyle.build();
    }

    private void mergeInviteLists() {
        mInviteNotificationList = new ArrayList<InviteNotificationItem>();
        for (int xInviteCounter = 0; xInviteCounter < mInviteList.size(); xInviteCounter++) {
            // Contact invites carry only a user URI, so the display name comes from looking up
            // that user in the model, while group invites below already carry their name.
            String name = BbmdsUtil.getUserName(mModel.getUser(mInviteList.get(xInviteCounter).userUri));
            String time = DateUtil.observableShortTimestamp(mContext,mInviteList.get(xInviteCounter).timestamp);
            mInviteNotificationList.add(new InviteNotificationItem(name,time));
        }

        for (int xInviteCounter = 0; xInviteCounter < mGroupInviteList.size(); xInviteCounter++) {
            String groupName = mGroupInviteList.get(xInviteCounter).groupName;
            String time = DateUtil.observableShortTimestamp(mContext, mGroupInviteList.get(xInviteCounter).timestamp);
            mInviteNotificationList.add(new InviteNotificationItem(groupName,time));
        }
    }

    /**
     * Holds already formatted strings, so build() does no lookups or date formatting.
     */
    public class InviteNotificationItem {
        private final String mFrom;
        private final String mTimestamp;

        public  InviteNotificationItem(String from, String timestamp) {
            mFrom = from;
            mTimestamp = timestamp;
        }

        public String getFrom(){
            return mFrom;
        }

        public String getTimestamp(){
            return mTimestamp;
        }
    }
}
