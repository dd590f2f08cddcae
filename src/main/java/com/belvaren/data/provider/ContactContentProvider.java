/*
 * Exposes the CONTACT table of ContactDatabaseHelper's database through content URIs under one
 * authority: CONTACT for the whole table and CONTACT/<digits> for one row. Each operation resolves
 * the URI with the shared static UriMatcher and returns null or 0 when nothing matches. The table
 * name comes from the first path segment, and item URIs add an _id condition to the caller's
 * selection. Successful writes call notifyChange on the request URI, and query registers its
 * cursor on that URI so observers learn of changes.
 */
package com.belvaren.data.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ContactContentProvider extends ContentProvider {
    private static final int CODE_DIR = 1;
    private static final int CODE_ID = 2;

    private ContactDatabaseHelper dbHelper;
    /**
     * Static and filled once in the static block, so every provider instance matches the same two
     * patterns.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(
            "com.belvaren.demo.data.provider.contact", "CONTACT", CODE_DIR);
        uriMatcher.addURI(
            "com.belvaren.demo.data.provider.contact", "CONTACT/#", CODE_ID);
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; SQLiteOpenHelper creates the database, its table and its seed
        // row on the first getWritableDatabase call.
        dbHelper = new ContactDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sorOrder) {
        Cursor cursor = null;
        int code = uriMatcher.match(uri);
        if (code != UriMatcher.NO_MATCH) {
            // Segment 0 is CONTACT for both patterns, so it doubles as the table name given to
            // SQLite.
            String tableName = uri.getPathSegments().get(0);
            // An item URI narrows the caller's selection to one row. For example, URI CONTACT/5
            // with selection "NAME = ?" becomes "(NAME = ?) AND _id = 5". The # pattern only matches
            // digits.
            if (code == CODE_ID) {
                String id = "_id = " + uri.getPathSegments().get(1);
                if (selection != null) {
                    selection = "(" + selection + ") AND " + id;
                } else {
                    selection = id;
                }
            }
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            cursor = database.query(
                tableName, projection, selection, selectionArgs, null, null, sorOrder, null);
            if (cursor != null) {
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Only the table URI gets a type; item and unmatched URIs both return null.
        if (uriMatcher.match(uri) == CODE_DIR) {
            return "vnd.android.cursor.dir/com.belvaren.demo.data.provider.forms/" + uri.getPath();
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uriMatcher.match(uri) == CODE_DIR) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            String tableName = uri.getPathSegments().get(0);
            long rowId = database.insert(tableName, null, values);
            // insert returns -1 on failure, for example when NAME repeats an existing row and
            // breaks its UNIQUE constraint; the method then returns null and notifies nobody.
            if (rowId != -1) {
                getContext().getContentResolver().notifyChange(uri, null, false);
                // CONTACT with new row id 42 gives CONTACT/42.
                Uri.Builder builder = uri.buildUpon();
                builder.appendPath(String.valueOf(rowId));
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
            // The parentheses keep the caller's clause whole: "A OR B" becomes "(A OR B) AND _id =
            // 3", whereas without them AND would bind to B alone.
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
            // With no _id and a null selection, update changes every row of CONTACT.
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
