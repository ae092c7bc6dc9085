/*
 * Checks that a listener added to a WatchedActivity hears its lifecycle events in order, with the
 * activity driven by a Robolectric ActivityController.
 */
package com.lanraria;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WatchedActivityTest {

    @Test
    public void listenerHearsCreatedResumedPausedFinishedInOrder() {
        final List<String> heard = new ArrayList<String>();
        ActivityController<WatchedActivity> controller = Robolectric.buildActivity(WatchedActivity.class);
        // The listener is added to the built but not yet created activity, so the created event is
        // not missed.
        controller.get().addLifeCycleListener(new WatchedActivity.LifeCycleAdapter() {
            @Override
            public void onActivityCreated(WatchedActivity activity) {
                heard.add("created");
            }

            @Override
            public void onActivityResumed(WatchedActivity activity) {
                heard.add("resumed");
            }

            @Override
            public void onActivityPaused(WatchedActivity activity) {
                heard.add("paused");
            }

            @Override
            public void onActivityFinished(WatchedActivity activity) {
                heard.add("finished");
            }
        });
        // Only the four overridden callbacks add entries, so start leaves no trace in the list.
        // Finish is called directly because the controller takes the activity only as far as
        // paused.
        controller.create().start().resume().pause();
        controller.get().finish();
        assertEquals(Arrays.asList("created", "resumed", "paused", "finished"), heard);
    }
}
