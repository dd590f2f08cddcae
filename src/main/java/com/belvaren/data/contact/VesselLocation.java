/*
 * Describes the vessel_location table and maps one of its rows to and from Java: the constants
 * give the table name, column names and content URI, the Cursor constructor reads a row, and
 * toContentValues writes the four fields back under the same column constants. The class
 * implements BaseColumns, so the _ID and _COUNT column names are reachable through it, though
 * toContentValues does not write _ID.
 */
package com.belvaren.data.contact;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

public class VesselLocation implements BaseColumns {

    /**
     * Builds a new URI on each call from the content scheme, the fixed authority and TABLE_NAME as
     * the path, so the result always ends in /vessel_location.
     */
    public static Uri getContentUri() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT);
        builder.authority("com.belvaren.demo.data.provider.location");
        builder.path(TABLE_NAME);

        return builder.build();
    }

    public static final String TABLE_NAME = "vessel_location";
    public static final String COLUMN_TIMESTAMP = "location_timestamp";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_SOURCE = "source";

    /**
     * The only source value named here; the source field itself accepts any string.
     */
    public static final String SOURCE_VMS = "vms";

    private long timestamp;
    private String latitude;
    private String longitude;
    private String source;

    public VesselLocation(long timestamp, String latitude, String longitude,
                          String source) {
        this.timestamp = timestamp;
        this.latitude = latitude;
        this.longitude = longitude;
        this.source = source;
    }

    /**
     * A null cursor leaves timestamp at 0 and the three strings null instead of failing; otherwise
     * the cursor must already sit on the row to be read.
     */
    public VesselLocation(Cursor c) {
        if (c != null) {
            this.timestamp = c.getLong(c.getColumnIndex(COLUMN_TIMESTAMP));
            this.latitude = c.getString(c.getColumnIndex(COLUMN_LATITUDE));
            this.longitude = c.getString(c.getColumnIndex(COLUMN_LONGITUDE));
            this.source = c.getString(c.getColumnIndex(COLUMN_SOURCE));
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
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

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_TIMESTAMP, timestamp);
        cv.put(COLUMN_LATITUDE, latitude);
        cv.put(COLUMN_LONGITUDE, longitude);
        cv.put(COLUMN_SOURCE, source);
        return cv;
    }
}
