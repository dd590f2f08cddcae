/*
 * Robolectric tests of the map screen with one zone shown. Setup writes a one-tile MBTiles file
 * and a zone file "Z1", loads the zones, flags Z1 as displayed, then builds MapActivity and drains
 * the main looper. The helpers read state back out of the running activity: zoneDrawn scans the
 * MapView overlays, beaconFix feeds a position report, and dialog looks up an alert by its mode
 * tag. The tests cover drawing the zone and vessel, entering and leaving alerts, hiding the zone
 * from another screen, and reaching that screen from map settings.
 */
package com.belvaren.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.belvaren.data.util.ZoneDbUtil;
import com.belvaren.demo.R;
import com.belvaren.map.activities.MapSettingsActivity;
import com.belvaren.map.activities.SetDisplayedZoneActivity;
import com.belvaren.map.zone.ZonePolygon;
import com.belvaren.map.zone2.MapConstants;
import com.belvaren.ui.fragment.ZonesDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;

import static com.belvaren.map.zone2.ZoneFileLoaderTest.SQUARE;
import static com.belvaren.map.zone2.ZoneFileLoaderTest.loadZones;
import static com.belvaren.map.zone2.ZoneFileLoaderTest.writeZoneFile;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    /**
     * Kept beside the activity so a test can drive it through pause, stop and restart.
     */
    private ActivityController<MapActivity> controller;
    private MapActivity map;

    /** A one-tile MBTiles file (SQLite "metadata" and "tiles" tables) where the map looks for it. */
    private static void writeTiles() {
        // mkdirs makes sure the directory exists, and delete drops any earlier copy; without the
        // delete, CREATE TABLE would throw on a second run because the tables already exist.
        File dir = new File(MapConstants.MBTILES_DIR);
        dir.mkdirs();
        File file = new File(dir, "cmap_cache.mbtiles");
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        db.execSQL("INSERT INTO metadata VALUES ('format', 'png')");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 256x256 bitmap compressed to PNG gives a valid image to match the 'png' format
        // in metadata.
        Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues tile = new ContentValues();
        tile.put("zoom_level", 3);
        tile.put("tile_column", 2);
        tile.put("tile_row", 4);
        tile.put("tile_data", png.toByteArray());
        db.insert("tiles", null, tile);
        db.close();
    }

    @Before
    public void openMapWithOneDisplayedZone() throws Exception {
        // AsyncTasks run inline on the calling thread, so the zone and tile loading the activity
        // starts has finished by the time setup returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        writeTiles();
        // Order matters: the zone file is written, then loaded, then flagged displayed, all before
        // the activity is built.
        writeZoneFile("Z1", SQUARE);
        loadZones();
        ZoneDbUtil.setZoneDisplayed("Z1", true);
        controller = Robolectric.buildActivity(MapActivity.class,
                new Intent().putExtra("ThoriumStatus", 0)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        map = controller.get();
    }

    private boolean zoneDrawn() {
        // The MapView is taken to be the first child of frame_layout_map; the cast fails if some
        // other view sits there.
        MapView mapView = (MapView) ((FrameLayout) map.findViewById(R.id.frame_layout_map)).getChildAt(0);
        // Any ZonePolygon overlay counts, whichever zone it belongs to.
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof ZonePolygon) {
                return true;
            }
        }
        return false;
    }

    private void beaconFix(String lat, String lon) {
        map.onLocationReport(true, lat, lon, 90, 4f, new Date(), 3, true);
        // Drains the main looper so work posted by the report, such as marker moves or alert
        // dialogs, is done before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DialogFragment dialog(ZonesDialogFragment.ZoneEventMode mode) {
        // Alerts are added under their mode's toString() as tag, so null means no alert of that
        // mode is showing.
        return (DialogFragment) map.getSupportFragmentManager().findFragmentByTag(mode.toString());
    }

    @Test
    public void mapShowsTheZoneAndTheVesselAtTheBeaconFix() {
        beaconFix("5.0", "25.0");

        MapView mapView = (MapView) ((FrameLayout) map.findViewById(R.id.frame_layout_map)).getChildAt(0);
        Marker vessel = null;
        // If there are several markers, the last Marker in overlay order is the one checked.
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof Marker) {
                vessel = (Marker) overlay;
            }
        }
        assertTrue(zoneDrawn());
        assertNotNull(vessel);
        assertEquals(5.0, vessel.getPosition().getLatitude(), 1e-6);
        assertEquals(25.0, vessel.getPosition().getLongitude(), 1e-6);
        // This fix lies outside the zone, so no entering alert may appear.
        assertNull(dialog(ZonesDialogFragment.ZoneEventMode.ENTER_POLYGON));
    }

    @Test
    public void movingIntoAndOutOfTheZoneRaisesEnteringThenLeavingAlerts() {
        // The first fix sets an outside starting point; the second, at 10.5, 20.5, lies inside the
        // zone and must raise the entering alert.
        beaconFix("5.0", "25.0");
        beaconFix("10.5", "20.5");
        DialogFragment entering = dialog(ZonesDialogFragment.ZoneEventMode.ENTER_POLYGON);
        assertNotNull(entering);
        assertTrue(entering.getArguments().getStringArrayList("zonesMessage").contains("Entering reef"));

        // Going back to the outside position raises the exit alert, tagged with the other mode.
        beaconFix("5.0", "25.0");
        DialogFragment leaving = dialog(ZonesDialogFragment.ZoneEventMode.EXIT_POLYGON);
        assertNotNull(leaving);
        assertTrue(leaving.getArguments().getStringArrayList("zonesMessage").contains("Leaving reef"));
    }

    @Test
    public void zoneHiddenInTheDisplayedZonesScreenLeavesTheMap() {
        // A separate activity that works on the same zone store the map reads from.
        SetDisplayedZoneActivity zonesScreen = Robolectric.buildActivity(SetDisplayedZoneActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView results = (ListView) zonesScreen.findViewById(R.id.listview_zone_search_results);
        // Makes the ListView create its row views so getChildAt(0) is not null.
        shadowOf(results).populateItems();
        // Z1 is the only zone loaded, so the first row is taken to be Z1, and clicking its
        // checkbox clears its displayed flag.
        results.getChildAt(0).findViewById(R.id.checkbox_zone_displayed).performClick();

        // Taking the map through pause, stop and restart lets it reread the displayed zones; the
        // idle runs the redraw it posts.
        controller.pause().stop().restart();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(zoneDrawn());
    }

    @Test
    public void mapSettingsOpenTheDisplayedZonesScreen() {
        MapSettingsActivity settings = Robolectric.buildActivity(MapSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings screen uses a framework PreferenceFragment, so it is found through
        // getFragmentManager and not the support manager.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.map_settings_container);
        Preference zones = fragment.findPreference("settings_set_displayed_zone");
        ((Preference.OnPreferenceClickListener) fragment).onPreferenceClick(zones);
        // The shadow records the intent that startActivity was given; its component names the
        // screen that was opened.
        assertEquals(SetDisplayedZoneActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
