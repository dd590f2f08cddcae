/*
 * Moves a list of downloaded ERS message status records through an Android Parcel. writeToParcel
 * writes a version tag, the list size and then seven fields per record. The CREATOR builds an
 * instance through the private constructor, whose readFromParcel checks the tag and rebuilds a new
 * Vector, reading the same fields in the same order. Each record includes a SvcParcelableUUID and
 * an MtMessageType, both sent as nested parcelables. The messageCount field is kept apart from the
 * list and is set from the list size only when the object is written.
 */
package cls.thoriumx.IridiumServiceAPI;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Vector;

@SuppressWarnings({"unused", "CanBeFinal"})
public class ERSMessagesDownloadInfo implements Parcelable {

    // createFromParcel and newArray delegate to the typed helpers, so the raw Creator still
    // produces this class.
    public static final Creator<ERSMessagesDownloadInfo> CREATOR =
                new Creator() {
                    public ERSMessagesDownloadInfo createFromParcel(Parcel in) {
                        return parseParcel(in);
                    }

                    public Object[] newArray(int size) {
                        return newMessageArray(size);
                    }

                    public ERSMessagesDownloadInfo parseParcel(Parcel in) {
                        return new ERSMessagesDownloadInfo(in);
                    }

                    public ERSMessagesDownloadInfo[] newMessageArray(int size) {
                        return new ERSMessagesDownloadInfo[size];
                    }
    };

    // Mutable record for one message; toString calls methods on msgUuid and messageType, so both
    // must be non-null there.
    public static class OneDownloadedMessageStatus {
        public long                completionTime;
        public SvcParcelableUUID   msgUuid;
        public short               messageLength;
        public int                 ackToBeDone;
        public int                 ackDone;
        public int                 readStatus;
        public MtMessageType       messageType;
    }

    private final static int VERSION_TAG = 0x73CB; // tag used to verify proper parcel initialization
    private int                    messageCount;

    private List<OneDownloadedMessageStatus> messages;

    public int getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    // Throws NullPointerException if setMessages was given null.
    public void addMessage(OneDownloadedMessageStatus oneMessage) {
        this.messages.add(oneMessage);
    }

    public void setMessages(List<OneDownloadedMessageStatus> messages) {
        this.messages = messages;
    }

    public List<OneDownloadedMessageStatus> getMessages() {
        return this.messages;
    }

    /**
     * Returns a description of the downloaded ERS messages in the list
     */
    public String toString() {
        String s = "Number of messages: " + messageCount + System.lineSeparator();
        // Iterates messageCount entries, so messageCount must not exceed the list size.
        for (int i = 0; i < messageCount; i++) {
            OneDownloadedMessageStatus cMsg = this.messages.get(i);
            // Here readStatus 1 means read and any other value unread, unlike the alert class,
            // which tests for 0.
            if (cMsg.readStatus == 1) {
                s = s + "Read Message #" + (i + 1) + " info:" + System.lineSeparator();
            } else {
                s = s + "Unread Message #" + (i + 1) + " info:" + System.lineSeparator();
            }
            s = s + "   messageType:" + cMsg.messageType.name() + System.lineSeparator();
            s = s + "   completedMessageTime:" + cMsg.completionTime + System.lineSeparator();
            s = s + "   msgHashCode:" + cMsg.msgUuid.getUuid().toString() + System.lineSeparator();

            s = s + "   completedMessageLength:" + ((int) cMsg.messageLength) + System.lineSeparator();
            s = s + "   acknowledgeToBeDone:" + cMsg.ackToBeDone + System.lineSeparator();
            s = s + "   acknowledgeDone:" + cMsg.ackDone + System.lineSeparator();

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
        // A null list is written as zero messages; otherwise the count is taken from the list,
        // replacing any value set earlier.
        if(null != this.messages)
        {
            messageCount = this.messages.size();
        }
        else messageCount = 0;
        dest.writeInt(messageCount);       // write number of downloaded ERS messages to be sent to client
        for(int i = 0; i < messageCount; i++)
        {
            // write the message data
            OneDownloadedMessageStatus cMsg = this.messages.get(i);
            dest.writeLong(cMsg.completionTime);
            // Nested parcelables are written with the caller's flags and read back with their own
            // class loaders.
            dest.writeParcelable(cMsg.msgUuid, flags);
            // messageLength goes out as an int and comes back cast to short.
            dest.writeInt(cMsg.messageLength);
            dest.writeInt(cMsg.ackToBeDone);
            dest.writeInt(cMsg.ackDone);
            dest.writeInt(cMsg.readStatus);
            dest.writeParcelable(cMsg.messageType, flags);
        }
    }

    public void readFromParcel(Parcel in) {
        // A fresh list is created first, so reading replaces any messages held before, even when
        // the tag check then throws.
        this.messages = new Vector<OneDownloadedMessageStatus>();
            if (in.readInt() != VERSION_TAG) {
                throw new APIUsageException(this.getClass().getName() + " incompatible class version used between client and service");
            }

            // A zero or negative count reads no records, leaving the list empty.
            messageCount  = in.readInt();      // read number of downloaded ERS messages
            if(messageCount != 0)
            {
                for (int i = 0; i < messageCount; i++) {
                    OneDownloadedMessageStatus cMsg = new OneDownloadedMessageStatus();
                    // read the message data
                    cMsg.completionTime = in.readLong();
                    cMsg.msgUuid = in.readParcelable(SvcParcelableUUID.class.getClassLoader());
                    cMsg.messageLength = (short) in.readInt();
                    cMsg.ackToBeDone = in.readInt();
                    cMsg.ackDone = in.readInt();
                    cMsg.readStatus = in.readInt();
                    // Must stay the last field of each record to match the write order.
                    cMsg.messageType = in.readParcelable(MtMessageType.class.getClassLoader());
                    this.messages.add(cMsg);
                }
            }
    }

    public ERSMessagesDownloadInfo() {
        super();
        this.messageCount = 0;
        this.messages = new Vector<OneDownloadedMessageStatus>();
    }

    private ERSMessagesDownloadInfo(Parcel inParcel)
    {
        super();
        this.readFromParcel(inParcel);
    }
}
