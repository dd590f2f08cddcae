/*
 * Wraps a Messenger connection to CMService so an app component can send it numbered requests and
 * receive its replies as CmCallback calls. The constructor starts the service and a private looper
 * thread. bindService binds, and onServiceConnected registers a reply Messenger backed by that
 * thread's Handler. Only after that does connectedToService turn true, and until then the request
 * methods return false. Replies land in handleMessage on the worker thread, which updates the
 * cached Thorium link flag and last reported position before forwarding to the listener, while
 * platform location updates feed a separate cached fix and drive a five-minute weather request
 * cycle.
 */
package com.belvaren.cm.callback;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;

import com.obvavik.utils.Logger;
import com.belvaren.CLSAApplication;
import com.belvaren.cm.command.message.EmailMessage;
import com.belvaren.cm.command.message.FileItem;
import com.belvaren.cm.command.message.RegistrationInfo;
import com.belvaren.cm.command.message.UrlItem;
import com.belvaren.cm.command.message.WeatherRequest;
import com.belvaren.cm.service.CMService;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays four roles: ServiceConnection for the bind, LocationListener for platform fixes,
 * Handler.Callback for replies on its own thread, and Runnable as that thread's body.
 */
public class CmClient implements ServiceConnection, LocationListener, Handler.Callback, Runnable {
    private static final String LOG_TAG = CmClient.class.getSimpleName();
    /**
     * Receives every forwarded reply; it is null after release(), and each callback call in
     * handleMessage sits behind a null check.
     */
    private CmCallback listener;

    /**
     * Sent as arg1 when registering and unregistering. The constructor keeps values up to 127 and
     * maps anything larger to 0; for example 200 becomes 0, while 127 and negative values pass
     * through unchanged.
     */
    private int clientId;

     /**
      * Wraps workerHandler and is attached as replyTo, so the service's answers are delivered to
      * handleMessage on the worker thread; built in registerWithService.
      */
     private Messenger replyMessenger;
     /**
      * Channel to the service, built from the binder in onServiceConnected; it is not cleared by
      * disconnect.
      */
     private Messenger serviceMessenger;

    /**
     * The what-codes of the first four cases of handleMessage.
     */
    public static final int MSG_DEVICE_STATUS = 0;
    public static final int MSG_SERVICE_STATUS = 1;
    public static final int MSG_RESPONSE = 2;
    public static final int MSG_STATUS_RESPONSE = 3;
    /**
     * Negative what code for the internal periodic tick, so it cannot collide with the reply codes
     * handled in handleMessage, all of which are 0 or more.
     */
    private static final int NO_PERIODIC_CHECK = -1;

    /**
     * Created inside run() on the worker thread, so other threads can see null until the looper is
     * ready; volatile so the polling timer in onServiceConnected observes the write.
     */
    private Thread workerThread;
    private volatile Handler workerHandler;

    private Context context;

    /**
     * True only after the register message reached the service; every request method except
     * sendForm and sendZoneList checks it first and returns false when it is unset.
     */
    private volatile boolean connectedToService = false;
    /**
     * Set by bindService and cleared by disconnect; decides whether onServiceDisconnected
     * schedules a rebind.
     */
    private volatile boolean bindRequested = false;
    /**
     * Device asked for before registration finished; only the latest request is kept, and it is
     * replayed right after registerWithService.
     */
    private volatile BluetoothDevice pendingDevice;
    /**
     * Cached link state from the last status reply, true when that reply's arg1 was 0;
     * startLocationUpdates reads it to build its status code.
     */
    private boolean connectedToThorium;

    /**
     * Polls for workerHandler when the service connects before the worker looper exists;
     * disconnect cancels and drops it.
     */
    private Timer registrationTimer;
    private TimerTask registrationTimerTask;

    /**
     * Position last reported by the service in code 4 replies: messageLocationDate is the report's
     * own timestamp, messageLocationTime the local arrival time and the marker that any report has
     * arrived.
     */
    private volatile Date messageLocationDate;
    private volatile Date messageLocationTime;
    private volatile double messageLatitude;
    private volatile double messageLongitude;
    /**
     * Latest platform fix, seeded from a last-known location and then overwritten by
     * onLocationChanged; gpsLocationTime stays null until the first value.
     */
    private volatile Date gpsLocationTime;
    private volatile double gpsLatitude;
    private volatile double gpsLongitude;
    /**
     * Whether startLocationUpdates has run since the last stopLocationUpdates; last-known seeding
     * only happens while it is false.
     */
    private boolean locationStarted = false;

    /**
     * Keeps the periodic tick chain alive; stopLocationUpdates clears it so the next tick does not
     * reschedule.
     */
    private volatile boolean locating = false;

    public CmClient(Context context, int clientId, CmCallback theListener) {
        if (clientId > 127) {
            this.clientId = 0;
        }
        else {
            this.clientId = clientId;
        }
        listener = theListener;
        // Only the application context is kept; the passed context is used once more just to start
        // the service.
        this.context = context.getApplicationContext();

        CLSAApplication.startCmService(context);


        workerThread = new Thread(this);
        // The worker thread starts last, so workerHandler may still be null when the constructor
        // returns.
        workerThread.start();
    }

    //--------------------------------------------------------------------
    // Public methods
    //--------------------------------------------------------------------
    @Override
    public void run() {
        // Looper.prepare must come before the Handler is created on this thread; loop() then
        // blocks until release() quits the looper.
        Looper.prepare();
        // Passing this as the callback routes every message, including the periodic tick, into
        // handleMessage.
        workerHandler = new Handler(Looper.myLooper(), this);
        Looper.loop();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Unknown codes reach the default branch and return false, which lets the Handler fall
        // back to its own handleMessage.
        boolean handled = true;
        Logger.debug(LOG_TAG,"handleMessage: " + msg.what);
        switch (msg.what) {
            // While locating is true, each tick asks for a weather report and schedules the next
            // tick 300000 ms (five minutes) later. Once stopLocationUpdates clears locating, the
            // next tick does nothing and the chain ends.
            case NO_PERIODIC_CHECK:
                if (locating) {
                    requestMarlinWeather();
                    workerHandler.sendEmptyMessageDelayed(NO_PERIODIC_CHECK, 300000L);
                }
                break;

            case MSG_DEVICE_STATUS:
                if (listener != null) {
                    listener.onDeviceConnected(msg.arg1, (BluetoothDevice) msg.obj);
                }
                break;

            case MSG_SERVICE_STATUS:
                // An arg1 of 0 means the Thorium link is up and any other value marks it down; the
                // listener still gets the raw arg1 and arg2.
                if (msg.arg1 == 0) {
                    setConnectedToThorium(true);
                }
                else {
                    setConnectedToThorium(false);
                }
                if (listener != null) {
                    listener.onServiceStatus(msg.arg1, msg.arg2);
                }
                break;

            case MSG_RESPONSE:
                if (listener != null) {
                    // The bundle carries the ids and status of a tracked request; a key the
                    // service left out reads back as 0 or null.
                    Bundle responseInfo = msg.getData();
                    if (responseInfo != null) {
                        listener.onRequestUpdated(
                                responseInfo.getLong("key_client_id"),
                                responseInfo.getLong("key_cm_id"),
                                responseInfo.getInt("key_request_status"),
                                responseInfo.getInt("key_request_code"),
                                responseInfo.getString("key_request_message"),
                                responseInfo.getInt("key_request_type"));
                    }
                }
                break;

            // Here the Thorium flag is updated only when a listener is attached, because the
            // update sits inside the listener check.
            case MSG_STATUS_RESPONSE:
                if (listener != null) {
                    BluetoothDevice btDevice = (msg.obj != null) ? (BluetoothDevice) msg.obj : null;
                    Logger.debug(LOG_TAG,  "Received Status Response: " + msg.what + ", " + msg.arg1 + ", " + msg.arg2);
                    if (msg.arg1 == 0) {
                        setConnectedToThorium(true);
                    }
                    else {
                        setConnectedToThorium(false);
                    }
                    listener.onOperatingStatus(msg.arg1, msg.arg2, btDevice);
                }
                break;

            // Code 4 carries a position report. The cached position is updated whether or not a
            // listener exists, so getMessageCoordinates works without one. Latitude and longitude
            // arrive as strings, and Double.parseDouble throws if either is missing or not
            // numeric.
            case 4:
                Bundle responseInfo = msg.getData();
                if (responseInfo.getBoolean("key_loc_avail")) {
                    String lat = responseInfo.getString("key_loc_lat");
                    String lon = responseInfo.getString("key_loc_lon");
                    messageLatitude = Double.parseDouble(lat);
                    messageLongitude = Double.parseDouble(lon);
                    messageLocationDate = new Date(responseInfo.getLong("key_loc_date"));
                    // Local arrival time; getMessageCoordinates and getMessageLocationTime treat a
                    // non-null value as proof that a report arrived.
                    messageLocationTime = new Date();
                }
                if (listener != null) {
                    if (responseInfo.getBoolean("key_loc_avail")) {
                        String lat = responseInfo.getString("key_loc_lat");
                        String lon = responseInfo.getString("key_loc_lon");
                        int heading = responseInfo.getInt("key_loc_heading");
                        float speed = responseInfo.getFloat("key_loc_speed");
                        Date time = new Date(responseInfo.getLong("key_loc_date"));
                        int rssi = responseInfo.getInt("key_thorium_rssi");
                        // Defaults to true when the service leaves the key out, so a bundle
                        // without it counts as an accurate clock.
                        boolean isClockAccurate = responseInfo.getBoolean("key_loc_system_date_check", true);
                        listener.onLocationReport(true, lat, lon, heading, speed, time, rssi, isClockAccurate);
                    }
                    else {
                        // Unavailable reports still reach the listener, with nulls and zeros, and
                        // they leave the cached position as it was.
                        listener.onLocationReport(false, null, null, 0, 0.0f, null, 0, true);
                    }
                }
                break;

            case 5:
                if ((listener != null) && (msg.getData()!= null)) {
                    // Code 5 rebuilds an EmailMessage from the reply bundle for the listener.
                    EmailMessage theMessage = new EmailMessage();
                    theMessage.restoreFromBundle(msg.getData());
                    listener.onResponse(theMessage);
                }
                break;

            case 6:
                if ((listener != null) && (msg.getData()!= null)) {
                    // Code 6 hands over the weather request id and the forecast file path as read
                    // from the bundle.
                    long requestId = msg.getData().getLong("key_weather_id");
                    String filePath = msg.getData().getString("key_weather_forecast");
                    listener.onWeatherForecastReceived(requestId, filePath);
                }
                break;

            case 7:
                if ((listener != null) && (msg.getData()!= null)) {
                    // Code 7 passes a single transfer activity value to the listener.
                    int sending_or_downloading = msg.getData().getInt("key_sending_or_downloading");
                    listener.onTransferActivity(sending_or_downloading);
                }
                break;

            case 8:
                if ((listener != null) && (msg.getData()!= null)) {
                    // Code 8 passes the weather report result value unchanged.
                    int result_marlin_weather_report_decode = msg.getData().getInt("key_marlin_weather_received");
                    Logger.debug(LOG_TAG, "CM_RESPONSE_INCOMING_MARLIN_WEATHER_REPORT " + result_marlin_weather_report_decode);
                    listener.onMarlinWeatherReceived(result_marlin_weather_report_decode);
                }
                break;

            case 10:
                if ((listener != null) && (msg.getData()!= null)) {
                    String errMessage = msg.getData().getString("key_file_name");
                    listener.onUpdateFileReceived(errMessage);
                }
                break;

            case 11:
                if ((listener != null) && (msg.getData()!= null)) {
                    // The bundle comes from another process, so getParcelable can only unmarshal
                    // IrdSvcReturnCode after the class loader is set to one that knows that class.
                    Bundle irdSvcReturnCodes = msg.getData();
                    irdSvcReturnCodes.setClassLoader(IrdSvcReturnCode.class.getClassLoader());
                    IrdSvcReturnCode rc = (IrdSvcReturnCode) irdSvcReturnCodes.getParcelable("key_mailbox_check_status");
                    listener.onMailboxCheckStatus(rc);
                }
                break;

            case 12:
                if ((listener != null) && (msg.getData()!= null)) {
                    // Same unmarshalling rule as code 11, for the repeated PDR setup result.
                    Bundle irdSvcReturnCodes = msg.getData();
                    irdSvcReturnCodes.setClassLoader(IrdSvcReturnCode.class.getClassLoader());
                    IrdSvcReturnCode rc = (IrdSvcReturnCode) irdSvcReturnCodes.getParcelable("key_setup_repeated_pdr_status");
                    listener.onRepeatedPdrSetupStatus(rc);
                }
                break;

            case 13:
                if ((listener != null) && (msg.getData()!= null)) {
                    // Code 13 reads only primitives, so the class loader set here does not change
                    // what is read.
                    Bundle irdSvcReturnCodes = msg.getData();
                    irdSvcReturnCodes.setClassLoader(IrdSvcReturnCode.class.getClassLoader());
                    boolean isRepeatedPdrEnabled = irdSvcReturnCodes.getBoolean("key_repeated_pdr_enabled");
                    int repeatedPdrFrequency = irdSvcReturnCodes.getInt("key_repeated_pdr_frequency");
                    listener.onRepeatedPdrStatus(isRepeatedPdrEnabled,repeatedPdrFrequency);
                }
                break;

            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Registration needs workerHandler for the reply Messenger, so it happens either at once or
     * after polling for the worker looper; a null binder leaves the client unregistered. A pending
     * device is connected only after registration, when connectedToService is already true, so
     * connectToDevice sends it instead of storing it again.
     */
    public void onServiceConnected(ComponentName className, IBinder service) {
        Logger.debug(LOG_TAG, "onServiceConnected");
        if (service != null) {
            serviceMessenger = new Messenger(service);
            if (workerHandler != null) {
                registerWithService();
                if (pendingDevice != null) {
                    connectToDevice(pendingDevice);
                }
            }
            else {
                // The worker handler is not ready yet; poll until it is, then register.
                if (registrationTimer == null) {
                    registrationTimer = new Timer();
                }
                // A new task is made for each connection. The timer checks 100 ms out and then
                // every 100 ms, and the task cancels itself before registering so that
                // registration runs once.
                registrationTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (workerHandler != null) {
                            cancel();
                            registerWithService();
                            if (pendingDevice != null) {
                                connectToDevice(pendingDevice);
                            }
                        }
                    }
                };
                registrationTimer.scheduleAtFixedRate(registrationTimerTask, 100, 100);

            }
        }
    }

    /**
     * Restarts the service, reports the loss, and, if bindRequested is still set and the worker
     * thread is alive, retries the bind once after 1000 ms on the worker thread. The flag is
     * re-read when the retry runs, so a disconnect() in that second stops it.
     */
    public void onServiceDisconnected(ComponentName className) {
        Logger.debug(LOG_TAG, "onServiceDisconnected");

        CLSAApplication.startCmService(context);

        connectedToService = false;
        if (listener != null) {
            listener.onCmDisconnected();
        }

        if (bindRequested && (workerHandler != null)) {
            workerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (bindRequested && (context != null)) {
                        Intent intent = new Intent(context, CMService.class);
                        Logger.debug(LOG_TAG, "Sending bind");
                        // Flags 0 omit BIND_AUTO_CREATE, so the bind connects only while the
                        // service is running.
                        context.bindService(intent, CmClient.this, 0);
                    }
                }
            }, 1000);
        }
    }

    /**
     * Returns the platform's bindService result, which says whether the bind was accepted, not
     * that registration finished; connectedToService turns true later, in registerWithService.
     */
    public boolean bindService() {
        boolean result = false;
        if (context != null) {
            CLSAApplication.startCmService(context);
            bindRequested = true;
            Intent intent = new Intent(context, CMService.class);
            Logger.debug(LOG_TAG, "Sending bind");
            result = context.bindService(intent, this, 0);
        }
        return result;
    }

    /**
     * Clears bindRequested first so no rebind follows, stops any registration polling, tells the
     * service to drop this client, then unbinds. context.unbindService throws
     * IllegalArgumentException if this connection is not bound, so disconnect expects an earlier
     * bindService.
     */
    public void disconnect() {
        bindRequested = false;
        if (registrationTimerTask != null)
            registrationTimerTask.cancel();
        if (registrationTimer != null) {
            registrationTimer.cancel();
            registrationTimer = null;
        }
        if (serviceMessenger != null) {
            // Code 1 with clientId in arg1 mirrors the code 0 registration; a RemoteException here
            // means the service is already gone and is ignored.
            Message msg = Message.obtain(null, 1, clientId, 0);
            msg.replyTo = replyMessenger;
            try {
                serviceMessenger.send(msg);
            }
            catch (RemoteException e) {
                // NOP
            }
        }
        // Unbind from the service
        if (context != null) {
            context.unbindService(this);
        }
        connectedToService = false;
    }

    /**
     * Stops the worker looper and drops the listener, so no later reply is delivered.
     * startLocationUpdates uses workerHandler without a null check and so belongs before this
     * call.
     */
    public void release() {
        if (workerHandler != null) {
            workerHandler.getLooper().quit();
            workerHandler = null;
        }
        workerThread.interrupt();
        workerThread = null;
        listener = null;
    }

    public boolean isConnectedToService() {
        return connectedToService;
    }

    public boolean isConnectedToThorium() {
        Logger.debug(LOG_TAG, "Is connected to Thorium " + connectedToThorium);
        return connectedToThorium;
    }

    private void setConnectedToThorium(Boolean connected) {
        Logger.debug(LOG_TAG, "Set connected to Thorium " + connected);
        connectedToThorium = connected;
    }

    /**
     * Before registration finishes, the device is only stored in pendingDevice and false is
     * returned; onServiceConnected replays it. Otherwise code 2 carries the device as obj, which
     * can cross processes because BluetoothDevice is Parcelable.
     */
    public boolean connectToDevice(BluetoothDevice device) {
        boolean successful = false;
        if (device != null) {
            Logger.debug(LOG_TAG, "Connect to device: " + device.getName() + " - " + device.getAddress());
            if (!connectedToService) {
                Logger.debug(LOG_TAG,"Attempting to connect to device but not connected to service");
                pendingDevice = device;
            }
            else {
                pendingDevice = null;
                Message msg = Message.obtain(null, 2, device);
                try {
                    sendMessage(msg);
                    successful = true;
                }
                catch (RemoteException e) {
                    // NOP
                }
            }
        }
        return successful;
    }

    public boolean disconnectDevice() {
        boolean successful = false;
        // Forgets any pending device. Once code 3 is sent, the Thorium link is marked down locally
        // without waiting for a status reply.
        pendingDevice = null;
        if (connectedToService) {
            Message msg = Message.obtain(null, 3);
            try {
                sendMessage(msg);
                setConnectedToThorium(false);
                successful = true;
            }
            catch (RemoteException e) {
                // NOP
            }
        }
        return successful;
    }

    public boolean requestStatus() {
        boolean successful = false;
        if (connectedToService) {
            // Sends code 7 with no payload, the same code requestTransferStatus sends.
            Message msg = Message.obtain(null, 7);
            try {
                sendMessage(msg);
                successful = true;
            }
            catch (RemoteException e) {
                // NOP
            }
        }
        return successful;

    }

    public boolean requestLocation() {
        boolean requestSent = false;
        if (connectedToService) {
            // Sends code 8 with no payload, the same code requestMarlinWeather sends.
            Message msg = Message.obtain(null, 8);
            try {
                sendMessage(msg);
                requestSent = true;
            }
            catch (RemoteException e) {
                // NOP
            }
        }
        return requestSent;
    }

    public boolean requestTransferStatus(){
        boolean requestSent = false;
        if (connectedToService) {
            Message msg = Message.obtain(null, 7);
            try {
                sendMessage(msg);
                requestSent = true;
            }
            catch (RemoteException e) {
                // NOP
            }
        }
        return requestSent;

    }
    /**
     * Called by the periodic tick every five minutes while locating; returns false without sending
     * when the client is not registered.
     */
    public boolean requestMarlinWeather() {
        boolean requestSent = false;
        if (connectedToService) {
            Message msg = Message.obtain(null, 8);
            try {
                sendMessage(msg);
                requestSent = true;
            }
            catch (RemoteException e) {
                // NOP
            }
        }
        return requestSent;
    }

    public boolean requestMailboxCheck() {
        boolean requestSent = false;
        if (connectedToService) {
            // Code 21, no payload.
            Message msg = Message.obtain(null, 21);
            try {
                sendMessage(msg);
                requestSent = true;
            }
            catch (RemoteException e) {
                // NOP
            }
        }
        return requestSent;
    }

    public boolean requestConfig() {
        boolean requestSent = false;
        if (connectedToService) {
            // Code 27, no payload.
            Message msg = Message.obtain(null, 27);
            try {
                sendMessage(msg);
                requestSent = true;
            }
            catch (RemoteException e) {
                // NOP
            }
        }
        return requestSent;
    }

    public boolean setRepeatedPdr(boolean isEnabled, int frequency) {
        boolean requestSent = false;
        if (connectedToService) {
            Message msg = Message.obtain(null, 28);
            // The flag becomes arg1 1 or 0 and the frequency goes unchanged in arg2; for example
            // (true, 15) sends arg1 1 and arg2 15 under code 28.
            msg.arg1 = (isEnabled == true) ? 1 : 0;
            msg.arg2 = frequency;
            try {
                sendMessage(msg);
                requestSent = true;
            } catch (RemoteException e) {
                // NOP
            }
        }
        return requestSent;
    }

    public boolean requestPdrStatus() {
        boolean requestSent = false;
        if (connectedToService) {
            // Code 29, no payload.
            Message msg = Message.obtain(null, 29);
            try {
                sendMessage(msg);
                requestSent = true;
            }
            catch (RemoteException e) {
                // NOP
            }
        }
        return requestSent;
    }

    /**
     * The clientId parameter shadows the field, so the bundle carries this long value, not the 0
     * to 127 id used for registration. The checks run in order (registration, null message, empty
     * To list), and each failure returns false before anything is built.
     */
    public boolean sendEmail(long clientId, EmailMessage msg) {
        boolean successful = false;
        if (!connectedToService) {
            Logger.debug(LOG_TAG, "Not connected.");
            return false;
        }
        else if (msg == null) {
            Logger.debug(LOG_TAG, "Null email");
            return false;
        }
        else if ((msg.getTo() == null) || (msg.getTo().size() <= 0)) {
            Logger.debug(LOG_TAG, "No To: in email");
            return false;
        }
        Bundle theData = new Bundle();
        theData.putLong("key_client_id", clientId);
        msg.saveToBundle(theData);
        // Written after saveToBundle, so the bundle holds the send time in milliseconds under this
        // key.
        theData.putLong("key_email_date", System.currentTimeMillis());
        Message theMessage = Message.obtain(null, 9);
        theMessage.setData(theData);

        try {
            Logger.debug(LOG_TAG, "Sending email msg");
            sendMessage(theMessage);
        }
        catch (RemoteException e) {
            Logger.debug(LOG_TAG, "Send exception: " + e);
            return false;
        }
        Logger.debug(LOG_TAG,"Sent email");
        successful = true;
        return successful;
    }

    /**
     * Returns false without sending when unregistered or theInfo is null; a RemoteException is
     * logged and also yields false.
     */
    public boolean sendRegistration(long clientId, RegistrationInfo theInfo) {
        boolean successful = false;
        if (connectedToService && (theInfo != null)) {
            Bundle theData = new Bundle();
            theData.putLong("key_client_id", clientId);
            theInfo.saveToBundle(theData);
            Message theMessage = Message.obtain(null, 6);
            theMessage.setData(theData);
            try {
                sendMessage(theMessage);
                successful = true;
            }
            catch (RemoteException e) {
                // NOP
                Logger.debug(LOG_TAG, "Error sending registration message: " + e);
            }
        }
        return successful;
    }

    public boolean sendWeatherRequest(long clientId, WeatherRequest theRequest, int strategy, String apid) {
        boolean successful = false;
        if (connectedToService && (theRequest != null)) {
            Bundle theData = new Bundle();
            theData.putLong("key_client_id", clientId);
            // Strategy and apid are put in before the request's own fields and go out under code
            // 10.
            theData.putInt("key_strategy", strategy);
            theData.putString("key_apid", apid);
            theRequest.saveToBundle(theData);
            Message msg = Message.obtain(null, 10);
            msg.setData(theData);
            try {
                sendMessage(msg);
                successful = true;
            }
            catch (RemoteException e) {
                // NOP
                Logger.debug(LOG_TAG, "Error sending weather message: " + e);
            }
        }
        return successful;
    }

    /**
     * Does not check connectedToService up front and relies on sendMessage, which tries to bind
     * and wait when the client is not registered. The form file must exist, and the processing
     * file is optional but must exist when given. Any failed check only logs and leaves the result
     * false.
     */
    public boolean sendForm(long clientId, String formFilePath, String processingFilePath, boolean isRegulatory,  int strategy,
                            double version, String thoriumId, String email) {

        boolean requestSent = false;
        Logger.debug(LOG_TAG, "Send form: formFilePath:: " + formFilePath + ", processingFilePath::  " + processingFilePath +
                        ", isRegulatory:: " + isRegulatory + " Version is:: " + version + "Strategy is:: " + strategy + "thoriumdID :: " + thoriumId + " email:: " + email);
        if (formFilePath != null) {
            File formFile = new File(formFilePath);
            if (!formFile.exists()) {
                Logger.debug(LOG_TAG, "Form file does not exist: " + formFilePath);
            }
            else if ((processingFilePath != null) && !new File(processingFilePath).exists()) {
                Logger.debug(LOG_TAG, "Processing file does not exist: " + processingFilePath);
            }
            else {
                Bundle formData = new Bundle();
                formData.putLong("key_client_id", clientId);
                formData.putString("key_file_local_path", formFilePath);
                if (processingFilePath != null) {
                    formData.putString("key_processing_file", processingFilePath);
                }
                formData.putBoolean("key_is_regulatory", isRegulatory);
                formData.putInt("key_strategy", strategy);
                formData.putString("key_thoriumid", thoriumId);
                formData.putString("key_email", email);
                formData.putDouble("key_clsaversion", version);
                Message msg = Message.obtain(null, 18);
                msg.setData(formData);
                try {
                    Logger.debug(LOG_TAG, "sending form request message: ");
                    sendMessage(msg);
                    requestSent = true;
                }
                catch (RemoteException e) {
                    // NOP
                    Logger.debug(LOG_TAG, "Error sending form request message: " + e);
                }
            }
        }

        return requestSent;
    }

    /**
     * Uses the same file check as sendForm and the same reliance on sendMessage to reach the
     * service. Returns false only for a null or missing file or a RemoteException.
     */
    public boolean sendZoneList(String thoriumId, long clientId, String email, String absoluteFilePath) {
        boolean requestSent = false;

        if (absoluteFilePath != null) {
            File formFile = new File(absoluteFilePath);
            if (!formFile.exists()) {
                Logger.debug(LOG_TAG, "Zone List file does not exist: " + absoluteFilePath);
            } else {
                Bundle zoneListData = new Bundle();
                zoneListData.putLong("key_client_id", clientId);
                zoneListData.putString("key_zone_list_local_path", absoluteFilePath);
                zoneListData.putString("key_thoriumid", thoriumId);
                zoneListData.putString("key_email", email);

                Message msgZonelist = Message.obtain(null, 25);
                msgZonelist.setData(zoneListData);
                try {
                    Logger.debug(LOG_TAG, "sending Zone List request message: ");
                    sendMessage(msgZonelist);
                } catch (RemoteException e) {
                    // NOP
                    Logger.debug(LOG_TAG, "Error sending Zone List request message: " + e);
                    return requestSent;
                }
                Logger.debug("ZoneFile", "thoriumid " + thoriumId);
                Logger.debug("ZoneFile", "clientId " + clientId);
                Logger.debug("ZoneFile", "email " + email);
                Logger.debug("ZoneFile", "absoluteFilePath " + absoluteFilePath);
                requestSent = true;
            }
        }
        return requestSent;
    }

    public boolean sendFile(long clientId, FileItem request) {
        boolean successful = false;
        Logger.debug(LOG_TAG,"sendFile");
        // Each rejected case logs and leaves successful false: not registered, null request, null
        // path, a directory, or a missing file.
        if (!connectedToService) {
            Logger.debug(LOG_TAG,"sendFile mIsConnectedToService");
        }
        else if (request == null) {
            Logger.debug(LOG_TAG,"sendFile request");
        }
        else if (request.getLocalPath() == null) {
            Logger.debug(LOG_TAG,"sendFile getLocalFilePath");
        }
        else {
            File file = new File(request.getLocalPath());
            if (file.isDirectory() || !file.exists()) {
                Logger.debug(LOG_TAG,"sendFile isDirectory");
            }
            else {
                Bundle theData = new Bundle();
                theData.putLong("key_client_id", clientId);
                request.saveToBundle(theData);
                Message msg = Message.obtain(null, 12);
                msg.setData(theData);
                try {
                    sendMessage(msg);
                }
                catch (RemoteException e) {
                    // NOP
                    Logger.debug(LOG_TAG,"Error sending file request message: " + e);
                    return successful;
                }
                Logger.debug(LOG_TAG,"sendFile true");
                successful = true;
            }
        }
        return successful;
    }

    public boolean sendInternetFile(long clientId, UrlItem request) {
        boolean successful = false;
        if (connectedToService) {
            if ((request != null) && (request.getLocalPath() != null)) {
                File file = new File(request.getLocalPath());
                if (!file.isDirectory() && file.exists()) {
                    Bundle theData = new Bundle();
                    theData.putLong("key_client_id", clientId);
                    // Shares code 12 with sendFile; this flag marks the bundle as an internet
                    // item.
                    theData.putBoolean("key_file_internet", true);
                    request.saveToBundle(theData);
                    Message msg = Message.obtain(null, 12);
                    msg.setData(theData);
                    try {
                        sendMessage(msg);
                        successful = true;
                    } catch (RemoteException e) {
                        // NOP
                        Logger.debug(LOG_TAG, "Error sending file request message: " + e);
                    }
                }
            }
        }
        return successful;
    }

    public boolean sendCommandResponse(String response) {
        boolean successful = false;
        if (connectedToService) {
            Bundle theData = new Bundle();
            theData.putString("key_cmd_resp", response);
            // Code 11 carries the response string unchanged under key_cmd_resp.
            Message msg = Message.obtain(null, 11);
            msg.setData(theData);
            try {
                sendMessage(msg);
                successful = true;
            }
            catch (RemoteException e) {
                // NOP
                Logger.debug(LOG_TAG, "Error sending command response: " + e);
            }
        }
        return successful;
    }

    public boolean requestEmailIds(ArrayList<Long> ids) {
        boolean successful = false;
        if (connectedToService) {
            // Unboxes the ids into a primitive long array for the Bundle. A null list or null
            // element throws NullPointerException, and an empty list sends an empty array.
            long[] theList = new long[ids.size()];
            int i = 0;
            for (Long id : ids) {
                theList[i++] = id.longValue();
            }
            Bundle theData = new Bundle();
            theData.putLongArray("key_request_ids", theList);
            Message msg = Message.obtain(null, 5);
            msg.setData(theData);
            try {
                sendMessage(msg);
                successful = true;
            }
            catch (RemoteException e) {
                // NOP
                Logger.debug(LOG_TAG, "Error sending command response: " + e);
            }
        }
        return successful;
    }

    public boolean requestRepeatedPdrSetup() {
        boolean successful = false;
        if (connectedToService) {
            // Code 13, no payload.
            Message msg = Message.obtain(null, 13);
            try {
                sendMessage(msg);
                successful = true;
            }
            catch (RemoteException e) {
                // NOP
                Logger.debug(LOG_TAG, "Error sending command response: " + e);
            }
        }
        return successful;
    }

    public boolean requestCommLogInfo() {
        boolean successful = false;
        if (connectedToService) {
            // Codes 22 and 23 in the next method take no payload either.
            Message msg = Message.obtain(null, 22);
            try {
                sendMessage(msg);
                successful = true;
            }
            catch (RemoteException e) {
                // NOP
                Logger.debug(LOG_TAG, "Error sending command response: " + e);
            }
        }
        return successful;
    }

    public boolean requestCommLogUpload() {
        boolean successful = false;
        if (connectedToService) {
            Message msg = Message.obtain(null, 23);
            try {
                sendMessage(msg);
                successful = true;
            }
            catch (RemoteException e) {
                // NOP
                Logger.debug(LOG_TAG, "Error sending command response: " + e);
            }
        }
        return successful;
    }

    public boolean requestCmStatus() {
        boolean successful = false;
        if (connectedToService) {
            // Code 14, no payload.
            Message msg = Message.obtain(null, 14);
            try {
                sendMessage(msg);
                successful = true;
            }
            catch (RemoteException e) {
                // NOP
                Logger.debug(LOG_TAG, "Error sending command response: " + e);
            }
        }
        return successful;
    }

    public boolean cancelRequest(long requestCmId) {
        boolean successful = false;
        if (connectedToService) {
            Message msg = Message.obtain(null, 15);
            Bundle data = new Bundle();
            // key_cm_id is the same key MSG_RESPONSE uses for the service-side id, so an id read
            // from onRequestUpdated matches what is sent here.
            data.putLong("key_cm_id", requestCmId);
            msg.setData(data);
            try {
                sendMessage(msg);
                successful = true;
            }
            catch (RemoteException e) {
                // NOP
                Logger.debug(LOG_TAG, "Error sending cancel request: " + e);
            }
        }
        return successful;
    }

    public boolean startCommLogging() {
        boolean successful = false;
        if (connectedToService) {
            // Code 19 starts logging and code 20 in stopCommLogging stops it; neither carries
            // data.
            Message msg = Message.obtain(null, 19);
            try {
                sendMessage(msg);
                successful = true;
            }
            catch (RemoteException e) {
                // NOP
                Logger.debug(LOG_TAG, "Error sending start comm loggin: " + e);
            }
        }
        return successful;
    }

    public boolean stopCommLogging() {
        boolean successful = false;
        if (connectedToService) {
            Message msg = Message.obtain(null, 20);
            try {
                sendMessage(msg);
                successful = true;
            }
            catch (RemoteException e) {
                // NOP
                Logger.debug(LOG_TAG, "Error sending stop comm logging: " + e);
            }
        }
        return successful;
    }

    public boolean sendDiagnosticRequest(String diagnosticPath, short clientId) {
        boolean successful = false;
        if (connectedToService) {
            Message msg = Message.obtain(null, 17);
            Bundle data = new Bundle();
            data.putString("key_file_local_path", diagnosticPath);
            // Stores clientId as a short under key_client_id, whereas most other requests store a
            // long under the same key.
            data.putShort("key_client_id", clientId);
            msg.setData(data);
            try {
                sendMessage(msg);
                successful = true;
            }
            catch (RemoteException e) {
                // NOP
                Logger.debug(LOG_TAG, "Error sending dignostic request: " + e);
            }
        }
        return successful;
    }

    public boolean sendCrashReport(String diagnosticPath, short clientId) {
        boolean successful = false;
        if (connectedToService) {
            // Same bundle layout as sendDiagnosticRequest, under code 26.
            Message msg = Message.obtain(null, 26);
            Bundle data = new Bundle();
            data.putString("key_file_local_path", diagnosticPath);
            data.putShort("key_client_id", clientId);
            msg.setData(data);
            try {
                sendMessage(msg);
                successful = true;
            }
            catch (RemoteException e) {
                // NOP
                Logger.debug(LOG_TAG, "Error sending crash report request: " + e);
            }
        }
        return successful;
    }

    /**
     * When the client is not registered, calls bindService and sleeps 300 ms once on the calling
     * thread. It then sends only if registration completed in the meantime; otherwise it returns
     * without sending and without throwing.
     */
    private void sendMessage(Message msg) throws RemoteException {
        Logger.debug(LOG_TAG, "CMCLIENT sendMessage " + msg.what);
        Logger.debug(LOG_TAG, "CMCLIENT sendForm " + (msg.what == 18));

        if(!connectedToService){
            bindService();
        }
        if (!connectedToService) {
            Logger.logDaily(LOG_TAG, "CMCLIENT wait connection", (msg.what == 18));
            try{
                Thread.sleep(300);
            }
            catch (InterruptedException e){

            }
        }
        Logger.logDaily(LOG_TAG, "CMCLIENT isReconnected " + connectedToService + " " + (msg.what), (msg.what == 18));

        if (connectedToService) {
          if (serviceMessenger != null) {
              if (replyMessenger != null) {
                  // replyTo lets the service answer this client through the worker thread.
                  msg.replyTo = replyMessenger;
              } else {
                  Logger.logDaily(LOG_TAG, "Client messenger is null.", (msg.what == 18));
              }
              Logger.debug(LOG_TAG, "CMCLIENT mServiceMessenger.sendMessage");
              serviceMessenger.send(msg);
          }
        }

    }

    /**
     * Runs on the thread that called onServiceConnected or on the timer thread. connectedToService
     * turns true only when the register send succeeded, and onReady comes after it, so the
     * listener can issue requests from inside onReady.
     */
    private void registerWithService() {
        // The worker handler must already exist before calling this.
        replyMessenger = new Messenger(workerHandler);
        // Code 0 with clientId in arg1 is the registration; disconnect sends the matching code 1.
        Message msg = Message.obtain(null, 0, clientId, 0);
        msg.replyTo = replyMessenger;
        try {
            serviceMessenger.send(msg);
            connectedToService = true;
            if (listener != null) {
                listener.onReady();
            }
        }
        catch (RemoteException e) {
            // NOP
            Logger.debug(LOG_TAG, "Error sending register: " + e);
        }
    }

    /**
     * Returns 0 when all is well, 1 when useLastKnown is set and both GPS and network providers
     * are off, 2 when the Thorium link is down, and 3 for both problems; for example, providers
     * off and link down gives 1, then 3. With useLastKnown false the providers are never checked,
     * so only 0 or 2 can come back.
     */
    public int startLocationUpdates(boolean useLastKnown) {
        int status = 0;
        if (useLastKnown) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                    !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                status = 1;
            }
            else if (!locationStarted) {
                // Seeding runs only on the first start after a stop and prefers the GPS fix over
                // the network one.
                Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (gpsLocation != null) {
                    gpsLatitude = gpsLocation.getLatitude();
                    gpsLongitude = gpsLocation.getLongitude();
                    gpsLocationTime = new Date(gpsLocation.getTime());
                }
                else if (networkLocation != null) {
                    gpsLatitude = networkLocation.getLatitude();
                    gpsLongitude = networkLocation.getLongitude();
                    gpsLocationTime = new Date(networkLocation.getTime());
                }
            }
            // Minimum time between updates: 1 minute.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 0, this);
        }
        // Earlier ticks are cleared before a new one is posted, so only one chain runs.
        workerHandler.removeMessages(NO_PERIODIC_CHECK);
        locating = true;
        // The first tick runs at once, so a weather request goes out immediately and then every
        // five minutes.
        workerHandler.sendEmptyMessage(NO_PERIODIC_CHECK);
        // Also sends code 7 right away.
        requestTransferStatus();
        if (!connectedToThorium) {
            if (status == 1) {
                status = 3;
            }
            else {
                status = 2;
            }
        }
        locationStarted = true;
        return status;
    }

    public boolean requestSecurityStop(String securityCode) {
        boolean successful = false;
        if (connectedToService) {
            // Code 24 carries the code under the SECURITY_CODE key.
            Message msg = Message.obtain(null, 24);
            Bundle data = new Bundle();
            data.putString("SECURITY_CODE", securityCode);
            msg.setData(data);
            try {
                sendMessage(msg);
                successful = true;
            }
            catch (RemoteException e) {
                // NOP
                Logger.debug(LOG_TAG, "Error sending STOP request: " + e);
            }
        }
        return successful;
    }

    /**
     * Pending ticks are left queued; the chain stops because the next tick sees locating false.
     * Clearing locationStarted makes the next start seed from last-known locations again.
     */
    public void stopLocationUpdates() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);
        locating = false;
        locationStarted = false;
    }

    /**
     * Returns a new two-element array (latitude, then longitude), or null until a code 4 report
     * with a location has arrived.
     */
    public double[] getMessageCoordinates() {
        double[] result = null;
        if(messageLocationTime != null){   // if null then never got one from CM
            result = new double[2];
            result[0] = messageLatitude;
            result[1] = messageLongitude;
        }
        return result;
    }

    /**
     * Returns the report's own timestamp, not its arrival time, once any report has arrived.
     */
    public Date getMessageLocationTime() {
        Date result = null;
        if(messageLocationTime != null){
            result = messageLocationDate;
        }
        return result;
    }
    /**
     * Null until a last-known seed or a live fix has set gpsLocationTime.
     */
    public double[] getGpsCoordinates() {
        double[] result = null;
        if(gpsLocationTime != null){
            result = new double[2];
            result[0] = gpsLatitude;
            result[1] = gpsLongitude;
        }
        return result;
    }

    //--------------------------------------------------------------------
    // LocationListener methods
    //--------------------------------------------------------------------
    public void onLocationChanged(Location location) {
        // Overwrites the seeded values with each delivered fix.
        gpsLatitude = location.getLatitude();
        gpsLongitude = location.getLongitude();
        gpsLocationTime = new Date(location.getTime());
    }

    /**
     * Provider changes are ignored; startLocationUpdates checks providers only when it starts.
     */
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // NOP
    }

    public void onProviderEnabled(String provider) {
        // NOP
    }

    public void onProviderDisabled(String provider) {
        // NOP
    }
}
