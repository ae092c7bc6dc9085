package com.torrotia.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrotia.bbmds.internal.LruReferenceCache;
import com.torrotia.core.LoopbackStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GroupsProtocol on the backend store (over the shunt broker). */
@RunWith(RobolectricTestRunner.class)
public class BackendGroupsTest {
    @Rule
    public TemporaryFolder mHome = new TemporaryFolder();

    @Test
    public void createdGroupHasGeneralChatAndMeAsAdmin() throws Exception {
        final GroupsProtocol p = new GroupsProtocol(LoopbackStore.connect(mHome.getRoot(), 1), new LruReferenceCache(100));
        p.send(GroupsProtocol.Msg.groupCreateNew(true, "Team"));

        LoopbackStore.await(() -> p.getGroupList().get().size() == 1 && p.getGroupConversationList().get().size() == 1);
        final String groupUri = p.getGroupList().get().get(0).uri;
        GroupConversation chat = p.getGroupConversationList().get().get(0);
        assertTrue(chat.generalDiscussion);
        assertEquals(groupUri, chat.groupUri);
        LoopbackStore.await(() -> p.getGroupMemberList(groupUri).get().size() == 1);
        assertTrue(p.getGroupMemberList(groupUri).get().get(0).isAdmin);
    }
}
