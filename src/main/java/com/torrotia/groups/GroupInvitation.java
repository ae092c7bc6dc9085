/*
 * Holds one received group invitation as public fields, merged in from JSON objects through
 * setAttributes and keyed by invitationId. Keys missing from an update leave their fields
 * untouched, so partial updates accumulate over time. Only timestamp is numeric; it is read as
 * text and parsed into a long. An existence state starting at MAYBE is set through setExists,
 * copied by the copy constructor and shallowCopy, and included in equals and hashCode along with
 * every data field.
 */
package com.torrotia.groups;

import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;

import org.json.JSONObject;

/**
 * This type describes a group channel in which you have been invited to
 * participate, and includes information about the invitation and about the
 * group channel.
 *
 */
public class GroupInvitation implements JsonConstructable {

    public String groupDescription = "";
    public String groupName = "";
    public String groupUniqueName = "";
    /**
     * Serves as the primary key and stays at its initial value until an update carries an
     * invitationId key.
     */
    public String invitationId = "";
    public String inviterDisplayName = "";
    public String inviterPin = "";
    public String inviterUri = "";
    public boolean isUnread = false;
    public String securityQuestion = "";
    public String state = "";
    public long timestamp = 0;

    /**
     * Not part of the JSON data; setExists and the copy constructor assign it.
     */
    public Existence exists = Existence.MAYBE;

    public GroupInvitation() {

    }

    /**
     * Assigns all twelve fields from the source; since setAttributes and setExists replace values
     * rather than changing them, later updates to either object do not show in the other.
     */
    public GroupInvitation(GroupInvitation copy) {
        this.groupDescription = copy.groupDescription;
        this.groupName = copy.groupName;
        this.groupUniqueName = copy.groupUniqueName;
        this.invitationId = copy.invitationId;
        this.inviterDisplayName = copy.inviterDisplayName;
        this.inviterPin = copy.inviterPin;
        this.inviterUri = copy.inviterUri;
        this.isUnread = copy.isUnread;
        this.securityQuestion = copy.securityQuestion;
        this.state = copy.state;
        this.timestamp = copy.timestamp;
        this.exists = copy.exists;
    }

    /**
     * The key comes from invitationId rather than from any group field, so it changes whenever an
     * update supplies a new invitationId.
     */
    @Override
    public String getPrimaryKey() {
        return invitationId;
    }

    @Override
    public void setAttributes(JSONObject attributes) {
        this.groupDescription = attributes.optString("groupDescription", this.groupDescription);
        this.groupName = attributes.optString("groupName", this.groupName);
        this.groupUniqueName = attributes.optString("groupUniqueName", this.groupUniqueName);
        this.invitationId = attributes.optString("invitationId", this.invitationId);
        this.inviterDisplayName = attributes.optString("inviterDisplayName", this.inviterDisplayName);
        this.inviterPin = attributes.optString("inviterPin", this.inviterPin);
        this.inviterUri = attributes.optString("inviterUri", this.inviterUri);
        this.isUnread = attributes.optBoolean("isUnread", this.isUnread);
        this.securityQuestion = attributes.optString("securityQuestion", this.securityQuestion);
        this.state = attributes.optString("state", this.state);
        // A present timestamp is read as text and parsed: "1700000000" gives 1700000000, an empty
        // string or JSON null gives 0, and text that is not a whole number, such as "1.5e9", makes
        // Long.parseLong throw after all the string fields above have already been updated.
        if (attributes.has("timestamp")) {
            final String jsonPropertyValue = attributes.optString("timestamp", "");
            this.timestamp = jsonPropertyValue.isEmpty() ? 0 : Long.parseLong(jsonPropertyValue);
        }
    }

    @Override
    public JsonConstructable shallowCopy() {
        return new GroupInvitation(this);
    }

    @Override
    public void setExists(Existence exists) {
        this.exists = exists;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((groupDescription == null) ? 0 : groupDescription.hashCode());
        result = prime * result + ((groupName == null) ? 0 : groupName.hashCode());
        result = prime * result + ((groupUniqueName == null) ? 0 : groupUniqueName.hashCode());
        result = prime * result + ((invitationId == null) ? 0 : invitationId.hashCode());
        result = prime * result + ((inviterDisplayName == null) ? 0 : inviterDisplayName.hashCode());
        result = prime * result + ((inviterPin == null) ? 0 : inviterPin.hashCode());
        result = prime * result + ((inviterUri == null) ? 0 : inviterUri.hashCode());
        // Booleans add 1231 for true or 1237 for false, matching Boolean.hashCode.
        result = prime * result + (isUnread ? 1231 : 1237);
        result = prime * result + ((securityQuestion == null) ? 0 : securityQuestion.hashCode());
        result = prime * result + ((state == null) ? 0 : state.hashCode());
        // The long is truncated to its low 32 bits, so timestamps differing by a multiple of
        // 4294967296 add the same amount; equals still compares the full value.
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
        GroupInvitation other = (GroupInvitation) obj;
        if (groupDescription == null) {
            if (other.groupDescription != null)
                return false;
        }
        else if (!groupDescription.equals(other.groupDescription))
            return false;
        if (groupName == null) {
            if (other.groupName != null)
                return false;
        }
        else if (!groupName.equals(other.groupName))
            return false;
        if (groupUniqueName == null) {
            if (other.groupUniqueName != null)
                return false;
        }
        else if (!groupUniqueName.equals(other.groupUniqueName))
            return false;
        if (invitationId == null) {
            if (other.invitationId != null)
                return false;
        }
        else if (!invitationId.equals(other.invitationId))
            return false;
        if (inviterDisplayName == null) {
            if (other.inviterDisplayName != null)
                return false;
        }
        else if (!inviterDisplayName.equals(other.inviterDisplayName))
            return false;
        if (inviterPin == null) {
            if (other.inviterPin != null)
                return false;
        }
        else if (!inviterPin.equals(other.inviterPin))
            return false;
        if (inviterUri == null) {
            if (other.inviterUri != null)
                return false;
        }
        else if (!inviterUri.equals(other.inviterUri))
            return false;
        if (isUnread != other.isUnread)
            return false;
        if (securityQuestion == null) {
            if (other.securityQuestion != null)
                return false;
        }
        else if (!securityQuestion.equals(other.securityQuestion))
            return false;
        if (state == null) {
            if (other.state != null)
                return false;
        }
        else if (!state.equals(other.state))
            return false;
        if (timestamp != other.timestamp)
            return false;
        // exists is compared last, so invitations with the same data but different existence
        // states are unequal.
        if (!exists.equals(other.exists))
            return false;
        return true;
    }

}
