/*
 * Data holder for a conversation, identified by its uri and filled from JSON by setAttributes,
 * where each key falls back to the field's current value. Its fields hold text, two participant
 * lists, counters, a timestamp and flags. The copy constructor copies every field, the lists by
 * reference. equals and hashCode cover all twelve fields, exists included, so any change, even a
 * draft edit, makes two instances unequal.
 */
package com.torrotia.bbmds;

import com.google.common.base.Objects;
import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;
import com.torrotia.util.JSONUtil;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Conversation entity keyed by its uri. lastMessage is the id of the last message;
 * visible and numMessages carry the schema's defaults.
 */
public class Conversation implements JsonConstructable {

    public String conversationUri = "";
    public String draftMessage = "";
    public String externalId = "";
    /**
     * Starts as the shared empty list from Collections, which cannot be added to, so callers
     * needing a mutable list must assign a new one.
     */
    public List<String> initialParticipants = Collections.<String>emptyList();
    public boolean isConference = false;
    /**
     * A long, not a string, so it starts at 0 until a JSON update sets it.
     */
    public long lastMessage = 0L;
    public long messageTimestamp = 0L;
    public long numMessages = 0L;
    public String ownerUri = "";
    public List<String> participants = Collections.<String>emptyList();
    /**
     * The only flag that starts true, so a conversation counts as visible until the data says
     * otherwise.
     */
    public boolean visible = true;
    public Existence exists = Existence.MAYBE;

    public Conversation() {
    }

    // Make a shallow copy (without any associated entities) with
    // the same values.
    public Conversation(Conversation toCopy) {
        this.conversationUri = toCopy.conversationUri;
        this.draftMessage = toCopy.draftMessage;
        this.externalId = toCopy.externalId;
        // Only the reference is copied: the copy and toCopy hold the same list object.
        this.initialParticipants = toCopy.initialParticipants;
        this.isConference = toCopy.isConference;
        this.lastMessage = toCopy.lastMessage;
        this.messageTimestamp = toCopy.messageTimestamp;
        this.numMessages = toCopy.numMessages;
        this.ownerUri = toCopy.ownerUri;
        this.participants = toCopy.participants;
        this.visible = toCopy.visible;
        this.exists = toCopy.exists;
    }

    @Override
    public String getPrimaryKey() {
        return conversationUri;
    }

    @Override
    public void setAttributes(JSONObject json) {
        conversationUri = json.optString("conversationUri", conversationUri);
        draftMessage = json.optString("draftMessage", draftMessage);
        externalId = json.optString("externalId", externalId);
        // The current list is handed to JSONUtil as the fallback value, the same pattern as the
        // optString calls.
        initialParticipants = JSONUtil.optStringList(json, "initialParticipants",
                initialParticipants);
        // optBoolean also accepts the strings "true" and "false"; any other value keeps the
        // current flag.
        isConference = json.optBoolean("isConference", isConference);
        // The three long fields are read through JSONUtil with the current value as fallback.
        lastMessage = JSONUtil.optLong(json, "lastMessage", lastMessage);
        messageTimestamp = JSONUtil.optLong(json, "messageTimestamp", messageTimestamp);
        numMessages = JSONUtil.optLong(json, "numMessages", numMessages);
        ownerUri = json.optString("ownerUri", ownerUri);
        participants = JSONUtil.optStringList(json, "participants", participants);
        visible = json.optBoolean("visible", visible);
    }

    @Override
    public JsonConstructable shallowCopy() {
        return new Conversation(this);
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
        // The lists are hashed by content, so two conversations with equal participant lists hash
        // alike.
        return Objects.hashCode(conversationUri, draftMessage, externalId, initialParticipants, isConference,
                lastMessage, messageTimestamp, numMessages, ownerUri, participants, visible, exists);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Conversation other = (Conversation) obj;
        // The lists are compared element by element in order, so the same participants in another
        // order count as unequal.
        return Objects.equal(conversationUri, other.conversationUri)
                && Objects.equal(draftMessage, other.draftMessage)
                && Objects.equal(externalId, other.externalId)
                && Objects.equal(initialParticipants, other.initialParticipants)
                && isConference == other.isConference
                && lastMessage == other.lastMessage
                && messageTimestamp == other.messageTimestamp
                && numMessages == other.numMessages
                && Objects.equal(ownerUri, other.ownerUri)
                && Objects.equal(participants, other.participants)
                && visible == other.visible
                && Objects.equal(exists, other.exists);
    }
}
