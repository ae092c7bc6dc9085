/*
 * Flushes the event tracker's queued data and stores the upload time in the default shared
 * preferences.
 */
package com.torrotia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torrotia.Alaska;

public class MixPanelUpdates extends BroadcastReceiver {

    /*
     * Flushes the pending MixPanel data and records the time of the upload.
     */

    @Override
    public void onReceive(Context context, Intent intent) {
        // Trigger mixPanel flush
        Alaska.getInstance().getEventTracker().flush();
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = pref.edit();
        // The stamp is milliseconds since the Unix epoch, stored as a long under
        // "mixpanel_last_upload".
        prefEditor.putLong("mixpanel_last_upload", System.currentTimeMillis());
        // apply() commits to memory at once and writes to disk in the background, so onReceive
        // does not block on file I/O.
        prefEditor.apply();
    }
}
