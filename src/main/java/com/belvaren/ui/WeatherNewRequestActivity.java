/*
 * Shows the new weather request layout with the action bar's Up button enabled, and inherits alert
 * and dialog handling from WeatherBaseActivity.
 */
package com.belvaren.ui;

import android.os.Bundle;

import com.belvaren.demo.R;

public class WeatherNewRequestActivity extends WeatherBaseActivity {
    
    private static final String TAG = WeatherNewRequestActivity.class.getSimpleName();

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setContentView(R.layout.activity_weather_newrequest);
    }

    public void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
