/*
 * Shows a conference invitation message with accept and reject buttons. createView must run before
 * setMessage, because it finds the views that setMessage fills. setMessage must run before a
 * button press, because the handlers read the stored message's invitation request id. setMessage
 * looks up the invitation and both users in the model and picks the body text from the invitation
 * status. The buttons answer by sending an "Accept" or "Deny" response through the model.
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
import com.torrotia.bbmds.ConferenceInvitation;
import com.torrotia.bbmds.Message;
import com.torrotia.bbmds.User;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.util.DateUtil;
import com.torrotia.util.Existence;

public final class InviteHolder implements MessageViewHolder {

    private final BbmdsModel mModel;
    private final Context mContext;
    /**
     * Supplied by the caller and set on the body text next to the link movement method, so the
     * caller also receives touches on that text.
     */
    private final View.OnTouchListener mOnItemTouchListener;
    private TextView messageDate;
    private TextView messageBody;
    private Button acceptButton;
    private Button rejectButton;
    private Message mMessage;

    public InviteHolder(final Context context, BbmdsModel model, final View.OnTouchListener onItemTouchListener) {
        this.mModel = model;
        this.mContext = context;
        this.mOnItemTouchListener = onItemTouchListener;
    }

    /** {@inheritDoc} */
    @Override
    public View createView(final LayoutInflater inflater, final ViewGroup parent) {
        View view = inflater.inflate(R.layout.msg_convo_invite, parent, false);
        messageDate = (TextView)view.findViewById(R.id.message_date);
        messageBody = (TextView)view.findViewById(R.id.message_body);
        // The link movement method makes the clickable spans in the HTML body respond to taps.
        messageBody.setMovementMethod(LinkMovementMethod.getInstance());
        messageBody.setOnTouchListener(mOnItemTouchListener);
        acceptButton = (Button)view.findViewById(R.id.accept_join_button);
        rejectButton = (Button)view.findViewById(R.id.reject_join_button);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onInviteAccepted();
            }
        });
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onInviteRejected();
            }
        });
        return view;
    }

    public void onInviteAccepted() {
        // Answers the invitation named by the request id of the message from the last setMessage
        // call; the only difference from onInviteRejected is the response string.
        mModel.send(BbmdsModel.Msg.conferenceInvitationResponse(mMessage.confInviteRequestId).response("Accept"));
    }

    public void onInviteRejected() {
        mModel.send(BbmdsModel.Msg.conferenceInvitationResponse(mMessage.confInviteRequestId).response("Deny"));
    }

    /** {@inheritDoc} */
    @Override
    public void setMessage(final DecoratedMessage message, final boolean isConference) {
        this.mMessage = message.getMessage();
        final Message msg = this.mMessage;
        // The invitation is fetched by the message's request id, and its invitor and invitee URIs
        // are then used to fetch both users.
        ConferenceInvitation ovInvite = mModel.getConferenceInvitation(msg.confInviteRequestId);
        final ConferenceInvitation invite = ovInvite;
        User invitor = mModel.getUser(invite.invitor);
        User invitee = mModel.getUser(invite.invitee);
        // Unless both users exist, the body is cleared and the buttons are hidden.
        if (invitor.exists == Existence.YES && invitee.exists == Existence.YES) {
            // Names are HTML-escaped because the body is later parsed with Html.fromHtml, so a
            // name like "<b>" shows as text rather than as markup.
            final String invitorName = TextUtils.htmlEncode(BbmdsUtil.getUserName(invitor));
            final String inviteeName = TextUtils.htmlEncode(BbmdsUtil.getUserName(invitee));
            String bodyText;
            int buttonVisibility = View.GONE;
            // Status is compared ignoring case. Anything other than denied or accepted counts as
            // pending, and only pending shows the buttons; for example, "DENIED" hides them and
            // uses the rejected text.
            if (invite.status.equalsIgnoreCase("Denied")) {
                bodyText = mContext.getString(R.string.invite_rejected, invitorName, inviteeName);
            } else if (invite.status.equalsIgnoreCase("Accepted")) {
                bodyText = mContext.getString(R.string.invite_accepted, inviteeName);
            } else {
                bodyText = mContext.getString(R.string.invite_pending, invitorName, inviteeName);
                buttonVisibility = View.VISIBLE;
            }
            // Visibility is set on every bind, so a view that earlier showed a pending invite
            // loses its buttons once the status changes.
            rejectButton.setVisibility(buttonVisibility);
            acceptButton.setVisibility(buttonVisibility);
            messageBody.setText(Html.fromHtml(bodyText));
            // The timestamp is formatted from the message, not the invitation, and both branches
            // show it.
            messageDate.setText(DateUtil.observableChatBubbleHeaderTimestamp(mContext, msg.timestamp));
        } else {
            rejectButton.setVisibility(View.GONE);
            acceptButton.setVisibility(View.GONE);
            messageBody.setText("");
            messageDate.setText(DateUtil.observableChatBubbleHeaderTimestamp(mContext, msg.timestamp));
        }
    }
}
