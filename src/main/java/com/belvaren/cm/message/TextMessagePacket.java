/*
 * Reads and builds text-bearing packets whose fields are, in order, an int group id, a short kind,
 * a short channel whose bit 15 carries a flag, short sequence and count, an int timestamp,
 * zero-terminated ASCII text and trailing data bytes. Parsing starts after an 8-byte header in
 * little-endian order; building starts from type byte 4 given to FreeFormMessage. The getters
 * expose the fields under transfer-style names, such as getFileName for the text and getByteCount
 * for the timestamp.
 */
package com.belvaren.cm.message;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TextMessagePacket extends FreeFormMessage {

    protected short reserved;

    protected int groupId;

    protected short kind;
    protected short channel;
    protected boolean flagged;

    protected short sequence;
    protected short count;
    protected int timestamp3;
    protected String text;
    protected byte[] data;

    public TextMessagePacket(byte[] packetData) {
        super(packetData);

        ByteBuffer buffer = ByteBuffer.wrap(packetData, 8, packetData.length-8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        this.groupId = buffer.getInt();
        this.kind = buffer.getShort();
        short channel = buffer.getShort();
        this.channel = (short)(channel & 0x7fff);
        // Wire value 0x8007 gives channel 7 with flagged true.
        if ((channel & 0x8000) != 0) {
            this.flagged = true;
        }
        this.sequence = buffer.getShort();
        this.count = buffer.getShort();
        this.timestamp3 = buffer.getInt();

        this.text = readCString(buffer);

        // Data is whatever follows the end of the text.
        this.data = new byte[buffer.remaining()];
        buffer.get(this.data);
    }

    public TextMessagePacket(int groupId, short kind, short channel, boolean flagged, short sequence, short count, int timestamp, String text, byte[] data) {
        super((byte)4);

        this.groupId = groupId;
        this.buffer.putInt(this.groupId);
        this.kind = kind;
        this.buffer.putShort(this.kind);
        // The stored channel keeps bit 15 clear, so channel 7 flagged goes out as 0x8007 while
        // getTransferId returns 7.
        this.channel = channel;
        this.flagged = flagged;
        // bit 15 of the channel field carries the flag
        channel = flagged ? (short) (channel | 0x8000) : channel;
        this.buffer.putShort(channel);
        this.sequence = sequence;
        this.buffer.putShort(sequence);
        this.count = count;
        this.buffer.putShort(count);
        this.timestamp3 = timestamp;
        this.buffer.putInt(timestamp);
        this.text = text;

        try {
            // Characters outside ASCII become '?', and a null text throws NullPointerException,
            // which is not caught here.
            this.buffer.put(text.getBytes("ASCII"));
        } catch(UnsupportedEncodingException e) {}

        // The zero byte closes the text so the data can follow without a length field.
        this.buffer.put((byte) 0);
        this.data = data;
        this.buffer.put(this.data);
    }

    public int getMessageId() {
        return groupId;
    }
    public short getKind() {
        return kind;
    }
    public short getTransferId() {
        return channel;
    }
    public boolean isAckRequested() {
        return flagged;
    }
    public short getPacketCount() {
        return sequence;
    }
    public short getPacketSize() {
        return count;
    }
    public int getByteCount() {
        return timestamp3;
    }
    public String getFileName() {
        return text;
    }
    public byte[] getData() {
        return data;
    }
}
