package com.torrotia.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The comment and chat input field: an InlineImageEditText under the name the chat screens use.
 */
public class ChatEditText extends InlineImageEditText {

    public ChatEditText(Context context) {
        super(context);
    }

    public ChatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
