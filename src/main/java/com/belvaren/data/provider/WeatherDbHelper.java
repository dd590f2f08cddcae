/*
 * Creates the WEATHER_DB database with two tables: WEATHER_TABLE for weather report requests and
 * their content, and NOAAFORECASTZONE_TABLE for forecast zone names and codes. Demo builds are
 * seeded through SampleData after both tables exist. Upgrading from version 1 adds the zone
 * table's weather type column, which a fresh create already defines.
 */
package com.belvaren.data.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belvaren.util.SampleData;

public class WeatherDbHelper extends SQLiteOpenHelper {

	public WeatherDbHelper(Context context) {
		super(context, "WEATHER_DB", null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(WEATHER_TABLE_SQL);
		db.execSQL(NOAA_TABLE_SQL);
		// Demo builds start with sample weather data
		if (SampleData.isDemoBuild()) {
			// Seeding runs only in onCreate, so a database that is upgraded rather than created
			// gets no sample data.
			SampleData.insertSampleWeather(db);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		switch (oldVersion) {
		case 1:
			db.execSQL("ALTER TABLE NOAAFORECASTZONE_TABLE ADD COLUMN "
					+ "NOAAFORECASTZONE_WEATHER_TYPE INT;");
		default:
			break;
		}
	}

	private static final String WEATHER_TABLE_SQL = "CREATE TABLE WEATHER_TABLE (_id"
			+ " INTEGER PRIMARY KEY,WEATHER_TYPE TEXT,WEATHER_LOCATION TEXT,"
			+ "WEATHER_REQUEST_DATE TEXT,WEATHER_REPORT_DATE TEXT,"
			+ "WEATHER_REPORT_CONTENT TEXT,WEATHER_CLIENT_REQUEST_ID"
			+ " INTEGER,WEATHER_CM_REQUEST_ID INTEGER,WEATHER_STATUS"
			+ " INTEGER" + ");";

	private static final String NOAA_TABLE_SQL = "CREATE TABLE NOAAFORECASTZONE_TABLE (_id"
			+ " INTEGER PRIMARY KEY,NOAAFORECASTZONE_AREA_NAME TEXT,"
			+ "NOAAFORECASTZONE_SUBAREA_NAME TEXT,NOAAFORECASTZONE_ZONE_CODE"
			+ " TEXT,NOAAFORECASTZONE_ZONE_NAME TEXT,"
			+ "NOAAFORECASTZONE_WEATHER_TYPE INT" + ");";

}
