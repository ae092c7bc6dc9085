package com.torrotia.util.inlineimage;

import android.util.SparseArray;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

/**
 * This class / types provide a simple way of scanning a string and build a list of matches from a set of strings. You can for example
 * construct a set of strings, such as ":)", ":(", and scan some data that may contain these strings.
 * 
 * If the scanned input contains these character sequences the returned StringSetMatches will contain the index range in the input that matches and
 * the object that you associated with the string when built.
 */
public final class StringMatcher<T> {

    public static final class StringSetMatch<T> {
        public StringSetMatch(int start, int end, T match) {
            this.start = start;
            this.end = end;
            this.match = match;
        }

        public T match;
        public int start;
        public int end;
    }

    /**
     * Trie of SparseArrays keyed by upper-cased char code. Key 0 of a node holds the data for a
     * code ending there, which is why '\0' is never followed as a character.
     */
    private final SparseArray<Object> mRoots;
    private final StringMatcher<Boolean> mExclusions;

    public StringMatcher(int initialRootSize) {
        this(initialRootSize, null);
    }

    /**
     * Initialize the string set with an initial size for the root set of characters.
     */
    public StringMatcher(int initialRootSize, StringMatcher<Boolean> exclusions) {
        mRoots = new SparseArray<Object>(initialRootSize);
        mExclusions = exclusions;
    }

    /**
     * put a str into the set and some additional meta data that can be retrieved when a match occurs.
     */
    public void add(String str, T data) {
        // Keys are upper-cased, so ":p" and ":P" are the same code. A space ends the current code
        // and starts another with the same data: "A B" adds both "A" and "B". Adding an existing
        // code replaces its data.
        final int len = str.length();
        SparseArray<Object> curMap = mRoots;
        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);
            c = Character.toUpperCase(c);
            if (c == ' ') {
                curMap.put(0, data);
                curMap = mRoots;
            } else {
                int k = Integer.valueOf(c);
                SparseArray<Object> next = (SparseArray<Object>) curMap.get(k);
                if (next == null) {
                    next = new SparseArray<Object>(5);
                    curMap.put(k, next);
                }
                curMap = next;
            }
        }
        curMap.put(0, data);
    }

    /**
     * scan the input string and look for matches in the string set. Returns a list of matches in the input string. A Match is a description of the index
     * range that matched an entry in the set.
     */
    public List<StringSetMatch<T>> findMatches(CharSequence str) {
        final List<StringSetMatch<T>> matches = new ArrayList<StringSetMatch<T>>();
        if (str != null) {
            int i = 0;
            final int end = str.length();
            // Matches come out left to right without overlap, because scanning resumes at
            // match.end. An absent result ends the scan of the rest.
            while (i < end) {
                final Optional<StringSetMatch<T>> optMatch = findMatch(str, i, end);
                if (optMatch.isPresent()) {
                    final StringSetMatch<T> match = optMatch.get();
                    matches.add(match);
                    i = match.end;
                } else {
                    break;
                }
            }
        }
        return matches;
    }

    /**
     * Find the first match in the input from a given index.
     */
    public Optional<StringSetMatch<T>> findMatch(CharSequence str, int i, int end) {
        // Takes the longest code from the earliest start it reaches. When a longer path dead-ends,
        // it backs off to the last complete code passed (p, potentialMatchEnd). Matching may run
        // on to str.length(); end only bounds where a failed search gives up.
        int start = i;
        int potentialMatchStart = i;
        SparseArray<Object> curMap = mRoots;
        Object p = null;
        int last = str.length();
        int potentialMatchEnd = potentialMatchStart;
        while (i < last) {
            final Optional<StringSetMatch<Boolean>> exclusion;
            if (mExclusions == null) {
                exclusion = Optional.<StringSetMatch<Boolean>> absent();
            } else {
                // An exclusion counts only if it begins exactly at i. With end = i + 1, the
                // exclusion search cannot slide forward.
                exclusion = mExclusions.findMatch(str, i, i + 1);
            }

            // A code completed before the exclusion is returned first. Otherwise the exclusion
            // text is skipped and matching restarts just past it, since i++ below lands on
            // excludedMatch.end.
            if (exclusion.isPresent()) {
                if (p != null) {
                    return Optional.of(new StringSetMatch<T>(potentialMatchStart, potentialMatchEnd, (T) p));
                }

                final StringSetMatch<Boolean> excludedMatch = exclusion.get();
                i = excludedMatch.end - 1;
                start = excludedMatch.end;
                curMap = mRoots;
                p = null;
                potentialMatchEnd = potentialMatchStart = start;
            } else {
                char c = str.charAt(i);
                c = Character.toUpperCase(c);
                SparseArray<Object> next;
                if (c == '\0') {
                    next = null;
                } else {
                    next = (SparseArray<Object>) curMap.get(Integer.valueOf(c));
                }
                if (next == null) {
                    // The current node ends a code, so the match stops before the char at i.
                    T t = (T) curMap.get(0);
                    if (t != null) {
                        return Optional.of(new StringSetMatch<T>(start, i, t));
                    } else if (p != null) {
                        return Optional.of(new StringSetMatch<T>(start, potentialMatchEnd, (T) p));
                    } else {
                        // Nothing matched from start. Give up if start is at end - 1 or
                        // later; otherwise retry one position further, since i++ below makes i
                        // equal the new start.
                        if (start >= (end - 1)) {
                            return Optional.absent();
                        }
                        i = start;
                        start++;
                        curMap = mRoots;
                        p = null;
                        potentialMatchEnd = potentialMatchStart = start;
                    }
                } else {
                    curMap = next;
                    if (curMap.size() > 0 && curMap.get(0) != null) {
                        p = curMap.get(0);
                        potentialMatchEnd = i + 1;
                    }
                }
            }
            i++;
        }
        // Input ran out. Take the code ending at the last char, or fall back to the last complete
        // one.
        T t = (T) curMap.get(0);
        if (t != null) {
            return Optional.of(new StringSetMatch<T>(start, last, t));
        } else if (p != null) {
            return Optional.of(new StringSetMatch<T>(start, potentialMatchEnd, (T) p));
        } else {
            return Optional.absent();
        }
    }
}
