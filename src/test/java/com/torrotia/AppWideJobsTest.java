/*
 * Robolectric tests of app-wide jobs, each starting from StartApp's main screen: notification
 * taps, the home-screen widget's chat list, boot and time-zone broadcasts, and the daily analytics
 * alarm. Data is fed in as list add and change messages sent to the Bbmds and Groups models. After
 * each step, app.settle is called to let the app catch up, and its result is used as the current
 * activity. The default time zone is saved when the test object is built and restored after each
 * test, because one test changes it.
 */
package com.torrotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.groups.GroupsModel;
import com.torrotia.ui.activities.ConversationActivity;
import com.torrotia.ui.widget.AppWidgetService;
import com.torrotia.ui.widget.BbmAppWidgetProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/** Notifications, the widget, boot and time zone, daily analytics. */
@RunWith(RobolectricTestRunner.class)
public class AppWideJobsTest {
    private final TimeZone mZone = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(mZone);
    }

    /** A contact with a one-to-one chat; returns the chat's uri. */
    private static String chatWith(StartApp app, String name) throws Exception {
        String uri = "bbmpim://user/" + name.toLowerCase();
        // The person is added first as a user and then, with the same uri, as a contact. startChat
        // then blocks on get for the new conversation's uri.
        Alaska.getBbmdsModel().send(BbmdsModel.Msg.requestListAdd(Collections.singletonList(
                new JSONObject().put("uri", uri).put("displayName", name)), "user"));
        Alaska.getBbmdsModel().send(BbmdsModel.Msg.requestListAdd(Collections.singletonList(
                new JSONObject().put("uri", uri)), "contact"));
        String conversationUri = Alaska.getBbmdsModel().startChat(uri).get();
        app.settle();
        return conversationUri;
    }

    @Test
    public void eachNotificationTapOpensItsOwnSection() throws Exception {
        StartApp app = new StartApp();
        app.launchToMainScreen();
        String conversationUri = chatWith(app, "Ada");
        // Ada's message arrives, as the core reports one from a peer.
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        Alaska.getBbmdsModel().send(BbmdsModel.Msg.requestListAdd(Collections.singletonList(new JSONObject()
                .put("conv", BbmdsModel.conversationUriToId(conversationUri)).put("id", "1").put("message", "Hi there")
                .put("senderUri", "bbmpim://user/ada").put("incoming", true).put("status", "Delivered")
                .put("timestamp", now).put("type", "Text")), "message"));
        // The conversation's last message, message count and message time are set to match the
        // message just added.
        Alaska.getBbmdsModel().send(BbmdsModel.Msg.requestListChange(Collections.singletonList(new JSONObject()
                .put("conversationUri", conversationUri).put("lastMessage", "1").put("numMessages", "1")
                .put("messageTimestamp", now)), "conversation"));
        // An invite arrives, and a group gets new pictures.
        Alaska.getBbmdsModel().send(BbmdsModel.Msg.requestListAdd(Collections.singletonList(new JSONObject().put("id", "p1")
                .put("incoming", true).put("status", "Pending").put("pin", "B0B00001").put("timestamp", now)), "pendingContact"));
        Alaska.getGroupsModel().send(GroupsModel.Msg.requestListAdd(Collections.singletonList(new JSONObject()
                .put("uri", "bbgroup://group/1").put("name", "Hikers").put("isPicturesUpdated", true)), "group"));
        app.settle();
        // The monitors post a second after the change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Map<String, String> sections = new HashMap<String, String>();
        // Each notification's content intent is sent in turn, and the title of the activity it
        // opens is recorded against that notification's title. The assertions then pair each
        // notification with the section it opens.
        for (Notification posted : shadowOf(manager).getAllNotifications()) {
            posted.contentIntent.send();
            sections.put(posted.extras.getString(Notification.EXTRA_TITLE), app.settle().getTitle().toString());
        }
        assertEquals("Chats", sections.get("1 new messages"));
        assertEquals("Invites", sections.get("1 new invites"));
        assertEquals("Groups", sections.get("New group pictures"));
    }

    @Test
    public void widgetListsTwoChatsNewestFirstAndATapOpensTheChat() throws Exception {
        StartApp app = new StartApp();
        app.launchToMainScreen();
        for (String name : new String[] {"Ada", "Bob"}) {
            Alaska.getBbmdsModel().send(BbmdsModel.Msg.textMessage("Hello " + name,
                    Collections.singletonList(chatWith(app, name))));
            app.settle();
            // Message times are in seconds: Bob's comes a second later.
            Thread.sleep(1100);
        }

        // The home screen places the widget and shows its list of chats.
        AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // Views are rebuilt on every update, so the view read below comes from the latest update.
        shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
        // Creating the widget triggers the provider's onUpdate, which broadcasts the update
        // action; settle then lets the widget be drawn in response.
        int widgetId = shadowOf(widgets).createWidget(BbmAppWidgetProvider.class, R.layout.bbm_widget);
        app.settle();
        View widget = shadowOf(widgets).getViewFor(widgetId);
        // The home screen marks the rows it gets from the factory as collection items, so that their
        // tap targets take the list's template; Robolectric's list adapter leaves that to us.
        RemoteViewsService.RemoteViewsFactory rows = AppWidgetService.getRemoteViewsFactory(
                RuntimeEnvironment.getApplication(), widgetId);
        for (int i = 0; i < rows.getCount(); i++) {
            rows.getViewAt(i).addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        }
        // The widget is measured and laid out at 480 x 800 so that the ListView creates the child
        // rows read below.
        widget.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 480, 800);
        ListView chats = (ListView) widget.findViewById(R.id.chats);
        // Rows come newest first: Bob's message, sent over a second after Ada's, is on top.
        assertEquals(2, chats.getAdapter().getCount());
        assertTrue(StartApp.texts(chats.getChildAt(0)).contains("Hello Bob"));
        assertTrue(StartApp.texts(chats.getChildAt(1)).contains("Hello Ada"));

        // Clicking row 0 fires its intent through the list's template, which needs the
        // collection-child flag set above. The screen it opens must be Bob's chat.
        chats.performItemClick(chats.getChildAt(0), 0, chats.getAdapter().getItemId(0));
        Activity screen = app.settle();
        assertEquals(ConversationActivity.class, screen.getClass());
        String uri = screen.getIntent().getStringExtra("conversation_uri");
        assertEquals(Collections.singletonList("bbmpim://user/bob"), Alaska.getBbmdsModel().getConversation(uri).participants);

        // The home screen lets the list go: a new chat rebuilds it only once it is bound again
        rows.onDestroy();
        Alaska.getBbmdsModel().send(BbmdsModel.Msg.textMessage("Hello Cy",
                Collections.singletonList(chatWith(app, "Cy"))));
        // Two seconds of main-looper time is past the monitors' one-second delay, yet the count
        // stays at two because the factory was destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, rows.getCount());
        rows.onCreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, rows.getCount());
    }

    @Test
    public void bootStartsTheServiceAndATimeZoneChangeReachesMyUser() throws Exception {
        StartApp app = new StartApp();
        app.launchToMainScreen();
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = null;
        // Polls up to 100 times, idling the main looper and sleeping 10 ms between checks, until a
        // service start is recorded. If none comes, started stays null and the assertion below
        // fails.
        for (int i = 0; i < 100 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
            Thread.sleep(10);
        }
        assertEquals(BbmService.class.getName(), started.getComponent().getClassName());
        app.settle();

        // The default zone is changed before the broadcast because the intent carries no zone. The
        // user's timezone field must then read the new id.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        app.settle();
        assertEquals("Asia/Tokyo", Alaska.getBbmdsModel().getMyUser().timezone);
    }

    @Test
    public void dailyAnalyticsAlarmTracksTheDaysNewChats() throws Exception {
        StartApp app = new StartApp();
        app.launchToMainScreen();
        chatWith(app, "Ada");

        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm is taken as the daily analytics alarm. Its repeat interval is
        // checked, and its pending intent is fired directly instead of waiting a day.
        ShadowAlarmManager.ScheduledAlarm daily = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());
        daily.operation.send();
        app.settle();

        String event = null;
        // Only the last log line under the Mixpanel tag is kept. Its JSON part, from the first
        // brace on, must count one new one-to-one chat: the one with Ada.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MixpanelAPI")) {
            event = item.msg;
        }
        assertTrue(event, new JSONObject(event.substring(event.indexOf('{'))).getInt("New 1:1 Chats") == 1);
    }
}
