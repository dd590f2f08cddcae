/*
 * Holds one typhoon alert: the time it refers to (month, day, hour, minute), a current position,
 * name and intensity, wave and wind readings, two further points each with a time offset and
 * position, a size and a free-form string. toContentValues flattens the nineteen fields into
 * column keys prefixed ALERT_, and the static fromCursor reads the same keys back from a cursor
 * row, so the two methods together define the stored layout. Positions, name and intensity are
 * kept as strings and passed through unchanged; no field is checked or converted.
 */
package com.belvaren.data.contact;

import android.content.ContentValues;
import android.database.Cursor;

public class TyphoonAlert {

    /**
     * The alert time is split into four separate ints with no year, and nothing here checks that
     * month, day, hour or minute fall within calendar ranges.
     */
    private int month;
    private int day;
    private int hour;
    private int minute;
    private String latitude;
    private String longitude;
    private String typhoonName;
    private String typhoonIntensity;
    private int waveHeight;
    private int windSpeed;
    private int windDirection;
    /**
     * Each of the two extra points is three independent fields, an int offset plus its own
     * latitude and longitude strings, so a caller replacing a point should set all three.
     */
    private int pointOneDeltaTime;
    private String pointOneLatitude;
    private String pointOneLongitude;
    private int pointTwoDeltaTime;
    private String pointTwoLatitude;
    private String pointTwoLongitude;
    private int size;
    /**
     * Stored, written and read back as an opaque string; nothing in this class parses it.
     */
    private String variableField;

    /**
     * Leaves every int at 0 and every string null until setters run; toContentValues on such an
     * object still writes all nineteen keys, with the null strings stored as null values.
     */
    public TyphoonAlert() {
        //Blank constructor for calling setter methods
    }

    /**
     * Parameters come in the same order as the field declarations, with runs of adjacent ints and
     * adjacent strings, so two swapped arguments of the same type compile without complaint.
     */
    public TyphoonAlert(int month, int day, int hour, int minute, String latitude, String longitude,
                        String typhoonName, String typhoonIntensity, int waveHeight, int windSpeed,
                        int windDirection, int pointOneDeltaTime, String pointOneLatitude,
                        String pointOneLongitude, int pointTwoDeltaTime, String pointTwoLatitude,
                        String pointTwoLongitude, int size, String variableField) {
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.latitude = latitude;
        this.longitude = longitude;
        this.typhoonName = typhoonName;
        this.typhoonIntensity = typhoonIntensity;
        this.waveHeight = waveHeight;
        this.windSpeed = windSpeed;
        this.windDirection = windDirection;
        this.pointOneDeltaTime = pointOneDeltaTime;
        this.pointOneLatitude = pointOneLatitude;
        this.pointOneLongitude = pointOneLongitude;
        this.pointTwoDeltaTime = pointTwoDeltaTime;
        this.pointTwoLatitude = pointTwoLatitude;
        this.pointTwoLongitude = pointTwoLongitude;
        this.size = size;
        this.variableField = variableField;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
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

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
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

    public String getTyphoonName() {
        return typhoonName;
    }

    public void setTyphoonName(String typhoonName) {
        this.typhoonName = typhoonName;
    }

    public String getTyphoonIntensity() {
        return typhoonIntensity;
    }

    public void setTyphoonIntensity(String typhoonIntensity) {
        this.typhoonIntensity = typhoonIntensity;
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

    public int getPointOneDeltaTime() {
        return pointOneDeltaTime;
    }

    public void setPointOneDeltaTime(int pointOneDeltaTime) {
        this.pointOneDeltaTime = pointOneDeltaTime;
    }

    public String getPointOneLatitude() {
        return pointOneLatitude;
    }

    public void setPointOneLatitude(String pointOneLatitude) {
        this.pointOneLatitude = pointOneLatitude;
    }

    public String getPointOneLongitude() {
        return pointOneLongitude;
    }

    public void setPointOneLongitude(String pointOneLongitude) {
        this.pointOneLongitude = pointOneLongitude;
    }

    public int getPointTwoDeltaTime() {
        return pointTwoDeltaTime;
    }

    public void setPointTwoDeltaTime(int pointTwoDeltaTime) {
        this.pointTwoDeltaTime = pointTwoDeltaTime;
    }

    public String getPointTwoLatitude() {
        return pointTwoLatitude;
    }

    public void setPointTwoLatitude(String pointTwoLatitude) {
        this.pointTwoLatitude = pointTwoLatitude;
    }

    public String getPointTwoLongitude() {
        return pointTwoLongitude;
    }

    public void setPointTwoLongitude(String pointTwoLongitude) {
        this.pointTwoLongitude = pointTwoLongitude;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getVariableField() {
        return variableField;
    }

    public void setVariableField(String variableField) {
        this.variableField = variableField;
    }

    /**
     * Every key here is read back by fromCursor under the identical spelling, including
     * ALERT__WIND_SPEED with its double underscore; changing a key on one side only makes that
     * value land in, or be read from, a different column.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("ALERT_MONTH", month);
        cv.put("ALERT_DAY", day);
        cv.put("ALERT_HOUR", hour);
        cv.put("ALERT_MINUTE", minute);
        cv.put("ALERT_LAT", latitude);
        cv.put("ALERT_LON", longitude);
        cv.put("ALERT_TYPHOON_NAME", typhoonName);
        cv.put("ALERT_TYPHOON_INTENSITY", typhoonIntensity);
        cv.put("ALERT_WAVE_HEIGHT", waveHeight);
        cv.put("ALERT__WIND_SPEED", windSpeed);
        cv.put("ALERT_WIND_DIRECTION", windDirection);
        // The two extra points are written as three columns each, offset first, then latitude,
        // then longitude.
        cv.put("ALERT_POINT_ONE_DELTA_TIME", pointOneDeltaTime);
        cv.put("ALERT_POINT_ONE_LATITUDE", pointOneLatitude);
        cv.put("ALERT_POINT_ONE_LONGITUDE", pointOneLongitude);
        cv.put("ALERT_POINT_TWO_DELTA_TIME", pointTwoDeltaTime);
        cv.put("ALERT_POINT_TWO_LATITUDE", pointTwoLatitude);
        cv.put("ALERT_POINT_TWO_LONGITUDE", pointTwoLongitude);
        cv.put("ALERT_SIZE", size);
        cv.put("ALERT_VAR_FIELD", variableField);

        return cv;
    }

    /**
     * Reads only the cursor's current row, so the caller must have positioned it first; this
     * method neither moves nor closes the cursor. A null cursor returns null instead of an empty
     * alert. For example, a row with ALERT_MONTH 9 and ALERT_DAY 14 gives getMonth() 9 and
     * getDay() 14, each column copied straight into its field with no conversion beyond getInt or
     * getString.
     */
    public static TyphoonAlert fromCursor(Cursor c) {
        TyphoonAlert typhoonAlert = null;
        if (c != null) {
            typhoonAlert = new TyphoonAlert();
            typhoonAlert.month = c.getInt(c.getColumnIndex("ALERT_MONTH"));
            typhoonAlert.day = c.getInt(c.getColumnIndex("ALERT_DAY"));
            typhoonAlert.hour = c.getInt(c.getColumnIndex("ALERT_HOUR"));
            typhoonAlert.minute = c.getInt(c.getColumnIndex("ALERT_MINUTE"));
            typhoonAlert.latitude = c.getString(c.getColumnIndex("ALERT_LAT"));
            typhoonAlert.longitude = c.getString(c.getColumnIndex("ALERT_LON"));
            typhoonAlert.typhoonName = c.getString(c.getColumnIndex("ALERT_TYPHOON_NAME"));
            typhoonAlert.typhoonIntensity = c.getString(c.getColumnIndex("ALERT_TYPHOON_INTENSITY"));
            typhoonAlert.waveHeight = c.getInt(c.getColumnIndex("ALERT_WAVE_HEIGHT"));
            // Reads the same double-underscore key that toContentValues writes, so the two stay
            // paired.
            typhoonAlert.windSpeed = c.getInt(c.getColumnIndex("ALERT__WIND_SPEED"));
            typhoonAlert.windDirection = c.getInt(c.getColumnIndex("ALERT_WIND_DIRECTION"));
            typhoonAlert.pointOneDeltaTime = c.getInt(c.getColumnIndex("ALERT_POINT_ONE_DELTA_TIME"));
            typhoonAlert.pointOneLatitude = c.getString(c.getColumnIndex("ALERT_POINT_ONE_LATITUDE"));
            typhoonAlert.pointOneLongitude = c.getString(c.getColumnIndex("ALERT_POINT_ONE_LONGITUDE"));
            typhoonAlert.pointTwoDeltaTime = c.getInt(c.getColumnIndex("ALERT_POINT_TWO_DELTA_TIME"));
            typhoonAlert.pointTwoLatitude = c.getString(c.getColumnIndex("ALERT_POINT_TWO_LATITUDE"));
            typhoonAlert.pointTwoLongitude = c.getString(c.getColumnIndex("ALERT_POINT_TWO_LONGITUDE"));
            typhoonAlert.size = c.getInt(c.getColumnIndex("ALERT_SIZE"));
            typhoonAlert.variableField = c.getString(c.getColumnIndex("ALERT_VAR_FIELD"));
        }

        return typhoonAlert;
    }
}
