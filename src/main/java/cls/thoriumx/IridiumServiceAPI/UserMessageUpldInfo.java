/*
 * Carries the client's outgoing message statuses across a Parcel between the Iridium service and
 * its client. The service fills it with addMessage; writeToParcel flattens it as a version tag, a
 * count, then id, state and description for each message. CREATOR and readFromParcel rebuild it in
 * that same order on the other side. A tag that doesn't match stops the read with
 * APIUsageException before any field is read.
 */
package cls.thoriumx.IridiumServiceAPI;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Vector;

/**
 * Parcelable list of the client's queued outgoing (MO) messages with their sending state, in the
 * same layout style as ERSMessagesDownloadInfo.
 */
public class UserMessageUpldInfo implements Parcelable {

    /**
     * Builds an empty instance and lets readFromParcel fill it from the parcel.
     */
    public static final Creator<UserMessageUpldInfo> CREATOR = new Creator<UserMessageUpldInfo>() {
        @Override
        public UserMessageUpldInfo createFromParcel(Parcel in) {
            UserMessageUpldInfo info = new UserMessageUpldInfo();
            info.readFromParcel(in);
            return info;
        }

        @Override
        public UserMessageUpldInfo[] newArray(int size) {
            return new UserMessageUpldInfo[size];
        }
    };

    public static class OneMessageToSendStatus {
        public SvcParcelableUUID   id;
        /** null while the message waits to be sent */
        public MessageSendingState state;
        public String              description;
    }

    private final static int VERSION_TAG = 0x5A1D; // tag used to verify proper parcel initialization

    /**
     * getMessages hands out this list itself, so a caller's change to it alters what writeToParcel
     * later writes.
     */
    private List<OneMessageToSendStatus> messages = new Vector<OneMessageToSendStatus>();

    public int getMessageCount() {
        return messages.size();
    }

    public void addMessage(OneMessageToSendStatus oneMessage) {
        this.messages.add(oneMessage);
    }

    public List<OneMessageToSendStatus> getMessages() {
        return this.messages;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Write order must match readFromParcel: tag, count, then per message id, state, description.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(VERSION_TAG);
        dest.writeInt(messages.size());
        for (OneMessageToSendStatus cMsg : messages) {
            dest.writeParcelable(cMsg.id, flags);
            // A null state, for a message still waiting, goes in as a null entry and
            // readParcelable gives back null.
            dest.writeParcelable(cMsg.state, flags);
            dest.writeString(cMsg.description);
        }
    }

    public void readFromParcel(Parcel in) {
        // The list is replaced before reading, so an instance filled twice keeps no entries from
        // the first read.
        this.messages = new Vector<OneMessageToSendStatus>();
        if (in.readInt() != VERSION_TAG) {
            throw new APIUsageException(this.getClass().getName() + " incompatible class version used between client and service");
        }
        // A count of 0 leaves the list empty; a count of 2 reads two id, state, description
        // triples.
        int messageCount = in.readInt();
        for (int i = 0; i < messageCount; i++) {
            OneMessageToSendStatus cMsg = new OneMessageToSendStatus();
            cMsg.id = in.readParcelable(SvcParcelableUUID.class.getClassLoader());
            cMsg.state = in.readParcelable(MessageSendingState.class.getClassLoader());
            cMsg.description = in.readString();
            this.messages.add(cMsg);
        }
    }
}
