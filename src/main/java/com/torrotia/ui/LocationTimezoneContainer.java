/*
 * Compound layout that inflates the location container layout into itself and exposes setLocation
 * for the text of its location view, which is looked up once inflation finishes.
 */
package com.torrotia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.torrotia.R;

public class LocationTimezoneContainer extends RelativeLayout {

    private InlineImageTextView mLocation;

    public LocationTimezoneContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.location_container, this, true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mLocation = (InlineImageTextView)findViewById(R.id.location);
    }

    /**
     * mLocation is assigned in onFinishInflate, so this works only after that has run.
     */
    public void setLocation(String location) {
        mLocation.setText(location);
    }
}
