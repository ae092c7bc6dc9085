/*
 * When the device finishes booting, this receiver loads the shunt properties and, in the load
 * callback, starts BbmService with those properties attached to the start intent. Broadcasts with
 * any other action do nothing.
 */
package com.torrotia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torrotia.BbmService;
import com.torrotia.Ln;
import com.torrotia.ui.activities.ShuntProperties;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        Ln.lc("onReceive", BootCompletedReceiver.class);
        // The action string is compared exactly, so only the boot-completed broadcast triggers the
        // properties load.
        if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            //Auto start the service
            Ln.w("Auto start the BBM service");
            ShuntProperties.loadShuntProperties(context, new ShuntProperties.ShuntPropertiesLoadedCallback() {
                @Override
                public void onPropertiesLoaded(ShuntProperties shuntProperties) {
                    Intent serviceIntent = new Intent(context, BbmService.class);
                    // The putExtra overload that accepts this object requires ShuntProperties to
                    // be Parcelable or Serializable.
                    serviceIntent.putExtra("com.torrotia.ShuntProperties", shuntProperties);
                    context.startService(serviceIntent);
                }
            });
        }
    }
}
