/*
 * Keeps at most one notification posted and tracks when the user dismisses it. The PendingIntent
 * in mDeletedIntent broadcasts the same fixed action that mDeletedReceiver listens for. When it
 * arrives, the receiver records the dismissal time, marks the last notification deleted and
 * unregisters itself. show() replaces or cancels the last notification and registers the receiver
 * again whenever none is registered.
 */
package com.torrotia.ui.notifications;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.torrotia.AppModel;
import com.torrotia.Ln;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.groups.GroupsModel;
import com.torrotia.observers.ObservableMonitor;

public abstract class GenericNotificationMonitor extends ObservableMonitor
{
	protected final BbmdsModel mModel;
	protected final GroupsModel mGroupsModel;
	protected final Context mContext;
	protected final PendingIntent mDeletedIntent;
	protected AlaskaNotification mLastPostedNotification;

	/**
	 * Unregistering here matches show(), which treats a deleted last notification as meaning the
	 * receiver is not registered.
	 */
	protected final BroadcastReceiver mDeletedReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			Ln.i("Received broadcast about deleted notification: %s", intent);
			notificationDismissed();
			if (mLastPostedNotification != null)
				mLastPostedNotification.deleted();
			else
				Ln.e("Received deleted notification while we have no last notification");
			mContext.unregisterReceiver(this);
		}
		
	};

	public GenericNotificationMonitor(final Context context, final AppModel app)
	{
		super(1000L);
		mModel = app.getBbmds();
		mGroupsModel = app.getGroups();
		mContext = context;
		mDeletedIntent = PendingIntent.getBroadcast(mContext, 0, new Intent("com.torrotia.notification_deleted"), 0);
	}

	/**
	 * Seconds since the epoch of the latest dismissal; stays 0 until the first one.
	 */
	long lastNotificationDismiss = 0L;

	public void notificationDismissed()
	{
		lastNotificationDismiss = System.currentTimeMillis() / 1000L;
	}

	/**
	 * Posts the next notification in place of the last one, or cancels the last one when next is
	 * null. The deletion receiver stays registered while the last notification is not deleted; a
	 * dismissed notification is not posted again unchanged.
	 */
	protected void show(final AlaskaNotification next)
	{
		// Derived from the last notification's state and not stored: the receiver counts as
		// registered only while a last notification exists and is not deleted.
		final boolean registered = mLastPostedNotification != null && !mLastPostedNotification.isDeleted();
		if (next == null)
		{
			if (mLastPostedNotification != null)
				mLastPostedNotification.cancel();
			if (registered)
				mContext.unregisterReceiver(mDeletedReceiver);
			mLastPostedNotification = null;
			return;
		}
		// Example: the user dismissed A, so registered is false; a new notification with the same
		// tag and id as A returns here without being posted.
		if (mLastPostedNotification != null && !registered && next.equals(mLastPostedNotification))
			return;
		// An equal notification is not cancelled, since posting with the same tag and id replaces
		// it in place.
		if (mLastPostedNotification != null && !next.equals(mLastPostedNotification))
			mLastPostedNotification.cancel();
		if (!registered)
			mContext.registerReceiver(mDeletedReceiver, new IntentFilter("com.torrotia.notification_deleted"));
		next.post();
		mLastPostedNotification = next;
	}

}
