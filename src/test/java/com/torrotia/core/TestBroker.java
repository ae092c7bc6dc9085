/*
 * Stands in for a broker in unit tests. Every sent message is kept in order in sent, and the
 * status is always CONNECTED. reply builds a message from a type and JSON text and hands it to the
 * registered consumers. lastSent lets a test read back the request a model made.
 */
package com.torrotia.core;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Test broker: records what the app sends and hands replies to the consumers. */
public class TestBroker implements Broker {
    /**
     * Public so tests can inspect it. It is never cleared, so it grows over a test.
     */
    public final List<ProtocolMessage> sent = new ArrayList<ProtocolMessage>();
    private final ProtocolListenerList mConsumers = new ProtocolListenerList();

    @Override
    public BrokerStatus getStatus() {
        return BrokerStatus.CONNECTED;
    }

    @Override
    public void send(ProtocolMessage message) {
        sent.add(message);
    }

    @Override
    public void addMessageConsumer(ProtocolMessageConsumer consumer) {
        mConsumers.addMessageConsumer(consumer);
    }

    @Override
    public void removeMessageConsumer(ProtocolMessageConsumer consumer) {
        mConsumers.removeMessageConsumer(consumer);
    }

    /** Delivers {"type": json}. */
    public void reply(String type, String json) throws JSONException {
        // The JSON text may use the lenient forms org.json accepts, such as single quotes and
        // unquoted keys, as the tests' replies do.
        mConsumers.onMessage(new ProtocolMessage(type, new JSONObject(json)));
    }

    /** The last message sent of the given type. */
    public JSONObject lastSent(String type) {
        // Scans from the end so the newest match wins. Gives null when no message of that type was
        // sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getType().equals(type)) {
                return sent.get(i).getData();
            }
        }
        return null;
    }
}
