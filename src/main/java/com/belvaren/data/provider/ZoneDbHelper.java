/*
 * Creates the ZONE_DB database with a single ZONE table. Its rows describe zones by id, object
 * type, descriptive text, dates, entering, leaving and crossing messages, and coordinates stored
 * as text. Only ZONE_ID and OBJECT_TYPE are NOT NULL, and the schema stays at version 1 with an
 * empty upgrade.
 */
package com.belvaren.data.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ZoneDbHelper extends SQLiteOpenHelper {

    private static final String ZONE_TABLE_SQL = "CREATE TABLE ZONE (_id"
            + " INTEGER PRIMARY KEY,ZONE_ID TEXT NOT NULL,OBJECT_TYPE"
            + " TEXT NOT NULL,NAME TEXT ,DESCRIPTION TEXT ,"
            + "FAMILY TEXT ,REGION TEXT ,TYPE TEXT  ,"
            + "POINT_OF_CONTACT TEXT ,CREATED_DATE TEXT ,"
            + "EXPIRY_DATE TEXT ,MESSAGE_ENTERING TEXT ,"
            + "MESSAGE_LEAVING TEXT ,MESSAGE_CROSSING TEXT ,"
            + "COORDINATES TEXT ,VERSION INTEGER ,"
            + "DISPLAYED INTEGER);";

    public ZoneDbHelper(Context context) {
        super(context, "ZONE_DB", null, 1);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ZONE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
