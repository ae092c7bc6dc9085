/*
 * Message row layout that finds its sender, time and body text views after inflation and sets text
 * on them, with the time formatted by DateUtil from a long date and the view's context.
 */
package com.torrotia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrotia.R;
import com.torrotia.util.DateUtil;

public class MessageView extends RelativeLayout {

    protected TextView mSenderTextView;
    protected TextView mDateTextView;
    protected TextView mBodyTextView;

    public MessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These children exist only once inflation finishes, so the setters below cannot be used
        // earlier; subclasses can reach the fields directly.
        mSenderTextView = (TextView) findViewById(R.id.overflow_text_sender);
        mDateTextView = (TextView) findViewById(R.id.overflow_text_time);
        mBodyTextView = (TextView) findViewById(R.id.overflow_text_message);
    }

    public void setSenderText(String text) {
        mSenderTextView.setText(text);
    }

    public void setDateText(long date) {
        mDateTextView.setText(DateUtil.observableChatBubbleHeaderTimestamp(getContext(), date));
    }

    public void setBodyText(String text) {
        mBodyTextView.setText(text);
    }

}
