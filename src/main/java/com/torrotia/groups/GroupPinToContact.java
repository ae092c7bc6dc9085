/*
 * Holds one record that pairs a PIN with a group contact URI. The record is filled from JSON and
 * is copied or compared field by field. A new instance starts with empty strings and MAYBE
 * existence. setAttributes merges any keys present in a JSON object, and setExists records
 * existence apart from the JSON fields. The copy constructor backs shallowCopy.
 */
package com.torrotia.groups;

import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;

import org.json.JSONObject;

public class GroupPinToContact implements JsonConstructable {
    public String groupContactUri = "";
    public String pin = "";
    public Existence exists = Existence.MAYBE;

    public GroupPinToContact() {}
    public GroupPinToContact(GroupPinToContact copyfrom) {
        groupContactUri = copyfrom.groupContactUri;
        pin = copyfrom.pin;
        exists = copyfrom.exists;
    }

    /**
     * The PIN alone is the key. Two records with the same PIN but different URIs share a key,
     * while equals still tells them apart.
     */
    @Override public String getPrimaryKey() {
        return this.pin;
    }

    /**
     * A key missing from the JSON keeps the field's current value. Applying {"pin":"7"} changes
     * only pin and leaves groupContactUri as it was. The exists field is never read from JSON.
     */
    @Override public void setAttributes(JSONObject jsonObject) {
        this.groupContactUri = jsonObject.optString("groupContactUri", this.groupContactUri);
        this.pin = jsonObject.optString("pin", this.pin);
    }

    @Override public JsonConstructable shallowCopy() {
        return new GroupPinToContact(this);
    }

    @Override public void setExists(Existence exists) {
        this.exists = exists;
    }

    /**
     * Existence is part of both the hash and equals. The same data marked MAYBE and then marked
     * with another Existence value compares unequal.
     */
    @Override public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.groupContactUri == null) ? 0 : this.groupContactUri.hashCode());
        result = prime * result + ((this.pin == null) ? 0 : this.pin.hashCode());
        result = prime * result + ((this.exists != null) ? this.exists.hashCode() : 0);
        return result;
    }

    @Override public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        GroupPinToContact other = (GroupPinToContact) obj;
        if (this.groupContactUri == null) {
            if (other.groupContactUri != null) {
                return false;
            }
        } else if (!this.groupContactUri.equals(other.groupContactUri)) {
            return false;
        }
        if (this.pin == null) {
            if (other.pin != null) {
                return false;
            }
        } else if (!this.pin.equals(other.pin)) {
            return false;
        }
        return this.exists.equals(other.exists);
    }
}
