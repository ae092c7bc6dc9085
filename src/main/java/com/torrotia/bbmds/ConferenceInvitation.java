/*
 * Data holder for a conference invitation, filled from JSON by setAttributes and keyed by id
 * alone, while equals and hashCode compare every field, exists included. Invitee, invitor and
 * status are plain strings with no parsing or checking.
 */
package com.torrotia.bbmds;

import com.google.common.base.Objects;
import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;

import org.json.JSONObject;

/**
 * Invitation to a conference, keyed by its id. status is Pending (the default), Accepted or
 * Denied.
 */
public class ConferenceInvitation implements JsonConstructable {

    public String id = "";
    public String invitee = "";
    public String invitor = "";
    /**
     * Stays Pending until a JSON update carries a status key.
     */
    public String status = "Pending";
    public Existence exists = Existence.MAYBE;

    public ConferenceInvitation() {
    }

    // Make a shallow copy (without any associated entities) with
    // the same values.
    public ConferenceInvitation(ConferenceInvitation toCopy) {
        this.id = toCopy.id;
        this.invitee = toCopy.invitee;
        this.invitor = toCopy.invitor;
        this.status = toCopy.status;
        this.exists = toCopy.exists;
    }

    @Override
    public String getPrimaryKey() {
        // Two invitations with the same id but different invitee or status share a key yet are
        // unequal.
        return id;
    }

    @Override
    public void setAttributes(JSONObject json) {
        // A missing key keeps the field's current value, so a partial update changes only the keys
        // it carries.
        id = json.optString("id", id);
        invitee = json.optString("invitee", invitee);
        invitor = json.optString("invitor", invitor);
        // Any string is taken as it comes; nothing limits it to the three statuses.
        status = json.optString("status", status);
    }

    @Override
    public JsonConstructable shallowCopy() {
        return new ConferenceInvitation(this);
    }

    @Override
    public void setExists(Existence exists) {
        this.exists = exists;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id, invitee, invitor, status, exists);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ConferenceInvitation other = (ConferenceInvitation) obj;
        return Objects.equal(id, other.id)
                && Objects.equal(invitee, other.invitee)
                && Objects.equal(invitor, other.invitor)
                && Objects.equal(status, other.status)
                && Objects.equal(exists, other.exists);
    }
}
