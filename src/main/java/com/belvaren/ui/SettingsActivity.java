/*
 * Shows the settings layout and acts on three authentication callbacks: onAuthenticated opens
 * WhiteListActivity, onAuthenticated2 opens AdminConsoleActivity, and onAuthenticated3 clears
 * default activities and toggles kiosk mode.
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
import com.belvaren.ui.fragment.AdminConsoleAuthenticationFragment;
import com.belvaren.ui.fragment.EditWhitelistAuthenticationDialogFragment;
import com.belvaren.util.KioskUtils;

public class SettingsActivity extends WeatherBaseActivity implements
		AdminConsoleAuthDialog.AuthenticatedListener,
		AdminConsoleAuthenticationFragment.OnUserActionListener,
		EditWhitelistAuthenticationDialogFragment.OnAuthenticationListener {
	
	public static final int ACTIVITY_REQUEST_CODE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
		setContentView(R.layout.activity_settings);
	}

	public void setupActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
		switch (mi.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		default:
			return super.onOptionsItemSelected(mi);
		}
	}
    
	/**
	 * Disables the white list when a launched activity returns.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.debug("SettingsActivity",
				"In onActivityResult: " + requestCode + " " + resultCode);
		// Runs for every returning activity, whatever the request or result code.
		KioskUtils.disableWhiteList(this);
	}

	@Override
	public void onAuthenticated() {
		Intent intent = new Intent(this, WhiteListActivity.class);
		startActivity(intent);
	}

	@Override
	public void onAuthenticated2() {
		Intent intent = new Intent(this, AdminConsoleActivity.class);
		startActivity(intent);
	}

	@Override
	public void onAuthenticated3() {
		// Default activities are cleared before kiosk mode is switched.
		DeviceOwnerUtil.clearDefaultActivities(this);
		// Sets kiosk mode to the opposite of its current state, so each call toggles it: enabled
		// becomes disabled, and disabled becomes enabled.
		KioskUtils.setKioskMode(this, !KioskUtils.isKioskModeEnabled(this));
	}
}
