package com.belvaren.map.zone2;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;

import com.obvavik.utils.Logger;
import com.belvaren.AppConstants;
import com.belvaren.demo.R;
import com.belvaren.util.DisplayUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.osmdroid.util.GeoPoint;

/**
 * Utility class to handle Geolocation features
 *
 */

public class GeoUtils {
    private static final String TAG = GeoUtils.class.getName();

    /**
     * Tests whether or not a latitude/longitude location is inside a polygon.
     * <p>
     *
     * @param currentLocation Latitude/longitude for the test location.
     * @param polygon The polygon being tested.
     * @return Returns a boolean, true if the test location is inside the polygon.
     */
    public static boolean isInsidePolygon(Location currentLocation, List<GeoPoint> polygon) {
        // Vertices are copied in order into parallel lists. The last vertex is joined back to the
        // first, so the ring needs no repeated closing point. An empty polygon gives false.
        boolean isInside;
        List<Double> lats = new ArrayList<>();
        List<Double> lons = new ArrayList<>();

        for (int i = 0; i < polygon.size(); i++) {
            GeoPoint currentGeoPoint = polygon.get(i);
            lats.add(currentGeoPoint.getLatitude());
            lons.add(currentGeoPoint.getLongitude());
        }

        isInside = GeoUtils.isPointInPolygon(currentLocation.getLatitude(), currentLocation.getLongitude(), lats, lons);

        return isInside;
    }

    /**
     * Tests whether or not the specified latitude and longitude is inside of the provided set of latitudes and
     * longitudes.
     * <p>
     *
     * @param lat Latitude
     * @param lon Longitude
     * @param lats List of latitudes
     * @param longs List of longitudes
     * @return Returns a boolean, true if the given latitude/longitude is inside of the set of latitudes/longitudes.
     */
    public static boolean isPointInPolygon(double lat, double lon, List<Double> lats, List<Double> longs) {
        Boolean isIn = false;
        // This is ray casting. j trails i and starts at the last vertex, so the closing edge
        // (last, first) is tested too. Each edge that straddles lon toggles the result. The lats
        // and longs lists must be the same length.
        for (int i = 0, j = lats.size() - 1; i < lats.size(); j = i++) {
            // The test is half-open: one endpoint must lie strictly above lon and the other must
            // not. An edge with equal longitudes never passes, so the division below never divides
            // by zero.
            if (((longs.get(i) > lon) != (longs.get(j) > lon))) {
                // This is the latitude where the edge meets lon. For an edge from (lat 0, lon 0)
                // to (lat 10, lon 10) with lon 5, co = 10 * 5 / 10 = 5. A point exactly on the
                // edge (lat == t) does not toggle.
                double co = (lats.get(j) - lats.get(i)) * (lon - longs.get(i)) / (longs.get(j) - longs.get(i));
                double t = lats.get(i) + co;
                if (lat < t) isIn = !isIn;
            }
        }
        return isIn;
    }

    /**
     * Gets a formatted string describing the location
     *
     * @param c Context used to access string resources and preferences.
     * @param loc Location object
     * @return Formatted location description string.
     */
    public static String describeLocation(Context c, Location loc) {
        // An empty string is returned when either the context or the location is null.
        String description = "";
        if ((loc != null) && (c != null)) {
            StringBuilder sb = new StringBuilder();

            final SharedPreferences settings = c.getSharedPreferences("shared_preferences",
                AppConstants.SDK_FLAGS);
            // The default 2 applies when the preference has never been written. The int is passed
            // unchanged to the DisplayUtils latitude and longitude formatters.
            int locationUserPref = settings.getInt("settings_location_user_preference", 2);

            // Line 1:  Latitude
            String latStr = DisplayUtils.formatLatitude(String.valueOf(loc.getLatitude()), locationUserPref);
            sb.append(c.getString(R.string.latitude)).append(" ").append(latStr);
            // Line 2:  Longitude
            String longStr = DisplayUtils.formatLongitude(String.valueOf(loc.getLongitude()), locationUserPref);
            sb.append("\n").append(c.getString(R.string.longitude)).append(" ").append(longStr);
            // Line 3:  Location Provider
            sb.append("\n").append("Location provider: ").append(loc.getProvider());
            // Line 4:  Date
            DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
            final String dateString = DisplayUtils.formatDateWithZone(df, loc.getTime(), TimeZone.getDefault());
            sb.append("\n").append(c.getString(R.string.text_registrationSummary_date)).append(": ").append(dateString);
            // Line 5:  Time
            DateFormat time = new SimpleDateFormat("HH:mm:ss z", Locale.getDefault());
            final Date currentDate = new Date(loc.getTime());

            // The UTC zone is used only for the log line. The zone must be set back to default
            // before the value is appended below, so these steps must stay in this order.
            time.setTimeZone(TimeZone.getTimeZone("UTC"));
            Logger.debug(TAG, "UTC Time: " + time.format(currentDate));
            time.setTimeZone(TimeZone.getDefault());
            Logger.debug(TAG, "Locale Time: " + time.format(currentDate));

            sb.append("\n").append(c.getString(R.string.text_registrationSummary_time)).append(": ").append(time.format(currentDate));
            // Line 6:  Speed
            String sogStr = DisplayUtils.formatSpeed(c, loc);
            sb.append("\n").append(c.getString(R.string.text_home_sog)).append(sogStr);
            // Line 7:  Bearing
            String cogStr = DisplayUtils.formatBearing(loc);
            sb.append("\n").append(c.getString(R.string.text_home_cog)).append(cogStr);

            description = sb.toString();
        }
        return description;
    }

    /**
     * The file is opened read-only without localized collators. It counts as valid only if
     * sqlite_master lists a table named "tiles". An SQLiteException gives false; other exceptions
     * propagate. The cursor is closed before the database.
     */
    public static boolean isValidTileDatabase(File sdcardTileFile) {
        boolean isValid = false;
        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            // Try to open the db
            db = SQLiteDatabase.openDatabase(sdcardTileFile.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);

            // try to query the correct table
            final String tilesTbl = "tiles";
            String query = "SELECT DISTINCT tbl_name from sqlite_master where type = ? AND tbl_name = ?";
            c = db.rawQuery(query, new String[]{ "table", tilesTbl });

            if (c != null && c.getCount() > 0) {
                isValid = true;
            }
        } catch (SQLiteException e) {
            Logger.errorWithStackTrace(TAG, "SQLiteException when opening tile file", e);
        } finally {
            if (c != null) {
                c.close();
            }

            if (db != null) {
                //clean up db open
                db.close();
            }
        }

        return isValid;
    }
}
