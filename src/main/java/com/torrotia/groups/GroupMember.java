/*
 * Represents one member of a group by its uri together with two flags. Values are filled from a
 * JSON object through setAttributes, and fields whose keys are absent stay as they are. The uri
 * doubles as the primary key. shallowCopy, equals and hashCode cover all four fields, the
 * existence state included.
 */
package com.torrotia.groups;

import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;

import org.json.JSONObject;

/**
 * A Group Member
 */
public class GroupMember implements JsonConstructable {
    /**
     * Read from the JSON key isAdmin; false by default.
     */
    public boolean isAdmin;

    /**
     * Read from the JSON key noLongerMember; false by default.
     */
    public boolean noLongerMember;

    /**
     * Read from the JSON key uri and returned by getPrimaryKey; an empty string until set.
     */
    public String uri;

    public Existence exists;

    public GroupMember() {
        isAdmin = false;
        noLongerMember = false;
        uri = "";
        exists = Existence.MAYBE;
    }

    public GroupMember(GroupMember original) {
        isAdmin = original.isAdmin;
        noLongerMember = original.noLongerMember;
        uri = original.uri;
        exists = original.exists;
    }

    @Override
    public String getPrimaryKey() {
        return uri;
    }

    @Override
    public void setAttributes(JSONObject jo) {
        // optBoolean falls back to the current value when the key is missing or not a boolean, so
        // partial JSON updates keep the earlier flags.
        isAdmin = jo.optBoolean("isAdmin", isAdmin);
        noLongerMember = jo.optBoolean("noLongerMember", noLongerMember);
        uri = jo.optString("uri", uri);
    }

    @Override
    public JsonConstructable shallowCopy() {
        return new GroupMember(this);
    }

    @Override
    public void setExists(Existence exists) {
        this.exists = exists;
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The boolean terms use 1231 for true and 1237 for false, matching Boolean.hashCode.
        result = prime * result + (isAdmin ? 1231 : 1237);
        result = prime * result + (noLongerMember ? 1231 : 1237);
        result = prime * result + ((uri == null) ? 0 : uri.hashCode());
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
        GroupMember other = (GroupMember) obj;
        if (this.isAdmin != other.isAdmin) {
            return false;
        }
        if (this.noLongerMember != other.noLongerMember) {
            return false;
        }
        if (this.uri == null) {
            if (other.uri != null) {
                return false;
            }
        } else if (!this.uri.equals(other.uri)) {
            return false;
        }
        // Relies on exists being non-null, as the constructors set it, because it is dereferenced
        // without a check.
        if (!this.exists.equals(other.exists)) {
            return false;
        }
        return true;
    }

}
