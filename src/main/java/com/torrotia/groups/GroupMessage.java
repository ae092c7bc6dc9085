/*
 * Holds one group message, with its direction, text, identifiers and time. Fields start empty,
 * zero, false and MAYBE. setAttributes overlays whatever the JSON object provides, and
 * getPrimaryKey then returns messageId. shallowCopy clones every field into a new instance. equals
 * and hashCode compare all six fields, so the same message with a different existence state is
 * unequal.
 */
package com.torrotia.groups;

import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;

import org.json.JSONObject;

/**
 * A Group Message
 */

public class GroupMessage implements JsonConstructable {
    /**
     * The incoming associated with a Group Message item. Without this, this message is out going.
     */
    public boolean incoming;

    /**
     * The message associated with a Group Message item.
     */
    public String message;

    /**
     * The message Id associated with a Group Message item.
     */
    public String messageId;

    /**
     * The sender uri associated with a Group Message item.
     */
    public String senderUri;

    /**
     * The timestamp.
     */
    public long timestamp;

    /**
     * Existence state, MAYBE until setExists or a copy replaces it; not read from JSON.
     */
    public Existence exists;

    public GroupMessage() {
        incoming = false;
        message = "";
        messageId = "";
        senderUri = "";
        timestamp = 0L;
        exists = Existence.MAYBE;
    }

    /**
     * Copies each field by assignment, so the copy's strings are the same immutable instances as
     * the original's.
     */
    public GroupMessage(GroupMessage original) {
        incoming = original.incoming;
        message = original.message;
        messageId = original.messageId;
        senderUri = original.senderUri;
        timestamp = original.timestamp;
        exists = original.exists;
    }

    @Override
    public String getPrimaryKey() {
        return messageId;
    }

    @Override
    public void setAttributes(JSONObject jo) {
        // incoming defaults to false, so a message whose JSON never sets it counts as outgoing.
        // optBoolean also keeps the current value when the key is missing.
        incoming = jo.optBoolean("incoming", incoming);
        message = jo.optString("message", message);
        messageId = jo.optString("messageId", messageId);
        senderUri = jo.optString("senderUri", senderUri);
        // has() is true even for a JSON null, which optString maps to the empty fallback, so a
        // null timestamp resets the field to 0. Text such as "12:00" makes Long.parseLong throw
        // after the earlier fields are set.
        if (jo.has("timestamp")) {
            String temp = jo.optString("timestamp", "");
            timestamp = temp.isEmpty() ? 0 : Long.parseLong(temp);
        }
    }

    @Override
    public JsonConstructable shallowCopy() {
        return new GroupMessage(this);
    }

    @Override
    public void setExists(Existence exists) {
        this.exists = exists;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The direction flag enters the hash first, as 1231 or 1237, so an incoming and an
        // outgoing message with otherwise identical fields usually hash apart.
        result = prime * result + (incoming ? 1231 : 1237);
        result = prime * result + ((this.message == null) ? 0 : this.message.hashCode());
        result = prime * result + ((this.messageId == null) ? 0 : this.messageId.hashCode());
        result = prime * result + ((this.senderUri == null) ? 0 : this.senderUri.hashCode());
        // Only the low 32 bits of the timestamp count here, for example 4294967306L contributes
        // 10.
        result = prime * result + (int) this.timestamp;
        result = prime * result + ((exists != null) ? exists.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        GroupMessage other = (GroupMessage) obj;
        if (this.incoming != other.incoming) {
            return false;
        }
        if (this.message == null) {
            if (other.message != null) {
                return false;
            }
        } else if (!this.message.equals(other.message)) {
            return false;
        }
        if (this.messageId == null) {
            if (other.messageId != null) {
                return false;
            }
        } else if (!this.messageId.equals(other.messageId)) {
            return false;
        }
        if (this.senderUri == null) {
            if (other.senderUri != null) {
                return false;
            }
        } else if (!this.senderUri.equals(other.senderUri)) {
            return false;
        }
        if (this.timestamp != other.timestamp) {
            return false;
        }
        // exists is dereferenced without a null check, so it must stay non-null on the receiver
        // for equals to return normally.
        if (!this.exists.equals(other.exists)) {
                return false;
        }
        return true;
    }

}
