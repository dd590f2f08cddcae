/*
 * Runs CMService end to end over a shadowed Bluetooth RFCOMM socket, with a StandInBeacon on the
 * far side and a CmClient bound to the service. start attaches the beacon to the socket's streams
 * before the service is built and then registers the service's binder, so bindAndConnect can bind
 * the client and connect to the paired device. The client's callback is a dynamic proxy that
 * records every call in the calls list, and waitFor removes matches from that list in arrival
 * order. Polls move the system clock forward and then sleep for real time, because the service's
 * own threads do the work. Results are read back through the callbacks, the beacon's received
 * frames, ContentGateway and the update folder.
 */
package com.belvaren.cm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.os.IBinder;
import android.os.Looper;

import com.belvaren.AppConstants;
import com.belvaren.StartApp;
import com.belvaren.cm.callback.CmCallback;
import com.belvaren.cm.callback.CmClient;
import com.belvaren.cm.command.message.EmailMessage;
import com.belvaren.cm.command.message.RegistrationInfo;
import com.belvaren.cm.database.ContentGateway;
import com.belvaren.cm.message.DataBlockPacket;
import com.belvaren.cm.message.TextMessagePacket;

import fr.mellaren.thorium.message.MailMessage;
import fr.mellaren.thorium.protocol.Constellation;
import fr.mellaren.thorium.protocol.MessageType;
import fr.mellaren.thorium.protocol.NetworkType;
import fr.mellaren.thorium.standin.StandInBeacon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * CMService with a bound CmClient and a stand-in beacon on the Bluetooth link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CMServiceTest {

    /**
     * This is the standard serial port profile UUID; the test opens its socket with it and hands
     * that socket's streams to the beacon.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * The terminal id the beacon reports; bindAndConnect expects it back as the second argument of
     * onServiceStatus, and the packets in the zip test carry it too.
     */
    private static final int TID = 30712;

    private Context context;
    private BluetoothDevice device;
    private StandInBeacon beacon;
    private ServiceController<CMService> controller;
    private CmClient client;
    /** Every callback the client received: name then arguments. */
    private final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());

    @Before
    public void pairDevice() throws Exception {
        context = RuntimeEnvironment.getApplication();
        shadowOf((Application) context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // commit writes the zeroed timing values synchronously, so they are stored before the
        // service is created and reads them.
        context.getSharedPreferences("timing_shared_pref", Context.MODE_PRIVATE).edit()
                .putInt("timing_bt_status_key", 0).putInt("timing_bt_init_key", 0)
                .putInt("timing_cmservice_key", 0).commit();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        // Making the device the only bonded one lets the service find it among the adapter's
        // paired devices.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // The notification sound the service plays for received mail.
        StartApp.addNotificationSound(context);
    }

    /** Starts a beacon of that type on the link, then the service. */
    private void start(Constellation type) throws Exception {
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(SPP_UUID));
        beacon = new StandInBeacon(type, TID);
        // The beacon writes into the socket's input feeder and reads the service's writes from the
        // output sink.
        beacon.start(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
        // The test's handler is saved before the service is created, because creating the service
        // replaces it.
        Thread.UncaughtExceptionHandler testHandler = Thread.getDefaultUncaughtExceptionHandler();
        controller = Robolectric.buildService(CMService.class).create().startCommand(0, 1);
        // The service installs its crash reporter, which ends the process; the test JVM keeps its own.
        Thread.setDefaultUncaughtExceptionHandler(testHandler);
        IBinder binder = controller.get().onBind(new Intent(context, CMService.class));
        // Registering the binder lets CmClient.bindService resolve to this running service rather
        // than starting another one.
        shadowOf((Application) context).setComponentNameAndServiceForBindService(
                new ComponentName(context, CMService.class), binder);
    }

    @After
    public void stop() {
        // The client and controller are each checked for null, because a test can fail before it
        // creates either one.
        if (client != null) {
            client.disconnect();
            client.release();
        }
        if (controller != null) {
            controller.destroy();
            beacon.stop();
        }
    }

    /** Binds a client of the given types (bit mask) and connects the beacon through it. */
    private void bindAndConnect(int clientType) throws Exception {
        if (beacon == null) {
            // A TST beacon is the default; tests that need another type call start first, so
            // beacon is already set here.
            start(Constellation.TST);
        }
        client = new CmClient(context, clientType, (CmCallback) Proxy.newProxyInstance(
                CmCallback.class.getClassLoader(), new Class<?>[]{CmCallback.class},
                (proxy, method, args) -> {
                    // Each callback is stored as its method name followed by its argument array;
                    // returning null is the proxy's only answer.
                    calls.add(new Object[]{method.getName(), args});
                    return null;
                }));
        client.bindService();
        // Idling the main looper delivers the service connection to the client before the test
        // waits for onReady.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("onReady");
        client.connectToDevice(device);
        Object[] status = waitFor("onServiceStatus");
        // Status 0 and the beacon's terminal id confirm the link is up before any test goes on.
        assertEquals(0, status[0]);
        assertEquals(TID, status[1]);
    }

    /** Lets the service run its 30 s poll of the beacon. */
    private void poll() throws InterruptedException {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        // The sleep gives the service's threads real time to notice the advanced clock and talk to
        // the beacon.
        Thread.sleep(300);
    }

    /** The first message frame the beacon received, waiting up to 10 s. */
    private String firstFrame() throws InterruptedException {
        // Up to 200 waits of 50 ms, about 10 s; if nothing arrives, get(0) throws instead of
        // returning a frame.
        for (int i = 0; i < 200 && beacon.getReceivedFrames().isEmpty(); i++) {
            Thread.sleep(50);
        }
        return new String(beacon.getReceivedFrames().get(0));
    }

    /** Arguments of the first callback of that name not yet consumed, waiting up to 10 s. */
    private Object[] waitFor(String name) throws InterruptedException {
        // 200 checks of 50 ms give roughly 10 s before the assertion fails with the callback names
        // seen so far.
        for (int i = 0; i < 200; i++) {
            synchronized (calls) {
                for (Object[] call : calls) {
                    if (call[0].equals(name)) {
                        // The call is removed while iterating, which is allowed only because the
                        // method returns at once; removing it means a second wait for the same
                        // name finds the next callback.
                        calls.remove(call);
                        return (Object[]) call[1];
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + name + " callback; got " + names());
    }

    private List<String> names() {
        List<String> names = new ArrayList<String>();
        synchronized (calls) {
            for (Object[] call : calls) {
                names.add((String) call[0]);
            }
        }
        return names;
    }

    private int count(Cursor cursor) {
        // A null cursor counts as zero rows; any cursor is closed here, so callers pass fresh
        // queries.
        int count = cursor == null ? 0 : cursor.getCount();
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    @Test
    public void mailIsStoredSentToTheBeaconAndReportedBack() throws Exception {
        // 0x01 is the client type mask used for sending mail; 0x10 is used by the tests that
        // receive.
        bindAndConnect(0x01);
        // The beacon gets a position before the mail is sent, so the beacon has one when the
        // service asks during the polls.
        beacon.setPosition(0x12345678, 0x4567890);
        EmailMessage mail = new EmailMessage(new ArrayList<String>(Collections.singletonList("shore@mail.example")),
                null, "skipper@vessel.example", "Catch", "Two tons of cod");

        assertTrue(client.sendEmail(7L, mail));
        Object[] queued = waitFor("onRequestUpdated");
        // onRequestUpdated arguments are the client's id, the CM request id and a state, which is
        // 0 once the mail is queued.
        assertEquals(7L, queued[0]);
        assertEquals(0, queued[2]);
        long cmId = (Long) queued[1];
        Cursor request = ContentGateway.getRequest(context, cmId);
        assertTrue(request.moveToFirst());
        // REF_ID links the request row to the stored email row.
        long emailId = request.getLong(request.getColumnIndex("REF_ID"));
        request.close();
        assertEquals(1, count(ContentGateway.getEmail(context, emailId)));

        // The first poll sends the mail frame to the beacon.
        poll();
        String frame = firstFrame();
        assertTrue(frame, frame.contains("shore@mail.example") && frame.contains("Two tons of cod"));

        // The second poll has the send reported back: state 1 for the same CM id, and the email
        // row is deleted.
        poll();
        Object[] sent = waitFor("onRequestUpdated");
        assertEquals(cmId, sent[1]);
        assertEquals(1, sent[2]);
        assertEquals(0, count(ContentGateway.getEmail(context, emailId)));
    }

    @Test
    public void mailHeldByTheBeaconIsStoredAndAnnounced() throws Exception {
        bindAndConnect(0x10);
        MailMessage held = new MailMessage(Constellation.TST, NetworkType.IRIDIUM);
        held.setRecipient("harbour@mail.example");
        held.setSender("skipper@vessel.example");
        held.setBody("Berth");
        held.setFooter("Berth 4 is free");
        beacon.queueMessage(MessageType.MAIL, held.getRawBytes());

        // At most three polls are run, stopping early once onResponse has arrived.
        for (int i = 0; i < 3 && !names().contains("onResponse"); i++) {
            poll();
        }
        EmailMessage announced = (EmailMessage) waitFor("onResponse")[0];
        // The service reports the held MailMessage's recipient as the EmailMessage sender, and its
        // footer as the body.
        assertEquals("harbour@mail.example", announced.getFrom());
        assertEquals("Berth 4 is free", announced.getBody());
        assertEquals(1, ContentGateway.countReceivedOfTypeZero(context));
    }

    @Test
    public void tritonBeaconChosenInSettingsIsReadWithItsOwnFrames() throws Exception {
        // The beacon type setting is written before the service is created, and a TRITON beacon is
        // started first, so bindAndConnect does not fall back to TST.
        context.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE).edit()
                .putString("settings_beacon_type_user_preference", "TRITON").commit();
        start(Constellation.TRITON);
        bindAndConnect(0x10);
        MailMessage held = new MailMessage(Constellation.TRITON, NetworkType.IRIDIUM);
        held.setRecipient("harbour@mail.example");
        held.setFooter("Berth 4 is free");
        beacon.queueMessage(MessageType.MAIL, held.getRawBytes());

        for (int i = 0; i < 3 && !names().contains("onResponse"); i++) {
            poll();
        }
        assertEquals("Berth 4 is free", ((EmailMessage) waitFor("onResponse")[0]).getBody());
    }

    @Test
    public void positionRequestIsAnsweredWithTheBeaconFix() throws Exception {
        bindAndConnect(0x10);
        beacon.setPosition(0x12345678, 0x4567890);

        assertTrue(client.requestLocation());
        Object[] fix = waitFor("onLocationReport");
        assertEquals(true, fix[0]);
        // The raw position values come back as decimal strings of the same integers.
        assertEquals(String.valueOf(0x12345678), fix[1]);
        assertEquals(String.valueOf(0x4567890), fix[2]);
    }

    @Test
    public void cancellingAQueuedRequestRemovesIt() throws Exception {
        bindAndConnect(0x01);
        // With the device disconnected, the mail stays queued instead of being sent, so there is
        // still something to cancel.
        client.disconnectDevice();
        waitFor("onServiceStatus");
        EmailMessage mail = new EmailMessage(new ArrayList<String>(Collections.singletonList("shore@mail.example")),
                null, null, "Later", "Queued");
        assertTrue(client.sendEmail(8L, mail));
        long cmId = (Long) waitFor("onRequestUpdated")[1];

        assertTrue(client.cancelRequest(cmId));
        // Cancellation is applied on another thread, so the row is checked up to 100 times, about
        // 5 s, before the final assert.
        for (int i = 0; i < 100 && count(ContentGateway.getRequest(context, cmId)) > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, count(ContentGateway.getRequest(context, cmId)));
    }

    @Test
    public void registrationReachesTheBeacon() throws Exception {
        bindAndConnect(0x02);
        assertTrue(client.sendRegistration(5L, new RegistrationInfo("Skipper Jones", "Pier 3",
                "skipper@vessel.example", "2.1", "15", "7")));
        // State 0 shows the registration was queued; the poll below sends it.
        assertEquals(0, waitFor("onRequestUpdated")[2]);

        poll();
        String frame = firstFrame();
        assertTrue(frame, frame.contains("Skipper Jones") && frame.contains("skipper@vessel.example"));
    }

    @Test
    public void multiPartTransferIsUnzippedIntoTheUpdateFolderButNotOutsideIt() throws Exception {
        bindAndConnect(0x10);
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(zipped);
        zip.putNextEntry(new ZipEntry("forms/catch.xml"));
        zip.write("<form/>".getBytes());
        // The second entry's path climbs out of the target folder; the last assert checks it was
        // not written beside the update folder.
        zip.putNextEntry(new ZipEntry("../escape.txt"));
        zip.write("outside".getBytes());
        zip.close();
        byte[] bytes = zipped.toByteArray();
        // half rounds up, so an odd length puts the extra byte in the first part; for example a
        // 301-byte zip splits into 151 and 150.
        short half = (short) ((bytes.length + 1) / 2);
        byte[] first = Arrays.copyOfRange(bytes, 0, half);
        byte[] second = Arrays.copyOfRange(bytes, half, bytes.length);
        beacon.queueMessage(MessageType.FREEFORM, new TextMessagePacket(TID, (short) 1, (short) 9, false,
                (short) 2, half, bytes.length, "update.zip", first).toByteArray());
        beacon.queueMessage(MessageType.FREEFORM, new DataBlockPacket(TID, (short) 0, (short) 9, false,
                (short) 1, second).toByteArray());

        File updateDir = new File(AppConstants.ODK_UPDATE_DIR);
        File form = new File(updateDir, "forms/catch.xml");
        // Up to six polls, stopping as soon as the unzipped form exists.
        for (int i = 0; i < 6 && !form.exists(); i++) {
            poll();
        }
        assertEquals("<form/>", new String(Files.readAllBytes(form.toPath())));
        assertFalse(new File(updateDir.getParentFile(), "escape.txt").exists());
    }
}
