package com.torrotia.core;

/**
 * Get notifications of messages.
 *
 * Messages can come in on a service and go out to any number of attached consumers.
 */
public interface ProtocolMessageConsumer {

    /**
     * Is called whenever this consumer recieves a message.
     *
     * @param m The latest {@link ProtocolMessage}
     */
    public void onMessage(ProtocolMessage m);

    /**
     * Asks that the {@link ProtocolMessageConsumer} push resync messages.
     *
     * Presently this is sent when the bbmcore service becomes ready again after a restart.
     */
    public void resync();
}
