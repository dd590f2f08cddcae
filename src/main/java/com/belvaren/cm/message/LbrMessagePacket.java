/*
 * Reads and builds LBR message packets, whose two constructors use different layouts. Parsing
 * skips an 8-byte header and reads, big-endian, an int session id, a short type, a short flags
 * field with bit 15 as the urgent bit, short level and retries, an int timestamp and the remaining
 * body. Building writes a type, level and acknowledged byte, the XNE prefix and terminator byte
 * 31, a length-prefixed label made from the timestamp and session id, then the body.
 */
package com.belvaren.cm.message;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class LbrMessagePacket extends FreeFormMessage {

    protected int sessionId;
    protected short type;
    protected short flags;
    protected boolean urgent;
    protected short level;
    protected short retries;
    protected int timestamp2;
    protected boolean acknowledged;
    protected byte[] body;

    public LbrMessagePacket(byte[] data) {
        super(data);
        // PREFIX and TERMINATOR are final instance fields, so each constructor assigns them, and
        // the builder needs them before writing.
        PREFIX = "XNE";
        TERMINATOR = 31;

        ByteBuffer buffer = ByteBuffer.wrap(data, 8, data.length-8);
        buffer.order(ByteOrder.BIG_ENDIAN);

        this.sessionId = buffer.getInt();
        this.type = buffer.getShort();
        short flags = buffer.getShort();
        this.flags = (short) (flags & 0x7fff);
        if ((flags & 0x8000) != 0) {
            this.urgent = true;
        }
        this.level = buffer.getShort();
        this.retries = buffer.getShort();
        this.timestamp2 = buffer.getInt();

        // The body is every byte after the 24-byte prefix (8 + 4 + 2 + 2 + 2 + 2 + 4).
        this.body = new byte[buffer.remaining()];
        buffer.get(this.body);
    }

    public LbrMessagePacket(int sessionId, short reserved, short flags, boolean urgent, short level, boolean acknowledged, long timestamp, boolean localTime, byte[] body) {
        super(1);
        PREFIX = "XNE";
        TERMINATOR = 31;

        this.sessionId = sessionId;
        // A short always lies within the range of the remainder, so it leaves the value unchanged:
        // flags 5 gives type 5 and flags -3 gives -3.
        this.type = (short)(flags % 65536);
        this.buffer.putShort(this.type);
        this.flags = flags;
        this.urgent = urgent;
        this.buffer.put((byte) 1);
        this.level = level;
        this.buffer.put((byte) level);
        this.acknowledged = acknowledged;
        this.buffer.put((byte)(acknowledged ? 2 : 0));

        try {
            buffer.put(PREFIX.getBytes("ASCII"));
        } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        this.buffer.put((byte)TERMINATOR);

        // DateFormat reads the timestamp as epoch milliseconds and shows it in UTC unless
        // localTime is set.
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        if (!localTime) timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String text = "LBR" + timeFormat.format(timestamp) + String.valueOf(sessionId) + "XNE";
        this.label = text;
        // The length fits one byte: 3 + 14 + digits of sessionId + 3, e.g. 22 for session 42 with
        // a four-digit year, and at most 31.
        this.buffer.put((byte)text.length());

        try {
            buffer.put(text.getBytes("ASCII"));
        } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        this.body = body;
        this.buffer.put(body);
    }

    public int getSessionId() {
        return sessionId;
    }
    public short getType2() {
        return type;
    }
    public short getFlags() {
        return flags;
    }
    public boolean getUrgent() {
        return urgent;
    }
    public short getLevel() {
        return level;
    }
    public short getRetries() {
        return retries;
    }
    public int getTimestamp2() {
        return timestamp2;
    }
    public boolean getAcknowledged() {
        return acknowledged;
    }
    public byte[] getBody() {
        return body;
    }

    public final String PREFIX;
    public final short TERMINATOR;

    /**
     * Only the building constructor sets the label; it is null on parsed packets.
     */
    protected String label;
}
