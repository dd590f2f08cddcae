/*
 * Shows the thorium log layout, with an action-bar Up button that returns to the parent activity.
 */
package com.belvaren.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.view.MenuItem;
import com.belvaren.demo.R;

public class ThoriumLogActivity extends WeatherBaseActivity {

	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Turns on the Up arrow that onOptionsItemSelected handles through android.R.id.home.
		onCancelFilters();
		setContentView(R.layout.activity_thoriumlog);
		context = this;
	}

	/** Handling the Home and Back Click */
	public void onCancelFilters()
	{
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		// Respond to the action bar's Back/Up button
		case android.R.id.home:
			// NavUtils goes to the parent activity declared for this one in the manifest.
			NavUtils.navigateUpFromSameTask(this);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
