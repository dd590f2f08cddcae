package com.belvaren.cm.service;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import com.obvavik.utils.Logger;
import com.belvaren.AppConstants;
import com.belvaren.ConfigPropertyReader;
import com.belvaren.cm.message.AdminResponsePacket;
import com.belvaren.cm.message.ConfigStringPacket;
import com.belvaren.cm.message.DataBlockPacket;
import com.belvaren.cm.message.FreeFormMessage;
import com.belvaren.cm.message.IdStatusPacket;
import com.belvaren.cm.message.TextMessagePacket;
import com.belvaren.cm.message.WeatherPointPacket;
import com.belvaren.cm.database.ContentGateway;
import com.belvaren.data.util.SubmissionStore;
import com.belvaren.demo.R;
import com.belvaren.mm.MMCallback;
import com.belvaren.mm.MMRequests;
import com.belvaren.ui.MarlinWeatherActivity;

import fr.mellaren.thorium.protocol.AlertMessage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class CMService extends Service implements LocationListener,  Handler.Callback, Runnable {

    // TAG for debug/logging purposes
    private static final String TAG = CMService.class.getSimpleName();

    private static final int MAX_ATTEMPTS = 4;
    private volatile Handler handler;

    // Messengers for registered client apps
    private Messenger clientMessenger;
    private Messenger appMessenger;
    private Messenger backupMessenger;

    // Id of the current request
    private long currentRequestId = -1L;

    // Database record id of the current transfer
    private long currentTransferId = -1L;

    // Currently opened files, keyed by transfer id
    private Map<Short, RandomAccessFile> openFiles;
    String macAddress;
    BluetoothAdapter bluetoothAdapter;

    /**
     * Handles an incoming free-form message from Thorium
     */
    private void handleFreeFormMessage(AlertMessage alert) {
        final FreeFormMessage ffm = FreeFormMessage.parseMessage(getApplicationContext(), alert.getAlertBytes());

        if (ffm == null) {
            return;
        }

        Logger.debug(TAG, "Received FFM: " + ffm.getType());
        switch (ffm.getType()) {

            case 7:
                Logger.debug(TAG, "FREE_FORM_TYPE_FILE_REQUEST");

            /* Queue up the file transfer request */
                final ConfigStringPacket fileReqPacket = (ConfigStringPacket) ffm;
                this.queueFileTransfer(fileReqPacket.getVersion(), fileReqPacket.getName());
                break;
            case 4:
                Logger.debug(TAG, "FREE_FORM_TYPE_FILE_START");

            /* Handle incoming file start packet */
                final TextMessagePacket startPacket = (TextMessagePacket) ffm;
                this.handleStartPacket(startPacket);
                break;
            case 5:
                Logger.debug(TAG, "FREE_FORM_TYPE_FILE_DATA");

            /* Handle incoming data packet */
                DataBlockPacket dataPacket = (DataBlockPacket) ffm;
                handleDataPacket(dataPacket);
                break;
            case 6:
                Logger.debug(TAG, "FREE_FORM_TYPE_FILE_ACK");

            /* Handle incoming ack packet */
                IdStatusPacket ackPacket = (IdStatusPacket) ffm;
                this.onTransferAck(ackPacket.getSequence());
                break;
            case 2:
                Logger.debug(TAG, "FREE_FORM_TYPE_FILE_ERS_ACK");

                /* Handle incoming ack packet */
                WeatherPointPacket erspacket = (WeatherPointPacket) ffm;
                this.onErsAckReceived(erspacket.getPayload());
                break;
            case 1:
                Logger.debug(TAG, "FREE_FORM_TYPE_ADMIN_COMMAND");

                final AdminResponsePacket pkt = (AdminResponsePacket)ffm;
                MMCallback callback = new AdminResultListener(pkt.getFlags(), pkt.getStatus());
                Logger.debug(TAG, "Received Admin Command: " + pkt.getStatus() + " for requestId: " + pkt.getFlags() + " Type " + pkt.getType() + "mArgs " + pkt.getText());
                switch (pkt.getStatus()) {
                    case 0:
                        if(pkt.getText().equals("tcpipconfig")){
                            ContentGateway.insertRequest(this, -1, 11, pkt.getFlags());
                        } else if(pkt.getText().equals("formconfig")){
                            ContentGateway.insertRequest(this, -1, 12, pkt.getFlags());
                        }
                        break;
                    case 1:
                        if (pkt.getText().equals("RunDiagnostics")) {
                            Logger.debug(TAG, "Run Diagnostics" );
                            MMRequests.requestDiagnostics(this, callback, pkt.getFlags(), true);
                        } else if (pkt.getText().equals("RunDiagnosticsLight")) {
                            Logger.debug(TAG, "Run LIGHT Diagnostics" );
                            MMRequests.requestDiagnostics(this, callback, pkt.getFlags(), false);
                        }
                        break;
                    case 2:
                        MMRequests.requestDbReport(this, callback, pkt.getFlags());
                        break;
                    case 3:
                        MMRequests.sendDatabaseFiles(this, callback, pkt.getFlags());
                        break;
                    case 4:
                        MMRequests.sendCommunicationLogs(this, callback, pkt.getFlags());
                        break;
                    case 6:
                        MMRequests.sendDatabaseFiles(this, callback, pkt.getFlags());
                        break;
                    case 10:
                        MMRequests.clearOutgoingMessages(this, callback, pkt.getFlags());
                        break;
                    case 11:
                        Logger.debug(TAG, "Get crash report request" );
                        File fl = MMRequests.findNewestFile();
                        MMRequests.sendCrashReport(this, fl != null ? fl.getPath() : null, callback, pkt.getFlags());
                        break;
                    case 13:
                        Logger.debug(TAG, "Run LIGHT Diagnostics" );
                        MMRequests.requestDiagnostics(this, callback, pkt.getFlags(), false);
                        break;
                    default:
                        break;
                }

                break;
            case -69:
                Intent marlinIntent = new Intent(this, MarlinWeatherActivity.class);
                PendingIntent pintent = PendingIntent.getActivity(this, 0, marlinIntent, 0);
                // Build the notification displayed in the notification panel
                NotificationCompat.Builder notificationMarlinBuilder = new NotificationCompat.Builder(
                    this).setSmallIcon(R.drawable.clsa_ic_launcher)
                    .setContentIntent(pintent).setContentTitle(getString(R.string.notification_marlin_weather_title))
                        .setAutoCancel(true)
                    .setContentText(getString(R.string.notification_weather_single_text));

                NotificationManager notificationWeatherManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                macAddress = new ConfigPropertyReader(this).loadFromFile("formconfig.properties").getProperty("MarlinWeather");
                if(macAddress == null || !macAddress.equalsIgnoreCase("hidden")){
                    notificationWeatherManager.notify(2, notificationMarlinBuilder.build());
                }

                Logger.debug(TAG, "CMService signalMarlinWeatherReceived");
                SharedPreferences sharedpref = getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
                SharedPreferences.Editor prefEditor = sharedpref.edit();
                prefEditor.putInt("SHARED_PREF_KEY_MARLIN_WEATHER", 1);
                prefEditor.commit();
                Logger.debug(TAG, "CMService signalMarlinWeatherReceived pref "+sharedpref.getInt("SHARED_PREF_KEY_MARLIN_WEATHER", 0));
                Intent intentNotification = new Intent("action_notification");
                getApplicationContext().sendBroadcast(intentNotification);
                if ( clientMessenger  != null ) {
                    Message msgSendAlertMarlinWeather = Message.obtain(null, 8);

                    // The message has data
                    Bundle msgMarlinWeatherData = new Bundle();

                    msgMarlinWeatherData.putInt("key_marlin_weather_received", 1);

                    msgSendAlertMarlinWeather.setData(msgMarlinWeatherData);

                    try {
                        clientMessenger.send(msgSendAlertMarlinWeather);

                    } catch (RemoteException e) {
                        Logger.debug(TAG, "RemoteException sending email to client: " + e);
                    }

                }


                break;
            case -18:
                Logger.debug(TAG, "CMService signalMarlinWeatheralertReceived");
                break;
            default:
                break;
        }
    }

    /**
     * Receives the result of an admin command and records it as a request
     */
    private class AdminResultListener implements MMCallback {

        private short requestId;
        private byte command;

        public AdminResultListener(short requestId, byte command) {
            this.requestId = requestId;
            this.command = command;
        }

        @Override
        public void onResult(int status, String mesg, String filename) {
            Log.d(TAG, "CMService onCommandResult");

            if (command != 1
                    && command != 11) {
                // pack status, command and request id into one id
                long reqID = (long) (status * 0x10000000) + command * 0x1000000 + requestId;
                ContentGateway.insertRequestWithMessage(CMService.this, 0L, -4, status == 0 ? filename : mesg, reqID);

            }

            Logger.debug(TAG, "AdminResultListener mCommand " + command);
            Logger.debug(TAG, "AdminResultListener mRequestId " + requestId);
            Logger.debug(TAG, "AdminResultListener message " + mesg);
            Logger.debug(TAG, "AdminResultListener filename " + filename);
        }


    }


    /**
     * Create and queue a file transfer request
     *
     * @param fname file to send
     * @return unique Id for this request. Used to query actual progress
     * of the request in the database
     */
    private long queueFileTransfer(short version, String fname) {

        return queueTransfer(version, fname, new File(fname).getName(), false);

    }

    /**
     * Create and queue a file transfer request under the given name
     *
     * @param fname file to send
     * @return unique Id for this request. Used to query actual progress
     * of the request in the database
     */
    private long queueNamedFileTransfer(short version, String fname, String cloudfilename) {

        return queueTransfer(version, fname, cloudfilename, false);

    }


    private long queueTransfer(short version, String fname, String cloudfilename, boolean errs) {

        long reqId = -1;

        int sz = 1500;

        if (errs) {
            // block size of an ERS packet
            sz = 1994;
        }

		/* If the path isn't absolute,
         * resolve it against the external storage directory
		 */
        final File file = new File(fname);
        File newFile = file;
        if (!file.isAbsolute()) {
            newFile = new File(Environment.getExternalStorageDirectory(), fname);
        }

        if (newFile.exists()) {

            Logger.debug(TAG, "Adding transfer request for file: " +
                    newFile.getAbsolutePath());

            short pktCount = 0;
            if (!errs) {
                // find number of packets we'll have to send
                pktCount = (short) (newFile.length() / 1500L);
                if (newFile.length() % 1500L > 0L) {
                    pktCount++;
                }
            } else {
                // find number of packets we'll have to send for an ERS packet
                pktCount = 1;
                if (newFile.length() > 1963L) {
                    pktCount = (short) ((short) (int) ((newFile.length() - 1963L) / 1994L + 0.5) + 1);
                }

            }
            // create a new transfer ID
            int transferId = nextTransferId();

            // insert a new entry in the transfer queue
            reqId = ContentGateway.insertTransferWithLocalPath(this, newFile.getAbsolutePath(), cloudfilename, false,
                    transferId, pktCount, sz, (int) newFile.length());

            if (reqId != -1) {

                ContentGateway.insertRequest(this, -1, -2,
                        reqId);

                clearCurrentRequest();

            }

        } else {
            Logger.debug(TAG, "File does not exist: " + newFile.getAbsolutePath());
        }
        return reqId;
    }

    private long queueErsTransfer(short version, String fname,  String sequenceNumber, String cloudfilename) {

        long reqId = -1;

        /* If the path isn't absolute,
         * resolve it against the external storage directory
		 */
        final File file = new File(fname);
        File newFile = file;
        if (!file.isAbsolute()) {
            newFile = new File(Environment.getExternalStorageDirectory(), fname);
        }

        int szBytes = 0;
        if (newFile.exists() && cloudfilename != null) {

            try {
                szBytes = cloudfilename.getBytes("UTF-8").length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }


            Logger.debug(TAG, "Adding transfer request for ERS file: " +
                    newFile.getAbsolutePath());

            short pktCount = 1;
            if (szBytes > 1963){
                pktCount = (short) ((short) (int) ((szBytes - 1963) / 1994 + 0.5) + 1);
            }

            // create a new transfer ID
            int transferId = nextTransferId();

            // insert a new entry in the transfer queue
            reqId = ContentGateway.insertTransferWithLocalPath(this, newFile.getAbsolutePath(), sequenceNumber, false,
                    transferId, pktCount, 1994, szBytes);

            if (reqId != -1) {

                ContentGateway.insertRequest(this, -1, -2,
                        reqId);

                clearCurrentRequest();

            }

        }
        return reqId;
    }

    /**
     * Process and send the next packet of the current transfer
     */
    private void processNextTransferPacket() {

        // Get the transfer data
        final Cursor cursor = ContentGateway.getTransfer(this, currentTransferId);

        if (cursor != null && cursor.moveToFirst()) {

            int packetCount = cursor.getInt(cursor.getColumnIndex("PACKET_COUNT"));
            int packetsReceived = cursor.getInt(cursor.getColumnIndex("PACKETS_RECEIVED"));
            int currentBlock = cursor.getInt(cursor.getColumnIndex("CURRENT_BLOCK"));
            int currentBlockStatus = cursor.getInt(cursor.getColumnIndex("CURRENT_BLOCK_STATUS"));
            int transferId = cursor.getInt(cursor.getColumnIndex("TRANSFER_ID"));

            Logger.debug(TAG, "Processing transfer: " + transferId + " " + packetsReceived + " " + currentBlock + " " + currentBlockStatus);
            // block status 5 means the transfer is waiting for its ACK
            if (currentBlockStatus == 5) {
                Logger.error(TAG, "In processNextTransferPacket while waiting for ACK!");
                cursor.close();
                return;
            }

            packetsReceived++;
            // advance the block status
            switch (currentBlockStatus) {
                case 0:
                    currentBlockStatus = 1;
                    break;
                case 1:
                    currentBlockStatus = 2;
                    break;
                case 2:
                    currentBlockStatus = 3;
                    break;
                case 3:
                    currentBlockStatus = 4;
                    break;
                case 4:
                case 6:
                    currentBlockStatus = 5;
                    break;
                default:
                    break;
            }

            // After the last packet the transfer waits for the ACK
            if (packetsReceived == packetCount) {
                currentBlockStatus = 5;
            }

            ContentGateway.updateTransferProgress(CMService.this, currentTransferId, packetsReceived, 0, currentBlock, currentBlockStatus);

            if (currentBlockStatus == 5) {


                // single packet transfer needs the ACK processed
                if (packetCount == 1) {
                    cursor.close();
                    onTransferAck((short) transferId);
                } else {
                    // time out after 30 minutes if no ACK is received
                    Message msg = handler.obtainMessage(-2, transferId, 0);
                    handler.sendMessageDelayed(msg, 1800000L);
                }

            } else {
                // queue the next packet and drop the current request
                ContentGateway.insertRequest(CMService.this, 0, -2, currentTransferId);
                ContentGateway.deleteRequest(CMService.this, currentRequestId);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Should be called when an ACK is received for the transferId
     */
    private void onTransferAck(short transferId) {

        Logger.debug(TAG, "Received ACK for transfer: " + transferId);

        handler.removeMessages(-2);

        // Get the packet entry for this transfer
        final Cursor cursor = ContentGateway.getOutgoingPackets(this, transferId);
        if ( cursor != null ) {
            try {
                if ( cursor.moveToFirst() ) {
                    Logger.debug(TAG, "Found DB entry for transfer: " + transferId);
                    long outboxId = cursor.getLong(cursor.getColumnIndex("_ID"));
                    int ttlPackets = cursor.getInt(cursor.getColumnIndex("PACKET_COUNT"));
                    int packetsReceived = cursor.getInt(cursor.getColumnIndex("PACKETS_RECEIVED"));
                    int currentBlockStatus = cursor.getInt(cursor.getColumnIndex("CURRENT_BLOCK_STATUS"));
                    cursor.getShort(cursor.getColumnIndex("TRANSFER_REQUEST_ID"));
                    Logger.debug(TAG, "Process next transfer block: " + packetsReceived + " " + currentBlockStatus);
                    if (currentBlockStatus == 5) {

                        // Transfer completed
                        if (ttlPackets == packetsReceived ) {
                            Logger.debug(TAG, "Transfer complete: " + transferId);
                            if (openFiles.containsKey(transferId)) {
                                try {
                                    openFiles.get(transferId).close();
                                } catch (IOException e) {

                                }
                                openFiles.remove(transferId);
                            }

                            // Find the request this transfer belongs to
                            Cursor c = ContentGateway.getAwaitingReplyByRefId(CMService.this, transferId);
                            if (c != null) {
                                try {
                                    if (c.moveToFirst()) {
                                        long id = c.getLong(c.getColumnIndex("_ID"));
                                        long clsaId = c.getLong(c.getColumnIndex("CLIENT_ID"));
                                        int type = c.getInt(c.getColumnIndex("TYPE"));

                                        ContentGateway.completeRequest(this, id);

                                        Messenger messenger = backupMessenger;
                                        if ( (type & 0xffff) == 6
                                                || type == 7
                                                || type == 8
                                                || type == 9){
                                            messenger = appMessenger;
                                        }
                                        if ( messenger != null ) {
                                            Bundle data = new Bundle();
                                            data.putInt("key_request_status", 1);
                                            data.putLong("key_cm_id", id);
                                            data.putLong("key_client_id", clsaId);
                                            final Message message = Message.obtain(null, 2);
                                            message.setData(data);
                                            try {
                                                messenger.send(message);
                                            } catch (RemoteException e) {
                                                Logger.errorWithStackTrace(TAG,"Error sending response form/file transfer: ", e);
                                            }
                                        }
                                    } else {
                                        Logger.error(TAG, "No associated entry in request DB for transfer: " + transferId);
                                    }
                                } finally {
                                    c.close();
                                }
                            }

                        } else {
                            // Update the block count
                            ContentGateway.updateTransferProgress(this, outboxId, packetsReceived, 0, packetsReceived, 0);
                            ContentGateway.insertRequest(this, -1, -2, transferId);
                        }
                    } else {
                        Logger.error(TAG, "In processNextTransferBlock but not waiting for ACK!");
                    }
                } else {
                    Logger.error(TAG, "No entries in DB for transfer: " + transferId);
                }
            } finally {
                cursor.close();
            }
        } else {
            Logger.error(TAG, "Null cursor for transfer: " + transferId);
        }
    }

    /**
     * Should be called when an ACK is received for the ERS response
     */
    private void onErsAckReceived(byte[] pktPayload) {

        handler.removeMessages(-2);

        // the sequence number follows "SQ/" and ends at the next "/"
        String ackString = new String(pktPayload);

        Logger.debug(TAG, "Received ERS ACK for transfer: " + ackString);

        if(ackString.contains("SQ/")){
            int indexpos = ackString.indexOf("SQ/") + 3;
            String seq = ackString.substring(indexpos, ackString.indexOf("/",indexpos));
            Logger.debug(TAG, "Received ERS ACK for sequence number: " + seq);

            long clientRequest = SubmissionStore.getClientRequestIdBySequence(getApplicationContext(), seq);
            if(clientRequest != -1){
                short transferId = ContentGateway.getRefIdByClientId(getApplicationContext(), clientRequest);


                // Get the packet entry for this transfer
                final Cursor cursor = ContentGateway.getOutgoingPackets(this, transferId);
                Logger.debug(TAG, "Found DB entry for transfer: " + transferId + " client: " + clientRequest);

                if ( cursor != null ) {
                    try {
                        if ( cursor.moveToFirst() ) {
                            Logger.debug(TAG, "Found DB entry for transfer: " + transferId);
                            long outboxId = cursor.getLong(cursor.getColumnIndex("_ID"));
                            int ttlPackets = cursor.getInt(cursor.getColumnIndex("PACKET_COUNT"));
                            int packetsReceived = cursor.getInt(cursor.getColumnIndex("PACKETS_RECEIVED"));
                            int currentBlockStatus = cursor.getInt(cursor.getColumnIndex("CURRENT_BLOCK_STATUS"));
                            cursor.getShort(cursor.getColumnIndex("TRANSFER_REQUEST_ID"));
                            Logger.debug(TAG, "Process next transfer block: " + packetsReceived + " " + currentBlockStatus);
                            if (currentBlockStatus != 5) {
                                Logger.error(TAG, "In processNextTransferBlock but not waiting for ACK!");
                                cursor.close();
                                return;
                            }

                            // Transfer completed
                            if (ttlPackets == packetsReceived ) {
                                Logger.debug(TAG, "Transfer complete: " + transferId);
                                if (openFiles.containsKey(transferId)) {
                                    try {
                                        openFiles.get(transferId).close();
                                    } catch (IOException e) {

                                    }
                                    openFiles.remove(transferId);
                                }

                                // Find the request this transfer belongs to
                                Cursor c = ContentGateway.getAwaitingReplyByRefId(CMService.this, transferId);
                                if (c != null) {
                                    try {
                                        if (c.moveToFirst()) {
                                            long id = c.getLong(c.getColumnIndex("_ID"));
                                            long clsaId = c.getLong(c.getColumnIndex("CLIENT_ID"));
                                            int type = c.getInt(c.getColumnIndex("TYPE"));

                                            int newType = 2;

                                            if(ackString.contains("ACK")){
                                                ContentGateway.completeRequest(this, id);
                                                Logger.debug(TAG, "NEAFC return status: ACK");
                                                newType = 1;
                                            } else if (ackString.contains("NAK")){
                                                ContentGateway.failRequest(this, id, "Return status from NEAFC is NAK");
                                                Logger.debug(TAG, "NEAFC return status: NAK");
                                            } else {
                                                newType = 3;
                                            }

                                            Messenger messenger = backupMessenger;
                                            if ( (type & 0xffff) == 6
                                                    || type == 7
                                                    || type == 8
                                                    || type == 9){
                                                messenger = appMessenger;
                                            }
                                            if ( messenger != null ) {
                                                Bundle data = new Bundle();
                                                data.putInt("key_request_status", newType);
                                                data.putLong("key_cm_id", id);
                                                data.putLong("key_client_id", clsaId);
                                                final Message message = Message.obtain(null, 2);
                                                message.setData(data);
                                                try {
                                                    messenger.send(message);
                                                } catch (RemoteException e) {
                                                    Logger.errorWithStackTrace(TAG,"Error sending response form/file transfer: ", e);
                                                }
                                            }
                                        }
                                    } finally {
                                        c.close();
                                    }
                                }

                            } else {
                                // Update the block count
                                ContentGateway.updateTransferProgress(this, outboxId, packetsReceived, 0, packetsReceived, 0);
                                ContentGateway.insertRequest(this, -1, -2, transferId);
                            }
                        } else {
                            Logger.error(TAG, "No entries in DB for transfer: " + transferId);
                        }
                    } finally {
                        cursor.close();
                    }
                } else {
                    Logger.error(TAG, "Null cursor for transfer: " + transferId);
                }

            } else {
                Logger.error(TAG, "No entries in DB for request: " + clientRequest);
            }
        }

    }

}
