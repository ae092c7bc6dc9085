package com.torrotia;

import static com.torrotia.ChatJobsTest.addContact;
import static com.torrotia.ChatJobsTest.clickRow;
import static com.torrotia.ChatJobsTest.openChat;
import static com.torrotia.ChatJobsTest.receive;
import static com.torrotia.ChatJobsTest.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.Message;
import com.torrotia.ui.activities.ConversationActivity;
import com.torrotia.ui.activities.OpenInBbmActivity;
import com.torrotia.ui.activities.ShareActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** Sharing into the app, PIN links, pictures, files and voice notes: jobs 16, 11 and 12. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndFilesTest {
    /** Job 16: another app shares a text; picking Alice opens the chat with it, and Send sends it. */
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
    }

    /** Job 16: a pin: link to a contact's PIN opens the chat with them. */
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
