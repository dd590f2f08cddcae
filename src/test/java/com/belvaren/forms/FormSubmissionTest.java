/*
 * Each test puts a fresh installed app through one path of form submission or form listing. setUp
 * installs the shipped forms and starts the web service, and tearDown destroys the CMService
 * controller. Every test must therefore run startApp, which builds that controller, binds CM to
 * the forms hub and opens the hub. Tests that need satellite first call pairBeacon, and
 * setStrategy or writeDeclaration must rewrite form files before startApp. submitCatchReport waits
 * for the hub's submitted status, and poll then drives CM's queue by moving the clock forward and
 * draining CM's own looper until the beacon or web service shows the result.
 */
package com.belvaren.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.belvaren.LocationPeriodicService;
import com.belvaren.cm.database.ContentGateway;
import com.belvaren.cm.message.TextMessagePacket;
import com.belvaren.cm.service.CMService;
import com.belvaren.demo.R;
import com.belvaren.ui.FormsActivity;
import com.belvaren.ui.FormsActivityTest;
import com.belvaren.ui.HomeActivity;
import com.belvaren.ui.fragment.VesselDeclarationFragment;

import fr.mellaren.thorium.protocol.Constellation;
import fr.mellaren.thorium.standin.StandInBeacon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.Collect;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import webservice.WebServiceStandIn;

/**
 * Submitting the catch report from the forms hub, through CM's queue, by the form's strategy: to the
 * stand-in beacon, to the stand-in web service, and internet-first after an HTTP error; and the
 * declarations of the region the vessel is in.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FormSubmissionTest {

    /**
     * JUnit creates a new root for each test and deletes it afterwards, so files the web service
     * writes never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    /**
     * Stays null unless the test called pairBeacon, which is why tearDown checks it before
     * stopping.
     */
    private StandInBeacon beacon;
    private WebServiceStandIn web;
    /**
     * Assigned only in startApp; tearDown destroys it without a null check.
     */
    private ServiceController<CMService> service;
    private FormsActivity forms;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Puts the shipped files in Collect.FORMS_PATH first, because setUp and the tests then
        // read and rewrite files in that folder.
        FormsActivityTest.installShippedForms(app);
        // commit, not apply, writes the three zero timing values synchronously, so they are stored
        // before CM is built later in the test.
        app.getSharedPreferences("timing_shared_pref", Context.MODE_PRIVATE).edit()
                .putInt("timing_bt_status_key", 0).putInt("timing_bt_init_key", 0)
                .putInt("timing_cmservice_key", 0).commit();
        web = new WebServiceStandIn(folder.getRoot(), 0);
        web.start();
        // The internet-first test reloads this same file after setUp and overrides only its url
        // property.
        web.configure(new File(Collect.FORMS_PATH, "tcpipconfig.properties"));
    }

    @After
    public void tearDown() {
        // Runs before the web service stops, so CM stops its polling while its endpoint is still
        // up.
        service.destroy();
        web.stop();
        if (beacon != null) {
            beacon.stop();
        }
    }

    /** CM's 30 s poll of the beacon and its queue, run to its end. */
    private void poll() {
        // Moves the clock 31 s, one second past the 30 s period, so the next poll is due when the
        // looper is idled.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        // CMService keeps its Handler in the private field handler; idling that handler's looper
        // runs the due poll and whatever it posts there, rather than only the main looper.
        shadowOf(ReflectionHelpers.<Handler>getField(service.get(), "handler").getLooper()).idle();
    }

    /** The paired beacon CM reconnects to on its poll (the saved address). */
    private void pairBeacon() throws Exception {
        // Without BLUETOOTH_CONNECT, the adapter and device calls below would fail permission
        // checks on API levels that require it.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        // Listing the device as bonded lets code that reads the paired devices find this address.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // The shadow socket exposes both ends of the link: the sink receives what the app writes,
        // and the feeder supplies what the app reads. The beacon is started on exactly those two
        // streams.
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        beacon = new StandInBeacon(Constellation.TST, 30712);
        beacon.start(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
        // Saved under CM's MAC key so the poll reconnects to this device without any discovery
        // step.
        app.getSharedPreferences("cmservice_prefs", Context.MODE_PRIVATE).edit()
                .putString("cmservice_key_mac_addr", device.getAddress()).commit();
    }

    /**
     * The shipped form with another strategy, sent as the filled XML: CM sends a binary template's
     * output by satellite whatever the strategy.
     */
    private void setStrategy(int strategy) throws Exception {
        File form = new File(Collect.FORMS_PATH, "catch_report.xml");
        // Only a value of 1 is replaced, so the form must still hold the shipped strategy; for
        // example, setStrategy(4) turns "<communication_strategy>1<" into
        // "<communication_strategy>4<". Because "." does not cross line breaks, replaceFirst
        // removes the clsaProcessingFile element only when it sits on a single line.
        String xml = new String(Files.readAllBytes(form.toPath()), "UTF-8")
                .replace("<communication_strategy>1<", "<communication_strategy>" + strategy + "<")
                .replaceFirst("<clsaProcessingFile>.*</clsaProcessingFile>", "");
        // Overwrites the installed form in place, so the call must come after setUp and before
        // startApp.
        Files.write(form.toPath(), xml.getBytes("UTF-8"));
    }

    /** Starts CM (polling) and the forms hub bound to it. */
    private void startApp() throws Exception {
        // Taken before CM starts so it can be restored right after.
        Thread.UncaughtExceptionHandler testHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Creates CM and starts it with flags 0 and start id 1, which begins its polling.
        service = Robolectric.buildService(CMService.class).create().startCommand(0, 1);
        // CM installs its crash reporter, which ends the process; the test JVM keeps its own.
        Thread.setDefaultUncaughtExceptionHandler(testHandler);
        Intent cm = new Intent(app, CMService.class);
        // Makes bindService for CM's component return this instance's binder, so the hub talks to
        // the same CM that poll drives.
        shadowOf(app).setComponentNameAndServiceForBindService(cm.getComponent(), service.get().onBind(cm));
        // setup() takes the hub through create, start and resume, and visible() attaches its
        // window so clicks reach its views.
        forms = Robolectric.buildActivity(FormsActivity.class).setup().visible().get();
    }

    /** Fills the catch report, sends it, and lets the hub submit it; returns the instance file. */
    private File submitCatchReport() throws Exception {
        FormEntryActivity entry = FormsActivityTest.openBlankForm(forms).get();
        // Values are passed as Object in question order, mixing Integer and String answers;
        // FormsActivityTest.answer applies each one.
        for (Object answer : Arrays.asList("Albatross", 0, 0, "1200", "-12.5", "-150.25")) {
            FormsActivityTest.answer(entry, answer);
        }
        entry.findViewById(R.id.form_entry_send).performClick();
        // The returned Intent's data URI identifies the instance row that is queried below.
        Intent result = FormsActivityTest.returnToHub(forms, entry);
        // A one-element array per column lets the lambda store values, since it cannot assign
        // local variables.
        String[] row = new String[2];
        // The row is read again on each check until its status is "submitted"; the path from that
        // last read is returned.
        FormsActivityTest.await(() -> {
            Cursor c = app.getContentResolver().query(result.getData(), new String[] { "status", "instanceFilePath" }, null, null, null);
            c.moveToFirst();
            row[0] = c.getString(0);
            row[1] = c.getString(1);
            c.close();
            return "submitted".equals(row[0]);
        });
        return new File(row[1]);
    }

    @Test
    public void bySatelliteTheTemplatePayloadReachesTheBeacon() throws Exception {
        pairBeacon();
        startApp();
        File instance = submitCatchReport();
        // Up to four polls, ending at the first received frame. If none arrives, get(0) below
        // throws and the test fails.
        for (int i = 0; i < 4 && beacon.getReceivedFrames().isEmpty(); i++) {
            poll();
        }
        byte[] frame = beacon.getReceivedFrames().get(0);
        assertEquals("#0015;3,", new String(frame, 0, 8, "US-ASCII"));
        StringBuilder bits = new StringBuilder();
        // Each byte after the 8-byte header becomes eight bits. For example, 5 gives "101", which
        // is padded to "00000101". The & 0xff turns a negative byte such as -1 into 255, giving
        // "11111111".
        for (int i = 8; i < frame.length; i++) {
            bits.append(String.format("%8s", Integer.toBinaryString(frame[i] & 0xff)).replace(' ', '0'));
        }
        // The expected bits come from running the same processing file on the stored instance.
        // Only a prefix is compared, because the frame's bits fill whole bytes: a 13-bit payload
        // occupies 16 bits, and the last 3 are not checked.
        String payload = new FormProcessor(app, new File(Collect.FORMS_PATH, "catch_report_processing.txt"))
                .processBinaryForm(instance);
        assertEquals(payload, bits.substring(0, payload.length()));
    }

    @Test
    public void aFormWhoseProcessingFailsIsReportedToTheHubAndToHomeAndTheAppStaysUp() throws Exception {
        File processing = new File(Collect.FORMS_PATH, "catch_report_processing.txt");
        // Every binary_number type in the processing file becomes binary_weight, which makes
        // processing of the filled form fail.
        Files.write(processing.toPath(), new String(Files.readAllBytes(processing.toPath()), "UTF-8")
                .replace("type=binary_number", "type=binary_weight").getBytes("UTF-8"));
        pairBeacon();
        startApp();
        // Home of an app that has run before: it copies no form assets over the changed file.
        app.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE).edit()
                .putInt("SHARED_PREF_VERSION", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode).commit();
        // Home is created next to the hub, so each of the two screens can show its own failure
        // dialog.
        Robolectric.buildActivity(HomeActivity.class).setup();
        // The hub still records the form as submitted; the failure appears only once CM processes
        // its queue on a poll.
        submitCatchReport();
        String title = app.getString(R.string.form_submission_failure_dialog_title);
        // At most four rounds, stopping at two shown dialogs. Each round polls CM, sleeps so
        // background work can post its results, and drains the main looper so posted dialogs
        // appear.
        for (int i = 0; i < 4 && ShadowDialog.getShownDialogs().size() < 2; i++) {
            poll();
            FormsActivityTest.await(() -> true);
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
        }
        int failureDialogs = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only AlertDialogs with the failure title are counted. String.valueOf turns a missing
            // title into "null", so such dialogs never match.
            if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                failureDialogs++;
            }
        }
        assertEquals(2, failureDialogs);
    }

    @Test
    public void byInternetTheServiceReceivesTheFormAsJson() throws Exception {
        // No beacon is paired, so the form can only reach the web service.
        setStrategy(2);
        startApp();
        File instance = submitCatchReport();
        File uploads = web.getFolder("forms");
        // listFiles below is only called after the forms folder appears, within at most three
        // polls.
        for (int i = 0; i < 3 && !uploads.exists(); i++) {
            poll();
        }
        JSONObject json = new JSONObject(new String(Files.readAllBytes(uploads.listFiles()[0].toPath()), "UTF-8"));
        assertEquals(new String(Files.readAllBytes(instance.toPath()), "UTF-8"), json.getString("Content"));
        // "_0" is added before the extension; for example, "a.xml" is expected as "a_0.xml".
        assertEquals(instance.getName().replace(".xml", "_0.xml"), json.getString("FormName"));
        assertEquals("1", json.getString("FormType"));
        // The actual Date value is passed as the failure message. A matching value looks like
        // "/Date(123-0400)/".
        assertTrue(json.getString("Date"), json.getString("Date").matches("/Date\\(\\d+-0400\\)/"));
        assertEquals("", json.getString("ThoriumId"));
        assertEquals("", json.getString("Email"));
        assertTrue(json.getLong("RequestId") > 0);
        // Seven keys means the payload has nothing beyond the seven fields asserted above.
        assertEquals(7, json.length());
    }

    @Test
    public void internetFirstAfterAnHttpErrorGoesBySatelliteOnceTheNetworkIsGone() throws Exception {
        setStrategy(4);
        Properties config = new Properties();
        File tcpip = new File(Collect.FORMS_PATH, "tcpipconfig.properties");
        try (FileInputStream in = new FileInputStream(tcpip)) {
            config.load(in);
        }
        // The base URL plus "nothing/" is a path the web service answers with 404, as the comment
        // below says. Properties.store rewrites the whole file, dropping its original comments.
        config.setProperty("url", web.getBaseUrl() + "nothing/");
        try (FileOutputStream out = new FileOutputStream(tcpip)) {
            config.store(out, null);
        }
        pairBeacon();
        startApp();
        File instance = submitCatchReport();
        // The upload is answered 404: the request stays queued for the next poll, nothing goes out.
        poll();
        poll();
        assertTrue(beacon.getReceivedFrames().isEmpty());
        // A count of exactly 1 shows the failed upload was kept for retry rather than dropped or
        // duplicated.
        Cursor request = ContentGateway.getPendingRequests(app);
        assertEquals(1, request.getCount());
        request.close();

        // With no active network, CM's next polls send the queued form by satellite.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (int i = 0; i < 4 && beacon.getReceivedFrames().isEmpty(); i++) {
            poll();
        }
        byte[] frame = beacon.getReceivedFrames().get(0);
        // The packet is parsed from the bytes after the 8-byte header, the same header length the
        // satellite test checks.
        TextMessagePacket packet = new TextMessagePacket(Arrays.copyOfRange(frame, 8, frame.length));
        assertEquals(instance.getName().replace(".xml", "_0.zip"), packet.getFileName());
        // The forms folder was never created, so no upload reached the web service, before or
        // after the 404.
        assertFalse(web.getFolder("forms").exists());
    }

    /** A declaration form for one region, made from the shipped form. */
    private static void writeDeclaration(String region) throws Exception {
        File form = new File(Collect.FORMS_PATH, "catch_report.xml");
        String xml = new String(Files.readAllBytes(form.toPath()), "UTF-8")
                .replace("Catch report", "Vessel Declaration " + region)
                .replace("id=\"catch_report\"", "id=\"declaration_" + region + "\"")
                .replace("Logbooks", "Declarations")
                .replace("<rule_file>", "<region>" + region + "</region><show_in>true</show_in><show_out>false</show_out><rule_file>");
        Files.write(new File(Collect.FORMS_PATH, "declaration_" + region + ".xml").toPath(), xml.getBytes("UTF-8"));
    }

    @Test
    public void declarationsOfTheRegionTheVesselIsInAreListed() throws Exception {
        writeDeclaration("North");
        writeDeclaration("South");
        // APPEND keeps the shipped formconfig.properties entries and adds the declaration name and
        // both regions after them.
        Files.write(new File(Collect.FORMS_PATH, "formconfig.properties").toPath(),
                "decla1=Vessel Declaration\nRegions1=North\nRegions2=South\n".getBytes("UTF-8"), StandardOpenOption.APPEND);
        // Each region is a closed ring of five points whose last point repeats the first. North
        // spans 10 to 20 on both axes, so the fix at (15, 15) lies inside it. South spans -20 to
        // -10 on its first axis, so 15 falls outside it.
        Files.write(new File(Collect.FORMS_PATH, "North_Region.txt").toPath(), "10,10\n10,20\n20,20\n20,10\n10,10\n".getBytes("UTF-8"));
        Files.write(new File(Collect.FORMS_PATH, "South_Region.txt").toPath(), "-20,10\n-20,20\n-10,20\n-10,10\n-20,10\n".getBytes("UTF-8"));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(15);
        fix.setLongitude(15);
        // The fix is given directly to the service's listener before the hub starts, so the
        // vessel's position is known when the declarations are listed.
        Robolectric.buildService(LocationPeriodicService.class).create().get().onLocationChanged(fix);

        startApp();
        // The action bar's list: Blank forms, Drafts, Submitted, Declarations.
        assertTrue(forms.onNavigationItemSelected(3, 3));
        // Runs the fragment transaction the selection posted, so the fragment is attached before
        // it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment declarations = forms.getSupportFragmentManager().findFragmentById(R.id.root_activity_forms);
        assertTrue(declarations instanceof VesselDeclarationFragment);
        ExpandableListView list = (ExpandableListView) declarations.getView().findViewById(R.id.explistview_formsForms_blankForms);
        // The list gets its adapter only after loading finishes, so the check waits for it.
        FormsActivityTest.await(() -> list.getExpandableListAdapter() != null);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // One group with one child shows that only North's declaration is listed and South's is
        // filtered out.
        assertEquals(1, adapter.getGroupCount());
        assertEquals(1, adapter.getChildrenCount(0));
        assertEquals("Vessel Declaration North", ((TextView) adapter.getChildView(0, 0, true, null, list)).getText().toString());
    }
}
