package com.belvaren.ui;

import android.os.Bundle;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.view.MenuItem;
import com.belvaren.demo.R;

/**
 * Screen for showing a file; the caller may set its title through
 * the "TITLE" extra.
 */
public class AdminShowFileActivity extends WeatherBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		onCancelFilters();
		setContentView(R.layout.activity_admin_showfile);
		// The title changes only when the caller supplied a TITLE extra; without it the activity
		// keeps its default title.
		if (getIntent().hasExtra("TITLE")){
			setTitle(getIntent().getStringExtra("TITLE"));
		}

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
	
	
}
