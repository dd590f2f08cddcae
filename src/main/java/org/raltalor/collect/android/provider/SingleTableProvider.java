/*
 * Implements a ContentProvider over one SQLite table whose name, schema, path column and MIME type
 * come from the subclass. Every operation resolves its URI through two helpers used together. The
 * table form passes the caller's selection through unchanged. The /# form adds "_id = ?" and
 * appends the id as the last argument. Writes then notify observers.
 */
package org.raltalor.collect.android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.File;

/**
 * Serves one SQLite table at content://authority/table and content://authority/table/#. Deleting
 * a row also deletes the file named in its path column.
 */
abstract class SingleTableProvider extends ContentProvider {
    private static final int CODE_DIR = 1;
    private static final int CODE_ID = 2;

    private final String mAuthority;
    private final String mTable;
    private final String mCreateSql;
    private final String mPathColumn;
    private final String mItemType;
    /**
     * Filled in the constructor, so matching works before onCreate; any other authority or path
     * gives NO_MATCH.
     */
    private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteOpenHelper mHelper;

    SingleTableProvider(String authority, String table, String createSql, String pathColumn,
            String itemType) {
        mAuthority = authority;
        mTable = table;
        mCreateSql = createSql;
        mPathColumn = pathColumn;
        mItemType = itemType;
        mMatcher.addURI(authority, table, CODE_DIR);
        mMatcher.addURI(authority, table + "/#", CODE_ID);
    }

    @Override
    public boolean onCreate() {
        // The database file is named <table>.db; the schema runs only the first time that database
        // is opened.
        mHelper = new SQLiteOpenHelper(getContext(), mTable + ".db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(mCreateSql);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Called before a row is inserted, to fill columns the caller left out.
     */
    protected void fillDefaults(ContentValues values) {
    }

    private String[] selectionArgs(Uri uri, String[] selectionArgs) {
        if (mMatcher.match(uri) != CODE_ID) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 0, n);
        }
        args[n] = uri.getLastPathSegment();
        return args;
    }

    private String selection(Uri uri, String selection) {
        // Only this helper rejects unknown URIs, and every operation calls it.
        if (mMatcher.match(uri) == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (mMatcher.match(uri) != CODE_ID) {
            return selection;
        }
        String byId = BaseColumns._ID + " = ?";
        // Parentheses keep an OR in the caller's clause from bypassing the id test: "a OR b"
        // becomes "(a OR b) AND _id = ?".
        return selection == null || selection.length() == 0 ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = mHelper.getReadableDatabase().query(mTable, projection, selection(uri, selection),
                selectionArgs(uri, selectionArgs), null, null, sortOrder);
        // Registers the cursor on the queried URI, so the notifyChange calls in insert, delete and
        // update refresh it.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // The dir type reuses the item subtype: vnd.android.cursor.item/vnd.raltalor.form gives
        // vnd.android.cursor.dir/vnd.raltalor.form.
        return mMatcher.match(uri) == CODE_ID ? mItemType
                : "vnd.android.cursor.dir/" + mItemType.substring(mItemType.indexOf('/') + 1);
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Works on a copy, so fillDefaults leaves the caller's values unchanged.
        ContentValues values = initialValues == null ? new ContentValues() : new ContentValues(initialValues);
        fillDefaults(values);
        long id = mHelper.getWritableDatabase().insert(mTable, null, values);
        // SQLiteDatabase.insert returns -1 on failure, which reaches the caller as a null Uri.
        if (id < 0) {
            return null;
        }
        Uri rowUri = ContentUris.withAppendedId(Uri.parse("content://" + mAuthority + "/" + mTable), id);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String where = selection(uri, selection);
        String[] args = selectionArgs(uri, selectionArgs);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // Uses the same where and args as the delete below, so each matched row's file is removed
        // before its row; a null path is skipped.
        Cursor c = db.query(mTable, new String[] { mPathColumn }, where, args, null, null, null);
        try {
            while (c.moveToNext()) {
                if (c.getString(0) != null) {
                    new File(c.getString(0)).delete();
                }
            }
        } finally {
            c.close();
        }
        // Returns the number of rows removed, not the number of files.
        int count = db.delete(mTable, where, args);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(mTable, values, selection(uri, selection),
                selectionArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

}
