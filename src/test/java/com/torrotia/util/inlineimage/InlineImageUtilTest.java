/*
 * Checks that InlineImageUtil covers the emoticon :) in text with one drawable span over exactly
 * those two characters, while the text itself stays unchanged.
 */
package com.torrotia.util.inlineimage;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.text.Spannable;
import android.text.style.DynamicDrawableSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InlineImageUtilTest {

    @Test
    public void emoticonTextBecomesAnImageSpanAndReadsBackAsText() {
        InlineImageUtil util = InlineImageUtil.getInstance(RuntimeEnvironment.getApplication());

        Spannable spannable = util.insertInlineImages("hi :) there", 20f);

        DynamicDrawableSpan[] spans = spannable.getSpans(0, spannable.length(), DynamicDrawableSpan.class);
        assertEquals(1, spans.length);
        // The span runs from offset 3 to 5, the characters ':' and ')' right after "hi ".
        assertEquals(3, spannable.getSpanStart(spans[0]));
        assertEquals(5, spannable.getSpanEnd(spans[0]));
        // The span only decorates the text, so toString still gives the emoticon characters.
        assertEquals("hi :) there", spannable.toString());
    }
}
