/*
 * Drives the invites section of the running app through StartApp and the Screens helpers: each
 * test seeds invites by sending BbmdsModel messages, settles the app so the model and screens
 * catch up, opens the Invites entry of the left slide menu and acts on rows and footer actions.
 * Results are then read back from the model's sent, received and contact lists. A fresh StartApp
 * per test means no invite carries over between the two tests.
 */
package com.torrotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.ui.activities.ReceivedPendingInviteActivity;
import com.torrotia.ui.activities.SentPendingInviteActivity;
import com.torrotia.util.Existence;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;

/** The invites section; a received invite accepted, a sent one viewed and cancelled. */
@RunWith(RobolectricTestRunner.class)
public class PendingInvitesTest {
    @Test
    public void acceptAReceivedInviteAndCancelASentOne() throws Exception {
        StartApp app = new StartApp();
        app.launchToMainScreen();
        // Bob's invite arrives; mine goes out to a PIN as the invite screen sends it
        JSONObject received = new JSONObject().put("id", "r1").put("incoming", true).put("status", "Pending")
                .put("userUri", "bbmpim://user/bob").put("pin", "B0B00001").put("greeting", "Hi from Bob");
        // A received invite is stored as a pendingContact element with incoming true; its greeting
        // is the text its row is later matched by.
        Alaska.getBbmdsModel().send(BbmdsModel.Msg.requestListAdd(Collections.singletonList(received), "pendingContact"));
        // The outgoing invite goes only by PIN, with no user and so no display name, which is why
        // the sent row and screen show the PIN.
        Alaska.getBbmdsModel().send(BbmdsModel.Msg.contactInvitation().pin("2A11CE00").greeting("Add me"));
        // Neither message is seen by the screens until the app settles, so navigation waits for
        // this.
        Activity main = app.settle();
        Screens.tapLeftMenu(app, main.getString(R.string.invites_tab_name));

        // Without a display name the invitee shows as the PIN, in the list and on its screen
        ChatJobsTest.tapText(main.findViewById(R.id.invites_list_selector), main.getString(R.string.invites_sent));
        // tapRow matches a row whose view tree has a TextView with exactly this text, and throws
        // AssertionError when no row has it.
        Screens.tapRow(app, (ListView) main.findViewById(R.id.invites_sent_list), "2A11CE00");
        Activity sent = app.current();
        assertEquals(SentPendingInviteActivity.class, sent.getClass());
        assertEquals("2A11CE00", ((TextView) sent.findViewById(R.id.screen_name)).getText().toString());
        // Index 0 is the first footer action once the back action is skipped; on the sent-invite
        // screen the tap opens a confirmation dialog rather than acting at once.
        Screens.tapFooterAction(app, sent.findViewById(2131361818), 0);
        // The dialog's right button confirms the cancel; the settle that follows lets the sent
        // list empty before it is checked.
        ShadowDialog.getLatestDialog().findViewById(R.id.right_button).performClick();
        app.settle();
        assertTrue(Alaska.getBbmdsModel().getSentInvitesList().get().isEmpty());

        ChatJobsTest.tapText(main.findViewById(R.id.invites_list_selector), main.getString(R.string.invites_received));
        // Received rows are found by the greeting, not the PIN.
        Screens.tapRow(app, (ListView) main.findViewById(R.id.invites_received_list), "Hi from Bob");
        Activity invite = app.current();
        assertEquals(ReceivedPendingInviteActivity.class, invite.getClass());
        // On the received-invite screen the first non-back action accepts, removing the invite and
        // adding its user as a contact.
        Screens.tapFooterAction(app, invite.findViewById(R.id.footerActionBar), 0);
        assertTrue(Alaska.getBbmdsModel().getReceivedInvitesList().get().isEmpty());
        assertEquals(Existence.YES, Alaska.getBbmdsModel().getContactList().get().get(0).getExists());
        // The new contact keeps the userUri from the received invite, so accepting links it to the
        // user already named there.
        assertEquals("bbmpim://user/bob", Alaska.getBbmdsModel().getContactList().get().get(0).uri);
    }

    @Test
    public void cancelASentInviteFromItsLongPressMenu() throws Exception {
        StartApp app = new StartApp();
        app.launchToMainScreen();
        Alaska.getBbmdsModel().send(BbmdsModel.Msg.contactInvitation().pin("2A11CE00").greeting("Add me"));
        Activity main = app.settle();
        Screens.tapLeftMenu(app, main.getString(R.string.invites_tab_name));
        ChatJobsTest.tapText(main.findViewById(R.id.invites_list_selector), main.getString(R.string.invites_sent));

        // Laying the decor view out gives the ListView its row views as children, which find and
        // showContextMenuForChild need.
        ListView sentList = (ListView) StartApp.layOut(main.getWindow().getDecorView()).findViewById(R.id.invites_sent_list);
        sentList.showContextMenuForChild(Screens.find(sentList, "2A11CE00"));
        app.settle();
        // clickRow picks the context menu entry by its label.
        ChatJobsTest.clickRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), "Cancel Invite");
        app.settle();

        assertTrue(Alaska.getBbmdsModel().getSentInvitesList().get().isEmpty());
        // With the only sent invite gone, the list shows its empty-state text instead of a row.
        assertTrue(StartApp.texts(main).contains(main.getString(R.string.empty_list_no_sent_invites)));
    }
}
