/*
 * Launches the app to the main screen, gives it one contact by adding an incoming pending invite
 * to the model and accepting it, then taps Start chat and picks the first row of the contact
 * picker. It checks that the conversation that opens has that contact as its only participant.
 */
package com.torrotia;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.ui.activities.ConversationActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** From the main screen, Start chat → pick the contact → the conversation with them. */
@RunWith(RobolectricTestRunner.class)
public class StartChatTest {
    @Test
    public void startChatOpensTheConversationWithThePickedContact() throws Exception {
        StartApp app = new StartApp();
        app.launchToMainScreen();
        // The contact exists once their invite is accepted, as the app's invite screens do it.
        JSONObject invite = new JSONObject().put("id", "p1").put("incoming", true).put("status", "Pending")
                .put("userUri", "bbmpim://user/alice").put("pin", "2A11CE00").put("displayName", "Alice");
        Alaska.getBbmdsModel().send(BbmdsModel.Msg.requestListAdd(Collections.singletonList(invite), "pendingContact"));
        Alaska.getBbmdsModel().send(BbmdsModel.Msg.contactInvitationAccept("p1"));
        // The model's replies arrive from the backend's thread, so the app is settled before the
        // picker reads its contacts.
        app.settle();

        Activity picker = app.tap(R.id.ac_chat);
        ListView contacts = (ListView) picker.findViewById(R.id.select_contact_list);
        // Row 0 is the only contact added, Alice, so the pick needs no lookup by name.
        contacts.performItemClick(null, 0, 0);
        Activity chat = app.settle();

        assertEquals(ConversationActivity.class, chat.getClass());
        String uri = chat.getIntent().getStringExtra("conversation_uri");
        // The participant expected is the invite's userUri.
        assertEquals(Collections.singletonList("bbmpim://user/alice"), Alaska.getBbmdsModel().getConversation(uri).participants);
    }
}
