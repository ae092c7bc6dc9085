/*
 * Shows a dialog with up to two optional lines of text, on top of the base dialog supplied by
 * BBGenericDialog. Text can be set before or after the dialog is created. Each setter stores the
 * value and touches the view only once onCreate has looked the views up, while onCreate applies
 * whatever was stored earlier.
 */
package com.torrotia.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.torrotia.R;

public class BBInfoDialog extends BBGenericDialog {
    private TextView mFirstInfoLine;
    private String mFirstLineValue;
    private TextView mSecondInfoLine;
    private String mSecondLineValue;

    public BBInfoDialog(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.bb_info_dialog;
    }

    /**
     * Resource ids of 0 or below are ignored, so the line keeps its current text instead of being
     * cleared.
     */
    public void setFirstLineText(int firstLineTextRes) {
        if (firstLineTextRes > 0)
            this.setFirstLineText(getContext().getString(firstLineTextRes));
    }

    /**
     * Before onCreate the TextView is still null, so only the value is kept. Afterwards an empty
     * or null value hides the line with GONE so it takes no space.
     */
    public void setFirstLineText(String firstLineText) {
        mFirstLineValue = firstLineText;
        if (mFirstInfoLine != null) {
            if (!TextUtils.isEmpty(mFirstLineValue)) {
                mFirstInfoLine.setVisibility(View.VISIBLE);
                mFirstInfoLine.setText(mFirstLineValue);
            } else
                mFirstInfoLine.setVisibility(View.GONE);
        }
    }

    public void setSecondLineText(int secondLineTextRes) {
        if (secondLineTextRes > 0)
            this.setSecondLineText(getContext().getString(secondLineTextRes));
    }

    public void setSecondLineText(String secondLineText) {
        mSecondLineValue = secondLineText;

        if (mSecondInfoLine != null) {
            if (!TextUtils.isEmpty(mSecondLineValue)) {
                mSecondInfoLine.setVisibility(View.VISIBLE);
                mSecondInfoLine.setText(mSecondLineValue);
            } else {
                mSecondInfoLine.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirstInfoLine = (TextView) findViewById(R.id.infoline1);

        // Only non-empty values are applied here; an empty one leaves the line as the layout
        // defines it.
        if (!TextUtils.isEmpty(mFirstLineValue)) {
            mFirstInfoLine.setVisibility(View.VISIBLE);
            mFirstInfoLine.setText(mFirstLineValue);
        }

        mSecondInfoLine = (TextView) findViewById(R.id.infoline2);
        if (!TextUtils.isEmpty(mSecondLineValue)) {
            mSecondInfoLine.setVisibility(View.VISIBLE);
            mSecondInfoLine.setText(mSecondLineValue);
        }
    }
}
