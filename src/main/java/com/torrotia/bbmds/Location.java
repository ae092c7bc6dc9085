/*
 * Holds one location record as plain public fields that the JSON loader fills through
 * setAttributes and marks through setExists, while shallowCopy hands out a separate instance via
 * the copy constructor. Equality and hashing cover every field, existence state included, so a
 * copy taken before setExists no longer equals the original once the original's state changes.
 */
package com.torrotia.bbmds;

import com.google.common.base.Objects;
import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;

import org.json.JSONObject;

/**
 * Shared location entity keyed by its id.
 */
public class Location implements JsonConstructable {

    public String city = "";
    public String country = "";
    public String id = "";
    public String postalCode = "";
    public String state = "";
    public String street = "";
    /**
     * Starts as MAYBE and is never read from JSON; only setExists and the copy constructor change
     * it.
     */
    public Existence exists = Existence.MAYBE;

    public Location() {
    }

    // Make a shallow copy (without any associated entities) with
    // the same values.
    public Location(Location toCopy) {
        this.city = toCopy.city;
        this.country = toCopy.country;
        this.id = toCopy.id;
        this.postalCode = toCopy.postalCode;
        this.state = toCopy.state;
        this.street = toCopy.street;
        this.exists = toCopy.exists;
    }

    @Override
    public String getPrimaryKey() {
        return id;
    }

    @Override
    public void setAttributes(JSONObject json) {
        // Each key falls back to the field's current value, so a JSON object that omits a key
        // leaves that field as it was: an update carrying only city keeps the stored street and
        // postal code.
        city = json.optString("city", city);
        country = json.optString("country", country);
        id = json.optString("id", id);
        postalCode = json.optString("postalCode", postalCode);
        state = json.optString("state", state);
        street = json.optString("street", street);
    }

    @Override
    public JsonConstructable shallowCopy() {
        return new Location(this);
    }

    @Override
    public void setExists(Existence exists) {
        this.exists = exists;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(city, country, id, postalCode, state, street, exists);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Location other = (Location) obj;
        return Objects.equal(city, other.city)
                && Objects.equal(country, other.country)
                && Objects.equal(id, other.id)
                && Objects.equal(postalCode, other.postalCode)
                && Objects.equal(state, other.state)
                && Objects.equal(street, other.street)
                && Objects.equal(exists, other.exists);
    }
}
