/*
 * Holds one chat message record, keyed by its conversation plus a numeric id; its fields are
 * merged in from JSON and its existence starts as MAYBE. setAttributes applies only the keys
 * present in the object, so a partial update leaves the other fields as they were. The copy
 * constructor and shallowCopy duplicate every field. equals and hashCode cover all fields
 * including existence, so a copy equals its source until either one is changed.
 */
package com.torrotia.bbmds;

import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;

import org.json.JSONObject;

public class Message implements JsonConstructable {

    public String callEventId = "";
    public String channelInvitationId = "";
    public String confInviteRequestId = "";
    public String conv = "";
    public String fileTransferId = "";
    public long id = 0L;
    public boolean incoming = false;
    public String locationId = "";
    public String message = "";
    public String pictureTransferId = "";
    public String senderUri = "";
    public String status = "";
    public String textMessageContextId = "";
    public long timestamp = 0L;
    /**
     * type starts as "Text" rather than empty, so a record built from JSON without a "type" key
     * reports that value.
     */
    public String type = "Text";
    public Existence exists = Existence.MAYBE;

    public Message() {
    }

    // Make a shallow copy (without any associated entities) with
    // the same values.
    public Message(Message toCopy) {
        this.callEventId = toCopy.callEventId;
        this.channelInvitationId = toCopy.channelInvitationId;
        this.confInviteRequestId = toCopy.confInviteRequestId;
        this.conv = toCopy.conv;
        this.fileTransferId = toCopy.fileTransferId;
        this.id = toCopy.id;
        this.incoming = toCopy.incoming;
        this.locationId = toCopy.locationId;
        this.message = toCopy.message;
        this.pictureTransferId = toCopy.pictureTransferId;
        this.senderUri = toCopy.senderUri;
        this.status = toCopy.status;
        this.textMessageContextId = toCopy.textMessageContextId;
        this.timestamp = toCopy.timestamp;
        this.type = toCopy.type;

        // Fields are copied by reference, but Strings are immutable, so later assignments on the
        // source or the copy never show in the other.
        this.exists = toCopy.exists;
    }

    @Override
    public String getPrimaryKey() {
        // The key joins the conversation and the id with a bar: conv "c1" and id 42 give "c1|42".
        // The same id in two conversations therefore yields two distinct keys.
        return conv + "|" + String.valueOf(id);
    }

    @Override
    public void setAttributes(JSONObject json) {
        // Each optString falls back to the field's current value, so keys missing from the object
        // keep what was there. A present non-string value, such as a number, is stored as its text
        // form.
        callEventId = json.optString("callEventId", callEventId);
        channelInvitationId = json.optString("channelInvitationId", channelInvitationId);
        confInviteRequestId = json.optString("confInviteRequestId", confInviteRequestId);
        conv = json.optString("conv", conv);
        fileTransferId = json.optString("fileTransferId", fileTransferId);
        // id arrives as text. The has check keeps the old id when the key is absent, and an empty
        // string resets it to 0. Text that is not a whole number makes Long.parseLong throw
        // NumberFormatException out of this method after the fields above have already been
        // updated.
        if (json.has("id")) {
            String idString = json.optString("id", "");
            id = (idString.isEmpty() ? 0L : Long.parseLong(idString));
        }
        // optBoolean also accepts the text "true" or "false" in any case; any other value keeps
        // the current flag.
        incoming = json.optBoolean("incoming", incoming);
        locationId = json.optString("locationId", locationId);
        message = json.optString("message", message);
        pictureTransferId = json.optString("pictureTransferId", pictureTransferId);
        senderUri = json.optString("senderUri", senderUri);
        status = json.optString("status", status);
        textMessageContextId = json.optString("textMessageContextId", textMessageContextId);
        // timestamp follows the same rule as id: an absent key keeps the old value, an empty
        // string gives 0, and "12345" gives 12345L.
        if (json.has("timestamp")) {
            String timestampString = json.optString("timestamp", "");
            timestamp = (timestampString.isEmpty() ? 0L : Long.parseLong(timestampString));
        }
        type = json.optString("type", type);
    }

    @Override
    public JsonConstructable shallowCopy() {
        return new Message(this);
    }

    @Override
    public void setExists(Existence exists) {
        this.exists = exists;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((callEventId == null) ? 0 : callEventId.hashCode());
        result = prime * result + ((channelInvitationId == null) ? 0 : channelInvitationId.hashCode());
        result = prime * result + ((confInviteRequestId == null) ? 0 : confInviteRequestId.hashCode());
        result = prime * result + ((conv == null) ? 0 : conv.hashCode());
        result = prime * result + ((fileTransferId == null) ? 0 : fileTransferId.hashCode());
        // Casting the long to int keeps only its low 32 bits, so ids that differ only above bit 31
        // hash alike; equals still compares the full value.
        result = prime * result + (int) id;
        // 1231 and 1237 are the same constants Boolean.hashCode uses for true and false.
        result = prime * result + (incoming ? 1231 : 1237);
        result = prime * result + ((locationId == null) ? 0 : locationId.hashCode());
        result = prime * result + ((message == null) ? 0 : message.hashCode());
        result = prime * result + ((pictureTransferId == null) ? 0 : pictureTransferId.hashCode());
        result = prime * result + ((senderUri == null) ? 0 : senderUri.hashCode());
        result = prime * result + ((status == null) ? 0 : status.hashCode());
        result = prime * result + ((textMessageContextId == null) ? 0 : textMessageContextId.hashCode());
        result = prime * result + (int) timestamp;
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((exists == null) ? 0 : exists.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Checks identity, null and exact class before comparing fields one by one, returning at
        // the first difference. Two null Strings count as equal.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Message other = (Message) obj;
        if (callEventId == null) {
            if (other.callEventId != null) {
                return false;
            }
        } else if (!callEventId.equals(other.callEventId)) {
            return false;
        }
        if (channelInvitationId == null) {
            if (other.channelInvitationId != null) {
                return false;
            }
        } else if (!channelInvitationId.equals(other.channelInvitationId)) {
            return false;
        }
        if (confInviteRequestId == null) {
            if (other.confInviteRequestId != null) {
                return false;
            }
        } else if (!confInviteRequestId.equals(other.confInviteRequestId)) {
            return false;
        }
        if (conv == null) {
            if (other.conv != null) {
                return false;
            }
        } else if (!conv.equals(other.conv)) {
            return false;
        }
        if (fileTransferId == null) {
            if (other.fileTransferId != null) {
                return false;
            }
        } else if (!fileTransferId.equals(other.fileTransferId)) {
            return false;
        }
        if (id != other.id) {
            return false;
        }
        if (incoming != other.incoming) {
            return false;
        }
        if (locationId == null) {
            if (other.locationId != null) {
                return false;
            }
        } else if (!locationId.equals(other.locationId)) {
            return false;
        }
        if (message == null) {
            if (other.message != null) {
                return false;
            }
        } else if (!message.equals(other.message)) {
            return false;
        }
        if (pictureTransferId == null) {
            if (other.pictureTransferId != null) {
                return false;
            }
        } else if (!pictureTransferId.equals(other.pictureTransferId)) {
            return false;
        }
        if (senderUri == null) {
            if (other.senderUri != null) {
                return false;
            }
        } else if (!senderUri.equals(other.senderUri)) {
            return false;
        }
        if (status == null) {
            if (other.status != null) {
                return false;
            }
        } else if (!status.equals(other.status)) {
            return false;
        }
        if (textMessageContextId == null) {
            if (other.textMessageContextId != null) {
                return false;
            }
        } else if (!textMessageContextId.equals(other.textMessageContextId)) {
            return false;
        }
        if (timestamp != other.timestamp) {
            return false;
        }
        if (type == null) {
            if (other.type != null) {
                return false;
            }
        } else if (!type.equals(other.type)) {
            return false;
        }
        // Existence is compared too, so the same message known in two different existence states
        // is not equal.
        if (!exists.equals(other.exists)) {
            return false;
        }
        return true;
    }

}
