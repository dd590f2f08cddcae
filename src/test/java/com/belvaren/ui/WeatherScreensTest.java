/*
 * Robolectric tests of the weather screens as a user drives them: the zone spinners filled from
 * shipped CSV data, validation of a coordinates request, the limit on waiting requests, the
 * decoded typhoon alert and its tab, opening and deleting a report, and the route from an alert
 * broadcast to the typhoon tab. Work done on worker threads is waited for with await, which idles
 * the main looper until a condition holds, or with settle, which idles for a fixed time. Both are
 * static, like the context-taking count, so WeatherBeaconTest reuses them. The tests run against
 * the demo rows the database starts with.
 */
package com.belvaren.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvaren.cm.database.ContentGateway;
import com.belvaren.data.contact.Notice;
import com.belvaren.data.util.WeatherDbUtil;
import com.belvaren.demo.R;
import com.belvaren.ui.fragment.TooManyRequestsFragment;
import com.belvaren.ui.fragment.WeatherAlertFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 36-43: the weather screens as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class WeatherScreensTest {

    private Application app;

    @Before
    public void application() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Loaders and the zone task run on worker threads and post back to the main looper. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about 5 s in all. The loop ends as soon as done is true and
        // never fails by itself, so a timeout is reported by the caller's next assertion.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A final idle runs anything posted after the last check or the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void settle() throws InterruptedException {
        // Ten rounds of idle plus a 50 ms sleep, about half a second, for work that has no
        // condition to wait on.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int count(Uri uri, String selection, String... args) {
        return count(app, uri, selection, args);
    }

    static int count(Context context, Uri uri, String selection, String... args) {
        // try-with-resources closes the cursor after counting; a null selection counts every row
        // under the uri.
        try (Cursor c = context.getContentResolver().query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }

    /**
     * Each spinner item is a cursor moved to that position, so reading the column gives one value
     * per entry in display order.
     */
    private static List<String> items(Spinner spinner, String column) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < spinner.getCount(); i++) {
            Cursor row = (Cursor) spinner.getItemAtPosition(i);
            names.add(row.getString(row.getColumnIndex(column)));
        }
        return names;
    }

    @Test
    public void zoneTablesLoadFromTheShippedCsvsIntoTheRequestLists() throws Exception {
        WeatherNewRequestActivity activity = Robolectric.buildActivity(WeatherNewRequestActivity.class).setup().get();
        // The zone table is filled in the background, so the test waits for 8 rows and then
        // asserts the count, so that a timeout fails here.
        await(() -> count(WeatherDbUtil.noaaForecastZoneUri, null) == 8);
        assertEquals(8, count(WeatherDbUtil.noaaForecastZoneUri, null));

        Spinner type = (Spinner) activity.findViewById(R.id.spinner_weather_newRequest_type);
        Spinner area = (Spinner) activity.findViewById(R.id.spinner_weather_newRequest_area);
        Spinner zone = (Spinner) activity.findViewById(R.id.spinner_weather_newRequest_zone);
        // Type index 2 gives three area names and, for the first sub-area, two zone codes; index 3
        // switches the areas to the two offshore ones.
        type.setSelection(2);
        await(() -> zone.getCount() == 2);
        assertEquals(List.of("Atlantic", "Gulf of Mexico", "Pacific"), items(area, "NOAAFORECASTZONE_AREA_NAME"));
        // The first area's first sub-area (Chesapeake Bay) holds two zones.
        assertEquals(List.of("ANZ530", "ANZ531"), items(zone, "NOAAFORECASTZONE_ZONE_CODE"));

        type.setSelection(3);
        await(() -> area.getCount() == 2);
        assertEquals(List.of("Atlantic Offshore", "Pacific Offshore"), items(area, "NOAAFORECASTZONE_AREA_NAME"));
    }

    @Test
    public void coordinatesRequestWithoutAPositionIsRefused() throws Exception {
        WeatherNewRequestActivity activity = Robolectric.buildActivity(WeatherNewRequestActivity.class).setup().get();
        // The row count is taken before sending, so the test can show afterwards that nothing was
        // inserted.
        int rows = count(WeatherDbUtil.weatherUri, null);

        // With latitude and longitude blank, sending must stop at validation: the latitude-blank
        // toast is the latest one and the row count stays the same.
        shadowOf(activity).clickMenuItem(R.id.menuItem_weather_newRequest_send);
        settle();

        assertEquals(activity.getString(R.string.toast_weather_newRequest_validationError_latitudeBlank),
                ShadowToast.getTextOfLatestToast());
        assertEquals(rows, count(WeatherDbUtil.weatherUri, null));
    }

    @Test
    public void fiveWaitingRequestsShowTheTooManyRequestsScreen() throws Exception {
        WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        // The waiting selection matches status 101 or 102 with a request date within the last day;
        // dayAgo is the current time minus 86,400,000 ms, passed as the selection argument.
        String waiting = "(WEATHER_STATUS = 101 or WEATHER_STATUS = 102) and WEATHER_REQUEST_DATE > ?";
        String dayAgo = String.valueOf(System.currentTimeMillis() - 86400000L);
        settle();
        // The demo data holds four waiting requests: a new one may still be asked for.
        assertEquals(4, count(WeatherDbUtil.weatherUri, waiting, dayAgo));
        // With four waiting requests, the menu item still starts the new-request screen.
        shadowOf(activity).clickMenuItem(R.id.menuItem_weatherReports_newReport);
        assertEquals(WeatherNewRequestActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The saved request makes five waiting rows, so the same menu item must now show the
        // fragment tagged "toomany" instead of starting a screen.
        WeatherDbUtil.saveWeather(activity, new Notice("Coordinates", new Date(), "12.5N, 45.25W", 99L, null));
        settle();
        shadowOf(activity).clickMenuItem(R.id.menuItem_weatherReports_newReport);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("toomany") instanceof TooManyRequestsFragment);
        // getNextStartedActivity removes the intent it returns, so the one checked above is gone
        // and null here means the second click started nothing.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    public void marlinAlertPayloadIsDecodedIntoAnAlertRowShownOnTheTyphoonTab() throws Exception {
        // The extra asks the screen to open on its typhoon tab; the qualifier gives this test a
        // 1280×800 dp screen.
        Intent intent = new Intent(app, MarlinWeatherActivity.class).putExtra(MarlinWeatherActivity.TAB_TO_SELECT_EXTRA,
                MarlinWeatherActivity.TAB_TYPHOON);
        MarlinWeatherActivity activity = Robolectric.buildActivity(MarlinWeatherActivity.class, intent).setup().get();

        // The demo alert payload (base64 of the bit-packed alert) is decoded when the CM database is made.
        try (Cursor c = app.getContentResolver().query(ContentGateway.marlinWeatherAlertTableUri, null, null, null, null)) {
            // The alert table must have a first row, holding the name MegaTyphon, month 8 and day
            // 29.
            assertTrue(c.moveToFirst());
            assertEquals("MegaTyphon", c.getString(c.getColumnIndex("ALERT_TYPHOON_NAME")));
            assertEquals(8, c.getInt(c.getColumnIndex("ALERT_MONTH")));
            assertEquals(29, c.getInt(c.getColumnIndex("ALERT_DAY")));
        }
        TextView name = (TextView) activity.findViewById(R.id.txt_typhoon_name);
        // The name view may be null or still empty while the tab loads; the condition covers both,
        // and the assertions after it fail if the wait timed out.
        await(() -> name != null && "MegaTyphon".contentEquals(name.getText()));
        assertNotNull(name);
        assertEquals("MegaTyphon", name.getText().toString());
    }

    @Test
    public void openingAReportShowsItAndDeleteRemovesIt() throws Exception {
        WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listview_weatherReports);
        await(() -> list.getCount() > 0);
        // The row id is read before the click, so the row can be queried afterwards by appending
        // it to the weather uri.
        long id = list.getItemIdAtPosition(0);
        shadowOf(list).performItemClick(0);
        // The intent the list click started is the one handed to the detail activity built next.
        Intent open = shadowOf(activity).getNextStartedActivity();

        WeatherReportDetailActivity detail = Robolectric.buildActivity(WeatherReportDetailActivity.class, open).setup().get();
        Uri row = WeatherDbUtil.weatherUri.buildUpon().appendPath(String.valueOf(id)).build();
        try (Cursor c = app.getContentResolver().query(row, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The opened row must have status 104, and the detail view must show its content
            // exactly.
            assertEquals(104, c.getInt(c.getColumnIndex("WEATHER_STATUS")));
            assertEquals(c.getString(c.getColumnIndex("WEATHER_REPORT_CONTENT")),
                    ((TextView) detail.findViewById(R.id.txt_weatherReport_content)).getText().toString());
        }
        // Delete opens a confirmation AlertDialog; the test clicks its positive button, then
        // expects the screen to be finishing and the row gone.
        shadowOf(detail).clickMenuItem(R.id.menuItem_weather_reportDetail_delete);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(detail.isFinishing());
        // Querying the row's own uri returns no rows once it has been deleted.
        assertEquals(0, count(row, null));
    }

    @Test
    public void typhoonAlertBroadcastOffersTheTyphoonTab() throws Exception {
        WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        // CM broadcasts the alert. Android hands a receiver that an activity registered that activity
        // as its context; Robolectric hands the base context, so the delivery is done as Android does it.
        Intent broadcast = new Intent("com.belvaren.demo.action.marlinweatheralert");
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(broadcast)) {
            receiver.onReceive(activity, broadcast);
        }
        shadowOf(Looper.getMainLooper()).idle();

        // The alert fragment is found by its TAG. Its positive button must start
        // MarlinWeatherActivity on the typhoon tab, and the -1 default makes a missing extra fail.
        WeatherAlertFragment alert = (WeatherAlertFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(WeatherAlertFragment.TAG);
        ((AlertDialog) alert.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MarlinWeatherActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MarlinWeatherActivity.TAB_TYPHOON, next.getIntExtra(MarlinWeatherActivity.TAB_TO_SELECT_EXTRA, -1));
    }
}
