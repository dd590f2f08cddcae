package com.belvaren.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.belvaren.demo.R;
import com.belvaren.mm.MMCallback;
import com.belvaren.mm.MMRequests;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.util.DeviceInfoUtil;

/**
 * Requests a database report and shows its text once a result file path comes back.
 */
public class AdminGenerateDatabaseReportFragment extends com.actionbarsherlock.app.SherlockFragment implements
		MMCallback {

	@SuppressWarnings("unused")
	private static final String TAG = AdminGenerateDatabaseReportFragment.class
			.getSimpleName();

	private View rootView;

	private StyleableTextView headerView;
	private StyleableTextView resultView;
	private ProgressBar progressBar;

	private ReportTask reportTask;

	private boolean reportRequested;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_admin_generatedatabasereport,
				null);

		headerView = (StyleableTextView) rootView
				.findViewById(R.id.txt_generateDatabaseReport_header);
		resultView = (StyleableTextView) rootView
				.findViewById(R.id.txt_generateDatabaseReport_result);
		progressBar = (ProgressBar) rootView
				.findViewById(R.id.progressBar_generateDatabaseReport_generatingReport);

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// A report is requested once per fragment instance, so returning to the screen does not
		// request again; a recreated fragment requests anew, as it is the one registered for the
		// result.
		if (!reportRequested) {
			reportRequested = true;
			startReport();
		}
	}

	private void startReport() {
		MMRequests.requestDbReportByEmail(getSherlockActivity(), this, 0);
	}

	@Override
	public void onResult(final int code, final String message, String resultPath) {
		// Without a result path, the progress bar stops and the header shows the error. The
		// service calls back on its worker thread, so the views are changed on the UI thread.
		if (resultPath != null) {
			reportTask = new ReportTask();
			reportTask.execute(resultPath);
		} else if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setIndeterminate(false);
					progressBar.setVisibility(View.GONE);
					headerView.setText(message != null ? message : String.valueOf(code));
				}
			});
		}
	}

	private class ReportTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			return readReport(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showReport(result);
		}

		/**
		 * The file is read in doInBackground, off the UI thread; a null or empty path gives null
		 * and skips the read.
		 */
		protected String readReport(String... params) {
			if (params[0] == null || params[0].length() == 0) {
				return null;
			}
			return DeviceInfoUtil.readTextFile(params[0]);
		}

		protected void showReport(String result) {
			headerView
					.setText(R.string.subheader_admin_generateDatabaseReport_generatingReportComplete);
			// Leaving indeterminate mode and filling the bar to its maximum marks the work as
			// finished.
			progressBar.setIndeterminate(false);
			progressBar.setProgress(progressBar.getMax());
			resultView.setText(result);
		}
	}
}
