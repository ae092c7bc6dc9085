/*
 * Connects a ShuntBroker over loopback to the shunt server, which serves a fresh temporary store,
 * on its bbmds channel. It asks for the global list and checks the reply: listAll, then a
 * listChunk whose first element is named localUri. Replies come asynchronously, so the test polls
 * with BackendHelper.await. At the end it removes the consumer and stops the broker.
 */
package com.torrotia.core;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShuntBrokerTest {
    @Rule
    public TemporaryFolder mHome = new TemporaryFolder();

    @Test
    public void getsListAllReplyFromTheStoreOverLoopback() throws Exception {
        // Channel 0 picks the bbmds port of the two the server opens.
        ShuntBroker broker = BackendHelper.connectShunt(mHome.getRoot(), 0);
        final List<ProtocolMessage> received = new ArrayList<>();
        // The broker holds its consumers weakly, as their owners hold them; this local holds it until the replies are read.
        ProtocolMessageConsumer consumer = new ProtocolMessageConsumer() {
            @Override
            public void onMessage(ProtocolMessage message) {
                received.add(message);
            }

            @Override
            public void resync() {
            }
        };
        broker.addMessageConsumer(consumer);
        broker.send(new ProtocolMessage("requestListAll", new JSONObject().put("type", "global")));

        // Waits for at least two messages, since only the first two are checked.
        BackendHelper.await(() -> received.size() >= 2);
        assertEquals("listAll", received.get(0).getType());
        assertEquals("listChunk", received.get(1).getType());
        assertEquals("localUri", received.get(1).getData().getJSONArray("elements").getJSONObject(0).getString("name"));
        broker.removeMessageConsumer(consumer);
        broker.stop();
    }
}
