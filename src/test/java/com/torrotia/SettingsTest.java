/*
 * Builds Settings over the default SharedPreferences and checks the values it reports before
 * anything is stored, then that a value committed later is read on the next call, so Settings does
 * not cache what it read.
 */
package com.torrotia;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void readsDefaultsThenFollowsPreferences() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Settings settings = new Settings(prefs, context);

        assertTrue(settings.stickyNotification());
        assertTrue(settings.notificationsEnabled());
        assertFalse(settings.vibrateNotification());
        assertEquals(0, settings.ledNotificationColour());
        assertEquals(Settings.SOUND_URI, settings.soundNotificationUri());
        // The key is present though the test never wrote it, so a default is stored during setup.
        assertTrue(prefs.contains("show_action_bar_with_keyboard"));

        // commit writes synchronously, so the same Settings instance reads false at once.
        prefs.edit().putBoolean("notifications_enabled", false).commit();
        assertFalse(settings.notificationsEnabled());
    }
}
