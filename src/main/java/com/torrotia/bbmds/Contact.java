/*
 * Data holder for a contact, identified by its uri, which setAttributes reads from JSON; exists is
 * set apart through setExists. getExists reads it back, and equals and hashCode compare both
 * fields.
 */
package com.torrotia.bbmds;

import com.google.common.base.Objects;
import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;

import org.json.JSONObject;

/**
 * Contact entry keyed by its uri.
 */
public class Contact implements JsonConstructable {

    public String uri = "";
    public Existence exists = Existence.MAYBE;

    public Contact() {
    }

    // Make a shallow copy (without any associated entities) with
    // the same values.
    public Contact(Contact toCopy) {
        this.uri = toCopy.uri;
        this.exists = toCopy.exists;
    }

    @Override
    public String getPrimaryKey() {
        // The key is the bare uri, empty until a JSON update or a direct assignment sets it.
        return uri;
    }

    @Override
    public void setAttributes(JSONObject json) {
        // A JSON object without "uri" keeps the current uri.
        uri = json.optString("uri", uri);
    }

    @Override
    public JsonConstructable shallowCopy() {
        return new Contact(this);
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
        return Objects.hashCode(uri, exists);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Contact other = (Contact) obj;
        return Objects.equal(uri, other.uri)
                && Objects.equal(exists, other.exists);
    }
}
