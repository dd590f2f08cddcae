/*
 * Runs in two passes. First it deletes rows with no path or a missing file and keeps the remaining
 * paths. Then it inserts a row, filled from FileUtils.parseXML, for each .xml file in
 * Collect.FORMS_PATH that is not among them. The result, e.g. "3 forms added", goes to the
 * listener.
 */
package org.raltalor.collect.android.tasks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

import org.raltalor.collect.android.Collect;
import org.raltalor.collect.android.listeners.DiskSyncListener;
import org.raltalor.collect.android.provider.FormsProviderAPI;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Brings the forms table in line with the XForm files in Collect.FORMS_PATH: rows whose file is
 * gone are removed, and each new form file gets a row.
 */
public class DiskSyncTask extends AsyncTask<Void, String, String> {

    private final Context mContext;
    private DiskSyncListener mListener;

    public DiskSyncTask() {
        this(Collect.getInstance().getContext());
    }

    public DiskSyncTask(Context context) {
        // Only the application context is kept, so the task holds no activity.
        mContext = context.getApplicationContext();
    }

    @Override
    protected String doInBackground(Void... params) {
        ContentResolver cr = mContext.getContentResolver();
        HashSet<String> known = new HashSet<String>();
        Cursor c = cr.query(FormsProviderAPI.FormsColumns.CONTENT_URI,
                new String[] { FormsProviderAPI.FormsColumns._ID, FormsProviderAPI.FormsColumns.FORM_FILE_PATH },
                null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String path = c.getString(1);
                    // Deletes by _id; the provider's own file deletion then finds the file already
                    // gone or the path null.
                    if (path == null || !new File(path).exists()) {
                        cr.delete(FormsProviderAPI.FormsColumns.CONTENT_URI,
                                FormsProviderAPI.FormsColumns._ID + " = ?", new String[] { c.getString(0) });
                    } else {
                        // A file is matched later only when its absolute path equals this stored
                        // string exactly.
                        known.add(path);
                    }
                }
            } finally {
                c.close();
            }
        }

        int added = 0;
        // listFiles returns null when the folder is missing or unreadable, and that case adds
        // nothing.
        File[] files = new File(Collect.FORMS_PATH).listFiles();
        if (files != null) {
            for (File file : files) {
                // Skips folders, names not ending in lowercase .xml, and files that already have a
                // row.
                if (!file.isFile() || !file.getName().endsWith(".xml")
                        || known.contains(file.getAbsolutePath())) {
                    continue;
                }
                HashMap<String, String> fields = FileUtils.parseXML(file);
                // A file that parseXML returns null for gets no row, so it is tried again on the
                // next sync.
                if (fields == null) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put(FormsProviderAPI.FormsColumns.DISPLAY_NAME, fields.get(FileUtils.TITLE));
                values.put(FormsProviderAPI.FormsColumns.JR_FORM_ID, fields.get(FileUtils.FORMID));
                values.put("jrVersion", fields.get(FileUtils.VERSION));
                values.put(FormsProviderAPI.FormsColumns.FORM_FILE_PATH, file.getAbsolutePath());
                // Copies each CLSA element into the column of the same name, as null when it is
                // absent.
                for (String name : FileUtils.CLSA_ELEMENTS) {
                    values.put(name, fields.get(name));
                }
                // Stores an empty string instead of null when the form gives no category.
                if (values.get("clsaCategory") == null) {
                    values.put("clsaCategory", "");
                }
                cr.insert(FormsProviderAPI.FormsColumns.CONTENT_URI, values);
                added++;
            }
        }
        // Counts only additions; rows removed in the first pass are not included.
        return added + " forms added";
    }

    @Override
    protected void onPostExecute(String result) {
        if (mListener != null) {
            mListener.SyncComplete(result);
        }
    }

    public void setDiskSyncListener(DiskSyncListener listener) {
        mListener = listener;
    }
}
