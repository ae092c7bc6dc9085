/*
 * Holds one record keyed by its uri string, filled in from JSON events and tagged with an
 * Existence value that starts as MAYBE. setAttributes overwrites uri only when the event has that
 * key. The copy constructor and shallowCopy duplicate both fields, and equals and hashCode compare
 * uri and existence together.
 */
package com.torrotia.bbmds;

import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;

import org.json.JSONObject;

public class Ignore implements JsonConstructable {

    public String uri = "";
    public Existence exists = Existence.MAYBE;

    public Ignore() {
    }

    // Make a shallow copy (without any associated entities) with
    // the same values.
    public Ignore(Ignore toCopy) {
        this.uri = toCopy.uri;

        this.exists = toCopy.exists;
    }

    @Override
    public String getPrimaryKey() {
        return uri;
    }

    @Override
    public void setAttributes(JSONObject event) {
        // optString falls back to the current uri, so an event without a "uri" key leaves the key
        // unchanged.
        uri = event.optString("uri", uri);
    }

    @Override
    public JsonConstructable shallowCopy() {
        return new Ignore(this);
    }

    @Override
    public void setExists(Existence exists) {
        this.exists = exists;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((uri == null) ? 0 : uri.hashCode());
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
        Ignore other = (Ignore) obj;
        if (uri == null) {
            if (other.uri != null)
                return false;
        } else if (!uri.equals(other.uri))
            return false;
        // Existence is part of equality, so the same uri held as MAYBE and as another state
        // compares unequal.
        if (!exists.equals(other.exists))
            return false;
        return true;
    }

}
