/*
 * Starts the splash screen activity whenever this receiver gets a broadcast, whatever action the
 * received intent carries.
 */
package com.belvaren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvavik.utils.Logger;
import com.belvaren.ui.SplashscreenActivity;

public class BootReceiver extends BroadcastReceiver {

    public static final String BOOT_TAG = BootReceiver.class.getName();

    @Override
     public void onReceive(Context context, Intent receivedIntent) {
        Logger.debug(BOOT_TAG, "onReceive");

        Intent intent = new Intent(context, SplashscreenActivity.class);
        // A receiver's Context is not an Activity, so starting an activity from it requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
     }
}
