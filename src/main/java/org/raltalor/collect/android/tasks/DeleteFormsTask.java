package org.raltalor.collect.android.tasks;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.os.AsyncTask;

import org.raltalor.collect.android.listeners.DeleteFormsListener;
import org.raltalor.collect.android.provider.FormsProviderAPI;

/**
 * Deletes the forms rows (and, through the provider, their files) whose ids are passed to
 * execute, then reports the count to the listener.
 */
public class DeleteFormsTask extends AsyncTask<Long, Void, Integer> {

    private ContentResolver cr;
    private DeleteFormsListener dl;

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
            deleted += cr.delete(ContentUris.withAppendedId(FormsProviderAPI.FormsColumns.CONTENT_URI, id), null, null);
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

    public void setDeleteListener(DeleteFormsListener listener) {
        dl = listener;
    }
}
