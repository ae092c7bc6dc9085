package com.torrotia.util.inlineimage;

import java.util.List;

public final class InlineImageSet {

    private static final String[] PROTOCOL_STRINGS = new String[]{"http://", "https://", "ftp://", "mailto:", "file://"};

    private final StringMatcher<Boolean> mNetworkProtocols = new StringMatcher<Boolean>(PROTOCOL_STRINGS.length);

    private final StringMatcher<KeyEntry> mImageMatcher;

    public InlineImageSet(final int maxImagesPerChar) {
        for (final String protocol : PROTOCOL_STRINGS) {
            mNetworkProtocols.add(protocol, true);
        }

        // The protocols act as exclusions. maxImagesPerChar only sets the initial capacity of the
        // root table and limits nothing.
        mImageMatcher = new StringMatcher<KeyEntry>(maxImagesPerChar, mNetworkProtocols);
    }

    void add(final String text, final KeyEntry entry) {
        // Entries keyed -1 are dropped and can never match.
        if (entry.key != -1) {
            mImageMatcher.add(text, entry);
        }
    }

    /**
     * scan the input string and look for matches in the string set. Returns a list of matches in the input string. A Match is a description of the index
     * range that matched an entry in the set.
     */
    public List<StringMatcher.StringSetMatch<KeyEntry>> findMatches(CharSequence str) {
        return mImageMatcher.findMatches(str);
    }

    public static final class KeyEntry {
        public final int key;
        public final InlineImageUtil.InlineImageType type;

        public KeyEntry(final int key, final InlineImageUtil.InlineImageType type) {
            this.key = key;
            this.type = type;
        }
    }
}
