/*
 * Holds device status values read from one comma-separated line at construction; the getters only
 * return what parse stored.
 */
package fr.mellaren.thorium.message;

import fr.mellaren.thorium.protocol.MessageStatus;

/**
 * Parsed from a comma-separated line; fields 1 to 5 are read, field 4 is hexadecimal.
 */

public class DeviceStatus implements MessageStatus {
    protected int version;
    protected int mode;
    protected int level;
    protected int frequency;
    protected int power;

    public DeviceStatus(final String str) {
        parse(str);
    }

    @Override
    public int getVersion() {
        return version;
    }
    @Override
    public int getMode() {
        return mode;
    }
    @Override
    public int getLevel() {
        return level;
    }
    @Override
    public int getFrequency() {
        return frequency;
    }
    @Override
    public int getPower() {
        return power;
    }
    /**
     * Field 0 is never read. A line with fewer than six fields throws
     * ArrayIndexOutOfBoundsException and a non-numeric field throws NumberFormatException, both
     * out of the constructor. Example: "S,2,1,5,1F,9" gives frequency 31 and power 9.
     */
    private void parse(final String msg) {
        String[] parsed = msg.split(",");
        if (parsed != null) {
            version = Integer.parseInt(parsed[1]);
            mode = Integer.parseInt(parsed[2]);
            level = Integer.parseInt(parsed[3]);
            frequency = Integer.parseInt(parsed[4], 16);
            power = Integer.parseInt(parsed[5]);

        } // if
    } // parse
} // DeviceStatus
