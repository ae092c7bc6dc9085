/*
 * A group named in the new-group form is opened from the Groups grid, and the test checks that its
 * lobby screen shows the name. The test then queries the device calendar provider for a calendar
 * whose _sync_id equals the group uri passed to the lobby, and expects that calendar's account
 * type to be the app's own.
 */
package com.torrotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.provider.CalendarContract.Calendars;
import android.widget.EditText;
import android.widget.GridView;

import com.torrotia.ui.activities.GroupLobbyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A group made from the Groups tab reaches its lobby and has its calendar on the device. */
@RunWith(RobolectricTestRunner.class)
public class CreateGroupTest {
    @Test
    public void groupCreatedFromTheGroupsTabHasItsLobbyAndDeviceCalendar() throws Exception {
        StartApp app = new StartApp();
        Activity main = app.launchToMainScreen();
        app.tap(R.id.groups_tab);
        Activity form = app.tap(R.id.new_group_button);
        ((EditText) form.findViewById(R.id.newgroup_name_text)).setText("Hikers");
        app.tap(R.id.chat_header_action_bar_positive_button);
        ((GridView) main.findViewById(R.id.grouplist)).performItemClick(null, 0, 0);
        Activity lobby = app.settle();

        assertEquals(GroupLobbyActivity.class, lobby.getClass());
        assertTrue(StartApp.texts(lobby).contains("Hikers"));
        // The group's calendar is found by its _sync_id, which must equal the groupUri extra in
        // the lobby's intent.
        Cursor calendar = lobby.getContentResolver().query(Calendars.CONTENT_URI, new String[] { Calendars.ACCOUNT_TYPE },
                "_sync_id = ?", new String[] { lobby.getIntent().getStringExtra("groupUri") }, null);
        assertTrue(calendar.moveToFirst());
        assertEquals("com.torrotia.account", calendar.getString(0));
    }
}
