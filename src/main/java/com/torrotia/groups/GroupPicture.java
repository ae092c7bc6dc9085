/*
 * Describes one picture of a group: its caption, favourite flag, owning group uri, update flags,
 * most recent comment, stored file paths, time and its own uri. A new instance holds empty
 * strings, false flags, zero times and the existence state MAYBE. setAttributes overlays the keys
 * present in a JSON object. getPrimaryKey returns the picture uri obtained that way. shallowCopy
 * duplicates the fields, setExists and getExists write and read the existence state, and equals
 * and hashCode treat every field, that state included, as part of identity.
 */
package com.torrotia.groups;

import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;

import org.json.JSONObject;

/**
 * A Group Picture
 */

public class GroupPicture implements JsonConstructable {
    /**
     * The caption associated with a picture item.
     */
    public String caption;

    /**
     * The favorite associated with a picture item.
     */
    public boolean favorite;

    /**
     * The group contact Uri associated with a picture item.
     */
    public String groupContactUri;

    /**
     * True if picture comments is updated; false otherwise.
     */
    public boolean isPictureCommentsUpdated;

    /**
     * True if picture is updated; false otherwise.
     */
    public boolean isPictureUpdated;

    /**
     * Last comment contact Uri.
     */
    public String lastCommentContactUri;

    /**
     * Last comment text.
     */
    public String lastCommentText;

    /**
     * Last comment timestamp.
     */
    public long lastCommentTimestamp;

    /**
     * The Full size picture path associated with a picture item.
     */
    public String picturePathFullsize;

    /**
     * The Thumbnail picture path associated with a picture item.
     */
    public String picturePathThumbnail;

    /**
     * Picture timestamp.
     */
    public long timestamp;

    /**
     * The picture uri.
     */
    public String uri;

    /**
     * Existence state: it starts as MAYBE and can be read back through getExists. It is never set
     * from JSON, only by setExists or copying.
     */
    public Existence exists;

    public GroupPicture() {
        caption = "";
        favorite = false;
        groupContactUri = "";
        isPictureCommentsUpdated = false;
        isPictureUpdated = false;
        lastCommentContactUri = "";
        lastCommentText = "";
        lastCommentTimestamp = 0L;
        picturePathFullsize = "";
        picturePathThumbnail = "";
        timestamp = 0L;
        uri = "";
        exists = Existence.MAYBE;
    }

    /**
     * Field-by-field copy used by shallowCopy. Adding a field to the class without adding it here
     * would make copies lose that value.
     */
    public GroupPicture(GroupPicture original) {
        caption = original.caption;
        favorite = original.favorite;
        groupContactUri = original.groupContactUri;
        isPictureCommentsUpdated = original.isPictureCommentsUpdated;
        isPictureUpdated = original.isPictureUpdated;
        lastCommentContactUri = original.lastCommentContactUri;
        lastCommentText = original.lastCommentText;
        lastCommentTimestamp = original.lastCommentTimestamp;
        picturePathFullsize = original.picturePathFullsize;
        picturePathThumbnail = original.picturePathThumbnail;
        timestamp = original.timestamp;
        uri = original.uri;
        exists = original.exists;
    }

    @Override
    public String getPrimaryKey() {
        // The picture uri is the key, not groupContactUri, so pictures of the same group have
        // distinct keys once their uri is set; before that it is an empty string.
        return uri;
    }

    @Override
    public void setAttributes(JSONObject jo) {
        caption = jo.optString("caption", caption);
        // Booleans go through optBoolean, which keeps the current value when the key is absent or
        // not a boolean and also accepts the strings "true" and "false".
        favorite = jo.optBoolean("favorite", favorite);
        groupContactUri = jo.optString("groupContactUri", groupContactUri);
        isPictureCommentsUpdated = jo.optBoolean("isPictureCommentsUpdated", isPictureCommentsUpdated);
        isPictureUpdated = jo.optBoolean("isPictureUpdated", isPictureUpdated);
        lastCommentContactUri = jo.optString("lastCommentContactUri", lastCommentContactUri);
        lastCommentText = jo.optString("lastCommentText", lastCommentText);
        // The comment time is parsed from text. A JSON null or an empty string gives 0, and
        // "1699999999000" gives 1699999999000L. Non-numeric text throws NumberFormatException
        // before the path, timestamp and uri fields are read.
        if (jo.has("lastCommentTimestamp")) {
            String temp = jo.optString("lastCommentTimestamp", "");
            lastCommentTimestamp = temp.isEmpty() ? 0 : Long.parseLong(temp);
        }
        picturePathFullsize = jo.optString("picturePathFullsize", picturePathFullsize);
        picturePathThumbnail = jo.optString("picturePathThumbnail", picturePathThumbnail);
        // Parsed the same way as lastCommentTimestamp, but into the picture's own timestamp; a
        // failure here leaves uri unread.
        if (jo.has("timestamp")) {
            String temp = jo.optString("timestamp", "");
            timestamp = temp.isEmpty() ? 0 : Long.parseLong(temp);
        }
        uri = jo.optString("uri", uri);
    }

    @Override
    public JsonConstructable shallowCopy() {
        return new GroupPicture(this);
    }

    @Override
    public void setExists(Existence exists) {
        this.exists = exists;
    }

    /**
     * Read accessor for exists, which is also public and can be read directly.
     */
    public Existence getExists() {
        return this.exists;
    }

    /**
     * Combines the twelve data fields and the existence state with the multiplier 31. Changing any
     * public field alters the result, so a picture should not be modified while stored in a
     * hash-based collection.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((caption == null) ? 0 : caption.hashCode());
        result = prime * result + (favorite ? 1231 : 1237);
        result = prime * result + ((groupContactUri == null) ? 0 : groupContactUri.hashCode());
        result = prime * result + (isPictureCommentsUpdated ? 1231 : 1237);
        result = prime * result + (isPictureUpdated ? 1231 : 1237);
        result = prime * result + ((lastCommentContactUri == null) ? 0 : lastCommentContactUri.hashCode());
        result = prime * result + ((lastCommentText == null) ? 0 : lastCommentText.hashCode());
        // Casting the long to int keeps only the low 32 bits, so 4294967296L and 0L contribute the
        // same amount; equals still separates them.
        result = prime * result + (int) lastCommentTimestamp;
        result = prime * result + ((picturePathFullsize == null) ? 0 : picturePathFullsize.hashCode());
        result = prime * result + ((picturePathThumbnail == null) ? 0 : picturePathThumbnail.hashCode());
        result = prime * result + (int) timestamp;
        result = prime * result + ((uri == null) ? 0 : uri.hashCode());
        result = prime * result + ((exists != null) ? exists.hashCode() : 0);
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
        // String fields are compared null-safely, while booleans and longs are compared with !=,
        // in the same order as hashCode.
        GroupPicture other = (GroupPicture) obj;
        if (this.caption == null) {
            if (other.caption != null) {
                return false;
            }
        } else if (!this.caption.equals(other.caption)) {
            return false;
        }
        if (this.favorite != other.favorite) {
            return false;
        }
        if (this.groupContactUri == null) {
            if (other.groupContactUri != null) {
                return false;
            }
        } else if (!this.groupContactUri.equals(other.groupContactUri)) {
            return false;
        }
        if (this.isPictureCommentsUpdated != other.isPictureCommentsUpdated) {
            return false;
        }
        if (this.isPictureUpdated != other.isPictureUpdated) {
            return false;
        }
        if (this.lastCommentContactUri == null) {
            if (other.lastCommentContactUri != null) {
                return false;
            }
        } else if (!this.lastCommentContactUri.equals(other.lastCommentContactUri)) {
            return false;
        }
        if (this.lastCommentText == null) {
            if (other.lastCommentText != null) {
                return false;
            }
        } else if (!this.lastCommentText.equals(other.lastCommentText)) {
            return false;
        }
        if (this.lastCommentTimestamp != other.lastCommentTimestamp) {
            return false;
        }
        if (this.picturePathFullsize == null) {
            if (other.picturePathFullsize != null) {
                return false;
            }
        } else if (!this.picturePathFullsize.equals(other.picturePathFullsize)) {
            return false;
        }
        if (this.picturePathThumbnail == null) {
            if (other.picturePathThumbnail != null) {
                return false;
            }
        } else if (!this.picturePathThumbnail.equals(other.picturePathThumbnail)) {
            return false;
        }
        if (this.timestamp != other.timestamp) {
            return false;
        }
        if (this.uri == null) {
            if (other.uri != null) {
                return false;
            }
        } else if (!this.uri.equals(other.uri)) {
            return false;
        }
        // Called on this.exists without a null guard, so both constructors' non-null state must be
        // kept for equals to work.
        if (!this.exists.equals(other.exists)) {
            return false;
        }
        return true;
    }

}
