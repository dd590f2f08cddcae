/*
 * Empties the folder at Collect.CACHE_PATH on a background thread and reports the outcome to a
 * listener on the UI thread. doInBackground delegates to clearCache, whose true or false result
 * reaches handleResult through onPostExecute. Cancelling the task skips onPostExecute and reports
 * failure through onCancelled instead. The listener is called without a null check, so a listener
 * must be supplied.
 */
package com.belvaren.task;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.raltalor.collect.android.Collect;

import com.obvavik.utils.Logger;

public class CacheCleaner extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = CacheCleaner.class.getSimpleName();

    public interface CleanListener {
        public void onCleanSuccess();
        public void onCleanFailure();
    }

    private CleanListener listener;

    public CacheCleaner(CleanListener listener) {
        this.listener = listener;
    }

    protected Boolean clearCache(Void... params) {

        File cacheFolder = new File(Collect.CACHE_PATH);
        try {
            // Deletes the folder's contents but keeps the folder itself; an IOException makes the
            // whole run count as failure, even if some files were already removed.
            FileUtils.cleanDirectory(cacheFolder);
        } catch (IOException e) {
            Logger.errorWithStackTrace(TAG, "Error cleaning cache folder", e);
            return false;
        }

        return true;
    }

    protected void handleResult(Boolean result) {
        // Safe to unbox here because clearCache returns only true or false, never null.
        if(result)
            listener.onCleanSuccess();
        else
            listener.onCleanFailure();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return clearCache(params);
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        handleResult(aBoolean);
    }

    @Override
    protected void onCancelled() {
        listener.onCleanFailure();
    }

}
