/*
 * Holds a channel's statistics as public fields filled from JSON, keyed by the text form of its id
 * object. Counts are kept as the strings optString returns, while engagement and joinMethod hold
 * lists of JSON objects. setAttributes overlays only the keys an incoming JSONObject carries. The
 * copy constructor behind shallowCopy shares id and both lists with its source, and equals and
 * hashCode cover every field including exists.
 */
package com.torrotia.bbmds;

import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.util.Existence;
import com.torrotia.util.JSONUtil;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Statistics of interest for a channel
 */
public class ChannelStats implements JsonConstructable {

    /**
     * Counts are stored as text and never parsed, so a JSON number 12 becomes "12" and non-numeric
     * text is kept as it is.
     */
    public String commentCount = "";

    /**
     * The default is immutable; setAttributes swaps in a fresh ArrayList before adding, and the
     * same holds for joinMethod.
     */
    public List<JSONObject> engagement = Collections.emptyList();

    public String hypeCount = "";

    /**
     * Starts as an empty object, so getPrimaryKey gives "{}" until members are merged in.
     */
    public JSONObject id = new JSONObject();

    public List<JSONObject> joinMethod = Collections.emptyList();

    public String postCount = "";

    public String readCount = "";

    public String subscribeCount = "";

    public String visitCount = "";

    public Existence exists = Existence.MAYBE;


    public ChannelStats() { }

    /**
     * Assignment copies references, so id, engagement and joinMethod are the same objects as in
     * channelStatsToCopy, and a change through one instance shows in the other.
     */
    public ChannelStats(final ChannelStats channelStatsToCopy) {
        this.commentCount = channelStatsToCopy.commentCount;
        this.engagement = channelStatsToCopy.engagement;
        this.hypeCount = channelStatsToCopy.hypeCount;
        this.id = channelStatsToCopy.id;
        this.joinMethod = channelStatsToCopy.joinMethod;
        this.postCount = channelStatsToCopy.postCount;
        this.readCount = channelStatsToCopy.readCount;
        this.subscribeCount = channelStatsToCopy.subscribeCount;
        this.visitCount = channelStatsToCopy.visitCount;
        this.exists = channelStatsToCopy.exists;
    }

    /**
     * The key is derived from id's JSON text, so merging new members into id through setAttributes
     * changes the key.
     */
    @Override
    public String getPrimaryKey() {
        return this.id.toString();
    }

    @Override
    public void setAttributes(final JSONObject obj) {
        this.commentCount = obj.optString("commentCount", this.commentCount);
        // Any engagement key resets the list; a value that is not an array leaves it empty, and
        // elements that are not objects are stored as null. Without the key, the previous list is
        // kept.
        if (obj.has("engagement")) {
            this.engagement = Lists.newArrayList();
            final JSONArray engagements = obj.optJSONArray("engagement");
            if (engagements != null) {
                for (int i = 0; i < engagements.length(); i++) {
                    this.engagement.add(engagements.optJSONObject(i));
                }
            }
        }
        this.hypeCount = obj.optString("hypeCount", this.hypeCount);
        // optJSONObject gives null when "id" is missing or not an object; JSONUtil.merge combines
        // that with the current id, and its result becomes the new id.
        this.id = JSONUtil.merge(obj.optJSONObject("id"), this.id);
        // Same reset-on-key rule as engagement.
        if (obj.has("joinMethod")) {
            this.joinMethod = Lists.newArrayList();
            final JSONArray joins = obj.optJSONArray("joinMethod");
            if (joins != null) {
                for (int i = 0; i < joins.length(); i++) {
                    this.joinMethod.add(joins.optJSONObject(i));
                }
            }
        }
        this.postCount = obj.optString("postCount", this.postCount);
        this.readCount = obj.optString("readCount", this.readCount);
        this.subscribeCount = obj.optString("subscribeCount", this.subscribeCount);
        this.visitCount = obj.optString("visitCount", this.visitCount);
    }

    @Override
    public JsonConstructable shallowCopy() { return new ChannelStats(this); }

    @Override
    public void setExists(final Existence exists) { this.exists = exists; }

    /**
     * Uses the same fields as equals, with JSONUtil.hashCode for id to match the JSONUtil.isEqual
     * comparison below.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.commentCount == null) ? 0 : this.commentCount.hashCode());
        result = prime * result + ((this.engagement == null) ? 0 : this.engagement.hashCode());
        result = prime * result + ((this.hypeCount == null) ? 0 : this.hypeCount.hashCode());
        result = prime * result + ((this.id == null) ? 0 : JSONUtil.hashCode(this.id));
        result = prime * result + ((this.joinMethod == null) ? 0 : this.joinMethod.hashCode());
        result = prime * result + ((this.postCount == null) ? 0 : this.postCount.hashCode());
        result = prime * result + ((this.readCount == null) ? 0 : this.readCount.hashCode());
        result = prime * result + ((this.subscribeCount == null) ? 0 : this.subscribeCount.hashCode());
        result = prime * result + ((this.visitCount == null) ? 0 : this.visitCount.hashCode());
        result = prime * result + ((this.exists != null) ? this.exists.hashCode() : 0);
        return result;
    }

    /**
     * Returns false at the first differing field, and the getClass check keeps subclass instances
     * unequal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (this.getClass() != obj.getClass()) {
            return false;
        }

        final ChannelStats other = (ChannelStats) obj;
        if (this.commentCount == null) {
            if (other.commentCount != null) {
                return false;
            }
        } else if (!this.commentCount.equals(other.commentCount)) {
            return false;
        }

        if (this.engagement == null) {
            if (other.engagement != null) {
                return false;
            }
        } else if (!this.engagement.equals(other.engagement)) {
            return false;
        }

        if (this.hypeCount == null) {
            if (other.hypeCount != null) {
                return false;
            }
        } else if (!this.hypeCount.equals(other.hypeCount)) {
            return false;
        }

        if (this.id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!JSONUtil.isEqual(this.id, other.id)) {
            return false;
        }

        if (this.joinMethod == null) {
            if (other.joinMethod != null) {
                return false;
            }
        } else if (!this.joinMethod.equals(other.joinMethod)) {
            return false;
        }

        if (this.postCount == null) {
            if (other.postCount != null) {
                return false;
            }
        } else if (!this.postCount.equals(other.postCount)) {
            return false;
        }

        if (this.readCount == null) {
            if (other.readCount != null) {
                return false;
            }
        } else if (!this.readCount.equals(other.readCount)) {
            return false;
        }

        if (this.subscribeCount == null) {
            if (other.subscribeCount != null) {
                return false;
            }
        } else if (!this.subscribeCount.equals(other.subscribeCount)) {
            return false;
        }

        if (this.visitCount == null) {
            if (other.visitCount != null) {
                return false;
            }
        } else if (!this.visitCount.equals(other.visitCount)) {
            return false;
        }

        // Existence is part of equality, so identical statistics in different existence states are
        // unequal.
        return this.exists.equals(other.exists);
    }
}
