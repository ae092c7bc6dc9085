package com.torrotia.bbmds.internal;

import com.torrotia.util.Create;

import org.json.JSONObject;

public class JsonConstructableUtil {
    /**
     * Creates a temporary instance of {@code clazz} from {@code object} and returns its
     * primary key.
     * @param object object to create primary key from
     * @param clazz implementation class
     * @return the primary key of the temporary instance.
     */
    public static <T extends JsonConstructable> String getPrimaryKey(JSONObject object,
            Class<T> clazz) {
        // The key is derived by running the class's own setAttributes on a throwaway instance, so
        // it follows that class's parsing rules.
        T temp = Create.instance(clazz);
        temp.setAttributes(object);
        return temp.getPrimaryKey();
    }
}
