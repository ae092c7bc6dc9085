package com.torrotia.util;

import com.torrotia.Ln;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json util methods.
 */

public final class JSONUtil {

    /**
     * Compare two JSONObjects. If and only if the two argument objects contain equal key-value maps
     * will the method return true
     * 
     * @param one the first object in the comparison
     * @param other the second object in the comparison
     * @return true if the contents of the two objects are equal.
     */
    public static boolean isEqual(JSONObject one, JSONObject other) {
        if (one == other) {
            return true;
        }
        if (one == null && other == null) {
            return true;
        }
        if (other == null || one == null) {
            return false;
        }
        // If the two are being compared they should
        // be of the same class
        if (one.getClass() != other.getClass()) {
            return false;
        }
        if (one.length() != other.length()) {
            return false;
        }

        Iterator<String> keySetIterator = one.keys();
        while (keySetIterator.hasNext()) {
            String key = keySetIterator.next();

            try {

                Object oneVal = one.get(key);

                Object otherVal = other.get(key);

                if (oneVal == null) {
                    return false;
                } else if (oneVal instanceof JSONObject) {
                    if (!(otherVal instanceof JSONObject) || !isEqual((JSONObject) oneVal, (JSONObject) otherVal)) {
                        return false;
                    }
                } else {
                    if (!valueEqual(oneVal, otherVal)) {
                        return false;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // The key is missing from the other object
                return false;
            }
        }

        return true;
    }

    private static boolean valueEqual(Object a, Object b) {
        if (a instanceof JSONObject) {
            return b instanceof JSONObject && isEqual((JSONObject) a, (JSONObject) b);
        }
        if (a instanceof JSONArray) {
            if (!(b instanceof JSONArray) || ((JSONArray) a).length() != ((JSONArray) b).length()) {
                return false;
            }
            for (int i = 0; i < ((JSONArray) a).length(); i++) {
                if (!valueEqual(((JSONArray) a).opt(i), ((JSONArray) b).opt(i))) {
                    return false;
                }
            }
            return true;
        }
        return a == null ? b == null : a.equals(b);
    }

    private static int valueHash(Object v) {
        if (v instanceof JSONObject) {
            return hashCode((JSONObject) v);
        }
        if (v instanceof JSONArray) {
            int h = 1;
            for (int i = 0; i < ((JSONArray) v).length(); i++) {
                h = h * 31 + valueHash(((JSONArray) v).opt(i));
            }
            return h;
        }
        return v == null ? 0 : v.hashCode();
    }

    /**
     * Compute a hash code for the content of a JSONObject
     * 
     * @param jsonObject the object to hash
     * @return the hash code for the object contents
     */
    public static int hashCode(JSONObject jsonObject) {
        int retVal = 0;
        if (jsonObject == null) {
            retVal = 0;
        } else {
            retVal = 1;
            Iterator<String> keySetIterator = jsonObject.keys();
            while (keySetIterator.hasNext()) {
                String key = keySetIterator.next();
                try {
                    Object jsonVal = jsonObject.get(key);
                    if (jsonVal == null) {
                        retVal = retVal + key.hashCode();
                    } else if (jsonVal instanceof JSONObject) {
                        retVal = retVal + key.hashCode() + hashCode((JSONObject) jsonVal);
                    } else {
                        retVal = retVal + key.hashCode() + valueHash(jsonVal);
                    }
                } catch (JSONException e) {
                    Ln.e(e);
                }
            }
        }
        return retVal;
    }

    /**
     * Merges two JSONObjects together. Every key of the src object is put into a clone of the
     * target object, overwriting the target's value. Where both values are JSONObjects they are
     * merged recursively.
     * 
     * @param src the object whose values take precedence
     * @param target the argument to be overwritten
     * @return a clone of the target with any changes from src applied
     */
    public static JSONObject merge(JSONObject src, JSONObject target) {
        JSONObject retVal = null;
        if (src == null) {
            retVal = clone(target);
        } else if (target == null) {
            retVal = clone(src);
        } else {
            retVal = clone(target);

            Iterator<String> keySetIterator = src.keys();
            while (keySetIterator.hasNext()) {
                String key = keySetIterator.next();
                try {
                    JSONObject oldObj = retVal.optJSONObject(key);
                    Object newValue = src.get(key);
                    if (oldObj == null || !(newValue instanceof JSONObject)) {
                        retVal.put(key, newValue);
                    } else {
                        retVal.put(key, merge((JSONObject) newValue, oldObj));
                    }
                } catch (JSONException e) {
                    Ln.e(e);
                }
            }
        }

        return retVal;
    }

    /**
     * Clone a json object or array
     * 
     * @param o an object or array to clone
     * @return the clone of the object
     */
    private static Object cloneObj(Object o) {
        if (o instanceof JSONObject) {
            o = clone((JSONObject) o);
        } else if (o instanceof JSONArray) {
            o = clone((JSONArray) o);
        }

        return o;
    }

    /**
     * This method converts a Collection to a json array, converting its elements recursively.
     * Any other object is returned unchanged.
     * 
     * @param toConvert the object to convert to json array if it is a collection
     * @return the converted object
     */
    public static Object objectToJson(Object toConvert) {
        Object retVal = toConvert;
        if (toConvert instanceof Collection<?>) {
            Collection<Object> coll = (Collection<Object>) toConvert;
            retVal = new JSONArray();

            Iterator<Object> it = coll.iterator();
            while (it.hasNext()) {
                ((JSONArray) retVal).put(objectToJson(it.next()));
            }
        }

        return retVal;
    }

    public static JSONObject optObject(JSONObject obj, String key) {
        JSONObject retVal = null;
        retVal = obj.optJSONObject(key);
        if (retVal == null) {
            retVal = new JSONObject();
        }
        return retVal;
    }

    public static JSONObject clone(JSONObject original) {
        JSONObject retVal = new JSONObject();
        try {

            Iterator<String> keys = original.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object toClone = original.opt(key);
                retVal.put(key, cloneObj(toClone));
            }
        } catch (JSONException e) {
            Ln.e(e);
        }
        return retVal;
    }

    public static JSONArray clone(JSONArray original) {
        JSONArray retVal = new JSONArray();
        try {
            for (int x = 0; x < original.length(); x++) {
                retVal.put(cloneObj(original.get(x)));
            }
        } catch (JSONException e) {
            Ln.e(e);
        }

        return retVal;
    }

    /**
     * Reads a long that may arrive as a decimal string or a number; an absent key gives current
     * and an empty string gives 0.
     */
    public static long optLong(JSONObject json, String key, long current) {
        if (!json.has(key)) {
            return current;
        }
        String value = json.optString(key, "");
        return value.isEmpty() ? 0L : Long.parseLong(value);
    }

    /**
     * Reads a list of strings; an absent key gives current, a value that is not an array an
     * empty list.
     */
    public static List<String> optStringList(JSONObject json, String key, List<String> current) {
        if (!json.has(key)) {
            return current;
        }
        List<String> result = new ArrayList<String>();
        JSONArray array = json.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            result.add(array.optString(i));
        }
        return result;
    }
}
