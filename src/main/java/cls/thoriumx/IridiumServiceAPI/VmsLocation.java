/*
 * Holds one immutable position fix and parcels its seven fields in a fixed order: latitude,
 * longitude, time as epoch milliseconds, status, altitude, satellite count and speed. The Vms
 * getters map onto these fields under other names. CREATOR rebuilds an instance by reading back in
 * the same order.
 */
package cls.thoriumx.IridiumServiceAPI;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A position fix sent by the service with its GPS fix broadcast (extra "locationDataKey").
 */
public class VmsLocation implements Vms, Parcelable {

    public static final Creator<VmsLocation> CREATOR = new Creator<VmsLocation>() {
        @Override
        public VmsLocation createFromParcel(Parcel in) {
            // Arguments are read left to right, in the order writeToParcel writes them. The three
            // ints are positional, so swapping two of the writes would silently exchange, for
            // example, altitude and satellites.
            return new VmsLocation(in.readString(), in.readString(), new Date(in.readLong()),
                    in.readInt(), in.readInt(), in.readInt(), in.readFloat());
        }

        @Override
        public VmsLocation[] newArray(int size) {
            return new VmsLocation[size];
        }
    };

    private final String latitude;
    private final String longitude;
    private final Date time;
    private final int status;
    private final int altitude;
    private final int satellites;
    private final float speed;

    public VmsLocation(String latitude, String longitude, Date time, int status, int altitude,
                       int satellites, float speed) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
        this.status = status;
        this.altitude = altitude;
        this.satellites = satellites;
        this.speed = speed;
    }

    @Override
    public String getPayload() {
        return latitude;
    }

    @Override
    public String getSourceAddress() {
        return longitude;
    }

    @Override
    public Date getReceivedTime() {
        return time;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public int getSize() {
        return altitude;
    }

    @Override
    public int getCount() {
        return satellites;
    }

    @Override
    public float getPriority() {
        return speed;
    }

    @Override
    public String toString() {
        // Longitude comes first, the reverse of the parcel and constructor order; for latitude
        // "48.85" and longitude "2.35" this gives "2.35,48.85".
        return longitude + "," + latitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(latitude);
        dest.writeString(longitude);
        // The time must be non-null, because getTime is called on it. Only the millisecond value
        // travels, so the reader gets a new Date rather than the writer's object.
        dest.writeLong(time.getTime());
        dest.writeInt(status);
        dest.writeInt(altitude);
        dest.writeInt(satellites);
        dest.writeFloat(speed);
    }
}
