/*
 * Shows the text of a file whose path and optional header title arrive as the FILENAME and TITLE
 * extras on the hosting activity's intent. onCreateView reads the extras, and onStart starts a
 * LoadFileTask that reads the file off the UI thread. showFile then puts the text under the title.
 * Without a file name, onStart shows the bad-file message at once.
 */
package com.belvaren.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.obvavik.utils.Logger;
import com.belvaren.demo.R;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.util.DeviceInfoUtil;

public class AdminShowFileFragment extends com.actionbarsherlock.app.SherlockFragment {

	private static final String TAG = AdminShowFileFragment.class
			.getSimpleName();

	private View rootView;

	private StyleableTextView headerView;
	private StyleableTextView resultView;
	private ProgressBar progressBar;

	private LoadFileTask loadTask;

	private String fileName;
	private String title;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_admin_showfile,
				null);

		headerView = (StyleableTextView) rootView
				.findViewById(R.id.txt_showFile_header);
		resultView = (StyleableTextView) rootView
				.findViewById(R.id.txt_showFile_result);
		progressBar = (ProgressBar) rootView
				.findViewById(R.id.progressBar_showFile_loadingFile);

		Bundle extras = getActivity().getIntent().getExtras();

		// Both keys are optional; a missing FILENAME leads to the bad-file message in onStart().
		if (extras != null && extras.containsKey("FILENAME")) {
			fileName = extras.getString("FILENAME");
		}
		if (extras != null && extras.containsKey("TITLE")) {
			title = extras.getString("TITLE");
		}

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so the file is read again each time the fragment is started.
		if (fileName != null) {
			loadTask = new LoadFileTask();
			loadTask.execute(fileName);
		} else {
			if (getActivity() != null) {
				if (title != null) {
					headerView.setText(title);
				} else {
					// INVISIBLE keeps the header's space in the layout, unlike GONE, so the rest
					// of the screen does not shift.
					headerView.setVisibility(View.INVISIBLE);
				}
				progressBar.setIndeterminate(false);
				// The bar is set to full so it reads as finished, even though no file was read.
				progressBar.setProgress(progressBar.getMax());
				resultView.setText(R.string.error_bad_file);
			}
		}
	}

	private class LoadFileTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			return readFile(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showFile(result);
		}

		protected String readFile(String... params) {
			if (params[0] == null || params[0].length() == 0) {
				return null;
			}
			Logger.debug(TAG, "path[0] " + params[0]);
			return DeviceInfoUtil.readTextFile(params[0]);
		}

		protected void showFile(String result) {
			// Skips the view updates if the fragment has lost its activity while the file was
			// being read.
			if (getActivity() != null) {
				if (title != null) {
					headerView.setText(title);
				} else {
					headerView.setVisibility(View.INVISIBLE);
				}
				progressBar.setIndeterminate(false);
				progressBar.setProgress(progressBar.getMax());
				resultView.setText(result);
			}
		}
	}
}
