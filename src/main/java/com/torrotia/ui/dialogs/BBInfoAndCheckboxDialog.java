package com.torrotia.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torrotia.R;

/**
 * A BlackBerry Messenger dialog that in addition to showing information, also allows the user to select one or two
 * options.
 */
public class BBInfoAndCheckboxDialog extends BBInfoDialog {
    /**
     * Each checkbox and its label are shown only when that label's text is non-empty.
     */
    private TextView mFirstLabel;
    private CheckBox mFirstCheckbox;
    private String mFirstLabelText;
    private TextView mSecondLabel;
    private CheckBox mSecondCheckbox;
    private String mSecondLabelText;

    /**
     * Instantiates a new BBInfoAndCheckboxDialog object.
     * 
     * @param context The context to use to create this dialog.
     */
    public BBInfoAndCheckboxDialog(final Context context) {
        super(context);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    protected int getLayoutRes() {
        return R.layout.ribbon_dialog_info_and_checkbox_view;
    }

    /**
     * Called when the dialog has been created. 
     * 
     * @param savedInstanceState The saved instance data from the parent activity.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The content view comes from the superclass onCreate, so the lookups below must follow
        // it.
        super.onCreate(savedInstanceState);

        // Initialize the first checkbox
        mFirstLabel = (TextView) findViewById(R.id.checkbox_private_label);
        mFirstCheckbox = (CheckBox) findViewById(R.id.checkbox_private);
        // Label text set before onCreate takes effect here.
        if (!TextUtils.isEmpty(mFirstLabelText)) {
            // The label text was set so show the first checkbox
            mFirstLabel.setVisibility(View.VISIBLE);
            mFirstLabel.setText(mFirstLabelText);
            mFirstCheckbox.setVisibility(View.VISIBLE);
        } else {
            // The label text was not set so hide the first checkbox
            mFirstLabel.setVisibility(View.GONE);
            mFirstCheckbox.setVisibility(View.GONE);
        }

        // Initialize the second checkbox
        mSecondLabel = (TextView) findViewById(R.id.checkbox_read_receipts_label);
        mSecondCheckbox = (CheckBox) findViewById(R.id.checkbox_read_receipts);
        if (!TextUtils.isEmpty(mSecondLabelText)) {
            // The label text was set so show the second checkbox
            mSecondLabel.setVisibility(View.VISIBLE);
            mSecondLabel.setText(mSecondLabelText);
            mSecondCheckbox.setVisibility(View.VISIBLE);
        } else {
            // The label text was not set so hide the second checkbox
            mSecondLabel.setVisibility(View.GONE);
            mSecondCheckbox.setVisibility(View.GONE);
        }
    }

    /**
     * Gets whether the first checkbox is checked.
     * 
     * @return Whether or not the dialog's first checkbox is checked.
     */
    public boolean isFirstCheckboxChecked() {
        // Valid only after onCreate. Before it the checkbox field is null and this call throws.
        return mFirstCheckbox.isChecked();
    }
    
    /**
     * Gets whether the second checkbox is checked.
     * 
     * @return Whether or not the dialog's second checkbox is checked.
     */
    public boolean isSecondCheckboxChecked() {
        // Valid only after onCreate. Before it the checkbox field is null and this call throws.
        return mSecondCheckbox.isChecked();
    }
    
    /**
     * Sets the label of the dialog's first checkbox.
     * 
     * @param firstCheckboxLabelRes The resource id of the string to use for the label of the first checkbox.
     */
    public void setFirstCheckboxLabel(final int firstCheckboxLabelRes) {
        // Resource ids of 0 or below are ignored, and the current label and visibility stay.
        if (firstCheckboxLabelRes > 0) {
            setFirstCheckboxLabel(getContext().getString(firstCheckboxLabelRes));
        }
    }

    /**
     * Sets the label of the dialog's first checkbox.
     * 
     * @param firstCheckboxLabel The string to use for the label of the first checkbox.
     */
    public void setFirstCheckboxLabel(final String firstCheckboxLabel) {
        mFirstLabelText = firstCheckboxLabel;
        // Before onCreate the text is only stored, and onCreate applies it.
        if (mFirstLabel == null || mFirstCheckbox == null) return;
        // Null or empty text hides both views again, even if they were shown before.
        if (!TextUtils.isEmpty(mFirstLabelText)) {
            // The label text was set so show the first checkbox
            mFirstCheckbox.setVisibility(View.VISIBLE);
            mFirstLabel.setVisibility(View.VISIBLE);
            mFirstLabel.setText(mFirstLabelText);
        } else {
            // The label text was not set so hide the first checkbox
            mFirstCheckbox.setVisibility(View.GONE);
            mFirstLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the label of the dialog's second checkbox.
     * 
     * @param secondCheckboxLabelRes The resource id of the string to use for the label of the second checkbox.
     */
    public void setSecondCheckboxLabel(final int secondCheckboxLabelRes) {
        // Resource ids of 0 or below are ignored, and the current label and visibility stay.
        if (secondCheckboxLabelRes > 0) {
            setSecondCheckboxLabel(getContext().getString(secondCheckboxLabelRes));
        }
    }

    /**
     * Sets the label of the dialog's second checkbox.
     * 
     * @param secondCheckboxLabel The string to use for the label of the second checkbox.
     */
    public void setSecondCheckboxLabel(final String secondCheckboxLabel) {
        mSecondLabelText = secondCheckboxLabel;
        // Before onCreate the text is only stored, and onCreate applies it.
        if (mSecondCheckbox == null || mSecondLabel == null) return;
        if (!TextUtils.isEmpty(mSecondLabelText)) {
            // The label text was set so show the second checkbox
            mSecondCheckbox.setVisibility(View.VISIBLE);
            mSecondLabel.setVisibility(View.VISIBLE);
            mSecondLabel.setText(mSecondLabelText);
        } else {
            // The label text was not set so hide the second checkbox
            mSecondCheckbox.setVisibility(View.GONE);
            mSecondLabel.setVisibility(View.GONE);
        }
    }
}
