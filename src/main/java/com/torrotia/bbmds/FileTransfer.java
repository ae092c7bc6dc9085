/*
 * Data holder for a file transfer, keyed by id and filled from JSON by setAttributes, which keeps
 * a field's current value when its key is absent. It holds the transfer's name, type, path,
 * direction, sizes and state. The copy constructor copies all eleven fields, and equals and
 * hashCode compare them all, exists included.
 */
package com.torrotia.bbmds;

import com.google.common.base.Objects;
import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;
import com.torrotia.util.JSONUtil;

import org.json.JSONObject;

/**
 * File transfer entity keyed by its id. status is Request, Progressing, Done or Aborted.
 */
public class FileTransfer implements JsonConstructable {

    /**
     * Stays empty unless the JSON carries one; nothing here links it to the status.
     */
    public String abortReason = "";
    public String contentType = "";
    /**
     * Both sizes start at 0 and are read as longs through JSONUtil.
     */
    public long currentSize = 0L;
    public String description = "";
    public String id = "";
    /**
     * Read with optBoolean, so the strings "true" and "false" also set it.
     */
    public boolean incoming = false;
    public String path = "";
    /**
     * Starts empty, not as one of the four statuses, until a JSON update sets it.
     */
    public String status = "";
    public String suggestedFilename = "";
    public long totalSize = 0L;
    public Existence exists = Existence.MAYBE;

    public FileTransfer() {
    }

    // Make a shallow copy (without any associated entities) with
    // the same values.
    public FileTransfer(FileTransfer toCopy) {
        this.abortReason = toCopy.abortReason;
        this.contentType = toCopy.contentType;
        this.currentSize = toCopy.currentSize;
        this.description = toCopy.description;
        this.id = toCopy.id;
        this.incoming = toCopy.incoming;
        this.path = toCopy.path;
        this.status = toCopy.status;
        this.suggestedFilename = toCopy.suggestedFilename;
        this.totalSize = toCopy.totalSize;
        this.exists = toCopy.exists;
    }

    @Override
    public String getPrimaryKey() {
        // Transfers with the same id share a key even when their sizes or status differ.
        return id;
    }

    @Override
    public void setAttributes(JSONObject json) {
        // Fields are read in alphabetical order of key, each one alone, so a missing key changes
        // only its own field.
        abortReason = json.optString("abortReason", abortReason);
        contentType = json.optString("contentType", contentType);
        currentSize = JSONUtil.optLong(json, "currentSize", currentSize);
        description = json.optString("description", description);
        id = json.optString("id", id);
        incoming = json.optBoolean("incoming", incoming);
        path = json.optString("path", path);
        status = json.optString("status", status);
        suggestedFilename = json.optString("suggestedFilename", suggestedFilename);
        totalSize = JSONUtil.optLong(json, "totalSize", totalSize);
    }

    @Override
    public JsonConstructable shallowCopy() {
        return new FileTransfer(this);
    }

    @Override
    public void setExists(Existence exists) {
        this.exists = exists;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(abortReason, contentType, currentSize, description, id, incoming, path, status,
                suggestedFilename, totalSize, exists);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        FileTransfer other = (FileTransfer) obj;
        // Sizes are compared with ==, so a progress update alone makes two snapshots of one
        // transfer unequal.
        return Objects.equal(abortReason, other.abortReason)
                && Objects.equal(contentType, other.contentType)
                && currentSize == other.currentSize
                && Objects.equal(description, other.description)
                && Objects.equal(id, other.id)
                && incoming == other.incoming
                && Objects.equal(path, other.path)
                && Objects.equal(status, other.status)
                && Objects.equal(suggestedFilename, other.suggestedFilename)
                && totalSize == other.totalSize
                && Objects.equal(exists, other.exists);
    }
}
