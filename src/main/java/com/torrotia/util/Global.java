/*
 * Holds one global item as a JSONObject plus an existence flag, built and updated through the
 * JsonConstructable calls. shallowCopy gives the copy the same JSONObject reference, so changes to
 * that object are seen by both, while setAttributes swaps in the result of JSONUtil.merge.
 * Equality and hash code depend only on the data, and the primary key is its name field.
 */
package com.torrotia.util;

import com.torrotia.bbmds.internal.JsonConstructable;

import org.json.JSONObject;

/**
 * A mini data type for managing Global items that can be used by a data capsule
 */
public class Global implements JsonConstructable {
    private JSONObject data;

    /**
     * Starts as MAYBE until setExists records a definite answer.
     */
    public Existence exists = Existence.MAYBE;

    public Global() {
        data = new JSONObject();
    }

    public Global(Global toCopy) {
        data = toCopy.data;
        exists = toCopy.exists;

    }

    @Override
    public JsonConstructable shallowCopy() {
        return new Global(this);
    }

    @Override
    public void setExists(Existence exists) {
        this.exists = exists;
    }

    @Override
    public void setAttributes(JSONObject json) {
        data = JSONUtil.merge(json, data);
    }

    public JSONObject getData() {
        return data;
    }

    public JSONObject getValueObject() {
        return JSONUtil.optObject(data, "value");
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((data == null) ? 0 : data.hashCode());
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
        Global other = (Global) obj;
        if (data == null) {
            if (other.data != null) {
                return false;
            }
        } else if (!data.equals(other.data)) {
            return false;
        }
        return true;
    }

    @Override
    public String getPrimaryKey() {
        return data.optString("name");
    }
}
