/*
 * Hosts the map settings fragment under an action bar with an Up arrow, and writes a usage log
 * line when the screen resumes and another when it pauses, the second giving how long the visit
 * lasted.
 */
package com.belvaren.map.activities;

import android.os.Bundle;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.view.MenuItem;
import com.obvavik.utils.Logger;
import com.belvaren.demo.R;
import com.belvaren.map.fragment.MapSettingsFragment;
import com.belvaren.ui.WeatherBaseActivity;

import java.util.concurrent.TimeUnit;

public class MapSettingsActivity extends WeatherBaseActivity {
	
	private static final int DEFAULT_REQUEST_CODE = 1;
	
	private long usageStartTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Turns on the Up arrow that onOptionsItemSelected answers as android.R.id.home.
		onCancelFilters();
		
		setContentView(R.layout.activity_map_settings);
		// The settings screen is a framework PreferenceFragment: the support library cannot inflate it
		// from the layout, so it is added to the container here.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(R.id.map_settings_container, new MapSettingsFragment()).commit();
		}
	}
	
	public void onCancelFilters() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:
			// Up returns to this activity's declared parent in the same task; every other item
			// goes to the superclass.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		
		Logger.logMapping(Logger.LogCategory.USAGE, "Open MapSettings");
		// The start time is reset on every resume, so each pause measures only the latest visible
		// stretch.
		usageStartTime = System.currentTimeMillis();
    }
	
	@Override
    protected void onPause() {
		super.onPause();
		
        long usageDuration = System.currentTimeMillis() - usageStartTime;
        // Splits the duration into whole minutes and leftover seconds: for 125000 ms, toMinutes
        // gives 2 and toSeconds gives 125, less 120, so the text reads "2 m, 5 s".
        String durationFormat = String.format("%d m, %d s",
                TimeUnit.MILLISECONDS.toMinutes(usageDuration),
                TimeUnit.MILLISECONDS.toSeconds(usageDuration) - 
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(usageDuration)));
        Logger.logMapping(Logger.LogCategory.USAGE, 
                "Close MapSettings " + '\t' + durationFormat);
    }
}
