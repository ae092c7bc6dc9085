package com.torrotia.core;

import java.util.WeakHashMap;

/**
 * Maintain a list of {@link ProtocolMessageConsumer}
 *
 * Start with an empty list, and add and remove consumers as you like. Using an empty list is cheap.
 */
public class ProtocolListenerList {

    /* Implementor's notes:
     * By using a weak hash map, consumers that are no longer referenced elsewhere drop out of the
     * list. The map is replaced rather than mutated on every change.
     */

    /** The value stored in the map. */
    private static final Object dummy = new Object();

    /** The backing map to store listeners. */
    private WeakHashMap<ProtocolMessageConsumer, Object> items = new WeakHashMap<>();

    /**
     * Add a consumer to be notified on messages and resync events.
     *
     * @param l The {@link ProtocolMessageConsumer} to add. weakly referenced by this listener list.
     */
    public void addMessageConsumer(ProtocolMessageConsumer l) {
        // replace the list of consumers to add l (no removal when added for second time)
        WeakHashMap<ProtocolMessageConsumer, Object> newItems = new WeakHashMap<>();
        // The map is copied, not changed in place. A loop in onMessage or resync keeps iterating
        // the old map even if a consumer adds or removes during notification.
        for (ProtocolMessageConsumer c : items.keySet()) {
            newItems.put(c, dummy);
        }
        // Adding a consumer that is already present still leaves a single entry.
        newItems.put(l, dummy);
        items = newItems;
    }

    /**
     * Remove a previously {@link #addMessageConsumer(ProtocolMessageConsumer)}ed consumer
     *
     * @param l The {@link ProtocolMessageConsumer} to remove.
     */
    public void removeMessageConsumer(ProtocolMessageConsumer l) {
        // replace the list of providers minus l
        WeakHashMap<ProtocolMessageConsumer, Object> newItems = new WeakHashMap<>();
        for (ProtocolMessageConsumer c : items.keySet()) {
            // Matches by identity, so an equal but distinct consumer stays.
            if (c != l) {
                newItems.put(c, dummy);
            }
        }
        items = newItems;
    }

    /**
     * Notify all consumers of the new message.
     *
     * @param m The latest {@link ProtocolMessage}
     */
    public void onMessage(ProtocolMessage m) {
        // Consumers are called in WeakHashMap order, not in the order they were added.
        for (ProtocolMessageConsumer c : items.keySet()) {
            c.onMessage(m);
        }
    }

    /**
     * Notify all consumers to resync.
     */
    public void resync() {
        for (ProtocolMessageConsumer c : items.keySet()) {
            c.resync();
        }
    }
}
