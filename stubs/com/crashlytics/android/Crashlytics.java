// Stand-in for Crashlytics (not served): writes logged exceptions to the local log only; reports nowhere.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    private static String userIdentifier;
    private static String userName;

    public static void logException(Throwable throwable) {
        Log.e(TAG, "user " + userIdentifier + " (" + userName + ")", throwable);
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setUserName(String name) {
        userName = name;
    }
}
