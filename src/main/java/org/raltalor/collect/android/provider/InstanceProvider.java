/*
 * Configures the shared single-table provider for saved instances, with instanceFilePath as the
 * column whose file is removed when its row is deleted. On insert, date defaults to now and status
 * to incomplete.
 */
package org.raltalor.collect.android.provider;

import android.content.ContentValues;

/**
 * The saved form instances (drafts, templates and submitted forms), one row per instance file.
 */
public class InstanceProvider extends SingleTableProvider {

    public InstanceProvider() {
        super(InstanceProviderAPI.AUTHORITY, "instances", "CREATE TABLE instances ("
                + "_id INTEGER PRIMARY KEY, displayName TEXT, saveAsName TEXT,"
                + " instanceFilePath TEXT, jrFormId TEXT, jrVersion TEXT, status TEXT,"
                + " date INTEGER, clsaversion TEXT, clsaFormType INTEGER, clsaProcessingFile TEXT,"
                + " communication_strategy INTEGER, region TEXT, show_in TEXT, show_out TEXT,"
                + " rule_file TEXT);",
                "instanceFilePath", InstanceProviderAPI.InstanceColumns.CONTENT_ITEM_TYPE);
    }

    @Override
    protected void fillDefaults(ContentValues values) {
        if (!values.containsKey("date")) {
            values.put("date", System.currentTimeMillis());
        }
        // A row inserted without a status reads as incomplete; as with date, an explicit null is
        // kept.
        if (!values.containsKey("status")) {
            values.put("status", InstanceProviderAPI.STATUS_INCOMPLETE);
        }
    }
}
