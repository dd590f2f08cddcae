package org.raltalor.collect.android.database;

import android.util.Log;

import org.javarosa.core.model.FormIndex;

/**
 * Logs what the user does inside a form (which widget, which action, which question) to the
 * log, tagged with the device id. Collect.getActivityLogger() hands out the one instance.
 */
public class ActivityLogger {

    private static final String TAG = "ActivityLogger";

    private final String mDeviceId;

    public ActivityLogger(String deviceId) {
        mDeviceId = deviceId;
    }

    public void logInstanceAction(Object t, String context, String action, FormIndex index) {
        Log.i(TAG, mDeviceId + " " + t.getClass().getName() + " " + context + " " + action
                + (index == null ? "" : " " + index));
    }
}
