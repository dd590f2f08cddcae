/*
 * Keeps the forecast-zone table of the weather database in step with two CSV files, a NOAA zone
 * list and an NDBC/NWS list, which ship as app assets and can be overridden by files of the same
 * name in the update directory. getUpdatedForecastFiles asks isUpdateAvailable about each file,
 * using the app version code last recorded for it in the weather preferences, and returns the
 * names that need loading. loadForecastZones then loads one name at a time: in a single database
 * transaction it replaces that file's rows, and afterwards it records the current app version
 * code. The bundled asset is therefore not parsed again until the app version rises.
 */
package com.belvaren.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obvavik.utils.Logger;
import com.belvaren.AppConstants;
import com.belvaren.data.provider.WeatherDbHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForecastZoneLoader
{
    /**
     * Holds both version keys; each stores the app version code at which its file was last loaded.
     */
    private static final String weatherPreferencesName = "PREFERENCES_WEATHER";
    private final static String noaaVersionKey = "PREFERENCE_KEY_NOAAFORECASTZONE_PARSED_VERSION";
    private final static String ndbcVersionKey = "PREFERENCE_KEY_NDBC_NWS_PARSED_VERSION";

    private static final String logTag = ForecastZoneLoader.class.getSimpleName();


    public static ArrayList<String> getUpdatedForecastFiles(Context context) {

        Logger.debug(logTag, "isNewForecastZonesAvailable: START");
        // Only logged; the returned list is what callers use.
        boolean result = false;

        SharedPreferences prefs = context.getSharedPreferences(weatherPreferencesName,
                AppConstants.SDK_FLAGS);

        ArrayList<String> updateList = new ArrayList<String>();

        try {

            // Stays 0 when the NOAA file is absent from the assets, so the check for that file
            // then passes whenever the app's version code is above 0.
            int parsedVersionCode = 0;
            AssetManager assetManager = context.getResources().getAssets();
            String assetPath = "clsaweather";
            // list is the only call here that throws IOException, and it runs before any name is
            // added, so on failure the list comes back empty.
            List<String> assetList = Arrays.asList(assetManager.list(assetPath));
            if (assetList.contains("Weather_NOAA_ForecastZones.csv")) {

                parsedVersionCode = prefs.getInt(noaaVersionKey, 0);

                result = (DeviceInfoUtil.getVersionCode(context) > parsedVersionCode);

                Logger.debug(logTag, "isNewForecastZonesAvailable: RETURN " + result);
            }

            int ndbcParsedVersionCode = prefs.getInt(ndbcVersionKey, 0);

            if (isUpdateAvailable(context, "Weather_NOAA_ForecastZones.csv", parsedVersionCode))
                updateList.add("Weather_NOAA_ForecastZones.csv");

            if (isUpdateAvailable(context, "Weather_NDBC_NWS.csv", ndbcParsedVersionCode))
                updateList.add("Weather_NDBC_NWS.csv");


            Logger.debug(logTag, "Files to update: " + updateList.toString());

        } catch (IOException e) {

            e.printStackTrace();
            Logger.debug(logTag, "isNewForecastZonesAvailable: RETURN FALSE");

        }

        return updateList;

    }

    public static boolean isUpdateAvailable(Context context, String filename, int parsedVersionCode) {

        // A file needs loading when the app version is newer than the one recorded for it, or
        // while an override file exists. Example: version code 12 with 12 recorded and no override
        // gives false; with 11 recorded it gives true.
        boolean result = false;

        File updateFile = new File(AppConstants.ODK_UPDATE_DIR, filename);

        if (DeviceInfoUtil.getVersionCode(context) > parsedVersionCode)
        {
            result = true;
        }
        else if (updateFile.exists())
        {
            result = true;
        }

        return result;
    }

    public static void loadForecastZones(Context context, String filename) {

        Logger.debug(logTag, "parseNoaaForecastZones: START " + filename);
        if (context != null) {

            SQLiteDatabase db = null;

            String assetPath = "clsaweather/" + filename;
            String versionKey;

            Cursor cursor = null;

            // Only the exact NDBC name selects the NDBC key and column mapping; any other name is
            // handled as the NOAA format.
            boolean isNdbcFile = filename.equals("Weather_NDBC_NWS.csv");
            if (isNdbcFile)
                versionKey = ndbcVersionKey;
            else
                versionKey = noaaVersionKey;

            SharedPreferences prefs = context.getSharedPreferences(weatherPreferencesName,
                    AppConstants.SDK_FLAGS);

            int parsedCount = 0;
            int parsedVersionCode = prefs.getInt(versionKey, 0);

            InputStream isCsvFile = null;
            InputStreamReader isr;
            LineNumberReader lnr;
            try {

                boolean fileExists = false;

                // Use external assets if they exist
                String updateFilename = filename;
                File updateFile = new File(AppConstants.ODK_UPDATE_DIR, updateFilename);
                // An override file wins over the asset and is loaded whatever version is recorded.
                if (updateFile.exists()) {
                    String path = updateFile.getPath();
                    isCsvFile = new FileInputStream(path);

                    fileExists = true;
                }
                else {
                    // The bundled asset is read only when the app is newer than the recorded
                    // version; otherwise nothing is read and the table is left as it is.
                    if (DeviceInfoUtil.getVersionCode(context) > parsedVersionCode)
                    {
                        isCsvFile = context.getResources().getAssets().open(assetPath);
                        fileExists = true;
                    }
                }

                if (fileExists) {

                    isr = new InputStreamReader(isCsvFile);
                    lnr = new LineNumberReader(isr);

                    db = new WeatherDbHelper(context).getWritableDatabase();
                    // The delete and every insert share this transaction; if an exception ends the
                    // load before setTransactionSuccessful, endTransaction in the finally block
                    // rolls back and the old rows return.
                    db.beginTransaction();

                    // Both files share one table and are told apart by weather type: an NDBC load
                    // removes only rows of type 4, while a NOAA load removes all other rows,
                    // including untyped ones.
                    db.delete("NOAAFORECASTZONE_TABLE",
                            isNdbcFile ? "NOAAFORECASTZONE_WEATHER_TYPE = ?"
                                    : "NOAAFORECASTZONE_WEATHER_TYPE != ? OR NOAAFORECASTZONE_WEATHER_TYPE IS NULL",
                            new String[]{String.valueOf(4)});

                    // Finds double-quoted segments so that commas inside quotes don't split
                    // fields; group 1 is the text without the quotes.
                    Pattern quotedValuePattern = Pattern.compile("\"([^\"]*)\"");

                    String line;
                    while ((line = lnr.readLine()) != null) {

                        try {

                            Logger.debug(logTag, "parseNoaaForecastZones: at line = " + line.toString());
                            List<String> quotedValueList = new ArrayList<String>();
                            List<String> quotedList = new ArrayList<String>();

                            Matcher m = quotedValuePattern.matcher(line);
                            while (m.find()) {
                                quotedList.add(m.group());
                                quotedValueList.add(m.group(1));
                            }

                            int quotedSegmentCount = 0;
                            Iterator<String> iter = quotedList.iterator();
                            while (iter.hasNext()) {

                                String stmt = iter.next();
                                // Each quoted segment is replaced by an indexed placeholder.
                                // Example: "Lake Erie, West",Open,LEZ142 becomes <0>,Open,LEZ142
                                // and splits into three fields. replace swaps every occurrence, so
                                // a repeated segment gets the first index, which still restores
                                // the same text.
                                line = line.replace(stmt, String.format("<%d>", quotedSegmentCount));
                                quotedSegmentCount++;
                            }

                            if (quotedSegmentCount > 0)
                                Logger.debug(logTag, "Replaced quoted: " + line.toString());



                            // split drops trailing empty strings, so "A,B,," gives two fields.
                            String[] fields = line.split(",");
                            Logger.debug(logTag, "Line Length = " + fields.length);

                            for (int i = 0; i < quotedValueList.size(); i++)
                            {
                                for (int j = 0; j < fields.length; j++)
                                {
                                    String pattern = String.format("<%d>", i);
                                    if (fields[j].contains(pattern))
                                    {
                                        // Puts back the text without quotes, so <0> becomes Lake
                                        // Erie, West.
                                        fields[j] = fields[j].replace(pattern, quotedValueList.get(i));
                                    }
                                }
                            }



                            ContentValues values = new ContentValues();
                            // Fields are stored by position, and only as far as the line reaches.
                            // NOAA lines give area, subarea, zone code and zone name; NDBC lines
                            // give area, zone name and zone code, and a fourth field fills zone
                            // name again.
                            if (fields.length > 0 && !TextUtils.isEmpty(fields[0])) {

                                Logger.debug(logTag, "Line Length > 0 ");
                                values.put("NOAAFORECASTZONE_AREA_NAME",
                                        fields[0]);

                                if (fields.length > 1) {

                                    Logger.debug(logTag, "Line Length > 1 ");
                                    if (!isNdbcFile)
                                        values.put("NOAAFORECASTZONE_SUBAREA_NAME",
                                                fields[1]);
                                    else
                                        values.put("NOAAFORECASTZONE_ZONE_NAME",
                                                fields[1]);

                                    if (fields.length > 2) {

                                        Logger.debug(logTag, "Line Length > 2 ");
                                        values.put("NOAAFORECASTZONE_ZONE_CODE",
                                                fields[2]);

                                        if (fields.length > 3) {

                                            Logger.debug(logTag, "Line Length > 3 ");
                                            values.put("NOAAFORECASTZONE_ZONE_NAME",
                                                    fields[3]);
                                        }
                                    }
                                }
                            }

                            // NDBC rows always get type 4, matching the delete filter above; NOAA
                            // rows leave the column unset.
                            if (isNdbcFile)
                                values.put("NOAAFORECASTZONE_WEATHER_TYPE",
                                        Integer.valueOf(4));


                            // insert returns -1 instead of throwing when the row can't be stored;
                            // the id is only logged.
                            long rowId = db.insert("NOAAFORECASTZONE_TABLE",
                                    null,
                                    values);

                            Logger.debug(logTag, "Row = " + rowId);
                        } catch (Exception e) {

                            // A failing line is printed and skipped, so the remaining lines still
                            // load.
                            e.printStackTrace();

                        }
                    }

                    // Counts the whole table, so rows from both files are included; the count is
                    // only logged.
                    cursor = db.query("NOAAFORECASTZONE_TABLE",
                            null,
                            null,
                            null,
                            null,
                            null,
                            null);

                    parsedCount = cursor.getCount();
                    Logger.debug(logTag, "Row Count = " + parsedCount);

                    db.setTransactionSuccessful();

                    SharedPreferences.Editor editor = prefs.edit();
                    // Records the current app version under this file's key, so isUpdateAvailable
                    // stays false for the bundled asset until the app version rises.
                    editor.putInt(versionKey, DeviceInfoUtil.getVersionCode(context));
                    editor.commit();
                }

            } catch (IOException io) {

                // An error before the version is saved leaves the key unchanged, so the file is
                // offered again on the next check.
                io.printStackTrace();

            } catch (NullPointerException e) {

                e.printStackTrace();

            } finally {

                if (cursor != null) {
                    cursor.close();
                }

                if (isCsvFile != null) {
                    try {
                        isCsvFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (db != null) {
                    // endTransaction commits only if the transaction was marked successful,
                    // otherwise it rolls back; the database is then closed.
                    db.endTransaction();
                    db.close();
                }
            }
        }
    }
}
