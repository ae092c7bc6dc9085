// A plain stand-in for the analytics service's client library (not served by any registry here):
// it keeps the identity and the events it is given, and sends nothing anywhere: a flush logs them.
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MixpanelAPI {

    public class People {
        private String mDistinctId;

        public void identify(String distinctId) {
            mDistinctId = distinctId;
        }

    }

    private final People mPeople = new People();
    private final List<String> mEvents = new ArrayList<String>();

    private MixpanelAPI() {
    }

    public static MixpanelAPI getInstance(Context context, String token) {
        return new MixpanelAPI();
    }

    public People getPeople() {
        return mPeople;
    }

    /** Keeps the event until the next flush. */
    public void track(String eventName, JSONObject properties) {
        mEvents.add(eventName + " " + properties);
    }

    /** There is no service to send the kept events to: they go to the log and are dropped. */
    public void flush() {
        for (String event : mEvents) {
            Log.i("MixpanelAPI", "flush: " + event);
        }
        mEvents.clear();
    }
}
