package com.garrobex.ids;

import android.content.Context;

/**
 * Entry point of the sign-in client. The native sign-in library, which is not here, sets it up
 * with the application context before any token or challenge work.
 */
public class IDS {

    private static BBIDStorage sBbidStorage;

    private IDS() {
    }

    static void init(final Context context) {
        sBbidStorage = new BBIDStorage(context.getApplicationContext());
    }

    static BBIDStorage getBbidStorage() {
        return sBbidStorage;
    }
}
