/*
 * Builds the notification for the latest message in a group conversation. The constructor looks up
 * the group, requires both group and conversation to exist, copies the latest message text and
 * prepares a large icon at the system's large icon size. That icon comes from the group's custom
 * icon file or from the built-in group icon array. build() makes the tap intent, a conversation
 * screen above the group lobby or the main activity when a uri is missing, and adds group name,
 * text and ticker to the shared default builder.
 */
package com.torrotia.ui.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.TaskStackBuilder;

import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.groups.Group;
import com.torrotia.groups.GroupConversation;
import com.torrotia.groups.GroupsModel;
import com.torrotia.ui.activities.GroupConversationActivity;
import com.torrotia.ui.activities.GroupLobbyActivity;
import com.torrotia.ui.activities.MainActivity;
import com.torrotia.util.Existence;
import com.torrotia.util.ImageResizer;
import com.google.common.base.Preconditions;

public class GroupMessageNotification extends AlaskaNotification
{
	private final Group mGroup;
	private final GroupConversation mGroupConv;
	private final String mMessageText;
	private Drawable mAvatar;
	private Bitmap mLargeIcon;

	public GroupMessageNotification(Context context, GroupsModel groupsModel, GroupConversation groupConversation, PendingIntent deleteIntent)
			throws IllegalStateException
	{
		// The conversation uri is the tag and 3 the id, so each conversation has its own
		// notification slot and equality.
		super(context, deleteIntent, groupConversation.uri, 3);
		mGroupConv = groupConversation;
		mGroup = groupsModel.getGroup(mGroupConv.groupUri);
		
		// Preconditions.checkState throws IllegalStateException with the given message when either
		// check fails.
		Preconditions.checkState(
				mGroupConv != null && mGroupConv.exists == Existence.YES
				, "Conversation can not be null and must exist");
		Preconditions.checkState(
				mGroup != null && mGroup.exists == Existence.YES
				, "Group can not be null and must exist");
		
		// The text is fixed at construction; a newer message needs a new instance to show up.
		mMessageText = groupConversation.latestMessage;
		
		// A non-empty customIcon is decoded as an image file at the system large icon size, whose
		// dimensions are truncated to int.
		if(!mGroup.customIcon.isEmpty())
		{
			mLargeIcon = ImageResizer.decodeSampledBitmapFromFile(mGroup.customIcon, (int) context.getResources()
					.getDimension(android.R.dimen.notification_large_icon_width), (int) context.getResources()
					.getDimension(android.R.dimen.notification_large_icon_height), null);
		}
		else
		{
			// The group's icon value is cast to an int index into the icon array, and the
			// TypedArray is recycled once the drawable has been taken from it.
			final TypedArray groupIcons = context.getResources().obtainTypedArray(R.array.groupIcons);
			mAvatar = groupIcons.getDrawable((int) mGroup.icon);
			groupIcons.recycle();

			// init bitmap used by the Android notification mechanism
			if (mAvatar instanceof BitmapDrawable)
			{
				mLargeIcon = Bitmap.createScaledBitmap(((BitmapDrawable) mAvatar).getBitmap(), (int) context.getResources().getDimension(
						android.R.dimen.notification_large_icon_width), (int) context.getResources().getDimension(
						android.R.dimen.notification_large_icon_height), false);
			}
			else
			{
				// Any other drawable is drawn onto a new ARGB_8888 bitmap, with bounds stretched
				// over the whole canvas.
				mLargeIcon = Bitmap.createBitmap((int) context.getResources().getDimension(android.R.dimen.notification_large_icon_width),
						(int) context.getResources().getDimension(android.R.dimen.notification_large_icon_height), Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(mLargeIcon);
				mAvatar.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				mAvatar.draw(canvas);
			}
		}
	}

	@Override
	public Notification build()
	{
		PendingIntent contentIntent;
		// With either uri missing, the tap opens the main activity on section 0, with request code
		// 0.
		if (mGroupConv.uri == null || mGroup.uri == null)
		{
			Ln.d("mGroupConv.uri or mGroup.uri is null, falling back to MainActivity");
			Intent intent = new Intent(getContext(), MainActivity.class);
			intent.putExtra("active_section", 0);
			intent.setAction("com.torrotia.ui.activities.action.SECTION_CHANGED");
			contentIntent = PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
		}
		else 
		{
			Intent groupConversation = new Intent(getContext(), GroupConversationActivity.class);
			groupConversation.putExtra("groupConversationUri", mGroupConv.uri);
			groupConversation.putExtra("groupUri", mGroup.uri);
			groupConversation.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			Intent groupLobby = new Intent(getContext(), GroupLobbyActivity.class);
			groupLobby.putExtra("groupUri", mGroup.uri);
			groupLobby.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// The lobby sits below the conversation in the back stack. The request code comes from
			// the conversation uri's hash, so each conversation gets its own one-shot
			// PendingIntent.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(getContext());
			stackBuilder.addNextIntent(groupLobby);
			stackBuilder.addNextIntent(groupConversation);
			contentIntent = stackBuilder.getPendingIntent(mGroupConv.uri.hashCode(), PendingIntent.FLAG_ONE_SHOT);
		}
		
		// Format arguments go in this order: group name, conversation name, message text.
		String ticker = String.format(getContext().getResources().getString(R.string.notification_group_message_ticker),
				mGroup.name, mGroupConv.name, mMessageText);

		// @formatter:off
		return getDefaultBuilder()
				.setContentTitle(mGroup.name)
				.setContentText(mMessageText)
				.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.icon_notification_24)
				.setLargeIcon(mLargeIcon)
				.setTicker(ticker).build();
		// @formatter:on
	}
}
