/*
 * Wraps an immutable UUID and parcels it as two longs, most significant bits first, so each id
 * takes 16 bytes of payload and round-trips exactly. Client ids and message ids use the same
 * encoding.
 */
package cls.thoriumx.IridiumServiceAPI;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

/**
 * A UUID that crosses the service boundary: client ids and message ids. A new instance holds a
 * fresh random UUID.
 */
public class SvcParcelableUUID implements Parcelable {

    public static final Creator<SvcParcelableUUID> CREATOR = new Creator<SvcParcelableUUID>() {
        @Override
        public SvcParcelableUUID createFromParcel(Parcel in) {
            // Java evaluates the two readLong calls left to right, so the first yields the most
            // significant bits, matching the order in writeToParcel.
            return new SvcParcelableUUID(new UUID(in.readLong(), in.readLong()));
        }

        @Override
        public SvcParcelableUUID[] newArray(int size) {
            return new SvcParcelableUUID[size];
        }
    };

    private final UUID uuid;

    public SvcParcelableUUID() {
        this(UUID.randomUUID());
    }

    public SvcParcelableUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    @Override
    public String toString() {
        return uuid.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(uuid.getMostSignificantBits());
        dest.writeLong(uuid.getLeastSignificantBits());
    }
}
