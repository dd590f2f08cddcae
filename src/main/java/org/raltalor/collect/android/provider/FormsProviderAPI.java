/*
 * Holds the names shared by FormsProvider and its clients: the authority, the table URI, the item
 * MIME type and the column names.
 */
package org.raltalor.collect.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract of the forms table served by FormsProvider: one row per blank form file in
 * Collect.FORMS_PATH.
 */
public final class FormsProviderAPI {
    public static final String AUTHORITY = "org.raltalor.collect.android.provider.odk.forms";

    private FormsProviderAPI() {
    }

    public static final class FormsColumns implements BaseColumns {
        private FormsColumns() {
        }

        /**
         * Matches the provider's table path; appending /id addresses one row.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/forms");
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.raltalor.form";

        /**
         * These names must match the CREATE TABLE in FormsProvider.
         */
        public static final String DISPLAY_NAME = "displayName";
        public static final String JR_FORM_ID = "jrFormId";
        public static final String FORM_FILE_PATH = "formFilePath";
    }
}
