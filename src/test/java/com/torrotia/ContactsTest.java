/*
 * A Robolectric test follows one contact from an accepted invite, through its profile and a
 * nickname change, to its removal, and checks each result in the BbmdsModel store. The contact's
 * right-hand menu is opened by longPressContact, which sends a real touch down, advances the main
 * looper past the long-press timeout and then sends touch up. It works on whichever of the list or
 * the grid shows the contacts. The delete is confirmed through the latest dialog's right button
 * before the contact list is read.
 */
package com.torrotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.EditText;

import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.ui.activities.MainActivity;
import com.torrotia.ui.activities.ProfileActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** A contact's profile, and removing the contact. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /** Long-presses the first contact, shown as a list or a grid, which opens its right-hand menu. */
    private static void longPressContact(StartApp app, MainActivity main) throws Exception {
        // The contacts tab shows either a list or a grid. The list is tried first, and the grid is
        // used when the list is not shown.
        AdapterView<?> contacts = (AdapterView<?>) main.findViewById(R.id.list_view);
        if (!contacts.isShown()) {
            contacts = (AdapterView<?>) main.findViewById(R.id.grid_view);
        }
        // The screen is drawn, so the rows are on it; the finger goes down on the first, then holds
        Screens.draw(app);
        View row = contacts.getChildAt(0);
        // The touch lands in the middle of the first row. A row from 0 to 200 across and from 0 to
        // 80 down gives x 100 and y 40.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        contacts.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The paused main looper is moved 100 ms past the long-press timeout, so the long-press
        // callback queued by the touch down runs before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        contacts.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        app.settle();
    }

    @Test
    public void aContactsProfileSetsANicknameAndRemovingTheContactTakesItFromTheStore() throws Exception {
        StartApp app = new StartApp();
        MainActivity main = (MainActivity) app.launchToMainScreen();
        // Alice becomes a contact once her invite is accepted, as the invite screens do it
        JSONObject invite = new JSONObject().put("id", "p1").put("incoming", true).put("status", "Pending")
                .put("userUri", "bbmpim://user/alice").put("pin", "2A11CE00").put("displayName", "Alice");
        Alaska.getBbmdsModel().send(BbmdsModel.Msg.requestListAdd(Collections.singletonList(invite), "pendingContact"));
        Alaska.getBbmdsModel().send(BbmdsModel.Msg.contactInvitationAccept("p1"));
        app.settle();
        Screens.tapLeftMenu(app, main.getString(R.string.contacts_tab_name));

        longPressContact(app, main);
        // The bottom item of the right-hand menu is the one that opens the contact's profile.
        main.getSecondarySlideMenuFragment().getView().findViewById(R.id.actionbar_dropdown_bottom_item).performClick();
        Activity profile = app.settle();
        assertEquals(ProfileActivity.class, profile.getClass());
        EditText name = (EditText) profile.findViewById(R.id.profile_action_bar_DisplayName);
        // Focus is given before the text is set and taken away after it, as when a person types
        // into the field and leaves it. The stored nickname is then expected to be "Ally".
        name.requestFocus();
        name.setText("Ally");
        name.clearFocus();
        // This is the GroupSteps overload that takes the app: it taps the Back label inside the
        // back button of the profile screen.
        GroupSteps.tapText(app, profile.findViewById(R.id.fab_back_action), profile.getString(R.string.footer_back));
        assertEquals("Ally", Alaska.getBbmdsModel().getUser("bbmpim://user/alice").nickname);

        longPressContact(app, main);
        Screens.tapRightMenu(app, main.getString(R.string.slide_context_offline_chats_delete_contact));
        // The delete opens a confirmation dialog, and its right button confirms the removal.
        ShadowDialog.getLatestDialog().findViewById(R.id.right_button).performClick();
        app.settle();
        assertTrue(Alaska.getBbmdsModel().getContactList().get().isEmpty());
    }
}
