package org.raltalor.collect.android.listeners;

import org.raltalor.collect.android.tasks.FormLoaderTask;

/**
 * Callback object for tracking when the form loading task completes.
 *
 */
public interface FormLoaderListener {

    /**
     * Called if there was an error while loading the forms.
     */
    void loadingError(String errorMsg);

    /**
     * Called after the form loading task has completed successfully.
     *
     * @param fl the task that finished loading
     * @see FormLoaderTask
     */
    void loadingComplete(FormLoaderTask fl);
}
