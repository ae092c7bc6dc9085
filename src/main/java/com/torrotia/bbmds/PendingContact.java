/*
 * Holds one pending contact request keyed by its string id, merged from JSON, with an existence
 * that starts as MAYBE. Its numeric fields are read in two ways: categoryId goes through a double,
 * and timestamp through string parsing. equals and hashCode include every field, existence too.
 */
package com.torrotia.bbmds;

import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;

import org.json.JSONObject;

public class PendingContact implements JsonConstructable {

    public long categoryId = 0;
    public String greeting = "";
    public String id = "";
    public boolean incoming = false;
    public boolean read = false;
    public String securityQuestion = "";
    public String status = "";
    public long timestamp = 0;
    public String userUri = "";
    public Existence exists = Existence.MAYBE;

    public PendingContact() {
    }

    // Make a shallow copy (without any associated entities) with
    // the same values.
    public PendingContact(PendingContact toCopy) {
        this.categoryId = toCopy.categoryId;
        this.greeting = toCopy.greeting;
        this.id = toCopy.id;
        this.incoming = toCopy.incoming;
        this.read = toCopy.read;
        this.securityQuestion = toCopy.securityQuestion;
        this.status = toCopy.status;
        this.timestamp = toCopy.timestamp;
        this.userUri = toCopy.userUri;

        this.exists = toCopy.exists;
    }

    @Override
    public String getPrimaryKey() {
        // The key is the id alone, so it is an empty string until setAttributes supplies an "id".
        return id;
    }

    @Override
    public void setAttributes(JSONObject json) {
        // The has check keeps the old category when the key is absent; without it, optDouble's 0.0
        // fallback would reset it. A present value is read as a double and truncated: 3.9 becomes
        // 3, the text "5" becomes 5, and a value that cannot be read as a number becomes 0.
        if (json.has("categoryId")) {
            categoryId = (long) json.optDouble("categoryId", 0.0D);
        }
        greeting = json.optString("greeting", greeting);
        id = json.optString("id", id);
        incoming = json.optBoolean("incoming", incoming);
        // incoming and read keep their current values unless the key holds a boolean or the text
        // "true" or "false".
        read = json.optBoolean("read", read);
        securityQuestion = json.optString("securityQuestion", securityQuestion);
        status = json.optString("status", status);
        // timestamp is parsed as text instead. An empty string gives 0, and text that is not a
        // whole number makes Long.parseLong throw, so a value such as 12.5 fails here even though
        // categoryId would accept it.
        if (json.has("timestamp")) {
            String timestampString = json.optString("timestamp", "");
            timestamp = (timestampString.isEmpty() ? 0L : Long.parseLong(timestampString));
        }
        userUri = json.optString("userUri", userUri);
    }

    @Override
    public JsonConstructable shallowCopy() {
        return new PendingContact(this);
    }

    @Override
    public void setExists(Existence exists) {
        this.exists = exists;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Both long fields are cast to int for hashing, which drops their high 32 bits; equals
        // still compares them in full.
        result = prime * result + (int) categoryId;
        result = prime * result + ((greeting == null) ? 0 : greeting.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + (incoming ? 1231 : 1237);
        result = prime * result + (read ? 1231 : 1237);
        result = prime * result + ((securityQuestion == null) ? 0 : securityQuestion.hashCode());
        result = prime * result + ((status == null) ? 0 : status.hashCode());
        result = prime * result + (int) timestamp;
        result = prime * result + ((userUri == null) ? 0 : userUri.hashCode());
        result = prime * result + ((exists == null) ? 0 : exists.hashCode());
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
        PendingContact other = (PendingContact) obj;
        if (categoryId != other.categoryId) {
            return false;
        }
        if (greeting == null) {
            if (other.greeting != null) {
                return false;
            }
        } else if (!greeting.equals(other.greeting)) {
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
        if (read != other.read) {
            return false;
        }
        if (securityQuestion == null) {
            if (other.securityQuestion != null) {
                return false;
            }
        } else if (!securityQuestion.equals(other.securityQuestion)) {
            return false;
        }
        if (status == null) {
            if (other.status != null) {
                return false;
            }
        } else if (!status.equals(other.status)) {
            return false;
        }
        if (timestamp != other.timestamp) {
            return false;
        }
        if (userUri == null) {
            if (other.userUri != null) {
                return false;
            }
        } else if (!userUri.equals(other.userUri)) {
            return false;
        }
        // Existence is part of equality, so the same request in different existence states
        // compares unequal.
        if (!exists.equals(other.exists)) {
            return false;
        }
        return true;
    }

}
