/*
 * Drives the home screen: it fills a header with position, speed, course, signal and connection
 * state, and lays out module buttons that open the email, weather, forms and map screens. Position
 * comes from the communication service through the CmCallback methods such as onLocationReport and
 * onOperatingStatus, or from the device GPS through locationListener when the service has no fix.
 * Both paths write the same text views and end in saveCachedValues, whose values loadCachedValues
 * shows again for up to five minutes. Files waiting in the update directory are handled here:
 * forms by FormsUpdateTask, contact and whitelist files by their own tasks, and config files by
 * refreshFormsIcons, which also puts alert icons on the buttons. loadFormConfig reads
 * formconfig.properties to decide which modules show and then rebuilds the button rows. View
 * changes made from the callbacks go through runOnUiThread, and the status fields those callbacks
 * write are volatile.
 */
package com.belvaren.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;

import com.actionbarsherlock.view.MenuItem;
import com.obvavik.utils.Logger;
import com.obvavik.utils.NetworkUtils;
import com.belvaren.AppConstants;
import com.belvaren.ConfigPropertyReader;
import com.belvaren.LocationScheduledReceiver;
import com.belvaren.cm.callback.CmCallback;
import com.belvaren.cm.callback.CmClient;
import com.belvaren.cm.command.message.EmailMessage;
import com.belvaren.cm.command.message.RegistrationInfo;
import com.belvaren.cm.database.ContentGateway;
import com.belvaren.data.contact.Contact;
import com.belvaren.data.contact.FormSubmission;
import com.belvaren.data.util.ContactDbUtil;
import com.belvaren.data.util.SubmissionStore;
import com.belvaren.demo.R;
import com.belvaren.map.zone2.ZoneFileLoader;
import com.belvaren.ui.fragment.RefreshMailDialogFragment;
import com.belvaren.ui.widget.StyleableButton;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.util.AssetCopyTask;
import com.belvaren.util.DeviceInfoUtil;
import com.belvaren.util.DisplayUtils;
import com.belvaren.util.EmailWhitelistUtils;
import com.belvaren.util.KioskUtils;
import com.belvaren.util.SampleData;

import fr.mellaren.thorium.beacon.BeaconType;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import net.grandcentrix.tray.core.TrayItem;

import org.apache.commons.lang3.StringUtils;
import org.raltalor.collect.android.Collect;
import org.raltalor.collect.android.provider.FormsProviderAPI;
import org.raltalor.collect.android.provider.InstanceProviderAPI;

/**
 * Home screen: a header with the GPS / network status of the device or of the
 * CLSA device, and the main menu of module buttons (email, weather, forms, maps...).
 */
public class HomeActivity extends WeatherBaseActivity implements View.OnClickListener, CmCallback, RefreshMailDialogFragment.RefreshMailListener {

    private static final String TAG = "HomeActivity";
    /**
     * Five minutes in milliseconds (5 × 60 × 1000); loadCachedValues shows the stored header
     * values only when they are younger than this.
     */
    private static final long CACHE_VALIDITY_MS = 300000L;
    /**
     * Preference key for the wall-clock time of the last saveCachedValues call, which
     * loadCachedValues reads back to judge how old the cache is.
     */
    private static final String LAST_UPDATE_KEY = "last_update_date";
    /**
     * Era and zone are part of the pattern and the locale is fixed, so text written in
     * onLocationReport parses back in readLastDateCheck whatever the device locale.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd G 'at' HH:mm:ss z", Locale.ENGLISH);

    /**
     * Last computed speed; its label is what the speed view shows, and its numeric value, rounded,
     * is what saveCachedValues stores under txt_sog.
     */
    private DisplayUtils.SpeedValue speedInfo;
    private StyleableTextView gpsDateText;
    private StyleableTextView gpsTimeText;
    private StyleableTextView latText;
    private StyleableTextView longText;
    private StyleableTextView sogText;
    private StyleableTextView cogText;
    private StyleableTextView gpsStatusText;
    private StyleableTextView connectedText;
    private StyleableButton emailButton;
    private StyleableButton weatherButton;
    private StyleableButton formsButton;
    private StyleableButton marlinWeatherButton;
    private StyleableButton mapsButton;
    private LinearLayout modulesLayout;
    private ImageView strengthIcon;
    private ImageView internetIcon;
    private ImageView gpsIcon;
    private ImageView dataIcon;
    private View internetSubview;
    private ImageView logoView;

    private TextView dateWarningText;
    private RelativeLayout dateWarningContainer;

    /**
     * Read once when the class loads; in demo mode fixed sample position, speed, course and ID
     * values are shown where real data is missing.
     */
    private static boolean demoMode = SampleData.isDemoBuild();
    /**
     * Computed from two string literals when the class loads; it gates the module visibility rules
     * in loadFormConfig, the upgrade checks in checkAppVersion and the first-launch hiding in
     * onCreate.
     */
    private static boolean marlinBuild = "thorium".contains("marlin");
    /**
     * Set only when the NE layout is inflated; code that touches these views checks switchNE for
     * null first.
     */
    private ToggleButton toggleNE;
    private Switch switchNE;
    /**
     * Connection to the communication service: created in onCreate, bound in onResume,
     * disconnected in onPause, and released and set to null in onDestroy, which is why several
     * callers check it for null.
     */
    private CmClient cmClient;
    /**
     * Static, so the ID from the last report stays readable from other classes after this activity
     * is gone; only applyReport writes it.
     */
    public static Long tid;
    /**
     * Last state from onOperatingStatus; 0 and 1 are the two states updateThoriumStatusUi draws,
     * and updateGpsState stops trusting service coordinates while it is 1. Volatile because
     * callbacks write it and runnables on the UI thread read it.
     */
    private volatile int thoriumStatus;
    /**
     * Signal level from the last report, or -1 when that report had no fix; updateThoriumStatusUi
     * maps -1 to 5 onto bar icons.
     */
    private volatile int thoriumRssi;
    /**
     * ID handed to applyReport with every report; set from onServiceStatus and from
     * onOperatingStatus when it reports state 0 with a positive ID.
     */
    private int thoriumId = 0;
    /**
     * Forms import in progress, or null; startFormsTask and cancelFormsTask cancel it before
     * dropping the reference.
     */
    private FormsUpdateTask formsTask;
    private DialogFragment progressFragment;
    /**
     * The normal top icons are captured from the buttons the first time onStart runs, and the
     * alert icons are rebuilt in onStart with matching bounds; the callbacks swap each button
     * between its pair.
     */
    private Drawable emailIcon;
    private Drawable weatherIcon;
    private Drawable marlinWeatherIcon;
    private Drawable formsIcon;
    private Drawable mapsIcon;
    private Drawable emailAlertIcon;
    private Drawable weatherAlertIcon;
    private Drawable marlinWeatherAlertIcon;
    private Drawable formsAlertIcon;
    private Drawable mapsAlertIcon;
    /**
     * Bits from onTransferActivity telling updateMessageAnimation which arrows to animate; both
     * are cleared when the service reports state 1.
     */
    private volatile boolean incomingMessage = false;
    private volatile boolean outgoingMessage = false;
    /**
     * Loaded once in onCreate; isLocationCheckEnabled and the interval code in onStart and
     * onResume read it, while loadFormConfig rereads the file on its own for the button rules.
     */
    private Properties formConfig;
    /**
     * Main preference file; several callbacks reassign it from the application context, always to
     * the same file name and mode.
     */
    SharedPreferences prefs;
    /**
     * Tray store for the NE debug switch, the region flag, the trip state and the trip.NE keys.
     */
    private net.grandcentrix.tray.AppPreferences trayPrefs;
    private ZoneFileLoader mapZoneTask;
    /**
     * Coordinate format used by updateLatLon; defaults to 2 when unset and is reread before each
     * position update, so a format chosen in settings applies from the next fix on.
     */
    int locationPref;
    private LocationManager locationManager;
    /**
     * True until the first dated report in this activity instance, which always runs the date
     * check; later reports run it only once the stored check is more than an hour old.
     */
    private boolean dateCheckPending = true;
    /**
     * Main-thread handler for the repeating internet check and the delayed refresh after each
     * report; onDestroy removes all its pending runnables.
     */
    private Handler handler = new Handler();

    /**
     * Device GPS listener, registered by updateGpsState and requestGpsUpdates and removed when the
     * service delivers a fix, when service coordinates are used, or when the activity pauses.
     */
    private final LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(final Location location) {
            // A fix without a timestamp counts as no data; the header then shows placeholders, or
            // the demo values in demo mode.
            if (location.getTime() > 0L) {
                Logger.debug(TAG, "New GPS location " + location.getLatitude() + " " + location.getLongitude());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The preference file and coordinate format are reloaded so a format
                        // chosen in settings applies to this fix.
                        prefs = getApplicationContext().getSharedPreferences(
                                "shared_preferences",
                                AppConstants.SDK_FLAGS);
                        locationPref = prefs.getInt("settings_location_user_preference", 2);
                        updateLatLon(location.getLatitude() + "", location.getLongitude() + "");
                        Date date = new Date(location.getTime());
                        String dateStr = DisplayUtils.formatDateWithOptions(getApplicationContext(), date, true, true);
                        // Below, a speed of 5 m/s becomes 5 × 1.94384 ≈ 9.72, rounded to 10 knots,
                        // before getSpeedWithUnit builds the label in the user's unit.
                        String timeStr = DisplayUtils.formatTime(date, true);
                        // m/s to knots
                        speedInfo = DisplayUtils.getSpeedWithUnit(getApplicationContext(), Math.round(location.getSpeed() * 1.94384F));
                        String sog = speedInfo.label;
                        String bearing = DisplayUtils.formatBearing(location);
                        gpsDateText.setText(dateStr);
                        gpsTimeText.setText(timeStr);
                        sogText.setText(sog);
                        cogText.setText(bearing);

                        // The icon and status text mark the header as fed by the device GPS, while
                        // applyReport marks it as fed by the satellite service.
                        gpsIcon.setImageResource(R.drawable.icn_gps_active);
                        gpsStatusText.setText(HomeActivity.this.getString(R.string.text_home_gpsdevice));
                        // Caches what is now on screen, so a resume within five minutes shows it
                        // again.
                        saveCachedValues();
                    }
                });
            } else {
                showNoGpsData();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public void onBackPressed() {
        // Back is passed on only when the isNonRegulatoryVersion resource is true; otherwise the
        // press is consumed and the home screen stays open.
        if (getResources().getBoolean(R.bool.isNonRegulatoryVersion)) {
            super.onBackPressed();
        }
    }

    /**
     * Check to see if our app version has changed, and kickoff an
     * asynchronous copy of update files, if so.
     */
    private void checkAppVersion(SharedPreferences prefs) {

        try {
            // Get the version code
            final PackageManager pm = getPackageManager();
            final PackageInfo packageInfo;

            // Flags 0 ask for no extra package data; only versionCode is read.
            packageInfo = pm.getPackageInfo(getPackageName(), 0);

            int thisVersion = packageInfo.versionCode;
            // -1 means no version was ever stored; 0 is handled below as a first run.
            int prevVersion = prefs.getInt("SHARED_PREF_VERSION", -1);

            // The new version is saved before any copy starts, so a later launch with the same
            // version goes to the final branch even if the copy task fails.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("SHARED_PREF_VERSION", thisVersion);
            editor.commit();

            // A stored 0 is treated as a first run: demo builds get sample registration data, then
            // assets are copied with the false flag.
            if (prevVersion == 0) {
                Logger.debug(TAG, "First run, call form processing service");
                if (demoMode) {
                    writeDemoRegistration();
                }
                final AssetCopyTask assetCopyTask = new AssetCopyTask(formsButton, false);
                assetCopyTask.execute();
            } else if (prevVersion < thisVersion) {
                Logger.debug(TAG, "New app, updating: " + prevVersion + " to " + thisVersion);
                if (demoMode) {
                    if (prevVersion == -1) {
                        writeDemoRegistration();
                    }
                    final AssetCopyTask assetCopyTask = new AssetCopyTask(formsButton, false);
                    assetCopyTask.execute();
                } else if (("release".equals("debug") && prevVersion == -1)
                        || (marlinBuild && "release".equals("release") && prevVersion < 265)) {
                    final AssetCopyTask assetCopyTask = new AssetCopyTask(formsButton, false);
                    assetCopyTask.execute();
                } else {
                    final AssetCopyTask assetCopyTask = new AssetCopyTask(formsButton, true);
                    assetCopyTask.execute();
                }
            } else {
                // Same version: nothing is copied, so the forms button is enabled here directly.
                Logger.debug(TAG, "Same app version: " + thisVersion);
                formsButton.setEnabled(true);
            }


        } catch (PackageManager.NameNotFoundException e) {
            // Without a version code no copy is started, and the forms button is enabled as in the
            // same-version case.
            Logger.errorWithStackTrace(TAG, "Unable to get app version! ", e);
            formsButton.setEnabled(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A zero speed is set first so saveCachedValues can run before any fix arrives.
        speedInfo = new DisplayUtils.SpeedValue(0f, "0");
        trayPrefs = new net.grandcentrix.tray.AppPreferences(getApplicationContext());
        // Both operands are literals, so the layout is fixed for the build: new_home, or
        // new_home_ne with the debug switch and region toggle wired below.
        if (!"Demo".contains("NE")) {
            setContentView(R.layout.new_home);
        } else {
            setContentView(R.layout.new_home_ne);
            toggleNE = (ToggleButton) findViewById(R.id.toggleNE);
            switchNE = (Switch) findViewById(R.id.switchNE);
            // The region toggle starts hidden; checking the switch reveals it.
            toggleNE.setVisibility(View.GONE);

            Logger.debug("Property", "onCreate2" + (trayPrefs != null ? trayPrefs.getString("app.monkfishOption", "boum") : "null"));
            Logger.debug("Property", "onCreate3" + (trayPrefs != null ? trayPrefs.getString("app.monkfishOption", "boum") : "null"));
            // Checking the switch shows the region toggle and stores NE_DEBUG as true; unchecking
            // hides it and stores false.
            switchNE.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {

                    prefs.edit();
                    if (isChecked) {
                        toggleNE.setVisibility(View.VISIBLE);
                        trayPrefs.put("NE_DEBUG", true);
                    } else {
                        toggleNE.setVisibility(View.GONE);
                        trayPrefs.put("NE_DEBUG", false);
                    }
                }
            });
            // The toggle drives a trip state kept under SHARED_PREF_KEY_TRIP_PREFIXNE: entering
            // the region turns TRIP_NOT_STARTED or TRIP_ENDED into TRIP_STARTED, and leaving it
            // while TRIP_STARTED deletes every tray key starting with trip.NE and sets TRIP_ENDED.
            // Leaving from any other state only clears the two region flags.
            toggleNE.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                    String trip_string;
                    trip_string = trayPrefs.getString("SHARED_PREF_KEY_TRIP_PREFIXNE", "TRIP_NOT_STARTED");

                    if (isChecked) {
                        trayPrefs.put("SHARED_PREF_KEY_REGION_PREFIXNE", true);
                        trayPrefs.put("InRegion", true);
                        if (trip_string.equals("TRIP_NOT_STARTED")) {
                            trip_string = "TRIP_STARTED";
                        } else if (trip_string.equals("TRIP_ENDED")) {
                            trip_string = "TRIP_STARTED";
                        }
                    } else {
                        trayPrefs.put("SHARED_PREF_KEY_REGION_PREFIXNE", false);
                        trayPrefs.put("InRegion", false);
                        if (trip_string.equals("TRIP_STARTED")) {
                            // Every stored key is listed and each one with the trip.NE prefix is
                            // removed, whatever its value.
                            for (TrayItem prop : trayPrefs.getAll()) {
                                if (prop != null && prop.key() != null && prop.key().startsWith("trip.NE")) {
                                    Log.d(TAG, "Property " + prop.key() + " deleted");
                                    trayPrefs.remove(prop.key());
                                }
                            }
                            trip_string = "TRIP_ENDED";
                        }
                    }
                    // The trip state is written back even when it did not change.
                    trayPrefs.put("SHARED_PREF_KEY_TRIP_PREFIXNE", trip_string);
                }
            });

        }
        // Each module button sends its clicks to onClick, which dispatches on the view ID.
        modulesLayout = (LinearLayout) findViewById(R.id.modules_layout);
        emailButton = (StyleableButton) findViewById(R.id.btn_home_email);
        emailButton.setOnClickListener(this);
        weatherButton = (StyleableButton) findViewById(R.id.btn_home_weather);
        weatherButton.setOnClickListener(this);
        formsButton = (StyleableButton) findViewById(R.id.btn_home_forms);
        formsButton.setOnClickListener(this);
        marlinWeatherButton = (StyleableButton) findViewById(R.id.btn_home_marlinweather);
        marlinWeatherButton.setOnClickListener(this);
        mapsButton = (StyleableButton) findViewById(R.id.btn_home_maps);
        mapsButton.setOnClickListener(this);

        strengthIcon = (ImageView) findViewById(R.id.img_home_thoriumSignalStrength);
        TextView signalText = (TextView) findViewById(R.id.txt_home_subheader_thoriumSignalStrength);
        // On ix devices the signal icon and its text do nothing when tapped; elsewhere the icon
        // opens communication settings.
        if (DeviceInfoUtil.isIxDevice()) {
            strengthIcon.setClickable(false);
            signalText.setClickable(false);
        } else {
            strengthIcon.setOnClickListener(this);
        }
        gpsIcon = (ImageView) findViewById(R.id.img_home_thoriumSignalGPS);
        gpsIcon.setOnClickListener(this);
        internetIcon = (ImageView) findViewById(R.id.img_home_thoriumSignalInternet);
        internetIcon.setOnClickListener(this);
        dataIcon = (ImageView) findViewById(R.id.img_home_thoriumSignalData);
        dataIcon.setOnClickListener(this);

        gpsStatusText = (StyleableTextView) findViewById(R.id.txt2_home_thoriumSignalGPS);
        gpsDateText = (StyleableTextView) findViewById(R.id.txt_home_gpsDate);
        gpsTimeText = (StyleableTextView) findViewById(R.id.txt_home_gpsTime);
        latText = (StyleableTextView) findViewById(R.id.txt_home_lat);
        longText = (StyleableTextView) findViewById(R.id.txt_home_long);
        sogText = (StyleableTextView) findViewById(R.id.txt_home_sog);
        cogText = (StyleableTextView) findViewById(R.id.txt_home_cog);
        connectedText = (StyleableTextView) findViewById(R.id.txt_home_connected);
        internetSubview = findViewById(R.id.txt2_home_internet_subview);
        // ix devices label the connection row with the iridium network string, and thorium builds
        // also get their own bar title; the null check allows layouts without that row.
        if (DeviceInfoUtil.isIxDevice()) {
            if (DeviceInfoUtil.isThoriumBuild()) {
                getSupportActionBar().setTitle(R.string.title_activity_home_thoriumX);
            }
            TextView txtCurrentConnexion = (TextView) findViewById(R.id.txt_home_subheader_connected);
            if (txtCurrentConnexion != null) {
                txtCurrentConnexion.setText(R.string.iridium_network);
            }
        }
        dateWarningText = (TextView) findViewById(R.id.text_dateTime_warning);
        dateWarningContainer = (RelativeLayout) findViewById(R.id.container_dateTime_warning);
        // The action link opens date settings through onClick; dismiss only hides the banner until
        // the next date check shows it again.
        findViewById(R.id.text_action_dateTime_warning).setOnClickListener(this);
        findViewById(R.id.text_action_dateTime_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDateWarning();
            }
        });
        // The date banner starts hidden; onLocationReport decides when it appears.
        hideDateWarning();

        logoView = (ImageView) findViewById(R.id.logoView);

        prefs = getApplicationContext().getSharedPreferences(
                "shared_preferences",
                AppConstants.SDK_FLAGS);
        // Must run after formsButton is found, since the copy task and the enable calls use that
        // button.
        checkAppVersion(prefs);

        SubmissionStore.cleanUpSubmissions(this);

        // -19 marks the old key as absent or already moved. Example: a stored 1 is copied to
        // settings_location_user_preference and the old key is reset to -19, so the move happens
        // once.
        int location_prefs = prefs.getInt("settings_user_preference", -19);
        if (location_prefs != -19) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("settings_location_user_preference", location_prefs);
            editor.putInt("settings_user_preference", -19);
            editor.commit();
        }

        locationPref = prefs.getInt("settings_location_user_preference", 2);
        // prefs must already be set, since loadCachedValues reads the cache from it.
        loadCachedValues();
        Logger.debug(TAG, "Thorium Id in Home Activity is  " + prefs.getString("SHARED_PREF_KEY_REGISTRATION_THORIUMID", ""));
        // This activity serves as both the context and the CmCallback that receives every service
        // event handled below.
        cmClient = new CmClient(this, 16, this);
        // Loaded once here; isLocationCheckEnabled and the interval code in onStart and onResume
        // rely on it being set.
        formConfig = new ConfigPropertyReader(this).loadFromFile("formconfig.properties");
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // For this case every module button and the internet row are hidden and disabled.
        if (marlinBuild && "release".contains("release") && prefs.getInt("SHARED_PREF_VERSION", 0) == 0 && !SampleData.isDemoBuild()) {
            Logger.debug(TAG, "Marlin Pro first launch, all modules disabled");
            emailButton.setEnabled(false);
            emailButton.setVisibility(View.GONE);
            formsButton.setEnabled(false);
            formsButton.setVisibility(View.GONE);
            weatherButton.setEnabled(false);
            weatherButton.setVisibility(View.GONE);
            marlinWeatherButton.setEnabled(false);
            marlinWeatherButton.setVisibility(View.GONE);
            mapsButton.setEnabled(false);
            mapsButton.setVisibility(View.GONE);
            internetIcon.setVisibility(View.GONE);
            internetSubview.setVisibility(View.GONE);
            findViewById(R.id.txt_home_subheader_thoriumSignalInternet).setVisibility(View.GONE);
        }
        // Applies formconfig.properties to the buttons, starts the 30-second internet check and
        // shows placeholders until a position arrives.
        loadFormConfig();
        updateInternetStatus();
        showNoGpsData();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Outside demo mode the cache shows the last values if they are fresh; in demo mode the
        // current date and time are shown with cached or sample speed, course and position, and
        // cached again.
        if (!demoMode) {
            loadCachedValues();
        } else {
            Date date = new Date();
            updateDisplayValues(
                    DisplayUtils.formatDateWithOptions(HomeActivity.this, date, false, true),
                    DisplayUtils.formatTime(date, false),
                    prefs.getString("txt_sog", "0"),
                    prefs.getString("txt_cog", "228 (SW)"),
                    prefs.getString("txt_lat", "14.6042 N"),
                    prefs.getString("txt_long", "120.9822 E")
            );
            saveCachedValues();
        }

        // When already bound, the transfer status, PDR setup, service status, mailbox and log
        // requests go out at once; onReady sends the same set.
        if (!cmClient.isConnectedToService()) {
            cmClient.bindService();
        } else {
            cmClient.requestTransferStatus();
            cmClient.requestRepeatedPdrSetup();
            cmClient.requestCmStatus();
            cmClient.requestMailboxCheck();
            cmClient.requestCommLogInfo();
        }
        // Each call to updateInternetStatus starts its own repeating 30-second check.
        updateInternetStatus();
        // Picks the service, device GPS or disabled state for the GPS icon.
        updateGpsState();
        updateMessageAnimation();
        prefs = getApplicationContext().getSharedPreferences(
                "shared_preferences",
                AppConstants.SDK_FLAGS);

        // The stored weather alert flag decides which icon the marlin weather button shows on each
        // resume.
        if (prefs.getBoolean("SHARED_PREF_KEY_WEATHER_ALERT", false)) {
            marlinWeatherButton.setCompoundDrawables(null, marlinWeatherAlertIcon, null, null);
            marlinWeatherButton.invalidate();
        } else {
            marlinWeatherButton.setCompoundDrawables(null, marlinWeatherIcon, null, null);
            marlinWeatherButton.invalidate();
        }

        // Demo builds show a fixed ID; others show the stored one, which onOperatingStatus writes.
        if (!SampleData.isDemoBuild()) {
            ((StyleableTextView) findViewById(R.id.txt_home_tid)).setText(prefs.getString("SHARED_PREF_KEY_REGISTRATION_THORIUMID", ""));
        } else {
            ((StyleableTextView) findViewById(R.id.txt_home_tid)).setText("502015");
        }

        loadFormConfig();
        SubmissionStore.cleanUpSubmissions(this);

        // The schedule is redone only when the configured interval differs from the one onStart
        // saved under LocationCheck; a missing or non-numeric interval ends in the caught
        // NumberFormatException and leaves the schedule as it is.
        if (isLocationCheckEnabled()) {
            long locationCheck = prefs.getLong("LocationCheck", -1);
            try {
                long newCheck = Long.parseLong(formConfig.getProperty("LocationCheckInterval"));
                if (newCheck != locationCheck) {
                    Logger.debug(TAG, "Location interval updated from " + locationCheck + " to " + newCheck);
                    LocationScheduledReceiver.schedule(this, newCheck, true);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only for a value Boolean.parseBoolean reads as true, that is "true" in any case; a
     * missing or other value turns the location check off.
     */
    private boolean isLocationCheckEnabled() {
        String locationCheck = formConfig.getProperty("LocationCheck");
        return locationCheck != null && Boolean.parseBoolean(locationCheck);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The normal top drawables (index 1 of left, top, right, bottom) are captured only on the
        // first start, so later starts do not take an alert icon left on a button for the normal
        // one.
        if (emailIcon == null) {
            emailIcon = emailButton.getCompoundDrawables()[1];
        }
        // setCompoundDrawables draws with each drawable's current bounds, so every alert icon
        // takes the bounds of the icon it replaces.
        emailAlertIcon = getResources().getDrawable(R.drawable.clsa_btn_home_newemail);
        emailAlertIcon.setBounds(emailIcon.getBounds());
        if (weatherIcon == null) {
            weatherIcon = weatherButton.getCompoundDrawables()[1];
        }
        weatherAlertIcon = getResources().getDrawable(R.drawable.clsa_btn_home_newweather);
        weatherAlertIcon.setBounds(weatherIcon.getBounds());
        if (marlinWeatherIcon == null) {
            marlinWeatherIcon = marlinWeatherButton.getCompoundDrawables()[1];
        }
        marlinWeatherAlertIcon = getResources().getDrawable(R.drawable.clsa_btn_home_marlinweather);
        marlinWeatherAlertIcon.setBounds(marlinWeatherIcon.getBounds());
        if (formsIcon == null) {
            formsIcon = formsButton.getCompoundDrawables()[1];
        }
        formsAlertIcon = getResources().getDrawable(R.drawable.clsa_btn_home_newforms);
        formsAlertIcon.setBounds(formsIcon.getBounds());
        // Both maps icons take their bounds from the forms icon, not from their own.
        if (mapsIcon == null) {
            mapsIcon = mapsButton.getCompoundDrawables()[1];
            mapsIcon.setBounds(formsIcon.getBounds());
        }
        mapsAlertIcon = getResources().getDrawable(R.drawable.clsa_btn_home_new_mapzones);
        mapsAlertIcon.setBounds(formsIcon.getBounds());
        // All buttons are reset to their normal icons, then refreshFormsIcons flags forms, maps
        // and weather again from what the update directory holds.
        emailButton.setCompoundDrawables(null, emailIcon, null, null);
        weatherButton.setCompoundDrawables(null, weatherIcon, null, null);
        formsButton.setCompoundDrawables(null, formsIcon, null, null);
        mapsButton.setCompoundDrawables(null, mapsIcon, null, null);
        marlinWeatherButton.setCompoundDrawables(null, marlinWeatherIcon, null, null);
        refreshFormsIcons();

        prefs = getApplicationContext().getSharedPreferences(
                "shared_preferences",
                AppConstants.SDK_FLAGS);
        // Restores the NE switch and region toggle from tray preferences; onPause saves them.
        if (switchNE != null) {
            switchNE.setChecked(trayPrefs.getBoolean("NE_DEBUG", false));
            if (toggleNE != null) {
                toggleNE.setChecked(trayPrefs.getBoolean("SHARED_PREF_KEY_REGION_PREFIXNE", false));
            }
        }
        // Schedules the location check on every start with the configured interval and stores that
        // interval under LocationCheck, which onResume compares against.
        if (isLocationCheckEnabled()) {
            // Used when LocationCheckInterval is missing or not a number.
            long delay = AppConstants.LOCATION_ALARM_INTERVAL_MS;
            String delayStr = formConfig.getProperty("LocationCheckInterval");
            if (delayStr != null) {
                try {
                    delay = Long.parseLong(delayStr);
                } catch (NumberFormatException e) {
                    // keep default value
                }
            }
            LocationScheduledReceiver.schedule(this, delay, false);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("LocationCheck", delay);
            editor.commit();
            Logger.debug(TAG, "LocationCheck every " + prefs.getLong("LocationCheck", -1) + " ms");
        }
    }

    /**
     * Asks the service for a fresh location; does nothing before onCreate or after onDestroy,
     * while cmClient is null.
     */
    public void onCancelFilters() {
        if (cmClient != null) {
            cmClient.requestLocation();
        }
    }

    @Override
    protected void onPause() {
        // The service link is dropped and device GPS stopped while the screen is hidden; onResume
        // binds again and updateGpsState registers again.
        if (cmClient.isConnectedToService()) {
            cmClient.disconnect();
        }
        locationManager.removeUpdates(locationListener);
        if (switchNE != null) {
            trayPrefs.put("NE_DEBUG", switchNE.isChecked());
            trayPrefs.put("SHARED_PREF_KEY_REGION_PREFIXNE", toggleNE.isChecked());
        }
        super.onPause();
    }

    /**
     * Releases the client and clears every pending handler runnable, which ends the internet check
     * cycles and the delayed refreshes.
     */
    @Override
    public void onDestroy() {
        if (cmClient != null) {
            cmClient.release();
            cmClient = null;
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        getSupportMenuInflater().inflate(R.menu.activity_home, menu);
        // The refresh-email item only shows on ix devices.
        if (!DeviceInfoUtil.isIxDevice()) {
            menu.findItem(R.id.menuItem_refresh_email).setVisible(false);
        }

        // The counter item's visibility comes from a separate preference file, read each time the
        // menu is built.
        SharedPreferences sharedPreferences = getSharedPreferences(
                "counter_shared_preferences",
                Context.MODE_PRIVATE);
        menu.findItem(R.id.menu_counter).setVisible(sharedPreferences
                .getBoolean("settings_counter_user_preference", false));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;

        switch (item.getItemId()) {
            case R.id.menuItem_home_settings:
                Intent intent = new Intent(HomeActivity.this, SettingsActivity.class);
                // A waiting whitelist file is imported in the background while settings open.
                if (hasWhitelistUpdateFile()) {
                    WhitelistUpdateTask updateTask = new WhitelistUpdateTask(this, prefs);
                    updateTask.execute();
                }
                // The current GPS status text is passed along under a key taken from a string
                // resource.
                intent.putExtra(getString(R.string.text_home_signalgps), gpsStatusText.getText().toString());
                Logger.debug(TAG, "Home Activity setting extra: " + gpsStatusText.getText().toString());
                startActivity(intent);
                processed = true;
                break;
            case R.id.menuItem_refresh_email:
                // With the hide flag set the config request goes out at once; otherwise
                // RefreshMailDialogFragment asks first and onRefreshConfirmed sends it.
                if (prefs.getBoolean("SHARED_PREF_KEY_HIDE_REFRESH_MAIL_DIALOG", false)) {
                    cmClient.requestConfig();
                } else {
                    if (cmClient != null) {
                        DeviceInfoUtil.replaceFragment(getSupportFragmentManager(), RefreshMailDialogFragment.newInstance(), "refresh");
                    }
                }
                processed = true;
                break;
            case R.id.menu_counter:
                Intent counterIntent = new Intent(HomeActivity.this, CounterActivity.class);
                startActivity(counterIntent);
                processed = true;
                break;
            default:
                processed = super.onOptionsItemSelected(item);
                break;
        }

        return processed;
    }

    /**
     * Forwards to onClick, so a view wired to textClick acts like the matching icon or button.
     */
    public void textClick(View view) {
        onClick(view);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            // Waiting contact and whitelist files are imported in the background; EmailActivity
            // opens at once without waiting for them.
            case R.id.btn_home_email:
                if (hasBookUpdateFile()) {
                    AddressBookUpdateTask bookUpdateTask = new AddressBookUpdateTask(this);
                    bookUpdateTask.execute();
                }
                if (hasWhitelistUpdateFile()) {
                    WhitelistUpdateTask updateTask = new WhitelistUpdateTask(this, prefs);
                    updateTask.execute();
                }
                Intent emailIntent = new Intent(this, EmailActivity.class);
                startActivity(emailIntent);
                break;
            case R.id.btn_home_weather:
                Intent weatherIntent = new Intent(this, WeatherActivity.class);
                startActivity(weatherIntent);
                break;
            case R.id.btn_home_marlinweather:
                Intent marlinweatherIntent = new Intent(this, MarlinWeatherActivity.class);
                // With a weather alert pending, the weather screen opens on tab index 3.
                if (prefs.getBoolean("SHARED_PREF_KEY_WEATHER_ALERT", false)) {
                    marlinweatherIntent.putExtra("EXTRA_TAB_TO_SELECT", 3);
                }
                startActivity(marlinweatherIntent);
                break;
            case R.id.btn_home_forms:
                startFormsTask();
                break;
            // Zone files load in the background while the map opens with the current service state
            // and its disclaimer.
            case R.id.btn_home_maps:
                startMapZoneTask();
                Intent mapIntent = new Intent(this, MapActivity.class);
                mapIntent.putExtra("ThoriumStatus", thoriumStatus);
                mapIntent.putExtra("showDisclaimer", true);
                startActivity(mapIntent);
                break;
            case R.id.text_action_dateTime_warning:
                // Date settings open through the kiosk whitelist helper.
                Intent settingIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
                KioskUtils.startActivityWithWhiteList(this, settingIntent);
                break;
            case R.id.img_home_thoriumSignalInternet:
            case R.id.txt_home_subheader_thoriumSignalInternet:
                // In kiosk mode the whitelist is enabled and Wi-Fi settings start with request
                // code 1, which onActivityResult uses to disable it again.
                Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                if (KioskUtils.isKioskModeEnabled(HomeActivity.this)) {
                    KioskUtils.enableWhiteList(this);
                    startActivityForResult(wifiIntent, 1);
                } else {
                    startActivity(wifiIntent);
                }
                break;
            case R.id.img_home_thoriumSignalGPS:
            case R.id.txt_home_thoriumSignalGPS:
                // A toast confirms the tap; if bound, a transfer status request is sent, otherwise
                // binding starts.
                Toast.makeText(HomeActivity.this, R.string.home_gps_refresh_toast, Toast.LENGTH_LONG).show();
                if (cmClient.isConnectedToService()) {
                    Logger.debug(TAG, "Refresh UI");
                    cmClient.requestTransferStatus();
                } else {
                    cmClient.bindService();
                }
                break;
            case R.id.img_home_thoriumSignalStrength:
            case R.id.txt_home_subheader_thoriumSignalStrength:
                Intent commSettingIntent = new Intent(this, CommunicationSettingsActivity.class);
                startActivity(commSettingIntent);
                break;
        }
    }


    private void importEmailContacts() {
        SharedPreferences prefs = getSharedPreferences("ui.EmailComposeActivity", AppConstants.SDK_FLAGS);
        String addresses = prefs.getString("addresses", "");
        if (!TextUtils.isEmpty(addresses)) {
            int openIndex = addresses.indexOf("[");
            int endOpenIndex = addresses.indexOf("]");
            // Both brackets must exist with at least one character between them.
            if (endOpenIndex != -1 && openIndex != -1 && endOpenIndex - openIndex > 1) {
                String allEmails = addresses.substring(openIndex + 1, endOpenIndex).trim();
                String[] emails = allEmails.split(",");
                int contactIdx = 1;
                for (String anEmail : emails) {
                    String email = anEmail.trim();
                    if (Contact.isValidEmail(email)) {
                        Contact contact = new Contact("Contact " + contactIdx, email);
                        contactIdx++;
                        // Addresses already in the database are skipped, so running again adds no
                        // duplicates.
                        if (ContactDbUtil.findByEmail(this, contact.getEmail()) == null) {
                            ContactDbUtil.insertContact(this, contact);
                        }
                    }
                }
            }
            // The stored key is removed whenever it was non-empty, even if nothing was imported,
            // so each stored value is processed once.
            prefs.edit().remove("addresses").apply();
        }
    }

    /**
     * True only when the update directory exists and holds book_update.contacts.
     */
    private boolean hasBookUpdateFile() {
        File fileUpdate = new File(AppConstants.ODK_UPDATE_DIR);
        if (fileUpdate.exists() && fileUpdate.isDirectory()) {
            List<String> files = Arrays.asList(fileUpdate.list());
            if (files.contains("book_update.contacts")) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the update directory exists and holds whitelist_update.contacts.
     */
    private boolean hasWhitelistUpdateFile() {
        File fileUpdate = new File(AppConstants.ODK_UPDATE_DIR);
        if (fileUpdate.exists() && fileUpdate.isDirectory()) {
            List<String> files = Arrays.asList(fileUpdate.list());
            if (files.contains("whitelist_update.contacts")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(TAG, "In onActivityResult: " + requestCode + " " + resultCode);
        // Request code 1 is the Wi-Fi settings screen started in kiosk mode; on return the
        // whitelist is disabled and the date banner hidden.
        if (requestCode == 1) {
            KioskUtils.disableWhiteList(this);
            hideDateWarning();
        }
    }

    /**
     * Any earlier loader is cancelled first, and a new one starts only when the update directory
     * exists.
     */
    private void startMapZoneTask() {
        if (mapZoneTask != null) {
            mapZoneTask.cancel(true);
            mapZoneTask = null;
        }

        File fileUpdate = new File(AppConstants.ODK_UPDATE_DIR);
        if (fileUpdate.exists() && fileUpdate.isDirectory()) {
            mapZoneTask = new ZoneFileLoader();
            mapZoneTask.execute();
        }
    }

    /**
     * When form files are waiting, FormsUpdateTask imports them and opens FormsActivity when done;
     * otherwise the forms screen opens at once. A task cancelled from the progress dialog never
     * reaches onPostExecute, so the forms screen does not open then.
     */
    private void startFormsTask() {
        if (formsTask != null) {
            formsTask.cancel(true);
            formsTask = null;
        }

        File fileUpdate = new File(AppConstants.ODK_UPDATE_DIR);
        if (fileUpdate.exists() && fileUpdate.isDirectory()) {
            if (hasFormFiles()) {
                formsTask = new FormsUpdateTask();
                formsTask.execute(null, null, null);
            }
        }
        if (formsTask == null) {
            Intent formsIntent = new Intent(this, FormsActivity.class);
            startActivity(formsIntent);
        }
    }

    /**
     * One fragment is reused until hideFormsProgress drops it.
     */
    private void showFormsProgress() {
        if (progressFragment == null) {
            progressFragment = new ProgressDialogFragment();
        }
        progressFragment.show(getSupportFragmentManager(), "updateProgress");
    }

    private void hideFormsProgress() {
        if (progressFragment != null) {
            progressFragment.dismiss();
            progressFragment = null;
        }
    }

    /**
     * Called when the progress dialog is cancelled; the task stops at its next cancellation check.
     */
    private void cancelFormsTask() {
        if (formsTask != null) {
            formsTask.cancel(true);
            formsTask = null;
        }
    }

    /**
     * Indeterminate progress for FormsUpdateTask. Cancelling the dialog cancels the task; the cast
     * requires getActivity() to return a HomeActivity.
     */
    public static class ProgressDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setTitle(R.string.update_progress_title);
            return mProgressDialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            ((HomeActivity) getActivity()).cancelFormsTask();
        }
    }

    /**
     * Moves update files into the forms folder and reconciles the forms and instance providers
     * with them, showing the progress dialog while it runs.
     */
    private class FormsUpdateTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            showFormsProgress();
        }


        @Override
        protected Void doInBackground(Void... params) {

            // The file list is taken once; files added during the run wait for the next one.
            File update = new File(AppConstants.ODK_UPDATE_DIR);
            File forms = new File(Collect.FORMS_PATH);
            String[] fileNames = update.list();
            List<File> files = new ArrayList<File>(fileNames.length);

            for (String fileName : fileNames) {
                // Skip the weather CSV files
                if (!fileName.equals("Weather_NOAA_ForecastZones.csv")
                        && !fileName.equals("Weather_NDBC_NWS.csv")) {
                    files.add(new File(update, fileName));
                }
            }


            // Cancellation is checked before the loop and after each file, so a file already
            // started is finished.
            if (!isCancelled()) {
                for (File file : files) {

                    // Zone and zonelist files belong to the map loader and stay in the update
                    // folder.
                    if (file.getName().endsWith(".zone") || file.getName().endsWith("zonelist")) {
                        continue;
                    }
                    File toFile = new File(forms, file.getName());

                    // The form ID comes from the first line after the <instance> line that
                    // contains id=; both matches need a position above 0, so a tag at the very
                    // start of a line is not seen. Example: after "  <instance>", the line "
                    // <data id="survey_v2">" gives survey_v2.
                    String updateFormId = null;
                    FileInputStream fstream = null;
                    try {
                        fstream = new FileInputStream(file);
                        DataInputStream in = new DataInputStream(fstream);
                        String line;
                        boolean instanceFound = false;
                        while ((line = in.readLine()) != null) {
                            // The id test runs before the instance test, so an id on the same line
                            // as <instance> is not taken.
                            if (instanceFound && line.indexOf("id=") > 0) {
                                // Cut after id=" and then at the next quote.
                                updateFormId = line.substring(line.indexOf("id=\"") + "id=\"".length(), line.length());
                                updateFormId = updateFormId.substring(0, updateFormId.indexOf("\""));
                                Logger.debug(TAG, "LT updateFormId 1 " + updateFormId);
                                break;
                            }
                            if (line.indexOf("<instance>") > 0) {
                                instanceFound = true;
                            }
                        }
                        // A read failure before an ID is found leaves updateFormId null, and the
                        // form is then matched by file path.
                        in.close();
                        fstream.close();
                    } catch (Exception e) {
                    } finally {
                        if (fstream != null) {
                            try {
                                fstream.close();
                            } catch (IOException e) {
                            }
                        }
                    }


                    Cursor cursor = null;
                    // Without an ID the form is looked up by the path the file is about to take;
                    // with one, by jrFormId to find where the old copy lives.
                    if (updateFormId == null) {
                        cursor = getContentResolver().query(
                                FormsProviderAPI.FormsColumns.CONTENT_URI,
                                new String[]{"jrFormId"},
                                "formFilePath = ?",
                                new String[]{toFile.getAbsolutePath()},
                                null);
                        Logger.debug(TAG, "LT cursor1, updated form ID null");
                    } else {
                        cursor = getContentResolver().query(
                                FormsProviderAPI.FormsColumns.CONTENT_URI,
                                new String[]{"jrFormId", "formFilePath"},
                                "jrFormId = ?",
                                new String[]{updateFormId},
                                null);
                        Logger.debug(TAG, "LT cursor2, updated form ID not null ");
                    }

                    String oldFilePath = null;

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            String jrFormId = cursor.getString(0);
                            // With an ID only the old path is read, for the soft-delete step
                            // below. Without one, the file replaces a form at the same path, so
                            // all its instances go: queued submissions are cancelled in the
                            // service, their stored submissions deleted, then the instance rows
                            // removed.
                            if (updateFormId != null) {
                                oldFilePath = cursor.getString(cursor.getColumnIndex("formFilePath"));
                                Logger.debug(TAG, "LT oldFilePath " + oldFilePath);
                            } else {
                                Logger.debug(TAG, "LT NO oldFilePath ");
                                Cursor c = getContentResolver().query(
                                        InstanceProviderAPI.InstanceColumns.CONTENT_URI,
                                        new String[]{"_id"},
                                        "jrFormId = ?",
                                        new String[]{jrFormId},
                                        null);

                                if (c != null) {
                                    while (c.moveToNext()) {
                                        long oldInstanceId = c.getLong(0);
                                        if (cmClient != null) {
                                            ArrayList<FormSubmission> submissions = SubmissionStore.getSubmissionsForForm(HomeActivity.this, oldInstanceId);
                                            if (submissions != null && !submissions.isEmpty()) {
                                                for (FormSubmission submission : submissions) {
                                                    // Only submissions in status 0 that carry a service
                                                    // request ID are cancelled.
                                                    if (submission.getStatus() == 0 && submission.getCmRequestId() != null) {
                                                        cmClient.cancelRequest(submission.getCmRequestId());
                                                    }
                                                }
                                            }
                                        }
                                        SubmissionStore.deleteSubmissionsForForm(HomeActivity.this, oldInstanceId);
                                    }
                                    c.close();
                                }
                                getContentResolver().delete(
                                        InstanceProviderAPI.InstanceColumns.CONTENT_URI,
                                        "jrFormId = ?",
                                        new String[]{jrFormId});
                            }

                        } else {
                            Logger.debug(TAG, "LT cursor empty " + cursor.getCount());
                        }
                        cursor.close();
                    } else {
                        Logger.debug(TAG, "LT cursor null ");
                    }

                    // A known old path means the ID matched: soft_delete becomes 1 when the old
                    // copy lives at another path and 0 when the new file takes its place. Example:
                    // old /forms/a.xml and new /forms/b.xml set 1 on every row with that jrFormId.
                    if (oldFilePath != null) {
                        int index = oldFilePath.lastIndexOf("/");
                        // newFormId keeps the leading slash, e.g. /a.xml from /forms/a.xml, and is
                        // only logged.
                        String newFormId = oldFilePath.substring(index);
                        Logger.debug(TAG, "LT newFormId " + newFormId);
                        ContentValues cv = new ContentValues();
                        Logger.debug(TAG, "LT oldFilePath " + oldFilePath + " updateFilePath " + toFile.getAbsolutePath());
                        if (!oldFilePath.equals(toFile.getAbsolutePath())) {
                            cv.put("soft_delete", 1);
                        } else {
                            cv.put("soft_delete", 0);
                        }

                        getContentResolver().update(
                                FormsProviderAPI.FormsColumns.CONTENT_URI,
                                cv,
                                "jrFormId = ?",
                                new String[]{updateFormId});

                    }

                    // Any file at the target is deleted, then the update file is moved there by
                    // rename.
                    toFile.delete();
                    file.renameTo(toFile);

                    // Submission cleanup runs after each file, not once at the end.
                    SubmissionStore.cleanUpSubmissions(HomeActivity.this);
                    if (isCancelled()) {
                        break;
                    }
                }
            }

            return null;
        }

        /**
         * Closes the dialog and opens the forms screen; not reached when the task was cancelled.
         */
        @Override
        protected void onPostExecute(Void result) {
            hideFormsProgress();
            Intent formsIntent = new Intent(HomeActivity.this, FormsActivity.class);
            startActivity(formsIntent);
        }

    }

    /**
     * Imports book_update.contacts into the contact database in the background, then deletes the
     * file.
     */
    private class AddressBookUpdateTask extends AsyncTask<Void, Void, Integer> {

        private final String className = AddressBookUpdateTask.class.getSimpleName();
        private Context context;


        public AddressBookUpdateTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Logger.info(className, "Start processing of file  book_update.contacts");
        }

        @Override
        protected Integer doInBackground(Void... params) {

            String path = AppConstants.ODK_UPDATE_DIR + File.separator + "book_update.contacts";
            // Only contacts whose email is not yet in the database are inserted.
            List<Contact> contacts = parseAddressBook(path);
            for (Contact contact : contacts) {
                if (ContactDbUtil.findByEmail(context, contact.getEmail()) == null) {
                    ContactDbUtil.insertContact(context, contact);
                }
            }

            return null;
        }

        /**
         * Reads the address book update file.
         * @param path is the path to the address book file
         * @return the filtered list of contacts
         */
        private List<Contact> parseAddressBook(String path) {

            List<Contact> contacts = new ArrayList<Contact>();
            BufferedReader bufferedReader = null;

            try {
                bufferedReader = new BufferedReader(new FileReader(path));
                String line;

                while ((line = bufferedReader.readLine()) != null) {

                    // A delete_all_data line empties the database at once, from this background
                    // thread, and drops the contacts parsed so far, so only lines after it are
                    // imported.
                    if (line.trim().equals("command=delete_all_data")) {

                        ContactDbUtil.clearContacts(this.context);
                        contacts.clear();
                        continue;
                    }

                    // String.split drops trailing empty fields, so "Ann;" counts as one column.
                    // One column gives a name-only contact, two a name and email, three or more a
                    // name, email and phone with later columns ignored; each part must pass its
                    // Contact check.
                    String[] columns = line.split(";");
                    if (columns.length == 1) {
                        String name = columns[0];
                        if (Contact.isValidName(columns[0])) {
                            contacts.add(new Contact(name));
                        }
                    }
                    if (columns.length == 2) {
                        String name = columns[0];
                        String email = columns[1];
                        if (Contact.isValidName(name) && Contact.isValidEmail(email)) {
                            contacts.add(new Contact(name, email));
                        }
                    }
                    if (columns.length >= 3) {
                        String name = columns[0];
                        String email = columns[1];
                        String mobilePhone = columns[2];
                        if (Contact.isValidName(name)
                                && Contact.isValidEmail(email)
                                && Contact.isValidPhone(mobilePhone)) {
                            contacts.add(new Contact(name, email, mobilePhone));
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                Logger.errorWithStackTrace(className, "The address book update file does not exist", e);
            } catch (IOException e) {
                Logger.errorWithStackTrace(className, "Error reading address book update file", e);
            } finally {

                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        Logger.errorWithStackTrace(className, "Error while closing the buffered reader", e);
                    }
                }
            }

            return contacts;
        }


        @Override
        protected void onPostExecute(Integer integer) {

            // The file is deleted after processing, whether parsing succeeded or not.
            String path = AppConstants.ODK_UPDATE_DIR + File.separator + "book_update.contacts";
            File addressBook = new File(path);
            addressBook.delete();

            Logger.info(className, "End processing of file  book_update.contacts");
        }
    }

    /**
     * Merges whitelist_update.contacts into the stored whitelist set and applies the commands it
     * holds, then deletes the file.
     */
    private class WhitelistUpdateTask extends AsyncTask<Void, Void, Integer> {

        private final String className = WhitelistUpdateTask.class.getSimpleName();

        private final SharedPreferences prefs;
        private final Context context;

        private WhitelistUpdateTask(Context context, SharedPreferences prefs) {

            this.prefs = prefs;
            this.context = context;

        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            Logger.info(className, "Start processing of file  whitelist_update.contacts");
        }

        @Override
        protected Integer doInBackground(Void... params) {

            String path = AppConstants.ODK_UPDATE_DIR + File.separator + "whitelist_update.contacts";
            Set<String> emails = new HashSet<>();
            BufferedReader bufferedReader = null;

            try {
                bufferedReader = new BufferedReader(new FileReader(path));
                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    String email = line.trim();
                    if (Contact.isValidEmail(email) && !emails.contains(email)) {
                        emails.add(email);
                    } else if (email.equals("command=delete_all_data")) {
                        // apply updates the in-memory preferences at once, so the read after the
                        // loop sees the emptied set; addresses collected before this line are
                        // dropped as well.
                        prefs.edit().putStringSet("SHARED_PREF_KEY_WHITELIST_EMAILS", new HashSet<String>()).apply();
                        emails.clear();
                    } else if (email.equals("command=enable_whitelist")) {
                        EmailWhitelistUtils.setWhitelistEnabled(this.context, true);
                    } else if (email.equals("command=disable_whitelist")) {
                        EmailWhitelistUtils.setWhitelistEnabled(this.context, false);
                    }
                }
                // copy: the set returned by getStringSet must not be modified
                Set<String> previouslyStored = new HashSet<>(prefs.getStringSet("SHARED_PREF_KEY_WHITELIST_EMAILS", new HashSet<String>()));
                // Addresses are only ever added to the stored set here; only delete_all_data
                // removes them.
                previouslyStored.addAll(emails);
                prefs.edit().putStringSet("SHARED_PREF_KEY_WHITELIST_EMAILS", previouslyStored).apply();
            } catch (FileNotFoundException e) {
                Logger.errorWithStackTrace(className, "The whitelist update file does not exist", e);
            } catch (IOException e) {
                Logger.errorWithStackTrace(className, "Error reading whitelist file", e);
            } finally {

                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        Logger.errorWithStackTrace(className, "Error while closing the buffered reader", e);
                    }
                }
            }
            return new Integer(0);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            String path = AppConstants.ODK_UPDATE_DIR + File.separator + "whitelist_update.contacts";
            File whitelist = new File(path);
            // Deleted even when reading the file failed.
            whitelist.delete();
            Logger.info(className, "End of processing of file  whitelist_update.contacts");
        }
    }

    @Override
    protected void handleWeatherAlert(Intent intent) {
        // Besides the base handling, puts the alert icon on the marlin weather button.
        super.handleWeatherAlert(intent);
        marlinWeatherButton.setCompoundDrawables(null, marlinWeatherAlertIcon, null, null);
        marlinWeatherButton.invalidate();
    }

    /**
     * Formats each coordinate in the user's format; an empty result shows the not-available text,
     * or the sample coordinate in demo mode.
     */
    private void updateLatLon(String lat, String lon) {

        String strLat = DisplayUtils.formatLatitude(lat, locationPref);
        String strLong = DisplayUtils.formatLongitude(lon, locationPref);
        if (!TextUtils.isEmpty(strLat)) {
            latText.setText(strLat);
        } else if (!demoMode) {
            latText.setText(getString(R.string.not_available_long));
        } else {
            latText.setText("14.6042 N");
        }
        if (!TextUtils.isEmpty(strLong)) {
            longText.setText(strLong);
        } else if (!demoMode) {
            longText.setText(getString(R.string.not_available_long));
        } else {
            longText.setText("120.9822 E");
        }
    }

    /**
     * Handle report data from the CLSA.
     */
    private void applyReport(final boolean hasGps,
                             final String dateStr,
                             final String timeStr,
                             final int tid,
                             final String lat,
                             final String lng,
                             final float sog,
                             final int cog) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reports without GPS change nothing here; onLocationReport has already turned to
                // device GPS for them.
                if (hasGps) {

                    if (dateStr != null) {
                        gpsDateText.setText(dateStr);
                    }

                    if (timeStr != null) {
                        gpsTimeText.setText(timeStr);
                    }
                    // The report's ID is published through the static field.
                    HomeActivity.tid = ((long) tid);
                    Logger.debug(TAG, "Home Activity tid" + String.valueOf(tid));
                    // lat and lng must be decimal number strings, since they are parsed with
                    // Double.parseDouble for these log lines.
                    Logger.debug(TAG, "Home Activity lat" + Location.convert(Double.parseDouble(lat), Location.FORMAT_DEGREES));
                    Logger.debug(TAG, "Home Activity long" + Location.convert(Double.parseDouble(lng), Location.FORMAT_DEGREES));
                    Logger.debug(TAG, "Home Activity sog" + String.valueOf(sog));
                    Logger.debug(TAG, "Home Activity cog" + String.valueOf(cog));

                    locationPref = prefs.getInt("settings_location_user_preference", 2);
                    updateLatLon(lat, lng);

                    // sog is used as received; unlike the device path there is no m/s conversion
                    // here.
                    speedInfo = DisplayUtils.getSpeedWithUnit(getApplicationContext(), sog);

                    String sogString;
                    String cogString;
                    // Demo mode shows a fixed zero speed and a course of 228 (SW).
                    if (!demoMode) {
                        sogString = speedInfo.label + "";
                        cogString = DisplayUtils.formatDegrees(cog);
                    } else {
                        sogString = "0" + " " + getString(R.string.knots);
                        cogString = "228 (SW)";
                    }
                    sogText.setText(sogString);
                    cogText.setText(cogString);
                    gpsIcon.setImageResource(R.drawable.icn_gps_active);
                    gpsStatusText.setText(HomeActivity.this.getString(R.string.text_home_gpssatellite));
                    saveCachedValues();

                }


            }

        });
    }

    /**
     * Fills every header value with the not-available text, or with the demo date and sample
     * values.
     */
    private void showNoGpsData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String notAvailable;
                if (!demoMode) {
                    notAvailable = getString(R.string.not_available_long);
                    updateDisplayValues(notAvailable, notAvailable, notAvailable, notAvailable, notAvailable, notAvailable);
                } else {
                    String knotsLabel = getString(R.string.knots);
                    updateDisplayFromDate(new Date(), "0 " + knotsLabel, "228 (SW)",
                            "14.6042 N", "120.9822 E");
                }
            }
        });
    }

    /**
     * Picks the arrow icon from the two transfer flags: both give the combined animation, only
     * outgoing or only incoming their own animation, neither the static disabled arrows. Each
     * animated resource must inflate to an AnimationDrawable for the cast and start to work, and
     * the callbacks post this method to the UI thread.
     */
    public void updateMessageAnimation() {

        AnimationDrawable ad = new AnimationDrawable();
        if (this.outgoingMessage && this.incomingMessage) {
            Log.d("HomeActivity", "Case 3");
            if (ad.isRunning()) {
                ad.stop();
            }
            dataIcon.setImageResource(R.drawable.incoming_and_outgoing_message_animation);
            ad = (AnimationDrawable) dataIcon.getDrawable();
            ad.start();
        } else if (this.outgoingMessage) {
            Log.d("HomeActivity", "Case 1");
            if (ad.isRunning()) {
                ad.stop();
            }
            dataIcon.setImageResource(R.drawable.outgoing_message_animation);
            ad = (AnimationDrawable) dataIcon.getDrawable();
            ad.start();
        } else if (this.incomingMessage) {
            Log.d("HomeActivity", "Case 2");
            if (ad.isRunning()) {
                ad.stop();
            }
            dataIcon.setImageResource(R.drawable.incoming_message_animation);
            ad = (AnimationDrawable) dataIcon.getDrawable();
            ad.start();
        } else {
            if (ad.isRunning()) {
                ad.stop();
            }
            dataIcon.setImageDrawable(getResources().getDrawable(R.drawable.icn_arrows_disabled));
        }
    }

    /**
     * Service coordinates win unless the service is in state 1, and device GPS is then stopped.
     * Otherwise, outside ix devices with the GPS provider on, device updates are requested at most
     * every 1,000,000 ms, about 16.7 minutes, with no distance limit; else the GPS icon shows
     * disabled with no text.
     */
    public void updateGpsState() {
        if (cmClient != null && cmClient.getMessageCoordinates() != null && this.thoriumStatus != 1) {
            gpsIcon.setImageResource(R.drawable.icn_gps_active);
            gpsStatusText.setText(getString(R.string.text_home_gpssatellite));
            locationManager.removeUpdates(locationListener);
        } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !DeviceInfoUtil.isIxDevice()) {
            gpsIcon.setImageResource(R.drawable.icn_gps_active);
            gpsStatusText.setText(getString(R.string.text_home_gpsdevice));
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000000L, 0, locationListener);
        } else {
            gpsIcon.setImageResource(R.drawable.icn_gps_disabled);
            gpsStatusText.setText("");
        }
    }

    /**
     * Sends the same requests onResume sends when already bound, then checks whether registration
     * must be sent again.
     */
    @Override
    public void onReady() {
        cmClient.requestTransferStatus();
        Logger.debug(TAG, "cmConnected");
        cmClient.requestRepeatedPdrSetup();
        cmClient.requestCmStatus();
        cmClient.requestMailboxCheck();
        cmClient.requestCommLogInfo();
        checkRegistration();
    }

    /**
     * Resends registration when the app or Android version changed and registration is complete,
     * or whenever the form package version changed; & binds tighter than ||, so the test reads
     * (changed & complete) || formChanged. Example: app 1.0 to 1.1 with registration complete
     * sends; the same change before registration is complete does not.
     */
    private void checkRegistration() {
        String storedAppVersion = prefs.getString("SHARED_PREF_KEY_REGISTRATION_APP_VERSION ", "");
        String currentAppVersion = DeviceInfoUtil.getVersionName(this);
        String androidVersion = prefs.getString("SHARED_PREF_KEY_REGISTRATION_ANDROID_VERSION ", "");
        String androidSDK = Build.VERSION.RELEASE;
        String formPackageVersion = prefs.getString("SHARED_PREF_KEY_REGISTRATION_FORM_PACKAGE_VERSION ", "");
        String currentFormPackageVersion = Integer.toString(DeviceInfoUtil.getVersionCode(this));
        boolean isRegistrationComplete = prefs.getBoolean("SHARED_PREF_KEY_REGISTRATION_ISREGISTRATIONCOMPLETE", false);
        if ((!storedAppVersion.equals(currentAppVersion) || !androidVersion.equals(androidSDK)) & isRegistrationComplete
                || !formPackageVersion.equals(currentFormPackageVersion)) {
            // The new versions are stored before sending, so the next check finds them equal.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("SHARED_PREF_KEY_REGISTRATION_APP_VERSION ", currentAppVersion);
            editor.putString("SHARED_PREF_KEY_REGISTRATION_ANDROID_VERSION ", androidSDK);
            editor.putString("SHARED_PREF_KEY_REGISTRATION_FORM_PACKAGE_VERSION ", currentFormPackageVersion);
            editor.apply();
            RegistrationInfo regInfo = new RegistrationInfo(prefs.getString("SHARED_PREF_KEY_REGISTRATION_USERNAME", "-")
                    , prefs.getString("SHARED_PREF_KEY_REGISTRATION_USERADDRESS", "-")
                    , prefs.getString("SHARED_PREF_KEY_REGISTRATION_USEREMAIL", "-")
                    , currentAppVersion
                    , androidSDK
                    , currentFormPackageVersion);

            // Each send takes a fresh client ID from incrementClientId; the contact import and
            // beacon conversion run on the same occasions.
            cmClient.sendRegistration(DeviceInfoUtil.incrementClientId(HomeActivity.this), regInfo);
            importEmailContacts();
            convertBeaconPref();
        }
        // formPackageVersion is the value stored before this call; below 169 with no kiosk setting
        // yet, kiosk mode is set from the build type, and a non-numeric value is only logged.
        try {
            int upgrade = Integer.valueOf(formPackageVersion);
            if (upgrade < 169 && !prefs.contains("SHARED_PREF_KEY_KIOSK_MODE")) {
                KioskUtils.setKioskMode(this, DeviceInfoUtil.isThoriumBuild());
            }
        } catch (NumberFormatException e) {
            Logger.errorWithStackTrace(TAG, e.getMessage(), e);
        }
    }

    /**
     * Convert old beacon type stored as boolean to a string preference
     */
    private void convertBeaconPref() {
        // Runs only while the old boolean key exists: true gives LEO, false TST, and the old key
        // is removed so the conversion happens once.
        if (prefs.contains("settings_beacon_user_preference")) {
            if (prefs.getBoolean("settings_beacon_user_preference", true)) {
                prefs.edit().putString("settings_beacon_type_user_preference", BeaconType.LEO.getCode()).apply();
                prefs.edit().remove("settings_beacon_user_preference").apply();
                Logger.info(TAG, "converted old beacon type format in the shared prefs to LEO");
            } else {
                prefs.edit().putString("settings_beacon_type_user_preference", BeaconType.TST.getCode()).apply();
                prefs.edit().remove("settings_beacon_user_preference").apply();
                Logger.info(TAG, "converted old beacon type format in the shared prefs to TST");
            }
        }
    }

    @Override
    public void onCmDisconnected() {
        Logger.debug(TAG, "cmDisconnected");
    }

    @Override
    public void onDeviceConnected(int i, BluetoothDevice bluetoothDevice) {
        // unused
    }

    @Override
    public void onServiceStatus(int i, int j) {
        // Every service status triggers a transfer status request.
        cmClient.requestTransferStatus();
        // The second argument becomes thoriumId, which onLocationReport passes to applyReport.
        this.thoriumId = j;
    }

    /**
     * State 0 with a positive ID stores the ID and asks for marlin weather; any other pair turns
     * to device GPS and hides the date banner. A positive ID is also saved as the registration ID
     * shown in onResume.
     */
    @Override
    public void onOperatingStatus(final int state, final int id, BluetoothDevice device) {

        Logger.debug(TAG, "thoriumStatusReport");
        Logger.debug(TAG, "Status: " + state);

        if (device != null) {
            Logger.debug(TAG, "Device: " + device.getAddress());
        }

        if (state == 0 && id > 0) {
            this.thoriumId = id;
            cmClient.requestMarlinWeather();
        } else {
            requestGpsUpdates();
            hideDateWarning();
        }
        this.thoriumStatus = state;

        // State 1 clears both transfer flags so the arrows stop.
        if (this.thoriumStatus == 1) {

            this.incomingMessage = false;
            this.outgoingMessage = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateMessageAnimation();
                }
            });
        }

        if (id > 0) {
            prefs = getApplicationContext().getSharedPreferences(
                    "shared_preferences",
                    AppConstants.SDK_FLAGS);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("SHARED_PREF_KEY_REGISTRATION_THORIUMID", String.valueOf(id));
            editor.commit();
        }
        updateThoriumStatusUi();
    }

    /**
     * Shows the Thorium connection status and signal strength.
     */
    private void updateThoriumStatusUi() {
        Logger.debug(TAG, "updateThoriumStatus " + this.thoriumId);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only states 0 and 1 change the display; other states leave it as it is.
                switch (thoriumStatus) {
                    case 0:
                        Log.d("HomeActivity", "Thorium RSSI: " + HomeActivity.this.thoriumRssi);
                        if (connectedText != null) {
                            if (DeviceInfoUtil.isIxDevice()) {
                                connectedText.setText(getString(R.string.available));
                            } else {
                                connectedText.setText(HomeActivity.this.getResources().getString(R.string.text_home_status_connected));
                            }

                            connectedText.setTextColor(getResources().getColor(android.R.color.holo_green_light));
                        }

                        // RSSI -1 (no fix) and 0 show no bars, 1 to 4 that many, and 5 shares the
                        // four-bar icon; any other value leaves the icon unchanged.
                        switch (HomeActivity.this.thoriumRssi) {
                            case -1:
                                strengthIcon.setImageDrawable(getResources().getDrawable(
                                        R.drawable.icn_satellite_0_bars));
                                break;
                            case 0:
                                strengthIcon.setImageDrawable(getResources().getDrawable(
                                        R.drawable.icn_satellite_0_bars));
                                break;
                            case 1:
                                strengthIcon.setImageDrawable(getResources().getDrawable(
                                        R.drawable.icn_satellite_1_bar));
                                break;
                            case 2:
                                strengthIcon.setImageDrawable(getResources().getDrawable(
                                        R.drawable.icn_satellite_2_bars));
                                break;
                            case 3:
                                strengthIcon.setImageDrawable(getResources().getDrawable(
                                        R.drawable.icn_satellite_3_bars));
                                break;
                            case 4:
                                strengthIcon.setImageDrawable(getResources().getDrawable(
                                        R.drawable.icn_satellite_4_bars));
                                break;
                            case 5:
                                strengthIcon.setImageDrawable(getResources().getDrawable(
                                        R.drawable.icn_satellite_4_bars));
                                break;
                        }
                        break;
                    case 1:
                        if (connectedText != null) {
                            if (DeviceInfoUtil.isIxDevice()) {
                                connectedText.setText(getResources().getString(R.string.not_available_long));
                            } else {
                                connectedText.setText(getResources().getString(R.string.text_home_status_disconnected));
                            }
                            connectedText.setTextColor(getResources().getColor(android.R.color.holo_red_light));
                        }
                        strengthIcon.setImageDrawable(getResources().getDrawable(
                                R.drawable.icn_satellite_disabled));
                        // Demo mode shows full bars even while disconnected.
                        if (demoMode) {
                            strengthIcon.setImageDrawable(getResources().getDrawable(
                                    R.drawable.icn_satellite_4_bars));
                        }
                        break;
                }
            }
        });
    }

    /**
     * Signal loss is shown through the weather button's alert icon, not on the signal icon.
     */
    public void onSignalLost() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                weatherButton.setCompoundDrawables(null, weatherAlertIcon, null, null);
            }
        });
    }

    /**
     * Sets the internet icon from current network availability and reposts itself every 30
     * seconds; each call from onCreate or onResume starts a further cycle, and all stop when
     * onDestroy clears the handler.
     */
    public void updateInternetStatus() {
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            internetIcon.setImageDrawable(getResources().getDrawable(R.drawable.icn_internet_active));
        } else {
            internetIcon.setImageDrawable(getResources().getDrawable(R.drawable.icn_internet_disabled));
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateInternetStatus();
            }
        }, 30 *1000);
    }


    /**
     * Device GPS updates at most every 120 s with no distance limit; with the provider off, the
     * GPS icon shows disabled and its text is cleared if visible.
     */
    public void requestGpsUpdates() {
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 120 * 1000, 0, locationListener);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    gpsIcon.setImageResource(R.drawable.icn_gps_disabled);
                    if (gpsStatusText.isShown()) {
                        gpsStatusText.setText("");
                    }
                }
            });
        }
    }

    /**
     * Handles each position report from the service. The signal level is kept as given on
     * unsupported ix devices; with a fix it is kept and device GPS stopped; without one device GPS
     * starts and the level becomes -1. The date check follows, then a transfer status and forms
     * icon refresh two minutes later.
     */
    @Override
    public void onLocationReport(final boolean hasFix, final String latitude, final String longitude, final int cog, final float sog, final Date receivedDate, int rssi, final boolean isDateOk) {
        if (DeviceInfoUtil.isIxDevice() && !DeviceInfoUtil.isIxDeviceSupported()) {
            thoriumRssi = rssi;
        } else if (hasFix) {
            thoriumRssi = rssi;
            locationManager.removeUpdates(locationListener);
        } else {
            requestGpsUpdates();
            thoriumRssi = -1;
        }
        updateThoriumStatusUi();
        String dateStr = null;
        String timeStr = null;
        Date date = receivedDate;
        // Demo mode uses the current time when the report carries none.
        if (date == null && demoMode) {
            date = new Date();
        }
        if (date != null) {
            dateStr = DisplayUtils.formatDateWithOptions(getApplicationContext(), date, false, true);
            timeStr = DisplayUtils.formatTime(date, false);
        }
        applyReport(hasFix, dateStr, timeStr, this.thoriumId, latitude, longitude, sog, cog);
        if (date != null) {
            // The check stores the report date and shows or hides the banner from isDateOk.
            // Example: the first report always checks; a report at 10:30 after a stored check at
            // 09:00 is 90 minutes later, over an hour, so it checks again.
            if (dateCheckPending || isSystemDateStale(date)) {
                dateCheckPending = false;
                prefs.edit().putString("SHARED_PREF_KEY_LAST_SYSTEM_DATE_CHECK", DATE_FORMAT.format(date)).apply();
                if (!isDateOk) {
                    showDateWarning();
                } else {
                    hideDateWarning();
                }
            }
        }
        // Each report posts its own delayed refresh; only onDestroy removes them.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (cmClient != null && cmClient.isConnectedToService()) {
                    cmClient.requestTransferStatus();
                }
                refreshFormsIcons();
            }
        }, 2 * 60 * 1000);
    }

    /**
     * True when the report date is more than 3,600,000 ms, one hour, after the stored check.
     */
    private boolean isSystemDateStale(Date date) {
        return date.getTime() - readLastDateCheck().getTime() > 60 * 60 * 1000;
    }

    /**
     * Parses the stored check with the shared format; when it cannot be parsed the current time is
     * used, so a report then counts as stale only when more than an hour ahead of the device
     * clock.
     */
    private Date readLastDateCheck() {
        Date checkDate = new Date();
        String storedDateCheck = prefs.getString("SHARED_PREF_KEY_LAST_SYSTEM_DATE_CHECK", "");
        try {
            checkDate = DATE_FORMAT.parse(storedDateCheck);
        } catch (ParseException e) {
            Logger.error(TAG, "Error parsing date" + e);
        }
        return checkDate;
    }

    private void showDateWarning() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The device's current time is appended so the user can compare it with the
                // report.
                dateWarningText.setText(getString(R.string.device_date_desynchronized) + new Date());
                dateWarningContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideDateWarning() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dateWarningContainer.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onTransferActivity(int i) {
        Logger.debug(TAG, "status is " + i);
        // Bit 0 means incoming and bit 1 outgoing; for example 3 sets both and shows the combined
        // animation.
        this.incomingMessage = (1 & i) == 1;
        this.outgoingMessage = (i & 2) == 2;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateMessageAnimation();
            }
        });
    }

    @Override
    public void onMessage(int code, String message) {
        Logger.error(TAG, "THORIUM ERROR:  MESSAGE: " + message + " CODE: " + code);
    }

    @Override
    public void onRequestUpdated(final long requestId, final long cmRequestId, int requestStatus, int requestProgress, String errorDetail, int errorCode) {
        Logger.debug(TAG, "onRequestUpdated");

        // Only failed requests (status 2) with error codes 6 to 9 open a dialog, except the
        // over-2kb form case; everything else is only logged above.
        if (requestStatus == 2 && !"Eform size over 2kb".equals(errorDetail)) {
            switch (errorCode) {
                case 6:
                case 8:
                case 7:
                case 9:
                    AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                    builder.setTitle(R.string.form_submission_failure_dialog_title);
                    builder.setMessage(errorDetail)
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setNegativeButton(R.string.form_submission_failure_dialog_negative, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int whichButton) {
                                    dialog.cancel();
                                }
                            })
                            .setPositiveButton(R.string.form_submission_failure_dialog_positive, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int whichButton) {
                                    // Retry requeues the service request and sets the stored
                                    // submission back to status 0.
                                    ContentGateway.requeueRequest(getApplicationContext(), cmRequestId);
                                    SubmissionStore.updateSubmissionResult(HomeActivity.this, requestId, cmRequestId, 0, null);
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog alert = builder.create();

                    // Exceptions from show are swallowed, so the failure then goes unshown.
                    try {
                        alert.show();
                    } catch (Exception ignored) {

                    }
                    break;
            }
        }

    }

    @Override
    public void onResponse(EmailMessage emailMessage) {
        // A new email puts the alert icon on the email button.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                emailButton.setCompoundDrawables(null, emailAlertIcon, null, null);
            }
        });
    }

    @Override
    public void onWeatherForecastReceived(long id, String filename) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                weatherButton.setCompoundDrawables(null, weatherAlertIcon, null, null);
            }
        });
    }

    @Override
    public void onMarlinWeatherReceived(int code) {
        Logger.debug(TAG, "onMarlinWeatherReceived " + code);
        // Code 1 is kept in preferences; the icon follows the stored flag, so a flag saved earlier
        // also shows the alert.
        if (code == 1) {

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("SHARED_PREF_KEY_MARLIN_WEATHER", 1);
            editor.commit();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (prefs.getInt("SHARED_PREF_KEY_MARLIN_WEATHER", 0) == 1) {
                    Logger.debug(TAG, "onMarlinWeatherReceived btn_marlinweather :: " + prefs.getInt("SHARED_PREF_KEY_MARLIN_WEATHER", 0));
                    marlinWeatherButton.setCompoundDrawables(null, marlinWeatherAlertIcon, null, null);
                }
            }
        });
    }

    @Override
    public void onUpdateFileReceived(String message) {
        Logger.debug(TAG, "File received: " + message);
        // A new update file may add forms, zones or config, so all icons are recomputed.
        refreshFormsIcons();
    }

    @Override
    public void onMailboxCheckStatus(IrdSvcReturnCode irdRetCode) {
        Logger.info(TAG, "Mailbox check response status" + irdRetCode);
        String msg;

        // OK, already pending and period too short all show the success text; every other code
        // shows the error text.
        if (irdRetCode != IrdSvcReturnCode.IRID_SVC_RET_OK
                && irdRetCode != IrdSvcReturnCode.IRID_SVC_RET_MAILBOX_CHECK_ALREADY_PENDING
                && irdRetCode != IrdSvcReturnCode.IRID_SVC_RET_MAILBOX_CHECK_REQUEST_PERIOD_TOO_SHORT) {
            // Unknown error or not implemented
            msg = this.getString(R.string.mailbox_check_error);
        } else {
            msg = this.getString(R.string.mailbox_check_ok);
        }

        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRepeatedPdrSetupStatus(IrdSvcReturnCode irdRetCode) {
        // do nothing
    }

    @Override
    public void onRepeatedPdrStatus(boolean isIridiumConnected, int i) {
        // do nothing
    }


    /**
     * Moves new formconfig and tcpipconfig files into the forms folder, reloading the module
     * config for the first, then sets alert icons on the UI thread. Maps is flagged when any .zone
     * file waits; forms when more entries remain than zone files and hasFormFiles finds one, else
     * reset; weather when a weather CSV is present. Example: a.zone, b.zone, f.xml give 2 zones
     * and 3 entries, so maps and forms are flagged.
     */
    private void refreshFormsIcons() {

        File fileUpdate = new File(AppConstants.ODK_UPDATE_DIR);
        final List<String> files = new ArrayList<String>();
        if (fileUpdate.exists() && fileUpdate.isDirectory()) {
            String[] names = fileUpdate.list();
            Collections.addAll(files, names);

            // The file in the forms folder is deleted, the update file renamed over it, and its
            // name dropped from the list so the counts below ignore it.
            if (files.contains("formconfig.properties")) {
                File form = new File(Collect.FORMS_PATH, "formconfig.properties");
                form.delete();
                File updateForm = new File(AppConstants.ODK_UPDATE_DIR, "formconfig.properties");
                updateForm.renameTo(form.getAbsoluteFile());
                files.remove("formconfig.properties");
                loadFormConfig();
            }
            if (files.contains("tcpipconfig.properties")) {
                File tcpip = new File(Collect.FORMS_PATH, "tcpipconfig.properties");
                tcpip.delete();
                File updateTcpip = new File(AppConstants.ODK_UPDATE_DIR, "tcpipconfig.properties");
                updateTcpip.renameTo(tcpip.getAbsoluteFile());
                files.remove("tcpipconfig.properties");
            }
        }


        runOnUiThread(new Runnable() {
            public void run() {
                int zones = countZoneFiles();

                if (zones > 0) {
                    mapsButton.setCompoundDrawables(null, mapsAlertIcon, null, null);
                } else {
                    mapsButton.setCompoundDrawables(null, mapsIcon, null, null);
                }

                // The weather alert is only set here, never cleared; onStart resets it.
                if (files.size() > zones) {
                    if (hasFormFiles()) {
                        formsButton.setCompoundDrawables(null, formsAlertIcon, null, null);
                    }
                    if (files.contains("Weather_NOAA_ForecastZones.csv") ||
                            files.contains("Weather_NDBC_NWS.csv")) {
                        weatherButton.setCompoundDrawables(null, weatherAlertIcon, null, null);
                    }
                } else {
                    formsButton.setCompoundDrawables(null, formsIcon, null, null);
                }
            }
        });
    }

    /**
     * Counts regular files in the update directory whose name ends in .zone.
     */
    private int countZoneFiles() {
        int count = 0;
        File fileUpdate = new File(AppConstants.ODK_UPDATE_DIR);
        if (fileUpdate.exists() && fileUpdate.isDirectory()) {
            for (final File updateFile : fileUpdate.listFiles()) {
                if (isZoneFile(updateFile)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * True when the update directory holds a regular file that is neither a zone file nor one of
     * the names isConfigFile lists.
     */
    private boolean hasFormFiles() {
        boolean isFormFile = false;
        File fileUpdate = new File(AppConstants.ODK_UPDATE_DIR);
        if (fileUpdate.exists() && fileUpdate.isDirectory()) {
            // find form files
            File[] formFiles = fileUpdate.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isFile() && !isZoneFile(pathname) && !isConfigFile(pathname);
                }
            });
            if (formFiles != null && formFiles.length > 0) {
                isFormFile = true;
            }
        }
        return isFormFile;
    }

    /**
     * Matches by exact name the two config files, the two weather CSVs and the two contact update
     * files.
     */
    private static boolean isConfigFile(File file) {
        boolean isConfigName = false;
        if (file != null) {
            String name = file.getName();
            if (name.equals("formconfig.properties")
                    || name.equals("tcpipconfig.properties")
                    || name.equals("Weather_NDBC_NWS.csv")
                    || name.equals("Weather_NOAA_ForecastZones.csv")
                    || name.equals("book_update.contacts")
                    || name.equals("whitelist_update.contacts")) {
                isConfigName = true;
            }
        }
        return isConfigName;
    }

    private static boolean isZoneFile(File file) {
        return file != null && file.isFile() && file.getName().endsWith(".zone");
    }

    /**
     * Reads formconfig.properties and applies the module rules on the UI thread: every button is
     * first made visible and pulled out of its row, then each is shown or hidden, and the visible
     * ones are laid out again for the current orientation.
     */
    private void loadFormConfig() {

        ConfigPropertyReader reader = new ConfigPropertyReader(this);
        final Properties props = reader.loadFromFile("formconfig.properties");
        // strip trims whitespace and keeps null for a missing key; Mapping defaults to hidden, so
        // maps show only when set to visible.
        final String email = StringUtils.strip(props.getProperty("Email"));
        final String weather = StringUtils.strip(props.getProperty("Weather"));
        final String form = StringUtils.strip(props.getProperty("Forms"));
        final String marlinweather = StringUtils.strip(props.getProperty("MarlinWeather"));
        final String internet = StringUtils.strip(props.getProperty("Internet"));
        final String logo = StringUtils.strip(props.getProperty("Logo"));
        final String mapping = StringUtils.strip(props.getProperty("Mapping", "hidden"));

        Logger.debug(TAG, "CLSA Email preference " + email);
        Logger.debug(TAG, "CLSA Weather preference " + weather);
        Logger.debug(TAG, "CLSA Form preference " + form);
        Logger.debug(TAG, "CLSA MarlinWeather preference " + marlinweather);


        runOnUiThread(new Runnable() {
            public void run() {
                flattenModuleButtons();

                boolean isThoriumRelease = marlinBuild && !demoMode;
                boolean isThoriumDebug = marlinBuild && demoMode;

                // Comparisons ignore case. Email and forms hide when set to hidden or, in a
                // non-demo marlin build, when missing; weather hides when hidden or missing in any
                // marlin build; marlin weather shows only when visible or in a demo marlin build.
                if ((email != null && email.equalsIgnoreCase("hidden")) || isThoriumRelease && email == null) {
                    emailButton.setEnabled(false);
                    emailButton.setVisibility(View.GONE);
                } else {
                    emailButton.setEnabled(true);
                    emailButton.setVisibility(View.VISIBLE);
                }
                if ((weather != null && weather.equalsIgnoreCase("hidden")) || marlinBuild && weather == null) {
                    weatherButton.setEnabled(false);
                    weatherButton.setVisibility(View.GONE);
                } else {
                    weatherButton.setEnabled(true);
                    weatherButton.setVisibility(View.VISIBLE);
                }
                if ((form != null && form.equalsIgnoreCase("hidden")) || (isThoriumRelease && form == null)) {
                    formsButton.setEnabled(false);
                    formsButton.setVisibility(View.GONE);
                } else {
                    formsButton.setEnabled(true);
                    formsButton.setVisibility(View.VISIBLE);
                }

                if ((marlinweather != null && marlinweather.equalsIgnoreCase("visible")) || isThoriumDebug) {
                    marlinWeatherButton.setEnabled(true);
                    marlinWeatherButton.setVisibility(View.VISIBLE);
                } else {
                    marlinWeatherButton.setEnabled(false);
                    marlinWeatherButton.setVisibility(View.GONE);
                }

                if (mapping != null && mapping.equalsIgnoreCase("visible")) {
                    mapsButton.setEnabled(true);
                    mapsButton.setVisibility(View.VISIBLE);
                } else {
                    mapsButton.setEnabled(false);
                    mapsButton.setVisibility(View.GONE);
                }

                // The internet row is only changed in marlin builds; elsewhere it keeps its
                // current state.
                if (marlinBuild) {
                    if (internet != null && internet.equalsIgnoreCase("visible")) {
                        internetIcon.setVisibility(View.VISIBLE);
                        internetSubview.setVisibility(View.VISIBLE);
                        findViewById(R.id.txt_home_subheader_thoriumSignalInternet).setVisibility(View.VISIBLE);
                    } else {
                        internetIcon.setVisibility(View.GONE);
                        if (internetSubview != null)
                            internetSubview.setVisibility(View.GONE);
                        findViewById(R.id.txt_home_subheader_thoriumSignalInternet).setVisibility(View.GONE);
                    }
                }

                if (logoView != null) {
                    // The logo shows only for a Logo value of LISCR, ignoring case.
                    if (logo != null && logo.equalsIgnoreCase("LISCR")) {
                        logoView.setVisibility(View.VISIBLE);
                    } else {
                        logoView.setVisibility(View.GONE);
                    }
                }

                layoutModuleButtons(DisplayUtils.isPortrait(HomeActivity.this.getApplicationContext()));
            }
        });

    }

    /**
     * Takes the visible buttons sitting directly in modulesLayout, removes them and adds them back
     * in rows, 3 per row in portrait and 4 in landscape, adjusted below. flattenModuleButtons must
     * run first, since buttons already inside rows are not picked up.
     */
    private void layoutModuleButtons(boolean isPortrait) {

        List<StyleableButton> involvedModules = new ArrayList<>();
        int modulesPerLine;

        if (isPortrait) {
            modulesPerLine = 3;
        } else {
            modulesPerLine = 4;
        }

        for (int i = 0; i < modulesLayout.getChildCount(); i++) {
            View child = modulesLayout.getChildAt(i);
            if (child instanceof StyleableButton && child.getVisibility() == View.VISIBLE) {
                involvedModules.add((StyleableButton) child);
            }
        }

        // reset modules layout
        for (int i = 0; i < involvedModules.size(); i++) {
            modulesLayout.removeView(involvedModules.get(i));
        }

        // set number of modules per line
        if (isPortrait) {
            // Portrait uses 2 per row for an even count not divisible by 3. Example: 4 gives 2+2,
            // 6 gives 3+3, 5 gives 3+2.
            modulesPerLine = involvedModules.size() % 2 == 0 && involvedModules.size() % modulesPerLine != 0 ? 2 : modulesPerLine;
        } else {
            // avoid having only one module on the last line
            if (involvedModules.size() == 1) {
                modulesPerLine = 4;
            } else {
                // Landscape shrinks the row size until the last row does not hold a single button.
                // Example: 5 mod 4 = 1, so 3 per row gives 3+2; 9 gives 3+3+3.
                while (involvedModules.size() % modulesPerLine == 1) {
                    modulesPerLine--;
                }
            }
        }

        // create one line from scratch
        modulesLayout.addView(new LinearLayout(getApplicationContext()), modulesLayout.getChildCount());

        // layout modules in each line
        int moduleIdx = 0;
        // The first row is a plain LinearLayout, horizontal by default and without margins; later
        // rows come from createLineLayout. Buttons always go into the last child of modulesLayout.
        int currentNbrOfModulesLine = 0;
        while (moduleIdx < involvedModules.size()) {

            // if we've reached the max count of modules for one line, start a new line
            if (currentNbrOfModulesLine >= modulesPerLine) {
                modulesLayout.addView(createLineLayout(), modulesLayout.getChildCount());
                currentNbrOfModulesLine = 0;
            }

            // layout a module as a new child of the last line in modules layout
            LinearLayout lastLine = (LinearLayout) modulesLayout.getChildAt(modulesLayout.getChildCount() - 1);
            lastLine.addView(involvedModules.get(moduleIdx));

            moduleIdx++;
            currentNbrOfModulesLine++;
        }

    }

    /**
     * Undoes layoutModuleButtons: the buttons in every LinearLayout child are made visible and
     * moved to the end of modulesLayout in row order, then the emptied rows are removed. Any
     * LinearLayout child counts as a row.
     */
    private void flattenModuleButtons() {

        List<StyleableButton> modules = new ArrayList<>();
        List<LinearLayout> lines = new ArrayList<>();

        // get module buttons from the list of lines
        for (int i = 0; i < modulesLayout.getChildCount(); i++) {
            View child = modulesLayout.getChildAt(i);
            if (child instanceof LinearLayout) {

                List<StyleableButton> subModules = new ArrayList<>();

                LinearLayout line = (LinearLayout) child;
                for (int j = 0; j < line.getChildCount(); j++) {
                    View subChild = line.getChildAt(j);
                    if (subChild instanceof StyleableButton) {
                        subModules.add((StyleableButton) subChild);
                    }
                }

                for (StyleableButton subModule : subModules) {
                    subModule.setVisibility(View.VISIBLE);
                    line.removeView(subModule);
                    modules.add(subModule);
                }
                lines.add(line);
            } else if (child instanceof StyleableButton) {
                child.setVisibility(View.VISIBLE);
            }
        }

        // remove line layouts from modules layout
        for (LinearLayout line : lines) {
            modulesLayout.removeView(line);
        }

        // add module buttons on modules layout
        for (StyleableButton module : modules) {
            modulesLayout.addView(module);
        }

    }

    /**
     * A full-width horizontal row with line_module_margin above and below.
     */
    private
    @NonNull
    LinearLayout createLineLayout() {
        LinearLayout lineLayout = new LinearLayout(getApplicationContext());
        lineLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lineLayoutParams.setMargins(0, getApplicationContext().getResources().getDimensionPixelSize(R.dimen.line_module_margin),
                0, getApplicationContext().getResources().getDimensionPixelSize(R.dimen.line_module_margin));
        lineLayout.setLayoutParams(lineLayoutParams);
        return lineLayout;
    }

    /**
     * Sample registration values that checkRegistration later sends.
     */
    private void writeDemoRegistration() {
        SharedPreferences prefs = getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("SHARED_PREF_KEY_REGISTRATION_USERNAME", "F/V 502015");
        editor.putString("SHARED_PREF_KEY_REGISTRATION_USERADDRESS", "My Vessel");
        editor.putString("SHARED_PREF_KEY_REGISTRATION_USEREMAIL", "captain.502015@demo.example");
        editor.apply();
    }

    /**
     * sog is parsed as a number and formatted in the user's speed unit; text that does not parse,
     * such as the not-available string, is shown as it is.
     */
    public void updateDisplayValues(String gpsDate, String gpsTime,
                                    String sog, String cog, String lat, String lon) {

        gpsDateText.setText(gpsDate);
        gpsTimeText.setText(gpsTime);
        cogText.setText(cog);
        latText.setText(lat);
        longText.setText(lon);
        try {
            float speed = Float.parseFloat(sog);
            sogText.setText(DisplayUtils.getSpeedWithUnit(this, speed).label);
        } catch (NumberFormatException e) {
            sogText.setText(sog);
        }
    }

    public void updateDisplayFromDate(Date date, String sog, String cog, String lat, String lon) {
        updateDisplayValues(DisplayUtils.formatDateWithOptions(this, date, false, true),
                DisplayUtils.formatTime(date, false), sog, cog, lat, lon);
    }

    /**
     * Stores what is on screen; speed is stored as the rounded number, e.g. 7.6 as "8", so
     * updateDisplayValues can format it again in the current unit.
     */
    private void saveCachedValues() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("txt_gpsDate", gpsDateText.getText().toString());
        editor.putString("txt_gpsTime", gpsTimeText.getText().toString());
        editor.putString("txt_sog", Math.round(speedInfo.value) + "");
        editor.putString("txt_cog", cogText.getText().toString());
        editor.putString("txt_lat", latText.getText().toString());
        editor.putString("txt_long", longText.getText().toString());
        editor.putLong(LAST_UPDATE_KEY, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Shows cached values only when saved less than five minutes ago, measured either way, so a
     * save slightly in the future also counts; otherwise every field shows not available.
     */
    private void loadCachedValues() {
        String notAvailable = getString(R.string.not_available_long);

        long prevUpdate = prefs.getLong(LAST_UPDATE_KEY, -1L);
        // This format only serves the log line below.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault());
        String date = format.format(new Date(prevUpdate));

        Logger.debug(TAG, "Cache last updated on " + date);

        String gpsDate = notAvailable;
        String gpsTime = notAvailable;
        String sog = notAvailable;
        String cog = notAvailable;
        String latT = notAvailable;
        String longT = notAvailable;
        // loading cache values if values at max of 5minutes old
        if (prevUpdate > 0 && Math.abs(System.currentTimeMillis() - prevUpdate) < CACHE_VALIDITY_MS) {
            gpsDate = prefs.getString("txt_gpsDate", gpsDate);
            gpsTime = prefs.getString("txt_gpsTime", gpsTime);
            sog = prefs.getString("txt_sog", sog);
            cog = prefs.getString("txt_cog", cog);
            latT = prefs.getString("txt_lat", latT);
            longT = prefs.getString("txt_long", longT);
        }

        updateDisplayValues(gpsDate, gpsTime, sog, cog, latT, longT);
    }

    /**
     * Sent once the user confirms the refresh dialog.
     */
    @Override
    public void onRefreshConfirmed() {
        if (cmClient != null) {
            cmClient.requestConfig();
        }
    }
}
