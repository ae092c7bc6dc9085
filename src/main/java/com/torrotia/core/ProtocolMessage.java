package com.torrotia.core;

import com.torrotia.util.JSONUtil;
import com.google.common.base.Preconditions;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A protocol message: a type and the JSON data associated with it.
 */
public class ProtocolMessage {

    private final String mType;

    private final JSONObject mData;

    /**
     * Create a new message from a JSON object with exactly one key.
     *
     * <p>The key is the type, and its value is the data object.
     *
     * @param json The full message, with the type as its only key.
     */
    public ProtocolMessage(JSONObject json) throws JSONException {
        // Expects exactly one key. For example, {"t":{"a":1}} gives type "t" and data {"a":1}.
        Preconditions.checkNotNull(json);
        final Iterator<String> iter = json.keys();
        // Zero keys or more than one throws IllegalArgumentException rather than JSONException.
        Preconditions.checkArgument(iter.hasNext(), "JSON object has 0 keys, should be 1.");
        mType = iter.next();
        Preconditions.checkArgument(!iter.hasNext(), "JSON object has more then 1 key.");
        // A value that is not a JSON object throws JSONException.
        mData = json.getJSONObject(mType);
    }

    /**
     * Create a new message with a type and initial data.
     *
     * <p>Neither the <code>type</code> nor the <code>data</code> may be null.
     *
     * @param type The string id for the type.
     * @param data JSON data rooted at the JSON object.
     */
    public ProtocolMessage(String type, JSONObject data) {
        // An empty data object is accepted.
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(data);
        mType = type;
        mData = data;
    }

    /**
     * Get the root of this message as a {@link JSONObject}.
     *
     * <p>It will be a JSON object with the type as the key and the data object as the value.
     *
     * @return A {@link JSONObject} representing the full message.
     */
    public JSONObject getJSON() {
        // A fresh wrapper is built on each call from the stored type and data.
        final JSONObject ret = new JSONObject();
        try {
            ret.put(mType, mData);
            return ret;
        } catch (JSONException e) {
            // Both constructors reject a null type, so put is not expected to throw here.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Get the data portion of this message as a {@link JSONObject}.
     *
     * <p>It is the JSON object associated with the type key.
     *
     * @return A {@link JSONObject} representing the data of the message.
     */
    public JSONObject getData() {
        // This is the stored object itself, so changes to it show up in later getJSON() and
        // toString() results.
        return mData;
    }

    public String getType() {
        return mType;
    }

    /**
     * Returns the full raw content of this message.
     *
     * @return A JSON string of the full message.
     */
    @Override
    public String toString() {
        // For type "t" and data {"a":1}, this gives {"t":{"a":1}}.
        return getJSON().toString();
    }

    public ProtocolMessage copy() {
        // Keeps the type and passes the data through JSONUtil.clone.
        return new ProtocolMessage(getType(), JSONUtil.clone(getData()));
    }

}
