package org.raltalor.collect.android.listeners;

import java.util.HashMap;

/**
 * Callback object for tracking when the download of a form or form list completes.
 *
 */
public interface FormDownloaderListener {

    /**
     * Called immediately prior to each access to the server
     * @param statusMessage string describing the access being made
     * @param progress counter of how many accesses have been made
     * @param total    total number of accesses to be made
     */
    void progressUpdate(String statusMessage, int progress, int total);

    /**
     * Called after all forms have downloaded.
     *
     * @param result a HashMap where the key is form id as a String and the value is the download
     *               result as a String
     */
    void formsDownloadingComplete(HashMap<String, String> result);
}
