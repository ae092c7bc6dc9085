/*
 * Checks BbmdsModel's list handling against a TestBroker, which records requests and lets the test
 * play the server's replies. The first test follows a full list. Asking for it sends
 * requestListAll and leaves it pending until listAll and a final listChunk arrive. A listChange
 * then patches only the named fields of the existing element. The second test follows keyed
 * lookups. Requests for single messages go out together in one requestListElements and are
 * answered by a reply carrying the same cookie. Keys the chunk leaves out end as absent.
 */
package com.torrotia.bbmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torrotia.bbmds.internal.LruReferenceCache;
import com.torrotia.core.TestBroker;
import com.torrotia.observers.StateAwareList;
import com.torrotia.util.Existence;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BbmdsListsTest {
    private final TestBroker mBroker = new TestBroker();
    /**
     * Each test instance gets a fresh broker and model, with a cache of 100 references.
     */
    private final BbmdsModel mModel =
            new BbmdsModel(mBroker, RuntimeEnvironment.getApplication(), new LruReferenceCache(100));

    @Test
    public void conversationListFillsFromReplyAndFollowsChanges() throws Exception {
        StateAwareList<Conversation> list = mModel.getConversationList();
        assertEquals("conversation", mBroker.lastSent("requestListAll").getString("type"));
        assertTrue(list.isPending());

        mBroker.reply("listAll", "{type:'conversation'}");
        mBroker.reply("listChunk", "{type:'conversation', last:true, elements:[{conversationUri:'c1',"
                + " participants:['u1'], numMessages:'3', lastMessage:'7'}]}");
        assertFalse(list.isPending());
        Conversation conversation = list.get().get(0);
        assertEquals("c1", conversation.conversationUri);
        // numMessages arrives as the string '3' and reads back as the number 3.
        assertEquals(3, conversation.numMessages);
        assertTrue(conversation.visible);

        mBroker.reply("listChange", "{type:'conversation', elements:[{conversationUri:'c1', numMessages:'4'}]}");
        assertEquals(4, list.get().get(0).numMessages);
        // The change carries only numMessages, so lastMessage keeps the 7 from the chunk.
        assertEquals(7, list.get().get(0).lastMessage);
    }

    @Test
    public void keyedLookupAnswersByCookieAndMissingKeyEndsNo() throws Exception {
        // Before any reply, a lookup reports MAYBE rather than NO.
        assertEquals(Existence.MAYBE, mModel.getMessage("abc", 1).exists);
        mModel.getMessage("abc", 2);
        // Idling the main looper sends the two lookups, which go out as one request with two
        // elements.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject request = mBroker.lastSent("requestListElements");
        assertEquals("message", request.getString("type"));
        assertEquals(2, request.getJSONArray("elements").length());
        assertEquals("abc", request.getJSONArray("elements").getJSONObject(0).getString("conv"));

        // The cookie copied from the request ties this reply to it.
        mBroker.reply("listElements", "{type:'message', cookie:'" + request.getString("cookie") + "'}");
        mBroker.reply("listChunk", "{type:'message', last:true,"
                + " elements:[{conv:'abc', id:'1', message:'Hi', timestamp:'5'}]}");
        assertEquals("Hi", mModel.getMessage("abc", 1).message);
        assertEquals(Existence.YES, mModel.getMessage("abc", 1).exists);
        // Message 2 was asked for but is not in the final chunk, so it turns NO.
        assertEquals(Existence.NO, mModel.getMessage("abc", 2).exists);
    }
}
