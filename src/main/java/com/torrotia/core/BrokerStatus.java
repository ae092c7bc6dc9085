package com.torrotia.core;

/**
 * Represents the internal status of the various Brokers.
 */
public enum BrokerStatus {
    /**
     * The Broker is connecting.
     */
    CONNECTING,

    /**
     * The Broker is believed to be connected.
     */
    CONNECTED,

    /**
     * The broker is not currently connected.
     */
    DISCONNECTED,

    /**
     * The broker has failed.
     */
    FAILED
}
