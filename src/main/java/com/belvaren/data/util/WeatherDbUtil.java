/*
 * Reads and writes weather request and report rows, and looks up forecast zone names, through a
 * content provider whose URIs are built once in the static block. Each weather row carries a
 * status code (101 to 105), and the mark and update methods move rows between these codes using
 * selections that check the current status. A Notice is the in-memory form of a row:
 * getWeatherReport fills one from a cursor, and toContentValues turns one back into columns for
 * saveWeather and updateWeather. getWeatherSummary counts rows per status through a separate
 * report URI.
 */
package com.belvaren.data.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.obvavik.utils.Logger;
import com.belvaren.data.contact.Notice;

import java.util.ArrayList;
import java.util.Date;

public class WeatherDbUtil {

    /**
     * Log tag used only by storeForecast; the other log calls pass WDB instead.
     */
    private static final String TAG = WeatherDbUtil.class.getName();

    /**
     * Base URI of the weather table. Operations on a single row append its _id as a last path
     * segment, while bulk updates pass this URI with a selection.
     */
    public static Uri weatherUri;
    /**
     * Read only by getWeatherSummary, which takes column 0 of each row as a status and column 1 as
     * its count.
     */
    public static Uri weatherReportUri;
    /**
     * Forecast zone table; the getNoaaZone lookups append a zone id to it.
     */
    public static Uri noaaForecastZoneUri;
    /**
     * Same zone table path with a further DISTINCT segment.
     */
    public static Uri noaaForecastZoneDistinctUri;

    static {
        // All four URIs share the content scheme and the weather provider authority and differ
        // only in their path.
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT);
        builder.authority("com.belvaren.demo.data.provider.weather");
        builder.path("WEATHER_TABLE");
        weatherUri = builder.build();

        Uri.Builder reportBuilder = new Uri.Builder();
        reportBuilder.scheme(ContentResolver.SCHEME_CONTENT);
        reportBuilder.authority("com.belvaren.demo.data.provider.weather");
        reportBuilder.path("WEATHER_TABLE/report");
        weatherReportUri = reportBuilder.build();

        Uri.Builder builderNoaaForecastZone = new Uri.Builder();
        builderNoaaForecastZone.scheme(ContentResolver.SCHEME_CONTENT);
        builderNoaaForecastZone.authority("com.belvaren.demo.data.provider.weather");
        builderNoaaForecastZone.path("NOAAFORECASTZONE_TABLE");
        noaaForecastZoneUri = builderNoaaForecastZone.build();

        Uri.Builder builderNoaaForecastZoneDistinct = new Uri.Builder();
        builderNoaaForecastZoneDistinct.scheme(ContentResolver.SCHEME_CONTENT);
        builderNoaaForecastZoneDistinct.authority("com.belvaren.demo.data.provider.weather");
        builderNoaaForecastZoneDistinct.path("NOAAFORECASTZONE_TABLE");
        builderNoaaForecastZoneDistinct.appendPath("DISTINCT");
        noaaForecastZoneDistinctUri = builderNoaaForecastZoneDistinct.build();
    }

    /**
     * Reads the first row at uri into a Notice. It maps _id to receivedTime, status to type, type
     * to title, location to body, request and report dates to the start and dismissed dates,
     * content to note, and the client and CM request ids to startMillis and endMillis. It returns
     * null only when the provider yields no cursor.
     */
    public static Notice getWeatherReport(Context ctx, Uri uri) {
        Notice notice = new Notice();
        Notice rc = null;
        Cursor cursor = ctx.getContentResolver().query(uri, null, null, null,
                null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    notice.setReceivedTime(cursor.getLong(cursor.getColumnIndex("_id")));
                    notice.setType(cursor.getInt(cursor.getColumnIndex("WEATHER_STATUS")));
                    notice.setTitle(cursor.getString(cursor.getColumnIndex("WEATHER_TYPE")));
                    notice.setBody(cursor.getString(cursor.getColumnIndex("WEATHER_LOCATION")));
                    notice.setStartDate(new Date(cursor.getLong(cursor.getColumnIndex("WEATHER_REQUEST_DATE"))));
                    notice.setDismissedDate(new Date(cursor.getLong(cursor.getColumnIndex("WEATHER_REPORT_DATE"))));
                    notice.setNote(cursor.getString(cursor.getColumnIndex("WEATHER_REPORT_CONTENT")));
                    // Request ids are read as text and parsed only when non-blank. A non-numeric
                    // value throws NumberFormatException out of the method after the finally block
                    // has closed the cursor.
                    String id = cursor.getString(cursor.getColumnIndex("WEATHER_CLIENT_REQUEST_ID"));
                    if(id != null && id.trim().length() > 0)
                        notice.setStartMillis(Long.parseLong(id));
                    String cmId = cursor.getString(cursor.getColumnIndex("WEATHER_CM_REQUEST_ID"));
                    if(cmId != null && cmId.trim().length() > 0)
                        notice.setEndMillis(Long.parseLong(cmId));
                }
            } finally {
                cursor.close();
            }
            // an empty cursor still yields an empty notice
            rc = notice;
        }
        return rc;
    }

    /**
     * Inserts the Notice as a new weather row and returns the URI the provider gives back. Only
     * non-null fields are written, except the status, which toContentValues always includes.
     */
    public static Uri saveWeather(Context ctx, Notice notice) {
        Uri uri;

        Logger.debug("WDB", "Adding weather: " + notice.getStartMillis());

        // Add the new weather
        ContentValues newZoneValues = toContentValues(notice);
        uri = ctx.getContentResolver().insert(weatherUri, newZoneValues);

        return uri;
    }

    /**
     * Deletes by _id: the id becomes the last path segment, so id 42 addresses WEATHER_TABLE/42.
     * The provider's deleted-row count is returned unchanged.
     */
    public static int deleteWeather(Context ctx, long id) {
        Uri.Builder builder = weatherUri.buildUpon();
        builder.appendPath(String.valueOf(id));
        int deleted = ctx.getContentResolver().delete(builder.build(), null, null);
        return deleted;
    }

    /**
     * Uses receivedTime as the row _id, the same field getWeatherReport fills from _id, so a
     * Notice read there can be written back. Without it nothing is sent and 0 is returned. The
     * status column is always overwritten from getType.
     */
    public static int updateWeather(Context ctx, Notice notice) {
        int rc = 0;
        if(notice.getReceivedTime() != null) {
            ContentValues values = toContentValues(notice);
            Uri.Builder builder = weatherUri.buildUpon();
            builder.appendPath(String.valueOf(notice.getReceivedTime()));
            rc = ctx.getContentResolver().update(builder.build(),
                            values,
                            null,
                            null);
        }

        return rc;
    }

    /**
     * Sets the status of every row with this client request id that is not yet 105, and optionally
     * stores the CM request id and the report. The report date is stamped with the current time
     * only when a report is given, so a call that only sets the status keeps the existing date.
     * Returns the number of rows changed.
     */
    public static int updateWeatherReport(Context ctx, long clientRequestId, Long cmRequestId, int status, String report) {
        ContentValues values = new ContentValues();
        Logger.debug("WDB", "Updating Weather: " + clientRequestId + ", " + cmRequestId + " Status: " + status);

        values.put("WEATHER_STATUS", status);
        if(cmRequestId != null)
            values.put("WEATHER_CM_REQUEST_ID", cmRequestId);
        if(report != null) {
            values.put("WEATHER_REPORT_CONTENT", report);
            values.put("WEATHER_REPORT_DATE", (new Date()).getTime());
        }

        // rows already answered (status 105) are left alone
        int rc = ctx.getContentResolver().update(weatherUri, values,
                "WEATHER_CLIENT_REQUEST_ID = ? AND WEATHER_STATUS != 105",
                new String[]{String.valueOf(clientRequestId)});

        return rc;
    }

    /**
     * Turns a forecast into a report row. It copies location, request date and type from the newest
     * row with this client request id (the user's request; older rows, such as the demo's sample
     * data, may share the id), inserts that copy with status 103, then marks that request 105. A
     * null forecast or no matching row changes nothing.
     */
    public static void storeForecast(Context ctx, long clientRequestId, String forecast) {
        if(forecast != null) {
            Logger.debug(TAG, "forecast != null");
            // Sorted by descending _id so that moveToFirst lands on the newest row for this
            // request id.
            Cursor cursor = ctx.getContentResolver().query(weatherUri,
                    new String[]{"WEATHER_LOCATION", "WEATHER_REQUEST_DATE", "WEATHER_TYPE"},
                    "WEATHER_CLIENT_REQUEST_ID = ?",
                    new String[]{String.valueOf(clientRequestId)},
                    "_id DESC");

            if (cursor != null) {
                Logger.debug(TAG, "cursor != null" + cursor.getCount());
                if (cursor.moveToFirst()) {
                    ContentValues values = new ContentValues();

                    // Every projected column is copied as text, so only location, request date and
                    // type carry over into the new row; the copy has no WEATHER_CLIENT_REQUEST_ID.
                    for(int i=0; i<cursor.getColumnCount(); i++) {
                        String name = cursor.getColumnName(i);
                        String value = cursor.getString(i);
                        values.put(name, value);
                    }

                    // the report is stored as a new unread row (103)
                    values.put("WEATHER_REPORT_CONTENT", forecast);
                    values.put("WEATHER_REPORT_DATE", (new Date()).getTime());
                    values.put("WEATHER_STATUS", 103);

                    ctx.getContentResolver().insert(weatherUri, values);

                    // and the original request is marked as answered (105)
                    values = new ContentValues();
                    // Because the inserted copy lacks WEATHER_CLIENT_REQUEST_ID, the MAX(_id)
                    // subquery below still picks the request row rather than the new report row.
                    // The subquery names WEATHER_TABLE directly inside the selection.
                    values.put("WEATHER_STATUS", 105);
                    // The newest row with the id, whatever its current status, unlike the guarded
                    // updates elsewhere.
                    ctx.getContentResolver().update(weatherUri, values,
                            "_id = (SELECT MAX(_id) FROM WEATHER_TABLE WHERE WEATHER_CLIENT_REQUEST_ID = ?)",
                            new String[]{String.valueOf(clientRequestId)});
                }
                cursor.close();
            }
        }
    }

    /**
     * Works like updateWeatherReport but matches by CM request id and does not check the current
     * status, so an answered (105) row can be changed too. Returns the number of rows updated.
     */
    public static int updateWeatherByCmRequestId(Context ctx, Long cmRequestId, int status, String report) {
        ContentValues values = new ContentValues();
        Logger.debug("WDB", "Updating Weather: " + cmRequestId + " Status: " + status);

        values.put("WEATHER_STATUS", status);
        if(report != null) {
            values.put("WEATHER_REPORT_CONTENT", report);
            values.put("WEATHER_REPORT_DATE", System.currentTimeMillis());
        }

        int rc = ctx.getContentResolver().update(weatherUri, values, "WEATHER_CM_REQUEST_ID = ?", new String[]{String.valueOf(cmRequestId)});

        return rc;
    }

    /**
     * Returns how many rows moved from 101 to 102. A second call for the same id returns 0 because
     * those rows no longer match the status condition.
     */
    public static int markRequestSent(Context ctx, long clientRequestId) {
        ContentValues values = new ContentValues();
        values.put("WEATHER_STATUS", 102);

        // only pending requests (101) become sent (102)
        int rc = ctx.getContentResolver().update(weatherUri, values,
                "WEATHER_CLIENT_REQUEST_ID = ? AND WEATHER_STATUS = ?",
                new String[]{String.valueOf(clientRequestId), String.valueOf(101)});

        return rc;
    }

    /**
     * Matches one row by _id. Returns 1 when it moved from 103 to 104, and 0 when the row is
     * missing or has any other status.
     */
    public static int markReportRead(Context ctx, long id) {
        ContentValues values = new ContentValues();
        values.put("WEATHER_STATUS", 104);

        // only unread reports (103) become read (104)
        int rc = ctx.getContentResolver().update(weatherUri, values,
                "_id = ? AND WEATHER_STATUS = ?",
                new String[]{String.valueOf(id), String.valueOf(103)});

        return rc;
    }

    /**
     * Collects the CM request ids of all pending (101) rows. Returns null, not an empty list, when
     * the cursor is missing or has no rows; if rows exist but every id is blank, the list is
     * empty. A non-numeric id throws NumberFormatException after the finally block closes the
     * cursor.
     */
    public static ArrayList<Long> getPendingCmRequestIds(Context ctx) {
        ArrayList<Long> reqs = null;
        Cursor cursor = ctx.getContentResolver().query(weatherUri,
                new String [] {"WEATHER_CM_REQUEST_ID"},
                "WEATHER_STATUS = ?",
                new String[] {String.valueOf(101)},
                null);
        try {
            if(cursor != null && cursor.moveToFirst()) {
                reqs = new ArrayList<Long>();
                while (!cursor.isAfterLast()) {
                    String req = cursor.getString(0);
                    if(req != null && req.trim().length() > 0)
                        reqs.add(Long.parseLong(req));
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return reqs;
    }

    /**
     * Reads one column of the forecast zone whose id is appended to the zone URI, returning null
     * when no row comes back. The next three methods do the same for the subarea name, the zone
     * name and the zone code.
     */
    public static String getNoaaZoneAreaName(Context ctx, long id) {
        String name = null;

        Uri.Builder ub = noaaForecastZoneUri.buildUpon();
        ub.appendPath(String.valueOf(id));
        Uri uri = ub.build();

        Cursor cursor = ctx.getContentResolver().query(uri,
                new String [] { "NOAAFORECASTZONE_AREA_NAME" },
                null,
                null,
                null);
        if(cursor != null && cursor.moveToFirst()) {
            name = cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return name;
    }

    public static String getNoaaZoneSubareaName(Context ctx, long id) {
        String name = null;

        Uri.Builder ub = noaaForecastZoneUri.buildUpon();
        ub.appendPath(String.valueOf(id));
        Uri uri = ub.build();

        Cursor cursor = ctx.getContentResolver().query(uri,
                new String [] { "NOAAFORECASTZONE_SUBAREA_NAME" },
                null,
                null,
                null);
        if(cursor != null && cursor.moveToFirst()) {
            name = cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return name;
    }

    public static String getNoaaZoneName(Context ctx, long id) {
        String name = null;

        Uri.Builder ub = noaaForecastZoneUri.buildUpon();
        ub.appendPath(String.valueOf(id));
        Uri uri = ub.build();

        Cursor cursor = ctx.getContentResolver().query(uri,
                new String [] { "NOAAFORECASTZONE_ZONE_NAME" },
                null,
                null,
                null);
        if(cursor != null && cursor.moveToFirst()) {
            name = cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return name;
    }

    public static String getNoaaZoneCode(Context ctx, long id) {
        String name = null;

        Uri.Builder ub = noaaForecastZoneUri.buildUpon();
        ub.appendPath(String.valueOf(id));
        Uri uri = ub.build();

        Cursor cursor = ctx.getContentResolver().query(uri,
                new String [] { "NOAAFORECASTZONE_ZONE_CODE" },
                null,
                null,
                null);
        if(cursor != null && cursor.moveToFirst()) {
            name = cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return name;
    }

    /**
     * Maps a Notice to weather columns, the reverse of getWeatherReport except that receivedTime
     * (_id) is never written. Null fields are left out, so an update leaves those columns as they
     * are. Dates are stored as epoch milliseconds.
     */
    public static ContentValues toContentValues(Notice notice) {
        ContentValues values = new ContentValues();
        if(notice.getTitle() != null)
            values.put("WEATHER_TYPE", notice.getTitle());
        // Status is put unconditionally, so every insert and update built here sets it.
        values.put("WEATHER_STATUS", notice.getType());
        if(notice.getBody() != null)
            values.put("WEATHER_LOCATION", notice.getBody());
        if(notice.getStartMillis() != null)
            values.put("WEATHER_CLIENT_REQUEST_ID", notice.getStartMillis());
        if(notice.getEndMillis() != null)
            values.put("WEATHER_CM_REQUEST_ID", notice.getEndMillis());
        if(notice.getStartDate() != null)
            values.put("WEATHER_REQUEST_DATE", notice.getStartDate().getTime());
        if(notice.getDismissedDate() != null)
            values.put("WEATHER_REPORT_DATE", notice.getDismissedDate().getTime());
        if(notice.getNote() != null)
            values.put("WEATHER_REPORT_CONTENT", notice.getNote());
        return values;
    }

    /**
     * Builds a tab-indented text summary of row counts per status from weatherReportUri. Statuses
     * the switch does not list are ignored, and if a status appears twice the later row's count
     * wins. With no cursor, every count stays 0.
     */
    public static String getWeatherSummary(Context ctx) {
        StringBuilder sb = new StringBuilder();

        int reportsRead = 0, reportsUnread = 0;
        int weatherReportsReceived = 0;
        int weatherReportsNotReceived = 0;
        int weatherReportSent = 0;

        int total;
        // each row holds a status and the number of entries with that status
        Cursor cursor = ctx.getContentResolver().query(weatherReportUri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    switch (cursor.getInt(0)) {
                        case 101:
                            weatherReportsNotReceived = cursor.getInt(1);
                            break;
                        case 102:
                            weatherReportSent = cursor.getInt(1);
                            break;
                        case 103:
                            reportsUnread = cursor.getInt(1);
                            break;
                        case 104:
                            reportsRead = cursor.getInt(1);
                            break;
                        case 105:
                            weatherReportsReceived = cursor.getInt(1);
                            break;
                        default:
                            break;
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        // The total adds the read, unread, sent and pending counts but not received (105). For
        // example, 2 read, 1 unread, 4 sent, 3 pending and 5 received show Total Entries as 10.
        total = reportsRead + reportsUnread + weatherReportsNotReceived + weatherReportSent;

        sb.append("Weather Report\n\n");
        sb.append("\tTotal Entries: ").append(total).append("\n");
        sb.append("\tReports:\n");
        sb.append("\t\tRead: ").append(reportsRead).append("\n");
        sb.append("\t\tUnread: ").append(reportsUnread).append("\n");
        sb.append("\tRequests:\n");
        sb.append("\t\tSent: ").append(weatherReportSent).append("\n");
        sb.append("\t\tPending: ").append(weatherReportsNotReceived).append("\n");
        sb.append("\t\tReceived: ").append(weatherReportsReceived).append("\n");
        sb.append("\n");

        return sb.toString();
    }
}
