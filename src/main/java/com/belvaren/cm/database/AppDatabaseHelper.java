/*
 * Defines and migrates the app's SQLite schema through SQLiteOpenHelper, which calls onCreate when
 * the database has no schema yet and onUpgrade when the stored version is below DATABASE_VERSION.
 * onCreate builds every table in one pass and, in demo builds, has SampleData insert sample rows.
 * onUpgrade instead walks an older database forward one version step at a time, reusing the two
 * shared weather-table statements. A schema change therefore has to be made both in onCreate and
 * as a new upgrade step, or fresh and upgraded installs end up with different tables.
 */
package com.belvaren.cm.database;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belvaren.util.SampleData;

/** Creates and upgrades the app's SQLite database. */
public class AppDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * File name given to SQLiteOpenHelper by both constructors, so both open the same database.
	 */
	public static final String DATABASE_NAME = "cm_db";
	/**
	 * SQLiteOpenHelper stores this number in the database; when a device holds a lower one,
	 * onUpgrade runs with it as oldVersion, so raising this needs a matching case in the switch.
	 */
	public static final int DATABASE_VERSION = 8;

	/**
	 * Shared with upgrade step 6; IF NOT EXISTS lets the statement run without failing on a
	 * database that already has the table.
	 */
	public static final String CREATE_WEATHER_REPORT_TABLE = "CREATE TABLE IF NOT EXISTS MARLIN_WEATHER_REPORT_TABLE ("
			+ "_ID INTEGER PRIMARY KEY,"
			+ "DAY INT,"
			+ "HOUR INT,"
			+ "LAT TEXT,"
			+ "LON TEXT,"
			+ "RESOLUTION TEXT,"
			+ "POINT_PRESSURE INT,"
			+ "POINT_WAVE_HEIGHT INT,"
			+ "POINT_WIND_SPEED INT,"
			+ "POINT_WIND_DIRECTION INT"
			+ ")";

	/**
	 * ON CONFLICT REPLACE makes an insert with an existing ALERT_TYPHOON_NAME delete the old row
	 * and store the new one, so the table holds at most one row per name, and the name may not be
	 * NULL.
	 */
	public static final String CREATE_WEATHER_ALERT_TABLE = "CREATE TABLE IF NOT EXISTS MARLIN_WEATHER_ALERT_TABLE ("
			+ "_ID INTEGER PRIMARY KEY,"
			+ "ALERT_MONTH INT,"
			+ "ALERT_DAY INT,"
			+ "ALERT_HOUR INT,"
			+ "ALERT_MINUTE INT,"
			+ "ALERT_LAT TEXT,"
			+ "ALERT_LON TEXT,"
			+ "ALERT_TYPHOON_NAME TEXT UNIQUE NOT NULL,"
			+ "ALERT_TYPHOON_INTENSITY TEXT,"
			+ "ALERT_WAVE_HEIGHT INT,"
			+ "ALERT__WIND_SPEED INT,"
			+ "ALERT_WIND_DIRECTION INT,"
			+ "ALERT_POINT_ONE_DELTA_TIME INT,"
			+ "ALERT_POINT_ONE_LATITUDE TEXT,"
			+ "ALERT_POINT_ONE_LONGITUDE TEXT,"
			+ "ALERT_POINT_TWO_DELTA_TIME INT,"
			+ "ALERT_POINT_TWO_LATITUDE TEXT,"
			+ "ALERT_POINT_TWO_LONGITUDE TEXT,"
			+ "ALERT_SIZE INT,"
			+ "ALERT_VAR_FIELD TEXT,"
			+ "UNIQUE (ALERT_TYPHOON_NAME) ON CONFLICT REPLACE )";

	/**
	 * A null cursor factory means queries use SQLite's default cursors.
	 */
	public AppDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * The SQLiteOpenHelper constructor taking a DatabaseErrorHandler exists from API level 11,
	 * which the annotation records for lint; the handler is called when SQLite reports the file as
	 * corrupt.
	 */
	@TargetApi(11)
	public AppDatabaseHelper(Context context,
			DatabaseErrorHandler errorHandler) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION, errorHandler);
	}

	/**
	 * Runs only for a database with no version yet, so it must create the full current schema
	 * rather than rely on onUpgrade.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// START_DATE is filled with the insert time, in UTC, when an insert leaves it out.
		db.execSQL("CREATE TABLE REQUEST_TABLE ("
				+ "_ID INTEGER PRIMARY KEY,"
				+ "CLIENT_ID INT,"
				+ "TYPE INT NOT NULL,"
				+ "STATUS INT NOT NULL,"
				+ "START_DATE DATETIME DEFAULT CURRENT_TIMESTAMP,"
				+ "END_DATE DATETIME,"
				+ "MESSAGE TEXT,"
				+ "REF_ID INT" + ");");

		db.execSQL("CREATE TABLE RECEIVED_TABLE ("
				+ "_ID INTEGER PRIMARY KEY,"
				+ "TYPE INT NOT NULL,"
				+ "STATUS INT NOT NULL,"
				+ "DATE DATETIME DEFAULT CURRENT_TIMESTAMP,"
				+ "REF_ID INT);");

		db.execSQL("CREATE TABLE EMAIL_TABLE ("
				+ "_ID INTEGER PRIMARY KEY,"
				+ "EMAIL_TO TEXT NOT NULL,"
				+ "CC TEXT,"
				+ "EMAIL_FROM TEXT,"
				+ "EMAIL_DATE DATETIME,"
				+ "SUBJECT TEXT,"
				+ "BODY TEXT);");

		db.execSQL("CREATE TABLE REGISTRATION_TABLE"
				+ " (" + "_ID INTEGER PRIMARY KEY,"
				+ "TID INT NOT NULL,"
				+ "DEV_ID TEXT NOT NULL,"
				+ "NAME TEXT,"
				+ "ADDRESS TEXT,"
				+ "EMAIL TEXT,"
				+ "APP_NAME TEXT,"
				+ "APP_VERSION TEXT,"
				+ "ANDROID_VERSION TEXT,"
				+ "FORM_PACKAGE_VERSION TEXT);");

		db.execSQL("CREATE TABLE FILE_TABLE ("
				+ "_ID INTEGER PRIMARY KEY,"
				+ "NAME TEXT,"
				+ "PATH TEXT,"
				+ "TYPE INT);");

		db.execSQL("CREATE TABLE WEATHER_REQUEST_TABLE ("
				+ "_ID INTEGER PRIMARY KEY,"
				+ "REQUEST_ID INT,"
				+ "REQUEST_TYPE INT,"
				+ "AREA_OR_ZONE TEXT,"
				+ "LAT REAL,"
				+ "LON REAL"
				+ ");");

		db.execSQL("CREATE TABLE WEATHER_REPORT_TABLE ("
				+ "_ID INTEGER PRIMARY KEY,"
				+ "REQUEST_ID INT,"
				+ "MESSAGE_COUNT INT,"
				+ "TOTAL_MESSAGE_COUNT INT,"
				+ "FORECAST TEXT"
				+ ");");

		// Same columns as CREATE_WEATHER_REPORT_TABLE but without IF NOT EXISTS; the two have to
		// stay alike so a fresh install matches one upgraded through step 6.
		db.execSQL("CREATE TABLE MARLIN_WEATHER_REPORT_TABLE ("
				+ "_ID INTEGER PRIMARY KEY,"
				+ "DAY INT,"
				+ "HOUR INT,"
				+ "LAT TEXT,"
				+ "LON TEXT,"
				+ "RESOLUTION TEXT,"
				+ "POINT_PRESSURE INT,"
				+ "POINT_WAVE_HEIGHT INT,"
				+ "POINT_WIND_SPEED INT,"
				+ "POINT_WIND_DIRECTION INT"
				+ ");");

		// Mirrors CREATE_WEATHER_ALERT_TABLE, including the replace-on-duplicate-name rule.
		db.execSQL("CREATE TABLE MARLIN_WEATHER_ALERT_TABLE ("
				+ "_ID INTEGER PRIMARY KEY,"
				+ "ALERT_MONTH INT,"
				+ "ALERT_DAY INT,"
				+ "ALERT_HOUR INT,"
				+ "ALERT_MINUTE INT,"
				+ "ALERT_LAT TEXT,"
				+ "ALERT_LON TEXT,"
				+ "ALERT_TYPHOON_NAME TEXT UNIQUE NOT NULL,"
				+ "ALERT_TYPHOON_INTENSITY TEXT,"
				+ "ALERT_WAVE_HEIGHT INT,"
				+ "ALERT__WIND_SPEED INT,"
				+ "ALERT_WIND_DIRECTION INT,"
				+ "ALERT_POINT_ONE_DELTA_TIME INT,"
				+ "ALERT_POINT_ONE_LATITUDE TEXT,"
				+ "ALERT_POINT_ONE_LONGITUDE TEXT,"
				+ "ALERT_POINT_TWO_DELTA_TIME INT,"
				+ "ALERT_POINT_TWO_LATITUDE TEXT,"
				+ "ALERT_POINT_TWO_LONGITUDE TEXT,"
				+ "ALERT_SIZE INT,"
				+ "ALERT_VAR_FIELD TEXT,"
				+ "UNIQUE (ALERT_TYPHOON_NAME) ON CONFLICT REPLACE )");

		db.execSQL("CREATE TABLE TRANSFER_TABLE ("
						+ "_ID INTEGER PRIMARY KEY,"
						+ "TRANSFER_PATH TEXT,"
						+ "LOCAL_PATH TEXT,"
						+ "IS_INCOMING INT,"
						+ "TRANSFER_ID INT,"
						+ "TRANSFER_REQUEST_ID INT,"
						+ "BYTE_COUNT INT,"
						+ "BYTES_RECEIVED INT,"
						+ "PACKET_COUNT INT,"
						+ "PACKET_SIZE INT,"
						+ "PACKETS_RECEIVED INT,"
						+ "CURRENT_BLOCK INT,"
						+ "CURRENT_BLOCK_STATUS INT"
						+ ");");

		db.execSQL("CREATE TABLE FORM_TABLE ("
						+ "_ID INTEGER PRIMARY KEY,"
						+ "FORM_FILE TEXT,"
						+ "FORM_PROCESSING_FILE TEXT,"
						+ "FORM_PROCESSED_FILE TEXT,"
						+ "FORM_SUBMISSION_EMAIL TEXT,"
						+ "FORM_EMAIL_SUBJECT TEXT,"
						+ "FORM_IS_REGULATORY INT,"
						+ "FORM_FF_NAME TEXT"
						+ ");");

		// Same statement as upgrade step 4; RECEIVED_DATETIME defaults to the UTC insert time.
		db.execSQL("CREATE TABLE ORPHANS_TABLE ("
						+ "_ID INTEGER PRIMARY KEY,"
						+ "THORIUM_ID INT,"
						+ "TRANSFER_ID INT,"
						+ "ACK_REQUESTED INT,"
						+ "PACKET_NUMBER INT,"
						+ "RECEIVED_DATETIME DATETIME DEFAULT CURRENT_TIMESTAMP,"
						+ "DATA BLOB"
						+ ");");

		// Same statement as the last one in upgrade step 7.
		db.execSQL("CREATE TABLE ZONE_LIST_TABLE ("
						+ "_ID INTEGER PRIMARY KEY,"
						+ "THORIUM_ID INT,"
						+ "ZONE_FILE_PATH TEXT"
						+ ");");

		// Sample rows go in only for demo builds, after all tables exist, through the db handle
		// passed here because the helper is still opening the database.
		if (SampleData.isDemoBuild()) {
			SampleData.insertMarlinAlert(db);
			SampleData.insertMarlinReports(db);
		}
	}

	/**
	 * Entry is at the case for oldVersion and every later step runs until the break; for example
	 * oldVersion 5 adds FORM_EMAIL_SUBJECT, creates both weather tables, then applies the
	 * version-7 changes. Versions 1 and 2 share one entry, and any other oldVersion matches
	 * default and changes nothing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// each step falls through to the later ones
		switch(oldVersion) {
			case 1:
			case 2:
				// From versions 1 and 2 the first change is the PACKET_SIZE column.
				db.execSQL("ALTER TABLE TRANSFER_TABLE"
						+ " ADD COLUMN PACKET_SIZE INT;");
			case 3:
				db.execSQL("ALTER TABLE TRANSFER_TABLE"
						+ " ADD COLUMN LOCAL_PATH TEXT;");
			case 4:
				// Plain CREATE TABLE, so this fails if ORPHANS_TABLE already exists; only
				// databases at version 4 or lower reach it.
				db.execSQL("CREATE TABLE ORPHANS_TABLE ("
						+ "_ID INTEGER PRIMARY KEY,"
						+ "THORIUM_ID INT,"
						+ "TRANSFER_ID INT,"
						+ "ACK_REQUESTED INT,"
						+ "PACKET_NUMBER INT,"
						+ "RECEIVED_DATETIME DATETIME DEFAULT CURRENT_TIMESTAMP,"
						+ "DATA BLOB"
						+ ");");
			case 5:
				db.execSQL("ALTER TABLE FORM_TABLE"
						+ " ADD COLUMN FORM_EMAIL_SUBJECT TEXT;");
			case 6:
				// The shared constants carry IF NOT EXISTS, so these two statements leave an
				// existing weather table as it is.
				db.execSQL(CREATE_WEATHER_REPORT_TABLE);
				db.execSQL(CREATE_WEATHER_ALERT_TABLE);
			case 7:
				db.execSQL("ALTER TABLE FORM_TABLE"
						+ " ADD COLUMN FORM_FF_NAME TEXT;");
				//added fields
				db.execSQL("ALTER TABLE REGISTRATION_TABLE"
						+ " ADD COLUMN APP_NAME TEXT;");
				//added fields
				db.execSQL("ALTER TABLE REGISTRATION_TABLE"
						+ " ADD COLUMN APP_VERSION TEXT;");
				//added fields
				db.execSQL("ALTER TABLE REGISTRATION_TABLE"
						+ " ADD COLUMN ANDROID_VERSION TEXT;");
				db.execSQL("ALTER TABLE REGISTRATION_TABLE"
						+ " ADD COLUMN FORM_PACKAGE_VERSION TEXT;");
				db.execSQL("CREATE TABLE ZONE_LIST_TABLE ("
						+ "_ID INTEGER PRIMARY KEY,"
						+ "THORIUM_ID INT,"
						+ "ZONE_FILE_PATH TEXT"
						+ ");");
				// Ends the chain after the version-7 step, the last one before version 8; a step
				// for a later version goes above this break.
				break;
			default:
				break;
		}
	}
}
