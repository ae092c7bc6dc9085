package com.torrotia.bbmds.internal;

import com.torrotia.Ln;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * List descriptors are everything the BBMDS API needs to know
 * about a particular BBMDS list in order to track and interpret it.
 */
public final class ListDescriptor {
    private final String mType;
    private final Map<String, String> mDefaults;
    /**
     * The list of names is kept by reference, not copied.
     */
    private final List<String> mPrimaryKeyNames;
    private boolean mIsSingleton;
    private boolean mSupportsLiveList;

    /**
     * @param type the BBMDS type contained in data snapshot
     * @param primaryKeyNames list of fields to use to derive a primary key.
     */
    public ListDescriptor(String type, List<String> primaryKeyNames) {
        mType = type;
        mDefaults = new HashMap<String, String>();
        mPrimaryKeyNames = primaryKeyNames;
        // New descriptors are singletons and support live lists; callers opt out through the
        // chained setters.
        mIsSingleton = true;
        mSupportsLiveList = true;
    }

    /**
     * Set default value for a field in the list descriptor
     * @param key list descriptor field key
     * @param value list descriptor field value
     * @return this list descriptor
     */
    public ListDescriptor setDefault(String key, String value) {
        // Setting the same key again replaces the earlier default.
        mDefaults.put(key, value);
        return this;
    }

    /**
     * Sets whether this list is a singleton. Lists are singletons by default.
     * @param singleton whether this list is a singleton or not.
     * @return this list descriptor
     */
    public ListDescriptor setSingleton(boolean singleton) {
        mIsSingleton = singleton;
        return this;
    }

    /**
     * Sets whether this list supports live lists.
     * @param supported whether this list supports live lists or not.
     * @return this list descriptor
     */
    public ListDescriptor setSupportsLiveList(boolean supported) {
        mSupportsLiveList = supported;
        return this;
    }


    /**
     * Returns true if this is a non-multi list.
     * @return true if this list is a singleton, false otherwise.
     */
    public boolean isSingleton() {
        return mIsSingleton;
    }

    /**
     * @return True if the list supports live lists. False otherwise.
     */
    public boolean supportsLiveList() {
        return mSupportsLiveList;
    }

    /**
     * @return the list type associated with this list descriptor
     */
    public String getType() {
        return mType;
    }

    /**
     * Turns an id string into a {@link JSONObject} object
     * <p>
     * <b>NOTE</b>: the '|'-separated elements of the key are matched in order with the
     * primary key names; extra elements or names are ignored.
     * @param primaryKey '|'-separated primary key
     * @return the primary keys as an object
     */
    public JSONObject getElementFromPrimaryKey(String primaryKey) {
        JSONObject result = new JSONObject();
        // split takes a regex, so the pipe is escaped. Trailing empty elements are dropped: "a|b|"
        // gives two elements and "a||" gives one, so a missing last part leaves that name out of
        // the result.
        String[] elements = primaryKey.split("\\|");
        // With names [chatId, messageId], "c1|m2|x" gives {chatId: c1, messageId: m2}, and x is
        // ignored.
        for (int i = 0; i < Math.min(elements.length, mPrimaryKeyNames.size()); ++i) {
            try {
                result.put(mPrimaryKeyNames.get(i), elements[i]);
            } catch (JSONException e) {
                // Log and skip this element.
                Ln.e(e);
            }
        }
        return result;
    }
}
