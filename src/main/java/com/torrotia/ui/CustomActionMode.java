/*
 * Inflates a layout into this RelativeLayout and passes clicks on its cancel button on to an
 * OnCanceledListener.
 */
package com.torrotia.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.torrotia.R;

/**
 * Custom action mode context menu
 */
public class CustomActionMode extends RelativeLayout {

    private final Button mCancel;

    /**
     * The click handler calls this without a null check, so setListener has to be called before
     * the cancel button can be clicked.
     */
    private OnCanceledListener mListener = null;

    public interface OnCanceledListener {
        public void onCanceled();
    }

    public CustomActionMode(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(2130903197, this, true);
        mCancel = (Button) findViewById(R.id.custommode_canceled);
        mCancel.setOnClickListener(mOnClickListener);
    }

    public void setListener(OnCanceledListener listener) {
        mListener = listener;
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor attaches it.
     */
    private final OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mListener.onCanceled();
        }
    };
}
