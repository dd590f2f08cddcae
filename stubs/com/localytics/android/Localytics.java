// Stand-in for Localytics analytics (not served): keeps tagged events until upload() logs them locally; reports nowhere.
package com.localytics.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.util.Log;

public class Localytics {

    private static final String TAG = "Localytics";

    private static final List<String> events = new ArrayList<String>();

    public static synchronized void tagEvent(String eventName, Map<String, String> attributes) {
        events.add(eventName + " " + attributes);
    }

    public static synchronized void upload() {
        for (String event : events) {
            Log.i(TAG, event);
        }
        events.clear();
    }
}
