package com.belvaren.cm.service;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import cls.thoriumx.IridiumServiceAPI.IrdSvcOperatingStatus;
import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;
import cls.thoriumx.IridiumServiceAPI.Vms;
import com.obvavik.utils.Logger;
import com.obvavik.utils.NetworkUtils;
import com.belvaren.AppConstants;
import com.belvaren.util.DeviceInfoUtil;

import fr.mellaren.thorium.exception.ThoriumException;
import fr.mellaren.thorium.services.ThoriumService;
import com.belvaren.cm.database.ContentGateway;
import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Minutes;

/**
 * This service manages the communication with a thorium modem via the Thorium client.
 */
public class CMService extends Service implements LocationListener, Handler.Callback, Runnable {
    private static final String TAG = CMService.class.getSimpleName();

    public static final int CM_STATUS_MESSAGE = 1;

    private volatile Handler handler;
    private Thread workerThread;
    private Messenger messenger;

    ServiceEventReceiver serviceHelper;

    BluetoothAdapter bluetoothAdapter;

    private ThoriumService thoriumService;
    private int pendingState = -1;
    Set<Messenger> pendingLocationClients = new HashSet<>();

    private int strategy;
    private String apid;

    private int thoriumId2;
    private Vms currentVms;
    private Date lastFixTime;
 
    private void shutdown() {
        if (thoriumService.isConnected()) {
            thoriumService.disconnect();
        }
        handler.getLooper().quit();
        stopSelf();
    }

    
    /** 
     * Obtain the thorium operating status
     * 
     * @param messenger
     *            - Messenger of the callback
     */
    private void sendOperatingStatus(Messenger messenger) {
        IrdSvcOperatingStatus operatingStatus = null;
        if (messenger != null) {
            Message response = Message.obtain(null, 3, 1, thoriumId2);

            try {
                if (DeviceInfoUtil.isIxDevice()) {
                    if (thoriumService.isConnected()) {
                        operatingStatus = thoriumService.getOperatingStatus();
                    }
                    if (operatingStatus != null) {
                        Logger.debug(TAG, "Iridium network available " + operatingStatus.isIrdNw());
                        if (operatingStatus.isIrdNw()) {
                            response.arg1 = 0;
                        }
                    }
                } else {
                    if (thoriumService.isConnected()) {
                        Logger.debug(TAG, "operating status " + thoriumService.isConnected());
                        response.arg1 = 0;
                        response.obj = thoriumService.getModemStatus();
                    }

                }
            } catch (ThoriumException e) {
                Logger.errorWithStackTrace(TAG, "Error getting operating status", e);
            }
            try {
                messenger.send(response);
            } catch (RemoteException e) {
                // ignored
            }
        }
    }

    
   
    /**
     * Send the Marlin weather report status.
     * 
     * @param replyTo
     */
    private void sendMarlinWeatherStatus(Messenger replyTo) {

        SharedPreferences sp = this.getSharedPreferences(
                "shared_preferences", AppConstants.SDK_FLAGS);
        int marlinWeatherStatus = sp.getInt(
                "SHARED_PREF_KEY_MARLIN_WEATHER", 0);
        Logger.debug(TAG, "getMarlinWeatherReportStatus "
                + marlinWeatherStatus);

        if (replyTo != null) {
            Message response = Message.obtain(null, 8);
            Bundle data = new Bundle();
            data.putInt("key_marlin_weather_received",
                    marlinWeatherStatus);
            response.setData(data);
            try {
                Logger.debug(TAG, "Sending: " + response.what + ", "
                        + response.arg1 + ", " + response.arg2);
                replyTo.send(response);
            } catch (RemoteException e) {
                // ignored
            }
        }

    }

    /**
     * Send status of mailbox check.
     * 
     * @param replyTo
     */
    private void sendMailboxCheckStatus(Messenger replyTo) {
        try {
            if (DeviceInfoUtil.isIxDevice()) {
                if (thoriumService.isConnected()) {
                    IrdSvcReturnCode status = thoriumService.checkMailbox();

                    Bundle data = new Bundle();
                    data.putParcelable("key_mailbox_check_status", status);

                    // Create and send the message with a bundled object
                    Message msg = new Message();
                    msg.what = 11;
                    msg.setData(data);

                    // Send the data to the registered Messenger
                    replyTo.send(msg);
                }
            }
        } catch (ThoriumException e) {
            Logger.errorWithStackTrace(TAG, e.getMessage(), e);
        } catch (RemoteException e) {
            Logger.errorWithStackTrace(TAG, e.getMessage(), e);
        }

    }

    private void sendSetupRepeatedPdrStatus(boolean enable, int interval,
            Messenger replyTo) {
        try {
            if (DeviceInfoUtil.isIxDevice()) {
                if (thoriumService.isConnected()) {
                    IrdSvcReturnCode status = thoriumService.setupRepeatedPdr(
                            enable, interval);

                    Bundle data = new Bundle();
                    data.putParcelable("key_setup_repeated_pdr_status",
                            status);

                    // Create and send the message with a bundled object
                    Message msg = new Message();
                    msg.what = 12;
                    msg.setData(data);

                    // Send the data to the registered Messenger
                    replyTo.send(msg);
                }
            }
        } catch (ThoriumException e) {
            Logger.errorWithStackTrace(TAG, e.getMessage(), e);
        } catch (RemoteException e) {
            Logger.errorWithStackTrace(TAG, e.getMessage(), e);
        }

    }

    /**
     * Handle a client request for location.
     * @param replyTo
     */
    private void handleLocationRequest(Messenger replyTo) {
        Logger.info(TAG, "getTSTLocation");
        if (replyTo != null) {
            Vms location = null;
            if (thoriumService.isConnected()) {
                try {
                    updateBeaconType();
                    location = thoriumService.getLocation(getBeaconType(), true);
                    if (DeviceInfoUtil.isIxDevice()) {
                        pendingLocationClients.add(replyTo);
                    }
                    currentVms = location;
                    
                    if (location != null) {
                        if (location.getReceivedTime() != null) {
                            lastFixTime = location.getReceivedTime();
                        }
                    }
                   
                } catch (ThoriumException e) {
                    Logger.debug(TAG, "Exception getting location from Thorium: " + e);
                }
            }
            sendLocationReply(replyTo, (lastFixTime == null ? null : currentVms));

        } else {
            Logger.debug(TAG, "No replyTo for location request");
        }

    }


    private void sendLocationReply(Messenger replyTo, Vms location) {
        try {
            Message msg = Message.obtain(null, 4);

            Bundle data = new Bundle();
            msg.setData(data);
            if (location != null) {
                Logger.debug(TAG, "Location HDOP: " + location.getStatus());

                if (!TextUtils.isEmpty(location.getSourceAddress()) && !TextUtils.isEmpty(location.getPayload())
                        && location.getReceivedTime() != null) {
                    data.putBoolean("key_loc_avail", true);
                    data.putString("key_loc_lat", location.getSourceAddress());
                    data.putString("key_loc_lon", location.getPayload());
                    data.putLong("key_loc_date", location.getReceivedTime().getTime());
                    data.putBoolean("key_loc_system_date_check", isSystemDateCorrect(location.getReceivedTime()));
                    data.putInt("key_loc_heading", location.getSize());
                    data.putFloat("key_loc_speed", location.getPriority());
                } else {
                    data.putBoolean("key_loc_avail", false);
                }
                if (DeviceInfoUtil.isIxDevice()) {
                    try {
                        pendingState = thoriumService.getOperatingStatus().getIrdRssi();
                    } catch (ThoriumException e) {
                        Logger.error(TAG, "Error getting operating status");
                    }
                } else {
                    // map the HDOP to a signal level from 5 (best) to 0
                    if (location.getStatus() == 0) {
                        pendingState = 5;
                    } else if ((location.getStatus() > 0) && (location.getStatus() <= 2)) {
                        pendingState = 4;
                    } else if ((location.getStatus() > 2) && (location.getStatus() <= 5)) {
                        pendingState = 3;
                    } else if ((location.getStatus() > 0) && (location.getStatus() <= 10)) {
                        pendingState = 2;
                    } else if ((location.getStatus() > 0) && (location.getStatus() <= 20)) {
                        pendingState = 1;
                    } else if (location.getStatus() > 20) {
                        pendingState = 0;
                    }
                }
                data.putInt("key_thorium_rssi", pendingState);
            } else {
                data.putBoolean("key_loc_avail", false);
            }
            replyTo.send(msg);
        } catch (RemoteException e) {
            Logger.debug(TAG, "Exception replying to remote: " + e);
        }
    }

    private boolean isSystemDateCorrect(Date serverDate) {
        DateTime serverDateTime = new DateTime(serverDate).withZoneRetainFields(DateTimeZone.UTC);
        DateTime sysDateTime = new DateTime().withZone(DateTimeZone.UTC);     
        int minBetween =  Math.abs(Minutes.minutesBetween(serverDateTime, sysDateTime).getMinutes());
        
        // allow a maximum of 30 mins between the server date and system date
        boolean correct = minBetween <= 30;
        Logger.debug(TAG, "System date correct: " + correct);
        return correct;
    }

    
    /**
     * Handle sending a registration provided in the message argument.
     * @param msg
     */
    private void handleSendRegistration(Message msg) {
        Logger.debug(TAG, "Send Registration");
        if (msg.getData() != null) {
            try {
                thoriumId2 = thoriumService.getThoriumId();
                if (thoriumId2 < 2) {
                    SharedPreferences sp = getApplicationContext().getSharedPreferences("shared_preferences",
                            AppConstants.SDK_FLAGS);
                    Logger.error(TAG, "TID unavailable from beacon, get TID from cache");
                    thoriumId2 = Integer.parseInt(sp.getString("SHARED_PREF_KEY_REGISTRATION_THORIUMID",
                            "-1"));
                }
            } catch (ThoriumException e) {
                Logger.errorWithStackTrace(TAG, "Thorium Id is not available", e);
            }
            long cmRegistrationId = ContentGateway.insertRegistration(this, thoriumId2, DeviceInfoUtil
                    .getDeviceSerial(), getString(com.belvaren.demo.R.string.app_name), msg.getData());
            if (cmRegistrationId != -1) {
                long cmId = ContentGateway.insertRequest(this, msg.getData().getLong("key_client_id"),
                        1, cmRegistrationId);
                if (cmId != -1) {
                    if (msg.replyTo != null) {
                        Bundle data = new Bundle();
                        data.putInt("key_request_status", 0);
                        data.putLong("key_cm_id", cmId);
                        data.putLong("key_client_id", msg.getData().getLong("key_client_id"));
                        Message response = Message.obtain(null, 2);
                        response.setData(data);
                        try {
                            msg.replyTo.send(response);
                        } catch (RemoteException e) {
                            Logger.errorWithStackTrace(TAG, "Error sending response to send registration: ", e);
                        }
                    } else {
                        Logger.debug(TAG, "Null replyTo in send registration request.");
                    }
                } else {
                    Logger.error(TAG, "Error adding send registration request to the database.");
                }
            } else {
                Logger.error(TAG, "There was a problem adding the registration to the database.");
            }
        } else {
            Logger.error(TAG, "There is no data in the request message for sending registration.");
        }
    }


    /**
     * Handle sending an email provided in the message argument.
     * @param msg
     */
    private void handleSendEmail(Message msg) {
        if (msg.getData() != null && msg.getData().containsKey("key_email_to")) {
            long emailId = ContentGateway.insertEmail(this, msg.getData());
            if (emailId != -1) {
                long cmId = ContentGateway.insertRequest(this, msg.getData().getLong("key_client_id"),
                        0, emailId);
                if (cmId != -1) {
                    if (msg.replyTo != null) {
                        Bundle data = new Bundle();
                        data.putInt("key_request_status", 0);
                        data.putLong("key_cm_id", cmId);
                        data.putLong("key_client_id", msg.getData().getLong("key_client_id"));
                        Message response = Message.obtain(null, 2);
                        response.setData(data);
                        try {
                            msg.replyTo.send(response);
                        } catch (RemoteException e) {
                            Logger.error(TAG, "Error sending response to send email: " + e);
                        }
                    } else {
                        Logger.debug(TAG, "Null replyTo in send email request.");
                    }
                } else {
                    Logger.error(TAG, "Error adding send email request to the database.");
                }
            } else {
                Logger.error(TAG, "There was a problem adding the email to the database.");
            }
        } else {
            Logger.error(TAG, "There is no data in the request message for sending email.");
        }
    }

    private String thoriumId;
    private double clsaVersion;

    private String email;

    /**
     * Handle sending a form provided in the message argument.
     * @param msg
     */
    private void handleSendForm(Message msg) {
        Logger.debug(TAG, "sendForm");
        if (msg.getData() != null) {
            long messageId = ContentGateway.insertForm(this, msg.getData());
            if (messageId != -1) {
                int strategy = msg.getData().getInt("key_strategy");
                clsaVersion = msg.getData().getDouble("key_clsaversion");
                Logger.debug(TAG, "clsa version" + clsaVersion);
                thoriumId = msg.getData().getString("key_thoriumid");
                email = msg.getData().getString("key_email");
                long requestId = 0;
                Logger.debug(TAG, "sendForm Before Strategy");
                if (strategy == 1) {
                    Logger.debug(TAG, "strategy 1 CM_REQUEST_TYPE_FORM");
                    requestId = ContentGateway.insertRequest(this, msg.getData().getLong("key_client_id"),
                            6, messageId);
                } else if (strategy == 2) {
                    Logger.debug(TAG, "strategy 2 CM_REQUEST_TYPE_FORM_INTERNET");
                    requestId = ContentGateway.insertRequest(this, msg.getData().getLong("key_client_id"),
                            7, messageId);
                } else if (strategy == 3) {
                    Logger.debug(TAG, "strategy 3");
                    requestId = ContentGateway.insertRequest(this, msg.getData().getLong("key_client_id"),
                            8, messageId);
                } else if (strategy == 4) {
                    Logger.debug(TAG, "strategy 4");
                    requestId = ContentGateway.insertRequest(this, msg.getData().getLong("key_client_id"),
                            9, messageId);
                }
                Logger.logDaily(TAG, "sendForm After Strategy :: " + strategy + ":: " + requestId, true);
                if (requestId != -1) {
                    if (msg.replyTo != null) {
                        Bundle data = new Bundle();
                        data.putInt("key_request_status", 0);
                        data.putLong("key_cm_id", requestId);
                        data.putLong("key_client_id", msg.getData().getLong("key_client_id"));
                        Message response = Message.obtain(null, 2);
                        response.setData(data);
                        try {
                            msg.replyTo.send(response);
                        } catch (RemoteException e) {
                            Logger.errorWithStackTrace(TAG, "Error sending response to send form: ", e);
                        }
                    } else {
                        Logger.debug(TAG, "Null replyTo in send form request.");
                    }
                } else {
                    Logger.error(TAG, "Error adding send form request to the database.");
                }
            } else {
                Logger.error(TAG, "There was a problem adding the form to the database.");
            }
        } else {
            Logger.error(TAG, "There is no data in the request message for sending forml.");
        }
    }

    /**
     * Handle sending a Zone List provided in the message argument.
     * @param msg
     */
    private void handleSendZoneList(Message msg) {

        Logger.debug(TAG, "sendZoneList");
        if (msg.getData() != null) {
            long zoneId = ContentGateway.insertZoneList(this, msg.getData());
            Logger.debug(TAG, "sendZoneList zoneID: " + zoneId);
            if (zoneId != -1) {

                thoriumId = msg.getData().getString("key_thoriumid");
                email = msg.getData().getString("key_email");
                Logger.debug(TAG, "Thorium Id: " + thoriumId + " Email: " + email);
                ContentGateway.insertRequest(this, msg.getData().getLong("key_client_id"),
                        14, zoneId);
                Logger.debug(TAG, "sendZone List After writing Request to DB");
            } else {
                Logger.error(TAG, "There was a problem adding the Zone List to the database.");
            }
        } else {
            Logger.error(TAG, "There is no data in the request message for sending Zone List.");
        }
    }

    /**
     * Put a weather request into the database.
     * @param msg
     */
    private void handleWeatherRequest(Message msg) {
        if (msg.getData() != null) {
            long weatherMessageId = msg.getData().getLong("key_weather_id");
            double latitude = msg.getData().getDouble("key_weather_lat");
            double longitude = msg.getData().getDouble("key_weather_lon");
            strategy = msg.getData().getInt("key_strategy");
            thoriumId = msg.getData().getString("key_thoriumid");
            email = msg.getData().getString("key_email");
            apid = msg.getData().getString("key_apid");
            Logger.debug(TAG, "Apid : " + apid);
            Logger.debug(TAG, "Strategy : " + strategy);
            Logger.debug(TAG, "Storing weather request: " + weatherMessageId + " " + latitude + " " + longitude);
            long messageId = ContentGateway.insertWeatherRequest(this, msg.getData());
            if (messageId != -1) {
                long weatherRequestId = 0;
                if (strategy == 0) {

                    weatherRequestId = ContentGateway.insertRequest(this, msg.getData().getLong("key_client_id"),
                            2, messageId);
                    Logger.debug(TAG, "request Id " + weatherRequestId);
                } else {
                    weatherRequestId = ContentGateway.insertRequest(this, msg.getData().getLong("key_client_id"),
                            10, messageId);
                    Logger.debug(TAG, "request Id Internet " + weatherRequestId);
                }

                if (weatherRequestId != -1) {
                    if (msg.replyTo != null) {
                        Bundle data = new Bundle();
                        data.putInt("key_request_status", 0);
                        data.putLong("key_cm_id", weatherRequestId);
                        data.putLong("key_client_id", msg.getData().getLong("key_client_id"));
                        Message response = Message.obtain(null, 2);
                        response.setData(data);
                        try {
                            msg.replyTo.send(response);
                        } catch (RemoteException e) {
                            Logger.errorWithStackTrace(TAG, "Error sending response to weather request: ", e);
                        }
                    } else {
                        Logger.debug(TAG, "Null replyTo in weather request.");
                    }
                } else {
                    Logger.error(TAG, "Error adding weather request to the database.");
                }
            } else {
                Logger.error(TAG, "There was a problem adding the weather request to the database.");
            }
        } else {
            Logger.error(TAG, "There is no data in the request message for sending file.");
        }
    }

    /**
     * Handle a received command response message.
     * @param msg
     */
    private void handleCommandResponse(Message msg) {
        if (msg.getData() != null) {
            String commandResponse = msg.getData().getString("key_cmd_resp");
            Logger.debug(TAG, "Storing command response: " + commandResponse);
            ContentGateway.insertRequest(this, -1, 4, -1);

        } else {
            Logger.error(TAG, "There is no data in the request message for sending file.");
        }
    }

    /**
     * Put a send file request message into the database.
     * @param msg
     */
    private void handleSendFile(Message msg) {
        Logger.debug(TAG, "sendFile Method");
        if (msg.getData() != null) {
            long messageId = ContentGateway.insertFile(this, msg.getData());
            if (messageId != -1) {
                long requestId = 0;
                if (msg.getData().getBoolean("key_file_internet")) {
                    requestId = ContentGateway.insertRequest(this, msg.getData().getLong("key_client_id"),
                            5, messageId);
                } else {
                    requestId = ContentGateway.insertRequest(this, msg.getData().getLong("key_client_id"),
                            3, messageId);
                }
                Logger.debug(TAG, "Adding new send file request: " + requestId);
                if (requestId != -1) {
                    if (msg.replyTo != null) {
                        Bundle data = new Bundle();
                        data.putInt("key_request_status", 0);
                        data.putLong("key_cm_id", requestId);
                        data.putLong("key_client_id", msg.getData().getLong("key_client_id"));
                        Message response = Message.obtain(null, 2);
                        response.setData(data);
                        try {
                            msg.replyTo.send(response);
                        } catch (RemoteException e) {
                            Logger.errorWithStackTrace(TAG, "Error sending response to send file: ", e);
                        }
                    } else {
                        Logger.debug(TAG, "Null replyTo in send file request.");
                    }
                } else {
                    Logger.error(TAG, "Error adding send file request to the database.");
                }
            } else {
                Logger.error(TAG, "There was a problem adding the file to the database.");
            }
        } else {
            Logger.error(TAG, "There is no data in the request message for sending file.");
        }
    }


    /**
     * Send a crash report by TCP, or queue it for satellite sending.
     * @param msg
     */
    private void handleSendCrashReport(Message msg) {
        boolean sent = false;
        int status = 1;
        int errorCode = -1;
        String errorMessage = "No filename provided for writing report.";  //default message

        Log.d(TAG, "sendCrashReport");
        if (msg.getData() != null) {
            String fileNamePath = msg.getData().getString("key_file_local_path");
            short clientId = msg.getData().getShort("key_client_id");

            if (fileNamePath != null && fileNamePath.trim().length() > 0) {

                File crashReportFile = new File(fileNamePath);
                if (crashReportFile.exists()) {

                    String crashReport = DeviceInfoUtil.readTextFile(fileNamePath);

                    String crashName =  "";
                    if (fileNamePath.contains("_") && fileNamePath.contains(".")) {
                        crashName = fileNamePath.substring(fileNamePath.indexOf("_") + 1, fileNamePath.lastIndexOf("."));
                        crashName = crashName.replace("_", " ");
                    }
               
                    StringBuilder sb = new StringBuilder("CrashReport\n");
                    sb.append(crashName);
                    sb.append("\n");
                    sb.append(crashReport);
                    if (sb.length() > 8000) {
                        sb = sb.delete(8000, sb.length());
                        Logger.debug(TAG, "Crash shortened to 8000 characters");
                    }

                    String crashReportMsg = sb.toString().replace("\t", "");

                    if (NetworkUtils.isNetworkAvailable(this)) {
                        Log.d(TAG, "Sending crash report by TCP");
                        // handle sending crash report over TCP
                        sent = runAdminCommand(getApplicationContext(), clientId, 1, 
                                "CrashReport.txt", crashReportMsg);
                        status = (sent) ? 1 : 2;
                    } else if (thoriumService.isConnected()) {
                        // handle sending crash report over satellite
                        int packetCount = (sb.length() / 1500) + 1;
                        Logger.debug(TAG, "Sending crash report file by satellite.  Count: " + packetCount);
                        ContentGateway.insertRequestWithMessage(this, -1,
                                15, crashReportMsg, (packetCount * 65536 + clientId));
                    }
                    errorMessage = null;
                    errorCode = 0;
                
                } else {
                    status = 2;
                }

            } else {
                status = 2;
            }
        } else {
            status = 2;
        }

        if (msg.replyTo != null) {
            try {
                Message response = Message.obtain(null, 2);
                Bundle data = new Bundle();
                data.putInt("key_request_status", status);
                data.putInt("key_request_code", errorCode);
                data.putString("key_request_message", errorMessage);
                response.setData(data);
                msg.replyTo.send(response);
            } catch (RemoteException e) {
                Logger.errorWithStackTrace(TAG, "Error replying to run crash report: ", e);
            }
        }
    }



}
