/*
 * Parses an admin response: after an 8-byte header it reads, little-endian, an int request id, a
 * short of flags, one status byte and a text string.
 */
package com.belvaren.cm.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AdminResponsePacket extends FreeFormMessage {

    protected int requestId;
    protected short flags;
    protected byte status;
    protected String text;

    public AdminResponsePacket(byte[] data) {
        super(data);

        // Arrays shorter than 8 bytes make wrap throw IndexOutOfBoundsException; too few bytes for
        // a field throw BufferUnderflowException.
        ByteBuffer buffer = ByteBuffer.wrap(data, 8, data.length-8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        this.requestId = buffer.getInt();
        this.flags = buffer.getShort();
        this.status = buffer.get();
        this.text = readCString(buffer);
    }

    public int getRequestId() {
        return requestId;
    }
    public short getFlags() {
        return flags;
    }
    public byte getStatus() {
        return status;
    }
    public String getText() {
        return text;
    }
}
