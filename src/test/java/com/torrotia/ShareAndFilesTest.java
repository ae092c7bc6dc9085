package com.torrotia;

import static com.torrotia.ChatJobsTest.addContact;
import static com.torrotia.ChatJobsTest.clickRow;
import static com.torrotia.ChatJobsTest.openChat;
import static com.torrotia.ChatJobsTest.receive;
import static com.torrotia.ChatJobsTest.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.widget.EditText;
import android.widget.ListView;

import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.FileTransfer;
import com.torrotia.bbmds.Message;
import com.torrotia.ui.activities.AttachActivity;
import com.torrotia.ui.activities.ConversationActivity;
import com.torrotia.ui.activities.MainActivity;
import com.torrotia.ui.activities.ShareActivity;

import com.google.common.io.CharStreams;
import com.google.common.io.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/** Sharing into the app, PIN links, pictures, files and voice notes. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndFilesTest {
    /** Another app shares a text; picking Alice opens the chat with it, and Send sends it. */
    @Test
    public void sharedTextGoesIntoTheChatWithThePickedContact() throws Exception {
        StartApp app = new StartApp();
        app.launchToMainScreen();
        addContact(app, "p1", "Alice", "2A11CE00");

        Activity share = fromAnotherApp(app, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look at this"));
        assertEquals(ShareActivity.class, share.getClass());
        clickRow((ListView) share.findViewById(R.id.share_contacts_list), "Alice");
        Activity chat = app.settle();
        assertEquals(ConversationActivity.class, chat.getClass());
        assertEquals("Look at this", ((EditText) chat.findViewById(R.id.message_input_text)).getText().toString());
        tapText(chat.findViewById(R.id.conversation_footer_action_bar), chat.getString(R.string.conversation_menu_send));
        app.settle();

        assertEquals("Look at this", lastMessage(chat).message);

        // Back from the attach list, the chat's input stays empty: the shared text went once
        tapText(chat.findViewById(R.id.conversation_footer_action_bar), chat.getString(R.string.conversation_menu_attach));
        app.settle().onBackPressed();
        assertEquals(chat, app.settle());
        assertEquals("", ((EditText) chat.findViewById(R.id.message_input_text)).getText().toString());

        // Styled text, as some apps share it, comes in as its words
        share = fromAnotherApp(app, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<b>Look</b> again")));
        clickRow((ListView) share.findViewById(R.id.share_contacts_list), "Alice");
        assertEquals("Look again", ((EditText) app.settle().findViewById(R.id.message_input_text)).getText().toString());
    }

    /** A pin: link to a contact's PIN opens the chat with them. */
    @Test
    public void pinLinkOfAContactOpensTheChatWithThem() throws Exception {
        StartApp app = new StartApp();
        app.launchToMainScreen();
        String alice = addContact(app, "p1", "Alice", "2A11CE00");

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("pin://2A11CE00")).addCategory(Intent.CATEGORY_BROWSABLE);
        Activity chat = fromAnotherApp(app, link);

        assertEquals(ConversationActivity.class, chat.getClass());
        String uri = chat.getIntent().getStringExtra("conversation_uri");
        assertEquals(Collections.singletonList(alice), Alaska.getBbmdsModel().getConversation(uri).participants);
    }

    /** A picture picked through Attach is sent; an incoming file is accepted into Downloads. */
    @Test
    public void pictureFromAttachIsSentAndAnIncomingFileIsAccepted() throws Exception {
        StartApp app = new StartApp();
        MainActivity main = (MainActivity) app.launchToMainScreen();
        String alice = addContact(app, "p1", "Alice", "2A11CE00");
        Activity chat = openChat(app, main, 0);
        String conversationUri = chat.getIntent().getStringExtra("conversation_uri");
        File picture = new File(chat.getCacheDir(), "beach.png");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        Activity attach = attach(app, chat, chat.getString(R.string.attach_photo));
        // The gallery, another app, hands back the picture picked
        Intent gallery = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(attach).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        handBack(app, chat, attach);
        tapText(chat.findViewById(R.id.conversation_footer_action_bar), chat.getString(R.string.conversation_menu_send));
        app.settle();
        FileTransfer sent = Alaska.getBbmdsModel().getFileTransfer(lastMessage(chat).fileTransferId);
        assertEquals(picture.getPath(), sent.path);

        JSONObject file = new JSONObject().put("id", "ft1").put("incoming", true).put("status", "Request")
                .put("suggestedFilename", "notes.txt").put("contentType", "text/plain").put("totalSize", "120");
        Alaska.getBbmdsModel().send(BbmdsModel.Msg.requestListAdd(Collections.singletonList(file), "fileTransfer"));
        receive(app, conversationUri, alice, new JSONObject().put("type", "FileTransfer").put("fileTransferId", "ft1"));
        tapText(chat.findViewById(R.id.message_list), chat.getString(R.string.chat_conversation_message_ftRequestSent_receive));
        app.settle();

        FileTransfer received = Alaska.getBbmdsModel().getFileTransfer("ft1");
        assertEquals("Done", received.status);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "notes.txt").getPath(), received.path);
        StartApp.layOut(chat.getWindow().getDecorView());
        assertTrue(StartApp.texts(chat).toString(), StartApp.texts(chat).contains("notes.txt"));

        // A file stored under another extension than its name's opens in another app from a copy
        // that the app may read through the uri it gets, and no other
        File stored = new File(chat.getFilesDir(), "ft2.dat");
        Files.write("Plan", stored, StandardCharsets.UTF_8);
        Alaska.getBbmdsModel().send(BbmdsModel.Msg.requestListAdd(Collections.singletonList(new JSONObject().put("id", "ft2")
                .put("incoming", true).put("status", "Done").put("suggestedFilename", "plan.txt").put("path", stored.getPath())), "fileTransfer"));
        receive(app, conversationUri, alice, new JSONObject().put("type", "FileTransfer").put("fileTransferId", "ft2"));
        ListView messages = (ListView) StartApp.layOut(chat.getWindow().getDecorView()).findViewById(R.id.message_list);
        messages.getChildAt(messages.getChildCount() - 1).findViewById(R.id.message_photo).performClick();
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("content", viewer.getData().getScheme());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("Plan", CharStreams.toString(new InputStreamReader(
                chat.getContentResolver().openInputStream(viewer.getData()), StandardCharsets.UTF_8)));
    }

    /** Attach, Voice note, Record, stop, Send: the chat gets the voice note. */
    @Test
    public void voiceNoteIsRecordedAndSent() throws Exception {
        StartApp app = new StartApp();
        MainActivity main = (MainActivity) app.launchToMainScreen();
        addContact(app, "p1", "Alice", "2A11CE00");
        ConversationActivity chat = (ConversationActivity) openChat(app, main, 0);

        handBack(app, chat, attach(app, chat, chat.getString(R.string.attach_voicenote)));
        // The recorder's own button records, then stops; the footer's Record serves a second take
        chat.findViewById(R.id.button).performClick();
        app.settle();
        chat.findViewById(R.id.button).performClick();
        tapText(chat.findViewById(R.id.conversation_footer_action_bar), chat.getString(R.string.conversation_menu_send));
        app.settle();

        FileTransfer note = Alaska.getBbmdsModel().getFileTransfer(lastMessage(chat).fileTransferId);
        assertTrue(note.suggestedFilename, note.suggestedFilename.matches("Voice Note-.*\\.amr"));
        assertTrue(chat.findViewById(R.id.message_input_container).isShown());

        // A second voice note, cancelled, leaves the file of the one sent (the host's recorder
        // writes none, so the test puts it there as a device's would)
        assertTrue(new File(note.path).createNewFile());
        handBack(app, chat, attach(app, chat, chat.getString(R.string.attach_voicenote)));
        tapText(chat.findViewById(R.id.conversation_footer_action_bar), chat.getString(R.string.voice_note_cancel));
        app.settle();
        assertTrue(new File(note.path).exists());
    }

    /** Taps Attach in the chat and the row of the attach list that shows the label. */
    private static Activity attach(StartApp app, Activity chat, String label) throws Exception {
        tapText(chat.findViewById(R.id.conversation_footer_action_bar), chat.getString(R.string.conversation_menu_attach));
        Activity attach = app.settle();
        assertEquals(AttachActivity.class, attach.getClass());
        clickRow((ListView) attach.findViewById(R.id.attach_list), label);
        return attach;
    }

    /** The start hands the attach screen's answer back to the chat. */
    private static void handBack(StartApp app, Activity chat, Activity attach) throws Exception {
        app.settle();
    }

    /** The activity Android picks for an intent of another app is started, and the app followed. */
    private static Activity fromAnotherApp(StartApp app, Intent intent) throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ResolveInfo target = context.getPackageManager().resolveActivity(intent, 0);
        context.startActivity(intent.setClassName(context, target.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return app.settle();
    }

    private static Message lastMessage(Activity chat) {
        String uri = chat.getIntent().getStringExtra("conversation_uri");
        return Alaska.getBbmdsModel().getMessage(BbmdsModel.conversationUriToId(uri),
                Alaska.getBbmdsModel().getConversation(uri).lastMessage);
    }
}
