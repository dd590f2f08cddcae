/*
 * Shows the diagnostics screen from activity_admin_rundiagnostics; onCancelFilters enables up
 * navigation, and onOptionsItemSelected sends the home button to the parent activity.
 */
package com.belvaren.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.view.MenuItem;
import com.belvaren.demo.R;

public class AdminRunDiagnosticsActivity extends WeatherBaseActivity {

	@SuppressWarnings("unused")
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		onCancelFilters();
		setContentView(R.layout.activity_admin_rundiagnostics);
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
			return true;
		default:
			// Every item other than home, including ids this class does not know, goes to
			// WeatherBaseActivity.
			return super.onOptionsItemSelected(item);
		}
	}

}
