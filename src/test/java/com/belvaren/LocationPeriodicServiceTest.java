/*
 * Tests how location reports drive trip state per region: regions are named in
 * formconfig.properties as Regions1 and Regions2 in the forms folder, each with a NAME_Region.txt
 * of lat,lon points. A fix inside a region marks its trip started, and a later fix outside marks
 * it ended, clears the region flag and the trip's keys, and leaves two vessel location rows for
 * the two reports.
 */
package com.belvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.belvaren.data.contact.VesselLocation;

import net.grandcentrix.tray.AppPreferences;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.Collect;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class LocationPeriodicServiceTest {

    private void report(String lat, String lon) {
        // Each report builds a fresh service, so the state between reports lives only in
        // preferences and the database.
        LocationPeriodicService service = Robolectric.buildService(LocationPeriodicService.class).create().get();
        // Only latitude and longitude vary; the other arguments are zero, false or null.
        service.onLocationReport(false, lat, lon, 0, 0f, null, 0, false);
    }

    @Test
    public void fixInsideRegionStartsTripAndFixOutsideEndsIt() throws Exception {
        new File(Collect.FORMS_PATH).mkdirs();
        FileUtils.writeStringToFile(new File(Collect.FORMS_PATH, "formconfig.properties"), "Regions1=NE\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(Collect.FORMS_PATH, "NE_Region.txt"),
                "10,20\n10,30\n20,30\n20,20\n10,20\n", StandardCharsets.UTF_8);
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences tray = new AppPreferences(context);
        SharedPreferences prefs = context.getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);

        // The leading plus sign checks that a signed latitude is still parsed; 15, 25 lies inside
        // the square.
        report("+15.0", "25.0");
        assertEquals(LocationPeriodicService.STATUS_STARTED, tray.getString("SHARED_PREF_KEY_TRIP_PREFIXNE", null));
        // A trip-scoped key for NE, expected to be removed when the trip ends.
        tray.put("trip.NE.catch", "12");

        report("15.0", "40.0");
        // The ended status is checked in the app's shared preferences, while the started status
        // above was read from the tray preferences.
        assertEquals(LocationPeriodicService.STATUS_ENDED, prefs.getString("SHARED_PREF_KEY_TRIP_PREFIXNE", null));
        assertFalse(tray.getBoolean("SHARED_PREF_KEY_REGION_PREFIXNE", true));
        assertFalse(tray.contains("trip.NE.catch"));

        Cursor rows = context.getContentResolver().query(VesselLocation.getContentUri(), null, null, null, null);
        // One row per report: the inside fix and the outside fix.
        assertEquals(2, rows.getCount());
    }

    @Test
    public void aRegionFileWithABlankLineIsSkippedAndTheNextRegionStillTracked() throws Exception {
        new File(Collect.FORMS_PATH).mkdirs();
        FileUtils.writeStringToFile(new File(Collect.FORMS_PATH, "formconfig.properties"), "Regions1=SW\nRegions2=NE\n", StandardCharsets.UTF_8);
        // Three corners then a blank line, with no closing point.
        FileUtils.writeStringToFile(new File(Collect.FORMS_PATH, "SW_Region.txt"),
                "-10,-20\n-10,-30\n-20,-30\n\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(Collect.FORMS_PATH, "NE_Region.txt"),
                "10,20\n10,30\n20,30\n20,20\n10,20\n", StandardCharsets.UTF_8);

        // The fix lies inside NE only, so the assertion shows SW's file did not stop NE from being
        // read.
        report("15.0", "25.0");

        assertEquals(LocationPeriodicService.STATUS_STARTED,
                new AppPreferences(RuntimeEnvironment.getApplication()).getString("SHARED_PREF_KEY_TRIP_PREFIXNE", null));
    }
}
