/*
 * Creates and seeds the CONTACT database at schema version 1. onCreate runs only when the database
 * file does not exist yet: it creates the table, inserts one row named Support, and adds sample
 * contacts only when SampleData reports a demo build.
 */
package com.belvaren.data.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.belvaren.util.SampleData;

public class ContactDatabaseHelper extends SQLiteOpenHelper {
    /**
     * NAME is UNIQUE and NOT NULL, so inserting a duplicate or missing name fails and insert
     * returns -1.
     */
    private static final String CREATE_TABLE_SQL =
        "CREATE TABLE CONTACT (_id INTEGER PRIMARY KEY," +
            "NAME STRING UNIQUE NOT NULL," +
            "EMAIL TEXT," +
            "PHONE_NUMBER TEXT);";

    public ContactDatabaseHelper(Context context) {
        super(context, "CONTACT_DB", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_TABLE_SQL);
        ContentValues values = new ContentValues();
        values.put("NAME", "Support");
        values.put("EMAIL", "thorium".equals("thorium") ?
            "support@vendor-us.example" : "technicalsupport@vendor-eu.example");
        values.put("PHONE_NUMBER", "");
        database.insert("CONTACT", null, values);
        if (SampleData.isDemoBuild()) {
            SampleData.insertSampleContacts(database);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
