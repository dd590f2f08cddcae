/*
 * Serves EMAIL_TABLE from EmailDbHelper through one authority with three URI shapes: the table,
 * one row by numeric id, and a report path that counts rows per EMAIL_STATUS. Each operation
 * matches the URI with the shared static UriMatcher, takes the table name from the first path
 * segment and, for item URIs, adds an _id condition to the selection. Writes notify observers of
 * the request URI only when they change at least one row. Insert accepts only the table URI, and
 * delete and update skip the report path.
 */
package com.belvaren.data.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class EmailContentProvider extends ContentProvider {
    private static final int CODE_DIR = 1;
    private static final int CODE_ID = 2;
    private static final int CODE_REPORT = 3;

    private EmailDbHelper dbHelper;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(
            "com.belvaren.demo.data.provider.email", "EMAIL_TABLE", CODE_DIR);
        uriMatcher.addURI(
            "com.belvaren.demo.data.provider.email", "EMAIL_TABLE/#", CODE_ID);
        // The literal report and the # pattern never collide, since # matches digits only, so
        // EMAIL_TABLE/report always yields CODE_REPORT.
        uriMatcher.addURI(
            "com.belvaren.demo.data.provider.email", "EMAIL_TABLE/report", CODE_REPORT);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new EmailDbHelper(getContext());
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = 0;
        int code = uriMatcher.match(uri);
        // A report URI falls outside this branch, so delete returns 0 for it instead of acting on
        // EMAIL_TABLE.
        if (code != UriMatcher.NO_MATCH && code != CODE_REPORT) {
            String tableName = uri.getPathSegments().get(0);
            if (code == CODE_ID) {
                String id = "_id = " + uri.getPathSegments().get(1);
                if (selection != null) {
                    // Parentheses keep an OR in the caller's clause from escaping the _id limit:
                    // "A OR B" becomes "(A OR B) AND _id = 4".
                    selection = "(" + selection + ") AND " + id;
                } else {
                    selection = id;
                }
            }
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            rowsDeleted = database.delete(tableName, selection, selectionArgs);
            if (rowsDeleted > 0) {
                getContext().getContentResolver().notifyChange(uri, null, false);
            }
        }
        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        int code = uriMatcher.match(uri);
        if (code != UriMatcher.NO_MATCH) {
            // Only the table URI gets the dir type; item and report URIs both take the item
            // branch.
            if (code == CODE_DIR) {
                return "vnd.android.cursor.dir/com.belvaren.demo.data.provider.email/" + uri.getPath();
            } else {
                return "vnd.android.cursor.item/com.belvaren.demo.data.provider.email/" + uri.getPath();
            }
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uriMatcher.match(uri) == CODE_DIR) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            String tableName = uri.getPathSegments().get(0);
            long rowId = database.insert(tableName, null, values);
            // -1 means SQLite rejected the row; the caller gets null and no observer is told.
            if (rowId != -1) {
                getContext().getContentResolver().notifyChange(uri, null, false);
                Uri.Builder builder = uri.buildUpon();
                builder.appendPath(String.valueOf(rowId));
                return builder.build();
            }
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sorOrder) {
        Cursor cursor = null;
        int code = uriMatcher.match(uri);
        if (code != UriMatcher.NO_MATCH) {
            String tableName = uri.getPathSegments().get(0);
            if (code == CODE_ID) {
                String id = "_id = " + uri.getPathSegments().get(1);
                if (selection != null) {
                    selection = "(" + selection + ") AND " + id;
                } else {
                    selection = id;
                }
            }
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            // The report ignores projection, selection and sort order; if the statuses were A, A,
            // A and B, the cursor holds two rows, (A, 3) and (B, 1). It gets no notification URI.
            if (code == CODE_REPORT) {
                String query = "SELECT EMAIL_STATUS, COUNT(*) FROM EMAIL_TABLE GROUP BY EMAIL_STATUS";
                cursor = database.rawQuery(query, null);
            } else {
                cursor = database.query(
                    tableName, projection, selection, selectionArgs, null, null, sorOrder, null);
                if (cursor != null) {
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                }
            }
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowsUpdated = 0;
        int code = uriMatcher.match(uri);
        if (code != UriMatcher.NO_MATCH && code != CODE_REPORT) {
            String tableName = uri.getPathSegments().get(0);
            if (code == CODE_ID) {
                String id = "_id = " + uri.getPathSegments().get(1);
                if (selection != null) {
                    selection = "(" + selection + ") AND " + id;
                } else {
                    selection = id;
                }
            }
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            // On the table URI a null selection updates every row of EMAIL_TABLE.
            rowsUpdated = database.update(tableName, values, selection, selectionArgs);
            if (rowsUpdated > 0) {
                getContext().getContentResolver().notifyChange(uri, null, false);
            }
        }
        return rowsUpdated;
    }
}
