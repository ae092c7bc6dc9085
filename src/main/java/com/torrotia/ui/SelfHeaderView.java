/*
 * Shows the avatar, name and personal message of the user whose URI the model returns from
 * getMyUri, and opens OwnProfileActivity when the avatar is tapped. The monitor fills these views
 * and is active only between attach and detach.
 */
package com.torrotia.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.R;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.User;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.ui.activities.OwnProfileActivity;

public class SelfHeaderView extends RelativeLayout {

	private final BbmdsModel mModel;

	private ObservingImageView mAvatar;
	private TextView mName;
	private TextView mMood;

	private final ObservableMonitor mMonitor = new ObservableMonitor() {
		@Override
		public void run() {
			final String userUri = mModel.getMyUri();

			// An empty URI skips the lookup, so the three views keep whatever they already show.
			if (!userUri.equals("")) {
				final User userRecord = mModel.getUser(userUri);
				mAvatar.setObservableImage(mModel.getAvatar(userRecord));
				mName.setText(BbmdsUtil.getUserName(userRecord));
				mMood.setText(userRecord.personalMessage);
			}
		}
	};

	public SelfHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mModel = Alaska.getBbmdsModel();

		LayoutInflater.from(context).inflate(2130903215, this, true);
	}

	@Override
	protected void onFinishInflate() {
		mAvatar = (ObservingImageView) findViewById(R.id.avatarView);
		mName = (TextView) findViewById(R.id.nameText);
		mMood = (TextView) findViewById(R.id.statusText);

		mAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getContext().startActivity(new Intent(getContext(), OwnProfileActivity.class));
			}
		});

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Activation comes after onFinishInflate has looked up the views that the monitor writes
		// to.
		mMonitor.activate();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Disposed before the superclass detach, mirroring the activation on attach.
		mMonitor.dispose();
		super.onDetachedFromWindow();
	}
}
