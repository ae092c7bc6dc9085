/*
 * Holds a custom status: its numeric id, text and busy flag, filled from JSON and keyed by the id
 * in decimal text. Copying, existence tracking and equality follow the same pattern as the other
 * entities, with the id and the flag compared as primitives.
 */
package com.torrotia.bbmds;

import com.google.common.base.Objects;
import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;
import com.torrotia.util.JSONUtil;

import org.json.JSONObject;

/**
 * Custom status entity. The id may arrive as a number or a string; the key is its decimal form.
 */
public class Status implements JsonConstructable {

    public long id = 0L;
    public boolean showBusy = false;
    public String status = "";
    public Existence exists = Existence.MAYBE;

    public Status() {
    }

    // Make a shallow copy (without any associated entities) with
    // the same values.
    public Status(Status toCopy) {
        this.id = toCopy.id;
        this.showBusy = toCopy.showBusy;
        this.status = toCopy.status;
        this.exists = toCopy.exists;
    }

    @Override
    public String getPrimaryKey() {
        // Converts the long to its decimal string, so id 42 gives the key "42" and a status never
        // given an id keys as "0".
        return String.valueOf(id);
    }

    @Override
    public void setAttributes(JSONObject json) {
        // The current id is the fallback, so JSON without "id" keeps the earlier value, and the
        // key from getPrimaryKey follows whatever this leaves.
        id = JSONUtil.optLong(json, "id", id);
        showBusy = json.optBoolean("showBusy", showBusy);
        status = json.optString("status", status);
    }

    @Override
    public JsonConstructable shallowCopy() {
        return new Status(this);
    }

    @Override
    public void setExists(Existence exists) {
        this.exists = exists;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id, showBusy, status, exists);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Status other = (Status) obj;
        return id == other.id
                && showBusy == other.showBusy
                && Objects.equal(status, other.status)
                && Objects.equal(exists, other.exists);
    }
}
