/*
 * Hosts the user details layout, whose fragment reports back through RegistrationCallbacks. A
 * successful update closes the screen, and the Up button navigates to the declared parent
 * activity.
 */
package com.belvaren.ui;

import android.os.Bundle;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.view.MenuItem;
import com.belvaren.demo.R;
import com.belvaren.ui.fragment.UserDetailsFragment;

public class UpdateUserDetailsActivity extends WeatherBaseActivity implements UserDetailsFragment.RegistrationCallbacks {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCancelFilters();
		setContentView(R.layout.activity_update_userdetails);
	}

	/** Handling the Home and Back Click */
	public void onCancelFilters()
	{
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onRegistrationSucceeded() {
		// Closing on success returns the user to the previous screen.
		finish();
	}

	/**
	 * Left empty, so after a failure the screen stays open for another attempt.
	 */
	@Override
	public void onRegistrationFailed() {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) { // Handle item selection
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
