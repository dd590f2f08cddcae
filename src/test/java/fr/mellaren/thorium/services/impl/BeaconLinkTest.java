/*
 * Robolectric tests of the Thorium beacon services over a shadow Bluetooth RFCOMM socket. Setup
 * grants BLUETOOTH_CONNECT, sets both link timing preferences to zero, bonds one device and keeps
 * the shadow of that device's socket. connect() starts a StandInBeacon on the socket's streams and
 * only then connects the service, so every frame the service writes gets an answer. The tests
 * check the terminal id after connecting, the exact bytes of a sent mail, the download and parsing
 * of queued mail and alerts on a Triton, and the refusal of frames with a bad checksum or no
 * checksum. Teardown disconnects the service and stops the beacon.
 */
package fr.mellaren.thorium.services.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import cls.thoriumx.IridiumServiceAPI.MessageSendingState;

import fr.mellaren.thorium.exception.ThoriumException;
import fr.mellaren.thorium.message.AlertBody;
import fr.mellaren.thorium.message.MailImpl;
import fr.mellaren.thorium.message.MailMessage;
import fr.mellaren.thorium.protocol.Constellation;
import fr.mellaren.thorium.protocol.MessageType;
import fr.mellaren.thorium.protocol.NetworkType;
import fr.mellaren.thorium.protocol.Payload;
import fr.mellaren.thorium.standin.StandInBeacon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BeaconLinkTest {

    /**
     * The well-known Bluetooth Serial Port Profile UUID, used to create the RFCOMM socket that the
     * beacon talks on.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private Context context;
    private BluetoothDevice device;
    private ShadowBluetoothSocket socket;
    private StandInBeacon beacon;
    private AbstractThoriumService service;

    @Before
    public void pairBeacon() throws Exception {
        context = RuntimeEnvironment.getApplication();
        shadowOf((Application) context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // No pause before the link checks.
        context.getSharedPreferences("timing_shared_pref", Context.MODE_PRIVATE).edit()
                .putInt("timing_bt_status_key", 0).putInt("timing_bt_init_key", 0).commit();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // The device hands the same socket to the service when it connects.
        socket = shadowOf(device.createRfcommSocketToServiceRecord(SPP_UUID));
    }

    @After
    public void unpair() {
        // Both fields can be null. framesWithBadChecksumOrLengthAreRefused never creates a beacon,
        // and each test runs on a fresh instance.
        if (service != null) {
            service.disconnect();
        }
        if (beacon != null) {
            beacon.stop();
        }
    }

    /**
     * The beacon reads what the service writes (the output sink) and writes what the service reads
     * (the input feeder). It must run before service.connect, because connecting already exchanges
     * frames, such as the ID query that yields 30712.
     */
    private void connect(Constellation type, AbstractThoriumService impl) throws Exception {
        beacon = new StandInBeacon(type, 30712);
        beacon.start(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
        service = impl;
        service.connect(context, device);
    }

    @Test
    public void connectingReadsTheTerminalId() throws Exception {
        connect(Constellation.TST, new TstLeoThoriumService());

        assertTrue(service.isConnected());
        assertEquals(30712, service.getThoriumId());
    }

    @Test
    public void sentMailReachesTheBeaconAsItsFrame() throws Exception {
        connect(Constellation.TST, new TstLeoThoriumService());
        MailImpl mail = new MailImpl(Constellation.TST, NetworkType.IRIDIUM);
        mail.setRecipient("30712@server");
        mail.setSender("skipper@vessel");
        mail.setSubject("catch");
        mail.setBody("form");
        mail.setFooter("1010");

        service.prepareForSending();
        assertTrue(service.sendMessage(mail));

        // The beacon keeps each message frame without its '*', checksum and '\r', so the bytes
        // must equal getFramedBytes exactly.
        byte[] frame = beacon.getReceivedFrames().get(0);
        assertArrayEquals(mail.getFramedBytes(), frame);
        // The four-digit length counts the two characters "2," plus the raw mail bytes. For
        // example, a 40-byte raw mail gives "#0042;2,".
        assertTrue(new String(frame).startsWith(String.format("#%04d;2,", mail.getRawBytes().length + 2)));
        // On a message frame the beacon records a sent id and a send status of 1, and its STATUS
        // reply carries them. After this session the service reports SENT_OK.
        service.openSession();
        assertEquals(MessageSendingState.MSG_SENDING_STATUS_SENT_OK, service.getMessageSendingState());
    }

    @Test
    public void queuedMessagesAreDownloadedAndParsed() throws Exception {
        // Only a Triton beacon accepts the cellular network code; any other beacon answers NET and
        // DL for it with "ERR,3".
        connect(Constellation.TRITON, new TritonThoriumService());
        MailMessage mail = new MailMessage(Constellation.TRITON, NetworkType.CELLULAR);
        mail.setRecipient("weather@shore");
        mail.setSender("30712");
        mail.setFooter("Wind NW 20 kn");
        // Both messages wait on the beacon's network queue, not in its buffers, until a DL command
        // arrives.
        beacon.queueMessage(MessageType.MAIL, mail.getRawBytes());
        beacon.queueMessage(MessageType.ALERT, "storm".getBytes());

        // The first session sees the two waiting messages in the status reply. switchNetwork and
        // requestDownload then move them into the beacon's buffers, and the second session fetches
        // them.
        service.openSession();
        assertTrue(service.isMessageWaiting());
        assertEquals(2, service.getPendingMessageCount());
        assertTrue(service.switchNetwork(NetworkType.CELLULAR));
        assertTrue(service.requestDownload(NetworkType.CELLULAR));
        service.openSession();

        List<Payload> mails = service.getMessages(MessageType.MAIL);
        MailMessage received = (MailMessage) mails.get(0);
        assertEquals("weather@shore", received.getRecipient());
        assertEquals("Wind NW 20 kn", received.getFooter());
        AlertBody alert = (AlertBody) service.getMessages(MessageType.ALERT).get(0);
        assertEquals("storm", new String(alert.getBodyBytes()));
        // The beacon's GET removed each message from its buffer, so a later session finds nothing
        // waiting and no mail.
        service.openSession();
        assertFalse(service.isMessageWaiting());
        assertTrue(service.getMessages(MessageType.MAIL).isEmpty());
    }

    @Test
    public void framesWithBadChecksumOrLengthAreRefused() throws Exception {
        // A faulty beacon: the test answers on the link itself.
        service = new TstLeoThoriumService();
        service.connect(context, device);
        // Whatever is written to the feeder is what the service reads as the beacon's answer.
        OutputStream link = socket.getInputStreamFeeder();

        link.write("ID,30712*0000\r".getBytes());
        assertRefused();
        // This frame has no '*' and no checksum at all, so it is too short.
        link.write("ID\r".getBytes());
        assertRefused();
    }

    /**
     * getThoriumId reads the pre-written answer. It must throw a ThoriumException whose message
     * starts with "Bad frame"; returning normally fails the test.
     */
    private void assertRefused() {
        try {
            service.getThoriumId();
            fail("frame accepted");
        } catch (ThoriumException e) {
            assertTrue(e.getMessage().startsWith("Bad frame"));
        }
    }
}
