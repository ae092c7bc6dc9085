/*
 * Holds one user record received as JSON and keeps it as public fields that callers read directly.
 * The no-argument constructor fills every field with an empty string, zero, false or an empty
 * list, and sets existence to MAYBE, so a fresh instance can be filled in by setAttributes.
 * setAttributes merges a JSONObject into the current values and leaves a field unchanged when its
 * key is absent, so repeated calls apply partial updates. shallowCopy goes through the copy
 * constructor, and equals and hashCode cover every field, including the existence state.
 */
package com.torrotia.bbmds;

import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The uri field is the primary key, so JsonConstructableUtil.getPrimaryKey can build a temporary
 * instance, apply a JSON object to it and return the uri.
 */
public class User implements JsonConstructable {

    public String avatarHash;

    public boolean blockRecentUpdates;

    public String currentStatus;

    /**
     * Parsed from a string-valued JSON attribute in setAttributes; 0 both by default and when the
     * attribute is an empty string.
     */
    public long dateOfBirth;

    public String displayName;

    public String ecoid;

    public String emailAddress;

    public String gender;

    /**
     * Starts as the shared immutable Collections.emptyList(), so adding to it before setAttributes
     * supplies the key throws UnsupportedOperationException.
     */
    public List<String> installedApps;

    public String location;

    public double maxVcardSize;

    public String nickname;

    public String nowPlayingMessage;

    public String personalMessage;

    /**
     * Parsed the same way as dateOfBirth, from a string attribute where an empty string means 0.
     */
    public long personalMessageTimestamp;

    public String personalMessageTpaUri;

    public String pin;

    /**
     * Like installedApps, it is immutable until setAttributes replaces it with a fresh ArrayList.
     */
    public List<String> pins;

    public boolean showBusy;

    public boolean showLocationTimezone;

    public String systemNotifications;

    public String timezone;

    public String uri;

    /**
     * Whether the user entity exists; {@link Existence#MAYBE} until it is known.
     */
    public Existence exists;

    /**
     * Create a new User object.
     */
    public User() {
        // Non-null defaults mean a fresh instance never takes the null branches in equals and
        // hashCode.
        this.avatarHash = "";
        this.blockRecentUpdates = false;
        this.currentStatus = "";
        this.dateOfBirth = 0;
        this.displayName = "";
        this.ecoid = "";
        this.emailAddress = "";
        this.gender = "";
        // Collections.emptyList() equals any other empty list, so a fresh instance still equals
        // one whose list was set from an empty JSON array.
        this.installedApps = Collections.emptyList();
        this.location = "";
        this.maxVcardSize = 0;
        this.nickname = "";
        this.nowPlayingMessage = "";
        this.personalMessage = "";
        this.personalMessageTimestamp = 0;
        this.personalMessageTpaUri = "";
        this.pin = "";
        this.pins = Collections.emptyList();
        this.showBusy = false;
        this.showLocationTimezone = false;
        this.systemNotifications = "";
        this.timezone = "";
        this.uri = "";
        this.exists = Existence.MAYBE;
    }

    /**
     * Create a new User (copy constructor)
     * @param toCopy object to copy values from
     */
    public User(User toCopy) {
        // Strings and the Existence value are copied by reference; this only matters for the two
        // list fields.
        this.avatarHash = toCopy.avatarHash;
        this.blockRecentUpdates = toCopy.blockRecentUpdates;
        this.currentStatus = toCopy.currentStatus;
        this.dateOfBirth = toCopy.dateOfBirth;
        this.displayName = toCopy.displayName;
        this.ecoid = toCopy.ecoid;
        this.emailAddress = toCopy.emailAddress;
        this.gender = toCopy.gender;
        // The copy shares the same list object, so adding an element through either instance shows
        // in both until setAttributes gives one of them a new list.
        this.installedApps = toCopy.installedApps;
        this.location = toCopy.location;
        this.maxVcardSize = toCopy.maxVcardSize;
        this.nickname = toCopy.nickname;
        this.nowPlayingMessage = toCopy.nowPlayingMessage;
        this.personalMessage = toCopy.personalMessage;
        this.personalMessageTimestamp = toCopy.personalMessageTimestamp;
        this.personalMessageTpaUri = toCopy.personalMessageTpaUri;
        this.pin = toCopy.pin;
        this.pins = toCopy.pins;
        this.showBusy = toCopy.showBusy;
        this.showLocationTimezone = toCopy.showLocationTimezone;
        this.systemNotifications = toCopy.systemNotifications;
        this.timezone = toCopy.timezone;
        this.uri = toCopy.uri;
        this.exists = toCopy.exists;
    }

    @Override
    public String getPrimaryKey() {
        // Empty string until setAttributes receives a "uri" key.
        return uri;
    }

    @Override
    public void setAttributes(JSONObject data) {
        // Passing the current value as the fallback to optString is what keeps a field unchanged
        // when its key is missing.
        this.avatarHash = data.optString("avatarHash", this.avatarHash);
        this.blockRecentUpdates = data.optBoolean("blockRecentUpdates",
                this.blockRecentUpdates);
        this.currentStatus = data.optString("currentStatus", this.currentStatus);
        // Long values are read as strings; an empty string means 0.
        if (data.has("dateOfBirth")) {
            // A numeric JSON value is turned into its string form by optString and then parsed, so
            // 12345 and "12345" both give 12345; a non-numeric string such as "abc" makes
            // Long.parseLong throw NumberFormatException partway through, leaving earlier fields
            // already updated.
            String temp = data.optString("dateOfBirth", "");
            this.dateOfBirth = temp.isEmpty() ? 0 : Long.parseLong(temp);
        }
        this.displayName = data.optString("displayName", this.displayName);
        this.ecoid = data.optString("ecoid", this.ecoid);
        this.emailAddress = data.optString("emailAddress", this.emailAddress);
        this.gender = data.optString("gender", this.gender);
        // When the key is present, the list is reset even if the value is not an array;
        // optJSONArray then returns null, and for example "installedApps": "x" leaves an empty
        // list.
        if (data.has("installedApps")) {
            this.installedApps = Lists.newArrayList();
            JSONArray temp = data.optJSONArray("installedApps");
            if (temp != null) {
                for (int i = 0; i < temp.length(); i++) {
                    // optString(i) converts non-string elements to their string form.
                    this.installedApps.add(temp.optString(i));
                }
            }
        }
        this.location = data.optString("location", this.location);
        // Unlike the long fields, this reads a JSON number directly with optDouble.
        this.maxVcardSize = data.optDouble("maxVcardSize", this.maxVcardSize);
        this.nickname = data.optString("nickname", this.nickname);
        this.nowPlayingMessage = data.optString("nowPlayingMessage", this.nowPlayingMessage);
        this.personalMessage = data.optString("personalMessage", this.personalMessage);
        // Long values are read as strings; an empty string means 0.
        if (data.has("personalMessageTimestamp")) {
            String temp = data.optString("personalMessageTimestamp", "");
            // An empty string gives 0, which differs from an absent key, where the previous
            // timestamp is kept.
            this.personalMessageTimestamp = temp.isEmpty() ? 0 : Long.parseLong(temp);
        }
        this.personalMessageTpaUri = data.optString("personalMessageTpaUri",
                this.personalMessageTpaUri);
        this.pin = data.optString("pin", this.pin);
        // Same reset-then-fill steps as installedApps.
        if (data.has("pins")) {
            this.pins = Lists.newArrayList();
            JSONArray temp = data.optJSONArray("pins");
            if (temp != null) {
                for (int i = 0; i < temp.length(); i++) {
                    this.pins.add(temp.optString(i));
                }
            }
        }
        this.showBusy = data.optBoolean("showBusy", this.showBusy);
        this.showLocationTimezone = data.optBoolean("showLocationTimezone",
                this.showLocationTimezone);
        this.systemNotifications = data.optString("systemNotifications", this.systemNotifications);
        this.timezone = data.optString("timezone", this.timezone);
        // Sets the primary key returned by getPrimaryKey.
        this.uri = data.optString("uri", this.uri);
    }

    @Override
    public JsonConstructable shallowCopy() {
        // Both instances share the list objects; see the copy constructor.
        return new User(this);
    }

    @Override
    public void setExists(Existence exists) {
        // Changes the result of equals and hashCode, since both include exists.
        this.exists = exists;
    }

    @Override
    public int hashCode() {
        // Combines the fields in the same order that equals compares them, multiplying by 31 at
        // each step; booleans contribute 1231 or 1237.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((avatarHash == null) ? 0 : avatarHash.hashCode());
        result = prime * result + (blockRecentUpdates ? 1231 : 1237);
        result = prime * result + ((currentStatus == null) ? 0 : currentStatus.hashCode());
        // The cast keeps only the low 32 bits, so for example 4294967296 hashes like 0; this still
        // agrees with equals, because equal values always cast alike.
        result = prime * result + (int) dateOfBirth;
        result = prime * result + ((displayName == null) ? 0 : displayName.hashCode());
        result = prime * result + ((ecoid == null) ? 0 : ecoid.hashCode());
        result = prime * result + ((emailAddress == null) ? 0 : emailAddress.hashCode());
        result = prime * result + ((gender == null) ? 0 : gender.hashCode());
        result = prime * result + ((installedApps == null) ? 0 : installedApps.hashCode());
        result = prime * result + ((location == null) ? 0 : location.hashCode());
        // The cast drops the fraction, so 1.5 and 1.9 both contribute 1, which is consistent with
        // equals but causes collisions.
        result = prime * result + (int) maxVcardSize;
        result = prime * result + ((nickname == null) ? 0 : nickname.hashCode());
        result = prime * result + ((nowPlayingMessage == null) ? 0 : nowPlayingMessage.hashCode());
        result = prime * result + ((personalMessage == null) ? 0 : personalMessage.hashCode());
        result = prime * result + (int) personalMessageTimestamp;
        result = prime * result
                + ((personalMessageTpaUri == null) ? 0 : personalMessageTpaUri.hashCode());
        result = prime * result + ((pin == null) ? 0 : pin.hashCode());
        result = prime * result + ((pins == null) ? 0 : pins.hashCode());
        result = prime * result + (showBusy ? 1231 : 1237);
        result = prime * result + (showLocationTimezone ? 1231 : 1237);
        result = prime * result
                + ((systemNotifications == null) ? 0 : systemNotifications.hashCode());
        result = prime * result + ((timezone == null) ? 0 : timezone.hashCode());
        result = prime * result + ((uri == null) ? 0 : uri.hashCode());
        // Two users with identical data but different existence states usually hash differently
        // and are never equal.
        result = prime * result + ((exists != null) ? exists.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // The same instance is equal to itself before any field is checked.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // An exact class match means an instance of a subclass is never equal to a plain User.
        if (getClass() != obj.getClass()) {
            return false;
        }
        User other = (User) obj;
        // Each reference field follows this pattern: two nulls match, a null and a non-null value
        // do not, and otherwise String.equals decides.
        if (avatarHash == null) {
            if (other.avatarHash != null) {
                return false;
            }
        } else if (!avatarHash.equals(other.avatarHash)) {
            return false;
        }
        if (blockRecentUpdates != other.blockRecentUpdates) {
            return false;
        }
        if (currentStatus == null) {
            if (other.currentStatus != null) {
                return false;
            }
        } else if (!currentStatus.equals(other.currentStatus)) {
            return false;
        }
        if (dateOfBirth != other.dateOfBirth) {
            return false;
        }
        if (displayName == null) {
            if (other.displayName != null) {
                return false;
            }
        } else if (!displayName.equals(other.displayName)) {
            return false;
        }
        if (ecoid == null) {
            if (other.ecoid != null) {
                return false;
            }
        } else if (!ecoid.equals(other.ecoid)) {
            return false;
        }
        if (emailAddress == null) {
            if (other.emailAddress != null) {
                return false;
            }
        } else if (!emailAddress.equals(other.emailAddress)) {
            return false;
        }
        if (gender == null) {
            if (other.gender != null) {
                return false;
            }
        } else if (!gender.equals(other.gender)) {
            return false;
        }
        // List.equals compares elements in order, so ["a","b"] and ["b","a"] differ, and an
        // ArrayList and an immutable list with the same elements are equal.
        if (installedApps == null) {
            if (other.installedApps != null) {
                return false;
            }
        } else if (!installedApps.equals(other.installedApps)) {
            return false;
        }
        if (location == null) {
            if (other.location != null) {
                return false;
            }
        } else if (!location.equals(other.location)) {
            return false;
        }
        // Compared with != rather than a tolerance, so 1.0 and 1.0000001 are not equal.
        if (maxVcardSize != other.maxVcardSize) {
            return false;
        }
        if (nickname == null) {
            if (other.nickname != null) {
                return false;
            }
        } else if (!nickname.equals(other.nickname)) {
            return false;
        }
        if (nowPlayingMessage == null) {
            if (other.nowPlayingMessage != null) {
                return false;
            }
        } else if (!nowPlayingMessage.equals(other.nowPlayingMessage)) {
            return false;
        }
        if (personalMessage == null) {
            if (other.personalMessage != null) {
                return false;
            }
        } else if (!personalMessage.equals(other.personalMessage)) {
            return false;
        }
        if (personalMessageTimestamp != other.personalMessageTimestamp) {
            return false;
        }
        if (personalMessageTpaUri == null) {
            if (other.personalMessageTpaUri != null) {
                return false;
            }
        } else if (!personalMessageTpaUri.equals(other.personalMessageTpaUri)) {
            return false;
        }
        if (pin == null) {
            if (other.pin != null) {
                return false;
            }
        } else if (!pin.equals(other.pin)) {
            return false;
        }
        if (pins == null) {
            if (other.pins != null) {
                return false;
            }
        } else if (!pins.equals(other.pins)) {
            return false;
        }
        if (showBusy != other.showBusy) {
            return false;
        }
        if (showLocationTimezone != other.showLocationTimezone) {
            return false;
        }
        if (systemNotifications == null) {
            if (other.systemNotifications != null) {
                return false;
            }
        } else if (!systemNotifications.equals(other.systemNotifications)) {
            return false;
        }
        if (timezone == null) {
            if (other.timezone != null) {
                return false;
            }
        } else if (!timezone.equals(other.timezone)) {
            return false;
        }
        if (uri == null) {
            if (other.uri != null) {
                return false;
            }
        } else if (!uri.equals(other.uri)) {
            return false;
        }
        // Existence takes part in equality, so a copy whose state has been changed by setExists no
        // longer equals the original.
        if ((exists == null) ? (other.exists != null) : !exists.equals(other.exists)) {
            return false;
        }
        return true;
    }
}
