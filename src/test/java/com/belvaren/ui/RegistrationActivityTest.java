/*
 * End-to-end test of the registration wizard against a simulated beacon. Setup grants the
 * Bluetooth permissions, writes the timing preferences, enables the shadow adapter, and hooks a
 * StandInBeacon to the streams of an RFCOMM socket for a fixed device. It then creates and starts
 * a real CMService and registers its binder, so the wizard's bindService reaches that same
 * instance. The test pairs the beacon, checks the empty-name check, registers a name, and finally
 * checks that CM sent the name to the beacon. Because much of the work runs off the main thread,
 * waitUntil polls while draining the main looper.
 */
package com.belvaren.ui;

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
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowSystemClock;

import com.belvaren.AppConstants;
import com.belvaren.cm.service.CMService;
import com.belvaren.demo.R;

import fr.mellaren.thorium.protocol.Constellation;
import fr.mellaren.thorium.standin.StandInBeacon;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

    /**
     * The standard Bluetooth Serial Port Profile UUID; the socket created with it is the one whose
     * streams the beacon is attached to.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private Application app;
    private BluetoothDevice device;
    private StandInBeacon beacon;
    private ServiceController<CMService> cm;
    private RegistrationActivity registration;

    @Before
    public void startBeaconAndCm() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // All three timing values are set to 0 before CMService is created; commit writes them at
        // once, so they are already stored when the service starts.
        app.getSharedPreferences("timing_shared_pref", Context.MODE_PRIVATE).edit()
                .putInt("timing_bt_status_key", 0).putInt("timing_bt_init_key", 0)
                .putInt("timing_cmservice_key", 0).commit();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The same address later serves as the tag of the device's row in the scan list.
        device = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(SPP_UUID));
        beacon = new StandInBeacon(Constellation.LEO, 30712);
        // The beacon reads what the app writes to the socket's output and feeds what the app reads
        // from its input.
        beacon.start(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
        // onStartCommand runs with flags 0 and startId 1, as if the service had been started once.
        cm = Robolectric.buildService(CMService.class).create().startCommand(0, 1);
        // The app's crash reporter ends the process; the test JVM reports failures itself.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Any bindService call for CMService is answered with this instance's binder, so the
        // activity and the test share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CMService.class),
                cm.get().onBind(new Intent(app, CMService.class)));
    }

    @After
    public void stop() {
        // Both are torn down after each test, so the next test starts with a new service and
        // beacon.
        cm.destroy();
        beacon.stop();
    }

    /** Lets the background work run until the condition holds, for up to 10 s. */
    private boolean waitUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Checks the condition up to 100 times with 100 ms sleeps in between, about 10 s in all.
        // Each round drains the main looper so that results posted from background threads take
        // effect. The final call reports whether the condition held when the loop ended.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.call();
    }

    @Test
    public void wizardPairsTheBeaconRefusesAnEmptyNameAndRegistersTheNameGiven() throws Exception {
        registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        final View next = registration.findViewById(R.id.btn_profileRegistration_next);
        final ViewPager pager = (ViewPager) registration.findViewById(R.id.viewPager_profileRegistration);
        // Next stays disabled until a beacon is connected.
        assertFalse(next.isEnabled());

        // Step 1: with no beacon linked yet the screen scans; the scan finds the beacon, and a tap
        // connects it.
        assertTrue(waitUntil(() -> BluetoothAdapter.getDefaultAdapter().isDiscovering()));
        // The test sends the discovery broadcasts itself, so the screen's receiver sees a scan
        // start and this device found.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        final View list = registration.findViewById(R.id.linearLayout_communicationSettings_bluetoothList);
        assertTrue(waitUntil(() -> list.findViewWithTag(device.getAddress()) != null));
        list.findViewWithTag(device.getAddress()).performClick();
        // Next turns on only after the tapped beacon has connected through CM.
        assertTrue(waitUntil(() -> next.isEnabled()));
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Page 1 is the vessel-name step.
        assertEquals(1, pager.getCurrentItem());

        // Step 2: an empty vessel name is refused.
        final EditText name = (EditText) registration.findViewById(R.id.edttxt_profileUpdate_name);
        name.setText("");
        next.performClick();
        // String.valueOf turns the CharSequence error into a string; with no error set it would
        // give "null", and the check would fail.
        assertEquals("Cannot be empty", String.valueOf(name.getError()));
        assertEquals(1, pager.getCurrentItem());

        name.setText("Northern Star");
        next.performClick();
        // Page 2 is reached only once registration has finished in the background.
        assertTrue(waitUntil(() -> pager.getCurrentItem() == 2));
        SharedPreferences prefs = app.getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
        assertTrue(prefs.getBoolean("SHARED_PREF_KEY_REGISTRATION_ISREGISTRATIONCOMPLETE", false));
        assertEquals("Northern Star", prefs.getString("SHARED_PREF_KEY_REGISTRATION_USERNAME", null));

        // CM sends the queued registration on its next poll of the beacon.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        assertTrue(waitUntil(() -> !beacon.getReceivedFrames().isEmpty()));
        // The first frame the beacon received, read as text in the default charset, must carry the
        // vessel name.
        assertTrue(new String(beacon.getReceivedFrames().get(0)).contains("Northern Star"));
    }
}
