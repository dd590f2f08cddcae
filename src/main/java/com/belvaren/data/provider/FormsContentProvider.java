/*
 * Serves FORM_SUBMISSIONS from FormsDbHelper through one authority with three URI shapes: the
 * table, one row by numeric id, and a report path that counts rows per SUBMISSIONS_STATUS. Each
 * operation matches the URI with the shared static UriMatcher, takes the table name from the first
 * path segment and adds an _id condition for item URIs. Query registers table and item cursors on
 * the request URI, and writes notify that URI when they change at least one row. Only the table
 * URI accepts inserts.
 */
package com.belvaren.data.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class FormsContentProvider extends ContentProvider {
    private static final int CODE_DIR = 1;
    private static final int CODE_ID = 2;
    private static final int CODE_REPORT = 3;

    private FormsDbHelper dbHelper;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(
            "com.belvaren.demo.data.provider.forms", "FORM_SUBMISSIONS", CODE_DIR);
        uriMatcher.addURI(
            "com.belvaren.demo.data.provider.forms", "FORM_SUBMISSIONS/#", CODE_ID);
        // # matches digits only, so the literal report segment never resolves to CODE_ID.
        uriMatcher.addURI(
            "com.belvaren.demo.data.provider.forms", "FORM_SUBMISSIONS/report", CODE_REPORT);
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database is opened and created on the first
        // getWritableDatabase call.
        dbHelper = new FormsDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sorOrder) {
        Cursor cursor = null;
        int code = uriMatcher.match(uri);
        if (code != UriMatcher.NO_MATCH) {
            // Segment 0 is FORM_SUBMISSIONS for every pattern, so it serves as the table name.
            String tableName = uri.getPathSegments().get(0);
            if (code == CODE_ID) {
                // Parentheses keep the caller's clause whole: "A OR B" becomes "(A OR B) AND _id =
                // 2" rather than letting AND bind to B alone.
                String id = "_id = " + uri.getPathSegments().get(1);
                if (selection != null) {
                    selection = "(" + selection + ") AND " + id;
                } else {
                    selection = id;
                }
            }
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            // The report ignores projection, selection and sort order and returns one row per
            // status with its count: statuses A, A and B give (A, 2) and (B, 1). Its cursor gets
            // no notification URI.
            if (code == CODE_REPORT) {
                String query = "SELECT SUBMISSIONS_STATUS," +
                        " COUNT(*) FROM FORM_SUBMISSIONS GROUP BY SUBMISSIONS_STATUS";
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
    public String getType(Uri uri) {
        int code = uriMatcher.match(uri);
        if (code != UriMatcher.NO_MATCH) {
            // Table URIs get the dir type; item and report URIs both take the item branch.
            if (code == CODE_DIR) {
                return "vnd.android.cursor.dir/com.belvaren.demo.data.provider.forms/" + uri.getPath();
            } else {
                return "vnd.android.cursor.item/com.belvaren.demo.data.provider.forms/" + uri.getPath();
            }
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uriMatcher.match(uri) == CODE_DIR) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            String tableName = uri.getPathSegments().get(0);
            long rawId = database.insert(tableName, null, values);
            // -1 means the insert failed, so null is returned and nothing is notified; otherwise
            // row id 12 turns FORM_SUBMISSIONS into FORM_SUBMISSIONS/12.
            if (rawId != -1) {
                getContext().getContentResolver().notifyChange(uri, null, false);
                Uri.Builder builder = uri.buildUpon();
                builder.appendPath(String.valueOf(rawId));
                return builder.build();
            }
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = 0;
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
            rowsDeleted = database.delete(tableName, selection, selectionArgs);
            // Only a delete that removed rows notifies observers.
            if (rowsDeleted > 0) {
                getContext().getContentResolver().notifyChange(uri, null, false);
            }
        }
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowsUpdated = 0;
        int code = uriMatcher.match(uri);
        if (code != UriMatcher.NO_MATCH) {
            String tableName = uri.getPathSegments().get(0);
            if (code == CODE_ID) {
                // Item updates match on _id. For example, FORM_SUBMISSIONS/12 adds "_id =
                // 12" to the selection.
                String id = "_id = " + uri.getPathSegments().get(1);
                if (selection != null) {
                    selection = "(" + selection + ") AND " + id;
                } else {
                    selection = id;
                }
            }
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            // On the table URI a null selection updates every row.
            rowsUpdated = database.update(tableName, values, selection, selectionArgs);
            if (rowsUpdated > 0) {
                getContext().getContentResolver().notifyChange(uri, null, false);
            }
        }
        return rowsUpdated;
    }
}
