/*
 * Keeps the app in front while kiosk mode is on. A background thread polls every two seconds and
 * relaunches the home or registration screen when the app leaves the foreground. A start intent
 * with white_list set to true suspends the relaunch for up to fifteen minutes; after that, a
 * handler timeout opens HomeActivity and ends the exemption. The running and whiteListEnabled
 * flags are shared between the polling thread and the thread that delivers start commands, and
 * onDestroy clears running to end the loop.
 */
package com.belvaren;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.obvavik.utils.Logger;
import com.belvaren.ui.HomeActivity;
import com.belvaren.ui.RegistrationActivity;
import com.belvaren.util.KioskUtils;
import com.belvaren.util.SampleData;

import java.util.concurrent.TimeUnit;

public class KioskService extends Service {

    private static final long CHECK_INTERVAL_MS = TimeUnit.SECONDS.toMillis(2);
    private static final long WHITE_LIST_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(15);

    private static final String KIOSK_TAG = KioskService.class.getSimpleName();

    /**
     * Assigned in onStartCommand before the polling thread starts; both the poll and the timeout
     * use it to launch activities.
     */
    private Context context;
    private Handler handler;
    private Runnable timeoutRunnable;

    /**
     * volatile because start commands and the timeout write these flags while the polling thread
     * reads them on each cycle.
     */
    private volatile boolean running = false;
    private volatile boolean whiteListEnabled = false;

    public KioskService() {}

    @Override
    public void onCreate() {
        Logger.debug(KIOSK_TAG, "KioskService created");
    }

    @Override
    public void onDestroy() {
        Log.i(KIOSK_TAG,"Stopping KioskService");
        running = false;
        stopTimer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        context = this;
        // A null intent, as a sticky restart delivers, leaves the current white-list state and any
        // pending timeout untouched.
        if (intent != null) {
            whiteListEnabled = intent.getBooleanExtra("white_list", false);
            if (whiteListEnabled) {
                startTimer();
            } else {
                stopTimer();
            }
        }
        Log.d(KIOSK_TAG,"WhiteList:" + whiteListEnabled);
        // Every start command spawns its own polling thread; all of them leave the loop once
        // running is false, and each then calls stopSelf.
        new Thread(new Runnable() {
            @Override
            public void run() {
                do {
                    checkAppInBackground();

                    try {
                        Thread.sleep(CHECK_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        // An interrupted sleep is only logged; the loop still checks running and
                        // carries on.
                        Log.i(KIOSK_TAG,"Thread interrupted: KioskService");
                    }
                } while (running);
                stopSelf();
            }
        }).start();
        Logger.debug(KIOSK_TAG, "KioskService running");
        return START_STICKY;
    }

    private void stopTimer() {
        Logger.debug(KIOSK_TAG, "Timer stopped");
        if (handler != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    private void startTimer() {
        // Cancels any pending timeout first, so a repeated white-list start restarts the full
        // fifteen minutes instead of queueing a second timeout.
        stopTimer();
        // Created on the thread that calls onStartCommand, so the timeout runs on that thread's
        // looper.
        handler = new Handler();
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.debug(KIOSK_TAG, "White List TIMEOUT: Exiting");
                Intent intent = new Intent(context, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                whiteListEnabled = false;
            }
        };
        handler.postDelayed(timeoutRunnable, WHITE_LIST_TIMEOUT_MS);
        Logger.debug(KIOSK_TAG, "Timer started");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug(KIOSK_TAG, "KioskService bound");
        // Returning null means clients cannot bind; the service is driven only by start commands.
        return null;
    }

    private void checkAppInBackground() {
        // Does nothing unless kiosk mode is on and the app is not in the foreground; an active
        // white list also suppresses the relaunch.
        if (KioskUtils.isKioskModeEnabled(context) && !KioskUtils.isAppForeground(context))  {
            Log.i(KIOSK_TAG,"App in Background");
            Log.i(KIOSK_TAG,"WHITE LIST:" + whiteListEnabled);
            if (!whiteListEnabled) {
                // Registered devices return to HomeActivity, all others to RegistrationActivity.
                if (isRegistrationComplete()) {
                    KioskUtils.restartApp(context, HomeActivity.class);
                } else {
                    KioskUtils.restartApp(context, RegistrationActivity.class);
                }
            }
        }
    }

    private boolean isRegistrationComplete() {
        boolean isForceRegistration = SampleData.isDemoBuild();
        // Because AppConfig sets BUILD_TYPE to release, this shortcut depends on
        // SampleData.isDemoBuild(); otherwise the stored registration flag decides, and it
        // defaults to false.
        if ("debug".equals(AppConfig.BUILD_TYPE) || isForceRegistration) {
            return true;
        } else {
            boolean isRegistered = false;
            SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
            isRegistered = sharedPrefs.getBoolean("SHARED_PREF_KEY_REGISTRATION_ISREGISTRATIONCOMPLETE",false);
            return isRegistered;
        }
    }

}
