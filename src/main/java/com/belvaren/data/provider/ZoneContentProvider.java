/*
 * Serves the ZONE table of ZoneDbHelper through two URI shapes, the whole table and one row by
 * numeric id. Each operation matches the URI with the shared static UriMatcher, takes the table
 * name from the first path segment and narrows item requests to one _id. Query registers its
 * cursor on the request URI, and insert, update and delete notify that URI when they change at
 * least one row. Only the table URI accepts inserts, and unmatched URIs give null or 0.
 */
package com.belvaren.data.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ZoneContentProvider extends ContentProvider {
    private static final int CODE_DIR = 1;
    private static final int CODE_ID = 2;
    private static final int CODE_REPORT = 3;

    private ZoneDbHelper dbHelper;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(
            "com.belvaren.demo.data.provider.zone", "ZONE", CODE_DIR);
        uriMatcher.addURI(
            "com.belvaren.demo.data.provider.zone", "ZONE/#", CODE_ID);
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database is opened and created on the first
        // getWritableDatabase call.
        dbHelper = new ZoneDbHelper(getContext());
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = 0;
        int code = uriMatcher.match(uri);
        if (code != UriMatcher.NO_MATCH && code != CODE_REPORT) {
            String tableName = uri.getPathSegments().get(0);
            // An item URI narrows the caller's selection. For example, ZONE/9 with selection "NAME
            // = ?" becomes "(NAME = ?) AND _id = 9".
            if (code == CODE_ID) {
                String id = "_id = " + uri.getPathSegments().get(1);
                if (selection != null) {
                    selection = "(" + selection + ") AND " + id;
                } else {
                    selection = id;
                }
            }
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            // On the table URI a null selection deletes every row; the count drives both the
            // return value and whether observers are notified.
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
            // Table URIs get the dir type and row URIs the item type; unmatched URIs return null.
            if (code == CODE_DIR) {
                return "vnd.android.cursor.dir/com.belvaren.demo.data.provider.zone/" + uri.getPath();
            } else {
                return "vnd.android.cursor.item/com.belvaren.demo.data.provider.zone/" + uri.getPath();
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
            // -1 means SQLite rejected the row, so null is returned; otherwise ZONE with new row
            // id 9 returns ZONE/9.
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
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sorOrder) {
        Cursor cursor = null;
        int code = uriMatcher.match(uri);
        if (code != UriMatcher.NO_MATCH) {
            // Segment 0 is ZONE for both patterns, so it serves as the table name.
            String tableName = uri.getPathSegments().get(0);
            if (code == CODE_ID) {
                String id = "_id = " + uri.getPathSegments().get(1);
                if (selection != null) {
                    // Parentheses keep an OR in the caller's clause inside the _id limit: "A OR B"
                    // becomes "(A OR B) AND _id = 9".
                    selection = "(" + selection + ") AND " + id;
                } else {
                    selection = id;
                }
            }
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            cursor = database.query(
                tableName, projection, selection, selectionArgs, null, null, sorOrder, null);
            if (cursor != null) {
                // Ties the cursor to the request URI, so notifyChange from the write methods marks
                // this cursor's data as changed for its observers.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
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
            // On the table URI a null selection updates every row of ZONE.
            rowsUpdated = database.update(tableName, values, selection, selectionArgs);
            if (rowsUpdated > 0) {
                getContext().getContentResolver().notifyChange(uri, null, false);
            }
        }
        return rowsUpdated;
    }
}
