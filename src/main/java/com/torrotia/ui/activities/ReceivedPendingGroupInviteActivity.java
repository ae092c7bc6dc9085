/*
 * Shows a received group invitation that has not been answered yet and lets the user accept or
 * decline it. While the activity is resumed, an observable monitor fills the title, avatar, name,
 * PIN, message and date from the invitation named by the "invite_id" intent extra. onResume also
 * sends a message that clears the invitation's unread marker. Accept starts a single-shot monitor
 * that waits until the invitation exists, then sends the acceptance, first asking a security
 * question if the invitation has one. Ignore opens a dialog asking whether to notify the sender,
 * and every response path finishes the activity after sending.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.AppModel;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.bbmds.PinToUser;
import com.torrotia.groups.GroupInvitation;
import com.torrotia.groups.GroupsModel;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.observers.SingleshotMonitor;
import com.torrotia.ui.ActionBarItem;
import com.torrotia.ui.FooterActionBar;
import com.torrotia.ui.ObservingImageView;
import com.torrotia.ui.dialogs.BBInfoAndCheckboxDialog;
import com.torrotia.ui.dialogs.BBInfoAndInputDialog;
import com.torrotia.util.DateUtil;
import com.torrotia.util.Existence;
import com.torrotia.util.Util;

/*
 * This view will come up for a Received group invitation and not responded to yet, the user needs to accept or decline
 */
public class ReceivedPendingGroupInviteActivity extends ChildActivity {
    private String mInviteId;
    private ObservingImageView mAvatar;
    private TextView mName;
    private TextView mPin;
    private TextView mMessage;
    private TextView mDate;
    private FooterActionBar mFooterActionBar;
    private TextView mActionBarTitle;
    private Context mContext;

    private final AppModel mModel = Alaska.getModel();
    /**
     * runUntilTrue returns false, and does nothing, until the invitation's existence is YES; it
     * returns true once a response has been sent or the challenge dialog shown.
     */
    private final SingleshotMonitor mAcceptGroupInviteMonitor = new SingleshotMonitor() {

        @Override
        protected boolean runUntilTrue() {
            final GroupInvitation invite = mModel.getGroups().getGroupInvitation(mInviteId);
            final boolean result = invite.exists == Existence.YES;
            if (!result) {
                return false;
            }
            // A null or empty security question means the acceptance needs no answer and is sent
            // at once.
            if (TextUtils.isEmpty(invite.securityQuestion)) {
                // process the accept message
                mModel.getGroups().send(GroupsModel.Msg.groupInvitationResponse(mInviteId, "Accept"));
                // we're done, don't need to be here anymore
                finish();
            } else {
                // Present the security challenge dialog
                final BBInfoAndInputDialog dialog = new BBInfoAndInputDialog(ReceivedPendingGroupInviteActivity.this);
                dialog.setTitle(R.string.dialog_title_warning);
                dialog.setFirstLineText(invite.securityQuestion);
                dialog.setInputHint(R.string.dialog_group_security_challenge_input_hint);
                // Limits the typed answer to 32 characters.
                dialog.setInputMaxLength(32);
                dialog.setSecondLineText(R.string.dialog_group_security_challenge_message);
                dialog.setOnRightButtonClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The typed answer rides on the same Accept message through
                        // securityResponse.
                        mModel.getGroups().send(GroupsModel.Msg.groupInvitationResponse(mInviteId, "Accept").securityResponse(dialog.getEditBoxValue()));
                        // we're done, don't need to be here anymore
                        finish();
                    }
                });
                dialog.show();
            }
            return true;
        }
    };

    private void handleInviteAccept() {
        // The accept work is left to the monitor, so tapping Accept before the invitation has
        // loaded still completes once it exists.
        mAcceptGroupInviteMonitor.activate();
    }

    private void handleInviteIgnore() {

        // Collecting contact information to be used later during ignore
        // operation
        final String contactName = mName.getText().toString();

        final BBInfoAndCheckboxDialog dialog = new BBInfoAndCheckboxDialog(this);
        // Setting dialog title with contact name
        dialog.setTitle(String.format(getString(R.string.dialog_group_invite_ignore_title), contactName));
        dialog.setFirstCheckboxLabel(R.string.notify_sender);
        dialog.setFirstLineText(String.format(getString(R.string.dialog_group_invite_ignore_content), contactName));
        dialog.setOnRightButtonClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A checked box declines and notifies the sender; an unchecked one declines
                // silently.
                final String action = dialog.isFirstCheckboxChecked() ? "DeclineSendResponse" : "DeclineDontSendResponse";
                mModel.getGroups().send(GroupsModel.Msg.groupInvitationResponse(mInviteId, action));
                // we're done, don't need to be here anymore
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    private final FooterActionBar.FooterActionBarListener mFooterActionBarListener = new FooterActionBar.FooterActionBarListener() {
        @Override
        public void onOverflowAction() {
        }

        @Override
        public void onBackAction() {
            finish();
        }

        @Override
        public void onAction(int index) {
            // These indexes match the positions given to addAction in onCreate: 0 is Accept and 1
            // is Ignore.
            switch (index) {
            // Accept
                case 0: {
                    handleInviteAccept();
                    break;
                }
                // Ignore
                case 1: {
                    handleInviteIgnore();
                    break;
                }
            }
        }
    };

    // The virtual place to hold the observable bits like name/avatar etc.
    private final ObservableMonitor mMonitor = new ObservableMonitor() {
        @Override
        protected void run() {
            final GroupInvitation groupInvite = mModel.getGroups().getGroupInvitation(mInviteId);

            // Group and contact info details
            mActionBarTitle.setText(String.format(getResources().getString(R.string.invitation_from_header), groupInvite.groupName));
            // The inviter's PIN is mapped to a user Uri, whose user record supplies the avatar
            // image.
            final PinToUser pinToUser = mModel.getBbmds().getPinToUser(groupInvite.inviterPin);
            mAvatar.setObservableImage(mModel.getBbmds().getAvatar(mModel.getBbmds().getUser(pinToUser.userUri)));
            mName.setText(groupInvite.inviterDisplayName);
            mPin.setText(String.format(getResources().getString(R.string.chat_header_pin), groupInvite.inviterPin));
            // Group invite message
            mMessage.setText(String.format(getResources().getString(R.string.group_invitation_chat_message), groupInvite.inviterDisplayName, groupInvite.groupName));
            // The date uses an observable timestamp helper, so it is built through the same
            // observable model as the other fields.
            mDate.setText(DateUtil.observableGroupVerboseTimestamp(mContext, groupInvite.timestamp));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Ln.lc("onCreate", ReceivedPendingGroupInviteActivity.class);

        setContentView(R.layout.activity_received_pending_group_invite);
        final Intent intent = getIntent();
        mContext = this;
        mInviteId = intent.getStringExtra("invite_id");
        // When the id is missing or empty, the helper finishes the activity and returns true, so
        // the rest of onCreate is skipped and no views are set up.
        if (Util.checkStateOrFinish(this, mInviteId != null && !mInviteId.isEmpty(), "No invite ID specified in Intent")) {
            return;
        }

        final ActionBar ab = getActionBar();
        ab.setCustomView(R.layout.actionbar_generic_view);
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBarTitle = ((TextView) ab.getCustomView().findViewById(R.id.actionbar_title_text));

        mFooterActionBar = (FooterActionBar) findViewById(R.id.widget_footer_actionbar);
        mFooterActionBar.addAction(new ActionBarItem(this, R.drawable.ic_action_accept, R.string.ab_group_invite_accept), 0);
        mFooterActionBar.addAction(new ActionBarItem(this, R.drawable.ic_ab_cancel_invite, R.string.ab_group_invite_ignore), 1);
        mFooterActionBar.setOverflowEnabled(false);
        mFooterActionBar.setFooterActionBarListener(mFooterActionBarListener);

        // Group invite details
        mAvatar = (ObservingImageView) findViewById(R.id.iv_invitation_sender_icon);
        mName = (TextView) findViewById(R.id.tv_invitation_sender_name);
        mPin = (TextView) findViewById(R.id.tv_invitation_sender_pin);
        mMessage = (TextView) findViewById(R.id.tv_group_invite_message);
        mDate = (TextView) findViewById(R.id.tv_group_invite_date);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ln.lc("onResume", ReceivedPendingGroupInviteActivity.class);
        // The display monitor is activated here and disposed in onPause, so the fields are filled
        // only while the screen is in the foreground.
        mMonitor.activate();
        // the group invite is no longer pending so the red dot needs to be cleared.
        mModel.getGroups().send(GroupsModel.Msg.groupClearSplatInvitation().invitationId(mInviteId));
    }

    @Override
    protected void onPause() {
        // The monitor is disposed before super.onPause so it stops before the activity leaves the
        // foreground.
        mMonitor.dispose();
        Ln.lc("onPause", ReceivedPendingGroupInviteActivity.class);
        super.onPause();
    }
}
