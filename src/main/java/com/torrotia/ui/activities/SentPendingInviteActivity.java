/*
 * Shows one sent invite that is still outstanding: either a group invite described by intent
 * extras, or a contact invite looked up by its pending-contact id. The user can cancel it from
 * here. onCreate reads the extras and binds the header and body views, and a monitor activated in
 * onResume and disposed in onPause fills them from the model. The footer's single action cancels:
 * a group invite is removed directly, while a contact invite is deleted, after a confirmation
 * dialog when it is still pending.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torrotia.Alaska;
import com.torrotia.AppModel;
import com.torrotia.Ln;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.PendingContact;
import com.torrotia.bbmds.User;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.groups.GroupsModel;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.ui.ActionBarItem;
import com.torrotia.ui.FooterActionBar;
import com.torrotia.ui.ObservingImageView;
import com.torrotia.ui.dialogs.BBInfoDialog;
import com.torrotia.util.DateUtil;
import com.torrotia.util.Util;
import com.google.zxing.client.android.R;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SentPendingInviteActivity extends ChildActivity {

    private final AppModel mModel = Alaska.getModel();
    private final BbmdsModel mBbmdsModel = Alaska.getBbmdsModel();

    private FooterActionBar mFooterActionBar;
    private ObservingImageView mAvatar;
    private TextView mInvitee;
    private TextView mStatus;
    private String mGroupName;
    private String mUser;
    private String mInviteId;
    private long mGroupInviteTimestamp;

    private TextView mSent;
    private TextView mMessage;

    private PendingContact mPendingContact;
    private boolean mIsGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Ln.lc("onCreate", SentPendingInviteActivity.class);

        setContentView(R.layout.sent_pending_invite_activity);

        Intent intent = getIntent();

        // isGroup selects which path the monitor and the cancel handler take. In group mode the
        // invitee, group name, invite id and timestamp come from the intent, with the timestamp
        // defaulting to 0.
        mIsGroup = intent.getBooleanExtra("isGroup", false);

        if (mIsGroup) {
            mUser = intent.getStringExtra("invitee");
            mGroupName = intent.getStringExtra("group_name");
            mInviteId = intent.getStringExtra("inviteId");
            mGroupInviteTimestamp = intent.getLongExtra("group_timestamp", 0);
        }

        ActionBar actionBar = getActionBar();
        actionBar.setCustomView(R.layout.profile_header);
        mInvitee = (TextView) actionBar.getCustomView().findViewById(R.id.screen_name);
        mAvatar = (ObservingImageView) actionBar.getCustomView().findViewById(R.id.avatar);
        mStatus = (TextView) actionBar.getCustomView().findViewById(R.id.status);
        mSent = (TextView) findViewById(R.id.sent_date);
        mMessage = (TextView) findViewById(R.id.invite_message);

        mFooterActionBar = (FooterActionBar) findViewById(2131361818);
        // Action id 0 is the cancel item handled in onAction.
        mFooterActionBar.addAction(new ActionBarItem(this, R.drawable.ic_cancel, R.string.action_cancel_invite), 0);
        mFooterActionBar.setOverflowEnabled(false);
        mFooterActionBar.setFooterActionBarListener(mFooterActionBarListener);

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ln.lc("onResume", SentPendingInviteActivity.class);
        mMonitor.activate();
    }

    @Override
    protected void onPause() {
        // Disposed before super.onPause so the views stop updating while paused.
        mMonitor.dispose();
        Ln.lc("onPause", SentPendingInviteActivity.class);
        super.onPause();
    }

    final private ObservableMonitor mMonitor = new ObservableMonitor() {
        @Override
        protected void run() {

            if (mIsGroup) {

                // Keeps only the text after the last slash: "a/b/c" becomes "c", and with no slash
                // lastIndexOf gives -1, so the whole string stays. The result is stored back in
                // mUser, so later runs leave it unchanged.
                int nb = mUser.lastIndexOf("/");
                mUser = mUser.substring(nb + 1, mUser.length());

                mInvitee.setText(mUser);

                mMessage.setText(String.format(getResources().getString(R.string.sent_message_group), mGroupName));

                // Shows turned down when the sent group invitation is flagged as rejected by the
                // invitee, and pending otherwise. No avatar is set in group mode.
                mStatus.setText(mModel.getGroups().getGroupInvitationSent(mInviteId).invitationRejectedByInvitee ? String.format(getResources().getString(R.string.invitation_turned_down), mGroupName) : getResources().getString(R.string.pending_request));

                mSent.setText(DateUtil.observableGroupVerboseTimestamp(getApplicationContext(), mGroupInviteTimestamp));

            } else {

                // The pending contact is fetched on each run and kept in mPendingContact, which
                // handleCancelInvite and handleDeleteInvite read. Cancelling a contact invite
                // therefore relies on the monitor having run.
                mPendingContact = mModel.getBbmds().getPendingContact(getIntent().getStringExtra("pending_contact_id"));

                User user = mModel.getBbmds().getUser(mPendingContact.userUri);

                mAvatar.setObservableImage(mModel.getBbmds().getAvatar(user.uri, user.avatarHash));

                mInvitee.setText(BbmdsUtil.getUserName(user));

                // The status is compared case-insensitively with the protocol's "Pending" value.
                // Any other status shows as turned down.
                mStatus.setText(mPendingContact.status.equalsIgnoreCase("Pending") ? getResources().getString(R.string.pending_request) : String.format(getResources().getString(R.string.invitation_turned_down), BbmdsUtil.getUserName(user)));

                // The same timestamp formatter serves both modes.
                mSent.setText(DateUtil.observableGroupVerboseTimestamp(getApplicationContext(), mPendingContact.timestamp));

                mMessage.setText(mPendingContact.greeting);

            }
        }
    };

    final private FooterActionBar.FooterActionBarListener mFooterActionBarListener = new FooterActionBar.FooterActionBarListener() {
        @Override
        public void onAction(int actionId) {
            switch (actionId) {
                case 0:
                    handleCancelInvite();
                    break;
            }
        }

        @Override
        public void onOverflowAction() {
        }

        @Override
        public void onBackAction() {
            // Back finishes the screen without setting a result.
            finish();
        }
    };

    /**
     * A group invite is removed and the screen closes at once. A contact invite whose status
     * is "Pending" asks for confirmation first. Any other status is deleted without
     * asking.
     */
    private void handleCancelInvite() {
        if (mIsGroup) {

            // Sends the removal for the invite id and finishes without waiting for a reply.
            mModel.getGroups().send(GroupsModel.Msg.groupInvitationSentRemove(mInviteId));
            finish();
        } else {
            if (mPendingContact.status.equalsIgnoreCase("Pending")) {
                final BBInfoDialog dlg = new BBInfoDialog(SentPendingInviteActivity.this);
                dlg.setTitle(R.string.dialog_delete_pending_title);
                dlg.setFirstLineText(R.string.dialog_delete_pending_text);
                dlg.setRightButtonText(R.string.delete_dialog_button);
                dlg.setOnRightButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sends a list-remove request with one element {"id": contactId} for the
                        // pendingContact list, then the invitation delete in handleDeleteInvite. A
                        // JSONException from put is only logged, which leaves the dialog open and
                        // the screen unfinished.
                        final String contactId = mPendingContact.id;
                        JSONObject obj = new JSONObject();
                        final List<JSONObject> el = new LinkedList<JSONObject>();
                        try {
                            el.add(obj.put("id", contactId));
                            mBbmdsModel.send(BbmdsModel.Msg.requestListRemove(el, "pendingContact"));
                            dlg.dismiss();
                            handleDeleteInvite();
                            finish();
                        } catch (JSONException e) {
                            Ln.i(e);
                        }
                    }
                });
                dlg.show();

            } else {
                handleDeleteInvite();
                finish();
            }
        }
    }

    private void handleDeleteInvite() {
        if(!mIsGroup){
            // Only contact invites take this path. The delete message goes to the model, and a
            // long toast centered on screen confirms it.
            mModel.getBbmds().send(BbmdsModel.Msg.contactInvitationDelete(mPendingContact.id, false, false));
            Util.showCustomToast(SentPendingInviteActivity.this, this.getString(R.string.delete_pending_confirmation), Gravity.CENTER, 0, 0, Toast.LENGTH_LONG);
        }
    }
}
