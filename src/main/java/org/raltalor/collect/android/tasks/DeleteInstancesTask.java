package org.raltalor.collect.android.tasks;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.os.AsyncTask;

import org.raltalor.collect.android.listeners.DeleteInstancesListener;
import org.raltalor.collect.android.provider.InstanceProviderAPI;

/**
 * Deletes the instance rows (and, through the provider, their files) whose ids are passed to
 * execute, then reports the count to the listener.
 */
public class DeleteInstancesTask extends AsyncTask<Long, Void, Integer> {

    private ContentResolver cr;
    private DeleteInstancesListener dl;

    @Override
    protected Integer doInBackground(Long... params) {
        int deleted = 0;
        if (params == null || cr == null) {
            return deleted;
        }
        for (Long id : params) {
            if (isCancelled()) {
                break;
            }
            deleted += cr.delete(ContentUris.withAppendedId(InstanceProviderAPI.InstanceColumns.CONTENT_URI, id), null, null);
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (dl != null) {
            dl.deleteComplete(result);
        }
    }

    public void setContentResolver(ContentResolver resolver) {
        cr = resolver;
    }

    public void setDeleteListener(DeleteInstancesListener listener) {
        dl = listener;
    }
}
