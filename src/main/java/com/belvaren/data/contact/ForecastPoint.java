/*
 * Holds one forecast sample (day, hour, position, resolution and four integer readings) and moves
 * it between a database row and Java. toContentValues writes each field under a fixed column key,
 * and the static fromCursor reads the same nine keys back, so a point written by one and read by
 * the other comes back field for field. Latitude, longitude and resolution travel as strings
 * exactly as given, with no parsing or range checking, and the integer fields likewise accept any
 * int.
 */
package com.belvaren.data.contact;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Data Object for Forecast Point
 */
public class ForecastPoint {

    /**
     * Fields carry no validation: the setters and the nine-argument constructor store whatever
     * they are given, and the no-argument constructor leaves the ints at 0 and the strings null.
     */
    private int day;
    private int hour;
    private String latitude;
    private String longitude;
    private String resolution;
    private int pressure;
    private int waveHeight;
    private int windSpeed;
    private int windDirection;

    public ForecastPoint() {
        // Blank Constructor for calling set methods
    }

    public ForecastPoint(int day, int hour, String latitude, String longitude,
                         String resolution, int pressure, int waveHeight, int windSpeed,
                         int windDirection) {
        this.day = day;
        this.hour = hour;
        this.latitude = latitude;
        this.longitude = longitude;
        this.resolution = resolution;
        this.pressure = pressure;
        this.waveHeight = waveHeight;
        this.windSpeed = windSpeed;
        this.windDirection = windDirection;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public int getPressure() {
        return pressure;
    }

    public void setPressure(int pressure) {
        this.pressure = pressure;
    }

    public int getWaveHeight() {
        return waveHeight;
    }

    public void setWaveHeight(int waveHeight) {
        this.waveHeight = waveHeight;
    }

    public int getWindSpeed() {
        return windSpeed;
    }

    public void setWindSpeed(int windSpeed) {
        this.windSpeed = windSpeed;
    }

    public int getWindDirection() {
        return windDirection;
    }

    public void setWindDirection(int windDirection) {
        this.windDirection = windDirection;
    }

    /**
     * Each key here must match the key fromCursor reads; renaming only one side makes that value
     * land in, or be read from, a different column. Null strings are stored as null values.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("DAY", day);
        cv.put("HOUR", hour);
        cv.put("LAT", latitude);
        cv.put("LON", longitude);
        cv.put("RESOLUTION", resolution);
        cv.put("POINT_PRESSURE", pressure);
        cv.put("POINT_WAVE_HEIGHT", waveHeight);
        cv.put("POINT_WIND_SPEED", windSpeed);
        cv.put("POINT_WIND_DIRECTION", windDirection);

        return cv;
    }

    /**
     * Reads the cursor's current row, so the caller must have moved the cursor to a valid position
     * first; this method neither moves nor closes it. A null cursor yields null rather than an
     * empty point, so callers must check the result. For example, a row with DAY 3 and HOUR 12
     * gives getDay() 3 and getHour() 12, each column copied straight into its field.
     */
    public static ForecastPoint fromCursor(Cursor c) {
        ForecastPoint forecastPoint = null;
        if (c != null) {
            forecastPoint = new ForecastPoint();
            forecastPoint.day = c.getInt(c.getColumnIndex("DAY"));
            forecastPoint.hour = c.getInt(c.getColumnIndex("HOUR"));
            forecastPoint.latitude = c.getString(c.getColumnIndex("LAT"));
            forecastPoint.longitude = c.getString(c.getColumnIndex("LON"));
            forecastPoint.resolution = c.getString(c.getColumnIndex("RESOLUTION"));
            forecastPoint.pressure = c.getInt(c.getColumnIndex("POINT_PRESSURE"));
            forecastPoint.waveHeight = c.getInt(c.getColumnIndex("POINT_WAVE_HEIGHT"));
            forecastPoint.windSpeed = c.getInt(c.getColumnIndex("POINT_WIND_SPEED"));
            forecastPoint.windDirection = c.getInt(c.getColumnIndex("POINT_WIND_DIRECTION"));
        }
        return forecastPoint;
    }

}
