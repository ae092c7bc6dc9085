/*
 * Holds one picture record keyed by its string id, with its content type, three sizes, smallest
 * and largest paths, status, success flag and most recent error, plus an existence that starts as
 * MAYBE. setAttributes merges only the keys present in a JSON object, so repeated partial updates
 * add up. The copy constructor and shallowCopy duplicate every field, and equals and hashCode
 * compare them all, existence included.
 */
package com.torrotia.bbmds;

import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;

import org.json.JSONObject;

public class Picture implements JsonConstructable {

    public String contentType = "";
    public long currentSize = 0L;
    public String description = "";
    public boolean higherQualityAvailable = false;
    public boolean higherQualityRequestReceived = false;
    public String id = "";
    public boolean incoming = false;
    public String largestPicturePath = "";
    public String mostRecentError = "";
    public String smallestPicturePath = "";
    public String status = "";
    public boolean success = false;
    public long successfulSize = 0L;
    public String suggestedFilename = "";
    public long totalSize = 0L;
    public String userUri = "";
    public Existence exists = Existence.MAYBE;

    public Picture() {
    }

    // Make a shallow copy (without any associated entities) with
    // the same values.
    public Picture(Picture toCopy) {
        this.contentType = toCopy.contentType;
        this.currentSize = toCopy.currentSize;
        this.description = toCopy.description;
        this.higherQualityAvailable = toCopy.higherQualityAvailable;
        this.higherQualityRequestReceived = toCopy.higherQualityRequestReceived;
        this.id = toCopy.id;
        this.incoming = toCopy.incoming;
        this.largestPicturePath = toCopy.largestPicturePath;
        this.mostRecentError = toCopy.mostRecentError;
        this.smallestPicturePath = toCopy.smallestPicturePath;
        this.status = toCopy.status;
        this.success = toCopy.success;
        this.successfulSize = toCopy.successfulSize;
        this.suggestedFilename = toCopy.suggestedFilename;
        this.totalSize = toCopy.totalSize;
        this.userUri = toCopy.userUri;

        this.exists = toCopy.exists;
    }

    @Override
    public String getPrimaryKey() {
        // The id alone is the key, so it is empty until setAttributes reads an "id" value.
        return id;
    }

    @Override
    public void setAttributes(JSONObject json) {
        // Strings and booleans fall back to their current values, so keys absent from the object
        // leave those fields untouched. optString turns a non-string value into its text, and
        // optBoolean also takes the text "true" or "false".
        contentType = json.optString("contentType", contentType);
        // Sizes are guarded by has, so an absent key keeps the old size instead of dropping to
        // optDouble's 0.0 default. A present value is read as a double and truncated: 2048 gives
        // 2048, 10.7 gives 10, the text "512" gives 512, and anything non-numeric gives 0. Going
        // through a double keeps whole numbers exact only up to 2^53.
        if (json.has("currentSize")) {
            currentSize = (long) json.optDouble("currentSize", 0.0D);
        }
        description = json.optString("description", description);
        higherQualityAvailable = json.optBoolean("higherQualityAvailable", higherQualityAvailable);
        higherQualityRequestReceived = json.optBoolean("higherQualityRequestReceived", higherQualityRequestReceived);
        id = json.optString("id", id);
        incoming = json.optBoolean("incoming", incoming);
        largestPicturePath = json.optString("largestPicturePath", largestPicturePath);
        mostRecentError = json.optString("mostRecentError", mostRecentError);
        smallestPicturePath = json.optString("smallestPicturePath", smallestPicturePath);
        status = json.optString("status", status);
        success = json.optBoolean("success", success);
        // successfulSize uses the same has guard and truncation as currentSize.
        if (json.has("successfulSize")) {
            successfulSize = (long) json.optDouble("successfulSize", 0.0D);
        }
        suggestedFilename = json.optString("suggestedFilename", suggestedFilename);
        // totalSize follows the same rule. The three sizes are stored independently, each exactly
        // as the JSON gives it.
        if (json.has("totalSize")) {
            totalSize = (long) json.optDouble("totalSize", 0.0D);
        }
        userUri = json.optString("userUri", userUri);
    }

    @Override
    public JsonConstructable shallowCopy() {
        // Returns a new Picture. Its fields hold primitives, immutable Strings and the same
        // Existence reference, so reassigning a field on either object does not show in the other.
        return new Picture(this);
    }

    @Override
    public void setExists(Existence exists) {
        this.exists = exists;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((contentType == null) ? 0 : contentType.hashCode());
        // Each size is cast to int, which keeps only its low 32 bits. A size of 4294967296 hashes
        // like 0, while equals still tells the two apart.
        result = prime * result + (int) currentSize;
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        // 1231 and 1237 are Boolean.hashCode's values for true and false; they are used for all
        // four flags.
        result = prime * result + (higherQualityAvailable ? 1231 : 1237);
        result = prime * result + (higherQualityRequestReceived ? 1231 : 1237);
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + (incoming ? 1231 : 1237);
        result = prime * result + ((largestPicturePath == null) ? 0 : largestPicturePath.hashCode());
        result = prime * result + ((mostRecentError == null) ? 0 : mostRecentError.hashCode());
        result = prime * result + ((smallestPicturePath == null) ? 0 : smallestPicturePath.hashCode());
        result = prime * result + ((status == null) ? 0 : status.hashCode());
        result = prime * result + (success ? 1231 : 1237);
        result = prime * result + (int) successfulSize;
        result = prime * result + ((suggestedFilename == null) ? 0 : suggestedFilename.hashCode());
        result = prime * result + (int) totalSize;
        result = prime * result + ((userUri == null) ? 0 : userUri.hashCode());
        result = prime * result + ((exists == null) ? 0 : exists.hashCode());
        return result;
    }

    /**
     * Checks identity, null and exact class first, so an instance of a subclass never equals a
     * Picture. It then compares fields in declaration order and returns false at the first
     * difference; two null Strings count as equal.
     */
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
        Picture other = (Picture) obj;
        if (contentType == null) {
            if (other.contentType != null) {
                return false;
            }
        } else if (!contentType.equals(other.contentType)) {
            return false;
        }
        if (currentSize != other.currentSize) {
            return false;
        }
        if (description == null) {
            if (other.description != null) {
                return false;
            }
        } else if (!description.equals(other.description)) {
            return false;
        }
        if (higherQualityAvailable != other.higherQualityAvailable) {
            return false;
        }
        if (higherQualityRequestReceived != other.higherQualityRequestReceived) {
            return false;
        }
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        if (incoming != other.incoming) {
            return false;
        }
        if (largestPicturePath == null) {
            if (other.largestPicturePath != null) {
                return false;
            }
        } else if (!largestPicturePath.equals(other.largestPicturePath)) {
            return false;
        }
        if (mostRecentError == null) {
            if (other.mostRecentError != null) {
                return false;
            }
        } else if (!mostRecentError.equals(other.mostRecentError)) {
            return false;
        }
        if (smallestPicturePath == null) {
            if (other.smallestPicturePath != null) {
                return false;
            }
        } else if (!smallestPicturePath.equals(other.smallestPicturePath)) {
            return false;
        }
        if (status == null) {
            if (other.status != null) {
                return false;
            }
        } else if (!status.equals(other.status)) {
            return false;
        }
        if (success != other.success) {
            return false;
        }
        if (successfulSize != other.successfulSize) {
            return false;
        }
        if (suggestedFilename == null) {
            if (other.suggestedFilename != null) {
                return false;
            }
        } else if (!suggestedFilename.equals(other.suggestedFilename)) {
            return false;
        }
        if (totalSize != other.totalSize) {
            return false;
        }
        if (userUri == null) {
            if (other.userUri != null) {
                return false;
            }
        } else if (!userUri.equals(other.userUri)) {
            return false;
        }
        // Existence is compared last, so identical picture data in different existence states is
        // unequal.
        if (!exists.equals(other.exists)) {
            return false;
        }
        return true;
    }

}
