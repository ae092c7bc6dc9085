/*
 * Models one item of a group list: who it is assigned to, who created, completed and last edited
 * it, its dates, flags and descriptive strings. A new instance starts with empty strings, zero
 * dates, false flags and the existence state MAYBE. setAttributes overlays any subset of those
 * values from a JSON object, leaving fields whose keys are absent unchanged. getPrimaryKey returns
 * the itemId read that way. shallowCopy and the copy constructor duplicate all nineteen fields.
 * hashCode and equals walk the same fields in the same order, so two items count as equal only
 * when every value, including the existence state, matches.
 */
package com.torrotia.groups;

import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;

import org.json.JSONObject;

/**
 * A Group List Item
 */

public class GroupListItem implements JsonConstructable {

    /**
     * Assigned to contact uri.
     */
    public String assignedToContactUri;

    /**
     * Assigned to string.
     */
    public String assignedToString;

    /**
     * The category associated with a list item.
     */
    public String category;

    /**
     * Completed by string.
     */
    public String completedByString;

    /**
     * Completed by uri.
     */
    public String completedByUri;

    /**
     * Creator string.
     */
    public String creatorString;

    /**
     * Creator uri.
     */
    public String creatorUri;

    /**
     * The due date of an Item.
     */
    public long dueDate;

    /**
     * True if item is deleted; false otherwise.
     */
    public boolean isDeleted;

    /**
     * True if item is updated; false otherwise.
     */
    public boolean isUpdated;

    /**
     * Item id.
     */
    public String itemId;

    /**
     * Item name.
     */
    public String itemName;

    /**
     * Last Editor string.
     */
    public String lastEditorString;

    /**
     * Last Editor Uri.
     */
    public String lastEditorUri;

    /**
     * Last Updated.
     */
    public long lastUpdated;

    /**
     * Make high priority.
     */
    public String makeHighPriority;

    /**
     * The priority associated with a list item.
     */
    public String priority;

    /**
     * The state associated with a list item.
     */
    public String status;

    /**
     * Existence state, set to MAYBE by the no-argument constructor and replaced only through
     * setExists or copying. It is not read from JSON.
     */
    public Existence exists;

    /**
     * Uses empty strings rather than null, so the null branches in hashCode and equals are only
     * reached when a caller assigns null to a public field.
     */
    public GroupListItem() {
        assignedToContactUri = "";
        assignedToString = "";
        category = "";
        completedByString = "";
        completedByUri = "";
        creatorString = "";
        creatorUri = "";
        dueDate = 0L;
        isDeleted = false;
        isUpdated = false;
        itemId = "";
        itemName = "";
        lastEditorString = "";
        lastEditorUri = "";
        lastUpdated = 0L;
        makeHighPriority = "";
        priority = "";
        status = "";
        exists = Existence.MAYBE;
    }

    /**
     * Copies all nineteen fields one by one. A field added to the class must also be added here,
     * or shallowCopy will silently reset it to Java's default.
     */
    public GroupListItem(GroupListItem original) {
        assignedToContactUri = original.assignedToContactUri;
        assignedToString = original.assignedToString;
        category = original.category;
        completedByString = original.completedByString;
        completedByUri = original.completedByUri;
        creatorString = original.creatorString;
        creatorUri = original.creatorUri;
        dueDate = original.dueDate;
        isDeleted = original.isDeleted;
        isUpdated = original.isUpdated;
        itemId = original.itemId;
        itemName = original.itemName;
        lastEditorString = original.lastEditorString;
        lastEditorUri = original.lastEditorUri;
        lastUpdated = original.lastUpdated;
        makeHighPriority = original.makeHighPriority;
        priority = original.priority;
        status = original.status;
        exists = original.exists;
    }

    @Override
    public String getPrimaryKey() {
        // Returns an empty string until setAttributes has seen an itemId key, so items built
        // without one share the same key.
        return itemId;
    }

    @Override
    public void setAttributes(JSONObject jo) {
        // optString returns the given fallback when the key is missing or holds JSON null, so
        // passing the current value keeps it. A number stored under a string key is turned into
        // its text.
        assignedToContactUri = jo.optString("assignedToContactUri", assignedToContactUri);
        assignedToString = jo.optString("assignedToString", assignedToString);
        category = jo.optString("category", category);
        completedByString = jo.optString("completedByString", completedByString);
        completedByUri = jo.optString("completedByUri", completedByUri);
        creatorString = jo.optString("creatorString", creatorString);
        creatorUri = jo.optString("creatorUri", creatorUri);
        // Dates arrive as text or numbers and are parsed here. A JSON null or an empty string
        // gives 0, and "86400000" gives 86400000L. Text such as "soon" makes Long.parseLong throw
        // NumberFormatException, leaving the fields assigned above already changed and the rest
        // unchanged.
        if (jo.has("dueDate")) {
            String temp = jo.optString("dueDate", "");
            dueDate = temp.isEmpty() ? 0 : Long.parseLong(temp);
        }
        // optBoolean keeps the current value when the key is absent or holds something that is not
        // a boolean. The strings "true" and "false" are accepted as well.
        isDeleted = jo.optBoolean("isDeleted", isDeleted);
        isUpdated = jo.optBoolean("isUpdated", isUpdated);
        itemId = jo.optString("itemId", itemId);
        itemName = jo.optString("itemName", itemName);
        lastEditorString = jo.optString("lastEditorString", lastEditorString);
        lastEditorUri = jo.optString("lastEditorUri", lastEditorUri);
        // Same parsing as dueDate: JSON null or empty text resets lastUpdated to 0, and anything
        // non-numeric throws before makeHighPriority, priority and status are read.
        if (jo.has("lastUpdated")) {
            String temp = jo.optString("lastUpdated", "");
            lastUpdated = temp.isEmpty() ? 0 : Long.parseLong(temp);
        }
        // makeHighPriority and priority are stored as strings, taken from JSON as they are, with
        // no conversion.
        makeHighPriority = jo.optString("makeHighPriority", makeHighPriority);
        priority = jo.optString("priority", priority);
        status = jo.optString("status", status);
    }

    @Override
    public JsonConstructable shallowCopy() {
        return new GroupListItem(this);
    }

    @Override
    public void setExists(Existence exists) {
        this.exists = exists;
    }


    @Override
    public int hashCode() {
        // Mixes every field with the multiplier 31 in declaration order. Mutating any public
        // field, or calling setExists, changes the hash, so an item must not be altered while it
        // sits in a HashSet or serves as a HashMap key.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((assignedToContactUri == null) ? 0 : assignedToContactUri.hashCode());
        result = prime * result + ((assignedToString == null) ? 0 : assignedToString.hashCode());
        result = prime * result + ((category == null) ? 0 : category.hashCode());
        result = prime * result + ((completedByString == null) ? 0 : completedByString.hashCode());
        result = prime * result + ((completedByUri == null) ? 0 : completedByUri.hashCode());
        result = prime * result + ((creatorString == null) ? 0 : creatorString.hashCode());
        result = prime * result + ((creatorUri == null) ? 0 : creatorUri.hashCode());
        // Casting the long date to int keeps only its low 32 bits, for example 4294967296L
        // contributes 0. Hashes may collide, but equals compares the full value.
        result = prime * result + (int) dueDate;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false, so each flag
        // shifts the hash differently.
        result = prime * result + (isDeleted ? 1231 : 1237);
        result = prime * result + (isUpdated ? 1231 : 1237);
        result = prime * result + ((itemId == null) ? 0 : itemId.hashCode());
        result = prime * result + ((itemName == null) ? 0 : itemName.hashCode());
        result = prime * result + ((lastEditorString == null) ? 0 : lastEditorString.hashCode());
        result = prime * result + ((lastEditorUri == null) ? 0 : lastEditorUri.hashCode());
        result = prime * result + (int) lastUpdated;
        result = prime * result + ((makeHighPriority == null) ? 0 : makeHighPriority.hashCode());
        result = prime * result + ((priority == null) ? 0 : priority.hashCode());
        result = prime * result + ((status == null) ? 0 : status.hashCode());
        result = prime * result + ((exists != null) ? exists.hashCode() : 0);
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
        // Compares exact classes rather than using instanceof, so a subclass instance never equals
        // a GroupListItem, which keeps equals symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        GroupListItem other = (GroupListItem) obj;
        // Each String field is compared null-safely: two nulls match, and a null never matches a
        // non-null value.
        if (this.assignedToContactUri == null) {
            if (other.assignedToContactUri != null) {
                return false;
            }
        } else if (!this.assignedToContactUri.equals(other.assignedToContactUri)) {
            return false;
        }
        if (this.assignedToString == null) {
            if (other.assignedToString != null) {
                return false;
            }
        } else if (!this.assignedToString.equals(other.assignedToString)) {
            return false;
        }
        if (this.category == null) {
            if (other.category != null) {
                return false;
            }
        } else if (!this.category.equals(other.category)) {
            return false;
        }
        if (this.completedByString == null) {
            if (other.completedByString != null) {
                return false;
            }
        } else if (!this.completedByString.equals(other.completedByString)) {
            return false;
        }
        if (this.completedByUri == null) {
            if (other.completedByUri != null) {
                return false;
            }
        } else if (!this.completedByUri.equals(other.completedByUri)) {
            return false;
        }
        if (this.creatorString == null) {
            if (other.creatorString != null) {
                return false;
            }
        } else if (!this.creatorString.equals(other.creatorString)) {
            return false;
        }
        if (this.creatorUri == null) {
            if (other.creatorUri != null) {
                return false;
            }
        } else if (!this.creatorUri.equals(other.creatorUri)) {
            return false;
        }
        if (this.dueDate != other.dueDate) {
            return false;
        }
        if (this.isDeleted != other.isDeleted) {
            return false;
        }
        if (this.isUpdated != other.isUpdated) {
            return false;
        }
        if (this.itemId == null) {
            if (other.itemId != null) {
                return false;
            }
        } else if (!this.itemId.equals(other.itemId)) {
            return false;
        }
        if (this.itemName == null) {
            if (other.itemName != null) {
                return false;
            }
        } else if (!this.itemName.equals(other.itemName)) {
            return false;
        }
        if (this.lastEditorString == null) {
            if (other.lastEditorString != null) {
                return false;
            }
        } else if (!this.lastEditorString.equals(other.lastEditorString)) {
            return false;
        }
        if (this.lastEditorUri == null) {
            if (other.lastEditorUri != null) {
                return false;
            }
        } else if (!this.lastEditorUri.equals(other.lastEditorUri)) {
            return false;
        }
        if (this.lastUpdated != other.lastUpdated) {
            return false;
        }
        if (this.makeHighPriority == null) {
            if (other.makeHighPriority != null) {
                return false;
            }
        } else if (!this.makeHighPriority.equals(other.makeHighPriority)) {
            return false;
        }
        if (this.priority == null) {
            if (other.priority != null) {
                return false;
            }
        } else if (!this.priority.equals(other.priority)) {
            return false;
        }
        if (this.status == null) {
            if (other.status != null) {
                return false;
            }
        } else if (!this.status.equals(other.status)) {
            return false;
        }
        // Unlike hashCode, this calls exists.equals directly, so it relies on exists being
        // non-null, as both constructors leave it.
        if (!this.exists.equals(other.exists)) {
            return false;
        }
        return true;
    }
}
