package com.belvaren.ui;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.belvaren.AppConstants;
import com.belvaren.ui.fragment.WeatherAlertFragment;

/**
 * Sets a weather-alert flag in shared preferences, then shows WeatherAlertFragment as a dialog on
 * a bare activity.
 */
public class DialogActivity extends SherlockFragmentActivity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("shared_preferences",
                AppConstants.SDK_FLAGS);
        SharedPreferences.Editor editor = prefs.edit();
        // Saved before the fragment is shown, so the flag is true even if the dialog is closed at
        // once.
        editor.putBoolean("SHARED_PREF_KEY_WEATHER_ALERT", true);
        editor.commit();

        WeatherAlertFragment wf = WeatherAlertFragment.newInstance();
        // setFinishOnClose(true) is passed to the fragment before show.
        wf.setFinishOnClose(true);
        wf.show(getSupportFragmentManager(), WeatherAlertFragment.TAG);
    }
}
