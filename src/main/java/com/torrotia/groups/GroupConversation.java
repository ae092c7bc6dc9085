/*
 * Holds one group conversation as public fields that start at empty or zero values and are merged
 * in from JSON objects through setAttributes. Each call overwrites just the fields whose keys are
 * present, so a sequence of partial updates builds up the full state. The uri field serves as the
 * primary key. The exists field records an existence state that starts at MAYBE and is changed
 * through setExists. shallowCopy and the copy constructor yield a second object, and equals and
 * hashCode cover every field, including exists.
 */
package com.torrotia.groups;

import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This type describes a conversation in a group channel. It represents state
 * for the conversation at a point in time, and changes to that state. This
 * includes the canDelete, generalDiscussion, groupConversationStartedTyping,
 * groupUri, isUpdated, keepMessagesFor, latestMessage, latestTimestamp, name,
 * numMessages, & uri values of this conversation.
 *
 */
public class GroupConversation implements JsonConstructable {

    public boolean canDelete = false;
    public boolean generalDiscussion = false;
    /**
     * Starts as an immutable empty list; setAttributes swaps in a new list rather than adding to
     * this one, so the list is never mutated in place.
     */
    public List<String> groupConversationStartedTyping = Collections.emptyList();
    public String groupUri = "";
    public boolean isUpdated = false;
    public String keepMessagesFor = "";
    public String latestMessage = "";
    public long latestTimestamp = 0;
    public String name = "";
    public long numMessages = 0;
    public String uri = "";

    /**
     * It is not read from JSON; setExists and the copy constructor assign it.
     */
    public Existence exists = Existence.MAYBE;

    public GroupConversation() {

    }

    /**
     * Copies every field by reference, so both objects share the typing list; later updates still
     * stay separate because setAttributes replaces that list instead of changing it.
     */
    public GroupConversation(GroupConversation copy) {
        this.canDelete = copy.canDelete;
        this.generalDiscussion = copy.generalDiscussion;
        this.groupConversationStartedTyping = copy.groupConversationStartedTyping;
        this.groupUri = copy.groupUri;
        this.isUpdated = copy.isUpdated;
        this.keepMessagesFor = copy.keepMessagesFor;
        this.latestMessage = copy.latestMessage;
        this.latestTimestamp = copy.latestTimestamp;
        this.name = copy.name;
        this.numMessages = copy.numMessages;
        this.uri = copy.uri;
        this.exists = copy.exists;
    }

    @Override
    public String getPrimaryKey() {
        return uri;
    }

    @Override
    public void setAttributes(JSONObject attributes) {
        this.canDelete = attributes.optBoolean("canDelete", this.canDelete);
        this.generalDiscussion = attributes.optBoolean("generalDiscussion", this.generalDiscussion);
        // A present key always resets the list, even when its value is not an array: then
        // optJSONArray gives null and the list ends up empty. Each element is stored in its text
        // form.
        if (attributes.has("groupConversationStartedTyping")) {
            this.groupConversationStartedTyping = Lists.newArrayList();
            JSONArray a = attributes.optJSONArray("groupConversationStartedTyping");
            if (a != null) {
                for (int i=0; i<a.length(); ++i) {
                    this.groupConversationStartedTyping.add(a.optString(i));
                }
            }
        }
        this.groupUri = attributes.optString("groupUri", this.groupUri);
        this.isUpdated = attributes.optBoolean("isUpdated", this.isUpdated);
        this.keepMessagesFor = attributes.optString("keepMessagesFor", this.keepMessagesFor);
        this.latestMessage = attributes.optString("latestMessage", this.latestMessage);
        // Numbers are read as text and parsed, so a JSON number or a numeric string both work; for
        // example "1700000000" yields 1700000000, while an empty string or JSON null gives 0. Text
        // such as "12.5" makes Long.parseLong throw, leaving the fields above already updated.
        if (attributes.has("latestTimestamp")) {
            final String jsonPropertyValue = attributes.optString("latestTimestamp", "");
            this.latestTimestamp = jsonPropertyValue.isEmpty() ? 0 : Long.parseLong(jsonPropertyValue);
        }
        this.name = attributes.optString("name", this.name);
        // Same text-then-parse rule as latestTimestamp, so an empty value resets the count to 0.
        if (attributes.has("numMessages")) {
            final String jsonPropertyValue = attributes.optString("numMessages", "");
            this.numMessages = jsonPropertyValue.isEmpty() ? 0 : Long.parseLong(jsonPropertyValue);
        }
        this.uri = attributes.optString("uri", this.uri);
    }

    @Override
    public JsonConstructable shallowCopy() {
        return new GroupConversation(this);
    }

    @Override
    public void setExists(Existence exists) {
        this.exists = exists;
    }

    public Existence getExists() {
        return this.exists;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Booleans contribute 1231 or 1237, the same values Boolean.hashCode uses.
        result = prime * result + (canDelete ? 1231 : 1237);
        result = prime * result + (generalDiscussion ? 1231 : 1237);
        result = prime * result + ((groupConversationStartedTyping == null) ? 0 : groupConversationStartedTyping.hashCode());
        result = prime * result + ((groupUri == null) ? 0 : groupUri.hashCode());
        result = prime * result + (isUpdated ? 1231 : 1237);
        result = prime * result + ((keepMessagesFor == null) ? 0 : keepMessagesFor.hashCode());
        result = prime * result + ((latestMessage == null) ? 0 : latestMessage.hashCode());
        // The cast keeps only the low 32 bits, so 4294967297 contributes 1; equal values still
        // hash equally.
        result = prime * result + (int)latestTimestamp;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + (int)numMessages;
        result = prime * result + ((uri == null) ? 0 : uri.hashCode());
        result = prime * result + ((exists == null) ? 0 : exists.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        GroupConversation other = (GroupConversation) obj;
        if (canDelete != other.canDelete)
            return false;
        if (generalDiscussion != other.generalDiscussion)
            return false;
        if (groupConversationStartedTyping == null) {
            if (other.groupConversationStartedTyping != null)
                return false;
        }
        else if (!groupConversationStartedTyping.equals(other.groupConversationStartedTyping))
            return false;
        if (groupUri == null) {
            if (other.groupUri != null)
                return false;
        }
        else if (!groupUri.equals(other.groupUri))
            return false;
        if (isUpdated != other.isUpdated)
            return false;
        if (keepMessagesFor == null) {
            if (other.keepMessagesFor != null)
                return false;
        }
        else if (!keepMessagesFor.equals(other.keepMessagesFor))
            return false;
        if (latestMessage == null) {
            if (other.latestMessage != null)
                return false;
        }
        else if (!latestMessage.equals(other.latestMessage))
            return false;
        if (latestTimestamp != other.latestTimestamp)
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        }
        else if (!name.equals(other.name))
            return false;
        if (numMessages != other.numMessages)
            return false;
        if (uri == null) {
            if (other.uri != null)
                return false;
        }
        else if (!uri.equals(other.uri))
            return false;
        // exists takes part in equality, so two objects with identical data but different
        // existence states compare unequal.
        if (!exists.equals(other.exists))
            return false;
        return true;
    }

}
