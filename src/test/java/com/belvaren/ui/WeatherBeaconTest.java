/*
 * End-to-end Robolectric tests in which weather requests and reports pass through a running
 * CMService and a StandInBeacon attached to a shadowed Bluetooth socket. startCmWithBeacon sets up
 * the paired device, zeroed timings and the saved address, starts the beacon on the socket's
 * streams, starts CM, and registers its binder so that screens binding to CMService reach it. poll
 * moves the clock past CM's polling period and drains the main looper. Tests queue mail on the
 * beacon or inspect the frames it received, poll a bounded number of times until the content
 * provider shows the expected row, and then assert.
 */
package com.belvaren.ui;

import static com.belvaren.ui.WeatherScreensTest.await;
import static com.belvaren.ui.WeatherScreensTest.count;
import static com.belvaren.ui.WeatherScreensTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvaren.StartApp;
import com.belvaren.cm.service.CMService;
import com.belvaren.data.contact.Notice;
import com.belvaren.data.util.WeatherDbUtil;
import com.belvaren.demo.R;
import com.google.common.primitives.Bytes;

import fr.mellaren.thorium.message.MailMessage;
import fr.mellaren.thorium.protocol.Constellation;
import fr.mellaren.thorium.protocol.MessageType;
import fr.mellaren.thorium.protocol.NetworkType;
import fr.mellaren.thorium.standin.StandInBeacon;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.Collect;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import webservice.WebServiceStandIn;

/**
 * Jobs 37-38 through CM and the stand-in beacon. The plain Application keeps the test JVM's own
 * uncaught-exception handler (the app's crash reporter exits the process), as in CMServiceTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WeatherBeaconTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private StandInBeacon beacon;
    private ServiceController<CMService> cm;

    @Before
    public void application() {
        // External storage is reported as mounted before each test, so code that checks the
        // storage state sees it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopCm() {
        // cm is set only by startCmWithBeacon, which also sets beacon, so one null check covers
        // both; tests that never started CM skip the teardown.
        if (cm != null) {
            cm.destroy();
            beacon.stop();
        }
    }

    /** A paired beacon (its address saved by the pairing screen) with Bluetooth on, and CM running, as on board. */
    private void startCmWithBeacon() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The three timing keys are zeroed, so the waits TimingUtils.pauseFromPreference reads
        // from them add no delay while CM starts up.
        app.getSharedPreferences("timing_shared_pref", Context.MODE_PRIVATE).edit().putInt("timing_bt_status_key", 0)
                .putInt("timing_bt_init_key", 0).putInt("timing_cmservice_key", 0).commit();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The device must be both in the bonded set and stored under cmservice_key_mac_addr for it
        // to count as the paired beacon.
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        app.getSharedPreferences("cmservice_prefs", Context.MODE_PRIVATE).edit()
                .putString("cmservice_key_mac_addr", device.getAddress()).commit();
        // The beacon is wired to this socket: the output sink carries what is written to the
        // socket, and the input feeder supplies what is read from it.
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        // The number 30712 given to the beacon comes back later as the first int of the position
        // frame the test asserts.
        beacon = new StandInBeacon(Constellation.TST, 30712);
        beacon.start(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
        // the notification sound CM plays for a received report
        StartApp.addNotificationSound(app);
        // The default uncaught-exception handler is saved before CM is created and restored
        // afterwards, so any handler installed during creation does not replace the test JVM's.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        cm = Robolectric.buildService(CMService.class).create().startCommand(0, 1);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // Registering CM's binder for its component lets any bindService call for CMService
        // receive this running instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CMService.class),
                cm.get().onBind(new Intent(app, CMService.class)));
        // An initial poll runs one CM cycle against the beacon before the test body starts.
        poll();
    }

    /** The new-request screen with the position 12.5N, 45.25W typed in. */
    private static WeatherNewRequestActivity coordinatesRequest() throws InterruptedException {
        WeatherNewRequestActivity activity = Robolectric.buildActivity(WeatherNewRequestActivity.class).setup().get();
        // The fields are filled only after the screen settles. Selecting index 1 on the longitude
        // spinner gives what the tests check as west: longitude -45.25 and the location text
        // "12.5N, 45.25W".
        settle();
        ((TextView) activity.findViewById(R.id.edttxt_weather_newRequest_latitude)).setText("12.5");
        ((TextView) activity.findViewById(R.id.edttxt_weather_newRequest_longitude)).setText("45.25");
        ((Spinner) activity.findViewById(R.id.spinner_weather_newRequest_long)).setSelection(1);
        return activity;
    }

    /** CM's 30 s poll of the beacon. */
    private static void poll() throws InterruptedException {
        // 31 s is just past the 30 s period, so each call triggers one poll; settle then lets the
        // results reach the main looper.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        settle();
    }

    @Test
    public void twoPartWeatherReportMailIsReassembledIntoOneReportInTheList() throws Exception {
        startCmWithBeacon();
        // The coordinates request the user sent earlier, client id 99.
        WeatherDbUtil.saveWeather(app, new Notice("Coordinates", new Date(), "12.5N, 45.25W", 99L, null));
        WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        settle();

        // The weather service answers in two mails, subject "request.part.total"; the second comes first.
        for (String[] part : new String[][] {{"99.2.2", "SW WINDS 10 KT."}, {"99.1.2", "GALE WARNING. "}}) {
            MailMessage mail = new MailMessage(Constellation.TST, NetworkType.IRIDIUM);
            mail.setRecipient("weather@vendor.example");
            mail.setBody(part[0]);
            mail.setFooter(part[1]);
            // The parts arrive in reverse order, so the joined text depends on ordering by part
            // number, not by arrival.
            beacon.queueMessage(MessageType.MAIL, mail.getRawBytes());
        }
        String report = "WEATHER_STATUS = 103 AND WEATHER_REPORT_CONTENT = ?";
        // At most four polls are allowed for both mails to be fetched and joined. The loop stops
        // as soon as the joined row with status 103 exists, and a timeout shows up as a count of 0
        // in the assertion below.
        for (int i = 0; i < 4 && count(app, WeatherDbUtil.weatherUri, report, "GALE WARNING. SW WINDS 10 KT.") == 0; i++) {
            poll();
        }
        // Exactly one row must hold part 1 "GALE WARNING. " followed by part 2 "SW WINDS 10 KT.".
        assertEquals(1, count(app, WeatherDbUtil.weatherUri, report, "GALE WARNING. SW WINDS 10 KT."));

        ListView list = (ListView) activity.findViewById(R.id.listview_weatherReports);
        // Waits until the list's loader shows four rows, then reads each row's report text from
        // its cursor.
        await(() -> list.getCount() == 4);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            Cursor row = (Cursor) list.getItemAtPosition(i);
            shown.add(row.getString(row.getColumnIndex("WEATHER_REPORT_CONTENT")));
        }
        assertTrue(shown.toString(), shown.contains("GALE WARNING. SW WINDS 10 KT."));
    }

    @Test
    public void coordinatesRequestBySatelliteReachesTheBeaconAsAPositionFrameAndItsReportIsFiledUnderIt() throws Exception {
        startCmWithBeacon();
        WeatherNewRequestActivity activity = coordinatesRequest();
        // Sending first writes a row with the typed location. CM is then polled at most three
        // times, stopping once the beacon has received a frame.
        shadowOf(activity).clickMenuItem(R.id.menuItem_weather_newRequest_send);
        await(() -> count(app, WeatherDbUtil.weatherUri, "WEATHER_LOCATION = ?", "12.5N, 45.25W") == 1);
        for (int i = 0; i < 3 && beacon.getReceivedFrames().isEmpty(); i++) {
            poll();
        }

        // PositionMessage (little-endian): TID, request id, type 3 (coordinates), then longitude and latitude in
        // millionths of a degree.
        byte[] frame = beacon.getReceivedFrames().get(0);
        // 29 bytes = 4 (30712) + 8 (request id 1) + 1 (type 3) + 8 (longitude -45.25 × 1,000,000 =
        // -45250000) + 8 (latitude 12.5 × 1,000,000 = 12500000).
        byte[] message = ByteBuffer.allocate(29).order(ByteOrder.LITTLE_ENDIAN).putInt(30712).putLong(1L).put((byte) 3)
                .putLong(-45250000L).putLong(12500000L).array();
        // An index greater than 0 requires the message to sit inside the frame after at least one
        // leading byte, not at its start.
        assertTrue(Collections.indexOfSubList(Bytes.asList(frame), Bytes.asList(message)) > 0);

        // The weather service answers request 1 by mail while the weather screen is open; the
        // demo's sample rows hold id 1 too.
        Robolectric.buildActivity(WeatherActivity.class).setup();
        MailMessage mail = new MailMessage(Constellation.TST, NetworkType.IRIDIUM);
        mail.setRecipient("weather@vendor.example");
        // Following the request.part.total subject form, "1.1.1" reads as request 1, part 1 of 1,
        // so this single mail is a complete report.
        mail.setBody("1.1.1");
        mail.setFooter("NE WINDS 15 KT.");
        beacon.queueMessage(MessageType.MAIL, mail.getRawBytes());
        String report = "WEATHER_STATUS = 103 AND WEATHER_LOCATION = ? AND WEATHER_REPORT_CONTENT = ?";
        for (int i = 0; i < 4 && count(app, WeatherDbUtil.weatherUri, report, "12.5N, 45.25W", "NE WINDS 15 KT.") == 0; i++) {
            poll();
        }
        // The report must land on the row with the typed position, even though demo rows also
        // carry id 1.
        assertEquals(1, count(app, WeatherDbUtil.weatherUri, report, "12.5N, 45.25W", "NE WINDS 15 KT."));
        // Status 105 must be on the typed-position row and on no other row, so the demo rows with
        // id 1 are left untouched.
        assertEquals(1, count(app, WeatherDbUtil.weatherUri, "WEATHER_STATUS = 105 AND WEATHER_LOCATION = ?", "12.5N, 45.25W"));
        assertEquals(0, count(app, WeatherDbUtil.weatherUri, "WEATHER_STATUS = 105 AND WEATHER_LOCATION != ?", "12.5N, 45.25W"));
    }

    @Test
    public void coordinatesRequestByInternetReachesTheWebService() throws Exception {
        WebServiceStandIn web = new WebServiceStandIn(tmp.newFolder("web"), 0);
        web.start();
        try {
            web.configure(new File(Collect.FORMS_PATH, "tcpipconfig.properties"));
            startCmWithBeacon();
            WeatherNewRequestActivity activity = coordinatesRequest();
            ((Spinner) activity.findViewById(R.id.spinner_weather_newRequest_strategy)).setSelection(1);
            // Strategy index 1 selects sending by internet; settling lets the selection take
            // effect before Send is clicked.
            settle();
            shadowOf(activity).clickMenuItem(R.id.menuItem_weather_newRequest_send);
            File received = web.getFolder("weather");
            // File.list() returns null while the folder does not yet exist, so both null and empty
            // keep polling, at most three times.
            for (int i = 0; i < 3 && (received.list() == null || received.list().length == 0); i++) {
                poll();
            }

            // The first received file is parsed as JSON, and its Weather object must hold the
            // signed decimal coordinates to within 1e-6.
            JSONObject weather = new JSONObject(FileUtils.readFileToString(received.listFiles()[0],
                    StandardCharsets.UTF_8)).getJSONObject("Weather");
            assertEquals(12.5, weather.getDouble("Lat"), 1e-6);
            assertEquals(-45.25, weather.getDouble("Lon"), 1e-6);
            // An empty list of received frames shows the request did not also go out by satellite.
            assertTrue(beacon.getReceivedFrames().isEmpty());
        } finally {
            // stop runs in finally, so the server shuts down even when an assertion fails.
            web.stop();
        }
    }
}
