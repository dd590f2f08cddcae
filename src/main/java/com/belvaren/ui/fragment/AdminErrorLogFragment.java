/*
 * Displays the app's log file and lets the user delete it. onCreateView starts a LoadLogTask,
 * which reads the file named by Logger.getLogFilePath() off the UI thread. It then shows either
 * the file's text or an empty-state view, and hides the progress bar either way. The delete menu
 * item opens a confirmation dialog. Its positive button, handled in onClick, clears the log and
 * finishes the activity.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.obvavik.utils.Logger;
import com.belvaren.demo.R;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.util.DeviceInfoUtil;

public class AdminErrorLogFragment extends com.actionbarsherlock.app.SherlockFragment implements
        DialogInterface.OnClickListener {

    private static final String TAG = AdminErrorLogFragment.class
            .getSimpleName();

    private View rootView;
    private StyleableTextView logView;
    private StyleableTextView emptyView;
    private ProgressBar progressBar;

    private ConfirmDialogFragment confirmDialog;

    private LoadLogTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The dialog is built once per fragment with this fragment as its click listener, so
        // onClick receives its button presses.
        confirmDialog = new ConfirmDialogFragment(
                getString(R.string.dialog_admin_errorLog_deleteLog_confirm),
                getString(R.string.delete), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_admin_errorlog,
                null);

        logView = (StyleableTextView) rootView
                .findViewById(R.id.txt_adminConsole_errorLog_log);
        emptyView = (StyleableTextView) rootView
                .findViewById(R.id.txt_adminConsole_errorLog_empty);
        progressBar = (ProgressBar) rootView
                .findViewById(R.id.progressBar_adminConsole_errorLog_parsing);

        // A new task is created each time the view is created, because an AsyncTask instance can
        // be executed only once.
        loadTask = new LoadLogTask();
        loadTask.execute(Logger.getLogFilePath());
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_admin_errorlog_deletelog, menu);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case R.id.menuItem_admin_errorLog_deleteLog:
                // logView is visible only after a non-empty log has loaded, so the confirmation is
                // not offered while loading or when the log is empty. The item is still reported
                // as consumed.
                if (logView.getVisibility() == View.VISIBLE) {
                    confirmDialog.show(getSherlockActivity().getSupportFragmentManager(),
                            ConfirmDialogFragment.TAG);
                }
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // Only the positive button acts; any other button does nothing here.
            case DialogInterface.BUTTON_POSITIVE:
                Toast.makeText(getSherlockActivity(), "Logs Deleted",
                        Toast.LENGTH_LONG).show();
                Logger.clearLogFile();
                getSherlockActivity().finish();
                Logger.error(TAG,"DELETED");
                break;
            default:
                break;
        }

    }

	/* ---- AsyncTask ---- */

    private class LoadLogTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return readLog(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        protected String readLog(String... params) {
            // A null or empty path yields null without reading, and showResult treats that like an
            // empty log.
            if (params[0] == null || params[0].length() == 0) {
                return null;
            }
            return DeviceInfoUtil.readTextFile(params[0]);
        }

        protected void showResult(String result) {
            // Null and empty text both show the empty view.
            if (result == null || result.length() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                logView.setVisibility(View.GONE);
            } else {
                logView.setText(result);
                emptyView.setVisibility(View.GONE);
                logView.setVisibility(View.VISIBLE);
            }
            // The progress bar is hidden in both branches, since loading has finished either way.
            progressBar.setVisibility(View.GONE);
        }
    }
}
