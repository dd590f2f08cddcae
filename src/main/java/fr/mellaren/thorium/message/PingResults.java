/*
 * Extends a ping report with hex-encoded status values read from fields 13 to 26 of the same
 * comma-separated text, shifted down by one on LEO, and renders them as a readable summary. The
 * parent constructor first parses the common fields, then this class's private parseData reads the
 * extra ones. Both parsers run because private methods are not overridden. The modemType set by
 * the parent must already be in place when this parse runs.
 */
package fr.mellaren.thorium.message;

import fr.mellaren.thorium.protocol.Constellation;
import fr.mellaren.thorium.protocol.PingStats;

public class PingResults extends PingReport implements PingStats {
    private int batteryHours;
    private int referenceZone;
    private int gpsStatus;
    private int iridiumStatus;
    private int signalQuality;
    private int auxValue;
    private int batteryVoltage;
    private int minExternalPower;
    private int maxExternalPower;
    private int powerOffCount;
    /**
     * Three status values stored as parsed, with no interpretation here.
     */
    private int rawStatusA;
    private int rawStatusB;
    private int rawStatusC;

    public PingResults(String data, Constellation constellation) {
        super(data, constellation);
        this.parseData(data);
    }

    @Override
    public int getBatteryHours() {
        return this.batteryHours;
    }

    @Override
    public int getReferenceZone() {
        return this.referenceZone;
    }

    @Override
    public int getGpsStatus() {
        return this.gpsStatus;
    }

    @Override
    public int getIridiumStatus() {
        return this.iridiumStatus;
    }

    @Override
    public int getSignalQuality() {
        return this.signalQuality;
    }

    @Override
    public int getAuxValue() {
        return this.auxValue;
    }

    @Override
    public int getBatteryVoltage() {
        return this.batteryVoltage;
    }

    @Override
    public int getMinExternalPower() {
        return this.minExternalPower;
    }

    @Override
    public int getMaxExternalPower() {
        return this.maxExternalPower;
    }

    @Override
    public int getPowerOffCount() {
        return this.powerOffCount;
    }

    @Override
    public int getRawStatusA() {
        return this.rawStatusA;
    }

    @Override
    public int getRawStatusB() {
        return this.rawStatusB;
    }

    @Override
    public int getRawStatusC() {
        return this.rawStatusC;
    }

    /**
     * Values are parsed as hex; any non-hex field throws NumberFormatException, which escapes the
     * constructor.
     */
    private void parseData(String data) {
        String[] fields = data.split(",");
        if (fields != null) {
            // LEO frames carry one field less
            int offset = this.modemType == Constellation.LEO ? -1 : 0;
            // Needs every index up to 26 + offset, so 27 fields, or 26 on LEO; shorter input
            // leaves all these values at zero.
            if (offset + 26 < fields.length) {
                this.batteryHours = Integer.parseInt(fields[13 + offset], 16);
                this.referenceZone = Integer.parseInt(fields[13 + offset + 1], 16);
                this.gpsStatus = Integer.parseInt(fields[13 + offset + 2], 16);
                // satelliteCount is an inherited field, filled here from the fourth status field.
                this.satelliteCount = Integer.parseInt(fields[13 + offset + 3], 16);
                this.iridiumStatus = Integer.parseInt(fields[13 + offset + 4], 16);
                this.signalQuality = Integer.parseInt(fields[13 + offset + 5], 16);
                this.auxValue = Integer.parseInt(fields[13 + offset + 6], 16);
                this.batteryVoltage = Integer.parseInt(fields[13 + offset + 7], 16);
                this.minExternalPower = Integer.parseInt(fields[13 + offset + 8], 16);
                this.maxExternalPower = Integer.parseInt(fields[13 + offset + 9], 16);
                this.powerOffCount = Integer.parseInt(fields[13 + offset + 10], 16);
                this.rawStatusA = Integer.parseInt(fields[13 + offset + 11], 16);
                this.rawStatusB = Integer.parseInt(fields[13 + offset + 12], 16);
                this.rawStatusC = Integer.parseInt(fields[13 + offset + 13], 16);
            }
        }
    }

    /**
     * Prints only the external power, battery, zone, GPS and Iridium values; satellite count, aux
     * value and the raw statuses are left out. Values are printed as raw integers.
     */
    @Override
    public String toString() {

        String response = "Ping Results\n\n";

        response += "\tExternal Power\n";
        response += String.format("\t\tMin External Power: %d (volts)\n", this.getMinExternalPower());
        response += String.format("\t\tMax External Power: %d (volts)\n", this.getMaxExternalPower());
        response += String.format("\t\tPower Off: %d in the last hour\n", this.getPowerOffCount());

        response += String.format("\tBattery\n");
        response += String.format("\t\tOn Battery: %d hours\n", this.getBatteryHours());
        response += String.format("\t\tBattery Voltage: %d (volts)\n", this.getBatteryVoltage());

        // Zone 0 means out of zone; any other value is printed as a number.
        if (this.getReferenceZone() == 0) {
            response += "\tReference Zone: Out of Zone\n";
        } else {
            response += String.format("\tReference Zone: %d\n", this.getReferenceZone());
        }

        response += "\tGPS Status: ";
        // Codes other than 0 to 3 leave the label followed by nothing.
        switch (this.getGpsStatus()) {
            case 0:
                response += "Location OK";
                break;
            case 1:
                response += "No communication with GPS";
                break;
            case 2:
                response += "No location available";
                break;
            case 3:
                response += "High HDOP reported";
                break;
            default:
                break;
        }
        response += "\n";

        response += "\tIridium Status: ";
        // Signal quality is shown only when the Iridium status is non-zero.
        if (this.getIridiumStatus() == 0) {
            response += "Network not available";
        } else {
            response += String.format("Signal Quality %d", this.getSignalQuality());
        }
        response += "\n";

        return response;
    }
}
