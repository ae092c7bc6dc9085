package com.torrotia.ui.messages;

import com.torrotia.bbmds.Message;

/**
 * Holds a message and some decoration fields that tell whether its bubble should be merged with
 * the previous and the next message.
 */
public class DecoratedMessage {

    /**
     * Both flags default to false, so a message built without them gets a full, unmerged bubble.
     */
    private boolean mMergeBefore = false;
    private boolean mMergeAfter = false;
    private final Message mMessage;

    public DecoratedMessage() {
        // The no-argument form holds an empty Message, so getMessage does not return null here.
        this.mMessage = new Message();
    }

    public DecoratedMessage(Message message, boolean mergeBefore, boolean mergeAfter) {
        this.mMessage = message;
        this.mMergeBefore = mergeBefore;
        this.mMergeAfter = mergeAfter;
    }

    public final Message getMessage() {
        return this.mMessage;
    }

    /**
     * @return true if a single bubble should be used between this and the above message
     */
    public final boolean shouldMergeBefore() { return mMergeBefore; }

    /**
     * @return true if a single bubble should be used between this and the below message
     */
    public final boolean shouldMergeAfter() { return mMergeAfter; }

    @Override
    public int hashCode() {
        // Hashes both flags and the message, matching equals. 1231 and 1237 are the values
        // Boolean.hashCode gives for true and false.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mMergeAfter) ? 1231 : 1237);
        result = prime * result + ((mMergeBefore) ? 1231 : 1237);
        result = prime * result + ((mMessage == null) ? 0 : mMessage.hashCode());
        return result;
    }

    /**
     * Equal only when both merge flags and the messages are equal. The same message with a
     * different merge state is a different value.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DecoratedMessage other = (DecoratedMessage) obj;
        if (mMergeAfter != other.mMergeAfter)
            return false;
        if (mMergeBefore != other.mMergeBefore)
            return false;
        if (mMessage == null) {
            if (other.mMessage != null)
                return false;
        } else if (!mMessage.equals(other.mMessage))
            return false;
        return true;
    }
}
