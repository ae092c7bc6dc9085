/*
 * A two-segment selector view. It inflates its own layout into itself, labels the two segments
 * from the first two styleable attributes, and pads itself. After inflation, a click on either
 * segment calls selectOption, which activates just that segment, records its index and tells the
 * listener.
 */
package com.torrotia.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrotia.R;

public class SegmentedControl extends RelativeLayout {

	private LinearLayout mOptionLeft;
	private LinearLayout mOptionRight;

	/**
	 * Index last passed to selectOption, stored as given, so an out-of-range value such as 5 comes
	 * back unchanged from getSelectedOption.
	 */
	private int mSelectedOption = 0;

	private OnSelectorListener mListener = null;

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == mOptionLeft) {
				selectOption(0);
			} else if (v == mOptionRight) {
				selectOption(1);
			}
		}
	};

	public interface OnSelectorListener {
		public abstract void onSelectOption(int id);
	}

	public SegmentedControl(Context context) {
		this(context, null);
	}

	public SegmentedControl(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SegmentedControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		LayoutInflater.from(context).inflate(2130903214, this, true);

		final TextView leftOptionView = (TextView) findViewById(R.id.optionLeftText);
		final TextView rightOptionView = (TextView) findViewById(R.id.optionRightText);

		// Values come from XML or the defStyle, and indices 0 and 1 are the styleable's first two
		// entries, used as the left and right labels. The finally block recycles the TypedArray
		// even if reading or setText fails.
		final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SegmentedControl, defStyle, 0);

		try {
			final String leftOption = attributes.getString(0);
			leftOptionView.setText(leftOption);

			final String rightOption = attributes.getString(1);
			rightOptionView.setText(rightOption);
		} finally {
			attributes.recycle();
		}

		final int horizontalPadding = getResources().getDimensionPixelSize(2131296435);
		final int verticalPadding = getResources().getDimensionPixelSize(2131296436);
		this.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mOptionLeft = (LinearLayout) findViewById(R.id.optionLeft);
		mOptionLeft.setOnClickListener(mOnClickListener);

		mOptionRight = (LinearLayout) findViewById(R.id.optionRight);
		mOptionRight.setOnClickListener(mOnClickListener);

		// The segment fields are assigned only here, so selectOption must not run before this
		// point. This first call also notifies a listener if one is already set.
		selectOption(0);
	}

	public void selectOption(int option) {
		mOptionLeft.setActivated(false);
		mOptionRight.setActivated(false);

		mSelectedOption = option;

		switch (option) {
		case 0:
			mOptionLeft.setActivated(true);
			break;
		case 1:
			mOptionRight.setActivated(true);
			break;
		default:
			break;
		}

		if (mListener != null) {
			mListener.onSelectOption(option);
		}
	}

	public int getSelectedOption() {
		return mSelectedOption;
	}

	public void setOnOptionSelectedListener(OnSelectorListener listener) {
		mListener = listener;
	}
}
