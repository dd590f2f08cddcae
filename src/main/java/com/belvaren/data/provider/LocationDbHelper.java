/*
 * Creates the LOCATION_DB database with one vessel_location table of latitude, longitude,
 * timestamp and source rows, with no primary key column. Version 1 databases gain the source
 * column, which a fresh create already includes.
 */
package com.belvaren.data.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LocationDbHelper extends SQLiteOpenHelper {
    public LocationDbHelper(Context context) {
        super(context, "LOCATION_DB", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(LOCATION_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 needs work; any other old version goes straight to default.
        switch (oldVersion) {
            case 1:
                db.execSQL("ALTER TABLE vessel_location ADD COLUMN source"
                        + " TEXT;");
            default:
                break;
        }
    }

    private static final String LOCATION_TABLE_SQL = "CREATE TABLE vessel_location ("
            + "latitude TEXT,longitude TEXT,"
            + "location_timestamp INTEGER,source TEXT);";
}
