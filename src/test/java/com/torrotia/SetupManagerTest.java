/*
 * Runs SetupManager against a BbmdsModel whose broker is a stub that reports itself connected,
 * drops what is sent and keeps the consumers the model registers. pushGlobal plays the backend by
 * handing a listAdd of one global to each registered consumer, which is how the model learns a
 * global's value. The test checks that the active screen stays on loading after the bbidState
 * global alone and turns to the main UI only once setupState also reports Success.
 */
package com.torrotia;

import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.internal.LruReferenceCache;
import com.torrotia.core.Broker;
import com.torrotia.core.BrokerStatus;
import com.torrotia.core.ProtocolMessage;
import com.torrotia.core.ProtocolMessageConsumer;
import com.torrotia.ui.activities.SetupScreen;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SetupManagerTest {

    private final List<ProtocolMessageConsumer> mConsumers = new ArrayList<ProtocolMessageConsumer>();

    private final Broker mBroker = new Broker() {
        public BrokerStatus getStatus() { return BrokerStatus.CONNECTED; }
        public void send(ProtocolMessage message) { }
        public void addMessageConsumer(ProtocolMessageConsumer consumer) { mConsumers.add(consumer); }
        public void removeMessageConsumer(ProtocolMessageConsumer consumer) { mConsumers.remove(consumer); }
    };

    private void pushGlobal(String name, String value) throws Exception {
        // The value is spliced in as raw JSON text, so callers pass an object literal; org.json
        // accepts the single-quoted and unquoted names used here.
        JSONObject data = new JSONObject("{type:'global', elements:[{name:'" + name + "', value:" + value + "}]}");
        // A copy is iterated so a consumer that adds or removes consumers during delivery does not
        // disturb the loop.
        for (ProtocolMessageConsumer consumer : new ArrayList<ProtocolMessageConsumer>(mConsumers)) {
            consumer.onMessage(new ProtocolMessage("listAdd", data));
        }
    }

    @Test
    public void loadsUntilBothGlobalsSaySetupIsDone() throws Exception {
        IAlaska alaska = (IAlaska) RuntimeEnvironment.getApplication();
        BbmdsModel model = new BbmdsModel(mBroker, RuntimeEnvironment.getApplication(), new LruReferenceCache(10));
        SetupManager manager = new SetupManager(alaska, model);

        assertEquals(SetupScreen.STATE_LOADING, manager.getActiveScreen().getScreen());
        pushGlobal("bbidState", "{credentials:'Verified'}");
        // A verified sign-in state alone keeps setup on the loading screen.
        assertEquals(SetupScreen.STATE_LOADING, manager.getActiveScreen().getScreen());
        pushGlobal("setupState", "{state:'Success'}");
        // Both globals together move setup to the main UI.
        assertEquals(SetupScreen.STATE_MAIN_UI, manager.getActiveScreen().getScreen());
    }
}
