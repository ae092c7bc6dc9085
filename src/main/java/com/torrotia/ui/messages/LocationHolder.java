/*
 * Shows a shared-location message as a bubble with sender, date and a formatted address.
 * createView inflates the layout and keeps its views, so it must run before setMessage writes to
 * them. setMessage stores the message, sets the bubble background through BubbleUtil, and fills
 * the text from the model's location and user records. The address is formatted with
 * LocationUtil.parseAddress.
 */
package com.torrotia.ui.messages;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrotia.R;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.Location;
import com.torrotia.bbmds.Message;
import com.torrotia.bbmds.User;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.ui.ObservingImageView;
import com.torrotia.ui.activities.MessageBubbleColorAssignment;
import com.torrotia.util.DateUtil;

public class LocationHolder implements MessageViewHolder {

    /**
     * A shared placeholder so that mMessage is not null before the first setMessage call.
     */
    private static Message defaultMessage = new Message();
    private final MessageBubbleColorAssignment mBubbleColors;
    private final Context mContext;
    private final BbmdsModel mModel;
    ObservingImageView messagePhoto;
    private Message mMessage = defaultMessage;
    private TextView mSenderTextView;
    private TextView mDateTextView;
    private TextView mAddressTextView;
    private View.OnTouchListener mOnItemTouchListener = null;
    private View mView;

    public LocationHolder(final Context context, final BbmdsModel model, final MessageBubbleColorAssignment bubbleColors) {
        this.mContext = context;
        this.mModel = model;
        this.mBubbleColors = bubbleColors;
    }

    /** {@inheritDoc} */
    @Override
    public View createView(final LayoutInflater inflater, final ViewGroup parent) {
        final View view = inflater.inflate(R.layout.msg_convo_location, parent, false);
        mSenderTextView = (TextView)view.findViewById(R.id.message_sender);
        mDateTextView = (TextView) view.findViewById(R.id.message_date);
        mAddressTextView = (TextView) view.findViewById(R.id.message_address);
        mAddressTextView.setOnTouchListener(mOnItemTouchListener);
        mAddressTextView.setMovementMethod(LinkMovementMethod.getInstance());
        messagePhoto = (ObservingImageView)view.findViewById(R.id.image_message_content);
        if (messagePhoto != null){
            messagePhoto.setAnimationAllowed(false);
        }
        // The photo view shows a fixed black backdrop; no location image is loaded into it here.
        this.messagePhoto
                .setImageResource(R.drawable.black_backdrop);
        messagePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Message details = mMessage;
            }
        });
        mView = view;
        return view;
    }

    /** {@inheritDoc} */
    @Override
    public void setMessage(final DecoratedMessage message, final boolean isConference) {
        this.mMessage = message.getMessage();
        // mView must already come from createView; the bubble shape follows the message's merge
        // flags and the conference flag.
        BubbleUtil.setBackground(mView, mBubbleColors, message, isConference);
        final String locationId = mMessage.locationId;
        // Null or empty ids clear the address, sender and date, so a reused row shows no stale
        // text.
        if(!TextUtils.isEmpty(locationId)){
            mModel.getLocationList();
            // The location record is looked up by the message's id, and the sender is looked up by
            // the message's sender URI.
            final Location loc = mModel.getLocation(locationId);
            final User sender = mModel.getUser(mMessage.senderUri);
            // The address is built from the location's street, city, state, country and postal
            // code, laid out on up to two lines.
            mAddressTextView.setText(LocationUtil.parseAddress(loc));
            mSenderTextView.setText(BbmdsUtil.getUserName(sender));
            mDateTextView.setText(DateUtil.observableChatBubbleHeaderTimestamp(mContext, mMessage.timestamp));

        } else {
            mAddressTextView.setText("");
            mSenderTextView.setText("");
            mDateTextView.setText("");
        }
    }

}
