/*
 * Adapts a remote Android bound service, reached through an AIDL interface, to the ThoriumService
 * interface. execute binds, and the connection callback stores the proxy, registers appId with a
 * token and posts a ThoriumXConnectedEvent on the default EventBus. Every public method that
 * reaches the service first passes checkServiceAvailable, directly or through a helper, and passes
 * appId along. Sends wrap raw bytes with a message type and validity period, getMessages lists
 * then reads and releases each entry, and the sending-queue methods share peekSendingMessage.
 * Several interface methods are empty or return fixed values.
 */
package com.belvaren.cm.thoriumx;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import cls.thoriumx.IridiumServiceAPI.AlertDownloadInfo;
import cls.thoriumx.IridiumServiceAPI.ERSMessagesDownloadInfo;
import cls.thoriumx.IridiumServiceAPI.IrdSvcOperatingStatus;
import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;
import cls.thoriumx.IridiumServiceAPI.IridiumNomadServiceAidlInterface;
import cls.thoriumx.IridiumServiceAPI.MessageSendingState;
import cls.thoriumx.IridiumServiceAPI.MoMessageType;
import cls.thoriumx.IridiumServiceAPI.MtMessageType;
import cls.thoriumx.IridiumServiceAPI.ParcelableByteBuffer;
import cls.thoriumx.IridiumServiceAPI.SvcParcelableUUID;
import cls.thoriumx.IridiumServiceAPI.UserMessageUpldInfo;
import cls.thoriumx.IridiumServiceAPI.Vms;

import com.obvavik.utils.Logger;
import com.belvaren.cm.events.ServiceEvents;
import com.belvaren.cm.exception.BluetoothConnectionException;

import de.greenrobot.event.EventBus;

import fr.mellaren.thorium.message.AlertBody;
import fr.mellaren.thorium.message.MailMessage;
import fr.mellaren.thorium.message.TextMessage;
import fr.mellaren.thorium.protocol.MessageBody;
import fr.mellaren.thorium.protocol.Constellation;
import fr.mellaren.thorium.protocol.Mail;
import fr.mellaren.thorium.protocol.MessageType;
import fr.mellaren.thorium.protocol.NetworkType;
import fr.mellaren.thorium.protocol.Payload;
import fr.mellaren.thorium.protocol.AlertMessage;
import fr.mellaren.thorium.protocol.ReceivedMessage;
import fr.mellaren.thorium.exception.ThoriumException;
import fr.mellaren.thorium.services.ThoriumService;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * State shared across calls is the service proxy, the bound flag, appId and the cached location,
 * all mutated from callers and from the ServiceConnection callbacks.
 */
public class LegacyServiceApi implements ThoriumService {

    private static final String LOG_TAG = LegacyServiceApi.class.getSimpleName();

    private static final long DEFAULT_VALIDITY_PERIOD = 15724800L;

    private static final long MAX_VALIDITY_PERIOD = 15724800L;

    /**
     * Passed as the validity argument of each of the three sendMoMessage calls.
     */
    private static final long VALIDITY_PERIOD = 15724800L;

    private Context context;
    /**
     * Null until onServiceConnected sets it, and cleared again by disconnect, by failed
     * registration and by onServiceDisconnected; isConnected looks only at this field.
     */
    private IridiumNomadServiceAidlInterface service;
    /**
     * Set true in onServiceConnected and reset only in disconnect, where it gates the
     * unbindService call.
     */
    private boolean bound = false;
    /**
     * Created once per instance and handed to registerWithToken, then passed as the identity
     * argument of every later call, so a rebind registers the same object again.
     */
    private SvcParcelableUUID appId = new SvcParcelableUUID();


    /**
     * Filled only through setLastLocation; getVms returns this cached value and never
     * writes it.
     */
    private Vms location;

    public LegacyServiceApi(final Context context) {
        // This context does every bindService and unbindService; the context given to connect is
        // not used.
        this.context = context;
    }

    @Override
    public void setLastLocation(Vms location) {
        this.location = location;
    }

    @Override
    public String sendCommand(String value) throws ThoriumException {
        // Always returns null without contacting the service.
        return null;
    }

    /**
     * Empty; binding happens in execute instead.
     */
    @Override
    public void connect(Context context, BluetoothDevice bluetoothDevice) throws BluetoothConnectionException {
    }

    /**
     * Binds to the ThoriumX service unless a connection already exists.
     */
    @Override
    public boolean execute() {
        boolean bindService;
        if (service == null) {
            Intent iFaceIntent =
                    new Intent("cls.thoriumx.iridiumNomadService.IridiumNomadServiceCore");
            iFaceIntent.setPackage("cls.thoriumx.iridiumNomadService");
            Logger.debug(LOG_TAG, "Attempt to bind service");
            // Flags of 0 omit BIND_AUTO_CREATE, so the bind does not create the service; true only
            // means the request was accepted, and service stays null until onServiceConnected
            // runs.
            bindService = context.bindService(iFaceIntent, connection, 0);
        } else {
            // With a proxy already held, no second bind is made and success is reported.
            bindService = true;
        }
        Logger.verbose(LOG_TAG, "connectToThoriumX " + bindService);
        return bindService;
    }

    /**
     * Unbinds from the ThoriumX service if it is bound.
     */
    @Override
    public void disconnect() {
        if (service != null && connection != null && bound == true) {
            Logger.debug(LOG_TAG, "disconnect from service");
            // Cleared before unbinding so that a second call is a no-op instead of a second
            // unbindService, and so that execute binds again.
            bound = false;
            service = null;
            context.unbindService(connection);
        }
    }



    @Override
    public int getThoriumId() throws ThoriumException {
        checkServiceAvailable();
        try {
            // The returned id is whatever getPendingCount reports for appId; a RemoteException
            // becomes a ThoriumException.
            int id = service.getPendingCount(appId);
            Logger.verbose(LOG_TAG, " getTerminalID " + id);
            return id;

        } catch (RemoteException e) {
            throw new ThoriumException("Error getting TID from ThoriumX service ", e);
        }

    }

    @Override
    public boolean isSessionActive() {
        // Always false, whatever the service state.
        return false;
    }

    @Override
    public IrdSvcOperatingStatus getOperatingStatus() throws ThoriumException {
        checkServiceAvailable();
        try {
            IrdSvcOperatingStatus status = service.getOperatingStatus(appId);
            Logger.debug(LOG_TAG, "getOperatingStatus " + status);

            return status;
        } catch (RemoteException e) {
            throw new ThoriumException("Error getting operating status from ThoriumX service ", e);
        }
    }

    @Override
    public Vms getVms(Constellation priority, boolean forceUpdate) throws ThoriumException {
        // The priority argument is never read.
        checkServiceAvailable();

        try {
            // The return code is only logged and nothing here waits for a fix. With no cached
            // location the first call returns null, and a new value arrives only through
            // setLastLocation.
            if (forceUpdate || location == null) {
                // Runs when forceUpdate is true or nothing is cached; with a cached value and
                // forceUpdate false, no remote call is made.
                IrdSvcReturnCode returnCode = service.cancelRequest(appId);
                Logger.debug(LOG_TAG, "getCurrentLocation request for new location" + returnCode);
            }

            if (location != null) {
                Logger.debug(LOG_TAG, "getCurrentLocation " + location);
            }

            return location;

        } catch (RemoteException e) {
            throw new ThoriumException("Error retrieving current location", e);
        }
    }

    @Override
    public boolean sendMessage(ReceivedMessage message) throws ThoriumException {
        checkServiceAvailable();

        // A fresh SvcParcelableUUID is passed with each send and is not read afterwards.
        SvcParcelableUUID uuid = new SvcParcelableUUID();

        try {
            Logger.verbose(LOG_TAG, "Send a email");
            IrdSvcReturnCode returnCode = service.sendMoMessage(message.getRawBytes(),
                    MoMessageType.MO_EMAIL_MESSAGE_TYPE, appId, VALIDITY_PERIOD, uuid);

            Logger.debug(LOG_TAG, "sendEmail return code : " + returnCode);

            // Only IRID_SVC_RET_OK maps to true; any other code returns false, while a
            // RemoteException throws instead.
            return returnCode == IrdSvcReturnCode.IRID_SVC_RET_OK ? true : false;
        } catch (RemoteException e) {
            throw new ThoriumException("Error submitting email", e);
        }
    }

    @Override
    public boolean sendMessage(Mail mail) throws ThoriumException {
        checkServiceAvailable();
        SvcParcelableUUID uuid = new SvcParcelableUUID();
        try {
            Logger.verbose(LOG_TAG, "Send an eform");
            // Same path as the email overload, but with the Mail bytes tagged as
            // MO_EFORM_MESSAGE_TYPE.
            IrdSvcReturnCode returnCode = service.
                    sendMoMessage(mail.getRawBytes(), MoMessageType.MO_EFORM_MESSAGE_TYPE,
                            appId, VALIDITY_PERIOD, uuid);

            Logger.debug(LOG_TAG, "sendEform return code : " + returnCode);

            return returnCode == IrdSvcReturnCode.IRID_SVC_RET_OK ? true : false;
        } catch (RemoteException e) {
            throw new ThoriumException("Error submitting eform", e);
        }
    }

    @Override
    public boolean sendMessage(AlertMessage alertMessage) throws ThoriumException {
        checkServiceAvailable();

        SvcParcelableUUID uuid = new SvcParcelableUUID();

        try {
            Logger.verbose(LOG_TAG, "Send a freefrom");
            // Unlike the other two overloads, this one sends getAlertBytes rather than
            // getRawBytes, tagged as MO_FFORM_MESSAGE_TYPE.
            IrdSvcReturnCode returnCode = service.sendMoMessage(alertMessage.getAlertBytes(),
                    MoMessageType.MO_FFORM_MESSAGE_TYPE, appId, VALIDITY_PERIOD, uuid);

            Logger.debug(LOG_TAG, "sendFreeform return code : " + returnCode);

            return returnCode == IrdSvcReturnCode.IRID_SVC_RET_OK ? true : false;
        } catch (RemoteException e) {
            throw new ThoriumException("Error submitting freeform" ,e );
        }
    }

    @Override
    public boolean switchNetwork(NetworkType networkType) {
        // From here to sendMessage(MessageType, NetworkType), the methods neither call the service
        // nor read their arguments: they return false or 0 or do nothing.
        return false;
    }

    @Override
    public void switchToIridium() {
    }

    @Override
    public int getPendingMessageCount() {
        return 0;
    }

    @Override
    public boolean isMessageWaiting() {
        return false;
    }

    @Override
    public boolean requestDownload(NetworkType network) {
        return false;
    }

    @Override
    public void prepareForSending() {
    }

    @Override
    public void discardMessages(MessageType messageType, NetworkType networkType) {
    }

    @Override
    public void sendMessage(MessageType messageType, NetworkType networkType) throws ThoriumException {
    }

    @Override
    public List<Payload> getMessages(MessageType messageType) throws ThoriumException {
        // A null messageType takes the ERS branch, matches nothing and yields an empty list.
        checkServiceAvailable();
        List<Payload> payloads = new ArrayList<Payload>();

        try {
            // ALERT takes its own download path; any other type, including null, goes through the
            // ERS listing below.
            if (MessageType.ALERT.equals(messageType)) {
                AlertDownloadInfo downloadInfo = new AlertDownloadInfo();

                IrdSvcReturnCode returnCode = service.startAlertDownload(appId, downloadInfo);

                // A non-OK code is not an error here: the method simply returns the empty list.
                if (IrdSvcReturnCode.IRID_SVC_RET_OK == returnCode) {
                    // download everything
                    List<AlertDownloadInfo.OneDownloadedAlertStatus> downloaded =
                            downloadInfo.getAlerts();

                    for (AlertDownloadInfo.OneDownloadedAlertStatus status : downloaded) {
                        // Entries whose read fails or whose size does not match come back as null
                        // and are skipped, so the list may be shorter than the alert listing.
                        Payload payload = downloadAlert(status.msgUuid, status.messageSize);
                        if (payload != null) {
                            payloads.add(payload);
                        }
                    }
                }
            } else {
                ERSMessagesDownloadInfo downloadInfo = new ERSMessagesDownloadInfo();

                IrdSvcReturnCode returnCode = service.startErsDownload(appId, downloadInfo);


                if (IrdSvcReturnCode.IRID_SVC_RET_OK == returnCode) {

                    List<ERSMessagesDownloadInfo.OneDownloadedMessageStatus> messages = downloadInfo.getMessages();

                    for (ERSMessagesDownloadInfo.OneDownloadedMessageStatus message : messages) {
                        // Entries of other types are left untouched, for example asking for EFORM
                        // with one unread EFORM and one read EMAIL entry downloads the first and
                        // ignores the second.
                        if (matchesMessageType(messageType, message.messageType)) {

                            Logger.debug(LOG_TAG, "Download msg status : type " + message.messageType +
                                    " id " + message.msgUuid + " read by app : " + message.readStatus);

                            // The formatter and the int cast below serve only the debug log line.
                            DateFormat dataFormat = DateFormat.getDateInstance(DateFormat.FULL, Locale.US);

                            Logger.debug(LOG_TAG, "size : " + (int) message.messageLength + " date " + message.completionTime
                                    + " formated " + dataFormat.format(new Date(message.completionTime)));

                            // Only entries with readStatus 0 are downloaded; any other value
                            // releases the entry without reading it, so it produces no payload.
                            if (message.readStatus == 0) {
                                Payload payload = downloadMessage(messageType, message.msgUuid, message.messageLength);
                                if (payload != null) {
                                    payloads.add(payload);
                                }
                            } else {
                                service.releaseResource(appId, message.msgUuid);
                            }

                        }
                    }
                }
            }
        } catch (RemoteException e){
            throw new ThoriumException("Error retrieving " + messageType.getLabel(), e);
        }

        return payloads;
    }

    /**
     * Reads one alert into a buffer and accepts it only when the byte count equals the listed
     * size, for example size 120 with 118 bytes returns null.
     */
    private Payload downloadAlert(SvcParcelableUUID uuid, int size) throws RemoteException {
        MessageBody payload = null;
        ParcelableByteBuffer buffer = new ParcelableByteBuffer();
        IrdSvcReturnCode returnCode =
                service.readServiceData(appId, uuid, buffer);

        if (IrdSvcReturnCode.IRID_SVC_RET_OK == returnCode) {
            byte[] freeformData = buffer.getData();

            // On a size mismatch or null data, unlinkService is skipped, so the entry stays on the
            // service.
            if ((freeformData != null) && (freeformData.length == size)) {
                payload = new AlertBody(Constellation.THORIUMX);
                payload.setBodyBytes(freeformData);

                // unlinkService runs only after the body is copied into the AlertBody, and its
                // return code is only logged.
                returnCode = service.unlinkService(appId, uuid);

                Logger.debug(LOG_TAG, "Deleting id:" + uuid + " type : alert" + returnCode.toString());
            }
        }
        return payload;
    }

    /**
     * Reads a message through the buffer filled by writeServiceData; unlike downloadAlert, the
     * size argument is not checked against the data length.
     */
    private Payload downloadMessage(MessageType messageType, SvcParcelableUUID uuid, int size) throws RemoteException {
        Payload payload = null;
        ParcelableByteBuffer buffer = new ParcelableByteBuffer();
        IrdSvcReturnCode returnCode =
                service.writeServiceData(appId, uuid, buffer);

        if (IrdSvcReturnCode.IRID_SVC_RET_OK == returnCode) {
            byte[] messageData = buffer.getData();

            if (messageData != null) {
                // Through getMessages only EFORM, FREEFORM and MAIL reach here, since
                // matchesMessageType filters everything else, so one of these two branches always
                // builds the payload.
                if ((MessageType.EFORM == messageType) || (MessageType.MAIL == messageType)) {
                    MailMessage mail = new MailMessage(Constellation.THORIUMX, null);
                    mail.parseBytes(messageData);
                    payload = mail;
                } else if (MessageType.FREEFORM == messageType) {
                    TextMessage mail = new TextMessage(Constellation.THORIUMX, null);
                    mail.setAlertBytes(messageData);
                    payload = mail;
                }

                // the message is deleted from the service once it has been read
                returnCode = service.releaseResource(appId, uuid);

                Logger.debug(LOG_TAG, "Deleting message id:" + uuid + " type : "
                        + messageType.getLabel() + returnCode.toString());
            }
        }

        return payload;
    }

    @Override
    public void getReport(boolean activate, Constellation priority) throws ThoriumException {
        checkServiceAvailable();
        try{
            // The return code is only logged; the priority argument is ignored and the second flag
            // is always false.
            IrdSvcReturnCode returnCode = service.setOptions(activate, false, appId);

            Logger.debug(LOG_TAG, "sendLocationPing " + returnCode);
        } catch (RemoteException e) {
            throw new ThoriumException("Error while sending GPS ping", e);
        }
    }

    @Override
    public boolean isConnected() {
        // True as soon as onServiceConnected sets the proxy, whether or not the bound flag is set.
        return service != null ? true: false;
    }

    @Override
    public void setBluetoothAddress(String software) {
        // ignore
    }

    @Override
    public String getBluetoothAddress() {
        return null;
    }

    @Override
    public BluetoothDevice getBluetoothDevice() {
        // nothing to do
        return null;
    }

    @Override
    public void stopCommLogging() {
    }


    @Override
    public void startCommLogging(File deviceFile) throws IOException {
    }

    /**
     * Yields the state of the single queued message, or null when the queue is empty, holds
     * several messages, or the listing returns a non-OK code.
     */
    @Override
    public MessageSendingState getMessageSendingState() throws ThoriumException {
        UserMessageUpldInfo.OneMessageToSendStatus sendingMessage = peekSendingMessage();

        MessageSendingState state = null;

        if (sendingMessage != null) {
            state = sendingMessage.state;
        }

        Logger.debug(LOG_TAG, "getSendingMessageStatus " + state);

        return state;
    }

    /**
     * Lists the outgoing queue and returns the entry only when exactly one is queued; every other
     * case returns null.
     */
    private UserMessageUpldInfo.OneMessageToSendStatus peekSendingMessage() throws ThoriumException {
        int deletedCount = 0;

        checkServiceAvailable();

        try {
            UserMessageUpldInfo upldInfo = new UserMessageUpldInfo();

            IrdSvcReturnCode returnCode =  service.uploadUserMessage(appId, upldInfo);

            if (returnCode == IrdSvcReturnCode.IRID_SVC_RET_OK) {

                // One entry is returned as is; an empty queue just logs.
                if (upldInfo.getMessageCount() == 1) {
                    UserMessageUpldInfo.OneMessageToSendStatus msg = upldInfo.getMessages().get(0);
                    Logger.debug(LOG_TAG, "Sending message " + msg.description + " " + msg.state);
                    return msg;
                } else if (upldInfo.getMessageCount() > 1) {
                    // With more than one queued, linkService is called on each entry, which the
                    // logs and deleteSendingMessage treat as deletion, and null is returned.
                    Logger.debug(LOG_TAG, upldInfo.getMessageCount()
                            + " messages in sending queue, delete all messagest to avoid congestion :");
                    int count =1;

                    for (UserMessageUpldInfo.OneMessageToSendStatus msg : upldInfo.getMessages() ) {
                        IrdSvcReturnCode code = service.linkService(msg.id, appId);
                        Logger.debug(LOG_TAG, (count ++) + " : " + msg.description + " " + msg.state);
                        Logger.debug(LOG_TAG, "deletion status :" + code);

                        // deletedCount feeds only the error log, for example three queued with two
                        // OK codes logs 2/3 messages deleted.
                        if (code== IrdSvcReturnCode.IRID_SVC_RET_OK) {
                            deletedCount ++;
                        }
                    }

                    Logger.error(LOG_TAG, "More than one message in the "
                            + "ThoriumX sending queue. "
                            + deletedCount
                            + "/"
                            + upldInfo.getMessageCount()
                            + " messages deleted");
                } else {
                    Logger.debug(LOG_TAG, "Sending queue is empty");
                }

            }
        } catch (RemoteException e) {
            throw new ThoriumException("Error retrieving sending message status", e);
        }

        return null;
    }

    @Override
    public void deleteSendingMessage() throws ThoriumException {
        checkServiceAvailable();

        // When several messages were queued, peekSendingMessage has already called linkService on
        // each and returns null, so nothing more happens here.
        UserMessageUpldInfo.OneMessageToSendStatus msg =  peekSendingMessage();

        if (msg != null) {
            try {
                IrdSvcReturnCode returnCode = service.linkService(msg.id, appId);
                Logger.debug(LOG_TAG, "deleteSendingMessage" + returnCode);
                // A non-OK code throws with the code's name, while an empty queue returns quietly
                // without an exception.
                if (IrdSvcReturnCode.IRID_SVC_RET_OK != returnCode) {
                    throw new ThoriumException("Could not delete sending message "
                            + returnCode.name());
                } else {
                    Logger.debug(LOG_TAG, "Delete sending message");
                }
            } catch (RemoteException e) {
                throw new ThoriumException("Error clear sendingMessage", e);
            }
        }
    }

    @Override
    public boolean hasPendingMessages() throws ThoriumException {

        // True only when exactly one message is queued: zero gives false, and three also give
        // false after peekSendingMessage calls linkService on them.
        boolean ret = peekSendingMessage() == null ? false : true;
        Logger.debug(LOG_TAG, "isSendingMessage " + ret);

        return ret;
    }

    /**
     * A field initializer, so it is already set when the constructor body runs and when execute
     * first passes it to bindService.
     */
    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Set before registration, and not reset if registration fails below.
            bound = true;
            // service is set before registration completes, so isConnected is true while
            // registerWithToken is still pending.
            LegacyServiceApi.this.service = IridiumNomadServiceAidlInterface.Stub
                    .asInterface(service);

            Logger.info(LOG_TAG, "ThoriumX service connected");
            try {

                // appId is passed to registerWithToken here before any other call uses it.
                IrdSvcReturnCode code = LegacyServiceApi.this.service.registerWithToken("MarlinPRONomad", appId);



                if (code != IrdSvcReturnCode.IRID_SVC_RET_OK) {
                    // Clearing service makes every checkServiceAvailable caller throw, and the
                    // next execute call binds again.
                    LegacyServiceApi.this.service = null;
                    // Cleared first, so any call racing with the unbind fails in
                    // checkServiceAvailable rather than using a proxy that is being released.
                    context.unbindService(connection);
                    Logger.info(LOG_TAG, "Authentication to service failed with status code = "
                            + code.name());
                }
            } catch (RemoteException e) {
                // A RemoteException during registration is only logged, so the proxy stays set and
                // isConnected remains true.
                Logger.errorWithStackTrace(LOG_TAG, "Authentication to service failed", e);
            }

            // emit event
            EventBus.getDefault().post(new ThoriumXConnectedEvent());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The binding itself stays in place, and Android calls onServiceConnected again if the
            // service restarts, which sets the proxy and registers again.
            service = null;
            Log.i(LOG_TAG, "Binding - Service disconnected");
        }
    };

    @Override
    public boolean isDisconnected() {
        // Always false, regardless of the proxy.
        return false;
    }

    @Override
    public int getSignalQuality() {
        // Always 0; the signal level shown in getReportText comes from the operating status
        // instead.
        return 0;
    }

    @Override
    public String getReportText(final Constellation priority) throws ThoriumException {
        // This calls setOptions(false, false, appId) as a side effect and also performs the
        // availability check before the direct getOperatingStatus call below; the priority
        // argument is not used.
        getReport(false, null);

        try {
            IrdSvcOperatingStatus status  = service.getOperatingStatus(appId);

            String msg =  " Modem report "
                    + "\n\n";
            // Integer division truncates, for example a runtime value of 65432 prints as 65s.
            msg += "Running time : " + status.getRuntime() / 1000 + "s" + "\n";
            msg += "Iridium modem is "
                    + (status.isIrdPower() ? "ON" : "OFF\n");

            msg += "Iridium network is "
                    + (status.isIrdNw() ? "" : "not")
                    + " available" + "\n";
            msg += "Iridium RSSI is "
                    + (int) status.getIrdRssi() +"\n";

            // Also truncated by integer division, for example 4999 prints as 4s ago.
            msg += "Lastest gps acquisition " + status.getReportTime() / 1000 + "s ago " + "\n";


            return msg;
        } catch (RemoteException e) {
            throw new ThoriumException("Error get operating status", e);
        }


    }

    /**
     * Checks only that the proxy is non-null, so it passes while registration is still in
     * progress.
     */
    private void checkServiceAvailable() throws ThoriumException {
        if (!isConnected()) {
            throw new ThoriumException("ThoriumX service is not available");
        }

    }

    /**
     * Pairs each requested type with one incoming type: EFORM with MT_EFORM, FREEFORM with
     * MT_FFORM and MAIL with MT_EMAIL; ALERT and null never match.
     */
    private static boolean matchesMessageType(MessageType messageType, MtMessageType mtMessageType) {
        return (messageType == MessageType.EFORM
                && mtMessageType == MtMessageType.MT_EFORM_MESSAGE_TYPE) ||
                (  messageType == MessageType.FREEFORM &&
                        mtMessageType == MtMessageType.MT_FFORM_MESSAGE_TYPE) ||
                (  messageType == MessageType.MAIL &&
                        mtMessageType == MtMessageType.MT_EMAIL_MESSAGE_TYPE);
    }

    @Override
    public IrdSvcReturnCode getReturnCode() throws ThoriumException {
        checkServiceAvailable();

        try {
            // Returns the code from pauseService for appId unchanged, and a RemoteException
            // becomes a ThoriumException.
            IrdSvcReturnCode returnCode = service.pauseService(appId);
            Logger.debug(LOG_TAG, "RequestCheckMailbox " + returnCode);
            return returnCode;

        } catch (RemoteException e) {
            throw new ThoriumException("Error requesting a mailbox check", e);
        }
    }


    @Override
    public IrdSvcReturnCode getStatusCode(boolean enable, int frequencyInMin) throws ThoriumException {
        checkServiceAvailable();
        IrdSvcReturnCode returnCode = null;
        try {
            // frequencyInMin is passed through without any range check, and the first flag is
            // always false.
            returnCode =  service.setSessionOptions(false, enable, frequencyInMin, appId);
            Logger.debug(LOG_TAG, "setupRepeatedPositionDataReport enable : " + enable +  " frequency : " + frequencyInMin  + " returnCode : " + returnCode);
        } catch (RemoteException e) {
            throw new ThoriumException("Error setting up repeated PDR", e);
        }

        // The initial null survives only if the service itself returns null, since a
        // RemoteException throws instead.
        return returnCode;
    }

    /**
     * Carries no data; onServiceConnected posts it to the default EventBus after every connection
     * attempt.
     */
    public static class ThoriumXConnectedEvent extends ServiceEvents.ConnectionEvent {}
}
