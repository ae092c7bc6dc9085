/*
 * Builds the notification for a pending group invitation. The constructor copies the invitation id
 * and group name and decodes the large icon once. build() makes a tap intent that opens the
 * invitation on top of the main activity's section 4, or only that section when the id is null,
 * and adds title, text and ticker to the shared default builder.
 */
package com.torrotia.ui.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.TaskStackBuilder;

import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.groups.GroupInvitation;
import com.torrotia.groups.GroupsModel;
import com.torrotia.ui.activities.MainActivity;
import com.torrotia.ui.activities.ReceivedPendingGroupInviteActivity;

public class GroupInviteNotification extends AlaskaNotification
{
	/**
	 * Holds the same context that was passed to the base class.
	 */
	private final Context mContext;
	private final String mInviteId;
	private final String mGroupName;
	private final Bitmap mLargeIcon;

	public GroupInviteNotification(Context context, GroupsModel groupsModel, GroupInvitation invitation, PendingIntent deleteIntent)
	{
		// The tag is "_invite" plus the invitation id with id 4, so invitations with different ids
		// are different notifications under AlaskaNotification.equals.
		super(context, deleteIntent, "_invite" + invitation.invitationId, 4);
		mContext = context;
		mInviteId = invitation.invitationId;
		mGroupName = invitation.groupName;
		mLargeIcon = BitmapFactory.decodeResource(context.getResources(), 2130838044);
	}

	@Override
	public Notification build()
	{
		PendingIntent contentIntent;

		// With an id, the back stack puts the main activity below the invite screen. The request
		// code comes from the id's hash, so different invitations get separate PendingIntents, and
		// FLAG_ONE_SHOT lets each fire once.
		if (mInviteId != null)
		{
			Intent invite = new Intent(getContext(), ReceivedPendingGroupInviteActivity.class);
			invite.putExtra("invite_id", mInviteId);

			Intent main = new Intent(getContext(), MainActivity.class);
			main.putExtra("active_section", 4);
			main.setAction("com.torrotia.ui.activities.action.SECTION_CHANGED");
			main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			TaskStackBuilder stackBuider = TaskStackBuilder.create(getContext());
			stackBuider.addNextIntent(main);
			stackBuider.addNextIntent(invite);
			contentIntent = stackBuider.getPendingIntent(mInviteId.hashCode(), PendingIntent.FLAG_ONE_SHOT);
		}
		else
		{
			// Without an id, the tap opens only the main activity on section 4, with request code
			// 0.
			Ln.d("mInviteId is null, falling back to MainActivity");
			Intent intent = new Intent(getContext(), MainActivity.class);
			intent.putExtra("active_section", 4);
			intent.setAction("com.torrotia.ui.activities.action.SECTION_CHANGED");
			contentIntent = PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
		}
		String title = mContext.getText(R.string.groups_invite).toString();
		// The ticker puts the localized title and the group name into a format string.
		String ticker = String.format(getContext().getString(R.string.notification_group_invitation_body_ticker), title, mGroupName);

		return getDefaultBuilder().setContentTitle(title).setContentText(mGroupName).setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.icon_notification_24).setLargeIcon(mLargeIcon).setTicker(ticker).build();
	}
}
