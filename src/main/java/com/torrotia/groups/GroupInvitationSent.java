/*
 * Holds one sent group invitation as public fields that setAttributes merges in from JSON objects,
 * keyed by invitationId. Absent keys leave fields unchanged, and timestamp is read as text then
 * parsed into a long. The existence state starts at MAYBE, is changed by setExists, is carried
 * over by shallowCopy, and counts in equals and hashCode.
 */
package com.torrotia.groups;

import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;

import org.json.JSONObject;

/**
 * This type provides information about sent group invitations.
 *
 */
public class GroupInvitationSent implements JsonConstructable {

    public String groupUri = "";
    public String invitationId = "";
    public boolean invitationRejectedByInvitee = false;
    public String invitee = "";
    public long timestamp = 0;

    public Existence exists = Existence.MAYBE;

    public GroupInvitationSent() {

    }

    public GroupInvitationSent(GroupInvitationSent copy) {
        this.groupUri = copy.groupUri;
        this.invitationId = copy.invitationId;
        this.invitationRejectedByInvitee = copy.invitationRejectedByInvitee;
        this.invitee = copy.invitee;
        this.timestamp = copy.timestamp;
        this.exists = copy.exists;
    }

    @Override
    public String getPrimaryKey() {
        return invitationId;
    }

    @Override
    public void setAttributes(JSONObject attributes) {
        this.groupUri = attributes.optString("groupUri", this.groupUri);
        this.invitationId = attributes.optString("invitationId", this.invitationId);
        this.invitationRejectedByInvitee = attributes.optBoolean("invitationRejectedByInvitee", this.invitationRejectedByInvitee);
        this.invitee = attributes.optString("invitee", this.invitee);
        // A present timestamp goes through its text form: "1700000000" yields 1700000000, an empty
        // string or JSON null yields 0, and non-integer text makes Long.parseLong throw after the
        // four fields above have already been set.
        if (attributes.has("timestamp")) {
            final String jsonPropertyValue = attributes.optString("timestamp", "");
            this.timestamp = jsonPropertyValue.isEmpty() ? 0 : Long.parseLong(jsonPropertyValue);
        }
    }

    @Override
    public JsonConstructable shallowCopy() {
        return new GroupInvitationSent(this);
    }

    @Override
    public void setExists(Existence exists) {
        this.exists = exists;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((groupUri == null) ? 0 : groupUri.hashCode());
        result = prime * result + ((invitationId == null) ? 0 : invitationId.hashCode());
        // True adds 1231 and false 1237, as Boolean.hashCode does.
        result = prime * result + (invitationRejectedByInvitee ? 1231 : 1237);
        result = prime * result + ((invitee == null) ? 0 : invitee.hashCode());
        // Only the low 32 bits of timestamp count here, so 4294967297 adds 1; equals still
        // compares the whole long.
        result = prime * result + (int)timestamp;
        result = prime * result + ((exists == null) ? 0 : exists.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        GroupInvitationSent other = (GroupInvitationSent) obj;
        if (groupUri == null) {
            if (other.groupUri != null)
                return false;
        }
        else if (!groupUri.equals(other.groupUri))
            return false;
        if (invitationId == null) {
            if (other.invitationId != null)
                return false;
        }
        else if (!invitationId.equals(other.invitationId))
            return false;
        if (invitationRejectedByInvitee != other.invitationRejectedByInvitee)
            return false;
        if (invitee == null) {
            if (other.invitee != null)
                return false;
        }
        else if (!invitee.equals(other.invitee))
            return false;
        if (timestamp != other.timestamp)
            return false;
        // Existence is part of equality, so two records of the same invitation in different states
        // are not equal.
        if (!exists.equals(other.exists))
            return false;
        return true;
    }

}
