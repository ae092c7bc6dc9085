/*
 * Shows one received contact invitation, named by the pending_contact_id Intent extra, and lets
 * the user accept or ignore it from a footer bar. onCreate reads the ID, stops early when it is
 * missing or empty, then builds the action bar and caches the detail views. Between onResume and
 * onPause a monitor fills those views from the model's pending contact and its user, and marks the
 * invite read if it is not yet read. Accepting sends an accept message, first asking for an answer
 * when the invite carries a security question. Ignoring opens a two-checkbox dialog and sends a
 * delete message, and each action finishes the activity once its message is sent.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.PendingContact;
import com.torrotia.bbmds.User;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.ui.ActionBarItem;
import com.torrotia.ui.FooterActionBar;
import com.torrotia.ui.ObservingImageView;
import com.torrotia.ui.dialogs.BBInfoAndCheckboxDialog;
import com.torrotia.ui.dialogs.BBInfoAndInputDialog;
import com.torrotia.util.DateUtil;
import com.torrotia.util.Existence;
import com.torrotia.util.Util;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An Activity showing details regarding a received pending invite.
 */
public class ReceivedPendingInviteActivity extends ChildActivity {

	/**
	 * Set once in onCreate from the Intent; every model lookup and outgoing message in this class
	 * is keyed by it.
	 */
	private String mPendingContactId;

	private final BbmdsModel mModel = Alaska.getBbmdsModel();

	private ObservingImageView mAvatar;

	private TextView mName;

	private TextView mPin;

	private TextView mMessage;

	private TextView mDate;

	private User mUser;

	private FooterActionBar mFooterActionBar;

	private final FooterActionBar.FooterActionBarListener mFooterActionBarListener = new FooterActionBar.FooterActionBarListener() {
		@Override
		public void onOverflowAction() {
		}

		@Override
		public void onBackAction() {
			// Closes without sending anything, so the invite stays pending.
			finish();
		}

		@Override
		public void onAction(int actionId) {
			// IDs match the second argument given to addAction in onCreate, so 0 is accept and 1
			// is ignore; any other ID does nothing.
			switch (actionId) {
			case 0:
				handleInviteAccept();
				break;
			case 1:
				handleInviteIgnore();
				break;
			}
		}
	};

    /**
     * The security question is read from the model at the moment of the accept tap, not from what
     * the monitor last showed.
     */
    private void handleInviteAccept() {
        String securityQuestion = mModel.getPendingContact(mPendingContactId).securityQuestion;
        // Without a security question the invite is accepted directly, otherwise an answer is requested
        if (securityQuestion.isEmpty()) {
            mModel.send(BbmdsModel.Msg.contactInvitationAccept(mPendingContactId));
            finish();
        } else {
            final BBInfoAndInputDialog dialog = new BBInfoAndInputDialog(this);
            dialog.setTitle(R.string.after_scan_alert_title);
            dialog.setFirstLineText(mModel.getPendingContact(mPendingContactId).securityQuestion);
            dialog.setInputHint(R.string.alert_answer_hint);
            // The answer typed into the dialog is capped at 32 characters.
            dialog.setInputMaxLength(32);
            dialog.setSecondLineText(R.string.after_scan_alert_subtitle);
            dialog.setOnRightButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The answer is attached to the same accept message used when there is no
                    // question; the activity closes only from this right-button handler.
                    mModel.send(BbmdsModel.Msg.contactInvitationAccept(mPendingContactId).securityAnswer(dialog.getEditBoxValue()));
                    finish();
                }
            });
            dialog.show();
        }
    }

	private void handleInviteIgnore() {
		// The name comes from the view's current text, so it is empty if the monitor has not yet
		// filled mName.
		final String contactName = mName.getText().toString();
		final BBInfoAndCheckboxDialog dialog = new BBInfoAndCheckboxDialog(this);
		dialog.setTitle(R.string.before_removing_contact_alert_title);
		dialog.setFirstCheckboxLabel(R.string.ignore_contact);
		dialog.setFirstLineText(String.format(getString(R.string.ignore_contact_desc), contactName));
		dialog.setSecondCheckboxLabel(R.string.block_contact);
		dialog.setSecondLineText(String.format(getString(R.string.block_contact_desc), contactName));
		dialog.setOnRightButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first checkbox becomes the ignore flag and the second the sendResponse flag
				// of the delete message.
				final boolean ignore = dialog.isFirstCheckboxChecked();
				final boolean sendResponse = dialog.isSecondCheckboxChecked();
				mModel.send(BbmdsModel.Msg.contactInvitationDelete(mPendingContactId, ignore, sendResponse));
				dialog.dismiss();
				finish();
			}
		});
		dialog.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPendingContactId = getIntent().getStringExtra("pending_contact_id");
		String err = "No pending contact ID specified in Intent";
		// A true result stops setup here, before the layout, footer and views are created.
		if (Util.checkStateOrFinish(this, mPendingContactId != null && !mPendingContactId.isEmpty(), err)) {
			return;
		}
		setContentView(R.layout.activity_gate_community);
		Ln.lc("onCreate", ReceivedPendingInviteActivity.class);
		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.title_caption);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		((TextView)actionBar.getCustomView().findViewById(R.id.title_caption)).setText(getResources().getString(R.string.activity_title_received_pending_invite));

		mFooterActionBar = (FooterActionBar) findViewById(R.id.footerActionBar);
		// The last argument is the action ID later passed to onAction.
		mFooterActionBar.addAction(new ActionBarItem(this, 2130838101, R.string.accept), 0);
		mFooterActionBar.addAction(new ActionBarItem(this, 2130838114, R.string.ignore), 1);
		// With overflow disabled, the empty onOverflowAction handler has nothing to do.
		mFooterActionBar.setOverflowEnabled(false);
		mFooterActionBar.setFooterActionBarListener(mFooterActionBarListener);
		mAvatar = (ObservingImageView) findViewById(R.id.pending_avatar);
		mName = (TextView) findViewById(R.id.pending_name);
		mPin = (TextView) findViewById(R.id.pending_pin);
		mMessage = (TextView) findViewById(R.id.pending_message);
		mDate = (TextView) findViewById(R.id.pending_date);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Ln.lc("onResume", ReceivedPendingInviteActivity.class);
		// The monitor is activated on resume and disposed on pause, so its lifetime matches the
		// activity's visible period.
		mMonitor.activate();
	}

	@Override
	protected void onPause() {
		mMonitor.dispose();
		Ln.lc("onPause", ReceivedPendingInviteActivity.class);
		super.onPause();
	}

	private final ObservableMonitor mMonitor = new ObservableMonitor() {
		@Override
		protected void run() {
			PendingContact pendingContact = mModel.getPendingContact(mPendingContactId);
			// Any existence other than YES leaves the views as they are for this run.
			if (pendingContact.exists != Existence.YES) {
				return;
			}
			// Sends a read update for an unread invite; once the model reports it as read, later
			// runs skip this step.
			if (!pendingContact.read) {
				updatePendingContactRead();
			}
			mUser = mModel.getUser(pendingContact.userUri);
			mAvatar.setObservableImage(mModel.getAvatar(mUser.uri, mUser.avatarHash));
			mName.setText(BbmdsUtil.getUserName(mUser));
			mPin.setText(String.format(getResources().getString(R.string.pin), BbmdsUtil.getUserPin(mUser)));
			mMessage.setText(pendingContact.greeting);
			mDate.setText(DateUtil.observableGroupVerboseTimestamp(getApplicationContext(), pendingContact.timestamp));
		}
	};

	/**
	 * Builds a one-element list holding {"id": ID, "read": true} and sends it as a pendingContact
	 * list change; if put throws a JSONException, it is logged and nothing is sent.
	 */
	private void updatePendingContactRead() {
		JSONObject pendingContact = new JSONObject();
		List<JSONObject> el = new LinkedList<JSONObject>();
		try {
			pendingContact.put("id", mPendingContactId).put("read", true);
			el.add(pendingContact);
			mModel.send(BbmdsModel.Msg.requestListChange(el, "pendingContact"));
		} catch (JSONException e) {
			Ln.e(e);
		}
	}
}
