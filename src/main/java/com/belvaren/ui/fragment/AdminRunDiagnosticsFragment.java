/*
 * Requests a diagnostics report through MMRequests and shows it. The fragment registers itself as
 * the MMCallback. onResult either starts a DiagnosticsTask to read the file at the returned path
 * off the UI thread or, when there is no path, shows the returned message directly. Both routes
 * end with the header marked complete and the progress bar set to its maximum.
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
import com.belvaren.mm.MMCallback;
import com.belvaren.mm.MMRequests;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.util.DeviceInfoUtil;

public class AdminRunDiagnosticsFragment extends com.actionbarsherlock.app.SherlockFragment implements
		MMCallback {

	private static final String TAG = AdminRunDiagnosticsFragment.class
			.getSimpleName();

	private View rootView;

	private StyleableTextView headerView;
	private StyleableTextView resultView;
	private ProgressBar progressBar;

	private DiagnosticsTask diagnosticsTask;

	private boolean diagnosticsRequested;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_admin_rundiagnostics,
				null);

		headerView = (StyleableTextView) rootView
				.findViewById(R.id.txt_runDiagnostics_header);
		resultView = (StyleableTextView) rootView
				.findViewById(R.id.txt_runDiagnostics_result);
		progressBar = (ProgressBar) rootView
				.findViewById(R.id.progressBar_runDiagnostics_generatingReport);

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Diagnostics are requested once per fragment instance, so returning to the screen does
		// not request again.
		if (!diagnosticsRequested) {
			diagnosticsRequested = true;
			startDiagnostics();
		}
	}

	private void startDiagnostics() {
		// The bar spins with no known progress until a result arrives and sets it to full.
		progressBar.setIndeterminate(true);
		MMRequests.requestDiagnosticsByEmail(getSherlockActivity(), this, 0);
	}

	@Override
	public void onResult(int code, final String message, final String resultPath) {
		Logger.debug(TAG, "commandResult " + " " + resultPath);
		// When getActivity() is null the result is dropped and nothing is shown.
		if (getActivity() != null) {
			if (resultPath != null) {
				diagnosticsTask = new DiagnosticsTask();
				diagnosticsTask.execute(resultPath);
			} else {
				// Posted with runOnUiThread so the views are changed on the UI thread whatever
				// thread called onResult. Here the message text takes the place of a report file.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						headerView
								.setText(R.string.subheader_admin_runDiagnostics_diagnosticsComplete);
						progressBar.setIndeterminate(false);
						progressBar.setProgress(progressBar.getMax());
						resultView.setText(message);
					}
				});
			}
		}
	}

	/**
	 * Reads the report file in doInBackground and hands its text to showResult on the UI thread
	 * through onPostExecute.
	 */
	private class DiagnosticsTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			return runDiagnostics(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showResult(result);
		}

		protected String runDiagnostics(String... params) {
			// A null or empty path returns null without reading, and showResult then passes that
			// null to the result view.
			if (params[0] == null || params[0].length() == 0) {
				return null;
			}
			Logger.debug(TAG, "path[0] " + params[0]);
			return DeviceInfoUtil.readTextFile(params[0]);
		}

		protected void showResult(String result) {
			// Checked again because the read finishes later than onResult, and nothing is shown if
			// getActivity() has become null meanwhile.
			if (getActivity() != null) {
				headerView
						.setText(R.string.subheader_admin_runDiagnostics_diagnosticsComplete);
				progressBar.setIndeterminate(false);
				progressBar.setProgress(progressBar.getMax());
				resultView.setText(result);
			}
		}
	}
}
