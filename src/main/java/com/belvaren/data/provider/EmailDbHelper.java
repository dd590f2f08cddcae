/*
 * Creates the EMAIL_DB SQLite database with one EMAIL_TABLE of message rows, and seeds it with
 * sample emails when SampleData reports a demo build. The schema is at version 1 and onUpgrade is
 * empty.
 */
package com.belvaren.data.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belvaren.util.SampleData;

public class EmailDbHelper extends SQLiteOpenHelper {
	public EmailDbHelper(Context context) {
		super(context, "EMAIL_DB", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String EMAIL_TABLE_SQL = "CREATE TABLE EMAIL_TABLE(_id INTEGER PRIMARY KEY, "
						+ "EMAIL_BODY TEXT, EMAIL_CC TEXT, EMAIL_FROM"
						+ " TEXT, EMAIL_SUBJECT TEXT, EMAIL_TO TEXT, "
						+ "EMAIL_DATE DATETIME, CLIENT_ID INT, CM_ID"
						+ " INT, EMAIL_STATUS INT" + ");";

		// The table must exist before seeding, because the sample inserts write into it.
		db.execSQL(EMAIL_TABLE_SQL);

		// Demo builds start with sample emails
		if (SampleData.isDemoBuild()) {
			SampleData.insertSampleEmails(db);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
