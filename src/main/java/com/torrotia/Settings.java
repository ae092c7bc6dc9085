/*
 * Keeps typed views of shared preferences that stay in step with the stored values. getBoolean()
 * creates one Entry per key on first use and caches it in mValues. Writes through Entry.set() go
 * to the preferences first, and the registered change listener re-reads any cached entry whenever
 * its key changes, whoever changed it. The constructor registers that listener and seeds defaults
 * before any getter runs. A few getters read the preferences directly instead, so their values are
 * neither cached nor observable.
 */
package com.torrotia;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.torrotia.util.Equal;
import com.torrotia.util.Mutable;

import java.io.File;
import java.util.HashMap;

/**
 * Manages the apps local settings. Specify a type for a setting entry and a
 * (parameterized) method and the base class will handle the required creation
 * and management of an on-device persistant data.
 */
public class Settings {
    /**
     * Evaluated once at class load from the external storage path; it is the fallback when no
     * sound URI is stored.
     */
    public static final String SOUND_URI = "file://" + Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_RINGTONES + File.separator
            + "bbm_tone.wav";

    protected final SharedPreferences mPreferences;
    /**
     * Cache of entries by preference key; the listener refreshes only keys already requested
     * through a getter.
     */
    protected final HashMap<String, Entry<?>> mValues;

    /**
     * Kept in a field because SharedPreferences holds registered listeners weakly, so a listener
     * with no other reference could be collected.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Entry<?> entry = mValues.get(key);
            if (entry != null) {
                entry.readFromPreferences();
            }
        }
    };

    public Settings(SharedPreferences prefs, Context context) {
        mPreferences = prefs;
        mValues = new HashMap<String, Entry<?>>();
        mPreferences.registerOnSharedPreferenceChangeListener(mChangeListener);
        initDefaults(context);
    }

    public void initDefaults(Context context) {

        // Writes only when the key is absent, so a stored choice is never overwritten; medium and
        // low density screens get false, all others get true.
        if (!mPreferences.contains("show_action_bar_with_keyboard")) {
            SharedPreferences.Editor editor = mPreferences.edit();
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            int screenDensity = metrics.densityDpi;
            if (screenDensity == DisplayMetrics.DENSITY_MEDIUM) {
                editor.putBoolean("show_action_bar_with_keyboard", false);
            } else if (screenDensity == DisplayMetrics.DENSITY_LOW) {
                editor.putBoolean("show_action_bar_with_keyboard", false);
            } else {
                editor.putBoolean("show_action_bar_with_keyboard", true);
            }
            editor.apply();
        }
    }

    /**
     * Local values are represented by specific subclasses of this. In order to
     * follow settings, simply subscribe to this class
     * 
     * @param <V>
     */
    abstract class Entry<V> extends Mutable<V> {
        Entry(V value) {
            super(value);
        }

        @Override
        public void set(V newValue) {
            // Equal values are skipped, so observers are not notified for a write that changes
            // nothing.
            if (!Equal.isEqual(mValue, newValue)) {
                // The cached value changes and observers are notified only if the preference write
                // succeeded; on failure the old value stays.
                if (externalSet(newValue)) {
                    internalSet(newValue);
                }
            }
        }

        void internalSet(V newValue) {
            // called by the subclass or Android (via the sharepreferences
            // listener)
            mValue = newValue;
            mObservableHelper.notifyObservers();
        }

        protected abstract boolean externalSet(V newValue);

        protected abstract void readFromPreferences();
    }

    /**
     * Returns the cached entry when there is one, so the default given on the first call for a key
     * is the one used from then on. The unchecked cast assumes each key is only ever requested as
     * a Boolean.
     */
    protected Mutable<Boolean> getBoolean(final String key, final boolean defaultValue) {
        @SuppressWarnings("unchecked")
        Entry<Boolean> value = (Entry<Boolean>) mValues.get(key);
        if (value == null) {
            boolean prefValue = mPreferences.getBoolean(key, defaultValue);
            value = new Entry<Boolean>(prefValue) {
                @Override
                public boolean externalSet(Boolean newValue) {
                    // commit() writes synchronously and returns success, which set() needs before
                    // it updates the cached value.
                    return mPreferences.edit().putBoolean(key, newValue).commit();
                }

                @Override
                protected void readFromPreferences() {
                    internalSet(mPreferences.getBoolean(key, defaultValue));
                }
            };
            mValues.put(key, value);
        }
        return value;
    }

    public boolean stickyNotification() {
        return getBoolean("sticky_notification", true).get();
    }

    public boolean notificationsEnabled() {
        return getBoolean("notifications_enabled", true).get();
    }

    public boolean showMusicUpdates() {
        return getBoolean("notification_show_music_updates", true).get();
    }

    public String soundNotificationUri() {
        // Read straight from the preferences on each call, without a cached entry.
        return mPreferences.getString("notification_sound_uri", SOUND_URI);
    }

    public boolean vibrateNotification() {
        return getBoolean("notification_vibrate_enabled", false).get();
    }

    public int ledNotificationColour() {
        // Returns 0 when no colour is stored.
        return mPreferences.getInt("notification_led_colour", 0);
    }
    
    public boolean showOngoingNotificationExplanation(){
    	return getBoolean("show_ongoing_notification_explanation", true).get();
    }

}
