package org.raltalor.collect.android.tasks;

import org.raltalor.collect.android.listeners.DeleteFormsListener;
import org.raltalor.collect.android.provider.FormsProviderAPI;

/**
 * Deletes the forms rows (and, through the provider, their files) whose ids are passed to
 * execute, then reports the count to the listener.
 */
public class DeleteFormsTask extends DeleteRowsTask {

    private DeleteFormsListener dl;

    public DeleteFormsTask() {
        super(FormsProviderAPI.FormsColumns.CONTENT_URI);
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (dl != null) {
            dl.deleteComplete(result);
        }
    }

    public void setDeleteListener(DeleteFormsListener listener) {
        dl = listener;
    }
}
