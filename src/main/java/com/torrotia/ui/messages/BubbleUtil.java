/*
 * Chooses chat bubble backgrounds and turns message text into a Spannable with clickable links.
 * setBackground picks a resource set from the message direction and the conference flag, then one
 * of four shapes from the DecoratedMessage merge flags. formatInput links in a fixed order: web
 * URLs and emails, then eight-hex-digit pins, then phone numbers. The order matters because the
 * phone pass skips any match that overlaps a span from the earlier passes.
 */
package com.torrotia.ui.messages;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.View;

import com.torrotia.Alaska;
import com.torrotia.invite.InviteUtil;
import com.torrotia.ui.activities.MainActivity;
import com.torrotia.ui.activities.MessageBubbleColorAssignment;
import com.torrotia.util.Existence;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BubbleUtil {

    /**
     * Matches eight hex digits as a whole word, with an optional "pin:" prefix and ignoring case,
     * so "PIN:2a3b4c5d" and "2a3b4c5d" both match; a nine-character hex run does not, because of
     * the word boundaries.
     */
    private final static Pattern PIN_PATTERN = Pattern.compile("\\b(pin:)?[0-9a-f]{8}\\b", Pattern.CASE_INSENSITIVE);

    public static void setBackground(final View view, final MessageBubbleColorAssignment bubbleColors, final DecoratedMessage decoratedMessage, final boolean isConference) {
        final MessageBubbleColorAssignment.BubbleResources resources;
        // Outgoing messages use one shared resource set; incoming ones differ per sender only in
        // conferences.
        if (decoratedMessage.getMessage().incoming){
            if(isConference){
                resources = bubbleColors.getMultiChatResourcesFor(decoratedMessage.getMessage().senderUri);
            } else {
                resources = bubbleColors.getSingleChatIncoming();
            }
        } else {
            resources = bubbleColors.getOutgoing();
        }
        final boolean above = decoratedMessage.shouldMergeBefore();
        final boolean below = decoratedMessage.shouldMergeAfter();
        // The two merge flags cover every case: both set gives middle, neither gives full, only
        // below gives top, and only above gives bottom.
        if(above && below){
            view.setBackgroundResource(resources.middle);
        } else if(!above && !below){
            view.setBackgroundResource(resources.full);
        } else if(!above){
            view.setBackgroundResource(resources.top);
        } else if(!below){
            view.setBackgroundResource(resources.bottom);
        }
    }

    /**
     * To be called by the various view holders for their message body.
     * @param context The context
     * @param text the input text of the chat
     * @return a spannable string that has pulled out links, phone numbers, and pins
     */
    public static Spannable formatInput(final Context context, final CharSequence text) {
        String rawText = text.toString();
        Spannable spannable = new SpannableString(rawText);

        // Web URLs and emails are linked first so that the phone filter below can see their spans.
        Linkify.addLinks(spannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES); // Linkify web urls and emails

        Matcher pinMatcher = PIN_PATTERN.matcher(text); // Linkify pins
        while (pinMatcher.find()) {
            String pinText;
            // A length of 12 means the four-character "pin:" prefix matched along with the 8
            // digits, so it is stripped and only the digits are looked up.
            if (pinMatcher.group().length() == 12) { // "pin:" prefix
                pinText = pinMatcher.group().substring("pin:".length());
            } else {
                pinText = pinMatcher.group();
            }
            final String pin = pinText;
            // The pin is resolved when the text is formatted, so whether a tap opens a chat or an
            // invite is fixed at that time.
            String userUri = Alaska.getBbmdsModel().getPinToUser(pin).userUri;
            ClickableSpan pinCheckSpan;
            if (Alaska.getBbmdsModel().hasContact(userUri) == Existence.YES) {
                pinCheckSpan = new ClickableSpan() {
                    @Override
                    public void onClick(final View widget) {
                        MainActivity.startChatWith(context, userUri);
                    }
                };
            } else {
                pinCheckSpan = new ClickableSpan() {
                    @Override
                    public void onClick(final View widget) {
                        InviteUtil.startContactPinInvite((Activity)context, pin);
                    }
                };
            }
            spannable.setSpan(pinCheckSpan, pinMatcher.start(), pinMatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } // Pins end

        // Custom MatchFilter to not linkify phone numbers in text that has already been linkified.
        final ClickableSpan[] currentSpans = spannable.getSpans(0, spannable.length(), ClickableSpan.class);
        Linkify.MatchFilter phoneNumberMatchFilter = new Linkify.MatchFilter() {
            @Override
            public boolean acceptMatch(final CharSequence s, final int start, final int end) {
                for (ClickableSpan span : currentSpans) {
                    int spanStart = spannable.getSpanStart(span);
                    int spanEnd = spannable.getSpanEnd(span);
                    // This is a half-open overlap test: a phone match at 5–12 against a pin span
                    // at 0–8 overlaps, so the match is dropped.
                    if ((start < spanEnd) && (end > spanStart)) {
                        return false;
                    }
                }
                // Only accept matches containing at least five digits
                {
                    int length = 0;
                    // Digits are counted and the method returns as soon as the fifth is seen, so
                    // "555-12" is accepted and "555-1" is rejected.
                    for (int i = start; i < end; i++) {
                        if (Character.isDigit(s.charAt(i))
                                && (++length >= 5)) {
                            return true;
                        }
                    }
                    return false;
                }
            }
        };

        // Accepted matches become "tel:" links, with the matched text rewritten by the platform's
        // phone transform filter.
        Linkify.addLinks(spannable, Patterns.PHONE, "tel:", phoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter); // Linkify phone numbers

        return spannable;
    }

}
