/*
 * Gives each participant URI a stable index into ten multi-chat bubble sets held in a list.
 * getColorForUser hands out indexes round-robin the first time it sees a URI and stores them in a
 * map, so later calls for that URI return the same index. Outgoing and one-to-one incoming bubbles
 * use fixed sets, built anew on each call.
 */
package com.torrotia.ui.activities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageBubbleColorAssignment {

    /**
     * Next index to hand out; it always stays between 0 and mMaxColors - 1.
     */
    private int mNextColor = 0;
    /**
     * Equals the list size, 10, once the constructor finishes.
     */
    private int mMaxColors = 0;

    /**
     * Never cleared, so it grows by one entry for each distinct URI seen.
     */
    private final Map<String, Integer> mColorAssignments = new HashMap<String, Integer>();

    private final List<BubbleResources> mBubbleResources = new java.util.ArrayList<BubbleResources>();

    public MessageBubbleColorAssignment() {

        // 0-9
        mBubbleResources.add(new BubbleResources(2130837546, 2130837549, 2130837548,
                2130837547));
        mBubbleResources.add(new BubbleResources(2130837550, 2130837553, 2130837552,
                2130837551));
        mBubbleResources.add(new BubbleResources(2130837554, 2130837557, 2130837556,
                2130837555));
        mBubbleResources.add(new BubbleResources(2130837558, 2130837561, 2130837560,
                2130837559));
        mBubbleResources.add(new BubbleResources(2130837562, 2130837565, 2130837564,
                2130837563));
        mBubbleResources.add(new BubbleResources(2130837566, 2130837569, 2130837568,
                2130837567));
        mBubbleResources.add(new BubbleResources(2130837570, 2130837573, 2130837572,
                2130837571));
        mBubbleResources.add(new BubbleResources(2130837574, 2130837577, 2130837576,
                2130837575));
        mBubbleResources.add(new BubbleResources(2130837578, 2130837581, 2130837580,
                2130837579));
        mBubbleResources.add(new BubbleResources(2130837582, 2130837585,
                2130837584, 2130837583));

        mMaxColors = mBubbleResources.size();

    }

    public int getColorForUser(String uri) {

        int color = mNextColor;

        // HashMap accepts a null key, so a null URI is treated as one more user.
        if (this.mColorAssignments.containsKey(uri)) {
            color = this.mColorAssignments.get(uri);
        } else {
            // Example with 10 sets: the tenth new URI gets 9 and mNextColor becomes 10 % 10 = 0,
            // so the eleventh new URI shares color 0 with the first.
            color = mNextColor;

            // Wrap around so that colors are reused once all of them
            // have been assigned
            mNextColor = (++mNextColor) % mMaxColors;

            this.mColorAssignments.put(uri, color);
        }

        return color;
    }

    public BubbleResources getOutgoing() {
        // A new object on each call, so changing its public fields affects only that caller's
        // copy.
        return new BubbleResources(2130837590, 2130837593, 2130837592,
                2130837591);
    }

    public BubbleResources getSingleChatIncoming() {
        return new BubbleResources(2130837545, 2130837588, 2130837587,
                2130837586);
    }

    public BubbleResources getMultiChatResourcesFor(String uri) {
        // Indexes come from the modulo assignment, so they always fall within the list.
        return mBubbleResources.get(getColorForUser(uri));
    }

    /**
     * Plain holder for four int values named full, top, middle and bottom; the fields are public
     * and mutable.
     */
    public static class BubbleResources {
        public int full;
        public int top;
        public int middle;
        public int bottom;

        public BubbleResources(int full, int top, int middle, int bottom) {
            this.full = full;
            this.top = top;
            this.middle = middle;
            this.bottom = bottom;
        }
    }
}
