/*
 * Stores map zones as rows of a zone content provider reached through the application context, and
 * rebuilds zones from those rows. Polygon and line zones share the columns written by
 * zoneToContentValues; they differ in their message columns and in an OBJECT_TYPE marker, which
 * cursorToZone reads back to choose which class to build. Dates are written as text in one
 * SimpleDateFormat pattern and read back by parseDate with the same pattern. Lookups by id go
 * through getZone, which treats several rows with one id as an error, and the update, delete and
 * display changes look the zone up first and then check that exactly one row was touched.
 */
package com.belvaren.data.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.obvavik.utils.Logger;
import com.belvaren.CLSAApplication;
import com.belvaren.data.util.exception.ZoneDbUtilException;
import com.belvaren.map.zone.PolylineZone;
import com.belvaren.map.zone.Zone;
import com.belvaren.map.zone.ZoneInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ZoneDbUtil {

    private static final String TAG = ZoneDbUtil.class.getSimpleName();

    /**
     * Every query, insert, update and delete in this class targets this URI and narrows rows with
     * a ZONE_ID selection rather than a path segment.
     */
    public static Uri zoneUri;

    static {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT);
        builder.authority("com.belvaren.demo.data.provider.zone");
        builder.path("ZONE");
        zoneUri = builder.build();
    }

    /**
     * Builds the column values shared by polygon and line zones.
     */
    private static ContentValues zoneToContentValues(ZoneInfo zone) {
        // A new formatter is made on each call, using the default locale and time zone. Its
        // pattern, with era and time-zone name, must match the one in parseDate, or stored dates
        // read back as null.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd G 'at' HH:mm:ss z");
        ContentValues values = new ContentValues();
        values.put("ZONE_ID", zone.getId());
        values.put("NAME", zone.getZoneName());
        values.put("DESCRIPTION", zone.getDescription());
        values.put("FAMILY", zone.getFamily());
        values.put("REGION", zone.getRegion());
        values.put("TYPE", zone.getType());
        values.put("POINT_OF_CONTACT", zone.getContact());
        // A null start date leaves CREATED_DATE out of the row, while a null end date is stored as
        // an empty string; parseDate turns an empty or null string into a null Calendar.
        if (zone.getStartDate() != null) {
            values.put("CREATED_DATE", formatter.format(zone.getStartDate().getTime()));
        }
        values.put("EXPIRY_DATE", zone.getEndDate() != null ? formatter.format(zone.getEndDate().getTime()) : "");
        // COORDINATES holds getUrl, VERSION holds getPriority and DISPLAYED holds isActive.
        values.put("COORDINATES", zone.getUrl());
        values.put("VERSION", zone.getPriority());
        values.put("DISPLAYED", zone.isActive());
        return values;
    }

    /**
     * Inserts without checking for an existing ZONE_ID. A second row with the same id makes
     * getZone throw for that id from then on. getKey and getLabel fill the entering and leaving
     * messages.
     */
    public static void insertPolygonZone(Zone zone) {
        ContentValues values = zoneToContentValues(zone);
        values.put("MESSAGE_ENTERING", zone.getKey());
        values.put("MESSAGE_LEAVING", zone.getLabel());
        values.put("OBJECT_TYPE", "polygon");
        Uri uri = CLSAApplication.getAppContext().getContentResolver().insert(zoneUri, values);
        Log.d(TAG, "Inserted polygon at URI : " + uri);
    }

    /**
     * Line zones store getCode as the crossing message and leave the entering and leaving columns
     * unset.
     */
    public static void insertLineZone(PolylineZone zone) {
        ContentValues values = zoneToContentValues(zone);
        values.put("MESSAGE_CROSSING", zone.getCode());
        values.put("OBJECT_TYPE", "line");
        CLSAApplication.getAppContext().getContentResolver().insert(zoneUri, values);
    }


    /**
     * Both listings return a mutable list sorted by zone name, which is empty rather than null
     * when nothing matches.
     */
    public static List<ZoneInfo> getAllZones() {
        return sortZonesByName(queryZones(null, null, null, null));
    }

    public static List<ZoneInfo> getDisplayedZones() {
        // Matches rows whose DISPLAYED is exactly 1, the integer SQLite stores for true, while the
        // cursor readers treat any non-zero value as displayed.
        return sortZonesByName(queryZones(null, "DISPLAYED= ? ", new String[]{"1"}, null));
    }


    /**
     * Get a {@link ZoneInfo} from its id
     */
    public static ZoneInfo getZone(String id) throws ZoneDbUtilException {

        ZoneInfo result = null;
        // Returns null when no row has the id and the single zone when one does. Two or more rows
        // with the id throw an exception instead of returning one of them.
        List<ZoneInfo> list = queryZones(null, "ZONE_ID= ? ", new String[]{id}, null);

        if (list.size() == 1) {
            result = list.get(0);
        } else if (list.size() > 1) {
            throw new ZoneDbUtilException("Several zones have the same id");
        }

        return result;
    }

    /**
     * Get a {@link Zone} from its id
     */
    public static Zone getPolygonZone(String id) throws ZoneDbUtilException {
        // A missing zone also fails the instanceof test, so an unknown id throws with the
        // not-a-polygon message rather than returning null.
        ZoneInfo zone = getZone(id);
        if (zone instanceof Zone) {
            return (Zone) zone;
        } else {
            throw new ZoneDbUtilException("This zone with the ID " + id + " is not a polygonZone");
        }
    }

    /**
     * Get a {@link PolylineZone} from its id
     */
    public static PolylineZone getLineZone(String id) throws ZoneDbUtilException {
        // As in getPolygonZone, an unknown id throws the not-a-line message.
        ZoneInfo zone = getZone(id);
        if (zone instanceof PolylineZone) {
            return (PolylineZone) zone;
        } else {
            throw new ZoneDbUtilException("This zone with the ID " + id + " is not a lineZone");
        }
    }

    /**
     * Set the visibility of a zone on the map
     */
    public static void setZoneDisplayed(String id, boolean displayed) throws ZoneDbUtilException {
        // Looking the zone up first checks that it exists, and getZone throws on duplicate ids
        // before anything is written.
        ZoneInfo zone = getZone(id);
        if (zone != null) {
            ContentValues values = new ContentValues();
            values.put("DISPLAYED", displayed);
            int updateCount = CLSAApplication.getAppContext().getContentResolver().update(zoneUri, values, "ZONE_ID = ?", new String[]{String.valueOf(id)});
            // This check runs after the update has been applied, so a count other than 1 is
            // reported but not undone.
            if (updateCount != 1) {
                throw new ZoneDbUtilException("Only 1 row is supposed to be updated, " + updateCount + " were updated instead");
            }
        } else {
            throw new ZoneDbUtilException("The zone with the id " + id + " does not exist");
        }
    }

    /**
     * Replaces the stored zone with the given one in the local database
     */
    public static void updateZone(ZoneInfo zone) throws ZoneDbUtilException {

        // The update is a delete followed by a fresh insert. Columns not set by insertPolygonZone
        // or insertLineZone are not written by the new row.
        ZoneInfo currentZone = getZone(zone.getId());
        if (currentZone != null) {
            try {
                deleteZone(zone.getId());

                // The class of the given zone, not of the stored one, decides which insert runs,
                // so an update can turn a polygon into a line.
                if (zone instanceof Zone) {
                    insertPolygonZone((Zone) zone);
                } else if (zone instanceof PolylineZone) {
                    insertLineZone((PolylineZone) zone);
                }
            } catch (ZoneDbUtilException e) {
                // A ZoneDbUtilException from the delete is rethrown with a message naming the zone
                // id.
                throw new ZoneDbUtilException("Error while updating the zone " + zone.getId());
            }

        } else {
            throw new ZoneDbUtilException("The zone with the id " + zone.getId() + " does not exist");
        }
    }

    /**
     * Delete the zone with the specified id from the local database
     */
    private static void deleteZone(String id) throws ZoneDbUtilException {
        ZoneInfo zone = getZone(id);
        if (zone != null) {
            // Deletion selects by ZONE_ID, not by path. A count other than 1 throws only after the
            // rows are already gone.
            int deletedZoneCount = CLSAApplication.getAppContext().getContentResolver().delete(zoneUri, "ZONE_ID = ?", new String[]{id});
            if (deletedZoneCount != 1) {
                throw new ZoneDbUtilException("Only 1 zone is supposed to be deleted, " + deletedZoneCount + " were deleted instead");
            }
        } else {
            throw new ZoneDbUtilException("The zone with the id " + id + " does not exist");
        }
    }

    /**
     * Queries the zone table of the local database using the specified {@code projection},
     * {@code selection}, {@code selectionArgs} and {@code sortOrder}.
     *
     * @param projection    A list of db columns to retrieve
     * @param selection     A selection statement
     * @param selectionArgs Args used in the selection statement
     * @param sortOrder     The sort order to use
     * @return A List of {@link ZoneInfo} matching the queries parameters
     */
    private static List<ZoneInfo> queryZones(@Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // Returns an empty list, never null, when the provider yields no cursor or no rows. Every
        // caller passes a null projection, so each column the cursor readers look up is present.
        ArrayList<ZoneInfo> zones = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = CLSAApplication.getAppContext().getContentResolver().query(
                    zoneUri,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder);

            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    ZoneInfo zone = cursorToZone(cursor);
                    if (zone != null) {
                        zones.add(zone);
                    }
                    cursor.moveToNext();
                }
            }

        } finally {
            // The finally block closes the cursor even when building a zone throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return zones;
    }

    private static ZoneInfo cursorToZone(Cursor cursor) {
        ZoneInfo zone = null;

        if (cursor != null){
            // Any OBJECT_TYPE other than polygon, including null, is read as a line zone.
            if ("polygon".equals(cursor.getString(cursor.getColumnIndex("OBJECT_TYPE")))) {
                zone = cursorToPolygonZone(cursor);
            } else {
                zone = cursorToLineZone(cursor);
            }
        }

        return zone;
    }

    /**
     * Converts a cursor row into a polygon {@link Zone}
     */
    private static Zone cursorToPolygonZone(Cursor cursor) {
        Zone zone = null;

        // DISPLAYED reads 0 as false and any other integer as true; both dates go through
        // parseDate and may come back null.
        if (cursor != null)
            zone = new Zone(
                    cursor.getString(cursor.getColumnIndex("ZONE_ID")),
                    cursor.getString(cursor.getColumnIndex("NAME")),
                    cursor.getString(cursor.getColumnIndex("DESCRIPTION")),
                    cursor.getString(cursor.getColumnIndex("FAMILY")),
                    cursor.getString(cursor.getColumnIndex("TYPE")),
                    cursor.getString(cursor.getColumnIndex("REGION")),
                    cursor.getString(cursor.getColumnIndex("POINT_OF_CONTACT")),
                    parseDate(cursor.getString(cursor.getColumnIndex("CREATED_DATE"))),
                    parseDate(cursor.getString(cursor.getColumnIndex("EXPIRY_DATE"))),
                    cursor.getInt(cursor.getColumnIndex("VERSION")),
                    cursor.getString(cursor.getColumnIndex("COORDINATES")),
                    cursor.getInt(cursor.getColumnIndex("DISPLAYED")) == 0 ? false : true,
                    cursor.getString(cursor.getColumnIndex("MESSAGE_ENTERING")),
                    cursor.getString(cursor.getColumnIndex("MESSAGE_LEAVING")));

        return zone;
    }

    /**
     * Converts a cursor row into a {@link PolylineZone}
     */
    private static PolylineZone cursorToLineZone(Cursor cursor) {
        PolylineZone zone = null;

        // Built from the same columns as a polygon zone, except that MESSAGE_CROSSING replaces the
        // entering and leaving messages.
        if (cursor != null)
            zone = new PolylineZone(
                    cursor.getString(cursor.getColumnIndex("ZONE_ID")),
                    cursor.getString(cursor.getColumnIndex("NAME")),
                    cursor.getString(cursor.getColumnIndex("DESCRIPTION")),
                    cursor.getString(cursor.getColumnIndex("FAMILY")),
                    cursor.getString(cursor.getColumnIndex("TYPE")),
                    cursor.getString(cursor.getColumnIndex("REGION")),
                    cursor.getString(cursor.getColumnIndex("POINT_OF_CONTACT")),
                    parseDate(cursor.getString(cursor.getColumnIndex("CREATED_DATE"))),
                    parseDate(cursor.getString(cursor.getColumnIndex("EXPIRY_DATE"))),
                    cursor.getInt(cursor.getColumnIndex("VERSION")),
                    cursor.getString(cursor.getColumnIndex("COORDINATES")),
                    cursor.getInt(cursor.getColumnIndex("DISPLAYED")) == 0 ? false : true,
                    cursor.getString(cursor.getColumnIndex("MESSAGE_CROSSING")));

        return zone;
    }


    /**
     * Convert a String date into a Calendar. The string must match this format : "yyyy.MM.dd G 'at' HH:mm:ss z".
     */
    private static Calendar parseDate(String dateString) {
        Date date = null;
        Calendar calendar = null;

        // TextUtils.isEmpty catches both null and the empty string written for a missing end date,
        // so those values skip parsing and yield null.
        if(!TextUtils.isEmpty(dateString)) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd G 'at' HH:mm:ss z");
            try {
                date = formatter.parse(dateString);
            } catch (ParseException e) {
                // an unparseable date is treated as missing
            } catch (NullPointerException npe) {
                // A NullPointerException from the formatter is logged and also leaves the date
                // null.
                Logger.errorWithStackTrace(TAG, npe.getMessage(), npe);
            }
        }

        if (date != null) {
            // getInstance is the static Calendar method, so the calendar follows the default
            // locale and time zone.
            calendar = GregorianCalendar.getInstance();
            calendar.setTime(date);
        }
        return calendar;
    }

    /**
     * Sort the zones by alphabetical name
     */
    private static List<ZoneInfo> sortZonesByName(List<ZoneInfo> zoneInfos) {
        // Sorts the given list in place and returns that same list. compareTo is case-sensitive,
        // so Zeta sorts before alpha, and a zone with a null name makes the sort throw
        // NullPointerException.
        Collections.sort(zoneInfos, new Comparator<ZoneInfo>() {
            @Override
            public int compare(ZoneInfo zoneInfo, ZoneInfo zoneInfoToCompare) {
                return zoneInfo.getZoneName().compareTo(zoneInfoToCompare.getZoneName());
            }
        });
        return zoneInfos;
    }
}
