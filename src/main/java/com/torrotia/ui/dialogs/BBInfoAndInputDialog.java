package com.torrotia.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.torrotia.R;
import com.torrotia.ui.StringLimiterTextWatcher;

/**
 * A BlackBerry Messenger dialog that in addition to showing information, also allows the user to enter a short description.
 */
public class BBInfoAndInputDialog extends BBInfoDialog {
    private EditText mInput;
    private String mInputHint;
    private StringLimiterTextWatcher mMaxLengthTextWatcher;
    private int mMaxLength = -1;

    /**
     * Create a new BBInfoAndInputDialog object.
     * 
     * @param context The context to use to create the dialog.
     */
    public BBInfoAndInputDialog(final Context context) {
        super(context);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    protected int getLayoutRes() {
        return R.layout.ribbon_dialog_info_and_input_view;
    }

    /**
     * Sets the hint to be used in the text box.
     * 
     * @param inputHintRes The id of the hint to be used for the input text box.
     */
    public void setInputHint(final int inputHintRes) {
        if (inputHintRes > 0) {
            setInputHint(getContext().getString(inputHintRes));
        }
    }

    /**
     * Sets the hint to be used in the text box.
     * 
     * @param inputHint The hint to be used for the input text box.
     */
    public void setInputHint(final String inputHint) {
        mInputHint = inputHint;
        // An empty hint is stored but not applied, so any existing hint remains.
        if (mInput == null || TextUtils.isEmpty(inputHint)) return;
        mInput.setHint(mInputHint);
    }

    /**
     * Sets the maximum length of the text in the text box.
     * 
     * @param maxLength The maximum length for the text box; a negative value means no limit.
     */
    public void setInputMaxLength(final int maxLength) {
        mMaxLength = maxLength;
        if (mInput == null) return;
        // The previous limiter is removed first so that limits do not stack. A negative value
        // leaves the input unlimited.
        if (mMaxLengthTextWatcher != null) {
            mInput.removeTextChangedListener(mMaxLengthTextWatcher);
        }
        if (mMaxLength >= 0) {
            mMaxLengthTextWatcher = StringLimiterTextWatcher.addTextWatcher(mInput, mMaxLength);
        }
    }

    /**
     * Gets the value currently in the input field of this dialog.
     * 
     * @return The string in the input field.
     */
    public String getEditBoxValue() {
        // Valid only after onCreate. Before it mInput is null and this call throws.
        return mInput.getText().toString();
    }

    /**
     * Called when this dialog has been created.
     * 
     * @param savedInstanceState The saved instance data from the parent activity.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the input field for the dialog
        mRightButton.setEnabled(false);
        mInput = (EditText) findViewById(R.id.input);
        mInput.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(mInputHint)) {
            mInput.setHint(mInputHint);
        }
        mInput.addTextChangedListener(mTextWatcher);
        // A limit set before onCreate is applied here, and the default of -1 means no limit.
        if (mMaxLength >= 0) {
            mMaxLengthTextWatcher = StringLimiterTextWatcher.addTextWatcher(mInput, mMaxLength);
        }
        
        // Show the keyboard when the dialog appears
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Only onTextChanged acts: the right button is enabled exactly when the input is non-empty,
     * and whitespace counts as content.
     */
    private final TextWatcher mTextWatcher = new TextWatcher() {

        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            // Enable the right button only if we have content in the mInput
            if (mInput.getText().length() == 0) {
                mRightButton.setEnabled(false);
            } else {
                mRightButton.setEnabled(true);
            }
        }

        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        public void afterTextChanged(final Editable s) {
        }
    };
}
