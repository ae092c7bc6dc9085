/*
 * Starts the app with launch, which leaves it on the setup screens, and drives them by tapping
 * their bottom buttons and by storing setup globals straight into the model. One test walks to the
 * invite screen and opens invite by PIN; the other stores setup errors and checks that the screens
 * follow them, from the upgrade screen's button to the store's intent to the error screen whose
 * right button clears the error. Screens change only after the model processes a stored global, so
 * checks wait with settleUntil.
 */
package com.torrotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.ui.activities.InviteActivity;
import com.torrotia.ui.activities.SetupActivity;
import com.torrotia.util.Existence;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The setup's completion screens, and its upgrade and error screens. */
@RunWith(RobolectricTestRunner.class)
public class SetupScreensTest {
    @Test
    public void inviteScreenOffersInviteByPinAndOpensIt() throws Exception {
        StartApp app = new StartApp();
        app.launch();
        // Two taps of the bottom-left button move from the first setup screen to the invite
        // screen.
        app.tap(R.id.setup_bottom_left);
        Activity invite = app.tap(R.id.setup_bottom_left);

        // The invite screen has no right-hand button.
        assertFalse(invite.findViewById(R.id.setup_bottom_right).isShown());
        assertTrue(StartApp.texts(invite).contains(invite.getString(R.string.invite_contact_pin_label)));
        assertEquals(InviteActivity.class, app.tap(R.id.setup_invite_by_pin).getClass());
    }

    @Test
    public void upgradeErrorShowsUpgradeAndTryAgainClearsTheError() throws Exception {
        StartApp app = new StartApp();
        app.launch();
        // The server refuses the setup: the store holds the error it reports
        storeGlobal("setupState", new JSONObject().put("state", "Ongoing"));
        storeGlobal("setupError", "UpgradeRequired");
        final Activity upgrade = app.current();
        app.settleUntil(() -> upgrade.findViewById(R.id.setup_bottom_right).isShown());
        assertTrue(StartApp.texts(upgrade).contains(upgrade.getString(R.string.device_upgrade_right_button_text)));
        upgrade.findViewById(R.id.setup_bottom_right).performClick();
        // The upgrade button starts an activity for the app's store page rather than a screen of
        // the app.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.torrotia", store.getDataString());

        // Replacing the stored error switches the same flow to the generic error screen.
        storeGlobal("setupError", "FileNotValid");
        final Activity error = app.current();
        app.settleUntil(() -> error.findViewById(R.id.setup_error_title) != null);
        assertTrue(StartApp.texts(error).contains(error.getString(R.string.setup_error_invalid_data)));
        // The right button tries again; the wait ends when the setupError global no longer exists
        // in the model.
        final Activity next = app.tap(R.id.setup_bottom_right);
        app.settleUntil(() -> Alaska.getBbmdsModel().getGlobal("setupError").exists == Existence.NO);

        assertFalse(Alaska.getBbmdsModel().getBbmSetupError().isPresent());
        assertEquals(Existence.NO, Alaska.getBbmdsModel().getGlobal("setupError").exists);
        // With the error gone the screen that follows is no longer an error screen.
        assertNull(next.findViewById(R.id.setup_error_title));
        // One setup screen was started: leaving it leaves setup
        next.onBackPressed();
        // settle returns null once no activity is left, so one Back leaves setup entirely.
        assertNull(app.settle());
    }

    /**
     * Stores a named global through a listAdd request, as the backend would deliver it.
     */
    private static void storeGlobal(String name, Object value) throws Exception {
        Alaska.getBbmdsModel().send(BbmdsModel.Msg.requestListAdd(Collections.singletonList(
                new JSONObject().put("name", name).put("value", value)), "global"));
    }
}
