/*
 * Turns app broadcasts into callbacks for one manage-identity result. manageIdentitySucceeded and
 * manageIdentityFailed send the result as a broadcast carrying the request id plus either a level
 * or a result code and info. start registers a receiver for both actions that calls the matching
 * callback and then finishedRunnable. The receiver unregisters itself after the first broadcast it
 * gets, so each start handles a single result. The request id is passed on to the callback but not
 * compared with any id.
 */
package com.garrobex.ids;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Internal class for registering listeners on Java side of a ManageIdentityEvent. This class registers receivers that
 * translates received intents to calls for the appropriate callback.
 */
public class ManageIdentityListener
{
	/**
	 * The action and extra names are shared between the senders below and the receiver in start,
	 * so both sides must agree.
	 */
	private static final String MANAGE_IDENTITY_SUCCEEDED = "com.garrobex.ids.MANAGE_IDENTITY_SUCCEEDED";
	private static final String MANAGE_IDENTITY_FAILED = "com.garrobex.ids.MANAGE_IDENTITY_FAILED";
	private static final String EXTRA_REQUEST_ID = "com.garrobex.ids.REQUEST_ID";
	private static final String EXTRA_LEVEL = "com.garrobex.ids.LEVEL";
	private static final String EXTRA_RESULT = "com.garrobex.ids.RESULT";
	private static final String EXTRA_INFO = "com.garrobex.ids.INFO";

	/**
	 * Registers a receiver that passes the next manage-identity result to the given callbacks
	 * and then unregisters itself.
	 */
	public static void start(Context context, final IManageIdentityCallback manageIdentityCallback, final IFailureCallback failureCallback, final Runnable finishedRunnable)
	{
		BroadcastReceiver mybroadcastReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				if (action.equals(MANAGE_IDENTITY_SUCCEEDED))
				{
					Ln.t("ManageIdentityListener received MANAGE_IDENTITY_SUCCEEDED request_id=%d", intent.getIntExtra(EXTRA_REQUEST_ID, -1));

					// -1 stands in for the request id or level when the extra is absent.
					int request_id = intent.getIntExtra(EXTRA_REQUEST_ID, -1);
					int level = intent.getIntExtra(EXTRA_LEVEL, -1);
					manageIdentityCallback.call(request_id, level);
					finishedRunnable.run();
				}
				if (action.equals(MANAGE_IDENTITY_FAILED))
				{
					Ln.t("ManageIdentityListener received MANAGE_IDENTITY_FAILED request_id=%d", intent.getIntExtra(EXTRA_REQUEST_ID, -1));

					int request_id = intent.getIntExtra(EXTRA_REQUEST_ID, -1);
					int result = intent.getIntExtra(EXTRA_RESULT, -1);
					String info = intent.getStringExtra(EXTRA_INFO);
					failureCallback.call(request_id, result, info);
					finishedRunnable.run();
				}
				// Runs after either action; one unregister removes this receiver from both
				// filters, because the same object was registered for each.
				context.unregisterReceiver(this);
				Ln.t("ManageIdentityListener unregistered");
			}
		};

		// From API 33 the not-exported flag limits delivery to broadcasts from this app; older
		// versions use the overload without flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			context.registerReceiver(mybroadcastReceiver, new IntentFilter(MANAGE_IDENTITY_SUCCEEDED), Context.RECEIVER_NOT_EXPORTED);
			context.registerReceiver(mybroadcastReceiver, new IntentFilter(MANAGE_IDENTITY_FAILED), Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			context.registerReceiver(mybroadcastReceiver, new IntentFilter(MANAGE_IDENTITY_SUCCEEDED));
			context.registerReceiver(mybroadcastReceiver, new IntentFilter(MANAGE_IDENTITY_FAILED));
		}

		Ln.t("ManageIdentityListener registered");
	}

	public static void manageIdentitySucceeded(Context context, RequestId requestId, int level)
	{
		Ln.t("ManageIdentityListener sending MANAGE_IDENTITY_SUCCEEDED request_id=%s", requestId);

		// Only the int value of the RequestId is sent, which the receiver reads back with
		// getIntExtra.
		context.sendBroadcast(new Intent(MANAGE_IDENTITY_SUCCEEDED).putExtra(EXTRA_REQUEST_ID, requestId.getRequestId()).putExtra(EXTRA_LEVEL, level));
	}

	public static void manageIdentityFailed(Context context, RequestId requestId, int result, String info)
	{
		Ln.t("ManageIdentityListener sending MANAGE_IDENTITY_FAILED request_id=%s", requestId);

		// info may be null, in which case getStringExtra in the receiver also gives null to the
		// failure callback.
		context.sendBroadcast(new Intent(MANAGE_IDENTITY_FAILED).putExtra(EXTRA_REQUEST_ID, requestId.getRequestId()).putExtra(EXTRA_RESULT, result).putExtra(EXTRA_INFO, info));
	}
}
