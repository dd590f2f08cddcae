package com.belvaren.cm.service;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.aj;
import android.util.Log;
import cls.thoriumx.IridiumServiceAPI.Vms;
import com.obvavik.utils.Logger;
import com.belvaren.AppConstants;
import com.belvaren.cm.database.ContentGateway;
import com.belvaren.cm.events.ServiceEvents.ConnectionEvent;
import com.belvaren.demo.R;
import com.belvaren.mm.MMCallback;
import com.belvaren.ui.EmailActivity;
import com.belvaren.ui.FormProcessingOutputActivity;
import com.belvaren.ui.WeatherActivity;
import com.belvaren.util.WebServiceUtil;

import fr.mellaren.thorium.exception.ThoriumException;
import fr.mellaren.thorium.protocol.Constellation;
import fr.mellaren.thorium.services.ThoriumService;
import fr.mellaren.thorium.services.impl.AbstractThoriumService;
import fr.mellaren.thorium.services.impl.TritonService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CMService extends Service implements LocationListener,
        Handler.Callback, Runnable {

    private static final String TAG = CMService.class
            .getSimpleName();

    private static final int MAX_ATTEMPTS = 4;
    private long currentRequestId = -1;

    public static final String ODK_DIRECTORY = Environment.getExternalStorageDirectory() + File.separator + "odk";
    private Thread workerThread = null;

    com.belvaren.cm.service.ServiceEventReceiver serviceHelper;

    private ThoriumService thoriumService;
    BluetoothAdapter bluetoothAdapter;

    private int thoriumId2;
    private int adminThoriumId;
    private SharedPreferences preferences;

    private Messenger messenger;
    private Messenger alertMessenger;
    private Messenger appMessenger;
    private Messenger clientMessenger;

    private int notificationCount = 0;

    private void handleReceivedFile(File f) {
        if (f != null && f.exists()) {
            String fileName = f.getName();
            Logger.debug(TAG, "Handling received file: " + f.getAbsolutePath());

            if (fileName.startsWith("WEATHER_REPORT_")) {
                int index = fileName.indexOf('.');
                int weatherId = 0;
                if (index > 15) {
                    // the weather id sits between the prefix and the extension; it stays 0 if unreadable
                    try {
                        weatherId = Integer.parseInt(fileName.substring(15,
                                index));
                    }catch(NumberFormatException ex){

                    } catch (Exception ex) {

                    }

                    String contents = "";
                    boolean msgDelivered = false;
                    try {
                        if (!fileName.toLowerCase()
                                .endsWith(".zip")) {

                            BufferedInputStream fis = new BufferedInputStream(
                                    new FileInputStream(f));
                            byte[] byteContents = new byte[(int) f.length()];
                            fis.read(byteContents, 0, (int) f.length());
                            fis.close();
                            contents = new String(byteContents,
                                    "UTF-8");
                        } else {
                            ZipInputStream fis = new ZipInputStream(
                                    new FileInputStream(f));
                            ZipEntry e = fis.getNextEntry();
                            if (e != null && !e.isDirectory()) {

                                byte[] byteContents = new byte[(int) e.getSize()];
                                long offset = 0;
                                while (offset < e.getSize()) {
                                    int bytesUnzipped = fis.read(byteContents,
                                            (int) offset,
                                            (int) (e.getSize() - offset));
                                    offset += bytesUnzipped;
                                }
                                fis.closeEntry();
                                contents = new String(byteContents,
                                        "UTF-8");

                            }
                        }
                    } catch (IOException ioe) {
                        contents = "";
                    }

                    if (alertMessenger != null) {
                        Message msg = Message.obtain(null, 6);
                        Bundle bundle = new Bundle();
                        bundle.putLong("key_weather_id", weatherId);
                        bundle.putString("key_weather_forecast", contents);
                        msg.setData(bundle);
                        try {
                            alertMessenger.send(msg);
                            msgDelivered = true;
                        } catch (RemoteException ex) {
                            Logger.debug(TAG,
                                    "RemoteException sending email to client: "
                                            + ex);
                        }
                    } else if (clientMessenger != null) {
                        Message msg = Message.obtain(null, 6);
                        Bundle bundle = new Bundle();
                        bundle.putLong("key_weather_id", weatherId);
                        bundle.putString("key_weather_forecast", contents);
                        msg.setData(bundle);
                        try {
                            clientMessenger.send(msg);
                        } catch (RemoteException ex) {
                            Logger.debug(TAG,
                                    "RemoteException sending email to client: "
                                            + ex);
                        }
                    }

                    if (!msgDelivered) {
                        ContentGateway.insertReceived(this,
                                1,
                                ContentGateway.insertWeatherReport(this, weatherId,
                                        1, contents));
                        int weatherCount = ContentGateway
                                .countReceivedOfTypeOne(this);
                        showWeatherNotification(weatherCount);

                    }
                }
                f.delete();
            } else {
                Logger.debug(TAG, "Handling file: " + fileName);
                File updateDir = new File(AppConstants.ODK_UPDATE_DIR);
                updateDir.mkdirs();
                if (fileName.toLowerCase().endsWith(
                        ".zip")) {
                    try {
                        ZipInputStream fis = new ZipInputStream(
                                new FileInputStream(f));
                        String updateDirPath = updateDir.getCanonicalPath();
                        if (!updateDirPath.endsWith(File.separator)) {
                            updateDirPath += File.separator;
                        }
                        ZipEntry e = fis.getNextEntry();
                        while (e != null) {
                            if (!e.isDirectory()) {
                                Logger.debug(TAG, "Trying to unzip: "
                                        + e.getName());
                                Logger.debug(TAG, "updateDir: " + updateDir);
                                Logger.debug(TAG, "File path: "
                                        + updateDir.getAbsolutePath());
                                File outFile = new File(updateDir, e.getName());
                                if (!outFile.getCanonicalPath().startsWith(updateDirPath)) {
                                    Logger.error(TAG, "Skipping zip entry outside update folder: "
                                            + e.getName());
                                    fis.closeEntry();
                                    e = fis.getNextEntry();
                                    continue;
                                }
                                outFile.getParentFile().mkdirs();

                                BufferedOutputStream bos = new BufferedOutputStream(
                                        new FileOutputStream(outFile));
                                byte[] data = new byte[10000];

                                int read = 0;

                                do {
                                    read = fis.read(data, 0, 10000);

                                    if (read > 0) {
                                        bos.write(data, 0, read);
                                    }

                                    Logger.debug(TAG, "Read " + read + " of "
                                            + e.getSize() + " bytes.");
                                } while (read > 0);
                                bos.close();
                                fis.closeEntry();
                                Logger.debug(TAG,
                                        "destFile name: " + outFile.getName());
                                Logger.debug(TAG, "destFile path : "
                                        + outFile.getAbsolutePath());
                            }
                            e = fis.getNextEntry();
                        }
                    } catch (IOException ioex) {
                        Logger.errorWithStackTrace(TAG, "Error unzipping file: "
                                + fileName + " : ", ioex);
                    }
                    f.delete();
                } else {
                    f.renameTo(new File(updateDir, f.getName()));
                }

                if (clientMessenger != null) {
                    Message msg = Message.obtain(null, 10);
                    Bundle bundle = new Bundle();
                    bundle.putString("key_file_name", fileName);
                    msg.setData(bundle);
                    try {
                        clientMessenger.send(msg);
                    } catch (RemoteException ex) {
                        Logger.debug(TAG,
                                "RemoteException sending email to client: "
                                        + ex);
                    }
                }
            }
        } else if (f != null) {
            Logger.error(TAG, "Can't find file: " + f.getAbsolutePath());
        } else {
            Logger.error(TAG, "Null file passed!");
        }
    }


    private void showFormProcessedNotification(String formOut) {
        Intent intent = new Intent(this, FormProcessingOutputActivity.class);
        intent.putExtra("form_output", formOut);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) currentRequestId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        aj.d notificationBuilder = new aj.d(this);
        notificationBuilder.a(R.drawable.clsa_ic_launcher);
        notificationBuilder.a(pendingIntent);
        notificationBuilder.a(getString(R.string.notification_form_processed_title));
        notificationBuilder.e(true);
        notificationBuilder.b(getString(R.string.notification_form_processed_message));

        NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        mgr.notify(100 + notificationCount, notificationBuilder.b());
        notificationCount++;
    }

    private void updateBeaconType() throws ThoriumException {
        if (thoriumService instanceof AbstractThoriumService) {
            if (thoriumService.isConnected()) {
                if (thoriumService instanceof TritonService) {
                    saveBeaconType(Constellation.TRITON);
                } else {
                    Vms vms = thoriumService.getVms(getBeaconType(), false);


                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(getGpsFixTime());

                    int gpsTime;
                    String gpsDate = "yyyy";
                    SimpleDateFormat sdfGps = new SimpleDateFormat(gpsDate);

                    gpsTime = Calendar.getInstance().get(Calendar.YEAR);

                    try {
                        gpsTime = Integer.valueOf(sdfGps.format(calendar.getTime()));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    Logger.debug(TAG, "Actual year :" + gpsTime);

                    // a VMS year offset of three years from the fix year tells the constellation
                    if (vms != null) {

                        if(  vms.getReceivedTime() != null ){

                            int vmsYear = vms.getReceivedTime().getYear() + 1900;

                            if (vmsYear == gpsTime - 3) {
                                saveBeaconType(Constellation.LEO);
                            } else if (vmsYear == gpsTime + 3) {
                                saveBeaconType(Constellation.TST);
                            }

                        }

                    }
                }
            }
        }

    }

    private Constellation getBeaconType() {
        Constellation btype = Constellation.fromName(preferences.getString(
                "settings_beacon_type_user_preference",
                "LEO"));
        Logger.info(TAG, "Beacon type in pref is " + btype);
        return btype;
    }

    private boolean saveBeaconType(Constellation btype) {
        boolean result = false;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("settings_beacon_type_user_preference",
                btype.getName());
        result = editor.commit();
        if (result) {
            Logger.info(TAG, "Beacon type updated to " + btype);
        } else {
            Logger.error(TAG, "Couldn't commit updated beacon type to shared prefs with " + btype);
        }
        return result;
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationManager locMgr = (LocationManager) getSystemService(LOCATION_SERVICE);
        locMgr.removeUpdates(this);
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }


    private void showWeatherNotification(int weatherCount) {
        if (weatherCount > 0) {
            if (shouldNotify(this, "Weather")) {
                Intent intent = new Intent(this, WeatherActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                        intent, 0);

                aj.d notificationBuilder = new aj.d(this);

                notificationBuilder.a(R.drawable.clsa_ic_launcher);
                notificationBuilder.a(pendingIntent);
                notificationBuilder
                        .a(getString(R.string.notification_weather_title));
                notificationBuilder.e(true);
                if (weatherCount > 1) {
                    notificationBuilder.b(String.format(getString(R.string.notification_weather_multiple_text), Integer.valueOf(weatherCount)));
                } else {
                    notificationBuilder.b(getString(R.string.notification_weather_single_text));
                }

                NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                mgr.notify(1, notificationBuilder.c());

                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                MediaPlayer.create(this, uri).start();

            }
        }
    }

    private void showEmailNotification(int emailCount) {
        if (emailCount > 0) {
            if (shouldNotify(this, "Email")) {
                Intent intent = new Intent(this, EmailActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                        intent, 0);

                aj.d notificationBuilder = new aj.d(this);

                notificationBuilder.a(R.drawable.clsa_ic_launcher);
                notificationBuilder.a(pendingIntent);
                notificationBuilder.a(getString(R.string.notification_email_title));
                notificationBuilder.e(true);
                if (emailCount > 1) {
                    notificationBuilder.b(String.format(getString(R.string.notification_email_multiple_text), Integer.valueOf(emailCount)));
                } else {
                    notificationBuilder.b(getString(R.string.notification_email_single_text));
                }

                NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                mgr.notify(0, notificationBuilder.c());

                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                MediaPlayer.create(this, uri).start();

            }
        }
    }

    private boolean runAdminCommand(Context context, short command, int requestId, String result, String destinationAddress) {
        SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
        if (thoriumId2 > 0) {
            adminThoriumId = thoriumId2;
        } else {
            adminThoriumId = Integer.valueOf(prefs.getString("SHARED_PREF_KEY_REGISTRATION_THORIUMID", "0"));
        }
        Logger.debug(TAG, "Thorium Id in Admin Commands is  " + adminThoriumId);

        String email = prefs.getString("SHARED_PREF_KEY_REGISTRATION_USEREMAIL", "");
        Logger.debug(TAG, "Email in Admin Commands is  " + email);

        return WebServiceUtil.sendDiagnosticResponse(context, command, requestId, adminThoriumId, email, result, destinationAddress);
    }


    private String getThoriumIdPref() {
        String thoriumId;

        if (thoriumId2 > 0) {
            thoriumId = String.valueOf(thoriumId2);
        } else {
            thoriumId = preferences.getString("SHARED_PREF_KEY_REGISTRATION_THORIUMID", "-1");
        }
        return thoriumId;
    }

    public void onEvent(ConnectionEvent ev) {
        if (thoriumService.isConnected()) {
            int tid = -1;
            try {
                Logger.info(TAG, "Thoriumx is connected");
                tid = thoriumService.getThoriumId();
                thoriumId2 = tid;
                Logger.info(TAG, "TID is " + thoriumId2);
            } catch (ThoriumException e1) {

                Logger.errorWithStackTrace(TAG,
                        "Error getting the TID", e1);
            }

        }
    }


    private class AdminResultListener implements MMCallback {

        private short requestId;
        private byte command;

        public AdminResultListener(short requestId, byte command) {
            this.requestId = requestId;
            this.command = command;
        }

        @Override
        public void onResult(int code, String message, String result) {
            Log.d(TAG, "CMService onCommandResult");

            // results of commands 1 and 11 are not stored
            if (command != 1 && command != 11) {
                long requestId = (long) (code << 28) + (command << 24) + this.requestId;
                ContentGateway.insertRequestWithMessage(CMService.this, 0L, -4, (code == 0) ? result : message, requestId);
            }

            Logger.debug(TAG, "AdminResultListener mCommand " + command);
            Logger.debug(TAG, "AdminResultListener mRequestId " + requestId);
            Logger.debug(TAG, "AdminResultListener message " + message);
            Logger.debug(TAG, "AdminResultListener filename " + result);


        }

    }


}
