package com.torrotia.bbmds;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.Lists;
import com.torrotia.bbmds.internal.LruReferenceCache;
import com.torrotia.core.LoopbackStore;
import com.torrotia.util.Existence;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** BbmdsProtocol on the backend store (over the shunt broker). */
@RunWith(RobolectricTestRunner.class)
public class BackendStoreTest {
    private static final String CONV = "bbmpim://conversation/abcdefgh";

    @Rule
    public TemporaryFolder mHome = new TemporaryFolder();

    private static BbmdsProtocol protocol(File home) throws Exception {
        return new BbmdsProtocol(LoopbackStore.connect(home, 0), new LruReferenceCache(100));
    }

    @Test
    public void sentTextAppearsInItsConversation() throws Exception {
        final BbmdsProtocol p = protocol(mHome.getRoot());
        p.send(BbmdsProtocol.Msg.startChat(CONV, "bbmpim://user/friend"));
        p.send(BbmdsProtocol.Msg.textMessage("hello", Lists.newArrayList(CONV)));

        LoopbackStore.await(() -> p.getConversation(CONV).numMessages == 1
                && p.getMessage("abcdefgh|1").exists == Existence.YES);
        assertEquals("hello", p.getMessage("abcdefgh|1").message);
        assertEquals(1, p.getConversation(CONV).lastMessage);
    }

    @Test
    public void unknownKeyComesBackAbsent() throws Exception {
        final BbmdsProtocol p = protocol(mHome.getRoot());
        LoopbackStore.await(() -> p.getUser("bbmpim://user/nobody").exists == Existence.NO);
    }

    @Test
    public void storeSurvivesARestart() throws Exception {
        final BbmdsProtocol first = protocol(mHome.getRoot());
        first.send(BbmdsProtocol.Msg.startChat(CONV, "bbmpim://user/friend"));
        LoopbackStore.await(() -> first.getConversation(CONV).exists == Existence.YES);

        final BbmdsProtocol second = protocol(mHome.getRoot());
        LoopbackStore.await(() -> second.getConversation(CONV).exists == Existence.YES);
    }
}
