/*
 * Parses a comma-separated ping report of hex fields into a timestamp, position, speed, altitude,
 * device id and flags. The first constructor stores the constellation before parsing, because
 * parseData uses it to pick the year base, the seconds scale and whether a device-id field is
 * present. The second constructor sets the values directly without parsing.
 */
package fr.mellaren.thorium.message;

import fr.mellaren.thorium.protocol.Constellation;
import fr.mellaren.thorium.protocol.Telemetry;

import java.util.Date;

public class PingReport extends ThoriumFix implements Telemetry {

    protected String deviceId;
    protected int flags;
    protected Constellation modemType;

    public PingReport(String payload, Constellation modem) {
        this.modemType = modem;
        this.parseData(payload);
    }
    public PingReport(Date timestamp, String lat, String lon, int alt, float speed, int flags,
                      Constellation modem) {
        super();
        this.timestamp = timestamp;
        this.latitude = lat;
        this.longitude = lon;
        this.altitude = alt;
        this.speed = speed;
        this.flags = flags;
        this.modemType = modem;
    }

    @Override
    public String getDeviceId() {
        return this.deviceId;
    }

    @Override
    public int getFlags() {
        return this.flags;
    }

    private void parseData(String data){
        String[] fields = data.split(",");
        if(fields != null) {
            boolean isLeoConstellation = this.modemType == Constellation.LEO;

            // Fields 1 to 10 are hex; a non-hex value throws NumberFormatException out of the
            // constructor.
            if(10 < fields.length) {
                timestamp = new Date();
                // The year is counted from 1900. The field is added to 110 for LEO and to 107
                // otherwise, so a non-LEO field value of 3 gives 110.
                timestamp.setYear ((isLeoConstellation ? 110 : 107) + Integer.parseInt(fields[1], 16));
                // Setting day 1 first keeps setMonth from rolling over, e.g. when the 31st is
                // moved into a 30-day month.
                timestamp.setDate (1);
                timestamp.setMonth (Integer.parseInt(fields[2], 16) - 1); /*  0-11  */
                timestamp.setDate (Integer.parseInt(fields[3], 16)); /*  1-31  */
                timestamp.setHours (Integer.parseInt(fields[4], 16)); /*  0-23  */
                timestamp.setMinutes (Integer.parseInt(fields[5], 16));
                timestamp.setSeconds ((isLeoConstellation ? 1 : 5) * Integer.parseInt(fields[6], 16)); // non-LEO counts in 5-second steps

                // Latitude and longitude are stored as decimal strings of the raw hex integers;
                // e.g. "1F" becomes "31".
                this.latitude = "" + Integer.parseInt(fields[7], 16);
                this.longitude = "" + Integer.parseInt(fields[8], 16);
                // Counts in half units: hex 14 is 20, which gives 10.0.
                this.speed = Integer.parseInt(fields[9], 16) * (float)0.5;
                this.altitude = Integer.parseInt(fields[10], 16);
            }

            // LEO has no device-id field, so its flags sit at index 11 instead of 12 and the check
            // needs 12 fields instead of 13.
            int offset = isLeoConstellation ? -1 : 0;
            if (offset + 12 < fields.length) {
                if (!isLeoConstellation) {
                    this.deviceId = "" + Integer.parseInt(fields[11], 16);
                }
                this.flags = Integer.parseInt(fields[offset + 12], 16);
            }
        }
    }
}
