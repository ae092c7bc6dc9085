/*
 * Shows a message as a date line and a body text. createView inflates the unsupported_message
 * layout once, and each setMessage call fills its two text fields. createView must run before
 * setMessage, because setMessage writes to the views that createView finds. The body gets
 * clickable link handling and the row touch listener passed in.
 */
package com.torrotia.ui.messages;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrotia.R;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.Message;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.util.DateUtil;

public class OtherMessageHolder implements MessageViewHolder {
    private final View.OnTouchListener mOnItemTouchListener;
    private final Context mContext;
    private TextView messageDate;
    private TextView messageBody;
    private final BbmdsModel mModel;

    public OtherMessageHolder(Context context, View.OnTouchListener onItemTouchListener, BbmdsModel model) {
        mOnItemTouchListener = onItemTouchListener;
        mContext = context;
        mModel = model;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        final View v =
                inflater.inflate(R.layout.unsupported_message, parent, false);

        messageDate = (TextView) v.findViewById(R.id.message_date);
        messageBody = (TextView) v.findViewById(R.id.message_body);
        messageBody.setOnTouchListener(mOnItemTouchListener);
        messageBody.setMovementMethod(LinkMovementMethod.getInstance());

        return v;
    }

    @Override
    public void setMessage(DecoratedMessage message, boolean isConference) {
        Message msg = message.getMessage();
        // A timestamp of zero or less clears the date field.
        if (msg.timestamp > 0) {
            messageDate.setText(DateUtil.observableChatBubbleHeaderTimestamp(mContext, msg.timestamp));
        } else {
            // Clearing the date matters because views are recycled, and the previous message's
            // date would otherwise remain.
            messageDate.setText("");
        }

        // The body text comes from BbmdsUtil.getMessageFromType and is passed through
        // BubbleUtil.formatInput before display.
        messageBody.setText(BubbleUtil.formatInput(mContext, BbmdsUtil.getMessageFromType(mContext, mModel, msg)));
    }
}
