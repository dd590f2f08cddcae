/*
 * Hosts the admin console fragment from activity_adminconsole under an action bar whose home
 * button navigates up. When the auth dialog reports success through onAuthenticated3, default
 * activities are cleared and kiosk mode is flipped. Any activity result that comes back turns the
 * kiosk white list off.
 */
package com.belvaren.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.view.MenuItem;
import com.obvavik.utils.Logger;
import com.belvaren.demo.R;
import com.belvaren.kiosk.DeviceOwnerUtil;
import com.belvaren.ui.fragment.AdminConsoleAuthDialog;
import com.belvaren.ui.fragment.AdminConsoleFragment;
import com.belvaren.util.KioskUtils;

/**
 * Hosts the admin console fragment and toggles kiosk mode once the
 * user has been authenticated.
 */

public class AdminConsoleActivity extends WeatherBaseActivity
	implements AdminConsoleAuthDialog.AuthenticatedListener {

	private AdminConsoleFragment consoleFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		onCancelFilters();
		setContentView(R.layout.activity_adminconsole);
		// Looked up only after setContentView, because the fragment comes from the inflated
		// layout; the cast assumes that id holds an AdminConsoleFragment.
		consoleFragment = (AdminConsoleFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_adminConsole);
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
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onAuthenticated3() {
	    // Toggle kiosk mode
	    DeviceOwnerUtil.clearDefaultActivities(this);
	    
	    boolean kioskModeEnabled = KioskUtils.isKioskModeEnabled(this);
	    // The current flag is read first and its negation is written, so each successful
	    // authentication flips the mode: on becomes off and off becomes on.
	    KioskUtils.setKioskMode(this, !kioskModeEnabled);
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
       Logger.debug("AdminConsoleActivity", "In onActivityResult: " + requestCode + " " + resultCode);
       // Runs for every result, whatever the request or result code; those codes are only logged.
       KioskUtils.disableWhiteList(this);      
    }
	
}
