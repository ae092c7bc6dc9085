/*
 * A three-segment selector view that inflates its own layout, labels the left, middle and right
 * segments from the first three styleable attributes, and pads itself. After inflation, each
 * segment's click goes through one shared handler to selectOption. That method activates that
 * segment alone and passes its index, 0 to 2, to the listener.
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

public class ThreeButtonSegmentedControl extends RelativeLayout {

	private LinearLayout mOptionLeft;
	private LinearLayout mOptionMiddle;
	private LinearLayout mOptionRight;

	private OnThreeButtonSelectorListener mListener = null;

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == mOptionLeft) {
				selectOption(0);
			} else if (v == mOptionMiddle) {
				selectOption(1);
			} else if (v == mOptionRight) {
				selectOption(2);
			}
		}
	};

	public interface OnThreeButtonSelectorListener {
		public abstract void onSelectOption(int id);
	}

	public ThreeButtonSegmentedControl(Context context) {
		this(context, null);
	}

	public ThreeButtonSegmentedControl(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ThreeButtonSegmentedControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		LayoutInflater.from(context).inflate(2130903219, this, true);

		final TextView leftOptionView = (TextView) findViewById(R.id.optionLeftText);
		final TextView middleOptionView = (TextView) findViewById(R.id.optionMiddleText);
		final TextView rightOptionView = (TextView) findViewById(R.id.optionRightText);

		// Values come from XML or the defStyle, and indices 0, 1 and 2 are the styleable's first
		// three entries. The finally block recycles the TypedArray even if reading or setText
		// fails.
		final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ThreeButtonSegmentControl, defStyle, 0);

		try {
			final String leftOption = attributes.getString(0);
			leftOptionView.setText(leftOption);

			final String middleOption = attributes.getString(1);
			middleOptionView.setText(middleOption);

			final String rightOption = attributes.getString(2);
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

		mOptionMiddle = (LinearLayout) findViewById(R.id.optionMiddle);
		mOptionMiddle.setOnClickListener(mOnClickListener);

		mOptionRight = (LinearLayout) findViewById(R.id.optionRight);
		mOptionRight.setOnClickListener(mOnClickListener);

		// The segment fields are assigned only here, so selectOption must not be called before
		// inflation finishes; the left segment starts activated.
		selectOption(0);
	}

	public void selectOption(int option) {
		// Clearing all three first keeps at most one segment activated. An index outside 0 to 2
		// leaves none activated but is still reported to the listener, and the chosen index is not
		// stored anywhere.
		mOptionLeft.setActivated(false);
		mOptionMiddle.setActivated(false);
		mOptionRight.setActivated(false);

		switch (option) {
		case 0:
			mOptionLeft.setActivated(true);
			break;
		case 1:
			mOptionMiddle.setActivated(true);
			break;
		case 2:
			mOptionRight.setActivated(true);
			break;
		default:
			break;
		}

		// The listener is called on every selection, including a repeat click on the segment that
		// is already active.
		if (mListener != null) {
			mListener.onSelectOption(option);
		}
	}

	public void setOnOptionSelectedListener(OnThreeButtonSelectorListener mFragmentSelectorListener) {
		mListener = mFragmentSelectorListener;
	}

}
