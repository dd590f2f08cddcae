package org.raltalor.collect.android.tasks;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.os.AsyncTask;

/**
 * Deletes the rows of one provider table (and, through the provider, their files) whose ids are
 * passed to execute; the subclass reports the count to its listener.
 */
abstract class DeleteRowsTask extends AsyncTask<Long, Void, Integer> {

    private final Uri tableUri;
    private ContentResolver cr;

    DeleteRowsTask(Uri tableUri) {
        this.tableUri = tableUri;
    }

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
            deleted += cr.delete(ContentUris.withAppendedId(tableUri, id), null, null);
        }
        return deleted;
    }

    public void setContentResolver(ContentResolver resolver) {
        cr = resolver;
    }
}
