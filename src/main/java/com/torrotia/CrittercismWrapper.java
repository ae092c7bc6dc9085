/*
 * Lazily created singleton that looks up the Crittercism class by name once. Every call checks
 * that the class was found and invokes its static methods through reflection. Failures are logged
 * instead of thrown.
 */
package com.torrotia;

import android.content.Context;

import java.lang.reflect.Method;

import org.json.JSONObject;

// This class uses the reflection API to avoid
// compile-time references to the Crittercism
// library, which may not be available.
public class CrittercismWrapper {
    /**
     * The holder is initialized the first time getInstance reads it, and JVM class initialization
     * makes that creation happen once across threads.
     */
    private static class SingletonHolder {
        public static final CrittercismWrapper INSTANCE = new CrittercismWrapper();
    }

    private Class<?> crittercism;

    private CrittercismWrapper() {
        try {
            // A null class marks the library as missing; the methods below then do nothing.
            crittercism = Class.forName("com.crittercism.app.Crittercism");
        } catch (ClassNotFoundException ex) {
            Ln.i("Crittercism lib not available");
            crittercism = null;
        }
    }

    public static CrittercismWrapper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void setUsername(final String username) {
        if (isLibraryAvailable()) {
            try {
                Method method = crittercism.getDeclaredMethod("setUsername", String.class);
                // The receiver is null because the method is static.
                method.invoke(null, username);
                Ln.i("Crittercism: username set successfully");
            } catch (Exception ex) {
                Ln.e("Crittercism: error setting username", ex);
            }
        }
    }

    public boolean isLibraryAvailable() {
        return (crittercism != null);
    }

    public void init(final Context applicationContext, final String appID, final JSONObject ... extras) {
        if (isLibraryAvailable()) {
            try {
                // The extras array is passed as one argument to match the JSONObject[] parameter
                // of the looked-up method.
                Method method = crittercism.getDeclaredMethod("init", Context.class, String.class, JSONObject[].class);
                method.invoke(null, applicationContext, appID, extras);
                Ln.i("Crittercism: Initialized");
            } catch (Exception ex) {
                Ln.e("Crittercism: error initializing", ex);
            }
        }
    }
}
