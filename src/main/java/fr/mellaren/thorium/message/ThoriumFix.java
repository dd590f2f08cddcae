/*
 * Parses one comma-separated fix line into coordinate strings, a timestamp, speed, altitude,
 * satellite count and a status byte, then exposes them through the Vms getters under different
 * names: the payload is the longitude, the source address is the latitude, the size is the
 * altitude, the count is the satellites and the priority is the speed. All parsing happens once,
 * inside the constructors. The device type must be set before parsing because parseData reads it
 * to choose the coordinate format and the year base.
 */
package fr.mellaren.thorium.message;

import cls.thoriumx.IridiumServiceAPI.Vms;
import com.obvavik.utils.Logger;
import fr.mellaren.thorium.protocol.Constellation;

import java.util.Date;

public class ThoriumFix implements Vms {

    private final static String logTag = ThoriumFix.class.getCanonicalName();
    protected Date timestamp;
    /*
     * Longitude in hemisphere
     */
    protected String longitude;
    /*
     * Latitude in hemisphere
     */
    protected String latitude;
    protected float speed = 0;
    protected int altitude = 0;
    protected int satelliteCount = 0;
    /*
     * Status flag
     */
    private int flags = 0;
    /**
     * Stays null with the one-argument constructor, and null differs from both TRITON and TST, so
     * that line gets decimal points inserted and the year base of 2010.
     */
    private Constellation deviceType;

    public ThoriumFix() {
        super();
        
        longitude = "000.0000";
        latitude = "00.0000";
    }

    public ThoriumFix(String sthorium) {
        super();
        parseData(sthorium);
    }

    public ThoriumFix(String sthorium, Constellation deviceType) {
        super();
        // Assigned before parseData runs because parseData reads it.
        this.deviceType = deviceType;
        parseData(sthorium);
    }

    private void parseData(String sthorium) {

        String[] data = sthorium.split(",");
        
	Logger.debug(logTag, "parseThorium data" + sthorium);
        // This rejects lines with fewer than eight fields. Indices up to 7 are read, so the
        // line needs eight fields. On rejection the coordinates stay null and the numbers stay 0.
        if (data != null && data.length > 7) {

            // The hemisphere letter becomes a sign. "N485212" becomes "+485212", and below it
            // becomes "+48.5212". Latitude needs at least 7 characters and longitude 8, or
            // substring throws.
            latitude = data[2].replace('N', '+').replace('S', '-');
            longitude = data[3].replace('E', '+').replace('W', '-');
            if (deviceType != Constellation.TRITON) {
                // Put the decimal point manually for non-TRITON devices
                latitude = latitude.substring(0, 3) + "." + latitude.substring(3, 7);
                longitude = longitude.substring(0, 4) + "." + longitude.substring(4, 8);
            }
            
            timestamp = new Date();
            // The day is pinned to 1 before the month changes, so a current day of 31 cannot roll
            // a 30-day month into the next one.
            timestamp.setDate(1);
            // Date years count from 1900, and field 1 packs year, month, day, hour, minute and
            // seconds into 9 hex characters. A year digit "A" gives 110 + 10 = 120, which is 2020,
            // or 2017 for TST.
            timestamp.setYear((deviceType == Constellation.TST ? 107 : 110) + Integer.parseInt(data[1].substring(0, 1), 16));
            timestamp
                    .setMonth(Integer.parseInt(data[1].substring(1, 2), 16) - 1);
            timestamp.setDate(Integer.parseInt(data[1].substring(2, 4), 16));
            timestamp.setHours(Integer.parseInt(data[1].substring(4, 6), 16));
            timestamp.setMinutes(Integer.parseInt(data[1].substring(6, 8), 16));
            // Seconds come in 5-second steps, so digit "3" gives 15. Milliseconds keep the value
            // from new Date().
            timestamp
                    .setSeconds(Integer.parseInt(data[1].substring(8, 9), 16) * 5);

            // Speed is sent in half units: "1A" = 26 → 13.0.
            speed = Integer.parseInt(data[4], 16) * 0.5f;
            altitude = Integer.parseInt(data[5], 16);
            satelliteCount = Integer.parseInt(data[6], 16);
            // Only the first two hex characters of field 7 are kept, so the flags range from 0 to
            // 255.
            flags = Integer.parseInt(data[7].substring(0, 2), 16);
        }
    }

    @Override
    public final String getPayload() {
        return longitude;
    }

    @Override
    public final String getSourceAddress() {
        return latitude;
    }

    @Override
    public String toString() {
        // Either part prints as "null" when the line was rejected by parseData.
        return latitude + "," + longitude;
    }

    @Override
    public Date getReceivedTime() {
        return timestamp;
    }

    @Override
    public int getStatus() {
        return flags;
    }

    @Override
    public int getSize() {
        return altitude;
    }

    @Override
    public int getCount() {
        return satelliteCount;
    }

    @Override
    public float getPriority() {
        return speed;
    }
}
