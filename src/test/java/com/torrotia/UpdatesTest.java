/*
 * Drives the launched app through the updates section. It adds Alice as a pending incoming
 * contact, accepts her invitation, and pushes an unread personal-message update from her into the
 * model. It then opens the updates tab from the left menu and checks two things: the screen shows
 * "Alice: On holiday", and the same update in the model is now marked read.
 */
package com.torrotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.RecentUpdate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The updates section lists a contact's update and marks it read. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    @Test
    public void theUpdatesSectionListsAnUpdateAndMarksItRead() throws Exception {
        StartApp app = new StartApp();
        Activity main = app.launchToMainScreen();
        // Alice is a contact, and her new personal message arrives as an unread update
        JSONObject invite = new JSONObject().put("id", "p1").put("incoming", true).put("status", "Pending")
                .put("userUri", "bbmpim://user/alice").put("pin", "2A11CE00").put("displayName", "Alice");
        // The invitation is listed first so that the accept on the next line has a p1 to refer to.
        Alaska.getBbmdsModel().send(BbmdsModel.Msg.requestListAdd(Collections.singletonList(invite), "pendingContact"));
        Alaska.getBbmdsModel().send(BbmdsModel.Msg.contactInvitationAccept("p1"));
        JSONObject update = new JSONObject().put("id", "u1").put("userUri", "bbmpim://user/alice").put("type", "PersonalMessage")
                .put("newData", "On holiday").put("timestamp", String.valueOf(System.currentTimeMillis() / 1000)).put("read", false);
        Alaska.getBbmdsModel().send(BbmdsModel.Msg.requestListAdd(Collections.singletonList(update), "recentUpdate"));
        app.settle();
        // settle lets the sent messages take effect before this check. The update starts unread,
        // so the later read flag can only come from opening the tab.
        assertFalse(Alaska.getBbmdsModel().getRecentUpdateList().get().get(0).read);

        Screens.tapLeftMenu(app, main.getString(R.string.updates_tab_name));
        Screens.draw(app);

        assertTrue(StartApp.texts(main).toString(), StartApp.texts(main).contains("Alice: On holiday"));
        // Index 0 holds the only update added, u1.
        RecentUpdate shown = Alaska.getBbmdsModel().getRecentUpdateList().get().get(0);
        assertEquals("u1", shown.id);
        assertTrue(shown.read);
    }
}
