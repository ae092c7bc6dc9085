/*
 * Holds one comment on a group picture: message text, message id, sender uri and time. A new
 * instance has empty strings, zero time and the existence state MAYBE. setAttributes fills in the
 * keys present in a JSON object, and getPrimaryKey returns the message id. shallowCopy duplicates
 * the values, setExists replaces the state, and equals and hashCode compare all five fields.
 */
package com.torrotia.groups;

import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;

import org.json.JSONObject;

/**
 * A Group Picture Comment
 */

public class GroupPictureComment implements JsonConstructable {

    /**
     * The message associated with a Group Picture Comment item.
     */
    public String message;

    /**
     * The message Id associated with a Group Picture Comment item.
     */
    public String messageId;

    /**
     * The sender uri associated with a Group Picture Comment item.
     */
    public String senderUri;

    /**
     * The timestamp.
     */
    public long timestamp;

    /**
     * Existence state, MAYBE after the no-argument constructor. Only setExists or copying changes
     * it, and it affects equality and hashing.
     */
    public Existence exists;

    public GroupPictureComment() {
        message = "";
        messageId = "";
        senderUri = "";
        timestamp = 0L;
        exists = Existence.MAYBE;
    }

    /**
     * Assigns each field from the original, so the strings are shared immutable instances and the
     * copy can be changed without affecting the source.
     */
    public GroupPictureComment(GroupPictureComment original) {
        message = original.message;
        messageId = original.messageId;
        senderUri = original.senderUri;
        timestamp = original.timestamp;
        exists = original.exists;
    }

    @Override
    public String getPrimaryKey() {
        // Returns messageId, which stays empty until a JSON object supplying that key has been
        // applied.
        return messageId;
    }

    @Override
    public void setAttributes(JSONObject jo) {
        // The current values are the fallbacks, so calling setAttributes with a JSON object
        // lacking message, messageId or senderUri leaves those fields as they were.
        message = jo.optString("message", message);
        messageId = jo.optString("messageId", messageId);
        senderUri = jo.optString("senderUri", senderUri);
        // A JSON null or an empty string sets the timestamp to 0, and "42" sets 42L. Non-numeric
        // text makes Long.parseLong throw after the three strings are already updated.
        if (jo.has("timestamp")) {
            String temp = jo.optString("timestamp", "");
            timestamp = temp.isEmpty() ? 0 : Long.parseLong(temp);
        }
    }

    @Override
    public JsonConstructable shallowCopy() {
        return new GroupPictureComment(this);
    }

    @Override
    public void setExists(Existence exists) {
        this.exists = exists;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.message == null) ? 0 : this.message.hashCode());
        result = prime * result + ((this.messageId == null) ? 0 : this.messageId.hashCode());
        result = prime * result + ((this.senderUri == null) ? 0 : this.senderUri.hashCode());
        // The long is cut to its low 32 bits, so 4294967338L contributes 42, the same as 42L.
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
        GroupPictureComment other = (GroupPictureComment) obj;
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
        // exists must be non-null on the receiver, since it is dereferenced here without the null
        // check hashCode uses.
        if (!this.exists.equals(other.exists)) {
                return false;
        }
        return true;
    }

}
