/*
 * Holds one list in a group channel as public fields merged in from JSON objects by setAttributes
 * and keyed by uri. Keys absent from an update keep their fields, and latestItemTimestamp is read
 * as text then parsed into a long. The existence state starts at MAYBE, is set through setExists
 * and read through getExists, and is copied by shallowCopy and compared in equals and hashCode.
 */
package com.torrotia.groups;

import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;

import org.json.JSONObject;

/**
 * This type describes a list in a group channel, and represents state
 * for the list at a point in time, and changes to that state.
 *
 */
public class GroupList implements JsonConstructable {

    public boolean isListCommentsUpdated = false;
    public boolean isListUpdated = false;
    public String latestItemId = "";
    public long latestItemTimestamp = 0;
    public String name = "";
    public String uri = "";

    public Existence exists = Existence.MAYBE;

    public GroupList() {

    }

    /**
     * Copies each field value; later calls to setAttributes or setExists on one object replace
     * fields on that object only.
     */
    public GroupList(GroupList copy) {
        this.isListCommentsUpdated = copy.isListCommentsUpdated;
        this.isListUpdated = copy.isListUpdated;
        this.latestItemId = copy.latestItemId;
        this.latestItemTimestamp = copy.latestItemTimestamp;
        this.name = copy.name;
        this.uri = copy.uri;
        this.exists = copy.exists;
    }

    @Override
    public String getPrimaryKey() {
        return uri;
    }

    @Override
    public void setAttributes(JSONObject attributes) {
        this.isListCommentsUpdated = attributes.optBoolean("isListCommentsUpdated", this.isListCommentsUpdated);
        this.isListUpdated = attributes.optBoolean("isListUpdated", this.isListUpdated);
        this.latestItemId = attributes.optString("latestItemId", this.latestItemId);
        // When present, the value's text is parsed: "1700000000" gives 1700000000, an empty string
        // or JSON null gives 0, and text like "abc" makes Long.parseLong throw with the three
        // fields above already changed, leaving name and uri as they were.
        if (attributes.has("latestItemTimestamp")) {
            final String jsonPropertyValue = attributes.optString("latestItemTimestamp", "");
            this.latestItemTimestamp = jsonPropertyValue.isEmpty() ? 0 : Long.parseLong(jsonPropertyValue);
        }
        this.name = attributes.optString("name", this.name);
        this.uri = attributes.optString("uri", this.uri);
    }

    @Override
    public JsonConstructable shallowCopy() {
        return new GroupList(this);
    }

    @Override
    public void setExists(Existence exists) {
        this.exists = exists;
    }

    public Existence getExists() {
        return this.exists;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (isListCommentsUpdated ? 1231 : 1237);
        result = prime * result + (isListUpdated ? 1231 : 1237);
        result = prime * result + ((latestItemId == null) ? 0 : latestItemId.hashCode());
        // Casting to int keeps the low 32 bits, so 4294967297 contributes 1.
        result = prime * result + (int)latestItemTimestamp;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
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
        GroupList other = (GroupList) obj;
        if (isListCommentsUpdated != other.isListCommentsUpdated)
            return false;
        if (isListUpdated != other.isListUpdated)
            return false;
        if (latestItemId == null) {
            if (other.latestItemId != null)
                return false;
        }
        else if (!latestItemId.equals(other.latestItemId))
            return false;
        if (latestItemTimestamp != other.latestItemTimestamp)
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        }
        else if (!name.equals(other.name))
            return false;
        if (uri == null) {
            if (other.uri != null)
                return false;
        }
        else if (!uri.equals(other.uri))
            return false;
        // Existence is compared along with the data, so the same list in two existence states is
        // unequal.
        if (!exists.equals(other.exists))
            return false;
        return true;
    }

}
