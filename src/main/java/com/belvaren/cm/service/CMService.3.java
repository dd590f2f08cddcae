package com.belvaren.cm.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;

import cls.thoriumx.IridiumServiceAPI.IrdSvcOperatingStatus;
import com.obvavik.utils.Logger;
import com.belvaren.cm.exception.BluetoothConnectionException;
import com.belvaren.AppConstants;
import com.belvaren.forms.FormProcessor;
import com.belvaren.util.TimingUtils;
import com.belvaren.util.DeviceInfoUtil;
import com.belvaren.util.SampleData;

import fr.mellaren.thorium.protocol.NetworkType;
import fr.mellaren.thorium.protocol.AlertMessage;
import fr.mellaren.thorium.protocol.MessageBody;
import fr.mellaren.thorium.protocol.MessageType;
import fr.mellaren.thorium.protocol.Payload;
import fr.mellaren.thorium.protocol.ReceivedMessage;
import fr.mellaren.thorium.protocol.ThoriumApi;
import fr.mellaren.thorium.exception.ThoriumException;
import fr.mellaren.thorium.services.ThoriumService;
import fr.mellaren.thorium.services.impl.AbstractThoriumService;
import fr.mellaren.thorium.services.impl.ThoriumService2;
import fr.mellaren.thorium.services.impl.ThoriumService3;
import java.util.List;

/**
 * The service runs its own message loop on the thread that executes run(). Messages to handler
 * come back to this class as Handler.Callback, and localMessenger wraps that handler.
 */
public class CMService extends Service implements LocationListener, Handler.Callback, Runnable {

    public static final int CM_STATUS_MESSAGE = 1;

    private static final String TAG = CMService.class.getSimpleName();
    

    private ThoriumService thoriumService;

    BluetoothAdapter bluetoothAdapter;

    private Messenger localMessenger;
    private Messenger boundMessenger;
    private Messenger clientMessenger;

    /**
     * It is written on the worker thread and read from others, hence volatile; it is null until
     * run() has started.
     */
    private volatile Handler handler;

    private Thread workerThread;

    ServiceEventReceiver serviceHelper;

    /**
     * This is -1 while no ID has been read for the current connection. Clients get it as arg2 of
     * CM_STATUS_MESSAGE.
     */
    private int thoriumId2;

    private boolean downloadInProgress = false;

    private FormProcessor currentForm;

    private NetworkType networkType = NetworkType.IRIDIUM;
    private int downloadRetryCount = 0;
    private boolean marlinAlertShown = false;
    private boolean downloadingFlag = false;
    private boolean connectedFlag = false;

    private int startMode = 0;

    private int btCheckCount = 0;

    /**
     * Main processing Thread. Start this to process messages!
     */
    @Override
    public void run() {
        // This must run before the Handler is built, because without it Looper.myLooper() returns
        // null on this thread.
        Looper.prepare();
        handler = new Handler(Looper.myLooper(), this);
        if (serviceHelper != null) {
            serviceHelper.setHandler(handler);
        }

        localMessenger = new Messenger(handler);
        Logger.debug(TAG, "CM Messenger created");
        if(DeviceInfoUtil.isIxDevice() && !SampleData.isDemoBuild()) {
            // It is queued before -1, so on this thread -5 is handled first. Only Ix devices
            // outside demo builds get it.
            handler.sendEmptyMessage(-5);
        }
        // -1 is the message pollThorium re-queues every 30 s, so this starts the cycle.
        handler.sendEmptyMessage(-1);

        // This blocks for the life of the looper.
        Looper.loop();
    }

    // Retries the ThoriumX service connection every 10 seconds until it is connected
    private void connectToThorium(){
        if(thoriumService != null) {
            if (!thoriumService.isConnected()) {
                boolean connected = thoriumService.connectService();
                Logger.debug(TAG, "handleThoriumX connected "+connected+" nb of tries "+startMode);
                // startMode counts from 0, so the broadcast fires once, on the seventh check that
                // finds no connection, about 60 s after the first. Retries go on every 10 s with
                // no cap until the service reports connected, which resets the count.
                if(startMode == 6){
                    sendBroadcast(new Intent("action.cantConnectToThoriumXService"));
                }
                startMode++;
                // This is rescheduled whatever connectService returned; the next pass reads
                // isConnected to decide.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectToThorium();
                    }
                }, 10 * 1000);
                Logger.debug(TAG, "Trying to connect to ThoriumX");

            } else {
                startMode = 0;
                Logger.debug(TAG, "ThoriumX connected");
            }
        }
    }

    private void pollThorium() {
        Intent intent = new Intent("curacao_over_limit");
        sendBroadcast(intent);
        Logger.debug(TAG, "CMService In Process Thorium: ");


        if (bluetoothAdapter != null) {
            Logger.debug(TAG, "bt adapter 1 "+bluetoothAdapter.isEnabled());
        }
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {

            Logger.debug(TAG, "CMService adapter.isEnabled(): " + this.bluetoothAdapter.isEnabled());
            if (thoriumService.isConnected() == false) {
                Logger.info(TAG, "CMService mSatelliteService: " + thoriumService.isConnected());
                SharedPreferences prefs = getSharedPreferences("cmservice_prefs", AppConstants.PREFS_MODE);
                // With no saved address nothing is attempted. The entry is removed when a device
                // fails and was never registered as working.
                String address = prefs.getString("cmservice_key_mac_addr", ""); // Get last known address
                if (address != null && address.length() > 0) {
                    try {
                        // getRemoteDevice rejects a malformed MAC with IllegalArgumentException.
                        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                        connectDevice(device, null);
                    } catch (IllegalArgumentException iae) {
                        Logger.errorWithStackTrace(TAG, "Bad device MAC address: " + address, iae);
                    }
                }
            } else {
                Logger.debug(TAG, "CMService Thorium Status here: " + thoriumService.isConnected());
            }

        }
        Logger.debug(TAG, "CMService In Process Thorium After Bluetoothcheck");
        // Pause between BT queries & connect / disconnects to Thorium
        TimingUtils.pauseFromPreference(this, "timing_cmservice_key", 500);

        Logger.logDaily(TAG, "CMService processOutgoingMessages ", true);
        processOutgoingMessages();
        TimingUtils.pauseFromPreference(this, "timing_cmservice_key", 500);
        // Incoming messages are read only if the link is still up after the outgoing pass.
        if (thoriumService.isConnected()) {
            TimingUtils.pauseFromPreference(this, "timing_cmservice_key", 500);
            processIncomingMessages();
        }

        // Queue up the next Thorium message processing
        if (handler != null) {
            // The next poll comes in 30 s, and the pauses above add to this spacing.
            handler.sendEmptyMessageDelayed(-1, 30000L);
            Logger.debug(TAG, "Process thorium message sent");
            // The counter is checked before it is incremented and restarts at 1 after a check. So
            // the Bluetooth check runs on the 5th poll and then on every 4th poll, about every 2
            // minutes at 30 s spacing. It only advances while handler is set.
            if(btCheckCount == 4){
                btCheckCount = 0;
                if (thoriumService.isBluetoothCorrupted() && getResources().getBoolean(com.belvaren.demo.R.bool.reset_bt_automatically)) {
                    // This is sent only when the service reports corrupted Bluetooth and the
                    // reset_bt_automatically resource allows it.
                    handler.sendEmptyMessage(30);
                    Logger.debug(TAG, "Process thorium REQUEST DISABLE ENABLE BT sent -> BT was corrupted");
                } else {
                    Logger.debug(TAG, "BT not corrupted (or disabled)");
                }
            }
            btCheckCount++;
        }
    }



    private void connectDevice(final BluetoothDevice device, final Messenger replyTo) {
        // By default try connect with last used API
        connectDeviceWithApi(device, replyTo, false);
    }

    private void connectDeviceWithApi(final BluetoothDevice device, final Messenger replyTo, boolean useSwapApi) {

        if (device != null) {
            // Swapping disconnects and drops the current service object. ThoriumService2 is
            // replaced by ThoriumService3 with the TRITON API, anything else by ThoriumService2
            // with LEO.
            if (useSwapApi) {
                // Switch to different API flavour and see if this will honour the connect
                thoriumService.disconnect();
                if (thoriumService instanceof ThoriumService2) {
                    thoriumService = new ThoriumService3();
                    setThoriumApi(ThoriumApi.TRITON);
                } else {
                    thoriumService = new ThoriumService2();
                    setThoriumApi(ThoriumApi.LEO);
                }
            }
            // Disconnect existing connection
            Logger.debug(TAG, "mSatelliteService.getThoriumStatus() " + thoriumService.isConnected());
            // A link to a different device is dropped. A link to the same device falls to the else
            // branch, which only re-reports the current status.
            if (thoriumService.isConnected() && !thoriumService.getDeviceAddress().equals(device.getAddress())) {
                thoriumId2 = -1;
                thoriumService.disconnect();
            }
            if (!thoriumService.isConnected()) {
                thoriumService.setDeviceAddress(device.getAddress());
                thoriumId2 = -1;
                Logger.debug(TAG, "BluetoothDevice Name: " + device.getName());
                Logger.debug(TAG, "BluetoothDevice Category: " + device.getBluetoothClass());
                try {
                    thoriumService.connect(this, device);
                    // This is sent right after connect, before the ID is read. If readThoriumId
                    // throws, the device is not registered and no CM_STATUS_MESSAGE with arg1 0
                    // and the ID as arg2 goes out.
                    Message msg = Message.obtain(null, 0, 0, 0, device);
                    if (replyTo != null) {
                        replyTo.send(msg);
                    }
                    if (clientMessenger != null) {
                        // This is skipped when clientMessenger is the reply target, so the client
                        // gets one copy. A copy is sent because a Message instance can be queued
                        // only once.
                        if (!clientMessenger.equals(replyTo)) {
                            clientMessenger.send(Message.obtain(msg));
                        }
                    }
                    thoriumId2 = thoriumService.readThoriumId();
                    updateBeaconType();

                    SharedPreferences prefs = getSharedPreferences("cmservice_prefs", AppConstants.PREFS_MODE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // The device's own MAC is the preference key. The failure paths test
                    // prefs.contains(address) on it to decide whether the saved address is kept.
                    editor.putBoolean(device.getAddress(), true); // This device supports Thorium connection
                    editor.commit(); // Register it

                    // update status
                    msg = Message.obtain(null, CMService.CM_STATUS_MESSAGE, 0, thoriumId2);
                    if (replyTo != null) {
                        replyTo.send(msg);
                    }
                    if (clientMessenger != null && !clientMessenger.equals(replyTo)) {
                        clientMessenger.send(Message.obtain(msg));
                    }

                } catch (BluetoothConnectionException bce) {
                    Logger.errorWithStackTrace(TAG, "Bluetooth connection failed!: ", bce);
                    // Failure to connect, mark this device as not supporting Thorium protocol if not previously registered as working
                    SharedPreferences prefs = getSharedPreferences("cmservice_prefs", AppConstants.PREFS_MODE);
                    int status = 2;
                    if (prefs.contains(device.getAddress())) {
                        status = 4;
                    } else {
                        // As far as we know this device is not a Thorium device, remove it's name
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.remove("cmservice_key_mac_addr");
                        editor.commit();
                    }
                    thoriumService.disconnect();
                    // This folds the two failure cases into the status sent in arg1. A device
                    // never registered as working becomes 1, and its saved MAC was cleared above.
                    // A previously working one becomes 3. The retry path sends the same 1 and 3
                    // directly.
                    status = status == 2 ? 1 : 3;

                    // update status
                    try {
                        Message status_msg = Message.obtain(null, CMService.CM_STATUS_MESSAGE, status, -1);
                        if (replyTo != null) {
                            replyTo.send(status_msg);
                        }
                        if (clientMessenger != null && !clientMessenger.equals(replyTo)) {
                            clientMessenger.send(Message.obtain(status_msg));
                        }
                    } catch (RemoteException re) {
                        Logger.errorWithStackTrace(TAG, "Remote error sending update: ", re);
                    }
                } catch (ThoriumException te) {
                    // Retry the Thorium connection after a short delay
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A ThoriumException from connect or readThoriumId is retried on the
                            // handler thread after 1 s. useSwapApi is passed on so a swapped
                            // attempt is not swapped again.
                            retryThoriumConnection(replyTo, 1, useSwapApi );
                        }
                    }, 1000);
                } catch (RemoteException re) {
                    Logger.errorWithStackTrace(TAG, "Remote error sending update: ", re);
                }
            } else {
                Message msg = Message.obtain(null, CMService.CM_STATUS_MESSAGE, 0, thoriumId2);
                try {
                    if (replyTo != null) {
                        replyTo.send(msg);
                    }
                    if (clientMessenger != null) {
                        if (!clientMessenger.equals(replyTo)) {
                            clientMessenger.send(Message.obtain(msg));
                        }
                    }
                } catch (RemoteException re) {
                    Logger.errorWithStackTrace(TAG, "Remote error sending update: ", re);
                }
            }
        }
    }

    private void retryThoriumConnection(final Messenger replyTo, final int attempt, final boolean useSwapApi) {
        Logger.info(TAG, "retryThoriumConnection " + attempt + " " + useSwapApi);
        BluetoothDevice device = thoriumService.getDevice();
        // Without a device the address cannot be checked against the registry. So the saved MAC is
        // always cleared and status 1 is reported.
        if (device == null) {
            Logger.error(TAG, "Thorium connection failure no device?");
            // Failure to connect, mark this device as not supporting Thorium protocol if not previously registered as working
            SharedPreferences prefs = getSharedPreferences("cmservice_prefs", AppConstants.PREFS_MODE);
            // As we don't have a device name, we have to really remove the device
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("cmservice_key_mac_addr");
            editor.commit();
            thoriumService.disconnect();
            Message status_msg = Message.obtain(null, CMService.CM_STATUS_MESSAGE, 1, -1);
            Message status_msg2 = Message.obtain(null, 0, 3, 0, device);

            if (replyTo != null) {
                try {
                    replyTo.send(status_msg);
                    replyTo.send(status_msg2);
                } catch (RemoteException re) {
                    Logger.errorWithStackTrace(TAG, "Remote error sending update: ", re);
                }
            }
            if (clientMessenger != null && !clientMessenger.equals(replyTo)) {
                try {
                    clientMessenger.send(Message.obtain(status_msg));
                    clientMessenger.send(Message.obtain(status_msg2));
                } catch (RemoteException re) {
                    Logger.errorWithStackTrace(TAG, "Remote error sending update: ", re);
                }
            }
        } else {
            try {
                thoriumId2 = thoriumService.readThoriumId();
                SharedPreferences prefs = getSharedPreferences("cmservice_prefs", AppConstants.PREFS_MODE);
                // Register as valid that this device should be used
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(device.getAddress(), true);
                editor.commit();
                updateBeaconType();
                Message msg = Message.obtain(null, CMService.CM_STATUS_MESSAGE, 0, thoriumId2);
                if (replyTo != null) {
                    replyTo.send(msg);
                }
                if (clientMessenger != null && !clientMessenger.equals(replyTo)) {
                    clientMessenger.send(Message.obtain(msg));
                }

            } catch (ThoriumException iae) {
                // Each API gets three ID reads, 1 s apart: the one in connectDeviceWithApi, then
                // attempts 1 and 2 here. After that the other API is tried once. Its useSwapApi is
                // then true, so its own three failures end in the failure report below, and at
                // most one swap happens per connect.
                if (attempt < 2) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            retryThoriumConnection(replyTo, attempt + 1, useSwapApi);
                        }
                    }, 1000);
                } else if (!useSwapApi) {
                    String api = (thoriumService instanceof ThoriumService3) ? "TRITON" : "LEO/TST";
                    Logger.info(TAG, "Tried to connect to device using " + api + " API. Now attempting to connect to Thorium using the other API");
                    connectDeviceWithApi(device, replyTo, true);
                } else {
                    Logger.error(TAG, "Thorium connection failed!: " + iae);
                    // Failure to connect, mark this device as not supporting Thorium protocol if not previously registered as working
                    SharedPreferences prefs = getSharedPreferences("cmservice_prefs", AppConstants.PREFS_MODE);
                    int status = 1;
                    if (prefs.contains(device.getAddress())) {
                        status = 3;
                    } else {
                        // As far as we know this device is not a Thorium device, remove it's name
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.remove("cmservice_key_mac_addr");
                        editor.commit();
                    }
                    thoriumService.disconnect();

                    Message status_msg = Message.obtain(null, CMService.CM_STATUS_MESSAGE, status, -1);
                    Message status_msg2 = Message.obtain(null, 0, 3, 0, device);

                    if (replyTo != null) {
                        try {
                            replyTo.send(status_msg);
                            replyTo.send(status_msg2);
                        } catch (RemoteException re) {
                            Logger.errorWithStackTrace(TAG, "Remote error sending update: ", re);
                        }
                    }
                    if (clientMessenger != null && !clientMessenger.equals(replyTo)) {
                        try {
                            clientMessenger.send(Message.obtain(status_msg));
                            clientMessenger.send(Message.obtain(status_msg2));
                        } catch (RemoteException re) {
                            Logger.errorWithStackTrace(TAG, "Remote error sending update: ", re);
                        }
                    }
                }
            } catch (RemoteException re) {
                Logger.errorWithStackTrace(TAG, "Remote error sending update: ", re);
            }
        }
    }

    private void sendRepeatedPdrStatus(Messenger client) {
        try {
            // Only Ix devices with a live connection get an answer; otherwise the client receives
            // nothing.
            if (DeviceInfoUtil.isIxDevice() && thoriumService.isConnected()) {
                IrdSvcOperatingStatus iridiumStatus = thoriumService.getOperatingStatus();
                Bundle bundle = new Bundle();
                // A period of -1 means no periodic report is programmed. The raw period, -1
                // included, is still sent as the frequency.
                bundle.putBoolean("key_repeated_pdr_enabled", iridiumStatus.getProgrammedPeriodicReportPeriod() != -1);
                bundle.putInt("key_repeated_pdr_frequency", iridiumStatus.getProgrammedPeriodicReportPeriod());

                Message msg = new Message();
                msg.what = 13;
                msg.setData(bundle);
                client.send(msg);
            }
        } catch (ThoriumException | RemoteException e) {
            Logger.errorWithStackTrace(TAG, e.getMessage(), e);
        }
    }

    private void notifyHomeClient() {
        sendTransferStatus(this.clientMessenger);
    }

    private void sendTransferStatus(Messenger client) {
        if (client != null) {
            // Bit 1 is connectedFlag and bit 2 is downloadingFlag, so both set gives 3. They are
            // reported only while the service is connected; otherwise 0 is sent.
            int status = 0;
            if (thoriumService.isConnected()) {
                if (connectedFlag) {
                    status |= 1;
                }
                if (downloadingFlag) {
                    status |= 2;
                }
            }
            Bundle data = new Bundle();
            data.putInt("key_sending_or_downloading", status);
            Message msg = Message.obtain(null, 7);
            msg.setData(data);
            try {
                client.send(msg);
            } catch (RemoteException e) {
                Logger.debug(TAG, "RemoteException sending email to home client: " + e);

            }

        }

    }


    /**
     * One receive pass drains the mail, eform, free-form and alert queues, then decides whether to
     * ask the device for a new download.
     */
    private synchronized void processIncomingMessages() {
        Logger.info(TAG, "processIncomingMessages");
        if (!thoriumService.isConnected()) {
            return;
        }
        boolean done = false;
        int incomingMessageFailures = 0;
        do {
            try {
                if (thoriumService instanceof AbstractThoriumService)
                    ((AbstractThoriumService) thoriumService).openSession();

                if (!DeviceInfoUtil.isIxDevice()) {
                    // The flags mirror the device state, but the client is notified only on a
                    // change, not on every poll. Here connectedFlag follows whether a message is
                    // waiting or pending.
                    if (thoriumService.isMessageWaiting() || thoriumService.getPendingMessageCount() > 0) {
                        if (!connectedFlag) {
                            connectedFlag = true;
                            notifyHomeClient();
                        }
                    } else {
                        if (connectedFlag) {
                            connectedFlag = false;
                            notifyHomeClient();
                        }
                    }

                    if (thoriumService.isDownloading()) {
                        if (!downloadingFlag) {
                            downloadingFlag = true;
                            notifyHomeClient();
                        }
                    } else {
                        if (downloadingFlag) {
                            downloadingFlag = false;
                            notifyHomeClient();
                        }
                    }
                }
                // Email messages
                List<Payload> messages = thoriumService.getMessages(MessageType.MAIL);
                boolean processedEmail = false;
                for (Payload message : messages) {
                    ReceivedMessage msg = (ReceivedMessage) message;
                    downloadInProgress = false;
                    Logger.debug(TAG, "Received message from " + msg.getSender());
                    Logger.debug(TAG, "Sent to: " + msg.getRecipient());
                    // Recipients starting with "weather" go to the weather handler, everything
                    // else to email.
                    if (msg.getRecipient().startsWith("weather")) {
                        handleWeatherResponse(msg);
                    } else {
                        handleEmailMessage(msg);
                    }
                    processedEmail = true;
                }
                // Eform messages
                messages = thoriumService.getMessages(MessageType.EFORM);
                for (Payload message : messages) {
                    ReceivedMessage msg = (ReceivedMessage) message;
                    if (msg != null) {
                        downloadInProgress = false;
                        Logger.debug(TAG, "Received message from " + msg.getSender());
                        processedEmail = true;
                    }
                }

                // Free Form messages
                messages = thoriumService.getMessages(MessageType.FREEFORM);
                for (Payload message : messages) {
                    AlertMessage alert = (AlertMessage) message;
                    if(alert!=null){

                        downloadInProgress = false;
                        Logger.debug(TAG, "Received free form message body: " + alert.getText());
                        handleFreeFormMessage(alert);
                        processedEmail = true;

                    }
                }
                // Alert messages
                if(DeviceInfoUtil.isIxDevice()){
                    // On Ix devices every ALERT payload that is a MessageBody is checked and
                    // others are skipped. The body is decoded only on Marlin builds, and nothing
                    // is discarded here.
                    messages = thoriumService.getMessages(MessageType.ALERT);
                    for (Payload message : messages) {
                        if (message instanceof MessageBody) {
                            MessageBody alertMsg = (MessageBody) message;
                            String messageBody = new String(alertMsg.getBody());
                            Logger.info(TAG, "Received alert " + messageBody);
                            if (DeviceInfoUtil.isMarlinBuild()) {
                                boolean isMarlinMessage = handleMarlinMessage(Base64.decode(alertMsg.getBody(), Base64.DEFAULT));
                                if (isMarlinMessage && isConfigEnabled(this, "MarlinWeather")) {
                                    final Intent intent = new Intent();
                                    intent.setAction("com.belvaren.demo.action.marlinweatheralert");
                                    sendBroadcast(intent);
                                    marlinAlertShown = true;
                                }
                            }
                        }
                    }
                } else {
                    // Once an accepted weather alert was broadcast, non-Ix devices stop reading
                    // alerts here. Only the first queued alert is decoded. When it is not
                    // accepted, or MarlinWeather is disabled, every queued ALERT for this network
                    // is discarded so it is not read again on the next poll.
                    if (!marlinAlertShown) {
                        messages = thoriumService.getMessages(MessageType.ALERT);
                        if (messages != null && !messages.isEmpty()) {
                            MessageBody alertMsg = (MessageBody) messages.get(0);
                            Logger.debug(TAG, "Received alert: ");
                            downloadInProgress = false;
                            try {
                                boolean isMarlinMessage = handleMarlinMessage(Base64.decode(alertMsg.getContent(), Base64.DEFAULT));
                                if (isMarlinMessage) {
                                    if (isConfigEnabled(this, "MarlinWeather")) {
                                        final Intent intent = new Intent();
                                        intent.setAction("com.belvaren.demo.action.marlinweatheralert");
                                        sendBroadcast(intent);
                                        marlinAlertShown = true;
                                    } else {
                                        thoriumService.discardMessages(MessageType.ALERT, networkType);
                                    }
                                } else {
                                    thoriumService.discardMessages(MessageType.ALERT, networkType);

                                }
                                processedEmail = true;
                            } catch (IllegalArgumentException e) {
                                // Base64.decode throws IllegalArgumentException on malformed
                                // input; the undecodable alerts are discarded.
                                Logger.errorWithStackTrace(TAG, e.getMessage(), e);
                                try {
                                    thoriumService.discardMessages(MessageType.ALERT, networkType);
                                }catch(ThoriumException te){
                                    Logger.errorWithStackTrace(TAG, e.getMessage(), e);
                                }
                            }
                        } else {
                            Logger.debug(TAG, "null message received!");
                        }
                    }
                }

                // Check for message waiting so to check for pending
                if (!DeviceInfoUtil.isIxDevice()) {
                    // EFORM messages also set processedEmail, so receiving one suppresses the
                    // download request too.
                    if (!processedEmail) {
                        Logger.debug(TAG, "Already downloading: " + downloadInProgress);
                        if (thoriumService.isMessageWaiting() || thoriumService.getPendingMessageCount() > 0) {
                            // downloadRetryCount grows on each pass where a message is waiting but
                            // nothing arrived. On the 10th such pass downloadInProgress is
                            // cleared, so a fresh requestDownload goes out in this same pass. At
                            // one pass per 30 s poll that is about 5 minutes.
                            downloadRetryCount++;
                            // Limit how long the download flag may stay set
                            if (downloadRetryCount >= 10) {
                                // Reached the limit - reset flag & counter
                                Logger.debug(TAG, "Clearing download count and flag.");
                                downloadInProgress = false;
                                downloadRetryCount = 0;
                            }
                        }

                        // a message is available for download but not downloading?
                        if (!downloadInProgress && (thoriumService.isMessageWaiting() || thoriumService.getPendingMessageCount() > 0)) {
                            try {
                                boolean downloadStarted = thoriumService.requestDownload(networkType);
                                Logger.debug(TAG, "Request message download successful: " + downloadStarted);

                                if (downloadStarted){
                                    downloadRetryCount = 0;
                                    downloadInProgress = true;
                                }
                            } catch (ThoriumException te) {
                                Logger.debug(TAG, "Exception trying download: " + te);
                                // Error code 2 is taken as a transfer already running, so it is
                                // recorded as in progress and not requested again.
                                boolean transferInProgress = te.getErrorCode() == 2;
                                if (transferInProgress) {
                                    downloadRetryCount = 0;
                                    downloadInProgress = true;
                                }
                                // This leaves the whole method, so the outer retry loop does not
                                // run again.
                                return;
                            }
                        }
                        if (!thoriumService.isMessageWaiting() && thoriumService.getPendingMessageCount() == 0) {
                            downloadInProgress = false;
                        }
                    } else {
                        // Something arrived this pass, so the idle counter restarts and the flag
                        // reflects whether more is still queued.
                        downloadRetryCount = 0;
                        downloadInProgress = thoriumService.isMessageWaiting() || thoriumService.getPendingMessageCount() > 0;
                    }
                }
                done = true;
            } catch (ThoriumException te) {
                Logger.debug(TAG, "ThoriumException during process incoming message: " + te);
                done = false;
                // Up to three passes run, each reopening the session; a ThoriumException on the
                // third is only logged. A pass that failed partway reads all queues again.
                incomingMessageFailures++;
            }
        } while (!done && incomingMessageFailures < 3);
    }
}
