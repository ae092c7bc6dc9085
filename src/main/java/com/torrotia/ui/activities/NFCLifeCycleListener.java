/*
 * On each resume of a watched activity on a device with NFC, registers the shared NFCInviteRequest
 * as that activity's NDEF push-complete callback.
 */
package com.torrotia.ui.activities;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.torrotia.ui.NFCInviteRequest;
import com.lanraria.WatchedActivity;

public class NFCLifeCycleListener extends WatchedActivity.LifeCycleAdapter {
    
    @Override
    public void onActivityResumed(WatchedActivity watchedActivity) {
        if (watchedActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            // getDefaultAdapter can still return null, so the call is guarded by both the feature
            // check and the null check.
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(watchedActivity);
            if (nfcAdapter != null) {
                nfcAdapter.setOnNdefPushCompleteCallback(NFCInviteRequest.getInstance(watchedActivity), watchedActivity);
            }
        }
    }
}
