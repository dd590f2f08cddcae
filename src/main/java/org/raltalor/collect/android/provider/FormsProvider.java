/*
 * Configures the shared single-table provider for blank forms with its schema, item MIME type and
 * formFilePath as the column whose file is removed along with a row. Inserts get the current time
 * as their date when none is given.
 */
package org.raltalor.collect.android.provider;

import android.content.ContentValues;

/**
 * The blank forms, one row per form file; rows are written by DiskSyncTask.
 */
public class FormsProvider extends SingleTableProvider {

    public FormsProvider() {
        super(FormsProviderAPI.AUTHORITY, "forms", "CREATE TABLE forms ("
                + "_id INTEGER PRIMARY KEY, displayName TEXT, jrFormId TEXT, jrVersion TEXT,"
                + " formFilePath TEXT, date INTEGER, clsaversion TEXT, clsaCategory TEXT,"
                + " clsaFormType INTEGER, clsaProcessingFile TEXT, communication_strategy INTEGER,"
                + " region TEXT, show_in TEXT, show_out TEXT, rule_file TEXT,"
                + " soft_delete INTEGER DEFAULT 0);",
                FormsProviderAPI.FormsColumns.FORM_FILE_PATH,
                FormsProviderAPI.FormsColumns.CONTENT_ITEM_TYPE);
    }

    @Override
    protected void fillDefaults(ContentValues values) {
        // A caller-supplied date is kept, even one put explicitly as null.
        if (!values.containsKey("date")) {
            values.put("date", System.currentTimeMillis());
        }
    }
}
