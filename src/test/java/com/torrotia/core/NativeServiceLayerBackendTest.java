/*
 * Runs BbmdsModel and GroupsModel against the brokers of a real NativeServiceLayer whose store
 * lives in a fresh temporary folder for each test. start builds the layer and a model on its bbmds
 * broker, and the @After method stops the layer. Replies arrive asynchronously, so every check
 * waits through BackendHelper.await, which idles the main looper until the condition holds or 30
 * seconds pass. The tests cover a sent message, a new group with its general chat and its creator
 * as admin, a key that is not found, and a conversation that survives a restart on the same
 * folder.
 */
package com.torrotia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.common.collect.Lists;
import com.torrotia.Alaska;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.internal.LruReferenceCache;
import com.torrotia.groups.GroupMember;
import com.torrotia.groups.GroupsModel;
import com.torrotia.util.Existence;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/** The models on NativeServiceLayer's brokers, on the backend stand-in in a temporary home. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Alaska.class)
public class NativeServiceLayerBackendTest {
    /**
     * Messages of this conversation are looked up below by its trailing part, abcdefgh.
     */
    private static final String CONV = "bbmpim://conversation/abcdefgh";

    @Rule
    public TemporaryFolder mHome = new TemporaryFolder();

    /**
     * Set by start and stopped by stop. A test that calls start twice replaces this field, so it
     * must stop the first layer itself.
     */
    private NativeServiceLayer mLayer;

    private BbmdsModel start(File home) {
        Application app = RuntimeEnvironment.getApplication();
        mLayer = new NativeServiceLayer(app, home, app.getAssets());
        mLayer.start();
        // The model is made only after start, on the layer's bbmds broker.
        return new BbmdsModel(mLayer.getBbmdsBroker(), app, new LruReferenceCache(100));
    }

    @After
    public void stop() {
        mLayer.stop();
    }

    @Test
    public void sentTextAppearsInItsConversation() throws Exception {
        final BbmdsModel model = start(mHome.getRoot());
        model.send(BbmdsModel.Msg.startChat(CONV, "bbmpim://user/friend"));
        model.send(BbmdsModel.Msg.textMessage("hello", Lists.newArrayList(CONV)));

        // Both conditions must hold: the conversation reports one message and message 1 exists.
        // That way the text read next comes from a lookup that has finished.
        BackendHelper.await(() -> model.getConversation(CONV).numMessages == 1
                && model.getMessage("abcdefgh", 1).exists == Existence.YES);
        assertEquals("hello", model.getMessage("abcdefgh", 1).message);
    }

    @Test
    public void createdGroupHasGeneralChatAndMeAsAdmin() throws Exception {
        final BbmdsModel bbmds = start(mHome.getRoot());
        final GroupsModel groups = new GroupsModel(mLayer.getGroupsBroker(), RuntimeEnvironment.getApplication(),
                new LruReferenceCache(100));
        groups.send(GroupsModel.Msg.groupCreateNew(true, "Team"));

        // getMyUri is awaited as well, since the member checked below is compared with it.
        BackendHelper.await(() -> groups.getGroupList().get().size() == 1
                && groups.getGroupConversationList().get().size() == 1 && !bbmds.getMyUri().isEmpty());
        final String groupUri = groups.getGroupList().get().get(0).uri;
        assertTrue(groups.getGroupConversationList().get().get(0).generalDiscussion);
        assertEquals(groupUri, groups.getGroupConversationList().get().get(0).groupUri);
        // The member list is asked for only once the group's URI is known, so it needs its own
        // wait.
        BackendHelper.await(() -> groups.getGroupMemberList(groupUri).get().size() == 1);
        GroupMember me = groups.getGroupMemberList(groupUri).get().get(0);
        assertEquals(bbmds.getMyUri(), me.uri);
        assertTrue(me.isAdmin);
    }

    @Test
    public void unknownKeyComesBackAbsent() throws Exception {
        final BbmdsModel model = start(mHome.getRoot());
        // A user nobody has added ends NO once the store has answered.
        BackendHelper.await(() -> model.getUser("bbmpim://user/nobody").exists == Existence.NO);
    }

    @Test
    public void storeSurvivesAStopAndANewStart() throws Exception {
        final BbmdsModel first = start(mHome.getRoot());
        first.send(BbmdsModel.Msg.startChat(CONV, "bbmpim://user/friend"));
        BackendHelper.await(() -> first.getConversation(CONV).exists == Existence.YES);
        // Stopping the first layer before the second start means the second one must read the
        // conversation back from the folder.
        mLayer.stop();

        final BbmdsModel second = start(mHome.getRoot());
        BackendHelper.await(() -> second.getConversation(CONV).exists == Existence.YES);
    }
}
