/*
 * Carries one recent update's fields, which setAttributes fills from JSON, with each absent key
 * keeping its current value, while setExists sets the existence state apart from the JSON.
 * Equality and hashing take in all eight fields, so two updates with the same id differ once their
 * read flag or timestamp differ.
 */
package com.torrotia.bbmds;

import com.google.common.base.Objects;
import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;
import com.torrotia.util.JSONUtil;

import org.json.JSONObject;

/**
 * Recent update entity keyed by its id. type is PersonalMessage, Avatar, DisplayName,
 * NewContact or NowPlayingMessage.
 */
public class RecentUpdate implements JsonConstructable {

    public String id = "";
    public String newData = "";
    public boolean read = false;
    public long timestamp = 0L;
    public String tpaUri = "";
    public String type = "";
    public String userUri = "";
    public Existence exists = Existence.MAYBE;

    public RecentUpdate() {
    }

    // Make a shallow copy (without any associated entities) with
    // the same values.
    public RecentUpdate(RecentUpdate toCopy) {
        this.id = toCopy.id;
        this.newData = toCopy.newData;
        this.read = toCopy.read;
        this.timestamp = toCopy.timestamp;
        this.tpaUri = toCopy.tpaUri;
        this.type = toCopy.type;
        this.userUri = toCopy.userUri;
        this.exists = toCopy.exists;
    }

    @Override
    public String getPrimaryKey() {
        return id;
    }

    @Override
    public void setAttributes(JSONObject json) {
        id = json.optString("id", id);
        newData = json.optString("newData", newData);
        // optBoolean falls back to the current flag, so a JSON object without "read" never resets
        // an update to unread.
        read = json.optBoolean("read", read);
        // The timestamp goes through JSONUtil.optLong with the current value as fallback, while
        // the string and boolean fields use the org.json getters directly.
        timestamp = JSONUtil.optLong(json, "timestamp", timestamp);
        tpaUri = json.optString("tpaUri", tpaUri);
        type = json.optString("type", type);
        userUri = json.optString("userUri", userUri);
    }

    @Override
    public JsonConstructable shallowCopy() {
        return new RecentUpdate(this);
    }

    @Override
    public void setExists(Existence exists) {
        this.exists = exists;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id, newData, read, timestamp, tpaUri, type, userUri, exists);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        RecentUpdate other = (RecentUpdate) obj;
        return Objects.equal(id, other.id)
                && Objects.equal(newData, other.newData)
                && read == other.read
                && timestamp == other.timestamp
                && Objects.equal(tpaUri, other.tpaUri)
                && Objects.equal(type, other.type)
                && Objects.equal(userUri, other.userUri)
                && Objects.equal(exists, other.exists);
    }
}
