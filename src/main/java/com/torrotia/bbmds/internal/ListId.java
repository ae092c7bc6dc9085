package com.torrotia.bbmds.internal;

import com.google.common.base.Objects;

/**
 * Names a list: its type and, for non-singleton lists, its id (null when not given). Immutable,
 * and used as a map key.
 */
public final class ListId {

    private final String mType;
    private final String mId;

    public ListId(String type) {
        this(type, null);
    }

    public ListId(String type, String id) {
        mType = type;
        mId = id;
    }

    public String getType() {
        return mType;
    }

    public String getId() {
        return mId;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mType, mId);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ListId)) {
            return false;
        }
        ListId other = (ListId) obj;
        return Objects.equal(mType, other.mType) && Objects.equal(mId, other.mId);
    }

    @Override
    public String toString() {
        return mId == null ? mType : mType + "[" + mId + "]";
    }
}
