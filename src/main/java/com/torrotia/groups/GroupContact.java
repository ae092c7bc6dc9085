/*
 * Holds one contact's display data as public mutable fields, identified by uri through
 * getPrimaryKey. setAttributes overlays a JSON update on the current values, and shallowCopy
 * duplicates the instance through the copy constructor. equals and hashCode compare every field,
 * including the exists value set with setExists.
 */
package com.torrotia.groups;

import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;

import org.json.JSONObject;

public class GroupContact implements JsonConstructable {

  public String avatar = "";
  public long avatarTimestamp = 0;
  public String displayName = "";
  public boolean outOfCoverage = false;
  public String pin = "";
  public String uri = "";

  public Existence exists = Existence.MAYBE;

  public GroupContact(){
  }

  public GroupContact(GroupContact copyFrom){
    this.avatar = copyFrom.avatar;
    this.avatarTimestamp = copyFrom.avatarTimestamp;
    this.displayName = copyFrom.displayName;
    this.outOfCoverage = copyFrom.outOfCoverage;
    this.pin = copyFrom.pin;
    this.uri = copyFrom.uri;
    this.exists = copyFrom.exists;
  }

  @Override
  public String getPrimaryKey() {
    return this.uri;
  }

  @Override
  public void setAttributes(JSONObject values) {
    this.avatar = values.optString("avatar", this.avatar);
    // A present key always replaces the field. A numeric value such as 250 is read through its
    // string form and parsed to 250, and an empty string or JSON null stores 0. Any other text
    // makes Long.parseLong throw NumberFormatException after avatar has already been set.
    if (values.has("avatarTimestamp")) {
      final String avatarTimestamp = values.optString("avatarTimestamp", "");
      this.avatarTimestamp = (avatarTimestamp.isEmpty() ? 0 : Long.parseLong(avatarTimestamp));
    }
    this.displayName = values.optString("displayName", this.displayName);
    this.outOfCoverage = values.optBoolean("outOfCoverage", this.outOfCoverage);
    this.pin = values.optString("pin", this.pin);
    this.uri = values.optString("uri", this.uri);
  }

  @Override
  public JsonConstructable shallowCopy() {
    return new GroupContact(this);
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
    result = prime * result + ((avatar == null) ? 0 : avatar.hashCode());
    result = prime * result + (int) avatarTimestamp;
    result = prime * result + ((displayName == null) ? 0 : displayName.hashCode());
    result = prime * result + (outOfCoverage ? 1231 : 1237);
    result = prime * result + ((pin == null) ? 0 : pin.hashCode());
    result = prime * result + ((uri == null) ? 0 : uri.hashCode());
    result = prime * result + ((exists != null) ? exists.hashCode() : 0);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    GroupContact other = (GroupContact) obj;
    if (avatar == null) {
      if (other.avatar != null) return false;
    } else if (!avatar.equals(other.avatar)) return false;
    if (avatarTimestamp != other.avatarTimestamp) return false;
    if (displayName == null) {
      if (other.displayName != null) return false;
    } else if (!displayName.equals(other.displayName)) return false;
    if (outOfCoverage != other.outOfCoverage) return false;
    if (pin == null) {
      if (other.pin != null) return false;
    } else if (!pin.equals(other.pin)) return false;
    if (uri == null) {
      if (other.uri != null) return false;
    } else if (!uri.equals(other.uri)) return false;
    if (!exists.equals(other.exists)) return false;
    return true;
  }
}
