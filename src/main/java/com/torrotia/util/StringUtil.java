package com.torrotia.util;

public class StringUtil {
    /**
     * Will always return a non-null string
     * @param str - Input
     * @return Input string if not null, empty string otherwise.
     */
    public static String safeString(String str) {
        return str == null ? "" : str;
    }

    /**
     * Will always return a non-null string
     * @param obj - Input
     * @return The object's toString() if not null, empty string otherwise.
     */
    public static String safeToString(Object obj) {
        return obj != null ? obj.toString() : "";
    }

    /**
     * @param str string to check
     * @return true if the string is null or trims to empty
     */
    public static boolean isEmpty(String str) {
        return Equal.isEqual(safeString(str).trim(), "");
    }
}
