package com.torrotia.ui.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.torrotia.R;
import com.torrotia.ui.activities.MainActivity;
import com.torrotia.ui.activities.StartupActivity;

/**
 * Class to build the foreground service notification
 */
public class BBMNotificationManager
{

	/**
	 * Create the persistent notification that will make the user aware of the system's
	 * still running (in the background)
	 * 
	 * @param context context used to build the notification
	 * @return a Notification for the persistent notification
	 */
	public static Notification getPersistentNotification(Context context)
	{
		NotificationCompat.Builder note = new NotificationCompat.Builder(context);
		note.setSmallIcon(R.drawable.icon_attention_24);
		note.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_attention_24));
		note.setContentTitle(context.getText(R.string.app_name));
		note.setContentText(context.getText(R.string.ongoing_notification_text));

		// Pending intent that starts the startup activity
		Intent notificationIntent = new Intent(context, StartupActivity.class);
		// This intent is overwritten by the setContentIntent call below, so tapping the
		// notification only opens MainActivity.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		note.setContentIntent(pendingIntent);
		// Replaced by the intent that opens the main activity with the explanation action
		Intent contentIntent = new Intent(context, MainActivity.class);
		// MainActivity receives this action string and no extras. Request code 0 with
		// FLAG_UPDATE_CURRENT reuses any matching PendingIntent.
		contentIntent.setAction("showOngoingNotificationExplanation");
		note.setContentIntent(PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		return note.build();
		
	}

}
