/*
 * Holds a channel post's two identifying fields plus its existence state, filled from JSON, copied
 * through shallowCopy and compared on all three fields.
 */
package com.torrotia.bbmds;

import com.google.common.base.Objects;
import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;

import org.json.JSONObject;

/**
 * Channel post entity keyed by channelUri and id.
 */
public class Post implements JsonConstructable {

    public String channelUri = "";
    public String id = "";
    public Existence exists = Existence.MAYBE;

    public Post() {
    }

    // Make a shallow copy (without any associated entities) with
    // the same values.
    public Post(Post toCopy) {
        this.channelUri = toCopy.channelUri;
        this.id = toCopy.id;
        this.exists = toCopy.exists;
    }

    @Override
    public String getPrimaryKey() {
        // Joins both fields with a bar, so channelUri "c1" and id "7" give the key "c1|7", and the
        // same id in two channels yields two distinct keys.
        return channelUri + "|" + id;
    }

    @Override
    public void setAttributes(JSONObject json) {
        // Absent keys keep the current values, so a partial JSON update changes only the fields it
        // names.
        channelUri = json.optString("channelUri", channelUri);
        id = json.optString("id", id);
    }

    @Override
    public JsonConstructable shallowCopy() {
        return new Post(this);
    }

    @Override
    public void setExists(Existence exists) {
        this.exists = exists;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(channelUri, id, exists);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing exact classes rather than using instanceof keeps a subclass instance from ever
        // equalling a plain Post.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Post other = (Post) obj;
        return Objects.equal(channelUri, other.channelUri)
                && Objects.equal(id, other.id)
                && Objects.equal(exists, other.exists);
    }
}
