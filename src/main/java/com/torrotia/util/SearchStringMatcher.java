package com.torrotia.util;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 *
 * This class searches in a target string for a search string, where the search string is used as a regular
 * expression that must start at a word boundary.
 * The search is case insensitive and runs of whitespace in the search string are collapsed to a single space.
 *
 * i.e. <code>"hello world"</code> would match <code>"hEllo World"</code>.
 *
 */
public class SearchStringMatcher {

    private final Pattern mPattern;

    private static final SearchStringMatcher mAllMatcher = new SearchStringMatcher() {
        public boolean matches(String value) { return true; }
    };
    private static final SearchStringMatcher mNoneMatcher = new SearchStringMatcher() {
        public boolean matches(String value) { return false; }
    };

    /**
     * Dummy constructor that can be passed to anonymous subclass of SearchStringMatcher
     */
    private SearchStringMatcher() {
        mPattern = null;
    }

    private SearchStringMatcher(String search) {
        // - throw a java.util.regex.PatternSyntaxException if we can't build the pattern
        mPattern = Pattern.compile("\\b" + simplified(search), Pattern.CASE_INSENSITIVE);
    }

    private static final String[] mEmoticons = new String[] {
            ":)",   // happy
            ":D",   // big smile
            "#=-s", // shy
            "\\=D/",// hands up
            ":|"    // bored
    };

    /**
     * Create a SearchStringMatcher for the given string query and returns it.
     * If the given search string is empty, the SearchStringMatcher returned will match all strings (matches() method will always return true)
     * If the given query cannot be transformed into a valid regexp, the SearchStringMatcher returned will never match anything (matches() method will always return false)
     * @param search The search string used by the returned SearchStringMatcher
     * @returns The new SearchStringMatcher for the given string query
     */
    public static SearchStringMatcher forQuery(String search) {
        if (search.isEmpty()) {
            return mAllMatcher;
        }
        else {
            try {
                return new SearchStringMatcher(search);
            }
            catch (PatternSyntaxException e) {
                return mNoneMatcher;
            }
        }
    }

    /**
     * Remove extra whitespaces from the string provided.
     * This function is protected so it can be overriden for unit testing purpose
     * @param str The string to simplify
     * @return The simplified transformed string
     */
    protected String simplified(String str) {
        return str.replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Verifies that the value provided contains the search string, case insensitively
     * (ex: search string "hello world" and value "hEllo World" matches)
     * @param value The value to check against the search string
     * @return <code>true</code> if the given value matches the search string provided in the SearchStringMatcher constructor
     */
    public boolean matches(String value) {
        return mPattern.matcher(value).find();
    }

}
