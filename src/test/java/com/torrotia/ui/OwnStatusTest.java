/*
 * Opens my full profile from the main screen, picks the second entry of the status spinner, and
 * checks that the model then shows me busy.
 */
package com.torrotia.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Spinner;

import com.torrotia.Alaska;
import com.torrotia.R;
import com.torrotia.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Choosing Busy in my profile's status list shows me busy. */
@RunWith(RobolectricTestRunner.class)
public class OwnStatusTest {
    @Test
    public void choosingBusyShowsMeBusy() throws Exception {
        StartApp app = new StartApp();
        app.launchToMainScreen();
        Activity profile = app.tap(R.id.me_full_profile);
        ((Spinner) profile.findViewById(R.id.profile_status_spinner)).setSelection(1);
        // Settles up to five times and stops early once showBusy is set, since the change may take
        // more than one pass to reach the model.
        for (int i = 0; i < 5 && !Alaska.getBbmdsModel().getMyUser().showBusy; i++) {
            app.settle();
        }
        assertTrue(Alaska.getBbmdsModel().getMyUser().showBusy);
    }
}
