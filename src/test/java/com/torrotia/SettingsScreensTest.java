/*
 * Opens the settings screens from the main screen's menu and checks what their controls do to the
 * model and to the rest of the app: the legal screen, unblocking from the blocked list,
 * keep-history and clearing chats, the sign-in ID page's back and failure paths, and the LED
 * colour a message notification uses. Data is seeded with listAdd messages through add, and
 * openSettings is the common path into Settings. Because the backend answers on its own thread,
 * most checks wait with settleUntil rather than a single settle.
 */
package com.torrotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.garrobex.ids.EditActivity;

import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.ui.activities.BlockedContactsActivity;
import com.torrotia.ui.activities.LegalActivity;
import com.torrotia.ui.activities.MainActivity;
import com.torrotia.ui.fragments.SlideMenuFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

/** The settings screens, reached from the main screen's menu → Settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    @Test
    public void settingsOpensTheLegalScreen() throws Exception {
        StartApp app = new StartApp();
        openSettings(app, (MainActivity) app.launchToMainScreen());
        assertEquals(LegalActivity.class, app.tap(R.id.settings_legal).getClass());
    }

    /**
     * An invite deleted with its first flag set leaves its sender on the ignore list, which the
     * blocked contacts screen shows.
     */
    @Test
    public void blockedListUnblocksAnIgnoredInvite() throws Exception {
        StartApp app = new StartApp();
        MainActivity main = (MainActivity) app.launchToMainScreen();
        // The user element gives the blocked entry its display name, so the row can be found by
        // that name.
        add("user", new JSONObject().put("uri", "bbmpim://user/bob").put("displayName", "Bob").put("pin", "2B0B0000"));
        add("pendingContact", new JSONObject().put("id", "p1").put("incoming", true).put("status", "Pending")
                .put("userUri", "bbmpim://user/bob").put("pin", "2B0B0000"));
        // Deleting the pending invite with the first flag true is what puts the user on the ignore
        // list; the final asserts show the list emptying only after Unblock.
        Alaska.getBbmdsModel().send(BbmdsModel.Msg.contactInvitationDelete("p1", true, false));
        app.settle();
        openSettings(app, main);
        final Activity blocked = app.tap(R.id.settings_blocked_contacts);
        assertEquals(BlockedContactsActivity.class, blocked.getClass());
        // The blocked list fills in after the backend answers, so one settle is not enough.
        app.settleUntil(() -> StartApp.texts(blocked).contains("Bob"));
        assertTrue(StartApp.texts(blocked).contains("Bob"));

        // Press and hold Bob, then Unblock in the menu that opens
        ListView list = (ListView) blocked.findViewById(R.id.list_view);
        View row = list.getChildAt(0);
        // A touch-down is dispatched before the long-click is invoked directly, as a press would
        // precede a hold.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        app.settle();
        SlideMenuFragment menu = ((BlockedContactsActivity) blocked).getSecondarySlideMenuFragment();
        // Unblock is the bottom item of the secondary slide menu that the long press opens.
        menu.getView().findViewById(R.id.actionbar_dropdown_bottom_item).performClick();
        // The main looper's clock moves 300 ms ahead so work the menu posts with a delay runs
        // before the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        app.settleUntil(() -> Alaska.getBbmdsModel().getIgnoreList().get().isEmpty());

        assertTrue(Alaska.getBbmdsModel().getIgnoreList().get().isEmpty());
        assertTrue(!StartApp.texts(blocked).contains("Bob"));
    }

    @Test
    public void firstOpeningShowsKeepHistoryAndClearingEmptiesTheChats() throws Exception {
        StartApp app = new StartApp();
        MainActivity main = (MainActivity) app.launchToMainScreen();
        add("user", new JSONObject().put("uri", "bbmpim://user/ada").put("displayName", "Ada"));
        add("contact", new JSONObject().put("uri", "bbmpim://user/ada"));
        // startChat returns a future; get waits for the chat's URI, which the message is then sent
        // to so a visible conversation exists.
        String chat = Alaska.getBbmdsModel().startChat("bbmpim://user/ada").get();
        Alaska.getBbmdsModel().send(BbmdsModel.Msg.textMessage("Hello", Collections.singletonList(chat)));
        app.settle();
        // openSettings returns the activity current after settling, the Settings screen, whose
        // switch is looked up directly.
        final Switch keepHistory = (Switch) openSettings(app, main).findViewById(R.id.keep_chat_history_switch);

        // The store's value arrives from the backend's thread
        app.settleUntil(() -> keepHistory.isChecked());
        assertTrue(keepHistory.isChecked());
        // Clear reads the store's value when tapped; once unobserved it may be fetched again
        app.settleUntil(() -> Alaska.getBbmdsModel().getKeepChatHistory());
        app.tap(R.id.chat_history_clear_button);
        // The right button of the confirmation dialog confirms clearing the history.
        ShadowDialog.getLatestDialog().findViewById(R.id.right_button).performClick();
        // The conversation list empties only after the backend processes the clear, so settleUntil
        // polls for it.
        app.settleUntil(() -> Alaska.getBbmdsModel().getVisibleConversationList().get().isEmpty());
        assertTrue(Alaska.getBbmdsModel().getVisibleConversationList().get().isEmpty());
    }

    @Test
    public void changeSignInIdOpensTheAccountPageWhoseEndComesBackToSettings() throws Exception {
        StartApp app = new StartApp();
        Activity settings = openSettings(app, (MainActivity) app.launchToMainScreen());
        Activity page = app.tap(R.id.settings_edit_bbid);
        assertEquals(EditActivity.class, page.getClass());
        // Leaving the page with Back counts as a completed edit: settings comes back and no toast
        // is shown.
        page.onBackPressed();
        assertSame(settings, app.settle());
        assertNull(ShadowToast.getLatestToast()); // the page calls Back a completed edit

        // Where nothing answers at the server's address, the page fails: a failed edit
        WebView web = (WebView) ((ViewGroup) app.tap(R.id.settings_edit_bbid).findViewById(android.R.id.content)).getChildAt(0);
        // A connection error on the page ends the edit as failed, returning to settings with the
        // failure toast.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", "http://localhost/ids");
        assertSame(settings, app.settle());
        assertEquals(settings.getString(R.string.edit_bbid_failed_toast),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.default_toast_view)).getText().toString());
    }

    /**
     * A done URL carrying an error whose description has a percent sign still ends the edit as
     * failed.
     */
    @Test
    public void aSignInErrorWithAPercentInItsTextFailsTheEditBackToSettings() throws Exception {
        StartApp app = new StartApp();
        Activity settings = openSettings(app, (MainActivity) app.launchToMainScreen());
        WebView web = (WebView) ((ViewGroup) app.tap(R.id.settings_edit_bbid).findViewById(android.R.id.content)).getChildAt(0);
        // Uri.encode turns the percent sign into %25 and the spaces and colon into escapes, so the
        // description reaches the page as encoded URL text; true means the client handled the URL
        // instead of loading it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "http://localhost/ids/done?error=70012&error_description=" + Uri.encode("Signed out: 100% sure")));
        assertSame(settings, app.settle());
        assertEquals(settings.getString(R.string.edit_bbid_failed_toast),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.default_toast_view)).getText().toString());
    }

    @Test
    public void theLedColourPickedIsTheOneAMessageNotificationFlashes() throws Exception {
        StartApp app = new StartApp();
        Activity settings = openSettings(app, (MainActivity) app.launchToMainScreen());
        Spinner led = (Spinner) settings.findViewById(R.id.led_spinner);
        // The spinner is searched by its item text so the picked entry does not depend on its
        // position; the loop has no break.
        for (int i = 0; i < led.getCount(); i++) {
            if ("Blue".equals(led.getItemAtPosition(i))) {
                led.setSelection(i);
            }
        }
        // Settling lets the selection reach the stored preference before any notification is
        // built.
        app.settle();

        add("user", new JSONObject().put("uri", "bbmpim://user/ada").put("displayName", "Ada"));
        add("contact", new JSONObject().put("uri", "bbmpim://user/ada"));
        String chat = Alaska.getBbmdsModel().startChat("bbmpim://user/ada").get();
        app.settle();
        // An incoming text message in the chat is what makes a message notification be posted.
        ChatJobsTest.receive(app, chat, "bbmpim://user/ada", new JSONObject().put("type", "Text").put("message", "Hi"));
        // The notification's monitor posts a second after the change
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        NotificationManager manager = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
        // The sticky notification is posted too, so the message's is picked by its title
        for (Notification posted : shadowOf(manager).getAllNotifications()) {
            if ("1 new messages".equals(posted.extras.getString(Notification.EXTRA_TITLE))) {
                // The LED colour on the message notification must match the ARGB value expected
                // for the Blue entry.
                assertEquals(0xFF0000FF, posted.ledARGB);
                return;
            }
        }
        // Reached only when no posted notification has the message title.
        fail("no message notification");
    }

    /** Opens the main screen's menu and taps Settings in it. */
    private static Activity openSettings(StartApp app, MainActivity main) throws Exception {
        // The More entry of the overflow tab opens the secondary slide menu that holds Settings.
        GroupSteps.tapText(app, main.findViewById(R.id.overflow_tab), main.getString(R.string.main_tab_bar_more));
        ListView items = (ListView) main.getSecondarySlideMenuFragment().getView().findViewById(R.id.actionbar_dropdown_list);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Rows are matched by their SlideMenuItem title; the loop has no break, so each
            // matching row is clicked.
            if (((SlideMenuFragment.SlideMenuItem) items.getAdapter().getItem(i)).getTitle().equals(main.getString(R.string.option_menu_title_settings))) {
                items.performItemClick(null, i, i);
            }
        }
        // The activity current after settling, the Settings screen, is returned.
        return app.settle();
    }

    /**
     * Wraps one element in a listAdd request for the given list type, the same request the
     * backend's own additions use.
     */
    private static void add(String type, JSONObject element) {
        Alaska.getBbmdsModel().send(BbmdsModel.Msg.requestListAdd(Collections.singletonList(element), type));
    }
}
