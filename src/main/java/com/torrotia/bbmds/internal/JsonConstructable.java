package com.torrotia.bbmds.internal;

import com.torrotia.util.Existence;

import org.json.JSONObject;

/**
 * Interface for BBMDS client structs which comprise lists or maps received from BBMDS.
 */
public interface JsonConstructable {
    /**
     * Returns the client struct's primary key.
     * @return the primary key of the client struct.
     */
    public String getPrimaryKey();

    /**
     * Parses the attributes from the {@link JSONObject} {@code data} and assigns them to
     * the client struct fields. If an attribute does not exist, the current value is kept.
     * @param data json representation of object
     */
    public void setAttributes(JSONObject data);

    /**
     * Sets whether this item exists in its container.
     * @param exists whether this item exists or not.
     */
    public void setExists(Existence exists);

    /**
     * Creates a shallow copy of this instance.
     * @return shallow copy of this instance.
     */
    public JsonConstructable shallowCopy();
}
