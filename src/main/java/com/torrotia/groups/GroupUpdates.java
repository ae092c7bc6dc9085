/*
 * Holds one group update entry: names, URIs, ids, an unread flag, a timestamp and an update type,
 * keyed by updateId. setAttributes overlays the JSON object's present keys on the current values,
 * reading the timestamp as text and parsing it to a long. setExists keeps existence apart from the
 * JSON data. The copy constructor feeds shallowCopy, and equals and hashCode cover every field
 * including exists.
 */
package com.torrotia.groups;

import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;

import org.json.JSONObject;

public class GroupUpdates implements JsonConstructable {
    /**
     * String fields start empty rather than null. setAttributes passes each current value as the
     * fallback, so JSON input alone never makes them null.
     */
    public String calendarAppointmentUri = "";
    public String contactName = "";
    public String contactUri = "";
    public String groupListUri = "";
    public boolean isUnread = false;
    public String itemId = "";
    public String itemName = "";
    public String messageId = "";
    public String name = "";
    public String pictureUri = "";
    /**
     * Zero until a JSON timestamp arrives. A present but empty timestamp string also resets it to
     * zero.
     */
    public long timestamp = 0;
    public String updateId = "";
    public String updateType = "";
    /**
     * Set only through setExists or the copy constructor, never from JSON.
     */
    public Existence exists = Existence.MAYBE;

    public GroupUpdates() {}

    /**
     * Strings are immutable, so the copy can be changed field by field without touching the
     * source.
     */
    public GroupUpdates(GroupUpdates copyfrom) {
        calendarAppointmentUri = copyfrom.calendarAppointmentUri;
        contactName = copyfrom.contactName;
        contactUri = copyfrom.contactUri;
        groupListUri = copyfrom.groupListUri;
        isUnread = copyfrom.isUnread;
        itemId = copyfrom.itemId;
        itemName = copyfrom.itemName;
        messageId = copyfrom.messageId;
        name = copyfrom.name;
        pictureUri = copyfrom.pictureUri;
        timestamp = copyfrom.timestamp;
        updateId = copyfrom.updateId;
        updateType = copyfrom.updateType;
        exists = copyfrom.exists;
    }

    /**
     * updateId is the key. An object whose JSON lacked updateId keeps the key it had before.
     */
    @Override public String getPrimaryKey() {
        return this.updateId;
    }

    @Override
    public void setAttributes(JSONObject jsonObject) {
        this.calendarAppointmentUri = jsonObject.optString("calendarAppointmentUri", this.calendarAppointmentUri);
        this.contactName = jsonObject.optString("contactName", this.contactName);
        this.contactUri = jsonObject.optString("contactUri", this.contactUri);
        this.groupListUri = jsonObject.optString("groupListUri", this.groupListUri);
        // optBoolean falls back to the current flag when isUnread is absent, so an update without
        // it leaves the flag as it was.
        this.isUnread = jsonObject.optBoolean("isUnread", this.isUnread);
        this.itemId = jsonObject.optString("itemId", this.itemId);
        this.itemName = jsonObject.optString("itemName", this.itemName);
        this.messageId = jsonObject.optString("messageId", this.messageId);
        this.name = jsonObject.optString("name", this.name);
        this.pictureUri = jsonObject.optString("pictureUri", this.pictureUri);
        // The timestamp is read as a string, so both a JSON number and a quoted number work:
        // {"timestamp":1500} and {"timestamp":"1500"} both give 1500. A present but empty value
        // sets 0, and an absent key leaves the old value. Text that is not a whole number makes
        // Long.parseLong throw NumberFormatException, so updateId and updateType are then not
        // assigned.
        if (jsonObject.has("timestamp")) {
            String t = jsonObject.optString("timestamp", "");
            this.timestamp = (t.isEmpty()) ? 0 : Long.parseLong(t);
        }
        this.updateId = jsonObject.optString("updateId", this.updateId);
        this.updateType = jsonObject.optString("updateType", this.updateType);
    }

    @Override
    public JsonConstructable shallowCopy() {
        return new GroupUpdates(this);
    }

    @Override
    public void setExists(Existence exists) {
        this.exists = exists;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.calendarAppointmentUri == null) ? 0 : this.calendarAppointmentUri.hashCode());
        result = prime * result + ((this.contactName == null) ? 0 : this.contactName.hashCode());
        result = prime * result + ((this.contactUri == null) ? 0 : this.contactUri.hashCode());
        result = prime * result + ((this.groupListUri == null) ? 0 : this.groupListUri.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (this.isUnread ? 1231 : 1237);
        result = prime * result + ((this.itemId == null) ? 0 : this.itemId.hashCode());
        result = prime * result + ((this.itemName == null) ? 0 : this.itemName.hashCode());
        result = prime * result + ((this.messageId == null) ? 0 : this.messageId.hashCode());
        result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
        result = prime * result + ((this.pictureUri == null) ? 0 : this.pictureUri.hashCode());
        // The cast keeps only the low 32 bits of the timestamp, so 0 and 4294967296 both
        // contribute 0. equals still compares the full long.
        result = prime * result + (int) this.timestamp;
        result = prime * result + ((this.updateId == null) ? 0 : this.updateId.hashCode());
        result = prime * result + ((this.updateType == null) ? 0 : this.updateType.hashCode());
        result = prime * result + ((this.exists != null) ? this.exists.hashCode() : 0);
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
        // Fields are compared in declaration order, and the first mismatch returns false. Strings
        // use content equality with null matching only null, the flag and timestamp use !=, and
        // exists is compared last.
        GroupUpdates other = (GroupUpdates) obj;
        if (this.calendarAppointmentUri == null) {
            if (other.calendarAppointmentUri != null) {
                return false;
            }
        } else if (!this.calendarAppointmentUri.equals(other.calendarAppointmentUri)) {
            return false;
        }
        if (this.contactName == null) {
            if (other.contactName != null) {
                return false;
            }
        } else if (!this.contactName.equals(other.contactName)) {
            return false;
        }
        if (this.contactUri == null) {
            if (other.contactUri != null) {
                return false;
            }
        } else if (!this.contactUri.equals(other.contactUri)) {
            return false;
        }
        if (this.groupListUri == null) {
            if (other.groupListUri != null) {
                return false;
            }
        } else if (!this.groupListUri.equals(other.groupListUri)) {
            return false;
        }
        if (this.isUnread != other.isUnread) {
            return false;
        }
        if (this.itemId == null) {
            if (other.itemId != null) {
                return false;
            }
        } else if (!this.itemId.equals(other.itemId)) {
            return false;
        }
        if (this.itemName == null) {
            if (other.itemName != null) {
                return false;
            }
        } else if (!this.itemName.equals(other.itemName)) {
            return false;
        }
        if (this.messageId == null) {
            if (other.messageId != null) {
                return false;
            }
        } else if (!this.messageId.equals(other.messageId)) {
            return false;
        }
        if (this.name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!this.name.equals(other.name)) {
            return false;
        }
        if (this.pictureUri == null) {
            if (other.pictureUri != null) {
                return false;
            }
        } else if (!this.pictureUri.equals(other.pictureUri)) {
            return false;
        }
        if (this.timestamp != other.timestamp) {
            return false;
        }
        if (this.updateId == null) {
            if (other.updateId != null) {
                return false;
            }
        } else if (!this.updateId.equals(other.updateId)) {
            return false;
        }
        if (this.updateType == null) {
            if (other.updateType != null) {
                return false;
            }
        } else if (!this.updateType.equals(other.updateType)) {
            return false;
        }
        return this.exists.equals(other.exists);
    }
}
