/*
 * Fetches a text resource over the network on a background thread, extracts a version number from
 * it and tells a listener whether an update exists. fetchLatestVersion reads the resource line by
 * line and returns the rest of the first line that contains the marker. handleVersion runs on the
 * UI thread through onPostExecute, parses that text as an int and compares it with 171. A missing
 * marker, a read error and a non-numeric value all end in onError rather than in either version
 * callback.
 */
package com.belvaren.task;

import android.os.AsyncTask;
import android.util.Log;

import com.obvavik.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class VersionChecker extends AsyncTask<Void, Void, String> {

    private static final String TAG = VersionChecker.class.getSimpleName();

    private final static String PARSED_FIELD_NAME = "thorium :";
    private final static String LAST_VERSION_VALUE_URL = "https://docs.google.com/uc?authuser=1&id=YOUR_FILE_ID&export=download";

    public interface VersionListener {

        public void onUpToDate();
        public void onUpdateAvailable(int lastVersionNumber);
        public void onError(Exception e);
    }

    private VersionListener listener;

    public VersionChecker(VersionListener listener) {

        this.listener = listener;
    }

    protected String fetchLatestVersion(Void... params) {

        BufferedReader br = null;
        try {
            // When the JVM system property thorium.version.url is set, it replaces the built-in
            // address; otherwise the constant is used.
            URL url = new URL(System.getProperty("thorium.version.url", LAST_VERSION_VALUE_URL));
            br = new BufferedReader(new InputStreamReader(url.openStream()));

            String line;
            // Returns from inside the loop on the first match, so later matching lines are
            // ignored; the finally block still closes the reader on that path.
            while((line = br.readLine()) != null) {
                if(line.contains(PARSED_FIELD_NAME)) {
                    // Removes every occurrence of the marker in the line and trims the rest, e.g.
                    // a line reading "thorium : 172" yields "172".
                    return line.replace(PARSED_FIELD_NAME, "").trim();
                }
            }
            br.close();
        } catch (IOException e) {
            Logger.errorWithStackTrace(TAG, "Parsing error", e);
        } finally {
            if(br != null) {
                try {
                    br.close();
                } catch (IOException ignored) {
                }
            }
        }

        // Reached only when no line matched or reading failed. This fallback does not parse as an
        // int, so handleVersion turns it into an onError call.
        String lastVersion = "";
        Log.d(TAG, "LAST VERSION: " + lastVersion);

        return lastVersion;
    }

    protected void handleVersion(String lastVersion) {

        Logger.debug(TAG, "LAST VERSION: " + lastVersion);

        //check version
        int lastVersionNumber;
        try {
            lastVersionNumber = Integer.parseInt(lastVersion);
        } catch (NumberFormatException e) {
            Logger.error(TAG, "Invalid format of version: " + lastVersion);
            if(listener != null)
                listener.onError(e);
            return;
        }

        if(listener != null) {

            // The test is strictly greater: 172 or more reports an update, while 171 or lower
            // counts as up to date.
            if(lastVersionNumber > 171)
                listener.onUpdateAvailable(lastVersionNumber);
            else
                listener.onUpToDate();
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        return fetchLatestVersion(params);
    }

    @Override
    protected void onPostExecute(String res) {
        handleVersion(res);
    }
}
