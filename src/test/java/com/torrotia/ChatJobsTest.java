/*
 * Robolectric tests that drive chat features through the app's screens from a fresh launch, then
 * check both the texts on screen and the BbmdsModel store reached through Alaska. Each test builds
 * its own StartApp, reaches the main screen and adds contacts by sending a pending-contact add
 * followed by an accept into the model. After each step that posts work or changes screens, the
 * test calls settle or touch before asserting. Events from the other side, such as a failed
 * delivery, an incoming text or a party leaving, are sent straight into the model as list-add or
 * list-change messages. The static helpers at the end turn tapping, picking and long-pressing into
 * single calls that the tests chain.
 */
package com.torrotia;

import static com.torrotia.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.Conversation;
import com.torrotia.bbmds.Message;
import com.torrotia.ui.activities.ChildActivity;
import com.torrotia.ui.activities.ConversationActivity;
import com.torrotia.ui.activities.MainActivity;
import com.torrotia.util.Existence;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/** Chats from the main screen, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /** Long-press a chat, Delete chat: the chat leaves the store and the list. */
    @Test
    public void deleteChatFromTheLongPressMenuRemovesTheChat() throws Exception {
        StartApp app = new StartApp();
        MainActivity main = (MainActivity) app.launchToMainScreen();
        // addContact returns the contact's user uri, and startChat takes that uri and yields the
        // conversation uri that the final store check looks up.
        String uri = addContact(app, "p1", "Alice", "2A11CE00");
        String conversationUri = Alaska.getBbmdsModel().startChat(uri).get();
        // The chat gets a text before the Chats section is shown, so the row checked below belongs
        // to a conversation that has a message in it.
        Alaska.getBbmdsModel().send(BbmdsModel.Msg.textMessage("Hello", Collections.singletonList(conversationUri)));
        // Section 0 is the one whose list has the id R.id.list, which is searched for the chat row
        // below. Settling lets that list fill before its texts are read.
        main.setActiveSection(0);
        app.settle();
        assertTrue(StartApp.texts(main).contains("Alice"));

        ListView chats = (ListView) main.findViewById(R.id.list);
        // The long-press listener is called directly on the first child, so no touch timing is
        // involved. Position 0 and id 0 expect Alice's chat to be the first row on screen.
        chats.getOnItemLongClickListener().onItemLongClick(chats, chats.getChildAt(0), 0, 0);
        app.settle();
        // rightMenu reads the slide menu fragment's list, and clickRow lays the window out before
        // it searches the rows, so the menu that the long press opened can be clicked by its
        // label.
        clickRow(rightMenu(main), "Delete chat");
        app.settle();

        // After the delete, getConversation still returns a record whose exists field is NO, so
        // the test reads that field rather than checking for a missing entry.
        assertEquals(Existence.NO, Alaska.getBbmdsModel().getConversation(conversationUri).exists);
        assertFalse(StartApp.texts(main).contains("Alice"));
    }

    /** Alice leaves our one-to-one chat: its row in the Chats list shows the leave-conversation title. */
    @Test
    public void aOneToOneChatWhoseOtherPartyLeftShowsTheLeaveTitle() throws Exception {
        StartApp app = new StartApp();
        MainActivity main = (MainActivity) app.launchToMainScreen();
        addContact(app, "p1", "Alice", "2A11CE00");
        Activity chat = openChat(app, main, 0);
        // openChat returns the ConversationActivity, which carries its conversation in the
        // "conversation_uri" intent extra.
        String conversationUri = chat.getIntent().getStringExtra("conversation_uri");
        ((EditText) chat.findViewById(R.id.message_input_text)).setText("Hi Alice");
        // The Send label is found inside the footer action bar, and tapText climbs to the first
        // clickable ancestor, because the label itself may not take taps.
        tapText(chat.findViewById(R.id.conversation_footer_action_bar), chat.getString(R.string.conversation_menu_send));
        app.touch();
        // In this test, a conversation change whose participants array is empty is how the other
        // party leaves. The final asserts expect the store to show no participants and the Chats
        // row to show the leave title.
        Alaska.getBbmdsModel().send(BbmdsModel.Msg.requestListChange(Collections.singletonList(new JSONObject()
                .put("conversationUri", conversationUri).put("participants", new JSONArray())), "conversation"));
        // Back closes the chat. The Home tab is then chosen from the left menu and drawn, so the
        // Chats rows exist before their texts are collected.
        chat.onBackPressed();
        app.settle();
        Screens.tapLeftMenu(app, main.getString(R.string.home_tab_name));
        Screens.draw(app);

        assertTrue(Alaska.getBbmdsModel().getConversation(conversationUri).participants.isEmpty());
        assertTrue(StartApp.texts(main).contains(main.getString(R.string.lobby_message_leave_conversation)));
    }

    /** My text failed; from its long-press menu Copy puts it on the clipboard and Resend sends it. */
    @Test
    public void copyAndResendAFailedMessageFromItsLongPressMenu() throws Exception {
        StartApp app = new StartApp();
        MainActivity main = (MainActivity) app.launchToMainScreen();
        addContact(app, "p1", "Alice", "2A11CE00");
        ConversationActivity chat = (ConversationActivity) openChat(app, main, 0);
        // conversationUriToId gives the short id that message records carry as "conv" and that
        // getMessage takes.
        String convId = BbmdsModel.conversationUriToId(chat.getIntent().getStringExtra("conversation_uri"));
        ((EditText) chat.findViewById(R.id.message_input_text)).setText("Hi Alice");
        tapText(chat.findViewById(R.id.conversation_footer_action_bar), chat.getString(R.string.conversation_menu_send));
        app.touch();
        // The core reports the text undelivered, as it does when sending fails
        Alaska.getBbmdsModel().send(BbmdsModel.Msg.requestListChange(Collections.singletonList(
                new JSONObject().put("conv", convId).put("id", "1").put("status", "Failed")), "message"));
        // The change names message id "1", so it marks the text just sent as the conversation's
        // first message. Settling lets the Failed status reach the message list before the long
        // press.
        app.settle();

        longPressMessage(app, chat, "Hi Alice");
        clickRow(rightMenu(chat), chat.getString(R.string.menu_text_copy));
        // Copy is checked on the clipboard service's primary clip, using the text of its first
        // item.
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hi Alice", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The message is long-pressed again, so that Resend is chosen from a freshly opened menu
        // rather than from the one used for Copy.
        longPressMessage(app, chat, "Hi Alice");
        clickRow(rightMenu(chat), chat.getString(R.string.menu_text_resend));
        app.settle();
        // Resend is judged by the stored status of message 1, the one marked Failed above,
        // becoming Sent.
        assertEquals("Sent", Alaska.getBbmdsModel().getMessage(convId, 1).status);
    }

    /** I send a text; Alice's answer shows and is marked read, while my text stays Sent. */
    @Test
    public void incomingMessageIsMarkedReadAndMySentOneStaysSent() throws Exception {
        StartApp app = new StartApp();
        MainActivity main = (MainActivity) app.launchToMainScreen();
        String alice = addContact(app, "p1", "Alice", "2A11CE00");
        Activity chat = openChat(app, main, 0);
        String conversationUri = chat.getIntent().getStringExtra("conversation_uri");

        ((EditText) chat.findViewById(R.id.message_input_text)).setText("Hi Alice");
        tapText(chat.findViewById(R.id.conversation_footer_action_bar), chat.getString(R.string.conversation_menu_send));
        app.touch();
        // receive gives the answer the id lastMessage + 1. If my text is message 1, the answer is
        // "2".
        String answer = receive(app, conversationUri, alice, new JSONObject().put("type", "Text").put("message", "Hi there"));
        app.touch();

        List<String> texts = StartApp.texts(chat);
        assertTrue(texts.contains("Hi Alice"));
        assertTrue(texts.contains("Hi there"));
        String convId = BbmdsModel.conversationUriToId(conversationUri);
        // The answer's id minus one is my own text. With answer "2", message 1 must still be Sent
        // while message 2 is Read, so showing the chat changed the status of the incoming message
        // but not of mine.
        assertEquals("Sent", Alaska.getBbmdsModel().getMessage(convId, Long.parseLong(answer) - 1).status);
        assertEquals("Read", Alaska.getBbmdsModel().getMessage(convId, Long.parseLong(answer)).status);
    }

    /** A multi-person chat with Alice and Bob; inviting Carol makes three, the join line stays. */
    @Test
    public void invitingAThirdIntoAMultiPersonChatShowsThreeParticipants() throws Exception {
        StartApp app = new StartApp();
        MainActivity main = (MainActivity) app.launchToMainScreen();
        addContact(app, "p1", "Alice", "2A11CE00");
        addContact(app, "p2", "Bob", "20B0B000");
        String carol = addContact(app, "p3", "Carol", "2CA201E0");

        // The right-hand menu on the main screen must be opened first, because rightMenu reads its
        // list through the menu fragment's view.
        main.showSecondaryMenu();
        clickRow(rightMenu(main), main.getString(R.string.slide_slide_menu_create_multi_chat));
        // settle returns the activity now in front, which here is the multi-contact picker.
        Activity picker = app.settle();
        // pick taps Alice and Bob and then Done. The activity in front afterwards is the new
        // multi-person chat.
        Activity chat = pick(app, main, picker, "Alice", "Bob");
        String conversationUri = chat.getIntent().getStringExtra("conversation_uri");
        tapText(chat.findViewById(R.id.conversation_footer_action_bar), chat.getString(R.string.conversation_menu_invite_more));
        // Invite more opens a second picker. Picking Carol there returns to the same chat, whose
        // conversation uri is reused below.
        pick(app, chat, app.settle(), "Carol");

        Conversation conference = Alaska.getBbmdsModel().getConversation(conversationUri);
        assertEquals(3, conference.participants.size());
        // Carol is expected at index 2, after the two participants picked when the chat was made.
        assertEquals(carol, conference.participants.get(2));
        List<String> texts = StartApp.texts(chat);
        // The shown texts are passed as the failure message, so a failed check prints what the
        // chat displayed.
        assertTrue(texts.toString(), texts.contains("You joined a chat with Alice, Bob"));
        assertTrue(texts.toString(), texts.contains("Carol was invited to the chat"));
    }

    /** Ping from the chat's menu sends a ping that the chat shows. */
    @Test
    public void pingFromTheChatMenuSendsAPing() throws Exception {
        StartApp app = new StartApp();
        MainActivity main = (MainActivity) app.launchToMainScreen();
        addContact(app, "p1", "Alice", "2A11CE00");
        ConversationActivity chat = (ConversationActivity) openChat(app, main, 0);
        String conversationUri = chat.getIntent().getStringExtra("conversation_uri");

        // The overflow button opens the chat's right-hand menu, which holds the Ping row.
        chat.findViewById(R.id.fab_overflow_action).performClick();
        app.settle();
        clickRow(rightMenu(chat), chat.getString(R.string.conversation_menu_ping));
        app.settle();

        Conversation conversation = Alaska.getBbmdsModel().getConversation(conversationUri);
        // The conversation's lastMessage is the id of its newest message, and that message's type
        // must be Ping.
        assertEquals("Ping", Alaska.getBbmdsModel().getMessage(BbmdsModel.conversationUriToId(conversationUri), conversation.lastMessage).type);
        assertTrue(StartApp.texts(chat).contains(chat.getString(R.string.message_ping)));
    }

    /** A broadcast to Alice and Bob reaches the chat with each of them. */
    @Test
    public void broadcastToTwoContactsReachesEach() throws Exception {
        StartApp app = new StartApp();
        MainActivity main = (MainActivity) app.launchToMainScreen();
        String alice = addContact(app, "p1", "Alice", "2A11CE00");
        String bob = addContact(app, "p2", "Bob", "20B0B000");

        main.showSecondaryMenu();
        clickRow(rightMenu(main), main.getString(R.string.ic_menu_broadcast));
        Activity broadcast = app.settle();
        // Tapping the add button opens the picker. After Done, the broadcast screen must be back
        // in front, which the equality check confirms.
        assertEquals(broadcast, pick(app, broadcast, app.tap(R.id.contactadd), "Alice", "Bob"));
        ((EditText) broadcast.findViewById(R.id.broadcast_message)).setText("Meeting at noon");
        // The positive button sends the broadcast and leaves the main screen in front.
        assertEquals(main, app.tap(R.id.chat_header_action_bar_positive_button));

        for (String user : new String[] {alice, bob}) {
            // Each recipient's one-to-one conversation is looked up by user uri, and its newest
            // message must be the broadcast with the typed text.
            String uri = Alaska.getBbmdsModel().findConversationUri(user).get();
            Message last = Alaska.getBbmdsModel().getMessage(BbmdsModel.conversationUriToId(uri),
                    Alaska.getBbmdsModel().getConversation(uri).lastMessage);
            assertEquals("Broadcast", last.type);
            assertEquals("Meeting at noon", last.message);
        }
    }

    /** Back from a broadcast with Alice picked: the next broadcast starts with no recipients. */
    @Test
    public void broadcastLeftWithBackStartsEmptyNextTime() throws Exception {
        StartApp app = new StartApp();
        MainActivity main = (MainActivity) app.launchToMainScreen();
        addContact(app, "p1", "Alice", "2A11CE00");
        addContact(app, "p2", "Bob", "20B0B000");

        main.showSecondaryMenu();
        clickRow(rightMenu(main), main.getString(R.string.ic_menu_broadcast));
        Activity broadcast = app.settle();
        assertEquals(broadcast, pick(app, broadcast, app.tap(R.id.contactadd), "Alice"));
        // After picking Alice, the recipient grid holds exactly one entry.
        assertEquals(1, ((GridView) broadcast.findViewById(R.id.broadcast_contact_grid)).getCount());
        broadcast.onBackPressed();
        assertEquals(main, app.settle());

        main.showSecondaryMenu();
        clickRow(rightMenu(main), main.getString(R.string.ic_menu_broadcast));
        Activity again = app.settle();
        // The second broadcast screen is a new activity instance. An empty grid shows that no pick
        // was carried over from the screen left with Back.
        assertFalse(again == broadcast);
        assertEquals(0, ((GridView) again.findViewById(R.id.broadcast_contact_grid)).getCount());
    }

    /** Picks the contacts in the multi-contact picker and taps Done; the start hands the answer back. */
    static Activity pick(StartApp app, Activity caller, Activity picker, String... names) throws Exception {
        // Each name is clicked in turn in the picker's contact list. clickRow fails if no row
        // shows the name.
        for (String name : names) {
            clickRow((ListView) picker.findViewById(R.id.select_contact_list), name);
        }
        // Done closes the picker. settle returns whatever is in front after that: the caller
        // again, or the chat that the picker started.
        picker.findViewById(R.id.chat_header_action_bar_positive_button).performClick();
        return app.settle();
    }

    /** Opens a chat with the contact at the position, through Start chat on the main screen. */
    static Activity openChat(StartApp app, Activity main, int position) throws Exception {
        // The Start chat button opens the contact picker. The contact is then chosen by its
        // adapter position with no row view.
        Activity picker = app.tap(R.id.ac_chat);
        ListView contacts = (ListView) picker.findViewById(R.id.select_contact_list);
        contacts.performItemClick(null, position, 0);
        Activity chat = app.settle();
        // The check fails unless picking the contact opened a conversation screen.
        assertEquals(ConversationActivity.class, chat.getClass());
        return chat;
    }

    /** A message from someone else reaches the core, as the peer's would; returns its id. */
    static String receive(StartApp app, String conversationUri, String from, JSONObject message) throws Exception {
        // The new id is one past the conversation's lastMessage. With lastMessage 3, the id is
        // "4".
        String id = String.valueOf(Alaska.getBbmdsModel().getConversation(conversationUri).lastMessage + 1);
        // The record is marked incoming and Delivered from the given sender, with a timestamp in
        // whole seconds.
        message.put("conv", BbmdsModel.conversationUriToId(conversationUri)).put("id", id).put("incoming", true)
                .put("senderUri", from).put("status", "Delivered").put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        Alaska.getBbmdsModel().send(BbmdsModel.Msg.requestListAdd(Collections.singletonList(message), "message"));
        // The conversation is then moved on to this message. numMessages is set to the id as well,
        // which matches the count only while ids run 1, 2, 3 and so on with no gaps.
        Alaska.getBbmdsModel().send(BbmdsModel.Msg.requestListChange(Collections.singletonList(new JSONObject()
                .put("conversationUri", conversationUri).put("lastMessage", id).put("numMessages", id)), "conversation"));
        app.settle();
        return id;
    }

    /** Taps the view that shows the text, or the nearest one around it that takes taps. */
    static void tapText(View root, String text) {
        View view = find(root, text);
        // A missing text fails the test with its text named, instead of throwing a null pointer
        // error further on.
        if (view == null) {
            throw new AssertionError("nothing shows " + text);
        }
        // The search climbs parent by parent until a view takes taps. For example, a label inside
        // a clickable button layout hands the tap to that layout.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Accepts an incoming invite from a new contact, as the invite screens do; returns the user's uri. */
    static String addContact(StartApp app, String inviteId, String name, String pin) throws Exception {
        // The user uri is built from the lowercased name, so "Alice" ends in "/alice", the uri
        // that ContactsTest looks up too.
        String uri = "bbmpim://user/" + name.toLowerCase();
        JSONObject invite = new JSONObject().put("id", inviteId).put("incoming", true).put("status", "Pending")
                .put("userUri", uri).put("pin", pin).put("displayName", name);
        // The pending invite is added before the accept, because the accept names the invite only
        // by its id.
        Alaska.getBbmdsModel().send(BbmdsModel.Msg.requestListAdd(Collections.singletonList(invite), "pendingContact"));
        Alaska.getBbmdsModel().send(BbmdsModel.Msg.contactInvitationAccept(inviteId));
        app.settle();
        return uri;
    }

    /** Long-presses the chat's message row that shows the text, as a person would. */
    private static void longPressMessage(StartApp app, Activity chat, String text) throws Exception {
        // The decor view is laid out first, so the message list has child rows to search.
        ListView messages = (ListView) StartApp.layOut(chat.getWindow().getDecorView()).findViewById(R.id.message_list);
        // Only the rows on screen are searched. Each child index is turned into an adapter
        // position by adding the first visible position.
        for (int i = 0; i < messages.getChildCount(); i++) {
            if (find(messages.getChildAt(i), text) != null) {
                messages.getOnItemLongClickListener().onItemLongClick(messages, messages.getChildAt(i), messages.getFirstVisiblePosition() + i, 0);
                app.settle();
                return;
            }
        }
        throw new AssertionError("no message shows " + text);
    }

    /**
     * The fragment's view exists only once the secondary slide menu has been created, so callers
     * open a menu before reading it.
     */
    static ListView rightMenu(ChildActivity screen) {
        return (ListView) screen.getSecondarySlideMenuFragment().getView().findViewById(R.id.actionbar_dropdown_list);
    }

    /** Taps the row of the list that shows the text. */
    static void clickRow(ListView list, String text) {
        // The whole window is laid out first, so a list that was just opened has child rows.
        StartApp.layOut(list.getRootView());
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) {
                // The adapter position is the first visible position plus the child index. With
                // the first visible position 2 and child 1, row 3 is clicked.
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }
}
