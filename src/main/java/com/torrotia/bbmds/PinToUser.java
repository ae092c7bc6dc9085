/*
 * Maps one pin string to a user uri, keyed by the pin, with an existence that starts as MAYBE.
 * JSON updates overwrite pin and userUri only when those keys are present. Unlike the other
 * records, this one also exposes a getter for existence.
 */
package com.torrotia.bbmds;

import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;

import org.json.JSONObject;

public class PinToUser implements JsonConstructable {

    public String pin = "";
    public String userUri = "";
    public Existence exists = Existence.MAYBE;

    public PinToUser() {

    }

    // Make a shallow copy (without any associated entities) with
    // the same values.
    public PinToUser(PinToUser toCopy) {
        this.pin = toCopy.pin;
        this.userUri = toCopy.userUri;

        this.exists = toCopy.exists;
    }

    @Override
    public String getPrimaryKey() {
        // The pin alone is the key, so two records with the same pin and different users share a
        // key even though equals tells them apart.
        return pin;
    }

    @Override
    public void setAttributes(JSONObject json) {
        // Absent keys fall back to the current values, so an update carrying only "userUri" keeps
        // the pin.
        pin = json.optString("pin", pin);
        userUri = json.optString("userUri", userUri);
    }

    @Override
    public JsonConstructable shallowCopy() {
        return new PinToUser(this);
    }

    @Override
    public void setExists(Existence exists) {
        this.exists = exists;
    }

    public Existence getExists() {
        return exists;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((pin == null) ? 0 : pin.hashCode());
        result = prime * result + ((userUri == null) ? 0 : userUri.hashCode());
        result = prime * result + ((exists == null) ? 0 : exists.hashCode());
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
        PinToUser other = (PinToUser) obj;
        if (pin == null) {
            if (other.pin != null) {
                return false;
            }
        } else if (!pin.equals(other.pin)) {
            return false;
        }
        if (userUri == null) {
            if (other.userUri != null) {
                return false;
            }
        } else if (!userUri.equals(other.userUri)) {
            return false;
        }
        // Existence counts toward equality, so the same mapping in different existence states
        // compares unequal.
        if (!exists.equals(other.exists)) {
            return false;
        }
        return true;
    }

}
