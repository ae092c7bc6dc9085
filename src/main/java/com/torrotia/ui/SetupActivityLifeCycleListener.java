package com.torrotia.ui;

import android.app.Activity;
import android.content.Intent;

import com.torrotia.IAlaska;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.ui.activities.SetupActivity;
import com.lanraria.WatchedActivity;

/**
 * While the activity is resumed, sends it to SetupActivity whenever the application reports that
 * setup is needed.
 */
public class SetupActivityLifeCycleListener extends WatchedActivity.LifeCycleAdapter {

	public static String INTENT_EXTRA_CHECK_IF_SETUP_REQUIRED = "com.torrotia.check_if_setup_is_required";
	private Activity mActivity;

	// Use this monitor to cause a check to see if we should open SetupActivity.
	private final ObservableMonitor mSetupMonitor = new ObservableMonitor() {

	    @Override
	    protected void run() {
	        IAlaska alaska = (IAlaska)mActivity.getApplication();
	        boolean shouldOpenSetupActivity = alaska.shouldOpenSetupActivity();
	        // A finishing activity has already been sent to setup: a rerun must not start another.
	        if (shouldOpenSetupActivity && !mActivity.isFinishing()) {
	            // Launch the setup activity, passing along the intent
	            // which was given to this activity.
	            Intent intent = new Intent(mActivity, SetupActivity.class)
	                    .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
	                    .putExtra("setupactivity_next_intent", mActivity.getIntent());
	            mActivity.startActivity(intent);
	            // The current activity is finished. SetupActivity receives its intent through the
	            // extra above.
	            mActivity.finish();
	        }
	    }
	};

	public SetupActivityLifeCycleListener(Activity activity) {
        mActivity = activity;
    }
	
	@Override
	public void onActivityCreated(WatchedActivity activity) {
		// Replaces the activity given to the constructor with the watched one once it is created.
		mActivity = activity;
	}

	@Override
	public void onActivityPaused(WatchedActivity activity) {
	    // The monitor lives only between resume and pause, so a paused activity is never
	    // redirected.
	    mSetupMonitor.dispose();
	}

	@Override
	public void onActivityResumed(WatchedActivity activity) {
		mSetupMonitor.activate();
	}
}
