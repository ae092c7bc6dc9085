/*
 * Holds one upcoming group event as public fields, merged in from JSON objects by setAttributes,
 * keyed by uri, and tagged with an existence state that starts at MAYBE. Absent keys leave fields
 * as they were, so repeated partial updates accumulate. The start, end and recurrenceId values are
 * read as text and parsed into longs. shallowCopy duplicates every field through the copy
 * constructor, and equals and hashCode compare all fields, exists included.
 */
package com.torrotia.groups;

import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;

import org.json.JSONObject;

/**
 * This type provides information about upcoming events in a group.
 *
 */
public class GroupEventsUpcoming implements JsonConstructable {

    public boolean allDayEvent = false;
    public long end = 0;
    public boolean isUnread = false;
    public String location = "";
    public String parentUri = "";
    public long recurrenceId = 0;
    public boolean recurring = false;
    public long start = 0;
    public String subject = "";
    public String uri = "";

    public Existence exists = Existence.MAYBE;

    public GroupEventsUpcoming() {

    }

    /**
     * Copies field values one to one; afterwards the copy and the source can be updated
     * independently, because setAttributes and setExists reassign fields rather than changing
     * shared objects.
     */
    public GroupEventsUpcoming(GroupEventsUpcoming copy) {
        this.allDayEvent = copy.allDayEvent;
        this.end = copy.end;
        this.isUnread = copy.isUnread;
        this.location = copy.location;
        this.parentUri = copy.parentUri;
        this.recurrenceId = copy.recurrenceId;
        this.recurring = copy.recurring;
        this.start = copy.start;
        this.subject = copy.subject;
        this.uri = copy.uri;
        this.exists = copy.exists;
    }

    @Override
    public String getPrimaryKey() {
        return uri;
    }

    @Override
    public void setAttributes(JSONObject attributes) {
        this.allDayEvent = attributes.optBoolean("allDayEvent", this.allDayEvent);
        // When the key is present, its text form is parsed: "1700000000" becomes 1700000000, an
        // empty string or JSON null becomes 0, and non-integer text such as "1.5" makes
        // Long.parseLong throw with the fields above already changed.
        if (attributes.has("end")) {
            final String jsonPropertyValue = attributes.optString("end", "");
            this.end = jsonPropertyValue.isEmpty() ? 0 : Long.parseLong(jsonPropertyValue);
        }
        this.isUnread = attributes.optBoolean("isUnread", this.isUnread);
        this.location = attributes.optString("location", this.location);
        this.parentUri = attributes.optString("parentUri", this.parentUri);
        // Same rule as end; an empty value clears recurrenceId to 0.
        if (attributes.has("recurrenceId")) {
            final String jsonPropertyValue = attributes.optString("recurrenceId", "");
            this.recurrenceId = jsonPropertyValue.isEmpty() ? 0 : Long.parseLong(jsonPropertyValue);
        }
        this.recurring = attributes.optBoolean("recurring", this.recurring);
        // Same rule as end; the parse happens before subject and uri, so a failure here leaves
        // those two unchanged.
        if (attributes.has("start")) {
            final String jsonPropertyValue = attributes.optString("start", "");
            this.start = jsonPropertyValue.isEmpty() ? 0 : Long.parseLong(jsonPropertyValue);
        }
        this.subject = attributes.optString("subject", this.subject);
        this.uri = attributes.optString("uri", this.uri);
    }

    @Override
    public JsonConstructable shallowCopy() {
        return new GroupEventsUpcoming(this);
    }

    @Override
    public void setExists(Existence exists) {
        this.exists = exists;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (allDayEvent ? 1231 : 1237);
        // Casting the long to int keeps only its low 32 bits, so an end of 4294967296 contributes
        // 0, the same as an end of 0.
        result = prime * result + (int)end;
        result = prime * result + (isUnread ? 1231 : 1237);
        result = prime * result + ((location == null) ? 0 : location.hashCode());
        result = prime * result + ((parentUri == null) ? 0 : parentUri.hashCode());
        result = prime * result + (int)recurrenceId;
        result = prime * result + (recurring ? 1231 : 1237);
        result = prime * result + (int)start;
        result = prime * result + ((subject == null) ? 0 : subject.hashCode());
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
        GroupEventsUpcoming other = (GroupEventsUpcoming) obj;
        if (allDayEvent != other.allDayEvent)
            return false;
        if (end != other.end)
            return false;
        if (isUnread != other.isUnread)
            return false;
        if (location == null) {
            if (other.location != null)
                return false;
        }
        else if (!location.equals(other.location))
            return false;
        if (parentUri == null) {
            if (other.parentUri != null)
                return false;
        }
        else if (!parentUri.equals(other.parentUri))
            return false;
        if (recurrenceId != other.recurrenceId)
            return false;
        if (recurring != other.recurring)
            return false;
        if (start != other.start)
            return false;
        if (subject == null) {
            if (other.subject != null)
                return false;
        }
        else if (!subject.equals(other.subject))
            return false;
        if (uri == null) {
            if (other.uri != null)
                return false;
        }
        else if (!uri.equals(other.uri))
            return false;
        // The existence state is compared too, so the same event data under different states is
        // not equal.
        if (!exists.equals(other.exists))
            return false;
        return true;
    }

}
