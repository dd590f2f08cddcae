/*
 * Base activity for the weather screens that shows app-wide alerts and dialogs. A receiver for the
 * weather alert action stays registered from onCreate to onDestroy. A second receiver, for
 * over-limit and cannot-connect actions, is registered only between onResume and onPause. isPaused
 * tracks that window: an alert arriving while paused only sets alertPending, and the next onResume
 * shows it. Each resume also asks the application to start the CM service.
 */
package com.belvaren.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.belvaren.AppConstants;
import com.belvaren.CLSAApplication;
import com.belvaren.ui.fragment.CantConnectDialogFragment;
import com.belvaren.ui.fragment.CuracaoOverLimitDialog;
import com.belvaren.ui.fragment.OverSizeDialogFragment;
import com.belvaren.ui.fragment.WeatherAlertFragment;
import com.belvaren.util.DeviceInfoUtil;

public class WeatherBaseActivity extends SherlockFragmentActivity {

    /**
     * True from onCreate until the first onResume and again after every onPause, so alerts are
     * deferred whenever the activity is not in front.
     */
    protected boolean isPaused;
    /**
     * Set when an alert arrives while paused and cleared by showWeatherAlert, so several alerts
     * during one pause lead to a single dialog on resume.
     */
    protected boolean alertPending;
    protected WeatherAlertReceiver alertReceiver;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("com.belvaren.demo.action.marlinweatheralert");
        alertReceiver = new WeatherAlertReceiver();
        // Registered here rather than in onResume so alerts still reach the activity while it is
        // paused and can be deferred.
        registerReceiver(alertReceiver, filter);
        isPaused = true;
        alertPending = false;
    }


    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // The null check and reset keep unregisterReceiver from being called for a receiver that
        // is no longer registered, which throws IllegalArgumentException.
        if (alertReceiver != null) {
            unregisterReceiver(alertReceiver);
            alertReceiver = null;
        }
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        CLSAApplication.startCmService(getApplicationContext());
        IntentFilter filters = new IntentFilter("INTENT_ACTION_CURACAO_OVER_LIMIT");
        filters.addAction("INTENT_ACTION_EFORM_OVER_SIZE_LIMIT");
        filters.addAction("action.cantConnectToThoriumXService");
        // Registered on every resume and paired with the unregister in onPause; both calls must
        // stay in these two methods, since unregistering a receiver that is not registered throws.
        registerReceiver(actionReceiver, filters);
        isPaused = false;
        // An alert that arrived while paused is shown now that the activity is in front.
        if (alertPending) {
            showWeatherAlert();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        unregisterReceiver(actionReceiver);
        isPaused = true;
        super.onPause();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onAttachedToWindow()
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = this.getWindow();
        this.getWindow().addFlags(LayoutParams.FLAG_DITHER);
        window.setFormat(PixelFormat.RGBA_8888);
    }


    /**
     * Shows the weather alert right away when the activity is in the
     * foreground, otherwise keeps it pending until the next resume.
     * 
     * calls on {@link #showWeatherAlert()}
     * 
     * @param intent Received intent
     */
    protected void handleWeatherAlert(Intent intent) {
        if (!isPaused) {
            showWeatherAlert();
        } else if (isPaused) {
            alertPending = true;
        }
    }

    private class WeatherAlertReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The alert is handled only when the delivering context is one of these activities;
            // with any other context the broadcast is dropped.
            if (WeatherBaseActivity.class.isInstance(context)) {
                ((WeatherBaseActivity) context).handleWeatherAlert(intent);
            }
        }

    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("INTENT_ACTION_CURACAO_OVER_LIMIT".equals(action)) {
                // Each action hands DeviceInfoUtil a new dialog fragment together with a tag of
                // its own.
                DeviceInfoUtil.replaceFragment(getSupportFragmentManager(), new CuracaoOverLimitDialog(), "curacao_over_limit");
            } else if ("action.cantConnectToThoriumXService".equals(action)) {
                DeviceInfoUtil.replaceFragment(getSupportFragmentManager(), CantConnectDialogFragment.newInstance(),
                        "cantConnectToThoriumXServiceDialog");
            } else if ("INTENT_ACTION_EFORM_OVER_SIZE_LIMIT".equals(action)) {
                String formName = intent.getStringExtra("INTENT_EXTRA_FORM_NAME_OVER_LIMIT");
                // A missing notification id extra arrives as -1.
                int notificationID = intent.getIntExtra("INTENT_EXTRA_NOTIFICATION_ID_OVER_LIMIT", -1);
                DeviceInfoUtil.replaceFragment(getSupportFragmentManager(),
                        OverSizeDialogFragment.newInstance(formName, notificationID), "eform_over_limit");
            }
        }
    };

    /**
     * Clears the pending flag, then sets the weather alert flag in shared preferences. commit
     * writes the flag synchronously before the dialog is shown under WeatherAlertFragment.TAG.
     */
    private void showWeatherAlert() {
        alertPending = false;
        SharedPreferences pref = getApplicationContext().getSharedPreferences("shared_preferences",
                AppConstants.SDK_FLAGS);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("SHARED_PREF_KEY_WEATHER_ALERT", true);
        edit.commit();
        WeatherAlertFragment dialog = WeatherAlertFragment.newInstance();
        dialog.setFinishOnClose(false);
        dialog.show(getSupportFragmentManager(), WeatherAlertFragment.TAG);
    }
}
