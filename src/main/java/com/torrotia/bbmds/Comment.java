/*
 * Data holder filled from JSON by setAttributes and identified by a key joining channel uri, post
 * id and comment id. Fields start as empty strings with existence MAYBE. Unlike the key, equals
 * and hashCode also cover exists, so the same comment in two existence states counts as unequal.
 */
package com.torrotia.bbmds;

import com.google.common.base.Objects;
import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;

import org.json.JSONObject;

/**
 * Channel post comment entity keyed by channelUri, postId and id.
 */
public class Comment implements JsonConstructable {

    public String channelUri = "";
    public String id = "";
    public String postId = "";
    public Existence exists = Existence.MAYBE;

    public Comment() {
    }

    // Make a shallow copy (without any associated entities) with
    // the same values.
    public Comment(Comment toCopy) {
        this.channelUri = toCopy.channelUri;
        this.id = toCopy.id;
        this.postId = toCopy.postId;
        this.exists = toCopy.exists;
    }

    @Override
    public String getPrimaryKey() {
        // With channelUri "c", postId "7" and id "3" the key is "c|7|3".
        return channelUri + "|" + postId + "|" + id;
    }

    @Override
    public void setAttributes(JSONObject json) {
        // Each field's current value is the fallback, so a JSON update with only some keys leaves
        // the rest as they were; optString turns a non-string value into text, so "id": 5 gives
        // "5", and exists is never read from JSON.
        channelUri = json.optString("channelUri", channelUri);
        id = json.optString("id", id);
        postId = json.optString("postId", postId);
    }

    @Override
    public JsonConstructable shallowCopy() {
        return new Comment(this);
    }

    @Override
    public void setExists(Existence exists) {
        this.exists = exists;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(channelUri, id, postId, exists);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Comment other = (Comment) obj;
        return Objects.equal(channelUri, other.channelUri)
                && Objects.equal(id, other.id)
                && Objects.equal(postId, other.postId)
                && Objects.equal(exists, other.exists);
    }
}
