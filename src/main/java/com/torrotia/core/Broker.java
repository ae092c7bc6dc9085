/*
 * Declares a broker that sends protocol messages, reports its status and registers message
 * consumers.
 */
package com.torrotia.core;

public interface Broker {
    BrokerStatus getStatus();
    void send(ProtocolMessage message);
    void addMessageConsumer(ProtocolMessageConsumer consumer);
    void removeMessageConsumer(ProtocolMessageConsumer consumer);
}
