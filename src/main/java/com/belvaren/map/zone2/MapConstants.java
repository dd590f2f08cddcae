/*
 * Gathers the preference keys, labels, limits and storage paths that the map and zone code share
 * as static constants. The directory paths are built when the class loads, starting from the app
 * root directory. ZoneFileLoader moves stored .zone files under ZONES_DIR, and ZonelistFileMover
 * moves .zonelist files into ZONE_LIST_DIR.
 */
package com.belvaren.map.zone2;

import android.text.format.DateUtils;

import com.belvaren.AppConstants;

import java.io.File;

public class MapConstants {
    /* General Constants */
    public static final String TRUE_STRING = "true";
    public static final String FALSE_STRING = "false";
    public static final String ACTIVATE_ZONE_LIST_KEY = "activateZoneList";
    public static final String DISPLAY_ZONE_LIST_KEY = "displayZoneList";
    public static final int COUNT_LIMIT = 5;
    public static final int SIZE_LIMIT = 350;
    public static final String EAST_DIRECTION = "east";
    public static final String WEST_DIRECTION = "west";
    public static final String FULL_TYPE = "full";
    public static final String ZONES_KEY = "zones";
    public static final String USAGE_LABEL = "Usage";
    public static final String ZONE_LABEL = "Zone";
    public static final String MAKER_LABEL = "Maker";
    /**
     * These values are the stored preference key names, so changing one leaves values saved under
     * the old name unread.
     */
    public static final String FILTER_REGION_PREF_KEY = "SHARED_PREF_KEY_FILTER_REGION";
    public static final String FILTER_FAMILY_PREF_KEY = "SHARED_PREF_KEY_FILTER_FAMILY";
    public static final String FILTER_TYPE_PREF_KEY = "SHARED_PREF_KEY_FILTER_TYPE";
    public static final String FILTER_DISPLAYED_PREF_KEY = "SHARED_PREF_KEY_FILTER_DISPLAYED";
    public static final String ZERO_VALUE = "0";
    public static final String ONE_VALUE = "1";
    /**
     * String forms of 0, 1 and 2, separate from the int ZERO_INDEX below.
     */
    public static final String TWO_VALUE = "2";
    public static final int ZERO_INDEX = 0;
    /**
     * Uses the .mbtiles extension of SQLite tile packages.
     */
    public static final String CACHE_DB_FILE_NAME = "cmap_cache.mbtiles";

    public static final int MAX_ATTEMPTS = 3;
    /**
     * The cast binds to SECOND_IN_MILLIS alone, so the product is int arithmetic: 1000 * 20 =
     * 20000 ms; a factor above 2,147,483 would overflow.
     */
    public static final int TIMEOUT_MS = (int) DateUtils.SECOND_IN_MILLIS * 20;

    /* Zone Info Labels */
    public static final String ENTERED_LABEL = "Entered";
    public static final String EXIT_LABEL = "Exit";
    /**
     * Labels from here on end in a space so a value can follow directly, while ENTERED_LABEL and
     * EXIT_LABEL do not.
     */
    public static final String ZONE_NAME_LABEL = "Zone Name ";
    public static final String DESCRIPTION_LABEL = "Description ";
    public static final String FAMILY_LABEL = "Family ";
    public static final String TYPE_LABEL = "Type ";
    public static final String RELEVANT_REGION_LABEL = "Relevant Region ";
    public static final String POINT_OF_CONTACT_LABEL = "Point Of Contact ";

    /* Map Preference constants */
    public static final String MAP_PREFS_NAME = "MapPrefs";
    /**
     * Names of two separate preference files; a key written to one is not seen when reading the
     * other.
     */
    public static final String MAP_SETTING_PREFS_NAME = "MapSettingPrefs";
    public static final String HIDE_NO_ZONE_DIALOG_PREF_KEY = "SHARED_PREF_KEY_HIDE_NO_ZONE_DISPLAYED_DIALOG";
    public static final String HIDE_DISCLAIMER_DIALOG_PREF_KEY = "SHARED_PREF_KEY_HIDE_DISCLAIMER_DIALOG";
    public static final String ENTERED_ZONES_PREF_KEY = "SHARED_PREF_KEY_ENTERED_ZONES";
    public static final String LAST_LOCATION_LAT_PREF_KEY = "SHARED_PREF_KEY_LAST_LOCATION_LAT";
    public static final String LAST_LOCATION_LONG_PREF_KEY = "SHARED_PREF_KEY_LAST_LOCATION_LONG";
    public static final String PIN_LATITUDE_KEY = "PIN_LATITUDE";
    public static final String PIN_LONGITUDE_KEY = "PIN_LONGITUDE";
    public static final String REGION_LIST_KEY = "regionlist";

    /**
     * The map storage directories
     */
    public static final String MAPS_DIR = AppConstants.THORIUM_ROOT_DIR + File.separator + "maps";
    /**
     * Each subfolder sits under MAPS_DIR, so ZONES_DIR resolves to the root directory, then maps,
     * then zones, joined with the platform separator.
     */
    public static final String ZONES_DIR = MAPS_DIR + File.separator + "zones";
    public static final String ZONE_LIST_DIR = MAPS_DIR + File.separator + "zonelist";
    public static final String MBTILES_DIR = MAPS_DIR + File.separator + "mbtiles";

    /**
     * The checksum values for the hard coded zone files.
     */
    public static final int[] CHECKSUM_VALUES = new int[]{
            -2019296750,
            1728033298,
            -251946734,
            -436405998,
            -1910199790,
            -287323118,
            -1112091374,
            -37376750,
            33554194,
            -1385502190
    };
}
