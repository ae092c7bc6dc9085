/*
 * Checks that GroupsModel keeps a separate member list for each group. Asking for g1's and g2's
 * members sends a requestListAll per group, and the newest names g2. A listAll and a final
 * listChunk tagged with id g1 then fill only g1's list, while g2's stays empty.
 */
package com.torrotia.groups;

import static org.junit.Assert.assertEquals;

import com.torrotia.bbmds.internal.LruReferenceCache;
import com.torrotia.core.TestBroker;
import com.torrotia.observers.StateAwareList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GroupsListsTest {

    @Test
    public void groupMembersListIsKeptPerGroup() throws Exception {
        TestBroker broker = new TestBroker();
        GroupsModel groups =
                new GroupsModel(broker, RuntimeEnvironment.getApplication(), new LruReferenceCache(100));
        StateAwareList<GroupMember> members = groups.getGroupMemberList("g1");
        StateAwareList<GroupMember> others = groups.getGroupMemberList("g2");
        JSONObject request = broker.lastSent("requestListAll");
        assertEquals("groupMember", request.getString("type"));
        // The newest request is g2's because it was asked for second; g1's request was sent before
        // it.
        assertEquals("g2", request.getString("id"));

        broker.reply("listAll", "{type:'groupMember', id:'g1'}");
        broker.reply("listChunk", "{type:'groupMember', id:'g1', last:true,"
                + " elements:[{uri:'m1', isAdmin:true}]}");
        assertEquals("m1", members.get().get(0).uri);
        // g2's list got no reply, so it reads as empty.
        assertEquals(0, others.get().size());
    }
}
