/*
 * Registers itself with a broker when constructed and keeps the error text of the latest
 * setupError message as an observable optional. The value stays until a newer message arrives or
 * clearSetupError resets it to absent.
 */
package com.torrotia;

import com.torrotia.core.Broker;
import com.torrotia.core.ProtocolMessage;
import com.torrotia.core.ProtocolMessageConsumer;
import com.torrotia.observers.ObservableValue;
import com.torrotia.util.Mutable;
import com.google.common.base.Optional;

/**
 * Consumes setupError protocol messages and exposes the latest error as an
 * observable value.
 */
public class BbmSetupErrorListener implements ProtocolMessageConsumer {
    private final Mutable<Optional<String>> mSetupError = new Mutable<Optional<String>>(Optional.<String>absent());

    public BbmSetupErrorListener(Broker broker) {
        broker.addMessageConsumer(this);
    }

    @Override
    public void onMessage(ProtocolMessage m) {
        String type = m.getType();
        if (type.equals("setupError")) {
            // A message without an error field still yields a present value, because optString
            // returns an empty string for a missing key.
            final String setupError = m.getData().optString("error");
            mSetupError.set(Optional.of(setupError));
        }
    }

    /**
     * Nothing is resent on resync; the last error stays as it is.
     */
    @Override
    public void resync() {
    }

    public ObservableValue<Optional<String>> getSetupError() {
        return mSetupError;
    }

    public void clearSetupError() {
        mSetupError.set(Optional.<String>absent());
    }
}
