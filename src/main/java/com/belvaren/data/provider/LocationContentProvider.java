/*
 * Exposes the vessel_location table of LocationDbHelper under the public AUTHORITY. The single URI
 * pattern is registered in onCreate, and query, insert, update and delete each match the request
 * URI before touching the database. Query and delete use the fixed table name, while insert and
 * update read it from the first path segment. Inserts and writes that change rows notify observers
 * of the request URI; query cursors get no notification URI.
 */
package com.belvaren.data.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class LocationContentProvider extends ContentProvider {
    /**
     * Public, so code outside this class can build request URIs with it.
     */
    public static final String AUTHORITY = "com.belvaren.demo.data.provider.location";
    private static final int CODE_VESSEL_LOCATION = 0;

    private LocationDbHelper dbHelper;
    private static final UriMatcher uriMatcher = new UriMatcher(0);

    private void registerUris() {
        uriMatcher.addURI(AUTHORITY, "vessel_location", CODE_VESSEL_LOCATION);
    }

    @Override
    public boolean onCreate() {
        // onCreate runs before the provider receives any request, so the pattern is in place
        // before the first match.
        registerUris();
        dbHelper = new LocationDbHelper(getContext());
        return true;
    }

    private String getTableName(Uri uri) {
        int code = uriMatcher.match(uri);
        switch (code) {
            case CODE_VESSEL_LOCATION:
                return "vessel_location";
        }
        throw new IllegalArgumentException("Could not match Uri: " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sorOrder) {
        Cursor cursor = null;
        int code = uriMatcher.match(uri);
        if (code != UriMatcher.NO_MATCH) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            switch (code) {
                case CODE_VESSEL_LOCATION:
                    // Plain table query with no limit; the caller's projection, selection and sort
                    // order pass through unchanged.
                    cursor = database.query("vessel_location", projection, selection, selectionArgs, null, null, sorOrder);
                    break;
                default:
                    break;
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uriMatcher.match(uri) == CODE_VESSEL_LOCATION) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            String tableName = uri.getPathSegments().get(0);
            long rawId = database.insert(tableName, null, values);
            // -1 means the insert failed and null is returned; otherwise the row id is appended,
            // so vessel_location with id 8 gives vessel_location/8.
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
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            // The table is fixed whatever the path, and a null selection removes every row.
            rowsDeleted = database.delete("vessel_location", selection, selectionArgs);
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
            // When the URI has a second path segment, a FORM_ID equality on that segment is joined
            // to the caller's selection with AND.
            if (code == CODE_VESSEL_LOCATION && uri.getPathSegments().size() > 1) {
                String id = "FORM_ID = " + uri.getPathSegments().get(1);
                if (selection != null) {
                    selection += " AND " + id;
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
