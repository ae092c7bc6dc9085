package com.torrotia.core;

import com.torrotia.observers.ComputedValue;
import com.torrotia.util.Equal;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

/**
 * The DelegatingBroker class delegates incoming and outgoing messages to the
 * maintained broker object, making it easy to switch Broker objects quickly. The
 * class does not have any mechanism for resolving the broker to use, meaning it
 * is the responsibility of the class which creates and maintains the
 * DelegatingBroker to set it. In terms of outgoing messages, the
 * DelegatingBroker will queue them up if it does not have a delegate and will
 * send them as soon as it is delegated. In terms of delegating incoming
 * messages, the delegating broker acts just like any other broker. If a
 * DelegatingBroker already has a delegate, the delegate will be discarded and
 * all consumers will be resynced.
 */
public class DelegatingBroker implements Broker {
    private List<ProtocolMessage> mMessageQueue = new ArrayList<ProtocolMessage>();
    private Optional<Broker> mTarget = Optional.absent();
    private final ProtocolListenerList mConsumers = new ProtocolListenerList();

    private final ComputedValue<BrokerStatus> mStatus = new ComputedValue<BrokerStatus>() {
        @Override
        protected BrokerStatus compute() {
            return mTarget.isPresent() ? mTarget.get().getStatus()
                    : BrokerStatus.DISCONNECTED;
        }
    };

    /**
     * Passes incoming traffic from the current target on to this broker's own consumers.
     */
    private final ProtocolMessageConsumer mConsumer = new ProtocolMessageConsumer() {
        @Override
        public void onMessage(ProtocolMessage message) {
            mConsumers.onMessage(message);
        }

        @Override
        public void resync() {
            mConsumers.resync();
        }
    };

    public void delegateTo(Optional<Broker> target) {
        // Passing the current target again does nothing: nothing is flushed and no resync happens.
        if (!Equal.isEqual(target, mTarget)) {
            Optional<Broker> oldTarget = mTarget;
            if (mTarget.isPresent()) {
                // Detach from the old broker first, so it can no longer deliver to our consumers.
                mTarget.get().removeMessageConsumer(mConsumer);
            }
            mTarget = target;
            if (mTarget.isPresent()) {
                mTarget.get().addMessageConsumer(mConsumer);
                // Messages queued while there was no target go out in their original order. A
                // fresh list replaces the queue, so none is sent twice.
                List<ProtocolMessage> messageQueue = mMessageQueue;
                mMessageQueue = new ArrayList<ProtocolMessage>();
                for (ProtocolMessage next : messageQueue) {
                    target.get().send(next);
                }
            }
            // Status comes from the new target, or is DISCONNECTED when no target is set.
            mStatus.dirty();
            // Consumers resync only when a previous target is replaced or dropped, not on the
            // first delegation.
            if (oldTarget.isPresent()) {
                doResync();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addMessageConsumer(ProtocolMessageConsumer consumer) {
        mConsumers.addMessageConsumer(consumer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BrokerStatus getStatus() {
        return mStatus.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void send(ProtocolMessage msg) {
        if (mTarget.isPresent()) {
            mTarget.get().send(msg);
        } else {
            // The queue has no bound and grows until a target is set.
            mMessageQueue.add(msg);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeMessageConsumer(ProtocolMessageConsumer consumer) {
        mConsumers.removeMessageConsumer(consumer);
    }

    private void doResync() {
        mConsumers.resync();
    }
}
