/*
 * Parses a config packet: after an 8-byte header it reads, little-endian, an int code, a short
 * version, an enabled byte and then two strings, name before description.
 */
package com.belvaren.cm.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ConfigStringPacket extends FreeFormMessage {

    protected int code;
    protected short version;
    protected boolean enabled = false;
    protected String name;
    protected String description;

    public ConfigStringPacket(byte[] data) {
        super(data);

        ByteBuffer buffer = ByteBuffer.wrap(data, 8, data.length-8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        this.code = buffer.getInt();
        this.version = buffer.getShort();
        // Only the byte value 1 counts as enabled; 0, 2 or any other value gives false.
        this.enabled = buffer.get() == 1;
        this.name = readCString(buffer);
        this.description = readCString(buffer);
    }

    public int getCode() {
        return code;
    }
    public short getVersion() {
        return version;
    }
    public boolean getEnabled() {
        return enabled;
    }
    public String getName() {
        return name;
    }
    public String getDescription() {
        return description;
    }
}
