/*
 * Activity that shows a warning screen by hosting a WarningFragment. It passes the fragment the
 * launching intent's "warning-message" extra, or an empty string when the intent lacks it.
 */
package com.belvaren.kiosk;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.belvaren.demo.R;
import com.belvaren.ui.WeatherBaseActivity;

/**
 *
 * Shows generic warning that an unexpected error has occurred.
 *
 */
public class CrashWarningActivity extends WeatherBaseActivity {
    private static final String TAG = CrashWarningActivity.class.getName();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crash_warning);

        Log.d(TAG, "onCreate");

        String warningMessage = "";
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("warning-message")) {
            warningMessage = intent.getStringExtra("warning-message");
        }

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            showFragment(WarningFragment.newInstance(warningMessage));
        }

    }

    /**
     * replace removes whatever fragment already sits in the container instead of layering a new
     * one on top.
     */
    private void showFragment(final Fragment fragment) {
        getFragmentManager().beginTransaction()
            .replace(R.id.container, fragment)
            .commit();
    }
}
