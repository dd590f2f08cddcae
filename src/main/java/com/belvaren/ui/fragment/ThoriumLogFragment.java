/*
 * Reads the Comm.log file from the app's internal files directory on a background thread and shows
 * its text in a scrolling view. onCreateView looks up the views, starts a LoadLogTask with the
 * file's path and returns at once. The task reads the file through DeviceInfoUtil.readTextFile in
 * doInBackground; then, back on the UI thread, it replaces the progress bar with either the log
 * text or an empty-state message and scrolls to the end.
 */
package com.belvaren.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belvaren.demo.R;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.util.DeviceInfoUtil;

import java.io.File;

public class ThoriumLogFragment extends SherlockFragment
{
    private static final String TAG = ThoriumLogFragment.class.getSimpleName();

    private Context context;

    private View rootView;

    private ProgressBar progressBar;

    private ScrollView scrollView;

    private StyleableTextView logText;

    private StyleableTextView emptyText;

    /**
     * A new task is created in each onCreateView because an AsyncTask instance can be executed
     * only once.
     */
    private LoadLogTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = getSherlockActivity();

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        rootView = layoutInflater.inflate(R.layout.fragment_thoriumlog, null);

        // Load the log and show it
        logText = (StyleableTextView) rootView.findViewById(R.id.txt_thoriumLog_log);
        emptyText = (StyleableTextView) rootView.findViewById(R.id.txt_thoriumLog_empty);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar_thoriumLog_parsing);

        loadTask = new LoadLogTask();

        File logFile = new File(getSherlockActivity().getFilesDir(), "Comm.log");
        Log.d(TAG, "file is " + logFile);
        loadTask.execute(logFile.getAbsolutePath());

        // Assigned after execute yet still in time: onPostExecute runs on the UI thread and cannot
        // start until onCreateView has returned.
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView_thoriumLog);

        return rootView;
    }

    /**
     * AsyncTask for loading the log file contents.
     */
    private class LoadLogTask extends AsyncTask<String, Void, String>
    {

        /**
         * Runs on a worker thread, so it only reads the file and leaves every view change to
         * onPostExecute.
         */
        @Override
        protected String doInBackground(String... params)
        {
            return readLog(params);
        }

        @Override
        protected void onPostExecute(String result)
        {
            showLog(result);
        }

        /**
         * A null or empty path gives null, which showLog treats the same as an empty file.
         */
        protected String readLog(String... params)
        {
            String logPath = params[0];

            if (logPath != null && logPath.length() != 0)
            {
                return DeviceInfoUtil.readTextFile(logPath);
            }

            return null;
        }

        protected void showLog(String logString)
        {
            // Null and empty text both show the empty message; the progress bar is hidden in
            // either case.
            if (logString == null || logString.length() == 0)
            {
                // If there's no log to show, display that
                emptyText.setVisibility(View.VISIBLE);
                logText.setVisibility(View.GONE);
            }
            else
            {
                logText.setText(logString);
                emptyText.setVisibility(View.GONE);
                logText.setVisibility(View.VISIBLE);
            }

            progressBar.setVisibility(View.GONE);

            // Posting defers the scroll until the new text has been laid out, so fullScroll
            // reaches the real bottom.
            scrollView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });

        }
    }

}
