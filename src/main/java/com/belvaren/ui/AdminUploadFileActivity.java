package com.belvaren.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.belvaren.demo.R;
import com.belvaren.mm.MMCallback;
import com.belvaren.mm.MMRequests;
import com.belvaren.ui.fragment.FilePickerFragment;

public class AdminUploadFileActivity extends WeatherBaseActivity implements
		FilePickerFragment.OnFileSelectedListener, MMCallback {

	@SuppressWarnings("unused")
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		onCancelFilters();
		setContentView(R.layout.activity_admin_uploadfile);
		context = this;
		// The picker is shown once; after a configuration change the restored dialog is kept.
		if (savedInstanceState == null) {
			new FilePickerFragment(this).show(getSupportFragmentManager(), "admin_upload_file_picker");
		}
	}

	/*
	 * Uploads the picked file through MM, as the other admin uploads do, and closes the screen.
	 */
	@Override
	public void onFileSelected(String filepath) {
		MMRequests.sendFile(this, filepath, null, this);
		Toast.makeText(this, "File will be uploaded as soon as possible", Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	public void onResult(int code, String message, String resultPath) {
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
