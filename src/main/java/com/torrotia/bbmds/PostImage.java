/*
 * Wraps a single image id with an existence state: the JSON loader sets imageId, setExists records
 * the state, and shallowCopy yields a separate instance with both values.
 */
package com.torrotia.bbmds;

import com.google.common.base.Objects;
import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;

import org.json.JSONObject;

/**
 * Channel post image entity keyed by its imageId.
 */
public class PostImage implements JsonConstructable {

    public String imageId = "";
    public Existence exists = Existence.MAYBE;

    public PostImage() {
    }

    // Make a shallow copy (without any associated entities) with
    // the same values.
    public PostImage(PostImage toCopy) {
        this.imageId = toCopy.imageId;
        this.exists = toCopy.exists;
    }

    @Override
    public String getPrimaryKey() {
        return imageId;
    }

    @Override
    public void setAttributes(JSONObject json) {
        // A JSON object without imageId leaves the current id in place.
        imageId = json.optString("imageId", imageId);
    }

    @Override
    public JsonConstructable shallowCopy() {
        return new PostImage(this);
    }

    @Override
    public void setExists(Existence exists) {
        this.exists = exists;
    }

    @Override
    public int hashCode() {
        // Hashes the existence state along with the id, matching equals, so the same image in
        // MAYBE and YES states compares unequal.
        return Objects.hashCode(imageId, exists);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PostImage other = (PostImage) obj;
        return Objects.equal(imageId, other.imageId)
                && Objects.equal(exists, other.exists);
    }
}
