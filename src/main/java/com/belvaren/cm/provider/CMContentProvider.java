/*
 * Exposes the app's SQLite tables through a content provider under a single authority, using each
 * URI's first path segment directly as the table name. The matcher sorts every registered path
 * into a whole-table form or a "/#" single-row form. Single-row operations add an "_ID = n"
 * restriction to any caller selection. Inserts, updates and deletes that change rows notify
 * observers of the same URI, and query cursors register for those notifications, so open cursors
 * learn of later writes. onCreate must run before any operation because it creates the database
 * helper they all use.
 */
package com.belvaren.cm.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.belvaren.cm.database.AppDatabaseHelper;

public class CMContentProvider extends ContentProvider {

    /**
     * Every table shares these two codes, so a code only says whether a row id is present; the
     * table itself is read from the path.
     */
    private static final int CODE_TABLE = 1;
    private static final int CODE_ITEM = 2;
    /**
     * URIs that match no registered path return NO_MATCH, which hits no case in the switches
     * below: nothing is touched and the method returns 0 or null.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Each table is registered twice, bare and with "/#"; "#" accepts only a numeric segment,
        // which is what lets the row id be pasted straight into the id clause.
        URI_MATCHER.addURI("com.belvaren.demo.cm.provider", "REQUEST_TABLE", CODE_TABLE);
        URI_MATCHER.addURI("com.belvaren.demo.cm.provider", "REQUEST_TABLE/#", CODE_ITEM);
        URI_MATCHER.addURI("com.belvaren.demo.cm.provider", "RECEIVED_TABLE", CODE_TABLE);
        URI_MATCHER.addURI("com.belvaren.demo.cm.provider", "RECEIVED_TABLE/#", CODE_ITEM);

        URI_MATCHER.addURI("com.belvaren.demo.cm.provider", "REGISTRATION_TABLE", CODE_TABLE);
        URI_MATCHER.addURI("com.belvaren.demo.cm.provider", "REGISTRATION_TABLE/#", CODE_ITEM);

        URI_MATCHER.addURI("com.belvaren.demo.cm.provider", "EMAIL_TABLE", CODE_TABLE);
        URI_MATCHER.addURI("com.belvaren.demo.cm.provider", "EMAIL_TABLE/#", CODE_ITEM);

        URI_MATCHER.addURI("com.belvaren.demo.cm.provider", "FILE_TABLE", CODE_TABLE);
        URI_MATCHER.addURI("com.belvaren.demo.cm.provider", "FILE_TABLE/#", CODE_ITEM);

        URI_MATCHER.addURI("com.belvaren.demo.cm.provider", "WEATHER_REQUEST_TABLE", CODE_TABLE);
        URI_MATCHER.addURI("com.belvaren.demo.cm.provider", "WEATHER_REQUEST_TABLE/#", CODE_ITEM);

        URI_MATCHER.addURI("com.belvaren.demo.cm.provider", "WEATHER_REPORT_TABLE", CODE_TABLE);
        URI_MATCHER.addURI("com.belvaren.demo.cm.provider", "WEATHER_REPORT_TABLE/#", CODE_ITEM);

        URI_MATCHER.addURI("com.belvaren.demo.cm.provider", "MARLIN_WEATHER_REPORT_TABLE", CODE_TABLE);
        URI_MATCHER.addURI("com.belvaren.demo.cm.provider", "MARLIN_WEATHER_REPORT_TABLE/#", CODE_ITEM);

        URI_MATCHER.addURI("com.belvaren.demo.cm.provider", "MARLIN_WEATHER_ALERT_TABLE", CODE_TABLE);
        URI_MATCHER.addURI("com.belvaren.demo.cm.provider", "MARLIN_WEATHER_ALERT_TABLE/#", CODE_ITEM);

        URI_MATCHER.addURI("com.belvaren.demo.cm.provider", "TRANSFER_TABLE", CODE_TABLE);
        URI_MATCHER.addURI("com.belvaren.demo.cm.provider", "TRANSFER_TABLE/#", CODE_ITEM);

        URI_MATCHER.addURI("com.belvaren.demo.cm.provider", "FORM_TABLE", CODE_TABLE);
        URI_MATCHER.addURI("com.belvaren.demo.cm.provider", "FORM_TABLE/#", CODE_ITEM);

        URI_MATCHER.addURI("com.belvaren.demo.cm.provider", "ORPHANS_TABLE", CODE_TABLE);
        URI_MATCHER.addURI("com.belvaren.demo.cm.provider", "ORPHANS_TABLE/#", CODE_ITEM);

        URI_MATCHER.addURI("com.belvaren.demo.cm.provider", "ZONE_LIST_TABLE", CODE_TABLE);
        URI_MATCHER.addURI("com.belvaren.demo.cm.provider", "ZONE_LIST_TABLE/#", CODE_ITEM);
    }

    /**
     * Created in onCreate and null before it; each operation asks it for a writable database on
     * demand.
     */
    private AppDatabaseHelper dbHelper;

    public CMContentProvider() {
        super();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Stays 0 for an unmatched URI, which also skips the change notification.
        int rows = 0;

        switch (URI_MATCHER.match(uri)) {
            case CODE_TABLE:
                String table = uri.getPathSegments().get(0);
                rows = dbHelper.getWritableDatabase().delete(table, selection, selectionArgs);
                break;
            case CODE_ITEM:
                table = uri.getPathSegments().get(0);
                // With a selection of "STATUS = ?" and id 7, this becomes "(STATUS = ?) AND _ID =
                // 7". The parentheses stop an OR inside the caller's selection from escaping the
                // id restriction.
                String idClause = "_ID = " + uri.getPathSegments().get(1);
                selection = selection != null ? "(" + selection + ") AND " + idClause : idClause;
                rows = dbHelper.getWritableDatabase().delete(table, selection, selectionArgs);
                break;
        }

        // Observers are notified only when at least one row changed; the final false asks for no
        // network sync.
        if (rows > 0) {
            getContext().getContentResolver().notifyChange(uri, null, false);
        }

        return rows;
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for an unmatched URI. Otherwise the full path is appended, e.g.
        // ".../FILE_TABLE/7" for an item.
        int code = URI_MATCHER.match(uri);
        String type = null;
        
        switch (code) {
            case CODE_TABLE:
                type = "vnd.android.cursor.dir/com.belvaren.demo.cm.provider/" + uri.getPath();
                break;
            case CODE_ITEM:
                type = "vnd.android.cursor.item/com.belvaren.demo.cm.provider/" + uri.getPath();
                break;
        }

        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only whole-table URIs accept inserts; item and unmatched URIs fall through and return
        // null.
        switch (URI_MATCHER.match(uri)) {
            case CODE_TABLE:
                String table = uri.getPathSegments().get(0);
                // SQLiteDatabase.insert returns -1 on failure, and in that case the method returns
                // null without notifying.
                long rowId = dbHelper.getWritableDatabase().insert(table, null, values);

                if (rowId != -1) {
                    getContext().getContentResolver().notifyChange(uri, null, false);
                    // The input URI is returned with the new row id appended, e.g. .../FILE_TABLE
                    // becomes .../FILE_TABLE/12. That URI matches CODE_ITEM, so it can be passed
                    // back to query, update or delete.
                    Uri.Builder builder = uri.buildUpon();
                    builder.appendPath(String.valueOf(rowId));

                    return builder.build();
                }

                break;
        }

        return null;
    }

    @Override
    public boolean onCreate() {
        dbHelper = new AppDatabaseHelper(CMContentProvider.this.getContext());

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;

        switch (URI_MATCHER.match(uri)) {
            case CODE_TABLE:
                String table = uri.getPathSegments().get(0);
                // No grouping, having clause or limit is applied; the caller's projection,
                // selection and sort order pass through unchanged.
                cursor = dbHelper.getWritableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder, null);
                
                if (cursor != null) {
                    // This links the cursor to the URI that insert, update and delete notify on,
                    // so a later write to this URI marks the cursor as changed.
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                }
                break;
            case CODE_ITEM:
                table = uri.getPathSegments().get(0);
                String idClause = "_ID = " + uri.getPathSegments().get(1);
                selection = selection != null ? "(" + selection + ") AND " + idClause : idClause;
                cursor = dbHelper.getWritableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder, null);
    
                if (cursor != null) {
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                }
                break;
        }

        // Null for an unmatched URI.
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Follows the same matching, id clause and notification rules as delete.
        int rows = 0;
        String table;

        switch (URI_MATCHER.match(uri)) {
            case CODE_TABLE:
                table = uri.getPathSegments().get(0);
                rows = dbHelper.getWritableDatabase().update(table, values, selection, selectionArgs);
                break;
            case CODE_ITEM:
                table = uri.getPathSegments().get(0);
                String idClause = "_ID = " + uri.getPathSegments().get(1);
                selection = selection != null ? "(" + selection + ") AND " + idClause : idClause;
                rows = dbHelper.getWritableDatabase().update(table, values, selection, selectionArgs);
                break;
        }

        if (rows > 0) {
            getContext().getContentResolver().notifyChange(uri, null, false);
        }

        return rows;
    }
}
