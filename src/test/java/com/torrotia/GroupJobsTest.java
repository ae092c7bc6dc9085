/*
 * Robolectric tests drive group features through their screens and check the results against the
 * GroupsModel store reached through Alaska. Most tests make a group with GroupSteps.createGroup,
 * open it with openGroup, and then move with app.tap, which taps a view by id and returns the
 * activity then in front. Changes made by other members are sent straight into the model as
 * GroupsModel messages. Work that finishes in the background is waited for in bounded loops of
 * sleep and settle. The addList helper starts a new list from either the lobby or the lists screen
 * and posts its items.
 */
package com.torrotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.torrotia.groups.Group;
import com.torrotia.groups.GroupListItem;
import com.torrotia.groups.GroupMessage;
import com.torrotia.groups.GroupPicture;
import com.torrotia.groups.GroupsModel;
import com.torrotia.ui.DateTimePickerView;
import com.torrotia.ui.activities.EditListItemActivity;
import com.torrotia.ui.activities.GroupLobbyActivity;
import com.torrotia.ui.activities.GroupPictureUploadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** The groups list, a new group, its lobby, chats, pictures, lists and events. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    @Test
    public void groupsListShowsTwoGroups() throws Exception {
        StartApp app = new StartApp();
        app.launchToMainScreen();
        // createGroup returns the group's uri. Here the return value is unused, because only the
        // shown names and the grid count are checked.
        GroupSteps.createGroup(app, "Hikers");
        GroupSteps.createGroup(app, "Climbers");

        List<String> texts = StartApp.texts(app.current());
        assertTrue(texts.contains("Hikers"));
        assertTrue(texts.contains("Climbers"));
        assertEquals(2, ((GridView) app.current().findViewById(R.id.grouplist)).getCount());
    }

    @Test
    public void emptyNameKeepsCreateDisabledAndANamedGroupWithAnIconIsStored() throws Exception {
        StartApp app = new StartApp();
        app.launchToMainScreen();
        app.tap(R.id.groups_tab);
        Activity form = app.tap(R.id.new_group_button);
        // The create button is checked while the name field is still empty.
        assertFalse(form.findViewById(R.id.chat_header_action_bar_positive_button).isEnabled());

        ((EditText) form.findViewById(R.id.newgroup_name_text)).setText("Hikers");
        Activity icons = app.tap(R.id.add_group_image_button);
        ((GridView) icons.findViewById(R.id.group_icon_gridview)).performItemClick(null, 3, 3);
        app.settle();
        assertTrue(form.findViewById(R.id.chat_header_action_bar_positive_button).isEnabled());
        app.tap(R.id.chat_header_action_bar_positive_button);

        // With only one group made, the first entry of the stored group list is the new group.
        Group group = Alaska.getGroupsModel().getGroupList().get().get(0);
        assertEquals("Hikers", group.name);
        assertEquals(3, group.icon);
    }

    @Test
    public void lobbyOpensWithAListItemAndSettles() throws Exception {
        StartApp app = new StartApp();
        app.launchToMainScreen();
        GroupSteps.createGroup(app, "Hikers");
        GroupSteps.openGroup(app, 0);
        addList(app, "Gear", "Tent");
        // Back from the list and from the lists.
        app.current().finish();
        app.settle();
        app.current().finish();
        Activity lobby = app.settle();

        assertEquals(GroupLobbyActivity.class, lobby.getClass());
        assertTrue(StartApp.texts(lobby).contains("Tent"));
        // Laid out once more, the lobby has nothing left to do.
        lobby.getWindow().getDecorView().requestLayout();
        app.settle();
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void groupChatTakesTwoMessages() throws Exception {
        StartApp app = new StartApp();
        app.launchToMainScreen();
        GroupSteps.createGroup(app, "Hikers");
        GroupSteps.openGroup(app, 0);
        Activity chat = app.tap(R.id.grouplobbychatpic);
        for (String message : new String[] {"Hello all", "Meet at 9"}) {
            ((EditText) chat.findViewById(R.id.message_compose)).setText(message);
            // This tapText form looks for "Send" on the current screen and taps it once for each
            // message.
            GroupSteps.tapText(app, "Send");
        }

        assertTrue(StartApp.texts(chat).containsAll(java.util.Arrays.asList("Hello all", "Meet at 9")));
        String conversation = chat.getIntent().getStringExtra("groupConversationUri");
        List<String> stored = new ArrayList<String>();
        for (GroupMessage message : Alaska.getGroupsModel().getGroupMessageList(conversation).get()) {
            stored.add(message.message);
        }
        // The stored group messages must keep the order in which they were sent.
        assertEquals(java.util.Arrays.asList("Hello all", "Meet at 9"), stored);
    }

    @Test
    public void pictureUploadedIntoAGroupIsViewedAndCommented() throws Exception {
        StartApp app = new StartApp();
        app.launchToMainScreen();
        String group = GroupSteps.createGroup(app, "Hikers");
        GroupSteps.openGroup(app, 0);
        Activity pictures = app.tap(R.id.grouplobbypicturepic);
        GroupSteps.tapText(app, "Gallery");
        // The gallery, another app, hands back the picture chosen there.
        File picture = new File(pictures.getCacheDir(), "summit.png");
        // A small 64 by 48 picture filled with one colour is written as a PNG into the cache
        // folder, so that a real file uri can be handed back.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        FileOutputStream out = new FileOutputStream(picture);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The result is delivered for a pick intent of any image type with RESULT_OK and the file
        // uri, as a gallery app would return it.
        shadowOf(pictures).receiveResult(new Intent(Intent.ACTION_PICK).setType("image/*"), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        Activity upload = app.settle();
        assertEquals(GroupPictureUploadActivity.class, upload.getClass());
        ((EditText) upload.findViewById(R.id.group_image_upload_caption)).setText("Summit");
        // The picture is read in the background before it can be shared.
        for (int i = 0; i < 50 && !upload.findViewById(R.id.chat_header_action_bar_positive_button).isEnabled(); i++) {
            Thread.sleep(100);
            app.settle();
        }
        app.tap(R.id.chat_header_action_bar_positive_button);
        // Sharing is also finished in the background, so the same bounded wait runs until the
        // group's picture list is no longer empty.
        for (int i = 0; i < 50 && Alaska.getGroupsModel().getGroupPictureList(group).get().isEmpty(); i++) {
            Thread.sleep(100);
            app.settle();
        }
        GroupPicture shared = Alaska.getGroupsModel().getGroupPictureList(group).get().get(0);
        assertEquals("Summit", shared.caption);

        // The grid of all pictures holds the one just shared, at position 0, whose click opens its
        // comments.
        GridView all = (GridView) app.current().findViewById(R.id.group_picture_grid_all);
        all.performItemClick(null, 0, 0);
        Activity comments = app.settle();
        assertTrue(StartApp.texts(comments).contains("Summit"));
        ((EditText) comments.findViewById(R.id.act_chat_edittext)).setText("What a view");
        GroupSteps.tapText(app, "Send");

        assertTrue(StartApp.texts(app.current()).contains("What a view"));
        // Comments are read by the picture's uri, and the first stored comment must be the text
        // just sent.
        assertEquals("What a view", Alaska.getGroupsModel().getGroupPictureCommentList(shared.uri).get().get(0).message);
    }

    @Test
    public void listWithTwoItemsOneCompletedAndOneMoved() throws Exception {
        StartApp app = new StartApp();
        app.launchToMainScreen();
        String group = GroupSteps.createGroup(app, "Hikers");
        GroupSteps.openGroup(app, 0);
        // An empty Food list is made first, and finish returns to the lists screen. The second
        // addList then starts there, because the current screen is not the lobby.
        addList(app, "Food");
        app.current().finish();
        app.settle();
        Activity items = addList(app, "Gear", "Tent", "Stove");

        ListView list = (ListView) items.findViewById(R.id.message_list);
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built fresh by the adapter's getView rather than taken from the list's
            // children, so every position can be reached without a layout. Clicking the checkbox
            // on the row that shows Tent marks that item done.
            if (Screens.find(list.getAdapter().getView(i, null, list), "Tent") != null) {
                ((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.item_checkbox)).performClick();
            }
        }
        app.settle();
        Activity edit = GroupSteps.tapText(app, "Stove");
        assertEquals(EditListItemActivity.class, edit.getClass());
        Spinner lists = (Spinner) edit.findViewById(R.id.item_listname);
        for (int i = 0; i < lists.getCount(); i++) {
            // The spinner holds list names, and the entry equal to "Food" is selected as the
            // item's new list.
            if ("Food".equals(lists.getItemAtPosition(i))) {
                lists.setSelection(i);
            }
        }
        app.settle();
        app.tap(R.id.chat_header_action_bar_positive_button);

        String gear = null;
        String food = null;
        // The lists are sorted by name: Gear is matched exactly, and any other list is taken as
        // Food, because only these two exist.
        for (com.torrotia.groups.GroupList groupList : Alaska.getGroupsModel().getGroupListList(group).get()) {
            if (groupList.name.equals("Gear")) {
                gear = groupList.uri;
            } else {
                food = groupList.uri;
            }
        }
        Alaska.getGroupsModel().getGroupListItemList(food).get();
        app.settle();
        List<GroupListItem> inGear = Alaska.getGroupsModel().getGroupListItemList(gear).get();
        List<GroupListItem> inFood = Alaska.getGroupsModel().getGroupListItemList(food).get();
        assertEquals(1, inGear.size());
        assertEquals("Tent", inGear.get(0).itemName);
        // Tent stays in Gear with status Completed, and Stove is now the only item in Food.
        assertEquals("Completed", inGear.get(0).status);
        assertEquals(1, inFood.size());
        assertEquals("Stove", inFood.get(0).itemName);
    }

    @Test
    public void savingAnItemKeepsItInItsListWhenAnotherListHasTheSameName() throws Exception {
        StartApp app = new StartApp();
        app.launchToMainScreen();
        String group = GroupSteps.createGroup(app, "Hikers");
        GroupSteps.openGroup(app, 0);
        Activity items = addList(app, "Gear", "Tent");
        String list = items.getIntent().getStringExtra("listUri");
        // Another member starts a list of the same name
        Alaska.getGroupsModel().send(GroupsModel.Msg.groupListStartNew(group, "Gear"));
        app.settle();
        assertEquals(2, Alaska.getGroupsModel().getGroupListList(group).get().size());
        GroupListItem tent = Alaska.getGroupsModel().getGroupListItemList(list).get().get(0);
        // The item is completed from outside, so the save below must keep a status that the edit
        // screen did not set.
        Alaska.getGroupsModel().send(GroupsModel.Msg.groupListItemEdit(list, tent.itemId).status("Completed"));
        app.settle();

        Activity edit = GroupSteps.tapText(app, "Tent");
        ((EditText) edit.findViewById(R.id.item_title)).setText("Tent and pegs");
        app.tap(R.id.chat_header_action_bar_positive_button);
        List<GroupListItem> inList = Alaska.getGroupsModel().getGroupListItemList(list).get();
        assertEquals(1, inList.size());
        assertEquals(tent.itemId, inList.get(0).itemId);
        assertEquals("Tent and pegs", inList.get(0).itemName);
        assertEquals("Completed", inList.get(0).status);
    }

    @Test
    public void itemEditScreenClosesWhenItsItemIsGone() throws Exception {
        StartApp app = new StartApp();
        app.launchToMainScreen();
        GroupSteps.createGroup(app, "Hikers");
        GroupSteps.openGroup(app, 0);
        Activity items = addList(app, "Gear", "Tent");
        Activity edit = GroupSteps.tapText(app, "Tent");
        assertEquals(EditListItemActivity.class, edit.getClass());
        // Another member deletes the item meanwhile.
        String list = items.getIntent().getStringExtra("listUri");
        String item = Alaska.getGroupsModel().getGroupListItemList(list).get().get(0).itemId;
        // The item is deleted from outside while its edit screen is open. removeDeletedItem(true)
        // is the option used for this delete.
        Alaska.getGroupsModel().send(GroupsModel.Msg.groupListItemDelete(list, item).removeDeletedItem(true));

        // After settling, the items screen is back in front and the edit screen is finishing.
        assertEquals(items, app.settle());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void tappingTheFilterRowOfAListKeepsItsItemsScreen() throws Exception {
        StartApp app = new StartApp();
        app.launchToMainScreen();
        GroupSteps.createGroup(app, "Hikers");
        GroupSteps.openGroup(app, 0);
        Activity items = addList(app, "Gear", "Tent");

        ListView list = (ListView) items.findViewById(R.id.message_list);
        // Position 0 is clicked with a row built by the adapter and the adapter's own item id. The
        // checks expect the items screen to stay open and still show Tent.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));

        assertEquals(items, app.settle());
        assertFalse(items.isFinishing());
        assertTrue(StartApp.texts(items).contains("Tent"));
    }

    @Test
    public void eventAddedAndEditedShowsInUpcomingEvents() throws Exception {
        StartApp app = new StartApp();
        app.launchToMainScreen();
        String group = GroupSteps.createGroup(app, "Hikers");
        GroupSteps.openGroup(app, 0);
        app.tap(R.id.grouplobbyeventspicpic);
        // With no events yet, the events screen offers its empty-state add button, which opens the
        // new-event form.
        Activity add = app.tap(R.id.empty_add_event);
        ((EditText) add.findViewById(R.id.group_create_appointment_subject)).setText("Hike");
        app.tap(R.id.chat_header_action_bar_positive_button);
        Activity details = GroupSteps.tapText(app, "Hike");
        ((EditText) details.findViewById(R.id.group_create_appointment_subject)).setText("Long hike");
        Activity events = app.tap(R.id.chat_header_action_bar_positive_button);

        assertTrue(StartApp.texts(events).contains("Long hike"));
        // The texts are compared as whole strings, so "Long hike" does not count as "Hike". The
        // old subject must be gone from the screen.
        assertFalse(StartApp.texts(events).contains("Hike"));
        assertEquals(1, Alaska.getGroupsModel().getGroupEventsUpcomingList(group).get().size());
        assertEquals("Long hike", Alaska.getGroupsModel().getGroupEventsUpcomingList(group).get().get(0).subject);
    }

    /** From the lobby, or from the lists: a new list with the items; returns the list's screen. */
    @Test
    public void anItemsDueDateKeepsItsDayWhenEditedWestOfGreenwich() throws Exception {
        // The default time zone is saved here and restored in the finally block, so the New York
        // zone does not carry into other tests.
        TimeZone zone = TimeZone.getDefault();
        // New York is behind UTC, so a UTC midnight falls on the previous evening there. A picker
        // that turned it into a local time would show the 19th instead of the 20th.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            StartApp app = new StartApp();
            app.launchToMainScreen();
            GroupSteps.createGroup(app, "Hikers");
            GroupSteps.openGroup(app, 0);
            Activity items = addList(app, "Gear", "Tent");
            String list = items.getIntent().getStringExtra("listUri");
            String item = Alaska.getGroupsModel().getGroupListItemList(list).get().get(0).itemId;
            // Due on 20 December: the store keeps a day as its midnight in UTC
            long due = 1797724800L;
            Alaska.getGroupsModel().send(GroupsModel.Msg.groupListItemEdit(list, item).dueDate(due));
            app.settle();

            Activity edit = GroupSteps.tapText(app, "Tent");
            Calendar shown = Calendar.getInstance();
            shown.setTime(((DateTimePickerView) edit.findViewById(R.id.item_duedate)).getDate());
            assertEquals(20, shown.get(Calendar.DAY_OF_MONTH));
            app.tap(R.id.chat_header_action_bar_positive_button);
            // Saving without touching the date must store the same due value that was sent in.
            assertEquals(due, Alaska.getGroupsModel().getGroupListItem(item, list).dueDate);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static Activity addList(StartApp app, String name, String... items) throws Exception {
        // From the lobby, the lists icon is tapped first. From any other screen, the helper
        // expects to be on the lists screen already.
        if (app.current() instanceof GroupLobbyActivity) {
            app.tap(R.id.grouplobbylistpic);
        }
        Activity form = app.tap(R.id.fab_button);
        ((EditText) form.findViewById(R.id.create_list_title)).setText(name);
        // Saving the form returns the lists screen. The new list is then opened by tapping its
        // name in the lists grid.
        Activity lists = app.tap(R.id.chat_header_action_bar_positive_button);
        GroupSteps.tapText(app, lists.findViewById(R.id.lists_grid_view), name);
        Activity screen = app.current();
        for (String item : items) {
            ((EditText) screen.findViewById(R.id.add_item_text)).setText(item);
            app.tap(R.id.post_item_button);
        }
        return screen;
    }
}
