package cls.thoriumx.IridiumServiceAPI;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Kind of a mobile-terminated (downloaded) user message.
 */
public enum MtMessageType implements Parcelable {
    MT_EMAIL_MESSAGE_TYPE,
    MT_EFORM_MESSAGE_TYPE,
    MT_FFORM_MESSAGE_TYPE;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // the constant name is written so that valueOf can read it back
        dest.writeString(name());
    }

    public static final Creator<MtMessageType> CREATOR = new Creator<MtMessageType>() {
        @Override
        public MtMessageType createFromParcel(Parcel in) {
            return valueOf(in.readString());
        }

        @Override
        public MtMessageType[] newArray(int size) {
            return new MtMessageType[size];
        }
    };
}
