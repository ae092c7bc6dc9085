package com.torrotia.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.TextView;

import com.torrotia.R;

/**
 * HeaderButtonActionBar Layout
 * 
 * A layout containing 1 or 2 buttons and a title at the top of the page
 * 
 */
public class HeaderButtonActionBar extends CustomView {
    /**
     * mPositiveButton stays null when the one-button constructor is used, so the positive-button
     * setters check for null and then do nothing.
     */
    private Button mNegativeButton = null;
    private Button mPositiveButton = null;
    private TextView mTitle = null;

    /**
     * Creates the action bar with a single (negative) button.
     * @param context Context object.
     * @param title Title to display on the header Button Action Bar.
     * @param negativeButtonText Text to display on the negative Button.
     */
    public HeaderButtonActionBar(Context context,String title, String negativeButtonText) {
        super(context);

        // The layout must be inflated before init, which looks up the title and negative button in
        // it.
        LayoutInflater.from(context).inflate(R.layout.custom_header_button_action_bar_one_button, this, true);
        init(title,negativeButtonText);

    }

    /**
     * Creates the action bar with a negative and a positive button.
     * @param context Context object.
     * @param title Title to display on the header Button Action Bar.
     * @param negativeButtonText Text to display on the negative Button.
     * @param positiveButtonText Text to display on the positive Button.
     */
    public HeaderButtonActionBar(Context context,String title, String negativeButtonText, String positiveButtonText) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.custom_header_button_action_bar_two_buttons, this, true);
        init(title, negativeButtonText);
        
        // Only the two-button layout contains a positive button.
        mPositiveButton = (Button) findViewById(R.id.chat_header_action_bar_positive_button);
        mPositiveButton.setText(positiveButtonText);
    }
    
    private void init(String title, String negativeButtonText){
        mTitle = (TextView) findViewById(R.id.chat_header_action_bar_title);
        mTitle.setText(title);
        
        mNegativeButton = (Button) findViewById(R.id.chat_header_action_bar_negative_button);
        mNegativeButton.setText(negativeButtonText);
    }
    
    public void setTitle(String title) {
        mTitle.setText(title);
    }
    
    public void setTitle(int resId) {
        mTitle.setText(resId);
    }
    
    public void setNegativeButtonLabel(String label) {
        mNegativeButton.setText(label);
    }

    public void setPositiveButtonLabel(String label) {
        // With the one-button layout, this call is a no-op.
        if(mPositiveButton != null) mPositiveButton.setText(label);
    }

    public void setPositiveButtonEnabled(boolean enabled) {
        if(mPositiveButton != null) mPositiveButton.setEnabled(enabled);
    }

    public void setNegativeButtonEnabled(boolean enable) {
        mNegativeButton.setEnabled(enable);
    }

    public void setNegativeButtonOnClickListener(OnClickListener listener) {
        mNegativeButton.setOnClickListener(listener);
    }
    
    public void setPositiveButtonOnClickListener(OnClickListener listener) {
        if(mPositiveButton != null) mPositiveButton.setOnClickListener(listener);
    }
}
