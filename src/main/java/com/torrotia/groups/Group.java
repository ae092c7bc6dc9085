/*
 * Holds one group's settings and change flags as public mutable fields, with defaults that apply
 * until JSON arrives. setAttributes layers a JSONObject over an existing instance, so repeated
 * calls can apply partial updates one after another. shallowCopy builds a new instance through the
 * copy constructor, and exists changes only through setExists or a copy. getPrimaryKey exposes uri
 * as the identifier, whereas equals and hashCode compare all fields, so two instances with the
 * same uri but different flags or exists state are distinct values.
 */
package com.torrotia.groups;

import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;

import org.json.JSONObject;

public class Group implements JsonConstructable {

  public boolean allowNonAdminToInvite = true;
  public boolean canRequestAdminByPassword = false;
  public String customIcon = "";
  public boolean deletePictureFromMessageAppInvoked = false;
  public String description = "";
  public String groupUniqueName = "";
  /**
   * Filled from the string form of the JSON "icon" value, with an empty string stored as 0.
   */
  public long icon = 0;
  public boolean ignoreUpdatesForThisGroup = false;
  public boolean isAdmin = false;
  public boolean isCalendarUpdated = false;
  public boolean isChatsUpdated = false;
  public boolean isGroupUpdated = false;
  public boolean isListsUpdated = false;
  /**
   * setAttributes reads this field under a JSON key with exactly this spelling, so the field name
   * and the key must change together.
   */
  public boolean isMembersUpated = false;
  public boolean isPicturesUpdated = false;
  public String name = "";
  public boolean showThisGroupsChatMessagesInTheMessageApp = false;
  public boolean showThisGroupsPicturesInTheMessageApp = false;
  public String uri = "";

  /**
   * Starts at MAYBE and changes only through setExists or the copy constructor; setAttributes
   * never touches it, yet it takes part in equals and hashCode.
   */
  public Existence exists = Existence.MAYBE;

  public Group(){
  }

  /**
   * Copies every field, exists included, by plain assignment; each field is a primitive, a String
   * or an Existence value.
   */
  public Group(Group copyFrom){
    this.allowNonAdminToInvite = copyFrom.allowNonAdminToInvite;
    this.canRequestAdminByPassword = copyFrom.canRequestAdminByPassword;
    this.customIcon = copyFrom.customIcon;
    this.deletePictureFromMessageAppInvoked = copyFrom.deletePictureFromMessageAppInvoked;
    this.description = copyFrom.description;
    this.groupUniqueName = copyFrom.groupUniqueName;
    this.icon = copyFrom.icon;
    this.ignoreUpdatesForThisGroup = copyFrom.ignoreUpdatesForThisGroup;
    this.isAdmin = copyFrom.isAdmin;
    this.isCalendarUpdated = copyFrom.isCalendarUpdated;
    this.isChatsUpdated = copyFrom.isChatsUpdated;
    this.isGroupUpdated = copyFrom.isGroupUpdated;
    this.isListsUpdated = copyFrom.isListsUpdated;
    this.isMembersUpated = copyFrom.isMembersUpated;
    this.isPicturesUpdated = copyFrom.isPicturesUpdated;
    this.name = copyFrom.name;
    this.showThisGroupsChatMessagesInTheMessageApp = copyFrom.showThisGroupsChatMessagesInTheMessageApp;
    this.showThisGroupsPicturesInTheMessageApp = copyFrom.showThisGroupsPicturesInTheMessageApp;
    this.uri = copyFrom.uri;
    this.exists = copyFrom.exists;
  }

  @Override
  public String getPrimaryKey() {
    return this.uri;
  }

  @Override
  public void setAttributes(JSONObject values) {
    this.allowNonAdminToInvite = values.optBoolean("allowNonAdminToInvite", this.allowNonAdminToInvite);
    this.canRequestAdminByPassword = values.optBoolean("canRequestAdminByPassword", this.canRequestAdminByPassword);
    this.customIcon = values.optString("customIcon", this.customIcon);
    this.deletePictureFromMessageAppInvoked = values.optBoolean("deletePictureFromMessageAppInvoked", this.deletePictureFromMessageAppInvoked);
    this.description = values.optString("description", this.description);
    this.groupUniqueName = values.optString("groupUniqueName", this.groupUniqueName);
    // icon is updated whenever its key is present, not through a default, so its value always
    // replaces the field. A number such as 42 becomes "42" and parses to 42, and an empty string
    // or JSON null stores 0. Any other text makes Long.parseLong throw NumberFormatException,
    // leaving the fields assigned above already updated.
    if (values.has("icon")) {
      final String icon = values.optString("icon", "");
      this.icon = (icon.isEmpty() ? 0 : Long.parseLong(icon));
    }
    this.ignoreUpdatesForThisGroup = values.optBoolean("ignoreUpdatesForThisGroup", this.ignoreUpdatesForThisGroup);
    this.isAdmin = values.optBoolean("isAdmin", this.isAdmin);
    this.isCalendarUpdated = values.optBoolean("isCalendarUpdated", this.isCalendarUpdated);
    this.isChatsUpdated = values.optBoolean("isChatsUpdated", this.isChatsUpdated);
    this.isGroupUpdated = values.optBoolean("isGroupUpdated", this.isGroupUpdated);
    this.isListsUpdated = values.optBoolean("isListsUpdated", this.isListsUpdated);
    this.isMembersUpated = values.optBoolean("isMembersUpated", this.isMembersUpated);
    this.isPicturesUpdated = values.optBoolean("isPicturesUpdated", this.isPicturesUpdated);
    this.name = values.optString("name", this.name);
    this.showThisGroupsChatMessagesInTheMessageApp = values.optBoolean("showThisGroupsChatMessagesInTheMessageApp", this.showThisGroupsChatMessagesInTheMessageApp);
    this.showThisGroupsPicturesInTheMessageApp = values.optBoolean("showThisGroupsPicturesInTheMessageApp", this.showThisGroupsPicturesInTheMessageApp);
    this.uri = values.optString("uri", this.uri);
  }

  @Override
  public JsonConstructable shallowCopy() {
    return new Group(this);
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
    result = prime * result + (allowNonAdminToInvite ? 1231 : 1237);
    result = prime * result + (canRequestAdminByPassword ? 1231 : 1237);
    result = prime * result + ((customIcon == null) ? 0 : customIcon.hashCode());
    result = prime * result + (deletePictureFromMessageAppInvoked ? 1231 : 1237);
    result = prime * result + ((description == null) ? 0 : description.hashCode());
    result = prime * result + ((groupUniqueName == null) ? 0 : groupUniqueName.hashCode());
    result = prime * result + (int) icon;
    result = prime * result + (ignoreUpdatesForThisGroup ? 1231 : 1237);
    result = prime * result + (isAdmin ? 1231 : 1237);
    result = prime * result + (isCalendarUpdated ? 1231 : 1237);
    result = prime * result + (isChatsUpdated ? 1231 : 1237);
    result = prime * result + (isGroupUpdated ? 1231 : 1237);
    result = prime * result + (isListsUpdated ? 1231 : 1237);
    result = prime * result + (isMembersUpated ? 1231 : 1237);
    result = prime * result + (isPicturesUpdated ? 1231 : 1237);
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    result = prime * result + (showThisGroupsChatMessagesInTheMessageApp ? 1231 : 1237);
    result = prime * result + (showThisGroupsPicturesInTheMessageApp ? 1231 : 1237);
    result = prime * result + ((uri == null) ? 0 : uri.hashCode());
    result = prime * result + ((exists != null) ? exists.hashCode() : 0);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    Group other = (Group) obj;
    if (allowNonAdminToInvite != other.allowNonAdminToInvite) return false;
    if (canRequestAdminByPassword != other.canRequestAdminByPassword) return false;
    if (customIcon == null) {
      if (other.customIcon != null) return false;
    } else if (!customIcon.equals(other.customIcon)) return false;
    if (deletePictureFromMessageAppInvoked != other.deletePictureFromMessageAppInvoked) return false;
    if (description == null) {
      if (other.description != null) return false;
    } else if (!description.equals(other.description)) return false;
    if (groupUniqueName == null) {
      if (other.groupUniqueName != null) return false;
    } else if (!groupUniqueName.equals(other.groupUniqueName)) return false;
    if (icon != other.icon) return false;
    if (ignoreUpdatesForThisGroup != other.ignoreUpdatesForThisGroup) return false;
    if (isAdmin != other.isAdmin) return false;
    if (isCalendarUpdated != other.isCalendarUpdated) return false;
    if (isChatsUpdated != other.isChatsUpdated) return false;
    if (isGroupUpdated != other.isGroupUpdated) return false;
    if (isListsUpdated != other.isListsUpdated) return false;
    if (isMembersUpated != other.isMembersUpated) return false;
    if (isPicturesUpdated != other.isPicturesUpdated) return false;
    if (name == null) {
      if (other.name != null) return false;
    } else if (!name.equals(other.name)) return false;
    if (showThisGroupsChatMessagesInTheMessageApp != other.showThisGroupsChatMessagesInTheMessageApp) return false;
    if (showThisGroupsPicturesInTheMessageApp != other.showThisGroupsPicturesInTheMessageApp) return false;
    if (uri == null) {
      if (other.uri != null) return false;
    } else if (!uri.equals(other.uri)) return false;
    if (!exists.equals(other.exists)) return false;
    return true;
  }
}
