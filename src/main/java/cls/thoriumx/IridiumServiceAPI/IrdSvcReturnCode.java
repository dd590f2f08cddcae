package cls.thoriumx.IridiumServiceAPI;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of every call to the Iridium service. Parcelable, so it can travel in a Bundle.
 */
public enum IrdSvcReturnCode implements Parcelable {
    IRID_SVC_RET_OK,
    IRID_SVC_RET_MAILBOX_CHECK_ALREADY_PENDING,
    IRID_SVC_RET_MAILBOX_CHECK_REQUEST_PERIOD_TOO_SHORT,
    /** the client is not registered, or no message has the given id */
    IRID_SVC_RET_INVALID_PARAMETER;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // the constant name is written so that valueOf can read it back
        dest.writeString(name());
    }

    public static final Creator<IrdSvcReturnCode> CREATOR = new Creator<IrdSvcReturnCode>() {
        @Override
        public IrdSvcReturnCode createFromParcel(Parcel in) {
            return valueOf(in.readString());
        }

        @Override
        public IrdSvcReturnCode[] newArray(int size) {
            return new IrdSvcReturnCode[size];
        }
    };
}
