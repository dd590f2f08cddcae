/*
 * Shows the about screen from the activity_about layout with the action bar's home button turned
 * into up navigation; onOptionsItemSelected sends that button to the parent activity and passes
 * every other item to WeatherBaseActivity.
 */
package com.belvaren.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.view.MenuItem;
import com.belvaren.demo.R;

public class AboutActivity extends WeatherBaseActivity {

	@SuppressWarnings("unused")
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		onCancelFilters();
		setContentView(R.layout.activity_about);
		context = this;
	}

	/*
	 * Shows the action bar's home button as up navigation.
	 */
	public void onCancelFilters() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/*
	 * Handle navigation item selection.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			// Returning true marks the home press as handled, so the base class does not act on it
			// as well.
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
