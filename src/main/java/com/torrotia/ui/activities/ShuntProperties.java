/*
 * Wraps a Properties table read from the optional assets file shunt.properties and exposes a host,
 * two ports and an enable flag, with defaults. loadShuntProperties reads the file on a background
 * thread and hands the result to the callback on the main thread. A missing or unreadable file
 * yields an empty table, so each getter falls back to its default.
 */
package com.torrotia.ui.activities;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Properties;

/**
 * Hold shunt properties as discovered from config files. Note: to override
 * default shunt configuration (and enable shunt), can add an assets/shunt.properties file.
 */
public class ShuntProperties implements Serializable {

    private final Properties mProperties;

    public ShuntProperties(Properties props) {
        mProperties = props;
    }

    public String getHost() {
        return mProperties.getProperty("host");
    }

    /**
     * Falls back to 2206 when the key is absent or not a valid integer, such as "22x6".
     */
    public int getPort() {
        String propertyStr = mProperties.getProperty("port");
        int port = 2206;
        if (propertyStr != null) {
            try {
                port = Integer.parseInt(propertyStr);
            } catch (NumberFormatException e) {
                // Safe to ignore
            }
        }
        return port;
    }

    /**
     * Same rule as getPort, with key groupPort and default 2207.
     */
    public int getGroupPort() {
        String propertyStr = mProperties.getProperty("groupPort");
        int port = 2207;
        if (propertyStr != null) {
            try {
                port = Integer.parseInt(propertyStr);
            } catch (NumberFormatException e) {
                // Safe to ignore
            }
        }
        return port;
    }

    public boolean isShuntEnabled() {
        // Boolean.parseBoolean is true only for "true" in any letter case; a missing key gives
        // null and hence false.
        return Boolean.parseBoolean(mProperties.getProperty("shunt"));
    }

    public interface ShuntPropertiesLoadedCallback {
        void onPropertiesLoaded(ShuntProperties props);
    }

    public static void loadShuntProperties(final Context context, final ShuntPropertiesLoadedCallback shuntPropertiesCallback) {
        AsyncTask<Void, Void, ShuntProperties> task = new AsyncTask<Void, Void, ShuntProperties>() {

            @Override
            protected ShuntProperties doInBackground(Void... params) {
                final Properties properties = new Properties();
                final ShuntProperties shuntProperties = new ShuntProperties(properties);
                try {
                    Resources resources = context.getResources();
                    // An IOException from open, such as a missing asset, or from load is caught
                    // below and leaves the table empty or partly filled.
                    InputStream stream = resources.getAssets().open("shunt.properties");
                    try {
                        properties.load(stream);
                    } finally {
                        stream.close();
                    }
                } catch (IOException e) {
                    // Ok not to have, relax
                }
                return shuntProperties;
            }

            @Override
            protected void onPostExecute(ShuntProperties shuntProperties) {
                // onPostExecute runs on the main thread; a null callback just discards the result.
                if (shuntPropertiesCallback != null) {
                    shuntPropertiesCallback.onPropertiesLoaded(shuntProperties);
                }
            }
        };
        task.execute();
    }
}
