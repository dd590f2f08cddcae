/*
 * Shows the newest crash report and lets the user upload it. Each onStart asks
 * MMRequests.findNewestFile() for the report, titles the header from the file name and reads the
 * file in a ReadReportTask; with no report, the header says so. The upload menu item hands the
 * report's path to MMRequests.sendCrashReport with this fragment as callback. onResult later shows
 * a toast for codes 0 and 1.
 */
package com.belvaren.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.obvavik.utils.Logger;
import com.belvaren.demo.R;
import com.belvaren.mm.MMCallback;
import com.belvaren.mm.MMRequests;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.util.DeviceInfoUtil;

import java.io.File;

public class AdminUploadCrashReportsFragment extends com.actionbarsherlock.app.SherlockFragment
        implements MMCallback {

    private static final String TAG = AdminUploadCrashReportsFragment.class
            .getSimpleName();

    private View rootView;

    private StyleableTextView headerView;
    private StyleableTextView resultView;
    private ProgressBar progressBar;

    /**
     * Set by loadLatestReport and read by the upload item; null when no report was found.
     */
    private File latestReport;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Enables the fragment's menu, so onCreateOptionsMenu adds the upload item.
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.fragment_admin_uploadcrash,
                null);

        // initialise views and objects
        headerView = (StyleableTextView) rootView
                .findViewById(R.id.txt_crashReport_header);
        resultView = (StyleableTextView) rootView
                .findViewById(R.id.txt_crashReport_result);
        progressBar = (ProgressBar) rootView
                .findViewById(R.id.progressBar_crash_getReport);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_admin_uploadfile, menu);
    }

    @Override
    public void onStart() {
        super.onStart();
        loadLatestReport();
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case R.id.menuItem_admin_uploadFile_upload:
                // send report and close activity
                String path = latestReport != null ? latestReport.getPath()
                        : null;
                MMRequests.sendCrashReport(getSherlockActivity(), path,
                        AdminUploadCrashReportsFragment.this, 0);
                Toast.makeText(getSherlockActivity(),
                        "File will be uploaded as soon as possible",
                        Toast.LENGTH_LONG).show();
                // The activity finishes before the upload result arrives, which is why onResult
                // checks getActivity() before showing a toast.
                getSherlockActivity().finish();
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    private void loadLatestReport() {
        progressBar.setIndeterminate(true);
        // Looked up on every call to onStart(), so a newer report replaces the one shown.
        latestReport = MMRequests.findNewestFile();
        if (latestReport != null) {
            Logger.debug(TAG,
                    "Latest Crash Report: " + latestReport.getPath());
            headerView.setText(getReportTitle(latestReport));
            ReadReportTask task = new ReadReportTask();
            task.execute(latestReport.getPath());
        } else {
            headerView.setText(R.string.admin_upload_crash_noReport);
            // With no report there is nothing to read, so the bar stops spinning and no progress
            // is set.
            progressBar.setIndeterminate(false);
        }
    }

    /**
     * Derives a title from the report's file name, or returns an empty string if the name lacks
     * any of '_', '.' or '-'.
     */
    private String getReportTitle(File report) {
        String title;
        String fileName = report.getName();
        // take the part between the first '_' and the extension as the timestamp
        if (fileName.contains("_") && fileName.contains(".")
                && fileName.contains("-")) {
            // Takes the text between the first '_' and the last '.', then turns '_' into spaces
            // and '-' into colons. For x_a_b-c.log that gives a_b-c, then a b-c, then a b:c.
            String dateStr = fileName.substring(fileName.indexOf("_") + 1,
                    fileName.lastIndexOf(".")).replace("_", " ").replace("-",
                    ":");
            title = dateStr;
        } else {
            title = "";
        }
        return title;
    }

    @Override
    public void onResult(int code, final String message, final String resultPath) {
        Logger.debug(TAG, "commandResult  "
                + resultPath + " " + code);
        // Codes other than 0 and 1 show nothing.
        switch (code) {
            case 0:
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Succesfully sent",
                            Toast.LENGTH_LONG).show();
                }
                break;
            case 1:
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Sending error",
                            Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Reads the report file in doInBackground; onPostExecute runs showResult on the UI thread,
     * which skips the views if the activity is gone.
     */
    private class ReadReportTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return readReport(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        protected String readReport(String... params) {
            // A null or empty path gives null without reading the file.
            if (params[0] == null || params[0].length() == 0) {
                return null;
            }
            Logger.debug(TAG, "path[0] " + params[0]);
            return DeviceInfoUtil.readTextFile(params[0]);
        }

        protected void showResult(String result) {
            if (getActivity() != null) {
                progressBar.setIndeterminate(false);
                progressBar.setProgress(progressBar.getMax());
                resultView.setText(result);
            }
        }
    }
}
