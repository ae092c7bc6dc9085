package com.torrotia.ui.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.torrotia.Alaska;
import com.google.common.base.Objects;

/**
 * Class to support BBM notifications of various types.
 */
abstract class AlaskaNotification
{
	/**
	 * Notifications are identified by the (tag, id) pair. Posting again with the same pair
	 * replaces the one already shown, and cancel removes it.
	 */
	private final Context mContext;
	private final NotificationManager mNotificationManager;
	private final PendingIntent mDeleteIntent;
	private final String mTag;
	private final int mId;
	private boolean mDeleted;
	/**
	 * The first value is a 0 ms delay. After it, three 200 ms buzzes are separated by 50 ms
	 * pauses.
	 */
	protected static final long[] VIBRATE_PATTERN = { 0, 200, 50, 200, 50, 200 };

	/**
	 * 
	 * @param context
	 *            OS context.
	 * @param deleteIntent
	 *            Pending intent that will be sent to the OS if the notification gets dismissed.
	 * @param tag
	 *            Part of unique identifier.
	 * @param id
	 *            Part of unique identifier.
	 */
	public AlaskaNotification(Context context, PendingIntent deleteIntent, String tag, int id)
	{
		mContext = context;
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mDeleteIntent = deleteIntent;
		mTag = tag;
		mId = id;
		mDeleted = false;
	}

	/**
	 * Get a builder to create a notification with the base options that will be common across all subclass notifications
	 * @return a builder to build off of
	 */
	protected NotificationCompat.Builder getDefaultBuilder()
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
			.setOnlyAlertOnce(true)
			.setAutoCancel(true)
			.setDeleteIntent(mDeleteIntent)
			.setPriority(Notification.PRIORITY_MAX);

		// Common to each notification
		Uri uri =  Uri.parse(Alaska.getSettings().soundNotificationUri());
		boolean vibrate = Alaska.getSettings().vibrateNotification();
		int color = Alaska.getSettings().ledNotificationColour();

		// Clearing defaults stops the system default sound, vibration and lights from overriding
		// the user settings applied below.
		builder.setDefaults(0) // Set defaults to 0 to clear any inherited
			.setSound(uri);

		if (vibrate)
		{
			builder.setVibrate(VIBRATE_PATTERN);
		}

		// Each colour flashes 300 ms on and 1900 ms off. Case 0 gives 0xFFFF0000, 2 gives
		// 0xFFFFFF00, 3 gives 0xFF00FF00, 4 gives 0xFF00FFFF, 5 gives 0xFF0000FF and 6 gives
		// 0xFF800080. Any other value sets no lights.
		switch (color)
		{
			// LED colors with full alpha (0xFF)
			case 0:
				builder.setLights(0xFF << 24 | 0xFF << 16, 300, 1900);
				break;
			case 1:
				builder.setLights(0xFFFFFFFF, 300, 1900); // white
				break;
			case 2:
				builder.setLights(0xFF << 24 | 0xFF << 16 | 0xFF << 8, 300, 1900);
				break;
			case 3:
				builder.setLights(0xFF << 24 | 0xFF << 8, 300, 1900);
				break;
			case 4:
				builder.setLights(0xFF << 24 | 0xFF << 8 | 0xFF, 300, 1900);
				break;
			case 5:
				builder.setLights(0xFF << 24 | 0xFF, 300, 1900);
				break;
			case 6:
				builder.setLights(0xFF << 24 | 0x80 << 16 | 0x80, 300, 1900);
				break;
			default:
		}

		return builder;
	}
	
	/**
	 * Mark a notification as deleted
	 */
	public void deleted()
	{
		mDeleted  = true;
	}
	
	/**
	 * Check whether a notification has been deleted (dismissed by the user)
	 * @return true if the notification has been deleted
	 */
	public boolean isDeleted()
	{
		return mDeleted;
	}
	
	/**
	 * Build the underlying system notification.
	 * 
	 * @return Notification for pushing to system.
	 */
	public abstract Notification build();

	/**
	 * Publish this notification to system
	 */
	public void post()
	{
		getNotificationManager().notify(mTag, mId, build());
	}

	/**
	 * Cancel this notification
	 */
	public void cancel()
	{
		getNotificationManager().cancel(mTag, mId);
	}
	
	@Override
	public boolean equals(Object o)
	{
		// Two notifications count as equal when their (id, tag) pairs match. This stays
		// consistent with hashCode.
		return (o != null) && (o instanceof AlaskaNotification) && (mId == ((AlaskaNotification) o).mId)
			&& Objects.equal(mTag, ((AlaskaNotification) o).mTag);
	}
	
	@Override
	public int hashCode()
	{
		return Objects.hashCode(mId, mTag);
	}

	protected NotificationManager getNotificationManager()
	{
	    return mNotificationManager;
	}
	
	protected Context getContext()
	{
	    return mContext;
	}
}
