/*
 * Holds one calendar appointment as public mutable fields: times and reminder as longs, text as
 * strings, and conference and recurrence as nested JSONObjects. setAttributes layers a JSON update
 * over the current values. Scalar keys keep their value when absent, while the two nested objects
 * are passed through JSONUtil.merge. shallowCopy goes through the copy constructor, and equals and
 * hashCode hand the nested objects to JSONUtil.isEqual and JSONUtil.hashCode.
 */
package com.torrotia.groups;

import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;

import org.json.JSONObject;

public class GroupCalendarAppointment implements JsonConstructable {

  public boolean allDayEvent = false;
  public JSONObject conference = new JSONObject();
  public long end = 0;
  public String freeBusyStatus = "Free";
  public String location = "";
  public String notes = "";
  public String parentUri = "";
  public JSONObject recurrence = new JSONObject();
  public long recurrenceId = 0;
  /**
   * Starts at -1 and keeps that value until an update carries a "reminder" key; a present but
   * non-numeric value then sets 0.
   */
  public long reminder = -1;
  public String sensitivity = "";
  public long start = 0;
  public String subject = "";
  public String timezone = "";
  public String uri = "";

  public Existence exists = Existence.MAYBE;

  public GroupCalendarAppointment(){
  }

  public GroupCalendarAppointment(GroupCalendarAppointment copyFrom){
    this.allDayEvent = copyFrom.allDayEvent;
    // conference and recurrence are assigned by reference, so the copy and the source hold the
    // same JSONObject instances, and changing their contents in place through one shows in the
    // other.
    this.conference = copyFrom.conference;
    this.end = copyFrom.end;
    this.freeBusyStatus = copyFrom.freeBusyStatus;
    this.location = copyFrom.location;
    this.notes = copyFrom.notes;
    this.parentUri = copyFrom.parentUri;
    this.recurrence = copyFrom.recurrence;
    this.recurrenceId = copyFrom.recurrenceId;
    this.reminder = copyFrom.reminder;
    this.sensitivity = copyFrom.sensitivity;
    this.start = copyFrom.start;
    this.subject = copyFrom.subject;
    this.timezone = copyFrom.timezone;
    this.uri = copyFrom.uri;
    this.exists = copyFrom.exists;
  }

  @Override
  public String getPrimaryKey() {
    return this.uri;
  }

  @Override
  public void setAttributes(JSONObject values) {
    this.allDayEvent = values.optBoolean("allDayEvent", this.allDayEvent);
    // optJSONObject yields null when "conference" is missing or not an object. That value and the
    // current object both go to JSONUtil.merge, whose return becomes the new field, so what an
    // absent key does is decided by that helper. recurrence below follows the same path.
    this.conference = com.torrotia.util.JSONUtil.merge(values.optJSONObject("conference"), this.conference);
    // Times are read with optDouble and truncated by the long cast, so 1500.9 becomes 1500 and
    // -2.5 becomes -2. A present key whose value is not numeric stores the 0 default rather than
    // keeping the old time. recurrenceId, reminder and start use the same presence check.
    if (values.has("end")) {
      this.end = (long) values.optDouble("end", 0);
    }
    this.freeBusyStatus = values.optString("freeBusyStatus", this.freeBusyStatus);
    this.location = values.optString("location", this.location);
    this.notes = values.optString("notes", this.notes);
    this.parentUri = values.optString("parentUri", this.parentUri);
    this.recurrence = com.torrotia.util.JSONUtil.merge(values.optJSONObject("recurrence"), this.recurrence);
    if (values.has("recurrenceId")) {
      this.recurrenceId = (long) values.optDouble("recurrenceId", 0);
    }
    if (values.has("reminder")) {
      this.reminder = (long) values.optDouble("reminder", 0);
    }
    this.sensitivity = values.optString("sensitivity", this.sensitivity);
    if (values.has("start")) {
      this.start = (long) values.optDouble("start", 0);
    }
    this.subject = values.optString("subject", this.subject);
    this.timezone = values.optString("timezone", this.timezone);
    this.uri = values.optString("uri", this.uri);
  }

  @Override
  public JsonConstructable shallowCopy() {
    return new GroupCalendarAppointment(this);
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
    final int prime = 31;
    int result = 1;
    result = prime * result + (allDayEvent ? 1231 : 1237);
    result = prime * result + ((conference == null) ? 0 :  com.torrotia.util.JSONUtil.hashCode(conference));
    result = prime * result + (int) end;
    result = prime * result + ((freeBusyStatus == null) ? 0 : freeBusyStatus.hashCode());
    result = prime * result + ((location == null) ? 0 : location.hashCode());
    result = prime * result + ((notes == null) ? 0 : notes.hashCode());
    result = prime * result + ((parentUri == null) ? 0 : parentUri.hashCode());
    result = prime * result + ((recurrence == null) ? 0 :  com.torrotia.util.JSONUtil.hashCode(recurrence));
    result = prime * result + (int) recurrenceId;
    result = prime * result + (int) reminder;
    result = prime * result + ((sensitivity == null) ? 0 : sensitivity.hashCode());
    result = prime * result + (int) start;
    result = prime * result + ((subject == null) ? 0 : subject.hashCode());
    result = prime * result + ((timezone == null) ? 0 : timezone.hashCode());
    result = prime * result + ((uri == null) ? 0 : uri.hashCode());
    result = prime * result + ((exists != null) ? exists.hashCode() : 0);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    GroupCalendarAppointment other = (GroupCalendarAppointment) obj;
    if (allDayEvent != other.allDayEvent) return false;
    if (conference == null) {
      if (other.conference != null) return false;
    } else if (!com.torrotia.util.JSONUtil.isEqual(conference, other.conference)) return false;
    if (end != other.end) return false;
    if (freeBusyStatus == null) {
      if (other.freeBusyStatus != null) return false;
    } else if (!freeBusyStatus.equals(other.freeBusyStatus)) return false;
    if (location == null) {
      if (other.location != null) return false;
    } else if (!location.equals(other.location)) return false;
    if (notes == null) {
      if (other.notes != null) return false;
    } else if (!notes.equals(other.notes)) return false;
    if (parentUri == null) {
      if (other.parentUri != null) return false;
    } else if (!parentUri.equals(other.parentUri)) return false;
    if (recurrence == null) {
      if (other.recurrence != null) return false;
    } else if (!com.torrotia.util.JSONUtil.isEqual(recurrence, other.recurrence)) return false;
    if (recurrenceId != other.recurrenceId) return false;
    if (reminder != other.reminder) return false;
    if (sensitivity == null) {
      if (other.sensitivity != null) return false;
    } else if (!sensitivity.equals(other.sensitivity)) return false;
    if (start != other.start) return false;
    if (subject == null) {
      if (other.subject != null) return false;
    } else if (!subject.equals(other.subject)) return false;
    if (timezone == null) {
      if (other.timezone != null) return false;
    } else if (!timezone.equals(other.timezone)) return false;
    if (uri == null) {
      if (other.uri != null) return false;
    } else if (!uri.equals(other.uri)) return false;
    if (!exists.equals(other.exists)) return false;
    return true;
  }
}
