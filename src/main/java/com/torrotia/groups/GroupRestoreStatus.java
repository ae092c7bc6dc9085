/*
 * Holds a restore-status record made of a group name, an id and a state string, filled from JSON
 * and copied or compared field by field. setAttributes overlays any keys present on the current
 * values, and setExists tracks existence outside the JSON data. shallowCopy returns a new object
 * through the copy constructor, which shares the same immutable strings.
 */
package com.torrotia.groups;

import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;

import org.json.JSONObject;

public class GroupRestoreStatus implements JsonConstructable {
    public String groupName = "";
    public String restoreStatusId = "";
    public String state = "";
    public Existence exists = Existence.MAYBE;

    public GroupRestoreStatus() {}
    public GroupRestoreStatus(GroupRestoreStatus copyfrom) {
        groupName = copyfrom.groupName;
        restoreStatusId = copyfrom.restoreStatusId;
        state = copyfrom.state;
        exists = copyfrom.exists;
    }

    /**
     * restoreStatusId is the key. Until a JSON object supplies it, the key is the field's initial
     * value.
     */
    @Override public String getPrimaryKey() {
        return this.restoreStatusId;
    }

    /**
     * Each key is optional, and an absent key leaves its field unchanged. A later update that
     * carries only state keeps the earlier groupName and restoreStatusId.
     */
    @Override public void setAttributes(JSONObject jsonObject) {
        this.groupName = jsonObject.optString("groupName", this.groupName);
        this.restoreStatusId = jsonObject.optString("restoreStatusId", this.restoreStatusId);
        this.state = jsonObject.optString("state", this.state);
    }

    @Override public JsonConstructable shallowCopy() {
        return new GroupRestoreStatus(this);
    }

    @Override public void setExists(Existence exists) {
        this.exists = exists;
    }

    /**
     * Combines the fields in a fixed order, multiplying by 31 at each step, and counts a null
     * string as 0. equals compares the same fields with the same null handling, so equal objects
     * hash alike.
     */
    @Override public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.groupName == null) ? 0 : this.groupName.hashCode());
        result = prime * result + ((this.restoreStatusId == null) ? 0 : this.restoreStatusId.hashCode());
        result = prime * result + ((this.state == null) ? 0 : this.state.hashCode());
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
        // Strings are compared by content, with two nulls counting as equal. exists is compared
        // last.
        GroupRestoreStatus other = (GroupRestoreStatus) obj;
        if (this.groupName == null) {
            if (other.groupName != null) {
                return false;
            }
        } else if (!this.groupName.equals(other.groupName)) {
            return false;
        }
        if (this.restoreStatusId == null) {
            if (other.restoreStatusId != null) {
                return false;
            }
        } else if (!this.restoreStatusId.equals(other.restoreStatusId)) {
            return false;
        }
        if (this.state == null) {
            if (other.state != null) {
                return false;
            }
        } else if (!this.state.equals(other.state)) {
            return false;
        }
        return this.exists.equals(other.exists);
    }
}
