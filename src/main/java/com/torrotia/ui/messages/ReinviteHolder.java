/*
 * Shows a re-invitation row with accept and reject buttons for the message's sender. setMessage
 * stores the message and fills the body from an HTML string resource with the sender's name
 * escaped. Accept activates a SingleshotMonitor whose check removes the sender as a contact, then
 * sends a new invitation to the sender's first PIN and hides the buttons. Reject only sends the
 * contact removal. Both handlers read mMessage, so setMessage must run before either button is
 * tapped.
 */
package com.torrotia.ui.messages;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torrotia.R;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.Message;
import com.torrotia.bbmds.User;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.observers.SingleshotMonitor;

public final class ReinviteHolder implements MessageViewHolder {
    /**
     * Index into the sender's PIN list; 0 is the first PIN.
     */
    final private int USER_PIN_POSITION = 0;

    final private Context mContext;
    final private BbmdsModel mModel;
    final private View.OnTouchListener mOnItemTouchListener;
    private TextView messageDate;
    private TextView messageBody;

    private Button acceptButton;
    private Button rejectButton;
    private Message mMessage;
    /**
     * runUntilTrue returns false, sending nothing, while the sender is unknown or has no PIN. It
     * returns true only after both requests are sent and the row is updated.
     */
    private final SingleshotMonitor mReInviteMonitor = new SingleshotMonitor() {
        @Override
        protected boolean runUntilTrue() {
            User sender = mModel.getUser(mMessage.senderUri);
            if (sender != null && sender.pins.size() > 0) {
                mModel.send(BbmdsModel.Msg.contactRemove(mMessage.senderUri));
                mModel.send(BbmdsModel.Msg.contactInvitation().pin(sender.pins.get(USER_PIN_POSITION)).greeting(mContext.getString(R.string.autoAccept_message)));
                // The buttons are hidden and the body replaced only in the branch that sent the
                // invitation.
                acceptButton.setVisibility(View.GONE);
                rejectButton.setVisibility(View.GONE);
                messageBody.setText(mContext.getString(R.string.group_chat_invitation_accepted_message));
                return true;
            }
            return false;
        }
    };

    public ReinviteHolder(Context context, BbmdsModel model, View.OnTouchListener onTouchListener) {
        mModel = model;
        mContext = context;
        mOnItemTouchListener = onTouchListener;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_message_reinvite, parent, false);

        messageDate = (TextView) view.findViewById(R.id.message_date);

        messageBody = (TextView) view.findViewById(R.id.message_body);
        messageBody.setMovementMethod(LinkMovementMethod.getInstance());
        messageBody.setOnTouchListener(mOnItemTouchListener);

        acceptButton = (Button) view.findViewById(R.id.invite_action_accept_button);
        rejectButton = (Button) view.findViewById(R.id.invite_action_reject_button);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting does no work here; it only starts the monitor.
                mReInviteMonitor.activate();
            }
        });

        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInviteRejected();
            }
        });

        return view;
    }

    public void onInviteRejected() {
       // The buttons stay visible and the body text is unchanged after a reject.
       mModel.send(BbmdsModel.Msg.contactRemove(mMessage.senderUri));
    }

    @Override
    public void setMessage(DecoratedMessage msg, boolean isGroupMessage) {
        mMessage = msg.getMessage();
        User sender = mModel.getUser(msg.getMessage().senderUri);
        String message = mContext.getString(R.string.reinvite_message,
                TextUtils.htmlEncode(BbmdsUtil.getUserName(sender)));
        messageBody.setText(Html.fromHtml(message));
        // The date is always blanked, so a recycled row shows no earlier date.
        messageDate.setText("");
    }
}
