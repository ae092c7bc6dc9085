package com.torrotia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torrotia.Alaska;

/**
 * Submits the current location setting to BBMDS again when the time zone has changed.
 */
public class LocationTimeZoneChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Sets the unchanged value again so that it is submitted under the new time zone.
        Alaska.getBbmdsModel().setShowLocation(Alaska.getBbmdsModel().getShowLocation(), context);
    }
}
