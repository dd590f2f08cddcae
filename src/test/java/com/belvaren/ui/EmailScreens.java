package com.belvaren.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowSystemClock;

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
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    static void clickMenu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        settle();
    }

    /**
     * The CM service end of the Messenger link, for runs without the service: it keeps what the
     * app's CmClient sends and answers a received-mail request (13) with the mails given to it.
     */
    static final class CmEnd implements Handler.Callback {
        final List<Message> received = new ArrayList<>();
        final List<Bundle> mailsToDeliver = new ArrayList<>();

        static CmEnd bind(Application app) {
            CmEnd end = new CmEnd();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app.getPackageName(), "com.belvaren.cm.service.CMService"),
                    new Messenger(new Handler(Looper.getMainLooper(), end)).getBinder());
            return end;
        }

        @Override
        public boolean handleMessage(Message msg) {
            received.add(Message.obtain(msg));
            if (msg.what == 13) {
                for (Bundle mail : mailsToDeliver) {
                    Message reply = Message.obtain(null, 5);
                    reply.setData(mail);
                    try {
                        msg.replyTo.send(reply);
                    } catch (RemoteException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            return true;
        }

        Message first(int what) {
            for (Message msg : received) {
                if (msg.what == what) {
                    return msg;
                }
            }
            return null;
        }
    }

    /** The app's CM service, bound to a paired stand-in TST beacon whose address CM has saved. */
    static final class Cm {
        final StandInBeacon beacon = new StandInBeacon(Constellation.TST, 30712);
        ServiceController<CMService> service;

        static Cm start(Application app) throws Exception {
            Cm cm = new Cm();
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
            app.getSharedPreferences("timing_shared_pref", Context.MODE_PRIVATE).edit()
                    .putInt("timing_bt_status_key", 0).putInt("timing_bt_init_key", 0)
                    .putInt("timing_cmservice_key", 0).commit();
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
            shadowOf(adapter).setBondedDevices(Collections.singleton(device));
            app.getSharedPreferences("cmservice_prefs", Context.MODE_PRIVATE).edit()
                    .putString("cmservice_key_mac_addr", device.getAddress()).commit();
            ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(
                    UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
            cm.beacon.start(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
            cm.beacon.setPosition(0x12345678, 0x4567890);
            Thread.UncaughtExceptionHandler testHandler = Thread.getDefaultUncaughtExceptionHandler();
            cm.service = Robolectric.buildService(CMService.class).create().startCommand(0, 1);
            // CM installs a crash reporter that ends the process; the test JVM keeps its own.
            Thread.setDefaultUncaughtExceptionHandler(testHandler);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CMService.class),
                    cm.service.get().onBind(new Intent(app, CMService.class)));
            return cm;
        }

        /** The first frame the beacon received, after letting CM run its 30 s polls. */
        String firstFrame() throws InterruptedException {
            for (int i = 0; i < 20 && beacon.getReceivedFrames().isEmpty(); i++) {
                ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
                Thread.sleep(500);
                settle();
            }
            return new String(beacon.getReceivedFrames().get(0));
        }

        void stop() {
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
            collect(list.getAdapter().getView(i, null, list), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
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
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(column)) : null;
        }
    }
}
