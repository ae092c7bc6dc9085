/*
 * A two-tab action bar whose back and send tabs share one click handler. A click activates that
 * tab and reports its index to the listener: 0 for back, 1 for send.
 */
package com.torrotia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torrotia.R;

public class SmsActionBarView extends RelativeLayout {

	private RelativeLayout mBackTab;
	private LinearLayout mSendTab;

	private OnTabListener mListener = null;

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == mBackTab) {
				selectTab(0);
			} else if (v == mSendTab) {
				selectTab(1);
			}
		}
	};

	public interface OnTabListener {
		public abstract void onSelectTab(int id);
	}

	public SmsActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(2130903218, this, true);
	}

	@Override
	protected void onFinishInflate() {
		mBackTab = (RelativeLayout) findViewById(R.id.sms_backBtn);
		mBackTab.setOnClickListener(mOnClickListener);

		mSendTab = (LinearLayout) findViewById(R.id.sms_sendBtn);
		mSendTab.setOnClickListener(mOnClickListener);

		// The tab fields are set only here, so selectTab needs this to have run first; the back
		// tab starts activated.
		selectTab(0);
	}

	public void selectTab(int option) {
		mBackTab.setActivated(false);
		mSendTab.setActivated(false);

		// No selection is stored. Any index other than 0 or 1 leaves both tabs inactive but is
		// still passed to the listener, and repeated clicks on one tab notify each time.
		switch (option) {
		case 0:
			mBackTab.setActivated(true);
			break;
		case 1:
			mSendTab.setActivated(true);
			break;
		default:
			break;
		}

		if (mListener != null) {
			mListener.onSelectTab(option);
		}
	}

	public void setOnTabClickListener(OnTabListener listener) {
		mListener = listener;
	}
}
