/*
 * Carries a list of downloaded alert status records across an Android Parcel. writeToParcel emits
 * a fixed version tag, the list size, then each record's fields. The CREATOR hands an incoming
 * parcel to the private constructor, which runs readFromParcel to rebuild a fresh Vector from the
 * same fields in the same order. A parcel that does not start with the tag is rejected with
 * APIUsageException. The stored count and the list are separate fields that only writeToParcel
 * brings back in step.
 */
package cls.thoriumx.IridiumServiceAPI;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Vector;

@SuppressWarnings({"unused", "CanBeFinal"})
public class AlertDownloadInfo implements Parcelable {

    // A raw Creator; createFromParcel and newArray just forward to the typed helpers below.
    public static final Creator<AlertDownloadInfo> CREATOR =
                new Creator() {
                    public AlertDownloadInfo createFromParcel(Parcel in) {
                        return parseParcel(in);
                    }

                    public Object[] newArray(int size) {
                        return newAlertArray(size);
                    }

                    public AlertDownloadInfo parseParcel(Parcel in) {
                        return new AlertDownloadInfo(in);
                    }

                    public AlertDownloadInfo[] newAlertArray(int size) {
                        return new AlertDownloadInfo[size];
                    }
    };

    // Mutable record for one alert; writeToParcel and readFromParcel must handle its fields in the
    // same order.
    public static class OneDownloadedAlertStatus {
        public long                receiveTime;
        public int                 originTmt;
        public SvcParcelableUUID   msgUuid;
        public short               messageSize;
        public int                 readStatus;
    }

    private final static int VERSION_TAG = 0xB53C; // tag used to verify proper parcel initialization
    private int                    alertCount;

    private List<OneDownloadedAlertStatus> alerts;

    public int getAlertCount() {
        return alertCount;
    }

    public void setAlertCount(int alertCount) {
        this.alertCount = alertCount;
    }

    // Needs a non-null list; after setAlerts(null) this call throws NullPointerException.
    public void addAlert(OneDownloadedAlertStatus oneAlert) {
        this.alerts.add(oneAlert);
    }

    public void setAlerts(List<OneDownloadedAlertStatus> alerts) {
        this.alerts = alerts;
    }

    public List<OneDownloadedAlertStatus> getAlerts() {
        return this.alerts;
    }

    /**
     * Returns a description of the downloaded alerts in the list
     */
    public String toString() {
        String s = "Number of alerts: " + alertCount + System.lineSeparator();
        // Loops over alertCount rather than the list size, so alertCount must not exceed the list
        // size, and every entry needs a non-null msgUuid.
        for (int i = 0; i < alertCount; i++) {
            OneDownloadedAlertStatus cMsg = this.alerts.get(i);
            // A readStatus of 0 is shown as unread and any other value as read.
            if (cMsg.readStatus == 0) {
                s = s + "Unread Alert #" + (i + 1) + " info:" + System.lineSeparator();
            } else {
                s = s + "Done read Alert #" + (i + 1) + " info:" + System.lineSeparator();
            }
            s = s + "   receiveTime:" + cMsg.receiveTime + System.lineSeparator();
            s = s + "   originTMT:" + cMsg.originTmt + System.lineSeparator();
            s = s + "   msgHashCode:" + cMsg.msgUuid.getUuid().toString() + System.lineSeparator();

            s = s + "   messageSize:" + ((int) cMsg.messageSize) + System.lineSeparator();
            s = s + "   alertReadAndAckToDo:" + cMsg.readStatus + System.lineSeparator();
        }
        return s;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(VERSION_TAG);
        // The count is recomputed from the list, so a value set through setAlertCount is
        // overwritten, and a null list is sent as zero alerts.
        if(null != this.alerts)
        {
            alertCount = this.alerts.size();
        }
        else alertCount = 0;
        dest.writeInt(alertCount);       // write number of downloaded alerts to be sent to client
        for(int i = 0; i < alertCount; i++)
        {
            // write the alert data
            OneDownloadedAlertStatus cMsg = this.alerts.get(i);
            dest.writeLong(cMsg.receiveTime);
            dest.writeInt(cMsg.originTmt);
            dest.writeParcelable(cMsg.msgUuid, flags);
            // The short is widened to int on write and narrowed back with a cast on read.
            dest.writeInt(cMsg.messageSize);
            dest.writeInt(cMsg.readStatus);
        }
    }

    public void readFromParcel(Parcel in) {
        // The list is replaced before the tag is checked, so a rejected parcel still leaves an
        // empty list behind.
        this.alerts = new Vector<OneDownloadedAlertStatus>();
        if (in.readInt() != VERSION_TAG) {
            throw new APIUsageException(this.getClass().getName() + " incompatible class version used between client and service");
        }

        // A zero or negative count reads no records.
        alertCount  = in.readInt();      // read number of downloaded ERS alerts
        if(alertCount != 0)
        {
            for (int i = 0; i < alertCount; i++) {
                OneDownloadedAlertStatus cAlert = new OneDownloadedAlertStatus();
                // read the alert data
                cAlert.receiveTime = in.readLong();
                cAlert.originTmt = in.readInt();
                // The nested UUID is read with its own class's loader, matching the
                // writeParcelable call on the sending side.
                cAlert.msgUuid = in.readParcelable(SvcParcelableUUID.class.getClassLoader());
                cAlert.messageSize = (short) in.readInt();
                cAlert.readStatus = in.readInt();
                this.alerts.add(cAlert);
            }
        }
    }

    public AlertDownloadInfo() {
        super();
        this.alertCount = 0;
        this.alerts = new Vector<OneDownloadedAlertStatus>();
    }

    private AlertDownloadInfo(Parcel inParcel)
    {
        super();
        this.readFromParcel(inParcel);
    }
}
