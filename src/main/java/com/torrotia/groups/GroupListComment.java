/*
 * Holds one comment of a group list as public fields that are filled from a JSON object. A new
 * instance starts with empty strings, a zero timestamp and the existence state MAYBE.
 * setAttributes then overlays whichever keys the JSON carries, and getPrimaryKey returns the
 * resulting messageId. shallowCopy duplicates the current values into a new instance, and
 * setExists replaces the existence state. equals and hashCode both take every field into account,
 * the existence state included.
 */
package com.torrotia.groups;

import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;

import org.json.JSONObject;

/**
 * A Group List Comment
 */

public class GroupListComment implements JsonConstructable {
    /**
     * The message associated with a Group List Comment item.
     */
    public String message;

    /**
     * The message Id associated with a Group List Comment item.
     */
    public String messageId;

    /**
     * The sender uri associated with a Group List Comment item.
     */
    public String senderUri;

    /**
     * The timestamp.
     */
    public long timestamp;

    /**
     * Existence state: it starts as MAYBE and is changed only by setExists or by copying. Because
     * equals and hashCode include it, changing it changes identity in hash-based collections.
     */
    public Existence exists;

    public GroupListComment() {
        message = "";
        messageId = "";
        senderUri = "";
        timestamp = 0L;
        exists = Existence.MAYBE;
    }

    /**
     * Copy constructor behind shallowCopy; it assigns each field from the original, so the String
     * fields share the same immutable instances.
     */
    public GroupListComment(GroupListComment original) {
        message = original.message;
        messageId = original.messageId;
        senderUri = original.senderUri;
        timestamp = original.timestamp;
        exists = original.exists;
    }

    @Override
    public String getPrimaryKey() {
        // Returns an empty string until setAttributes has read a messageId key.
        return messageId;
    }

    @Override
    public void setAttributes(JSONObject jo) {
        // Each optString call falls back to the field's current value, so a key that jo lacks
        // leaves that field untouched, and repeated calls merge partial updates.
        message = jo.optString("message", message);
        messageId = jo.optString("messageId", messageId);
        senderUri = jo.optString("senderUri", senderUri);
        // The timestamp is read as text. A JSON null or an empty string gives 0, and "1700" gives
        // 1700L. Non-numeric text makes Long.parseLong throw after the three string fields have
        // already been updated.
        if (jo.has("timestamp")) {
            String temp = jo.optString("timestamp", "");
            timestamp = temp.isEmpty() ? 0 : Long.parseLong(temp);
        }
    }

    @Override
    public JsonConstructable shallowCopy() {
        return new GroupListComment(this);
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
        // The cast keeps only the low 32 bits, so 4294967297L contributes 1, the same as 1L;
        // equals still tells such values apart.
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
        GroupListComment other = (GroupListComment) obj;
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
        if (!this.exists.equals(other.exists)) {
                return false;
        }
        return true;
    }

}
