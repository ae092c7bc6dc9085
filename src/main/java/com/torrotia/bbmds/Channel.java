/*
 * Holds one channel's attributes as public fields that are filled from JSON objects and compared
 * by value. A new instance starts with empty strings, zero ids, fixed boolean defaults and an
 * existence of MAYBE. setAttributes then overlays whatever keys an incoming JSONObject carries and
 * leaves every other field as it was, so several partial JSON objects can be applied in turn. The
 * copy constructor, which shallowCopy uses, duplicates field values but shares the location object
 * and the officeHours list with its source. getPrimaryKey reports uri as the key, while equals and
 * hashCode cover every field including exists, so two channels with the same data but different
 * existence states are unequal.
 */
package com.torrotia.bbmds;

import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;
import com.torrotia.util.JSONUtil;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are public and non-final, so callers read and write them directly; each initial value
 * below is what a field keeps until setAttributes sees its key.
 */
public class Channel implements JsonConstructable {
    public String additionalInfo = "";
    /**
     * Unlike most flags, badge starts as true and only a "badge" key in the JSON turns it off;
     * officeHoursAlwaysAvailable follows the same pattern.
     */
    public boolean badge = true;
    /**
     * Filled in setAttributes by parsing the JSON value's text as a long; it is 0 both by default
     * and when the JSON gives an empty string.
     */
    public long categoryId = 0;
    public boolean chatEnabled = false;
    public boolean commentsEnabled = false;
    public String contactEmailAddress = "";
    public String creationTime = "";
    public String customStatus = "";
    public String defaultInvitationMessage = "";
    public String description = "";
    public String displayName = "";
    public boolean flagged = false;
    public boolean hasNewPost = false;
    public boolean hideUpdate = false;
    public String imagePath = "";
    public boolean isFavourite = false;
    public boolean isNewPushedChannel = false;
    public boolean isOwner = false;
    public boolean isPrivate = false;
    public boolean isRestricted = false;
    public boolean isSubscriber = false;
    public String lastModificationTime = "";
    /**
     * Starts as an empty object rather than null, so hashCode and equals take their JSONUtil
     * branches rather than their null branches.
     */
    public JSONObject location = new JSONObject();
    public boolean moderationOn = false;
    public String mostRecentError = "";
    /**
     * The default empty list is immutable, so elements can only be added after setAttributes has
     * replaced it with a fresh ArrayList.
     */
    public List<JSONObject> officeHours = Collections.emptyList();
    public boolean officeHoursAlwaysAvailable = true;
    public String officeHoursTimezone = "";
    public String ownerUri = "";
    public String phoneNumber = "";
    public String pin = "";
    /**
     * Parsed the same way as categoryId, with an empty JSON string giving 0.
     */
    public long privateChannelLimit = 0;
    public boolean searchable = false;
    public boolean showMap = false;
    public String status = "";
    public long subCategoryId = 0;
    public String uri = "";
    public String webAddress = "";
    public String welcomeMessage = "";

    /**
     * Starts at MAYBE and changes only through setExists or the copy constructor; it is never read
     * from JSON, yet it takes part in equals and hashCode.
     */
    public Existence exists = Existence.MAYBE;

    /**
     * Leaves every field at its declared default.
     */
    public Channel() { }

    /**
     * Copies each field by assignment, so strings and primitives are independent afterwards, but
     * location and officeHours refer to the same JSONObject and List as channelToCopy; mutating
     * either through one channel shows in the other. Passing null throws NullPointerException on
     * the first field read.
     */
    public Channel(final Channel channelToCopy) {
        this.additionalInfo = channelToCopy.additionalInfo;
        this.badge = channelToCopy.badge;
        this.categoryId = channelToCopy.categoryId;
        this.chatEnabled = channelToCopy.chatEnabled;
        this.commentsEnabled = channelToCopy.commentsEnabled;
        this.contactEmailAddress = channelToCopy.contactEmailAddress;
        this.creationTime = channelToCopy.creationTime;
        this.customStatus = channelToCopy.customStatus;
        this.defaultInvitationMessage = channelToCopy.defaultInvitationMessage;
        this.description = channelToCopy.description;
        this.displayName = channelToCopy.displayName;
        this.flagged = channelToCopy.flagged;
        this.hasNewPost = channelToCopy.hasNewPost;
        this.hideUpdate = channelToCopy.hideUpdate;
        this.imagePath = channelToCopy.imagePath;
        this.isFavourite = channelToCopy.isFavourite;
        this.isNewPushedChannel = channelToCopy.isNewPushedChannel;
        this.isOwner = channelToCopy.isOwner;
        this.isPrivate = channelToCopy.isPrivate;
        this.isRestricted = channelToCopy.isRestricted;
        this.isSubscriber = channelToCopy.isSubscriber;
        this.lastModificationTime = channelToCopy.lastModificationTime;
        this.location = channelToCopy.location;
        this.moderationOn = channelToCopy.moderationOn;
        this.mostRecentError = channelToCopy.mostRecentError;
        this.officeHours = channelToCopy.officeHours;
        this.officeHoursAlwaysAvailable = channelToCopy.officeHoursAlwaysAvailable;
        this.officeHoursTimezone = channelToCopy.officeHoursTimezone;
        this.ownerUri = channelToCopy.ownerUri;
        this.phoneNumber = channelToCopy.phoneNumber;
        this.pin = channelToCopy.pin;
        this.privateChannelLimit = channelToCopy.privateChannelLimit;
        this.searchable = channelToCopy.searchable;
        this.showMap = channelToCopy.showMap;
        this.status = channelToCopy.status;
        this.subCategoryId = channelToCopy.subCategoryId;
        this.uri = channelToCopy.uri;
        this.webAddress = channelToCopy.webAddress;
        this.welcomeMessage = channelToCopy.welcomeMessage;
        this.exists = channelToCopy.exists;
    }

    /**
     * Uses uri as the key, so two channels with the same uri share a key even when equals says
     * they differ.
     */
    @Override
    public String getPrimaryKey() { return uri; }

    /**
     * Overlays obj onto the current state: for most fields the existing value is passed as the
     * fallback to optString or optBoolean, so an absent key keeps it. Calling this again with
     * another object updates only the keys that object carries.
     */
    @Override
    public void setAttributes(final JSONObject obj) {
        this.additionalInfo = obj.optString("additionalInfo", this.additionalInfo);
        this.badge = obj.optBoolean("badge", this.badge);
        // The id is read through optString so that both a JSON number and a numeric string become
        // text for Long.parseLong. For example, 42 and "42" both give 42 and "" gives 0. A value
        // such as "abc" throws NumberFormatException, and then the fields before this point have
        // already been updated while those after it have not.
        if (obj.has("categoryId")) {
            final String category = obj.optString("categoryId", "");
            this.categoryId = category.isEmpty() ? 0 : Long.parseLong(category);
        }
        this.chatEnabled = obj.optBoolean("chatEnabled", this.chatEnabled);
        this.commentsEnabled = obj.optBoolean("commentsEnabled", this.commentsEnabled);
        this.contactEmailAddress = obj.optString("contactEmailAddress", this.contactEmailAddress);
        this.creationTime = obj.optString("creationTime", this.creationTime);
        this.customStatus = obj.optString("customStatus", this.customStatus);
        this.defaultInvitationMessage = obj.optString("defaultInvitationMessage", this.defaultInvitationMessage);
        this.description = obj.optString("description", this.description);
        this.displayName = obj.optString("displayName", this.displayName);
        this.flagged = obj.optBoolean("flagged", this.flagged);
        this.hasNewPost = obj.optBoolean("hasNewPost", this.hasNewPost);
        this.hideUpdate = obj.optBoolean("hideUpdate", this.hideUpdate);
        this.imagePath = obj.optString("imagePath", this.imagePath);
        this.isFavourite = obj.optBoolean("isFavourite", this.isFavourite);
        this.isNewPushedChannel = obj.optBoolean("isNewPushedChannel", this.isNewPushedChannel);
        this.isOwner = obj.optBoolean("isOwner", this.isOwner);
        this.isPrivate = obj.optBoolean("isPrivate", this.isPrivate);
        this.isRestricted = obj.optBoolean("isRestricted", this.isRestricted);
        this.isSubscriber = obj.optBoolean("isSubscriber", this.isSubscriber);
        this.lastModificationTime = obj.optString("lastModificationTime", this.lastModificationTime);
        // optJSONObject yields null when the key is missing or not an object; that value and the
        // current location go to JSONUtil.merge, and whatever it returns becomes the new location.
        this.location = JSONUtil.merge(obj.optJSONObject("location"), this.location);
        this.moderationOn = obj.optBoolean("moderationOn", this.moderationOn);
        this.mostRecentError = obj.optString("mostRecentError", this.mostRecentError);
        // Any officeHours key resets the list, even one whose value is not an array: optJSONArray
        // then returns null and the list stays empty. Without the key, the previous list, possibly
        // shared with a copy, is kept.
        if (obj.has("officeHours")) {
            this.officeHours = Lists.newArrayList();
            final JSONArray hours = obj.optJSONArray("officeHours");
            if (hours != null) {
                for (int i = 0; i < hours.length(); i++) {
                    // optJSONObject returns null for an element that is not an object, so such
                    // entries appear as null; for example, [{...}, 5] gives a two-element list
                    // whose second item is null.
                    this.officeHours.add(hours.optJSONObject(i));
                }
            }
        }
        this.officeHoursAlwaysAvailable = obj.optBoolean("officeHoursAlwaysAvailable", this.officeHoursAlwaysAvailable);
        this.officeHoursTimezone = obj.optString("officeHoursTimezone", this.officeHoursTimezone);
        this.ownerUri = obj.optString("ownerUri", this.ownerUri);
        this.phoneNumber = obj.optString("phoneNumber", this.phoneNumber);
        this.pin = obj.optString("pin", this.pin);
        // Same parse rule as categoryId: an empty string gives 0, and non-numeric text throws
        // partway through the update.
        if (obj.has("privateChannelLimit")) {
            final String limit = obj.optString("privateChannelLimit", "");
            this.privateChannelLimit = limit.isEmpty() ? 0 : Long.parseLong(limit);
        }
        this.searchable = obj.optBoolean("searchable", this.searchable);
        this.showMap = obj.optBoolean("showMap", this.showMap);
        this.status = obj.optString("status", this.status);
        // Same parse rule again; the local name is reused from the categoryId block.
        if (obj.has("subCategoryId")) {
            final String category = obj.optString("subCategoryId", "");
            this.subCategoryId = category.isEmpty() ? 0 : Long.parseLong(category);
        }
        // Because uri is the primary key, an object that carries a different uri changes the key
        // this channel reports.
        this.uri = obj.optString("uri", this.uri);
        this.webAddress = obj.optString("webAddress", this.webAddress);
        this.welcomeMessage = obj.optString("welcomeMessage", this.welcomeMessage);
    }

    /**
     * Delegates to the copy constructor, so the result shares location and officeHours with this
     * channel.
     */
    @Override
    public JsonConstructable shallowCopy() { return new Channel(this); }

    @Override
    public void setExists(final Existence exists) { this.exists = exists; }

    /**
     * Folds each field in declaration order into a running total multiplied by 31, using the same
     * fields that equals compares, so equal channels hash alike. Booleans add 1231 or 1237, the
     * values Boolean.hashCode uses, and null references add 0.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.additionalInfo == null) ? 0 : this.additionalInfo.hashCode());
        result = prime * result + (this.badge ? 1231 : 1237);
        // The cast keeps only the long's low 32 bits: a categoryId of 4294967297 (2^32 + 1) adds
        // 1, the same as an id of 1. Such a collision is allowed because equals still compares the
        // full long.
        result = prime * result + (int) this.categoryId;
        result = prime * result + (this.chatEnabled ? 1231 : 1237);
        result = prime * result + (this.commentsEnabled ? 1231 : 1237);
        result = prime * result + ((this.contactEmailAddress == null) ? 0 : this.contactEmailAddress.hashCode());
        result = prime * result + ((this.creationTime == null) ? 0 : this.creationTime.hashCode());
        result = prime * result + ((this.customStatus == null) ? 0 : this.customStatus.hashCode());
        result = prime * result + ((this.defaultInvitationMessage == null) ? 0 : this.defaultInvitationMessage.hashCode());
        result = prime * result + ((this.description == null) ? 0 : this.description.hashCode());
        result = prime * result + ((this.displayName == null) ? 0 : this.displayName.hashCode());
        result = prime * result + (this.flagged ? 1231 : 1237);
        result = prime * result + (this.hasNewPost ? 1231 : 1237);
        result = prime * result + (this.hideUpdate ? 1231 : 1237);
        result = prime * result + ((this.imagePath == null) ? 0 : this.imagePath.hashCode());
        result = prime * result + (this.isFavourite ? 1231 : 1237);
        result = prime * result + (this.isNewPushedChannel ? 1231 : 1237);
        result = prime * result + (this.isOwner ? 1231 : 1237);
        result = prime * result + (this.isPrivate ? 1231 : 1237);
        result = prime * result + (this.isRestricted ? 1231 : 1237);
        result = prime * result + (this.isSubscriber ? 1231 : 1237);
        result = prime * result + ((this.lastModificationTime == null) ? 0 : this.lastModificationTime.hashCode());
        // Hashed with JSONUtil.hashCode to pair with the JSONUtil.isEqual comparison in equals.
        result = prime * result + ((this.location == null) ? 0 : JSONUtil.hashCode(this.location));
        result = prime * result + (this.moderationOn ? 1231 : 1237);
        result = prime * result + ((this.mostRecentError == null) ? 0 : this.mostRecentError.hashCode());
        result = prime * result + ((this.officeHours == null) ? 0 : this.officeHours.hashCode());
        result = prime * result + (this.officeHoursAlwaysAvailable ? 1231 : 1237);
        result = prime * result + ((this.officeHoursTimezone == null) ? 0 : this.officeHoursTimezone.hashCode());
        result = prime * result + ((this.ownerUri == null) ? 0 : this.ownerUri.hashCode());
        result = prime * result + ((this.phoneNumber == null) ? 0 : this.phoneNumber.hashCode());
        result = prime * result + ((this.pin == null) ? 0 : this.pin.hashCode());
        // The same 32-bit truncation applies to privateChannelLimit and subCategoryId.
        result = prime * result + (int) this.privateChannelLimit;
        result = prime * result + (this.searchable ? 1231 : 1237);
        result = prime * result + (this.showMap ? 1231 : 1237);
        result = prime * result + ((this.status == null) ? 0 : this.status.hashCode());
        result = prime * result + (int) this.subCategoryId;
        result = prime * result + ((this.uri == null) ? 0 : this.uri.hashCode());
        result = prime * result + ((this.webAddress == null) ? 0 : this.webAddress.hashCode());
        result = prime * result + ((this.welcomeMessage == null) ? 0 : this.welcomeMessage.hashCode());
        result = prime * result + ((this.exists != null) ? this.exists.hashCode() : 0);
        return result;
    }

    /**
     * Compares field by field in the same order as hashCode and returns false at the first
     * mismatch. The getClass check means an instance of a subclass never equals a Channel, even
     * with identical fields.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (this.getClass() != obj.getClass()) {
            return false;
        }

        final Channel other = (Channel) obj;
        // Every reference field follows this rule: two nulls match, a null matches nothing else,
        // and otherwise the field's own equals decides.
        if (this.additionalInfo == null) {
            if (other.additionalInfo != null) {
                return false;
            }
        } else if (!this.additionalInfo.equals(other.additionalInfo)) {
            return false;
        }

        if (this.badge != other.badge) {
            return false;
        }

        if (this.categoryId != other.categoryId) {
            return false;
        }

        if (this.chatEnabled != other.chatEnabled) {
            return false;
        }

        if (this.commentsEnabled != other.commentsEnabled) {
            return false;
        }

        if (this.contactEmailAddress == null) {
            if (other.contactEmailAddress != null) {
                return false;
            }
        } else if (!this.contactEmailAddress.equals(other.contactEmailAddress)) {
            return false;
        }

        if (this.creationTime == null) {
            if (other.creationTime != null) {
                return false;
            }
        } else if (!this.creationTime.equals(other.creationTime)) {
            return false;
        }

        if (this.customStatus == null) {
            if (other.customStatus != null) {
                return false;
            }
        } else if (!this.customStatus.equals(other.customStatus)) {
            return false;
        }

        if (this.defaultInvitationMessage == null) {
            if (other.defaultInvitationMessage != null) {
                return false;
            }
        } else if (!this.defaultInvitationMessage.equals(other.defaultInvitationMessage)) {
            return false;
        }

        if (this.description == null) {
            if (other.description != null) {
                return false;
            }
        } else if (!this.description.equals(other.description)) {
            return false;
        }

        if (this.displayName == null) {
            if (other.displayName != null) {
                return false;
            }
        } else if (!this.displayName.equals(other.displayName)) {
            return false;
        }

        if (this.flagged != other.flagged) {
            return false;
        }

        if (this.hasNewPost != other.hasNewPost) {
            return false;
        }

        if (this.hideUpdate != other.hideUpdate) {
            return false;
        }

        if (this.imagePath == null) {
            if (other.imagePath != null) {
                return false;
            }
        } else if (!this.imagePath.equals(other.imagePath)) {
            return false;
        }

        if (this.isFavourite != other.isFavourite) {
            return false;
        }

        if (this.isNewPushedChannel != other.isNewPushedChannel) {
            return false;
        }

        if (this.isOwner != other.isOwner) {
            return false;
        }

        if (this.isPrivate != other.isPrivate) {
            return false;
        }

        if (this.isRestricted != other.isRestricted) {
            return false;
        }

        if (this.isSubscriber != other.isSubscriber) {
            return false;
        }

        if (this.lastModificationTime == null) {
            if (other.lastModificationTime != null) {
                return false;
            }
        } else if (!this.lastModificationTime.equals(other.lastModificationTime)) {
            return false;
        }

        // Location is compared through JSONUtil.isEqual rather than through the JSONObject's own
        // equals.
        if (this.location == null) {
            if (other.location != null) {
                return false;
            }
        } else if (!JSONUtil.isEqual(this.location, other.location)) {
            return false;
        }

        if (this.moderationOn != other.moderationOn) {
            return false;
        }

        if (this.mostRecentError == null) {
            if (other.mostRecentError != null) {
                return false;
            }
        } else if (!this.mostRecentError.equals(other.mostRecentError)) {
            return false;
        }

        // List.equals pairs elements by position, so the same office hours in a different order
        // make the channels unequal.
        if (this.officeHours == null) {
            if (other.officeHours != null) {
                return false;
            }
        } else if (!this.officeHours.equals(other.officeHours)) {
            return false;
        }

        if (this.officeHoursAlwaysAvailable != other.officeHoursAlwaysAvailable) {
            return false;
        }

        if (this.officeHoursTimezone == null) {
            if (other.officeHoursTimezone != null) {
                return false;
            }
        } else if (!this.officeHoursTimezone.equals(other.officeHoursTimezone)) {
            return false;
        }

        if (this.ownerUri == null) {
            if (other.ownerUri != null) {
                return false;
            }
        } else if (!this.ownerUri.equals(other.ownerUri)) {
            return false;
        }

        if (this.phoneNumber == null) {
            if (other.phoneNumber != null) {
                return false;
            }
        } else if (!this.phoneNumber.equals(other.phoneNumber)) {
            return false;
        }

        if (this.pin == null) {
            if (other.pin != null) {
                return false;
            }
        } else if (!this.pin.equals(other.pin)) {
            return false;
        }

        if (this.privateChannelLimit != other.privateChannelLimit) {
            return false;
        }

        if (this.searchable != other.searchable) {
            return false;
        }

        if (this.showMap != other.showMap) {
            return false;
        }

        if (this.status == null) {
            if (other.status != null) {
                return false;
            }
        } else if (!this.status.equals(other.status)) {
            return false;
        }

        if (this.subCategoryId != other.subCategoryId) {
            return false;
        }

        if (this.uri == null) {
            if (other.uri != null) {
                return false;
            }
        } else if (!this.uri.equals(other.uri)) {
            return false;
        }

        if (this.webAddress == null) {
            if (other.webAddress != null) {
                return false;
            }
        } else if (!this.webAddress.equals(other.webAddress)) {
            return false;
        }

        if (this.welcomeMessage == null) {
            if (other.welcomeMessage != null) {
                return false;
            }
        } else if (!this.welcomeMessage.equals(other.welcomeMessage)) {
            return false;
        }

        // Existence is compared last, so a copy whose exists was later changed by setExists no
        // longer equals its original.
        return this.exists.equals(other.exists);
    }
}
