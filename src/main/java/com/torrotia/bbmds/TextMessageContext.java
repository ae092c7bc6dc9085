/*
 * Wraps a single id with an existence state: setAttributes merges the id from JSON, setExists
 * stores the state, and shallowCopy creates a separate instance carrying both.
 */
package com.torrotia.bbmds;

import com.google.common.base.Objects;
import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;

import org.json.JSONObject;

/**
 * Text message context entity keyed by its id.
 */
public class TextMessageContext implements JsonConstructable {

    public String id = "";
    public Existence exists = Existence.MAYBE;

    public TextMessageContext() {
    }

    // Make a shallow copy (without any associated entities) with
    // the same values.
    public TextMessageContext(TextMessageContext toCopy) {
        this.id = toCopy.id;
        this.exists = toCopy.exists;
    }

    @Override
    public String getPrimaryKey() {
        return id;
    }

    @Override
    public void setAttributes(JSONObject json) {
        // A JSON object lacking "id" leaves the stored id unchanged.
        id = json.optString("id", id);
    }

    @Override
    public JsonConstructable shallowCopy() {
        return new TextMessageContext(this);
    }

    @Override
    public void setExists(Existence exists) {
        this.exists = exists;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id, exists);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TextMessageContext other = (TextMessageContext) obj;
        // Both the id and the existence state must match, so the same id in different existence
        // states is not equal; hashCode hashes the same two fields.
        return Objects.equal(id, other.id)
                && Objects.equal(exists, other.exists);
    }
}
