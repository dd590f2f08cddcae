/*
 * Reads and builds a data block packet: an int message id, a short type whose bit 15 marks urgent
 * data, a short size and then the raw data bytes. Parsing starts after an 8-byte header and uses
 * little-endian order; the builder writes the same fields after passing type byte 5 to
 * FreeFormMessage.
 */
package com.belvaren.cm.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataBlockPacket extends FreeFormMessage {

    protected short size;
    protected byte[] data;

    protected int messageId;
    protected short type;
    protected boolean urgent;

    public DataBlockPacket(byte[] data) {
        super(data);

        ByteBuffer buffer = ByteBuffer.wrap(data, 8, data.length-8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        this.messageId = buffer.getInt();
        short type = buffer.getShort();
        // Wire value 0x8003 splits into type 3 with urgent set; without bit 15, urgent keeps its
        // default false.
        this.type = (short)(type & 0x7fff);
        if ((type & 0x8000) != 0) {
            this.urgent = true;
        }
        this.size = buffer.getShort();

        // Data takes every byte after the 16-byte prefix (8 + 4 + 2 + 2); the size field does not
        // limit it.
        this.data = new byte[buffer.remaining()];
        buffer.get(this.data);
    }

    public DataBlockPacket(int messageId, short reserved, short type, boolean urgent, short size, byte[] data) {
        super((byte)5);

        this.messageId = messageId;
        this.buffer.putInt(messageId);
        // The stored type keeps bit 15 clear, so type 3 sent urgent goes out as 0x8003 while
        // getTransferId returns 3.
        this.type = type;
        this.urgent = urgent;
        // bit 15 of the type field marks urgent data
        type = urgent ? (short) (type | 0x8000) : type;
        this.buffer.putShort(type);
        this.size = size;
        this.buffer.putShort(size);
        this.data = data;
        this.buffer.put(data);
    }

    public int getMessageId() {
        return messageId;
    }
    public short getTransferId() {
        return type;
    }
    public boolean isAckRequested() {
        return urgent;
    }
    public short getSequenceNumber() {
        return size;
    }
    public byte[] getData() {
        return data;
    }

}
