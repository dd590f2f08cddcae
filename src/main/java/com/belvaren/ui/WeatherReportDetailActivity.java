/*
 * Shows the weather report detail layout with the action bar's Up button enabled, and inherits
 * alert and dialog handling from WeatherBaseActivity.
 */
package com.belvaren.ui;

import android.os.Bundle;

import com.belvaren.demo.R;

public class WeatherReportDetailActivity extends WeatherBaseActivity {

    private static final String TAG = WeatherReportDetailActivity.class.getSimpleName();

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setContentView(R.layout.activity_weather_reportdetail);
    }

    public void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
