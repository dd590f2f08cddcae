package com.belvaren.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowSystemClock;

import com.belvaren.StartApp;
import com.belvaren.cm.callback.CmCallback;
import com.belvaren.cm.callback.CmClient;
import com.belvaren.cm.service.CMService;
import com.belvaren.data.util.EmailDao;

import fr.mellaren.thorium.protocol.Constellation;
import fr.mellaren.thorium.standin.StandInBeacon;

/** Steps the e-mail and contact screen tests share. */
final class EmailScreens {

    private EmailScreens() {
    }

    /** Runs the main looper until loaders and background tasks have delivered. */
    static void settle() {
        // Thirty rounds with a 20 ms sleep each give other threads about 0.6 s to post work, and
        // every round runs whatever they posted.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set. The loop carries on regardless.
                Thread.currentThread().interrupt();
            }
        }
    }

    static void clickMenu(Activity activity, int itemId) {
        // The shadow invokes the activity's menu handling, and settle then lets whatever that
        // started finish.
        shadowOf(activity).clickMenuItem(itemId);
        settle();
    }

    /** The app's CM service, with a stand-in TST beacon paired through it. */
    static final class Cm {
        final StandInBeacon beacon = new StandInBeacon(Constellation.TST, 30712);
        /**
         * Set by start and released by stop.
         */
        ServiceController<CMService> service;
        CmClient pairing;

        static Cm start(Application app) throws Exception {
            Cm cm = new Cm();
            // The permission is granted before CM is created.
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
            // The three timing values are written as 0 before the service is created.
            app.getSharedPreferences("timing_shared_pref", Context.MODE_PRIVATE).edit()
                    .putInt("timing_bt_status_key", 0).putInt("timing_bt_init_key", 0)
                    .putInt("timing_cmservice_key", 0).commit();
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
            // The device is made the adapter's only bonded device.
            shadowOf(adapter).setBondedDevices(Collections.singleton(device));
            // This is the well-known serial port profile UUID. The shadow of the socket created
            // for it exposes both of its streams.
            ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(
                    UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
            // The beacon reads what CM writes to the socket and feeds its replies into the
            // socket's input.
            cm.beacon.start(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
            cm.beacon.setPosition(0x12345678, 0x4567890);
            // the notification sound CM plays for received mail
            StartApp.addNotificationSound(app);
            // Saved before the service is created so that it can be put back afterwards.
            Thread.UncaughtExceptionHandler testHandler = Thread.getDefaultUncaughtExceptionHandler();
            cm.service = Robolectric.buildService(CMService.class).create().startCommand(0, 1);
            // CM installs a crash reporter that ends the process; the test JVM keeps its own.
            Thread.setDefaultUncaughtExceptionHandler(testHandler);
            // Binding to CMService inside the app now returns the binder of the service built
            // above.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CMService.class),
                    cm.service.get().onBind(new Intent(app, CMService.class)));
            // paired as the communication settings screen does it
            cm.pairing = new CmClient(app, 0x10, (CmCallback) Proxy.newProxyInstance(CmCallback.class.getClassLoader(),
                    new Class<?>[] { CmCallback.class }, (proxy, method, args) -> null));
            cm.pairing.bindService();
            // Waits up to 50 settles, about 30 s, for the bind. It then allows as long again for
            // the link to the beacon.
            for (int i = 0; i < 50 && !cm.pairing.isConnectedToService(); i++) {
                settle();
            }
            cm.pairing.connectToDevice(device);
            for (int i = 0; i < 50 && !cm.pairing.isConnectedToThorium(); i++) {
                settle();
            }
            return cm;
        }

        /** Lets CM run its 30 s poll of the beacon. */
        void poll() throws InterruptedException {
            // Moving the clock 31 s puts CM past its 30 s poll. The sleep gives its thread time to
            // run before settling.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
            Thread.sleep(500);
            settle();
        }

        /** The first frame the beacon received, after letting CM run its polls. */
        String firstFrame() throws InterruptedException {
            // Runs up to 20 polls. If no frame has arrived by then, get(0) throws and the test
            // fails.
            for (int i = 0; i < 20 && beacon.getReceivedFrames().isEmpty(); i++) {
                poll();
            }
            // Decoded with the platform's default charset.
            return new String(beacon.getReceivedFrames().get(0));
        }

        void stop() {
            // The client disconnects and is released before the service is destroyed, and the
            // beacon stops last.
            pairing.disconnect();
            pairing.release();
            service.destroy();
            beacon.stop();
        }
    }

    static EmailComposeActivity compose(Intent intent) {
        EmailComposeActivity compose = Robolectric.buildActivity(EmailComposeActivity.class, intent).setup().visible().get();
        settle();
        return compose;
    }

    /** Texts of the list's rows, laid out as a user sees them. */
    static List<String> listTexts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing a null convert view makes the adapter build a fresh row for each position.
            collect(list.getAdapter().getView(i, null, list), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Walks the views depth-first, so texts come out in layout order: one entry per TextView,
        // empty ones included.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** A column of the stored e-mail with this subject, or null when there is none. */
    static String column(Activity activity, String subject, String column) {
        try (Cursor cursor = activity.getContentResolver().query(EmailDao.contentUri, null,
                "EMAIL_SUBJECT = ?", new String[] { subject }, null)) {
            // Only the first matching row is read, and try-with-resources closes the cursor.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(column)) : null;
        }
    }
}
