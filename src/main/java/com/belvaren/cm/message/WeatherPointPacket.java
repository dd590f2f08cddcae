/*
 * Reads and builds weather point packets. Parsing passes true to FreeFormMessage, skips 6 bytes
 * and reads, big-endian, a short message id, a short count, a priority byte and a compressed byte
 * (1 reads as true), then keeps the rest as payload; refId and ackRequested keep their defaults.
 * Building writes the id as a short, count plus one, priority and a compressed byte of 2 or 0,
 * then the payload.
 */
package com.belvaren.cm.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WeatherPointPacket extends FreeFormMessage {

    protected short refId;
    protected short msgId;
    protected boolean ackRequested;
    protected boolean compressed;
    protected short priority;
    protected short count;
    protected byte[] payload;

    public WeatherPointPacket(byte[] data) {
        super(data, true);

        ByteBuffer buffer = ByteBuffer.wrap(data, 6, data.length-6);
        buffer.order(ByteOrder.BIG_ENDIAN);

        this.msgId = buffer.getShort();
        this.count = buffer.getShort();
        // the count on the wire is one higher than the stored count
        this.count--;
        // The byte is sign-extended, so 0xFF gives priority -1.
        this.priority = (short)buffer.get();
        this.compressed = buffer.get() == 1;

        payload = new byte[buffer.remaining()];
        buffer.get(payload);

    }

    public WeatherPointPacket(int senderId, short systemId, short refId, boolean ackRequested, boolean compressed, short priority, short count, byte[] payload) {
        super(1);

        this.ackRequested = ackRequested;
        this.msgId = (short)(refId % 65536);
        this.buffer.putShort(this.msgId);
        this.refId = refId;
        // Count 3 is kept as 4, so getCount on a built packet returns 4; the value is written as a
        // single byte.
        this.count = (short)(count + 1);
        this.buffer.put((byte) this.count);
        this.priority = priority;
        this.buffer.put((byte)priority);
        this.compressed = compressed;
        this.buffer.put((byte)(compressed ? 2 : 0));

        this.payload = payload;
        this.buffer.put(payload);
    }

    public short getRefId() {
        return refId;
    }
    public short getMsgId() {
        return msgId;
    }
    public boolean getAckRequested() {
        return ackRequested;
    }
    public boolean getCompressed() {
        return compressed;
    }
    public short getPriority() {
        return priority;
    }
    public short getCount() {
        return count;
    }
    public byte[] getPayload() {
        return payload;
    }

}
