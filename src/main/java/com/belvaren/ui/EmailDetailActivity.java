/*
 * Shows an email in a detail layout after setting up the action bar in onCreate; unlike the
 * compose screen it keeps no fragment reference and leaves back presses to the default activity
 * behaviour.
 */
package com.belvaren.ui;

import android.os.Bundle;

import com.belvaren.demo.R;

public class EmailDetailActivity extends WeatherBaseActivity {
    private static final String TAG = EmailDetailActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onCancelFilters();

        setContentView(R.layout.activity_email_detail);

    }

    /**
     * Called in onCreate before setContentView; unlike the compose screen it also calls setDisplayShowTitleEnabled(true).
     */
    public void onCancelFilters() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

    }
}
