package com.torrotia.ui.activities;

import android.app.Activity;

import com.torrotia.Alaska;
import com.torrotia.Ln;

/**
 * Startup activity, used to trigger SetupManager early in lifecycle.
 *
 */
public class StartupActivity extends Activity {
    public StartupActivity() {}

    @Override
    protected void onResume() {
        super.onResume();
        Ln.lc("onResume", StartupActivity.class);

        // To make sure we reset errors that might be hanging around
        Alaska.getBbmdsModel().clearSetupErrors();
        // Errors are cleared before the setup manager starts, so stale errors are not shown.
        Alaska app = ((Alaska) getApplication());
        app.clearBbidErrors();

        app.launchSetupManager(this);
        // Finishing keeps this screen out of the back stack.
        finish();
    }

    @Override
    protected void onPause() {
        Ln.lc("onPause", StartupActivity.class);
        super.onPause();
    }
}
