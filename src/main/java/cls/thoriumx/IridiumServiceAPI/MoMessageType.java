package cls.thoriumx.IridiumServiceAPI;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Kind of a mobile-originated (outgoing) user message.
 */
public enum MoMessageType implements Parcelable {
    MO_EMAIL_MESSAGE_TYPE,
    MO_EFORM_MESSAGE_TYPE,
    MO_FFORM_MESSAGE_TYPE;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // the constant name is written so that valueOf can read it back
        dest.writeString(name());
    }

    public static final Creator<MoMessageType> CREATOR = new Creator<MoMessageType>() {
        @Override
        public MoMessageType createFromParcel(Parcel in) {
            return valueOf(in.readString());
        }

        @Override
        public MoMessageType[] newArray(int size) {
            return new MoMessageType[size];
        }
    };
}
