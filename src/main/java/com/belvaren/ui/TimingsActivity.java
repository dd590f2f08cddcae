package com.belvaren.ui;

import android.os.Bundle;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.b.f;
import com.belvaren.demo.R;

/**
 * Shows a fixed timings layout.
 */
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
		m().c(true);
	}

	@Override
	public boolean a(f item)
	{
		// The home id navigates up to the parent and consumes the event; anything else is passed
		// on.
		switch (item.e()) { // Handle item selection
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			break;
		default:
			return super.a(item);
		}
		return true;
	}
}
