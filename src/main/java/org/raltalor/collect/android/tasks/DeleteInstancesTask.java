package org.raltalor.collect.android.tasks;

import org.raltalor.collect.android.listeners.DeleteInstancesListener;
import org.raltalor.collect.android.provider.InstanceProviderAPI;

/**
 * Deletes the instance rows (and, through the provider, their files) whose ids are passed to
 * execute, then reports the count to the listener.
 */
public class DeleteInstancesTask extends DeleteRowsTask {

    private DeleteInstancesListener dl;

    public DeleteInstancesTask() {
        super(InstanceProviderAPI.InstanceColumns.CONTENT_URI);
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (dl != null) {
            dl.deleteComplete(result);
        }
    }

    public void setDeleteListener(DeleteInstancesListener listener) {
        dl = listener;
    }
}
