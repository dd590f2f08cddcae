/*
 * Serves two tables, WEATHER_TABLE and NOAAFORECASTZONE_TABLE, from WeatherDbHelper under one
 * authority; both table paths share CODE_DIR and CODE_ID, so the first path segment alone picks
 * the table. It also answers NOAAFORECASTZONE_TABLE/DISTINCT/<column>, a query grouped by a column
 * checked with findColumn, and a report path that counts WEATHER_TABLE rows per WEATHER_STATUS.
 * Query reads through the readable database and writes use the writable one; writes that change
 * rows notify observers of the request URI. Insert accepts only table URIs, and delete and update
 * return 0 for the report path.
 */
package com.belvaren.data.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class WeatherContentProvider extends ContentProvider {
    private static final int CODE_DIR = 1;
    private static final int CODE_ID = 2;
    private static final int CODE_DISTINCT = 3;
    private static final int CODE_REPORT = 4;

    private WeatherDbHelper dbHelper;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(
            "com.belvaren.demo.data.provider.weather", "WEATHER_TABLE", CODE_DIR);
        uriMatcher.addURI(
            "com.belvaren.demo.data.provider.weather", "WEATHER_TABLE/#", CODE_ID);
        uriMatcher.addURI(
            "com.belvaren.demo.data.provider.weather", "NOAAFORECASTZONE_TABLE", CODE_DIR);
        uriMatcher.addURI(
            "com.belvaren.demo.data.provider.weather", "NOAAFORECASTZONE_TABLE/#", CODE_ID);
        uriMatcher.addURI(
            "com.belvaren.demo.data.provider.weather", "NOAAFORECASTZONE_TABLE/DISTINCT/*", CODE_DISTINCT);
        // # matches digits only, so the literal report never resolves to CODE_ID.
        uriMatcher.addURI(
            "com.belvaren.demo.data.provider.weather", "WEATHER_TABLE/report", CODE_REPORT);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new WeatherDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sorOrder) {
        Cursor cursor = null;
        int code = uriMatcher.match(uri);
        if (code != UriMatcher.NO_MATCH) {
            String tableName = uri.getPathSegments().get(0);
            // Stays null except on the DISTINCT path, so other queries are not grouped.
            String groupBy = null;
            if (code == CODE_ID) {
                String id = "_id = " + uri.getPathSegments().get(1);
                if (selection != null) {
                    selection = "(" + selection + ") AND " + id;
                } else {
                    selection = id;
                }
            } else if (code == CODE_DISTINCT) {
                // the last path segment names the column to group by
                groupBy = uri.getPathSegments().get(2);
            }
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            if (groupBy != null) {
                // Replaces the raw segment with the table's own spelling of the column; an unknown
                // name makes query throw IllegalArgumentException.
                groupBy = findColumn(database, tableName, groupBy);
            }
            if (code == CODE_REPORT) {
                String query = "SELECT WEATHER_STATUS, COUNT(*) FROM WEATHER_TABLE GROUP BY WEATHER_STATUS";
                cursor = database.rawQuery(query, null);
            } else {
                // With groupBy set, SQLite returns one row per distinct value of that column, so a
                // projection of that column alone lists each value once.
                cursor = database.query(
                    tableName, projection, selection, selectionArgs, groupBy, null, sorOrder, null);
                if (cursor != null) {
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                }
            }
        }
        return cursor;
    }

    /**
     * Reads the table's column names from a query with limit 0, which returns no rows but the full
     * column list, and returns the first name equal to column ignoring case: a segment STATE finds
     * a column named State. The cursor is closed in finally on both return and fall-through.
     */
    private static String findColumn(SQLiteDatabase database, String tableName, String column) {
        Cursor columns = database.query(tableName, null, null, null, null, null, null, "0");
        try {
            for (String name : columns.getColumnNames()) {
                if (name.equalsIgnoreCase(column)) {
                    return name;
                }
            }
        } finally {
            columns.close();
        }
        // Reached only when no column matched, so query never groups by a name the table lacks.
        throw new IllegalArgumentException("Unknown column: " + column);
    }

    @Override
    public String getType(Uri uri) {
        int code = uriMatcher.match(uri);
        if (code != UriMatcher.NO_MATCH) {
            // Both table paths get the dir type; item, DISTINCT and report URIs all take the item
            // branch.
            if (code == CODE_DIR) {
                return "vnd.android.cursor.dir/com.belvaren.demo.data.provider.weather/" + uri.getPath();
            } else {
                return "vnd.android.cursor.item/com.belvaren.demo.data.provider.weather/" + uri.getPath();
            }
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Both table paths map to CODE_DIR, so either table accepts inserts; WEATHER_TABLE with
        // new row id 3 returns WEATHER_TABLE/3, and -1 returns null.
        if (uriMatcher.match(uri) == CODE_DIR) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            String tableName = uri.getPathSegments().get(0);
            long rawId = database.insert(tableName, null, values);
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
        if (code != UriMatcher.NO_MATCH && code != CODE_REPORT) {
            String tableName = uri.getPathSegments().get(0);
            if (code == CODE_ID) {
                String id = "_id = " + uri.getPathSegments().get(1);
                if (selection != null) {
                    // Parentheses keep "A OR B" from escaping the limit: it becomes "(A OR B) AND
                    // _id = 6".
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
            rowsUpdated = database.update(tableName, values, selection, selectionArgs);
            if (rowsUpdated > 0) {
                getContext().getContentResolver().notifyChange(uri, null, false);
            }
        }
        return rowsUpdated;
    }
}
