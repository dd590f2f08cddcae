/*
 * Asks MMRequests to send the app's database files and reports when the request finishes. onStart
 * sets the progress bar spinning and starts the send with this fragment as callback. onResult then
 * marks the header complete, fills the bar and shows the returned message.
 */
package com.belvaren.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.belvaren.demo.R;
import com.belvaren.mm.MMCallback;
import com.belvaren.mm.MMRequests;
import com.belvaren.ui.widget.StyleableTextView;

public class AdminUploadDatabasesFragment extends com.actionbarsherlock.app.SherlockFragment implements
		MMCallback {

	@SuppressWarnings("unused")
	private static final String TAG = AdminUploadDatabasesFragment.class
			.getSimpleName();

	private View rootView;

	private StyleableTextView headerView;
	private StyleableTextView resultView;
	private ProgressBar progressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_admin_uploaddatabases,
				null);

		headerView = (StyleableTextView) rootView
				.findViewById(R.id.txt_uploadDatabases_header);
		resultView = (StyleableTextView) rootView
				.findViewById(R.id.txt_uploadDatabases_result);
		progressBar = (ProgressBar) rootView
				.findViewById(R.id.progressBar_uploadDatabases_packagingDatabases);

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		startPackaging();
	}

	private void startPackaging() {
		// The bar spins with no known amount until onResult sets it to its maximum.
		progressBar.setIndeterminate(true);
		// Each call to onStart() starts a new send.
		MMRequests.sendDatabaseFiles(getSherlockActivity(), this, 0);
	}

	@Override
	public void onResult(int code, final String message, final String resultPath) {
		if (getActivity() != null) {
			// Posted with runOnUiThread so the views are only changed on the UI thread; nothing is
			// shown when getActivity() is null.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The header always reads complete, whatever code was returned, because code
					// is not read.
					headerView
							.setText(R.string.subheader_admin_uploadDatabases_packagingDatabaseComplete);
					progressBar.setIndeterminate(false);
					progressBar.setProgress(progressBar.getMax());
					resultView.setText(message);
					// The result view is made visible only once a result has arrived.
					resultView.setVisibility(View.VISIBLE);
				}
			});
		}
	}
}
