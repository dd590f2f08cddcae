/*
 * Reads or builds a short status packet holding an int sender id and a short sequence, after an
 * 8-byte header when parsing and after type byte 6 when building.
 */
package com.belvaren.cm.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IdStatusPacket extends FreeFormMessage {

    protected int senderId;
    protected short sequence;

    public IdStatusPacket(byte[] data) {
        super(data);

        ByteBuffer buffer = ByteBuffer.wrap(data, 8, data.length-8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        this.senderId = buffer.getInt();
        this.sequence = buffer.getShort();
        // Bit 15 is dropped when reading, so 0x8005 reads as 5, while the builder writes the
        // sequence as given.
        this.sequence = (short)(this.sequence & 0x7fff);
    }

    public IdStatusPacket(int senderId, short sequence) {
        super((byte) 6);
        this.senderId = senderId;
        this.buffer.putInt(senderId);
        this.sequence = sequence;
        this.buffer.putShort(sequence);
    }

    public int getSenderId() {
        return senderId;
    }
    public short getSequence() {
        return sequence;
    }

}
