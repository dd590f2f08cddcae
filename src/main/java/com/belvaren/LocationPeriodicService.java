/*
 * Obtains one vessel position for each start, records it and stops. Each start command tries to
 * bind the CmClient. On success, onReady asks it for a report, which arrives in onLocationReport.
 * Every failure along that path (no bind, request refused, null coordinates, onMessage) falls back
 * to the last known GPS or network fix. reportLocation then updates per-region trip status from
 * polygon files, stores the point through the content provider, prunes rows older than ten days,
 * broadcasts an update and releases the client before stopSelf.
 */
package com.belvaren;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;

import com.obvavik.utils.Logger;
import com.belvaren.cm.callback.CmCallback;
import com.belvaren.cm.callback.CmClient;
import com.belvaren.cm.command.message.EmailMessage;
import com.belvaren.data.contact.VesselLocation;
import com.belvaren.demo.R;
import com.belvaren.map.zone2.GeoUtils;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.grandcentrix.tray.AppPreferences;
import net.grandcentrix.tray.core.TrayItem;

import org.raltalor.collect.android.Collect;

public class LocationPeriodicService extends Service implements LocationListener, CmCallback {

    private static final String LOCATION_TAG = LocationPeriodicService.class.getSimpleName();

    /**
     * Trip status for each region moves from NOT_STARTED or ENDED to STARTED on entering the
     * polygon, and from STARTED to ENDED on leaving it; every other combination keeps the stored
     * value.
     */
    public static final String STATUS_NOT_STARTED = "TRIP_NOT_STARTED"; // Beginning state or after trip has ended
    public static final String STATUS_STARTED = "TRIP_STARTED"; // If the vessel is in a region
    public static final String STATUS_ENDED = "TRIP_ENDED"; // If the vessel just left a region

    // location data older than MAX_LOCATION_AGE_MS are considered stale and we will delete them
    private static final long MAX_LOCATION_AGE_MS = 10 * 24 * 60 * 60 *1000L;

    /**
     * Filled once in onCreate; an empty list makes reportLocation skip region checks entirely.
     */
    private List<String> regionNames;

    private CmClient cmClient;

    /**
     * Counts consecutive failures to open the Tray database inside checkRegions; it is reset after
     * each chain of attempts.
     */
    private int failureCount = 0;

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate(){

        // The client reports back to this service through the CmCallback methods further down.
        cmClient = new CmClient(this, 0, this);
        failureCount = 0;

        regionNames = loadRegionNames();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug(LOCATION_TAG, "onStartCommand");
        // On a successful bind the location arrives through onReady, then onLocationReport;
        // otherwise fall back to the last known fix immediately.
        if(!cmClient.bindService()) {
            Log.d(LOCATION_TAG, "Cannot connect to CM.");
            requestLastKnownLocation();
        } else {
            Log.d(LOCATION_TAG, "Tried connecting to CM.");
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Logger.debug(LOCATION_TAG, "Service destroyed");
    }

    /**
     * Reads Regions1, Regions2 and so on from formconfig.properties and stops at the first missing
     * index; with keys Regions1, Regions2 and Regions4, only the first two names are loaded.
     */
    private ArrayList<String> loadRegionNames() {
        ConfigPropertyReader reader = new ConfigPropertyReader(this);
        Properties regions = reader.loadFromFile("formconfig.properties");

        ArrayList result = new ArrayList<String>();
        String region;
        int counter = 1;
        while ((region = regions.getProperty("Regions" + counter)) != null) {
            result.add(region);
            counter++;
        }
        return result;
    }

    private void requestLastKnownLocation() {

        Log.d(LOCATION_TAG, "In getGPSLocation().");
        // Only cached fixes are read here; nothing waits for a fresh position.
        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // GPS is asked first, and the network provider is consulted only when GPS has no cached
        // fix.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        if (location != null) {
            Log.d(LOCATION_TAG, "Location not null");
            reportLocation(location.getLatitude(), location.getLongitude(), location.getProvider());
        } else {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if (location == null) {
                Log.d(LOCATION_TAG, "Location was null");
                // Just stop the service if neither can give us the location
                releaseAndStop();
            } else {
                Log.d(LOCATION_TAG, "Location not null w/ network");
                reportLocation(location.getLatitude(), location.getLongitude(), location.getProvider());
            }
        }
    }

    /**
     * For each configured region, reads its polygon file, decides whether the point lies inside,
     * advances that region's trip status and stores both values. An error in one region file is
     * logged and the loop moves on to the next region.
     */
    private void checkRegions(double lat, double lon) {
        SharedPreferences sharedPrefs = getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);

        AppPreferences sharedPreferences = null;
        // If the Tray database cannot be opened, this call retries itself after one second, up to
        // four attempts in all: failure counts 1 to 3 retry, and 4 gives up. A successful retry
        // does the region work itself, and the failing outer call then skips it because its own
        // store reference stays null.
        try {
            sharedPreferences = new AppPreferences(this);
        } catch (SQLiteCantOpenDatabaseException e) {
            if (getResources().getBoolean(R.bool.crashLogging)) {
                if (Fabric.isInitialized()) {
                    Crashlytics.logException(e);
                }
            }
            Logger.errorWithStackTrace(LOCATION_TAG, e.getMessage(), e);
            failureCount++;
            if (failureCount < 4) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                checkRegions(lat, lon);
            }
        }
        // Reset here so that the next location report starts with a full retry budget.
        failureCount = 0;

        if (sharedPreferences != null) {
            for (String regionName : regionNames) {
                BufferedReader eezPoints = null;
                try {
                    // Polygon files are named after the region with the suffix _Region.txt inside
                    // Collect's forms directory; a missing file is logged and skipped.
                    File regionFile = new File(Collect.FORMS_PATH + File.separator + regionName + "_Region.txt");
                    if (!regionFile.exists()) {
                        Logger.error(LOCATION_TAG, "Cannot find file " + regionFile.getAbsolutePath());
                        continue;
                    }
                    eezPoints = new BufferedReader(new FileReader(regionFile));

                    // Reading stops when the first line repeats (closed polygon)
                    String firstLine = "";
                    String line = "";
                    // Each line holds latitude,longitude; a later empty or comma-less line throws
                    // NumberFormatException or ArrayIndexOutOfBoundsException, which is caught
                    // below and affects this region only.
                    ArrayList<Double> lats = new ArrayList<Double>();
                    ArrayList<Double> lons = new ArrayList<Double>();
                    while ((line = eezPoints.readLine()) != null && !line.equals(firstLine)) {
                        if (firstLine.equals("")) {
                            firstLine = line;
                        }
                        String[] s = line.split(",");
                        lats.add(Double.parseDouble(s[0]));
                        lons.add(Double.parseDouble(s[1]));
                    }

                    boolean inRegion = false;

                    // When NE_DEBUG is set in the Tray store, membership for every region comes
                    // from its stored InRegion value instead of the polygon test.
                    boolean isNeDebugEnabled = sharedPreferences.getBoolean("NE_DEBUG", false);
                    if (!isNeDebugEnabled) {
                        // Latitude first, and latitudes before longitudes.
                        inRegion = GeoUtils.isPointInPolygon(lat, lon, lats, lons);
                    } else {
                        inRegion = sharedPreferences.getBoolean("InRegion", false);
                    }

                    // Trip status is read only from the Tray store, although it is written to both
                    // stores below.
                    String tripStatus = sharedPreferences.getString("SHARED_PREF_KEY_TRIP_PREFIX"+regionName, STATUS_NOT_STARTED);

                    Log.d(LOCATION_TAG, "isNEDebug:" + isNeDebugEnabled + " inRegion:" + inRegion + " Trip Status:" + tripStatus);
                    // For example, a stored TRIP_ENDED with the point inside becomes TRIP_STARTED,
                    // while TRIP_ENDED with the point outside stays TRIP_ENDED.
                    if (tripStatus.equals(STATUS_NOT_STARTED) && inRegion) // Was out of region, but now in
                        tripStatus = STATUS_STARTED;
                    else if (tripStatus.equals(STATUS_ENDED) && inRegion)
                        tripStatus = STATUS_STARTED;
                    else if (tripStatus.equals(STATUS_STARTED) && !inRegion) {
                        // Get all preferences from the tray-sdk
                        Collection<TrayItem> allTraySettings =  sharedPreferences.getAll();
                        // On leaving a region, every key beginning with trip. followed by the
                        // region name is removed, first from the Tray store and then from the
                        // plain preferences, before the status becomes TRIP_ENDED.
                        for (TrayItem entry : allTraySettings) {
                            if (entry == null || entry.key() == null) continue;
                            if (entry.key().startsWith("trip."+regionName)) {
                                Log.d(LOCATION_TAG, "Property " +entry.key()+ " deleted");
                                sharedPreferences.remove(entry.key());
                            }
                        }
                        // Get all preferences from the shared pref sdk
                        Map<String,?> sharedPrefPreferences = sharedPrefs.getAll();
                        for (Map.Entry<String, ?> entry : sharedPrefPreferences.entrySet()) {
                            if (entry == null || entry.getKey() == null) continue;
                            if (entry.getKey().startsWith("trip."+regionName)) {
                                Log.d(LOCATION_TAG, "Remove all prefs");
                                // Each matching key gets its own editor and its own asynchronous
                                // apply.
                                SharedPreferences.Editor editor = sharedPrefs.edit();
                                editor.remove(entry.getKey());
                                editor.apply();
                            }

                        }
                        tripStatus = STATUS_ENDED;
                    }

                    Logger.info(LOCATION_TAG, "Vessel in region " + regionName + " is " + inRegion);
                    Logger.info(LOCATION_TAG, "Trip status is " + tripStatus);

                    // The region flag and trip status are written to both stores on every check,
                    // even when nothing changed, so the two stores stay in step.
                    SharedPreferences.Editor prefedit = sharedPrefs.edit();
                    prefedit.putBoolean("SHARED_PREF_KEY_REGION_PREFIX"+regionName, inRegion);

                    sharedPreferences.put("SHARED_PREF_KEY_REGION_PREFIX"+regionName, inRegion);
                    sharedPreferences.put("SHARED_PREF_KEY_TRIP_PREFIX"+regionName, tripStatus);
                    prefedit.putString("SHARED_PREF_KEY_TRIP_PREFIX"+regionName, tripStatus);
                    prefedit.apply();

                    eezPoints.close();
                }
                catch (java.io.FileNotFoundException e) {
                    Logger.errorWithStackTrace(LOCATION_TAG, e.getMessage(), e);
                } catch (java.io.IOException e) {
                    Logger.errorWithStackTrace(LOCATION_TAG, e.getMessage(), e);
                } catch (SQLiteCantOpenDatabaseException e) {
                    if (getResources().getBoolean(R.bool.crashLogging)) {
                        if (Fabric.isInitialized()) {
                            Crashlytics.logException(e);
                        }
                    }
                    Logger.errorWithStackTrace(LOCATION_TAG, e.getMessage(), e);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    Logger.errorWithStackTrace(LOCATION_TAG, e.getMessage(), e);
                } finally {
                    // Closes the reader on the error paths, where the close inside the try was
                    // never reached.
                    if (eezPoints != null) {
                        try {
                            eezPoints.close();
                        } catch (IOException e) {
                            Logger.errorWithStackTrace(LOCATION_TAG, e.getMessage(), e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the region checks first, then stores the point, prunes old rows, broadcasts and stops
     * the service; every path that obtains a position ends here.
     */
    private void reportLocation(double lat, double lon, String provider) {
        Logger.info(LOCATION_TAG, "Vessel LAT/LONG = "+ lat + "/" + lon + " PROVIDER = " + provider);

        // Save in database
        ContentResolver contentResolver = getContentResolver();

        // CHECK IF POINT IS IN A REGION
        if (regionNames != null && regionNames.size() > 0) {
            checkRegions(lat, lon);
        }

        // Coordinates are stored as strings, together with the capture time in milliseconds and
        // the provider name, such as gps, network or vms.
        VesselLocation vesselLocation = new VesselLocation(System.currentTimeMillis(), String.valueOf(lat), String.valueOf(lon), provider);
        contentResolver.insert(VesselLocation.getContentUri(), vesselLocation.toContentValues());
        try {
            // Remove old locations after new record is added.
            int deletedCount = contentResolver.delete(VesselLocation.getContentUri(),
                    "location_timestamp < ?",
                    new String[]{String.valueOf(System.currentTimeMillis() - MAX_LOCATION_AGE_MS)});
            // With MAX_LOCATION_AGE_MS at 864,000,000 ms (ten days), a report at time T deletes
            // rows stamped before T minus that amount; a database that cannot be opened is logged,
            // and the run continues to the broadcast.
            Log.i(LOCATION_TAG, "number of old locations deleted is " + deletedCount);
        } catch (SQLiteCantOpenDatabaseException e) {
            Logger.errorWithStackTrace(LOCATION_TAG, e.getMessage(), e);
            if (getResources().getBoolean(R.bool.crashLogging)) {
                if (Fabric.isInitialized()) {
                    Crashlytics.logException(e);
                }
            }
        }

        // Notify listeners of new location
        Intent intent = new Intent();

        // Receivers registered for this action learn that a new row exists; the intent itself
        // carries no coordinates.
        intent.setAction("com.belvaren.demo.action.location_update");
        sendBroadcast(intent);

        // One report ends the service; the next position needs a new start command, such as the
        // one LocationScheduledReceiver sends on each alarm.
        releaseAndStop();

    }

    /**
     * Disconnects and releases the CmClient before stopSelf, including on paths where binding
     * never succeeded.
     */
    private void releaseAndStop() {
        if (cmClient != null) {
            cmClient.disconnect();
            cmClient.release();
        }
        stopSelf();
    }

    @Override
    public void onReady() {
        Log.d(LOCATION_TAG, "In cmConnected()");
        // If the request cannot be sent, fall back now; otherwise the answer arrives in
        // onLocationReport.
        if (!cmClient.requestMarlinWeather()) {
            // Just obtain location from GPS if cannot obtain location from TST
            Log.d(LOCATION_TAG, "Could not request TST location");
            requestLastKnownLocation();

        } else {
            Log.d(LOCATION_TAG, "Could request TST location");
        }
    }

    @Override
    public void onCmDisconnected() {
        Logger.debug(LOCATION_TAG, "cm disconnected");
    }

    /**
     * This and the other empty callbacks are required by CmCallback or LocationListener and take
     * no action in this service.
     */
    @Override
    public void onDeviceConnected(int status, BluetoothDevice device) {

    }

    @Override
    public void onServiceStatus(int signal, int bar) {

    }

    @Override
    public void onOperatingStatus(int state, int extra, BluetoothDevice device) {

    }

    @Override
    public void onLocationReport(boolean automatic, String lat, String lon, int date, float windSpeed, Date time, int windDirection, boolean atPortEntry) {

        Log.d(LOCATION_TAG, "in thoriumLocationReport()");
        if (lat != null && lon != null) {
            Log.d(LOCATION_TAG, "Lat and lon not null");
            // A leading plus sign is stripped before parsing, so "+12.5" becomes 12.5, while
            // negative values keep their minus sign.
            String latitude = lat.startsWith("+") ? lat.substring(1) : lat;
            String longitude = lon.startsWith("+") ? lon.substring(1) : lon;
            double lt = Double.parseDouble(latitude);
            double ln = Double.parseDouble(longitude);
            // Positions from the client are tagged with provider vms, which is what reportLocation
            // logs and stores.
            String provider = "vms";
            reportLocation(lt, ln, provider);
        } else {
            Log.d(LOCATION_TAG, "lat or lon is null");
            requestLastKnownLocation();
        }
    }

    @Override
    public void onWeatherForecastReceived(long date, String fileName) {

    }

    @Override
    public void onTransferActivity(int status) {

    }

    @Override
    public void onMarlinWeatherReceived(int bytesSent) {

    }

    @Override
    public void onUpdateFileReceived(String thoriumMessage) {

    }

    @Override
    public void onMailboxCheckStatus(IrdSvcReturnCode irdSvcReturnCode) {

    }

    @Override
    public void onRepeatedPdrSetupStatus(IrdSvcReturnCode irdSvcReturnCode) {

    }

    @Override
    public void onRepeatedPdrStatus(boolean bluetoothEnabled, int bluetoothState) {

    }

    @Override
    public void onRequestUpdated(long date, long max, int progress, int curChunk, String fileName, int direction) {

    }

    @Override
    public void onMessage(int error, String message) {
        // Any error message from the client triggers the last-known-location fallback, whatever
        // its code.
        Log.d(LOCATION_TAG, "Thoruim error");
        // Fall back to saved location.
        requestLastKnownLocation();
    }

    @Override
    public void onResponse(EmailMessage emailMessage) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Reports each non-null fix this listener receives, which stops the service like any other
        // report.
        Logger.debug(LOCATION_TAG, "onLocationChanged");
        if (location != null)
            reportLocation(location.getLatitude(), location.getLongitude(), location.getProvider());
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }
}
