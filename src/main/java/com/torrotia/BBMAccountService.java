package com.torrotia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service for account management.
 */
public class BBMAccountService extends Service {
    // Guards the one-time creation of the Authenticator, which is shared
    // between different instances of this service class.
    private static final Object sServiceLock = new Object();
    private static BBMAuthenticator sAuthenticator = null;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (sServiceLock) {
            if (sAuthenticator == null) {
                sAuthenticator = new BBMAuthenticator(this.getApplicationContext());
            }
        }
    }

    /**
     * Android calls onCreate before onBind, so sAuthenticator is set by then.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return sAuthenticator.getIBinder();
    }
}
