package com.belvaren.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.view.MenuItem;
import com.belvaren.demo.R;

public class AdminUploadFileActivity extends WeatherBaseActivity {

	@SuppressWarnings("unused")
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		onCancelFilters();
		setContentView(R.layout.activity_admin_uploadfile);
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
			// Home moves up to the declared parent and returns true so nothing else handles it;
			// other items go to the superclass.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
