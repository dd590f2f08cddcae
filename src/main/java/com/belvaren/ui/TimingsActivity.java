/*
 * Shows the timings layout, with an action-bar Up button handled by navigating to the declared
 * parent activity.
 */
package com.belvaren.ui;

import android.os.Bundle;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.view.MenuItem;
import com.belvaren.demo.R;

public class TimingsActivity extends WeatherBaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCancelFilters();
		setContentView(R.layout.activity_timings);
	}

	/** Handling the Home and Back Click */
	public void onCancelFilters()
	{
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) { // Handle item selection
		case android.R.id.home:
			// Returning true after the break marks the Up click as consumed; every other item goes
			// to super.
			NavUtils.navigateUpFromSameTask(this);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
