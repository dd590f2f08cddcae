/*
 * Carries one byte array through a Parcel. The Stub writes a filled instance into its reply, and
 * the Proxy calls readFromParcel to refill the caller's existing instance. CREATOR builds a new
 * instance the same way.
 */
package cls.thoriumx.IridiumServiceAPI;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Byte buffer the service fills with the content of one downloaded message or alert.
 */
public class ParcelableByteBuffer implements Parcelable {

    public static final Creator<ParcelableByteBuffer> CREATOR = new Creator<ParcelableByteBuffer>() {
        @Override
        public ParcelableByteBuffer createFromParcel(Parcel in) {
            ParcelableByteBuffer buffer = new ParcelableByteBuffer();
            buffer.readFromParcel(in);
            return buffer;
        }

        @Override
        public ParcelableByteBuffer[] newArray(int size) {
            return new ParcelableByteBuffer[size];
        }
    };

    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeByteArray keeps a null buffer null
        dest.writeByteArray(data);
    }

    /**
     * Replaces any earlier array rather than copying into it, so a reference taken from getData
     * before the call keeps the old contents.
     */
    public void readFromParcel(Parcel in) {
        data = in.createByteArray();
    }
}
