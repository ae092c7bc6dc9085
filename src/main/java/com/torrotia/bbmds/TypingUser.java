/*
 * Records which user is typing in which conversation, filled from JSON and keyed by the pair of
 * uris. Besides the public field, getExists returns the existence state.
 */
package com.torrotia.bbmds;

import com.google.common.base.Objects;
import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;

import org.json.JSONObject;

/**
 * A remote user typing in a conversation; keyed by userUri and conversationUri.
 */
public class TypingUser implements JsonConstructable {

    public String conversationUri = "";
    public String userUri = "";
    public Existence exists = Existence.MAYBE;

    public TypingUser() {
    }

    // Make a shallow copy (without any associated entities) with
    // the same values.
    public TypingUser(TypingUser toCopy) {
        this.conversationUri = toCopy.conversationUri;
        this.userUri = toCopy.userUri;
        this.exists = toCopy.exists;
    }

    @Override
    public String getPrimaryKey() {
        // The key puts userUri first, then conversationUri: user "u1" typing in "c9" gives
        // "u1|c9", so one user typing in two conversations yields two records.
        return userUri + "|" + conversationUri;
    }

    @Override
    public void setAttributes(JSONObject json) {
        // Missing keys keep current values, so a JSON update naming only the conversation leaves
        // userUri as it was.
        conversationUri = json.optString("conversationUri", conversationUri);
        userUri = json.optString("userUri", userUri);
    }

    @Override
    public JsonConstructable shallowCopy() {
        return new TypingUser(this);
    }

    @Override
    public void setExists(Existence exists) {
        this.exists = exists;
    }

    public Existence getExists() {
        return exists;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal instances always share a
        // hash.
        return Objects.hashCode(conversationUri, userUri, exists);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TypingUser other = (TypingUser) obj;
        return Objects.equal(conversationUri, other.conversationUri)
                && Objects.equal(userUri, other.userUri)
                && Objects.equal(exists, other.exists);
    }
}
