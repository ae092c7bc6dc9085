/*
 * Robolectric tests that drive the app's group screens as a user would, through the GroupSteps
 * helpers and a fresh StartApp per test, then check the result in both the views and the model
 * returned by Alaska.getGroupsModel(). A group is always created through the UI, while new members
 * and incoming invitations are injected as requestListAdd messages sent straight into that model.
 * Every step reads the harness's current activity, so the steps must run in the order shown. The
 * last test checks the app's single account and the calendar row that a new group creates.
 */
package com.torrotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract.Calendars;
import android.widget.EditText;

import com.torrotia.groups.GroupsModel;
import com.torrotia.ui.activities.GroupSelectNewAdminActivity;
import com.torrotia.ui.activities.MainActivity;
import com.torrotia.ui.activities.ReceivedPendingGroupInviteActivity;
import com.slidingmenu.lib.app.SlidingActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

/** Members, invites, admins, a received invitation, the app's account. */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersTest {

    @Test
    public void memberIsRemovedFromTheGroupProfile() throws Exception {
        // Each test builds its own harness and reaches the main screen before any group step,
        // because every helper starts from the current activity.
        StartApp app = new StartApp();
        app.launchToMainScreen();
        // The uri comes from the first group in the model's list whose name matches, so two groups
        // named alike would return the earlier one.
        String group = GroupSteps.createGroup(app, "Hikers");
        // The added member gets a uri built from the lower-cased name and a PIN of the upper-cased
        // name plus "0000", and is sent into the group with isAdmin false.
        GroupSteps.addMember(app, group, "Ada");
        // Position 0 is the only group in the grid, so this opens the new group's lobby.
        GroupSteps.openGroup(app, 0);
        GroupSteps.tapText(app, "Hikers");
        // The helper climbs from the matching text to the list's direct child and calls the list's
        // long-click listener with that row's position.
        GroupSteps.longPressText(app, R.id.list, "Ada");
        GroupSteps.tapText(app, "Edit Members");
        // The menu slides away before the member goes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // settle returns whatever activity is current once pending work has run.
        Activity profile = app.settle();

        assertFalse(StartApp.texts(profile).contains("Ada"));
        // Exactly one entry must remain, so the removal touched only the long-pressed member.
        assertEquals(1, Alaska.getGroupsModel().getGroupMemberList(group).get().size());
    }

    @Test
    public void groupInviteIsSentByPin() throws Exception {
        StartApp app = new StartApp();
        app.launchToMainScreen();
        String group = GroupSteps.createGroup(app, "Hikers");
        GroupSteps.openGroup(app, 0);
        GroupSteps.tapText(app, "Invite");
        // The "Invite by PIN" option lives in the dialog that Invite opened, so the search root is
        // that dialog's decor view and not the activity window.
        GroupSteps.tapText(app, ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Invite by PIN");
        Activity invite = app.current();
        ((EditText) invite.findViewById(R.id.invite_activity_input)).setText("2a11ce00");
        // Tapping the pill turns the typed PIN into an invite target; only then does the header's
        // send button act on it.
        app.tap(R.id.pin_pill);
        app.tap(R.id.chat_header_action_bar_positive_button);
        Alaska.getGroupsModel().getGroupInvitationSentList().get();
        app.settle();

        assertEquals(1, Alaska.getGroupsModel().getGroupInvitationSentList().get().size());
        assertEquals(group, Alaska.getGroupsModel().getGroupInvitationSentList().get().get(0).groupUri);
        // The PIN was typed in lower case but the invitee ends in upper case, so case is
        // normalised on the way to the model.
        assertTrue(Alaska.getGroupsModel().getGroupInvitationSentList().get().get(0).invitee.endsWith("2A11CE00"));
    }

    @Test
    public void onlyAdminLeavingPicksANewAdmin() throws Exception {
        StartApp app = new StartApp();
        app.launchToMainScreen();
        String group = GroupSteps.createGroup(app, "Hikers");
        GroupSteps.addMember(app, group, "Ada");
        GroupSteps.addMember(app, group, "Bob");
        GroupSteps.openGroup(app, 0);
        // Three members are in the group (the creator and two added), and the creator is the only
        // admin.
        GroupSteps.pressMenu(app);
        GroupSteps.tapText(app, "Leave Group");
        ShadowDialog.getLatestDialog().findViewById(R.id.right_button).performClick();
        // Confirming the leave dialog with its right button leads to the new-admin picker instead
        // of leaving straight away.
        Activity select = app.settle();
        assertEquals(GroupSelectNewAdminActivity.class, select.getClass());

        GroupSteps.tapText(app, "Ada");
        // The send button turns on once a member is picked.
        assertTrue(select.findViewById(R.id.chat_header_action_bar_positive_button).isEnabled());
        app.tap(R.id.chat_header_action_bar_positive_button);

        assertTrue(Alaska.getGroupsModel().getGroupMember("bbmpim://user/ada", group).isAdmin);
        // Choosing the new admin completes the leave, so the creator's group list ends up empty.
        assertTrue(Alaska.getGroupsModel().getGroupList().get().isEmpty());
    }

    @Test
    public void adminCanRemoveAnotherAdminButNotThemselves() throws Exception {
        StartApp app = new StartApp();
        app.launchToMainScreen();
        String group = GroupSteps.createGroup(app, "Hikers");
        GroupSteps.addMember(app, group, "Ada");
        // The added member is made admin through a model message, not through the UI.
        Alaska.getGroupsModel().send(GroupsModel.Msg.groupMemberAdminAdd("bbmpim://user/ada", group));
        GroupSteps.openGroup(app, 0);
        GroupSteps.pressMenu(app);
        GroupSteps.tapText(app, "Settings");
        SlidingActivity admins = (SlidingActivity) app.tap(R.id.group_admin_edit_admin_btn);

        // The creator's own row shows the display name that the groups model holds for the current
        // user's uri, so that name is looked up rather than hard-coded.
        String me = Alaska.getGroupsModel().getGroupContact(Alaska.getBbmdsModel().getMyUser().uri).displayName;
        GroupSteps.longPressText(app, R.id.group_admin_manage_list, me);
        // A long-press on one's own admin row opens no sliding menu.
        assertFalse(admins.getSlidingMenu().isMenuShowing());

        GroupSteps.longPressText(app, R.id.group_admin_manage_list, "Ada");
        assertTrue(admins.getSlidingMenu().isMenuShowing());
        GroupSteps.tapText(app, "Delete");
        // getGroupMember still returns the member, so Delete removes only the admin flag, not the
        // membership.
        assertFalse(Alaska.getGroupsModel().getGroupMember("bbmpim://user/ada", group).isAdmin);
    }

    @Test
    public void receivedGroupInvitationIsAccepted() throws Exception {
        StartApp app = new StartApp();
        // The cast gives access to setActiveSection, which the invitation step needs.
        MainActivity main = (MainActivity) app.launchToMainScreen();
        // Ada's invitation arrives, as the core reports one.
        Alaska.getGroupsModel().send(GroupsModel.Msg.requestListAdd(Collections.singletonList(new JSONObject()
                .put("invitationId", "i1").put("groupUri", "bbgroup://group/climbers").put("groupName", "Climbers")
                .put("inviterDisplayName", "Ada").put("inviterPin", "ADA00000").put("inviterUri", "bbmpim://user/ada")
                .put("state", "Pending").put("isUnread", true)
                .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000))), "groupInvitation"));
        app.settle();
        // Section index 4 is where the row built from the invitation's group name is listed.
        main.setActiveSection(4);
        app.settle();
        Activity invitation = GroupSteps.tapText(app, "Invite to join Climbers");
        assertEquals(ReceivedPendingGroupInviteActivity.class, invitation.getClass());
        GroupSteps.tapText(app, "Accept");
        app.tap(R.id.groups_tab);

        assertTrue(StartApp.texts(app.current()).contains("Climbers"));
        assertEquals("bbgroup://group/climbers", Alaska.getGroupsModel().getGroupList().get().get(0).uri);
        // Accepting moves the group into the group list and leaves no entry in the invitation
        // list.
        assertTrue(Alaska.getGroupsModel().getGroupInvitationList().get().isEmpty());
    }

    @Test
    public void accountExistsAfterTheStartAndANewGroupGetsItsCalendar() throws Exception {
        StartApp app = new StartApp();
        app.launchToMainScreen();
        Account[] accounts = AccountManager.get(RuntimeEnvironment.getApplication()).getAccounts();
        // After the launch exactly one account exists, named by the app's account_name string.
        assertEquals(1, accounts.length);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.account_name), accounts[0].name);

        String group = GroupSteps.createGroup(app, "Hikers");
        // The calendar row is found by a _sync_id equal to the group uri; moveToFirst is true only
        // if that row exists, and its account name and type must match the app's account.
        Cursor calendar = app.current().getContentResolver().query(Calendars.CONTENT_URI,
                new String[] {Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE}, "_sync_id = ?", new String[] {group}, null);
        assertTrue(calendar.moveToFirst());
        assertEquals(accounts[0].name, calendar.getString(0));
        assertEquals(accounts[0].type, calendar.getString(1));
        calendar.close();
    }
}
