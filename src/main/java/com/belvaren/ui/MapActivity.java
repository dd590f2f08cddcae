/*
 * Shows an offline tile map with the vessel position, user pins and zone shapes, and raises
 * dialogs when the position enters or leaves a zone polygon or crosses a zone line. Positions come
 * from two sources: CmClient callbacks (labelled VMS) and the Android GPS provider. Both feed
 * drawLocation, which rebuilds currentLocation; drawCurrentLocation then moves the marker and
 * checkZones compares the new fix with zone state kept in SharedPreferences. ZoneLoadTask fills
 * the zones and zoneLines lists in the background. Zone checks run only once that task has
 * finished. Pins, position, zoom and map center survive recreation through the saved-state bundle.
 */
package com.belvaren.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obvavik.utils.Logger;
import com.belvaren.AppConstants;
import com.belvaren.cm.callback.CmCallback;
import com.belvaren.cm.callback.CmClient;
import com.belvaren.cm.command.message.EmailMessage;
import com.belvaren.data.util.ZoneDbUtil;
import com.belvaren.data.util.exception.ZoneDbUtilException;
import com.belvaren.demo.R;
import com.belvaren.map.activities.MapSettingsActivity;
import com.belvaren.map.overlay.DistanceScaleBar;
import com.belvaren.map.a.MBTilesProviderArray;
import com.belvaren.map.zone2.GeoUtils;
import com.belvaren.map.zone2.MapConstants;
import com.belvaren.map.zone.PolylineZone;
import com.belvaren.map.zone.Zone;
import com.belvaren.map.zone.ZoneInfo;
import com.belvaren.map.zone.ZonePolygon;
import com.belvaren.ui.fragment.InvalidMapFileDialogFragment;
import com.belvaren.ui.fragment.MapPinDialogFragment;
import com.belvaren.ui.fragment.NoZoneDisplayedDialog;
import com.belvaren.ui.fragment.UserAgreementDialog;
import com.belvaren.ui.fragment.VmsNotConnectedDialog;
import com.belvaren.ui.fragment.ZoneDetailsFragment;
import com.belvaren.ui.fragment.ZonesDialogFragment;
import com.belvaren.util.DeviceInfoUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;

/**
 * Acts as the single listener for location, CmClient, polygon taps, map taps, dialog dismissals
 * and pin deletion. Every callback works on the same mapView overlay list and location fields.
 */
public class MapActivity extends WeatherBaseActivity implements LocationListener, CmCallback,
  ZonePolygon.TapListener, UserAgreementDialog.DismissListener, MapPinDialogFragment.PinDeleteListener, ZoneDetailsFragment.ZoneDetailsListener, MapEventsReceiver, IRegisterReceiver {
  /**
   * Log tag, taken from the class's simple name.
   */
  private static final String TAG = MapActivity.class.getSimpleName();

  /**
   * Holds the bundle last seen in onCreate or onSaveInstanceState. Because it is static it
   * outlives the instance, and setupOverlays, initMap and updateConnectionState read it long after
   * onCreate returns. A null value is treated as a fresh start.
   */
  private static Bundle savedInstanceState;
  private static final String PIN_LOCATION_LIST_KEY = "PinLocationList";
  public static final int REQUEST_CODE_SETTINGS = 1;
  private static final String STATE_ZOOM_LEVEL_KEY = "STATE_ZOOM_LEVEL";
  private static final String STATE_LOCATION_KEY = "STATE_LOCATION";
  private static final String STATE_MAP_CENTER_KEY = "STATE_MAP_CENTER";
  /**
   * Polygon zones published by ZoneLoadTask. It is cleared in setupOverlays, scanned for
   * containment on each fix, and scanned for touches in onTap.
   */
  private final List<Zone> zones = new ArrayList<>();
  /**
   * Line zones published by ZoneLoadTask. checkZoneCrossings tests each one against the segment
   * between the previous fix and the current one.
   */
  private final List<PolylineZone> zoneLines = new ArrayList<>();
  /**
   * Created when the activity is constructed. It runs the delayed transfer-status requests that
   * onLocationReport schedules.
   */
  private final Handler handler = new Handler();
  /**
   * DelayedMapListener reports scroll and zoom only after the map has settled. Follow mode is
   * therefore rechecked once per gesture, not once per frame.
   */
  private final MapListener mapListener = new DelayedMapListener(new MapListener() {
    private final Point screenPoint = new Point();

    @Override
    public boolean onScroll(ScrollEvent event) {
      return updateFollowMode();
    }

    @Override
    public boolean onZoom(ZoomEvent event) {
      return updateFollowMode();
    }

    // Turns follow mode off once the user has moved the map so the location marker is outside the
    // visible area. It always returns true, so the event counts as handled.
    private boolean updateFollowMode() {
      if (followMode == FollowMode.FOLLOW_LOCATION_ENABLED && !isMarkerOnScreen()) {
        setFollowMode(FollowMode.FOLLOW_LOCATION_DISABLED);
      }
      return true;
    }

    // Projects the marker's geo position to screen pixels and tests it against the projection's
    // screen rectangle. screenPoint is reused for every call. It returns false when there is no
    // marker or follow mode is not enabled.
    private boolean isMarkerOnScreen() {
      boolean onScreen = false;
      if (myLocationMarker != null && followMode == FollowMode.FOLLOW_LOCATION_ENABLED) {
        Rect screenRect = mapView.getProjection().getScreenRect();
        Point point = mapView.getProjection().toPixels(myLocationMarker.getPosition(), screenPoint);
        onScreen = screenRect.contains(point.x, point.y);
      }
      return onScreen;
    }
  });
  Properties properties;
  private MapView mapView;
  private CmClient cmClient;
  private Location currentLocation;
  private Marker myLocationMarker;
  private List<Marker> pinMarkers;
  private boolean isSavingState;
  private boolean zonesLoaded;
  private boolean returnedFromSettings;
  private long resumedAtMillis;
  private ImageView statusImage;
  /**
   * Volatile because it is read by the map listener and the click listener and written through
   * setFollowMode, which can be reached from CmClient and location callbacks.
   */
  private volatile FollowMode followMode;
  private TextView statusCaption;
  private LocationStatus locationStatus;
  /**
   * Last operating status. It is set from the "ThoriumStatus" intent extra in
   * updateConnectionState and from onOperatingStatus.
   */
  private volatile int thoriumStatus;
  private SharedPreferences prefs;
  /**
   * Tapping the status icon recenters on the marker while a position is known. It also switches a
   * disabled follow mode back on. In NO_LOCATION it does nothing.
   */
  private final View.OnClickListener statusClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (myLocationMarker != null && (FollowMode.FOLLOW_LOCATION_ENABLED == followMode || FollowMode.FOLLOW_LOCATION_DISABLED == followMode)) {
        mapView.getController().animateTo(myLocationMarker.getPosition());
      }
      if (FollowMode.FOLLOW_LOCATION_DISABLED == followMode) {
        setFollowMode(FollowMode.FOLLOW_LOCATION_ENABLED);
      }
    }
  };

  /**
   * Sets up the status views and resets both status enums to NO_LOCATION. It then opens
   * "MapPrefs", creates the CmClient and builds the map. When restoring, it re-adds saved pins and
   * the last location. Note that onStart later clears the overlays and the pin list, and then
   * re-adds pins from the same static bundle.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_map);
    // The assignment goes to the static field, so initMap, called a few lines below, can read the
    // saved zoom and center.
    this.savedInstanceState = savedInstanceState;
    statusImage = (ImageView) findViewById(R.id.img_location_status);
    statusCaption = (TextView) findViewById(R.id.img_location_state_caption);
    statusImage.setOnClickListener(statusClickListener);
    setFollowMode(FollowMode.NO_LOCATION);
    setLocationStatus(LocationStatus.NO_LOCATION);
    prefs = getSharedPreferences("MapPrefs", AppConstants.SDK_FLAGS);
    cmClient = new CmClient(this, 64, this);
    initMap();
    pinMarkers = new ArrayList<>();
    // currentLocation is restored here so that drawCurrentLocation in onStart can show the marker
    // before any new fix arrives.
    if (savedInstanceState != null) {
      if (savedInstanceState.containsKey(PIN_LOCATION_LIST_KEY)) {
        List<GeoPoint> list = savedInstanceState.getParcelableArrayList(PIN_LOCATION_LIST_KEY);

        if (list != null) {
          for (GeoPoint point : list) {
            addPinMarker(point);
          }
        }
      }
      currentLocation = savedInstanceState.getParcelable(STATE_LOCATION_KEY);
    }
  }

  /**
   * Replaces any existing fragment with the same tag, so repeated calls show a single disclaimer.
   */
  private void showDisclaimerDialog() {
    DeviceInfoUtil.replaceFragment(getSupportFragmentManager(), UserAgreementDialog.newInstance(), "mapping_disclaimer_dialog");
  }

  /**
   * Decides once per start whether to rely on the CmClient service or on the tablet GPS. A return
   * from settings consumes the returnedFromSettings flag and skips the check once, because
   * onActivityResult has already rebound or re-queried the client. The dialog and toasts are shown
   * only when there is no saved state, so they do not reappear after rotation.
   */
  private void updateConnectionState() {
    if (DeviceInfoUtil.isIxDevice()) {
      return;
    }
    if (returnedFromSettings) {
      returnedFromSettings = false;
    } else {
      LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      // When the intent carries no "ThoriumStatus" extra, the value defaults to 5. That is
      // different from 1, so without the extra the connected branch is taken, provided a client
      // exists.
      thoriumStatus = getIntent().getIntExtra("ThoriumStatus", 5);
      if (cmClient == null || thoriumStatus == 1) {
        if (savedInstanceState == null) {
          showVmsNotConnectedDialog();
        }
        // The last GPS fix is used only when the GPS provider is on and the status is exactly 1. A
        // null client alone shows only the dialog.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && thoriumStatus == 1) {
          if (savedInstanceState == null) {
            Toast.makeText(this, R.string.tablet_gps_message, Toast.LENGTH_SHORT).show();
          }
          fetchLastGpsFix();
        }
      } else {
        if (savedInstanceState == null) {
          Toast.makeText(this, R.string.thorium_connected_message, Toast.LENGTH_SHORT).show();
        }
        // Binding starts the service connection. Stopping GPS updates here leaves the service as
        // the only location source until a callback asks for GPS again.
        if (!cmClient.isConnectedToService()) {
          cmClient.bindService();
          if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.removeUpdates(this);
          }
        }
      }
    }
  }

  /**
   * Builds mapView only when the tile directory exists, the "cmap_cache.mbtiles" file exists and
   * GeoUtils accepts it. In every other case mapView stays null and only a log line or an error
   * dialog results. The map gets the delayed listener, zoom buttons and multi-touch.
   */
  private void initMap() {
    File dir = new File(MapConstants.MBTILES_DIR);
    if (dir.isDirectory()) {
      File mbTilesFile = new File(dir, "cmap_cache.mbtiles");
      if (mbTilesFile.exists() && mbTilesFile.isFile()) {
        if (GeoUtils.isValidTileDatabase(mbTilesFile)) {
          MBTilesProviderArray mbTilesProvider = new MBTilesProviderArray(this, mbTilesFile);
          mapView = new MapView(this, mbTilesProvider);
          FrameLayout layoutMap = (FrameLayout) findViewById(R.id.frame_layout_map);
          layoutMap.addView(mapView);
          mapView.setMapListener(mapListener);
          mapView.setBuiltInZoomControls(true);
          mapView.setMultiTouchControls(true);

          // default center and zoom level
          GeoPoint geoPoint = new GeoPoint(24.323685, -104.177073);
          // The default is zoom level 3 on the fixed center above. It is used when there is no
          // saved state or the bundle lacks the keys.
          int zoomLevel = 3;

          // override center and zoom level if saved state entries exists
          if (savedInstanceState != null) {
            // getInt falls back to the default when the key is missing. The center is replaced
            // only if a saved Location is present.
            zoomLevel = savedInstanceState.getInt(STATE_ZOOM_LEVEL_KEY, zoomLevel);
            Location mapLocation = savedInstanceState.getParcelable(STATE_MAP_CENTER_KEY);

            if (mapLocation != null) {
              geoPoint = new GeoPoint(mapLocation.getLatitude(), mapLocation.getLongitude());
            }
          }

          mapView.getController().setZoom(zoomLevel);
          mapView.getController().setCenter(geoPoint);
          mapView.invalidate();
        } else {
          // A corrupt file shows a dialog that sends the user to HomeActivity. A missing file or
          // directory is only logged.
          Logger.error(TAG, "Tiles file is corrupted");
          showInvalidTilesDialog();
        }
      } else {
        Log.d(TAG, "mbtiles file is not available inside the directory");
      }
    } else {
      Log.d(TAG, "/odk/mbtiles directory doesn't exist");
    }
  }

  private void showInvalidTilesDialog() {
    DeviceInfoUtil.replaceFragment(getSupportFragmentManager(), InvalidTilesDialogFragment.newInstance(), "InvalidTilesErrorDialogFragment");
  }

  /**
   * Feeds the last known GPS fix through onLocationChanged, so it takes the same drawing and
   * zone-check path as a live update. When the provider has no fix, only a debug line is logged.
   */
  private void fetchLastGpsFix() {
    Logger.debug(TAG, "Getting GPS fix");
    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    if (location != null) {
      onLocationChanged(location);
    } else {
      Logger.debug(TAG, "GPS fix NULL");
    }
  }

  /**
   * GPS listener callback. It converts the fix into currentLocation with the GPS label as
   * provider, then redraws and checks zones.
   */
  @Override
  public void onLocationChanged(Location location) {
    Logger.debug(TAG, "GPS Location changed: " + location.getLatitude() + " " + location.getLongitude() + " " + location.getTime());
    // Fixes with a time of zero or less are ignored entirely. For a kept fix, 10 m/s becomes about
    // 19.44 knots.
    if (location.getTime() > 0L) {
      // speed is converted from m/s to knots
      drawLocation(true, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()),
        Float.valueOf(location.getBearing()).intValue(), location.getSpeed() * 1.94384F, location.getTime(),
        getString(R.string.gps).toUpperCase());
      // Drawing comes before checkZones because drawCurrentLocation also sets the follow and
      // status state. checkZones reads currentLocation, which drawLocation has just replaced.
      drawCurrentLocation();
      checkZones();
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

  /**
   * Does nothing until a location exists. The marker is created once and added on top of the
   * overlay list. Its title, position and rotation follow currentLocation. The first drawn fix
   * moves follow mode from NO_LOCATION to disabled, and the caption color is chosen from the
   * provider label.
   */
  private void drawCurrentLocation() {
    if (currentLocation != null) {
      Logger.logMapping(Logger.LogCategory.LOCATION, "Current location " + currentLocation);
      if (myLocationMarker == null) {
        myLocationMarker = new Marker(mapView);
        // mutate() gives this marker its own drawable state, so rotating it does not change the
        // shared icon resource.
        myLocationMarker.setIcon(getResources().getDrawable(R.drawable.ic_direction_48dp, null).mutate());
        mapView.getOverlays().add(myLocationMarker);
      } else {
        // When other overlays, such as new pins or zone shapes, have been added after the marker,
        // it is moved to the end of the list so it is drawn above them.
        int index = mapView.getOverlays().indexOf(myLocationMarker);
        if (mapView.getOverlays().size() - 1 != index) {
          mapView.getOverlays().remove(myLocationMarker);
          mapView.getOverlays().add(myLocationMarker);
        }
      }

      GeoPoint point = new GeoPoint(currentLocation);

      myLocationMarker.setTitle(GeoUtils.describeLocation(this, currentLocation));
      myLocationMarker.setPosition(point);
      myLocationMarker.setRotation(currentLocation.getBearing());

      if (followMode == FollowMode.FOLLOW_LOCATION_ENABLED) {
        mapView.getController().animateTo(point);
      }

      if (followMode == FollowMode.NO_LOCATION) {
        setFollowMode(FollowMode.FOLLOW_LOCATION_DISABLED);
      }

      // drawLocation stores the source label as the provider. A label equal to the uppercased
      // "vms" string shows the green VMS caption. Any other label, including GPS, shows the yellow
      // GPS caption.
      if (currentLocation.getProvider().equals(getString(R.string.vms).toUpperCase())) {
        setLocationStatus(LocationStatus.VMS_LOCATION);
      } else {
        setLocationStatus(LocationStatus.GPS_LOCATION);
      }

      // Posted to the UI thread because this method is also reached from location callbacks.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mapView.invalidate();
        }
      });
    }
  }


  /**
   * Adds the map shapes of one loaded zone. A Zone contributes tappable polygons wired to this
   * activity's onTap, while a PolylineZone contributes plain polylines. Any other ZoneInfo adds
   * nothing but still invalidates the map.
   */
  private void addFeatureOverlays(ZoneInfo zoneInfo) {
    if (zoneInfo instanceof Zone) {
      List<ZonePolygon> polygons = ((Zone) zoneInfo).buildPolygons();
      for (ZonePolygon polygon : polygons) {
        polygon.setTapListener(this);
        // setupOverlays puts the map-events overlay at index 0, so index 1 places shapes between
        // it and everything added later. Each new shape goes below the shapes inserted before it.
        if (mapView.getOverlays().size() >= 1) {
          mapView.getOverlays().add(1, polygon); // insert beneath scale bar overlay
        } else {
          mapView.getOverlays().add(polygon);
        }
      }
    } else if (zoneInfo instanceof PolylineZone) {
      List<Polyline> polylines = ((PolylineZone) zoneInfo).buildPolylines();
      for (Polyline polyline : polylines) {
        if (mapView.getOverlays().size() >= 1) {
          mapView.getOverlays().add(1, polyline); // insert beneath scale bar overlay
        } else {
          mapView.getOverlays().add(polyline);
        }
      }
    }
    mapView.invalidate();
  }

  /**
   * Finds every zone that has a polygon under the touch and tints each one with the next entry of
   * MapConstants.CHECKSUM_VALUES. The zones rebuild their polygons here rather than reading the
   * overlays. It returns showDetails, and opens the details dialog only when that flag is set.
   */
  @Override
  public boolean onTap(MotionEvent motionEvent, MapView mapView, boolean showDetails) {
    int colorCheckIndex = 0;
    Zone selected = null;
    List<Zone> touched = new ArrayList<>();
    for (Zone zone : zones) {
      List<ZonePolygon> zonePolygons = zone.buildPolygons();
      for (ZonePolygon polygon : zonePolygons) {

        // The break stops after the first matching polygon of a zone, so a zone is added to the
        // list and tinted at most once per tap.
        if (polygon.containsTouch(motionEvent)) {
          selected = zone;
          touched.add(selected);
          // The modulo wraps the index. With a palette of length 3, the first four touched zones
          // get entries 0, 1, 2 and then 0 again.
          colorCheckIndex = colorCheckIndex % MapConstants.CHECKSUM_VALUES.length;
          selected.setFillColor(MapConstants.CHECKSUM_VALUES[colorCheckIndex++]);
          mapView.invalidate();
          break;
        }
      }
    }

    if (showDetails) {
      showZoneDetails(touched);
    }

    return showDetails;
  }

  /**
   * Removes any details dialog still shown before showing the new one. Even an empty touched list
   * opens the dialog.
   */
  private void showZoneDetails(List<Zone> zones) {
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    Fragment prev = fm.findFragmentByTag("dialog_zones_details");
    if (prev != null) {
      ft.remove(prev);
    }
    ZoneDetailsFragment zoneDetailsFragment = ZoneDetailsFragment.newInstance(mapView, zones);
    zoneDetailsFragment.show(ft, "dialog_zones_details");
  }

  /**
   * Synchronized so that the pref reads and writes in the two checks do not interleave. It runs
   * only after ZoneLoadTask has filled both zone lists, because before that every zone would look
   * exited.
   */
  private synchronized void checkZones() {
    if (zonesLoaded) {
      notifyZoneTransitions();
      checkZoneCrossings();
    }
  }

  /**
   * Compares the zones containing the current location with the set saved on the previous fix. For
   * example, previous {A, B} and inside now {B, C} gives an exit event for A and an enter event
   * for C. The new inside set is stored before the events are raised.
   */
  private void notifyZoneTransitions() {
    // do table comparison
    List<String> tempAllZoneIds = new ArrayList<>();
    Set<String> tempPreviouslyEnteredZones;
    Set<String> tempInsideZones = new HashSet<>();
    // Collects both the zones that contain the fix and all displayed zone IDs. The ID list is
    // needed for the purge below.
    for (Zone zone : zones) {
      if (zone.containsLocation(currentLocation)) {
        tempInsideZones.add(zone.getId());
      }
      tempAllZoneIds.add(zone.getId());
    }
    Logger.logMapping(Logger.LogCategory.ZONE, "inside zones" + tempInsideZones.toString());
    // The stored set persists across launches. A first run starts from an empty set, so every zone
    // that contains the fix reports as newly entered.
    tempPreviouslyEnteredZones = prefs.getStringSet("SHARED_PREF_KEY_ENTERED_ZONES", new HashSet<String>());
    // purge previously entered zones that are no longer displayed
    Iterator<String> it = tempPreviouslyEnteredZones.iterator();
    // Dropping IDs that are no longer displayed keeps a hidden zone from raising an exit event.
    while (it.hasNext()) {
      if (!tempAllZoneIds.contains(it.next())) {
        it.remove();
      }
    }
    Logger.logMapping(Logger.LogCategory.ZONE, "entered zones" + tempPreviouslyEnteredZones.toString());
    // apply() writes asynchronously. The local sets, not the prefs, drive the events below.
    prefs.edit().putStringSet("SHARED_PREF_KEY_ENTERED_ZONES", tempInsideZones).apply();

    Set<String> tempLeftZones = new HashSet<>(tempPreviouslyEnteredZones);
    tempLeftZones.removeAll(tempInsideZones);
    Logger.logMapping(Logger.LogCategory.ZONE, "zones left " + tempLeftZones.toString());
    notifyZoneEvent(ZonesDialogFragment.ZoneEventMode.EXIT_POLYGON, tempLeftZones);

    Set<String> tempEnteredZones = new HashSet<>(tempInsideZones);
    tempEnteredZones.removeAll(tempPreviouslyEnteredZones);
    Logger.logMapping(Logger.LogCategory.ZONE, "newly entered zones" + tempEnteredZones.toString());
    notifyZoneEvent(ZonesDialogFragment.ZoneEventMode.ENTER_POLYGON, tempEnteredZones);
  }

  /**
   * Tests the straight segment from the previously stored fix to the current one against every
   * line zone, then stores the current fix for the next call. The -300 sentinel lies outside any
   * valid latitude or longitude. The first fix therefore only records a position and reports no
   * crossing.
   */
  private void checkZoneCrossings() {
    float previousLong = prefs.getFloat("SHARED_PREF_KEY_LAST_LOCATION_LONG", -300);
    float previousLat = prefs.getFloat("SHARED_PREF_KEY_LAST_LOCATION_LAT", -300);
    if (previousLong != -300 && previousLat != -300) {
      GeoPoint endPoint1 = new GeoPoint(previousLat, previousLong);
      // The previous point comes from floats, so it is rounded to float precision, while the
      // current point uses full double precision.
      GeoPoint endPoint2 = new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
      Set<String> lineCrossedZones = new HashSet<>();
      for (PolylineZone line : zoneLines) {
        if (line.intersects(endPoint1, endPoint2)) {
          Logger.info(TAG, "Zone " + line.getZoneName() + " crossed");
          lineCrossedZones.add(line.getId());
        }
      }
      // notifyZoneEvent ignores an empty set, so no dialog appears when no line is crossed.
      notifyZoneEvent(ZonesDialogFragment.ZoneEventMode.CROSS_LINE, lineCrossedZones);
    }
    // Longitude and latitude are saved by two separate apply() calls in one method. Both are
    // therefore written before the next fix is checked.
    prefs.edit().putFloat("SHARED_PREF_KEY_LAST_LOCATION_LONG", (float) currentLocation.getLongitude()).apply();
    prefs.edit().putFloat("SHARED_PREF_KEY_LAST_LOCATION_LAT", (float) currentLocation.getLatitude()).apply();
  }

  /**
   * Turns zone IDs into display strings and shows one dialog per event mode, tagged with the mode
   * name so that a new event of the same mode replaces the old dialog. Entries use getKey, exits
   * use getLabel, and line crossings use getCode.
   */
  private void notifyZoneEvent(ZonesDialogFragment.ZoneEventMode mode, Set<String> ids) {
    // A null or empty set shows nothing.
    if (!CollectionUtils.isEmpty(ids)) {
      ArrayList<String> enteredZoneNames = new ArrayList<>();
      for (String id : ids) {
        try {
          if (mode == ZonesDialogFragment.ZoneEventMode.ENTER_POLYGON) {
            enteredZoneNames.add(ZoneDbUtil.getPolygonZone(id).getKey());
          } else if (mode == ZonesDialogFragment.ZoneEventMode.EXIT_POLYGON) {
            enteredZoneNames.add(ZoneDbUtil.getPolygonZone(id).getLabel());
          } else if (mode == ZonesDialogFragment.ZoneEventMode.CROSS_LINE) {
            enteredZoneNames.add(ZoneDbUtil.getLineZone(id).getCode());
          }
        } catch (ZoneDbUtilException ex) {
          // A lookup failure only skips that zone. The dialog is still built from the names that
          // resolved, and that list can be empty.
          Logger.errorWithStackTrace(TAG, "Error retrieving zone " + id, ex);
        }
      }
      ZonesDialogFragment zonesDialogFragment = ZonesDialogFragment.newInstance(mode, enteredZoneNames);
      // No dialog is added once the activity's state has been saved. isSavingState goes back to
      // false in onStart.
      if (!isSavingState) {
        DeviceInfoUtil.replaceFragment(getSupportFragmentManager(), zonesDialogFragment, mode.toString());
      }
    }
  }

  /**
   * A confirmed single tap on the map closes the location marker's info window if it is open. It
   * returns false, so the tap is not consumed.
   */
  @Override
  public boolean singleTapConfirmedHelper(GeoPoint p) {
    Logger.logMapping(Logger.LogCategory.MARKER, "Show marker info");
    if (myLocationMarker != null && myLocationMarker.isInfoWindowShown()) {
      myLocationMarker.closeInfoWindow();
      Logger.logMapping(Logger.LogCategory.MARKER, "Hide marker info");
    }
    return false;
  }

  /**
   * A long press drops a pin at the pressed point. It returns true, so the press is consumed.
   */
  @Override
  public boolean longPressHelper(GeoPoint p) {
    addPinMarker(p);
    Logger.logMapping(Logger.LogCategory.MARKER, "Create pin");
    return true;
  }

  /**
   * Creates a pin marker titled with its coordinates and adds it to both the overlays and
   * pinMarkers. onSaveInstanceState relies on that list to restore pins, and onDeletePin relies on
   * it to remove them.
   */
  private void addPinMarker(GeoPoint p) {
    Marker pinMarker = new Marker(mapView);
    pinMarker.setPosition(p);
    pinMarker.setTitle("Latitude: " + p.getLatitude() + " Longitude: " + p.getLongitude());
    pinMarker.setIcon(getResources().getDrawable(R.drawable.ic_pin_48dp, null));
    // Clicking a pin opens MapPinDialogFragment for that position. Its delete action comes back
    // through onDeletePin.
    pinMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
      @Override
      public boolean onMarkerClick(Marker marker, MapView mapView) {
        MapPinDialogFragment mapPinDialogFragment = MapPinDialogFragment.newInstance(marker.getPosition());
        DeviceInfoUtil.replaceFragment(getSupportFragmentManager(), mapPinDialogFragment, "pinInfoDialog");
        return false;
      }
    });

    mapView.getOverlays().add(pinMarker);
    mapView.invalidate();
    pinMarkers.add(pinMarker);
  }

  /**
   * Called when the CmClient is ready. It asks for the transfer status; the call inside the log
   * statement also sends a request.
   */
  @Override
  public void onReady() {
    Log.d(TAG, "cmConnected: " + cmClient.requestTransferStatus());
    cmClient.requestTransferStatus();
  }

  @Override
  public void onCmDisconnected() {
    Log.d(TAG, "cmDisconnected: ");
  }

  @Override
  public void onDeviceConnected(int i, BluetoothDevice bluetoothDevice) {
    Log.d(TAG, "bluetoothConnectionUpdated: " + i + " Bluetooth: " + bluetoothDevice);
  }

  @Override
  public void onServiceStatus(int first, int second) {

  }

  /**
   * Stores the reported status. It requests weather from the client only when status is 0 and the
   * second value is positive. Every other combination switches location tracking to GPS.
   */
  @Override
  public void onOperatingStatus(int status, int i2, BluetoothDevice bluetoothDevice) {
    thoriumStatus = status;

    Log.d(TAG, "thoriumStatusReport: " + Integer.toString(status));

    if (status == 0 && i2 > 0) {
      cmClient.requestMarlinWeather();
    } else {
      requestGpsUpdates();
    }
  }

  /**
   * Position report from the CmClient. An available report stops GPS updates and is drawn on the
   * UI thread with the VMS label. An unavailable report falls back to GPS. Either way, a new
   * transfer-status request is scheduled.
   */
  @Override
  public void onLocationReport(final boolean available, final String latitude, final String longitude, final int heading,
                              final float speed, final Date date, int signalStrength, boolean batteryOK) {
    Log.d(TAG, "thoriumLocationReport available: " + available + " " +
      "lat " + latitude + " " + "long " + longitude + " " + "heading " + heading + " " + "speed " + speed + " " + "date " + date + " " +
      "rssi "
      + signalStrength);
    if (available) {
      ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    } else {
      requestGpsUpdates();
    }
    if (available) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // The report date is shifted by the device time zone's current offset before it is
          // stored. In UTC+2, for example, 7,200,000 ms is added.
          drawLocation(available, latitude, longitude, heading, speed, date.getTime() + TimeZone.getDefault()
            .getOffset(System
              .currentTimeMillis()), getString(R.string.vms).toUpperCase());
          drawCurrentLocation();
          checkZones();
        }
      });
    }
    // request the transfer status again in two minutes
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (cmClient != null && cmClient.isConnectedToService()) {
          cmClient.requestTransferStatus();
        }
      }
    }, 120000L);
  }

  /**
   * Removing the listener first leaves a single registration. The new one has a 120 s minimum
   * interval and no distance threshold, replacing the 20 s / 10 m registration from onStart.
   */
  private void requestGpsUpdates() {
    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      locationManager.removeUpdates(this);
      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 120000L, 0.0F, this);
    }
  }

  /**
   * Replaces currentLocation with a new Location built from the parsed strings, using the source
   * label as provider. When available is false it leaves the current location unchanged.
   * Double.parseDouble throws NumberFormatException on text that is not numeric.
   */
  private void drawLocation(boolean available, String latitude, String longitude, int direction, float speed, long date, String location) {
    if (available) {
      Double lat = Double.parseDouble(latitude);
      Double lon = Double.parseDouble(longitude);
      currentLocation = new Location("Location");
      currentLocation.setBearing(direction);
      currentLocation.setLatitude(lat);
      currentLocation.setLongitude(lon);
      currentLocation.setSpeed(speed);
      currentLocation.setTime(date);
      currentLocation.setProvider(location);
      Log.d(TAG, "drawLocation setLocation: ");
    }
  }

  @Override
  public void onMessage(int i, String s) {
  }

  @Override
  public void onRequestUpdated(long l, long l2, int i, int i2, String s, int i3) {

  }

  @Override
  public void onResponse(EmailMessage emailMessage) {
  }

  @Override
  public void onWeatherForecastReceived(long l, String s) {

  }

  @Override
  public void onTransferActivity(int i) {

  }

  @Override
  public void onMarlinWeatherReceived(int i) {
  }

  /**
   * The fixed tag makes a repeated call replace the earlier dialog rather than stacking another.
   */
  private void showVmsNotConnectedDialog() {
    Log.d(TAG, "showVMSNotConnectedDialog");
    DeviceInfoUtil.replaceFragment(getSupportFragmentManager(), VmsNotConnectedDialog.newInstance(), "mapping_vms_unit_not_connected");
  }

  /**
   * Inflates the shared home menu, hides the refresh item, and shows the counter item only when
   * that preference is true.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getSupportMenuInflater().inflate(R.menu.activity_home, menu);
    menu.findItem(R.id.menuItem_refresh_email).setVisible(false);
    menu.findItem(R.id.menu_counter).setVisible(getSharedPreferences("counter_shared_preferences", Activity.MODE_PRIVATE)
      .getBoolean("settings_counter_user_preference", false));

    return true;
  }

  /**
   * Settings opens MapSettingsActivity. Home navigates up to HomeActivity, and any other item goes
   * to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = true;
    switch (item.getItemId()) {
      case R.id.menuItem_home_settings:
        startActivity(new Intent(this, MapSettingsActivity.class));
        break;
      case android.R.id.home:
        Intent upIntent = new Intent(this, HomeActivity.class);
        android.support.v4.app.NavUtils.navigateUpTo(this, upIntent);
        break;
      default:
        consumed = super.onOptionsItemSelected(item);
        break;
    }
    return consumed;
  }

  /**
   * Rebuilds the whole map state on every start. It resets the flags and the pin list, recreates
   * the overlays, handles the one-shot disclaimer or the connection check, redraws the known
   * location, starts zone loading and registers for GPS. An invalid tile file shows the
   * invalid-map dialog instead.
   */
  @Override
  protected void onStart() {
    super.onStart();
    // Zone checks stay off until the new ZoneLoadTask finishes, because setupOverlays empties both
    // zone lists.
    zonesLoaded = false;
    isSavingState = false;

    // recover pins and zones if rotation happened
    File file = new File(MapConstants.MBTILES_DIR, "cmap_cache.mbtiles");
    pinMarkers = new ArrayList<>();

    if (GeoUtils.isValidTileDatabase(file)) {
      setupOverlays();

      Bundle extras = getIntent().getExtras();
      boolean showDisclaimer = false;
      if (extras != null) {
        showDisclaimer = extras.getBoolean("showDisclaimer");
        // The disclaimer is shown only when the intent asks for it and the user has not turned it
        // off in prefs.
        showDisclaimer = showDisclaimer && !prefs.getBoolean("SHARED_PREF_KEY_HIDE_DISCLAIMER_DIALOG", false);
        // Removing the extra means a later onStart on the same intent does not show the disclaimer
        // again.
        getIntent().removeExtra("showDisclaimer");
      }
      if (showDisclaimer) {
        showDisclaimerDialog();
      } else {
        if (!DeviceInfoUtil.isIxDevice()) {
          updateConnectionState();
        }
      }
      // This draws the restored or previous location before zones exist. zonesLoaded is false, so
      // no zone events fire here.
      drawCurrentLocation();
      // Zones appear one by one through progress updates. When the task finishes it redraws the
      // location again.
      new ZoneLoadTask().execute();
      LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
          20000L, 10.0F, this);
      }
    } else {
      showInvalidMapDialog();
    }
  }

  /**
   * Clears every overlay and recreates the base layers: the map-events overlay at index 0 and the
   * scale bar at index 1. The later insert-at-1 logic for zone shapes depends on this order.
   * myLocationMarker is cleared so drawCurrentLocation creates a fresh one, and saved pins are
   * re-added.
   */
  private void setupOverlays() {
    mapView.getOverlays().clear();
    myLocationMarker = null;
    zones.clear();
    zoneLines.clear();

    MapEventsOverlay mapEvents = new MapEventsOverlay(this, this);
    DistanceScaleBar distanceScale = new DistanceScaleBar(mapView, this);
    distanceScale.setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.imperial);
    distanceScale.setEnableAdjustLength(true);
    distanceScale.setAlignBottom(true);
    distanceScale.setScaleBarOffset(getResources().getDimensionPixelOffset(R.dimen.mapping_corner_layout_x_offset), getResources()
      .getDimensionPixelOffset(R.dimen.mapping_corner_layout_x_offset));
    mapView.getOverlays().add(mapEvents);
    mapView.getOverlays().add(distanceScale);

    if (savedInstanceState != null) {
      List<GeoPoint> list = savedInstanceState.getParcelableArrayList(PIN_LOCATION_LIST_KEY);

      if (list != null) {
        for (GeoPoint point : list) {
          addPinMarker(point);
        }
      }
    }

    mapView.invalidate();
  }

  private void showInvalidMapDialog() {
    DeviceInfoUtil.replaceFragment(getSupportFragmentManager(), InvalidMapFileDialogFragment.newInstance(), "invalid_map_file_dialog");
  }

  /**
   * Records the resume time for the usage log written in onPause.
   */
  @Override
  protected void onResume() {
    Logger.logMapping(Logger.LogCategory.USAGE, "Open mapping");
    resumedAtMillis = System.currentTimeMillis();
    super.onResume();
  }

  /**
   * Logs how long the map was open, disconnects the client, and stops GPS updates, so no location
   * callbacks arrive while paused.
   */
  @Override
  protected void onPause() {
    long timeSpent = System.currentTimeMillis() - resumedAtMillis;
    // The second value is the remainder after whole minutes. For example, 125,000 ms gives "2 m, 5
    // s".
    String timeSpentString = String.format("%d m, %d s", TimeUnit.MILLISECONDS.toMinutes(timeSpent), TimeUnit.MILLISECONDS.toSeconds
      (timeSpent) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeSpent)));

    Logger.logMapping(Logger.LogCategory.USAGE, "Close mapping, opened time \t" + timeSpentString);
    if (cmClient != null && cmClient.isConnectedToService()) {
      cmClient.disconnect();
    }
    super.onPause();

    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    if (locationManager != null) {
      locationManager.removeUpdates(this);
    }
  }

  @Override
  public void onDestroy() {
    if (cmClient != null) {
      cmClient.release();
      cmClient = null;
    }
    super.onDestroy();
  }

  /**
   * Saves the pin positions, the last location, the zoom and the map center. It also keeps the
   * bundle in the static field so later lifecycle steps read the newest state.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // This makes notifyZoneEvent and showNoZoneDialog stop adding dialogs until onStart resets the
    // flag.
    isSavingState = true;
    ArrayList<GeoPoint> pinLocationList = new ArrayList<>();
    for (Marker marker : pinMarkers) {
      pinLocationList.add(marker.getPosition());
    }
    outState.putParcelableArrayList(PIN_LOCATION_LIST_KEY, pinLocationList);

    if (currentLocation != null) {
      outState.putParcelable(STATE_LOCATION_KEY, currentLocation);
    }
    if (mapView != null) {
      // center and save zoom level when saving state
      outState.putInt(STATE_ZOOM_LEVEL_KEY, mapView.getZoomLevel());
      Location mapCenter = new Location("MapCenter");
      mapCenter.setLatitude(mapView.getMapCenter().getLatitude());
      mapCenter.setLongitude(mapView.getMapCenter().getLongitude());
      outState.putParcelable(STATE_MAP_CENTER_KEY, mapCenter);
    }
    savedInstanceState = outState;
    super.onSaveInstanceState(outState);
  }

  /**
   * Continues the start-up work once the dismissed dialog is closed. It runs the connection check
   * and then offers the no-zone hint.
   */
  @Override
  public void onCancelFilters() {
    if (!DeviceInfoUtil.isIxDevice()) {
      updateConnectionState();
    }
    showNoZoneDialog();
  }

  /**
   * Shows the hint only when the state is not being saved, the user has not hidden it, and
   * ZoneDbUtil reports no displayed zones.
   */
  private void showNoZoneDialog() {
    if (!isSavingState && !prefs.getBoolean("SHARED_PREF_KEY_HIDE_NO_ZONE_DISPLAYED_DIALOG", false)) {
      if (ZoneDbUtil.getDisplayedZones().size() == 0) {
        NoZoneDisplayedDialog dialog = NoZoneDisplayedDialog.newInstance();
        DeviceInfoUtil.replaceFragment(getSupportFragmentManager(), dialog, "no_zone_displayed_dialog");
      }
    }
  }

  /**
   * Restores the normal fill of the zones tinted by onTap. It then sets the center to the point
   * currently under the middle of the view, so the visible area stays where it is.
   */
  @Override
  public void onZoneDetailsDismissed(List<Zone> selectedZones) {
    for (Zone zone : selectedZones) {
      zone.resetFillColor();
    }
    mapView.invalidate();

    GeoPoint center = (GeoPoint) mapView.getProjection().fromPixels(
      mapView.getWidth() / 2, mapView.getHeight() / 2);
    mapView.getController().setCenter(center);

  }

  /**
   * Removes the ZonePolygon overlays whose zone name equals key and the Zone entries whose ID
   * equals key. Polyline overlays are left alone. The return value counts removed overlays only,
   * not list entries.
   */
  @Override
  public int removePolygons(String key) {
    List<Overlay> polygonsToBeRemoved = new ArrayList<>();

    if (mapView != null && mapView.getOverlays() != null) {
      for (Overlay overlay : mapView.getOverlays()) {
        if (overlay instanceof ZonePolygon) {
          if (((ZonePolygon) overlay).getZoneName().equals(key)) {
            polygonsToBeRemoved.add(overlay);
          }
        }
      }

      if (polygonsToBeRemoved.size() > 0) {
        mapView.getOverlays().removeAll(polygonsToBeRemoved);
        mapView.invalidate();
      }
    }

    // The explicit iterator allows removal during the loop without a
    // ConcurrentModificationException.
    for (Iterator<Zone> iterator = zones.iterator(); iterator.hasNext(); ) {
      Zone zone = iterator.next();
      if (zone.getId().equals(key)) {
        iterator.remove();
      }
    }

    return polygonsToBeRemoved.size();
  }

  /**
   * For the settings request code, it rebinds the client or re-queries its status. It then sets
   * returnedFromSettings so the next updateConnectionState skips its check once. Other request
   * codes are only logged.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d(TAG, "onActivity result");

    if (requestCode == REQUEST_CODE_SETTINGS) {
      Log.d(TAG, "onActivity result " + Boolean.toString(cmClient != null));

      if (cmClient != null) {
        if (!cmClient.isConnectedToService()) {
          cmClient.bindService();
        } else {
          cmClient.requestTransferStatus();
        }
        returnedFromSettings = true;
      }
    }
  }

  /**
   * Does nothing until statusImage exists or when the mode is unchanged. The field is updated
   * right away, while the icon change is posted to the UI thread because callers can run on other
   * threads.
   */
  private void setFollowMode(final FollowMode mode) {
    if (statusImage != null) {
      if (followMode != mode) {
        followMode = mode;
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (FollowMode.NO_LOCATION == mode) {
              statusImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_location_disabled_black_48dp, null));
            } else if (FollowMode.FOLLOW_LOCATION_ENABLED == mode) {
              statusImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_gps_fixed_black_48dp, null));
            } else if (FollowMode.FOLLOW_LOCATION_DISABLED == mode) {
              statusImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_gps_not_fixed_black_48dp, null));
            }
          }
        });
      }
    }
  }

  /**
   * Like setFollowMode, but it sets the caption text and color: red for no location, green for
   * VMS, yellow for GPS.
   */
  private void setLocationStatus(final LocationStatus status) {
    if (statusCaption != null) {
      if (locationStatus != status) {
        locationStatus = status;
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (LocationStatus.NO_LOCATION == status) {
              statusCaption.setTextColor(getResources().getColor(R.color.solid_red));
              statusCaption.setText(R.string.no_location);
            } else if (LocationStatus.VMS_LOCATION == status) {
              statusCaption.setTextColor(getResources().getColor(R.color.solid_green));
              statusCaption.setText(R.string.vms);
            } else if (LocationStatus.GPS_LOCATION == status) {
              statusCaption.setTextColor(getResources().getColor(R.color.solid_yellow));
              statusCaption.setText(R.string.gps);
            }
          }
        });
      }
    }
  }

  @Override
  public void onRepeatedPdrStatus(boolean b, int i) {

  }

  @Override
  public void onUpdateFileReceived(String s) {

  }

  @Override
  public void onMailboxCheckStatus(IrdSvcReturnCode irdSvcReturnCode) {

  }

  @Override
  public void onRepeatedPdrSetupStatus(IrdSvcReturnCode irdSvcReturnCode) {

  }

  /**
   * Finds the first pin whose position equals the given point, removes it from the list and the
   * map, and confirms with a toast. When no pin matches, nothing happens.
   */
  @Override
  public void onDeletePin(GeoPoint position) {
    Logger.logMapping(Logger.LogCategory.MARKER, "Delete marker");
    Iterator<Marker> iterator = pinMarkers.iterator();
    Marker pinMarker = null;
    while (iterator.hasNext()) {
      Marker marker = iterator.next();
      if (marker.getPosition().equals(position)) {
        pinMarker = marker;
        iterator.remove();
        break;
      }
    }
    if (pinMarker != null) {
      pinMarker.remove(mapView);
      mapView.invalidate();
      Toast.makeText(this, R.string.message_pin_deleted, Toast.LENGTH_SHORT).show();
      Logger.logMapping(Logger.LogCategory.MARKER, "Delete pin");
    }
  }

  /**
   * Source of the current position, shown in the status caption.
   */
  private enum LocationStatus {
    NO_LOCATION, VMS_LOCATION, GPS_LOCATION
  }

  /**
   * State of the status icon. NO_LOCATION holds until the first drawn fix. After that the mode
   * toggles between enabled and disabled through taps and map movement.
   */
  private enum FollowMode {
    NO_LOCATION, FOLLOW_LOCATION_ENABLED, FOLLOW_LOCATION_DISABLED
  }

  /**
   * Reads the displayed zones off the UI thread and refreshes each one. Each zone is published as
   * it is ready, so its shapes appear before the whole set finishes.
   */
  private class ZoneLoadTask extends AsyncTask<Void, ZoneInfo, List<ZoneInfo>> {

    /**
     * Runs on a background thread. Only ZoneDbUtil and ZoneInfo are used here, never the views.
     */
    @Override
    protected final List<ZoneInfo> doInBackground(Void... voids) {
      List<ZoneInfo> tempZoneList = ZoneDbUtil.getDisplayedZones();

      for (ZoneInfo item : tempZoneList) {
        item.refresh();
        // publish each zone as soon as it is loaded
        publishProgress(item);
      }
      return tempZoneList;
    }

    @Override
    protected void onPostExecute(List<ZoneInfo> result) {
      onZonesLoadedTask(result);
    }

    @Override
    protected void onProgressUpdate(ZoneInfo... item) {
      onZoneProgress(item);
    }

    /**
     * Runs on the UI thread. It draws the zone's shapes and records the zone in the list that
     * matches its type, which the zone checks later read.
     */
    protected void onZoneProgress(ZoneInfo... zones) {
      ZoneInfo zoneInfo = zones[0];
      addFeatureOverlays(zoneInfo);

      if (zoneInfo instanceof Zone) {
        MapActivity.this.zones.add((Zone) zoneInfo);
      } else if (zoneInfo instanceof PolylineZone) {
        MapActivity.this.zoneLines.add((PolylineZone) zoneInfo);
      }
    }

    /**
     * Enables zone checks and redraws the current location, then logs each displayed zone and the
     * total count.
     */
    protected void onZonesLoadedTask(List<ZoneInfo> result) {
      zonesLoaded = true;
      drawCurrentLocation();
      for (ZoneInfo zone : result) {
        Logger.logMapping(Logger.LogCategory.ZONE, "Display " + zone);
      }
      Logger.logMapping(Logger.LogCategory.ZONE, result.size() + " zones displayed");
    }
  }


  // DialogFragment used to display a dialog if the tile database is corrupted.
  private static class InvalidTilesDialogFragment extends SherlockDialogFragment {

    public static InvalidTilesDialogFragment newInstance() {
      return new InvalidTilesDialogFragment();
    }

    /**
     * Builds an alert dialog that cannot be cancelled. Its only button opens HomeActivity.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Use the Builder class for convenient dialog construction
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setMessage(R.string.error_invalid_tiles_file)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.error_title)
        .setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            // Generate intent to open the home activity
            Intent startHomeActivity = new Intent(getActivity(), HomeActivity.class);
            startActivity(startHomeActivity);
          }
        });
      // Without cancel, back and outside taps cannot close the dialog, so the OK button is the
      // only exit.
      setCancelable(false);

      // Create the AlertDialog object and return it
      return builder.create();
    }
  }

}
