package com.torrotia.ui;

import android.content.Context;
import android.text.Spannable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torrotia.util.inlineimage.InlineImageUtil;

/**
 * This class provides a TextView with the ability to format its text. It
 * accepts any string and uses the InlineImageUtil to convert all of the
 * emoticons and other inline images and formatted strings into the correct
 * images.
 */
public class InlineImageTextView extends TextView {
    private String mLastFormattedText = "";
    private Spannable mSpannable = null;

    public InlineImageTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(final CharSequence text, final BufferType type) {
        // Text equal to the last converted text is not converted again. The cached mSpannable is
        // set instead.
        if (text != null
                && !text.equals("")
                && !text.equals(mLastFormattedText)) {
            // Wait for the mSpannable construction to return before setting the
            // TextView to the new text (don't clear).
            mSpannable = InlineImageUtil.getInstance(getContext())
                    .insertInlineImages(text, getTextSize());
            mLastFormattedText = text.toString();
            super.setText(mSpannable, type);
        } else if (text == null || text.equals("")) {
            super.setText(text, type);
        } else {
            super.setText(mSpannable, type);
        }
    }
}
