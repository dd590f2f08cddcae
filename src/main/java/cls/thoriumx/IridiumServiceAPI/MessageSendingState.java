package cls.thoriumx.IridiumServiceAPI;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Outcome of the transmission of one queued outgoing (MO) message.
 */
public enum MessageSendingState implements Parcelable {
    MSG_SENDING_STATUS_SENT_OK,
    MSG_SENDING_STATUS_FAILED,
    MSG_SENDING_STATUS_TIMEDOUT,
    MSG_SENDING_STATUS_INVALID;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // the constant name is written so that valueOf can read it back
        dest.writeString(name());
    }

    public static final Creator<MessageSendingState> CREATOR = new Creator<MessageSendingState>() {
        @Override
        public MessageSendingState createFromParcel(Parcel in) {
            return valueOf(in.readString());
        }

        @Override
        public MessageSendingState[] newArray(int size) {
            return new MessageSendingState[size];
        }
    };
}
