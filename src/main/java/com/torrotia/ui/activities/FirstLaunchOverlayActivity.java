/*
 * Shows a sequence of overlay screens held in a ViewFlipper, sliding to the next one each time a
 * finger lifts and closing the activity once the second screen has been tapped past.
 */
package com.torrotia.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

import com.torrotia.R;

/**
 * Activity which displays a set of overlay screens on the app's first launch.
 */
public class FirstLaunchOverlayActivity extends Activity {
    private ViewFlipper mViewFlipper;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_launch_overlay);
        mViewFlipper = (ViewFlipper)findViewById(R.id.view_flipper_overlay);
        mViewFlipper.setInAnimation(this, R.anim.overlay_slide_in);
        mViewFlipper.setOutAnimation(this, R.anim.overlay_slide_out);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()){
            case MotionEvent.ACTION_UP:
                // Child index 1 is the last screen reached: a lift there finishes instead of
                // flipping, so at most two children are ever shown.
                if(mViewFlipper.getDisplayedChild() == 1){
                    finish();
                    break;
                }
                mViewFlipper.showNext();
                break;
        }
        return super.onTouchEvent(event);
    }
}
