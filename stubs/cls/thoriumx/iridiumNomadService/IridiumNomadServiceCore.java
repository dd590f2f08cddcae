// Stand-in for the Iridium service app of iX devices (package cls.thoriumx.iridiumNomadService, a separate host app that no registry serves): queues outgoing messages, holds downloaded messages and alerts, and broadcasts its events.
package cls.thoriumx.iridiumNomadService;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import cls.thoriumx.IridiumServiceAPI.AlertDownloadInfo;
import cls.thoriumx.IridiumServiceAPI.BroadcastEventsActions;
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
import cls.thoriumx.IridiumServiceAPI.VmsLocation;

/**
 * The satellite side is driven by the host: transmit() settles the oldest queued message,
 * receive() and receiveAlert() bring in a new message, setFix() gives the GPS fix it reports,
 * setTerminalId() the device's terminal id. A message that has been reported sent leaves the
 * send queue when the next one is queued; getReceived() keeps every message the clients queued.
 */
public class IridiumNomadServiceCore extends Service {

    public static final ComponentName COMPONENT = new ComponentName("cls.thoriumx.iridiumNomadService",
            "cls.thoriumx.iridiumNomadService.IridiumNomadServiceCore");

    /** A queued outgoing message; state stays null until it is transmitted. */
    public static class MoMessage {
        public final UUID client;
        public final SvcParcelableUUID id;
        public final MoMessageType type;
        public final byte[] data;
        public MessageSendingState state;

        MoMessage(UUID client, SvcParcelableUUID id, MoMessageType type, byte[] data) {
            this.client = client;
            this.id = id;
            this.type = type;
            this.data = data;
        }
    }

    /** A downloaded message or alert (type null), kept until the client deletes it. */
    private static class MtMessage {
        final SvcParcelableUUID id = new SvcParcelableUUID();
        final long time = System.currentTimeMillis();
        final MtMessageType type;
        final byte[] data;
        boolean read;

        MtMessage(MtMessageType type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    private final Set<UUID> clients = new HashSet<>();
    private final List<MoMessage> outbox = new ArrayList<>();
    private final List<MoMessage> received = new ArrayList<>();
    private final List<MtMessage> messages = new ArrayList<>();
    private final List<MtMessage> alerts = new ArrayList<>();
    private long startTime;
    private VmsLocation fix;
    private long fixTime;
    private int reportPeriod = -1;
    private int terminalId;

    @Override
    public void onCreate() {
        super.onCreate();
        startTime = SystemClock.elapsedRealtime();
        sendBroadcast(new Intent(BroadcastEventsActions.SERVICE_STARTED_ACTION));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public synchronized List<MoMessage> getOutbox() {
        return new ArrayList<>(outbox);
    }

    public synchronized List<MoMessage> getReceived() {
        return new ArrayList<>(received);
    }

    public synchronized void setTerminalId(int terminalId) {
        this.terminalId = terminalId;
    }

    /** Settles the oldest message waiting to be sent with the given outcome and broadcasts it. */
    public synchronized void transmit(MessageSendingState outcome) {
        for (MoMessage msg : outbox) {
            if (msg.state == null) {
                msg.state = outcome;
                String action = outcome == MessageSendingState.MSG_SENDING_STATUS_SENT_OK
                        ? BroadcastEventsActions.USER_MESSAGE_SENT_ACTION
                        : outcome == MessageSendingState.MSG_SENDING_STATUS_TIMEDOUT
                        ? BroadcastEventsActions.MESSAGE_TIMED_OUT_ACTION
                        : BroadcastEventsActions.MESSAGE_FAILED_TO_SEND_ACTION;
                sendBroadcast(new Intent(action)
                        .putExtra(BroadcastEventsActions.CLIENT_ID_KEY, msg.client.toString())
                        .putExtra(BroadcastEventsActions.MESSAGE_UID_KEY, msg.id.toString()));
                return;
            }
        }
    }

    /** A user message arrives from the satellite. */
    public synchronized void receive(MtMessageType type, byte[] data) {
        MtMessage msg = new MtMessage(type, data);
        messages.add(msg);
        sendBroadcast(new Intent(BroadcastEventsActions.NEW_USER_MESSAGE_ACTION)
                .putExtra(BroadcastEventsActions.MESSAGE_UID_KEY, msg.id.toString()));
    }

    /** An alert arrives from the satellite. */
    public synchronized void receiveAlert(byte[] data) {
        MtMessage alert = new MtMessage(null, data);
        alerts.add(alert);
        sendBroadcast(new Intent(BroadcastEventsActions.NEW_ALERT_ACTION)
                .putExtra(BroadcastEventsActions.ALERT_UID_KEY, alert.id.toString()));
    }

    public synchronized void setFix(VmsLocation fix) {
        this.fix = fix;
        this.fixTime = SystemClock.elapsedRealtime();
    }

    private static MtMessage find(List<MtMessage> list, SvcParcelableUUID id) {
        for (MtMessage msg : list) {
            if (msg.id.getUuid().equals(id.getUuid())) {
                return msg;
            }
        }
        return null;
    }

    private final IridiumNomadServiceAidlInterface.Stub binder = new IridiumNomadServiceAidlInterface.Stub() {

        private boolean known(SvcParcelableUUID appId) {
            return appId != null && clients.contains(appId.getUuid());
        }

        private IrdSvcReturnCode copy(SvcParcelableUUID appId, List<MtMessage> list, SvcParcelableUUID msgId,
                                      ParcelableByteBuffer buffer) {
            synchronized (IridiumNomadServiceCore.this) {
                MtMessage msg = known(appId) ? find(list, msgId) : null;
                if (msg == null) {
                    return IrdSvcReturnCode.IRID_SVC_RET_INVALID_PARAMETER;
                }
                msg.read = true;
                buffer.setData(msg.data);
                return IrdSvcReturnCode.IRID_SVC_RET_OK;
            }
        }

        private IrdSvcReturnCode delete(SvcParcelableUUID appId, List<MtMessage> list, SvcParcelableUUID msgId) {
            synchronized (IridiumNomadServiceCore.this) {
                MtMessage msg = known(appId) ? find(list, msgId) : null;
                return msg != null && list.remove(msg)
                        ? IrdSvcReturnCode.IRID_SVC_RET_OK : IrdSvcReturnCode.IRID_SVC_RET_INVALID_PARAMETER;
            }
        }

        @Override
        public IrdSvcReturnCode registerWithToken(String token, SvcParcelableUUID appId) {
            synchronized (IridiumNomadServiceCore.this) {
                clients.add(appId.getUuid());
            }
            return IrdSvcReturnCode.IRID_SVC_RET_OK;
        }

        @Override
        public int getPendingCount(SvcParcelableUUID appId) {
            synchronized (IridiumNomadServiceCore.this) {
                return terminalId;
            }
        }

        @Override
        public IrdSvcOperatingStatus getOperatingStatus(SvcParcelableUUID appId) {
            synchronized (IridiumNomadServiceCore.this) {
                long now = SystemClock.elapsedRealtime();
                return new IrdSvcOperatingStatus(now - startTime, (byte) 0, fix == null ? 0 : now - fixTime,
                        true, true, true, reportPeriod);
            }
        }

        @Override
        public IrdSvcReturnCode cancelRequest(SvcParcelableUUID appId) {
            if (!known(appId)) {
                return IrdSvcReturnCode.IRID_SVC_RET_INVALID_PARAMETER;
            }
            synchronized (IridiumNomadServiceCore.this) {
                // without a fix the request times out at once
                sendBroadcast(new Intent(BroadcastEventsActions.NEW_GPS_FIX_REQUEST_ACTION)
                        .putExtra(BroadcastEventsActions.GPS_REQUEST_CLIENT_ID_KEY, appId.toString())
                        .putExtra(BroadcastEventsActions.IS_LOCATION_REQUEST_TIMED_OUT_KEY, fix == null)
                        .putExtra(BroadcastEventsActions.LOCATION_DATA_KEY, fix));
            }
            return IrdSvcReturnCode.IRID_SVC_RET_OK;
        }

        @Override
        public IrdSvcReturnCode sendMoMessage(byte[] data, MoMessageType type, SvcParcelableUUID appId,
                                              long validity, SvcParcelableUUID msgId) {
            if (!known(appId) || data == null || type == null || msgId == null) {
                return IrdSvcReturnCode.IRID_SVC_RET_INVALID_PARAMETER;
            }
            synchronized (IridiumNomadServiceCore.this) {
                // a message already reported sent (broadcast and listing) leaves the queue now
                outbox.removeIf(sent -> sent.state == MessageSendingState.MSG_SENDING_STATUS_SENT_OK);
                MoMessage msg = new MoMessage(appId.getUuid(), msgId, type, data);
                outbox.add(msg);
                received.add(msg);
            }
            return IrdSvcReturnCode.IRID_SVC_RET_OK;
        }

        @Override
        public IrdSvcReturnCode uploadUserMessage(SvcParcelableUUID appId, UserMessageUpldInfo info) {
            if (!known(appId)) {
                return IrdSvcReturnCode.IRID_SVC_RET_INVALID_PARAMETER;
            }
            synchronized (IridiumNomadServiceCore.this) {
                for (MoMessage msg : outbox) {
                    if (msg.client.equals(appId.getUuid())) {
                        UserMessageUpldInfo.OneMessageToSendStatus status = new UserMessageUpldInfo.OneMessageToSendStatus();
                        status.id = msg.id;
                        status.state = msg.state;
                        status.description = msg.type.name() + " " + msg.data.length + " bytes";
                        info.addMessage(status);
                    }
                }
            }
            return IrdSvcReturnCode.IRID_SVC_RET_OK;
        }

        @Override
        public IrdSvcReturnCode linkService(SvcParcelableUUID msgId, SvcParcelableUUID appId) {
            if (!known(appId)) {
                return IrdSvcReturnCode.IRID_SVC_RET_INVALID_PARAMETER;
            }
            synchronized (IridiumNomadServiceCore.this) {
                for (Iterator<MoMessage> it = outbox.iterator(); it.hasNext(); ) {
                    MoMessage msg = it.next();
                    if (msg.client.equals(appId.getUuid()) && msg.id.getUuid().equals(msgId.getUuid())) {
                        it.remove();
                        return IrdSvcReturnCode.IRID_SVC_RET_OK;
                    }
                }
            }
            return IrdSvcReturnCode.IRID_SVC_RET_INVALID_PARAMETER;
        }

        @Override
        public IrdSvcReturnCode startAlertDownload(SvcParcelableUUID appId, AlertDownloadInfo info) {
            if (!known(appId)) {
                return IrdSvcReturnCode.IRID_SVC_RET_INVALID_PARAMETER;
            }
            synchronized (IridiumNomadServiceCore.this) {
                for (MtMessage alert : alerts) {
                    AlertDownloadInfo.OneDownloadedAlertStatus status = new AlertDownloadInfo.OneDownloadedAlertStatus();
                    status.receiveTime = alert.time;
                    status.msgUuid = alert.id;
                    status.messageSize = (short) alert.data.length;
                    status.readStatus = alert.read ? 1 : 0;
                    info.addAlert(status);
                }
                info.setAlertCount(alerts.size());
            }
            return IrdSvcReturnCode.IRID_SVC_RET_OK;
        }

        @Override
        public IrdSvcReturnCode startErsDownload(SvcParcelableUUID appId, ERSMessagesDownloadInfo info) {
            if (!known(appId)) {
                return IrdSvcReturnCode.IRID_SVC_RET_INVALID_PARAMETER;
            }
            synchronized (IridiumNomadServiceCore.this) {
                for (MtMessage msg : messages) {
                    ERSMessagesDownloadInfo.OneDownloadedMessageStatus status = new ERSMessagesDownloadInfo.OneDownloadedMessageStatus();
                    status.completionTime = msg.time;
                    status.msgUuid = msg.id;
                    status.messageLength = (short) msg.data.length;
                    status.readStatus = msg.read ? 1 : 0;
                    status.messageType = msg.type;
                    info.addMessage(status);
                }
                info.setMessageCount(messages.size());
            }
            return IrdSvcReturnCode.IRID_SVC_RET_OK;
        }

        @Override
        public IrdSvcReturnCode readServiceData(SvcParcelableUUID appId, SvcParcelableUUID msgId, ParcelableByteBuffer buffer) {
            return copy(appId, alerts, msgId, buffer);
        }

        @Override
        public IrdSvcReturnCode writeServiceData(SvcParcelableUUID appId, SvcParcelableUUID msgId, ParcelableByteBuffer buffer) {
            return copy(appId, messages, msgId, buffer);
        }

        @Override
        public IrdSvcReturnCode unlinkService(SvcParcelableUUID appId, SvcParcelableUUID msgId) {
            return delete(appId, alerts, msgId);
        }

        @Override
        public IrdSvcReturnCode releaseResource(SvcParcelableUUID appId, SvcParcelableUUID msgId) {
            return delete(appId, messages, msgId);
        }

        @Override
        public IrdSvcReturnCode setOptions(boolean locationPing, boolean unused, SvcParcelableUUID appId) {
            if (!known(appId)) {
                return IrdSvcReturnCode.IRID_SVC_RET_INVALID_PARAMETER;
            }
            // the stand-in sends no position pings of its own
            return IrdSvcReturnCode.IRID_SVC_RET_OK;
        }

        @Override
        public IrdSvcReturnCode setSessionOptions(boolean unused, boolean repeatedReport, int period, SvcParcelableUUID appId) {
            if (!known(appId)) {
                return IrdSvcReturnCode.IRID_SVC_RET_INVALID_PARAMETER;
            }
            reportPeriod = repeatedReport ? period : -1;
            return IrdSvcReturnCode.IRID_SVC_RET_OK;
        }

        @Override
        public IrdSvcReturnCode pauseService(SvcParcelableUUID appId) {
            return known(appId) ? IrdSvcReturnCode.IRID_SVC_RET_OK : IrdSvcReturnCode.IRID_SVC_RET_INVALID_PARAMETER;
        }
    };
}
