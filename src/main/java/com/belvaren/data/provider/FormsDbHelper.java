/*
 * Creates and migrates the FORMS_DB database, which holds one FORM_SUBMISSIONS table of form
 * submission rows. A fresh install runs the full create statement, which already has every column
 * the migrations add. An existing database reaches version 6 through the fall-through switch in
 * onUpgrade.
 */
package com.belvaren.data.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FormsDbHelper extends SQLiteOpenHelper {

	public FormsDbHelper(Context context) {
		// Version 6 is one above the highest case in onUpgrade (5), so a version 5 database gets
		// the last migration.
		super(context, "FORMS_DB", null, 6);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(FORM_TABLE_SQL);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Cases fall through so that every later migration is applied as well
		switch (oldVersion) {
		case 1:
			db.execSQL("ALTER TABLE FORM_SUBMISSIONS ADD COLUMN ERROR_MESSAGE"
					+ " TEXT;");
		case 2:
			db.execSQL("ALTER TABLE FORM_SUBMISSIONS ADD COLUMN "
					+ "PROCESSED_STRING TEXT;");
		// Versions 3 and 4 share one step: a version 3 database gains DISPLAY_ARCHIVE, then
		// SEQUENCE_NUMBER, while a version 2 database first adds PROCESSED_STRING.
		case 3:
		case 4:
            db.execSQL("ALTER TABLE FORM_SUBMISSIONS ADD COLUMN "
                    + "DISPLAY_ARCHIVE INTEGER DEFAULT 0;");
        case 5:
            db.execSQL("ALTER TABLE FORM_SUBMISSIONS ADD COLUMN "
                    + "SEQUENCE_NUMBER TEXT;");
        default:
			break;
		}

	}

	private static final String FORM_TABLE_SQL = "CREATE TABLE FORM_SUBMISSIONS ("
			+ "_id INTEGER PRIMARY KEY,FORM_ID INTEGER UNIQUE NOT NULL,"
			+ "SUBMISSIONS_NAME TEXT,SUBMISSIONS_SUBMISSION_DATE TEXT,"
			+ "SUBMISSIONS_CLIENT_REQUEST_ID INTEGER,SUBMISSIONS_CM_REQUEST_ID INTEGER,"
			+ "PROCESSED_FILE_PATH TEXT,ERROR_MESSAGE TEXT,"
			+ "SUBMISSIONS_STATUS INTEGER,DISPLAY_ARCHIVE"
			+ " INTEGER DEFAULT 0,PROCESSED_STRING TEXT,SEQUENCE_NUMBER TEXT"
			+ ");";

}
