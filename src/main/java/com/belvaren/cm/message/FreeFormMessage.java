/*
 * Holds a message as a ByteBuffer plus its type, sub type and UTC timestamp, and turns received
 * bytes into typed messages. Received data goes through parseMessage, which picks a subclass by
 * the first byte; the byte[] constructor copies the bytes and reads an 8-byte header of type, sub
 * type, year offset, month, day, hour, minute and second. Outgoing messages start with the byte
 * constructor, which writes that same header from the current UTC time, and subclasses then append
 * their fields to the shared buffer. getSize, toByteArray and toString use only the bytes written
 * so far.
 */
package com.belvaren.cm.message;

import android.content.Context;
import android.util.Log;

import com.obvavik.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class FreeFormMessage {

    /**
     * The year header byte is an offset from this base, e.g. 2024 is sent as 24.
     */
    public static final int YEAR_BASE = 2000;

    public static final byte TYPE_ZERO = 0;
    public static final byte TYPE_ONE = 1;
    public static final byte TYPE_TWO = 2;
    public static final byte TYPE_THREE = 3;
    public static final byte TYPE_FOUR = 4;
    public static final byte TYPE_FIVE = 5;
    public static final byte TYPE_SIX = 6;
    public static final byte TYPE_SEVEN = 7;
    public static final byte TYPE_MINUS_ONE = -1;
    public static final byte TYPE_BITSTRING = -69;
    public static final byte TYPE_ESCAPE = -18;
    public static final int FLAG_ONE = 1;
    public static final int FLAG_TWO = 2;
    /**
     * Outgoing buffers have this fixed size; a subclass writing past it gets a
     * BufferOverflowException.
     */
    public static final int BUFFER_CAPACITY = 3000;
    private static final String TAG = FreeFormMessage.class.getName();
    protected byte messageType;
    protected byte subType;
    /**
     * Shared by base and subclasses: constructors write the header, subclasses append after it,
     * and the position marks the end of the written data.
     */
    protected ByteBuffer buffer;
    /**
     * Set only by the constructor that takes a byte array and a single argument.
     */
    protected Calendar timestamp;

    //factory
    public static FreeFormMessage parseMessage(Context context, byte[] byteArray) {
        FreeFormMessage ffMessage = null;

        // Logs the first byte whenever any data arrived, even if it is too short to parse.
        if ((byteArray != null) && (byteArray.length > 0)) {
            Logger.debug(TAG, "processFreeFormMessage buffer (0) " + byteArray[0]);
        }
        // Needs more than 8 bytes, that is the 8-byte header plus at least one body byte.
        if ((byteArray != null) && (byteArray.length > 8)) {
            try {
            // Dispatches on the type byte; types zero and three, and any value not listed, return
            // null.
            switch (byteArray[0]) {
                case TYPE_ZERO:
                    break;
                case TYPE_ONE:
                    ffMessage = new AdminResponsePacket(byteArray);
                    break;
                case TYPE_TWO:
                    ffMessage = new WeatherPointPacket(byteArray);
                    break;
                case TYPE_THREE:
                    break;
                case TYPE_FOUR:
                    ffMessage = new TextMessagePacket(byteArray);
                    break;
                case TYPE_FIVE:
                    ffMessage = new DataBlockPacket(byteArray);
                    break;
                case TYPE_SIX:
                    ffMessage = new IdStatusPacket(byteArray);
                    break;
                case TYPE_SEVEN:
                    ffMessage = new ConfigStringPacket(byteArray);
                    break;
                case TYPE_BITSTRING:

                    // Expands every byte to 8 characters, most significant bit first, e.g. byte
                    // 0x05 becomes "00000101".
                    StringBuilder sb = new StringBuilder(byteArray.length * Byte.SIZE);
                    for (int i = 0; i < Byte.SIZE * byteArray.length; i++) {
                        // i / 8 picks the byte and the shift by i % 8 moves the wanted bit into
                        // bit 7, which the 0x80 mask tests; sign-extended high bits are masked
                        // off.
                        sb.append(((byteArray[i / Byte.SIZE] << i % Byte.SIZE) & 0x80) == 0 ? '0' : '1');
                    }
                    Logger.debug(TAG, "processFreeFormMessage bitSTring " + sb.toString());
                    // The whole packet, header included, becomes the bit string, and the parsed
                    // points are saved at once.
                    ffMessage = new MarlinWeather(byteArray, sb.toString());
                    ((MarlinWeather) ffMessage).saveToDatabase(context);
                    break;
                case TYPE_MINUS_ONE:
                    // With false, the received bytes are appended after a fresh 8-byte header
                    // instead of overwriting it.
                    ffMessage = new RawMessage(byteArray, false);
                    break;
            }
            } catch (BufferUnderflowException e) {
                // A subclass read ran past the end of a short packet; the result is treated as no
                // message.
                Logger.debug(TAG, "processFreeFormMessage short packet, length " + byteArray.length);
                ffMessage = null;
            }
        }
        return ffMessage;
    }

    /**
     * Read until null termination count to buffer
     */
    public static String readCString(ByteBuffer buffer) {
        // Counts bytes up to a zero byte or the buffer end, then rewinds to the mark and reads
        // them; e.g. 'h','i',0,'x' returns "hi" and leaves the position on 'x'.
        int cnt = 0;
        buffer.mark();
        while ((buffer.remaining() > 0) && (buffer.get() != 0)) {
            cnt++;
        }

        //read the string - cnt not includgin the null termination
        if (cnt > 0) {
            byte[] bytes = new byte[cnt];
            buffer.reset();
            buffer.get(bytes);
            // A string that runs to the buffer end without a terminator is accepted.
            if (buffer.remaining() > 0) {
                buffer.get(); //read out the null charater
            }
            try {
                return new String(bytes, "ASCII"); //$NON-NLS-1$
            } catch (UnsupportedEncodingException e) {

            }
        }
        return ""; //$NON-NLS-1$
    }


    // constructor - used to store parsed message bytes
    public FreeFormMessage(byte[] messageBytes) {


        // Sized exactly to the packet with the position left at its end, so getSize equals the
        // packet length.
        buffer = ByteBuffer.allocate(messageBytes.length);
        this.buffer.put(messageBytes);
        messageType = messageBytes[0];
        subType = messageBytes[1];
        timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Month is sent 1-based but Calendar months are 0-based, hence the -1; e.g. bytes 24,3,15
        // give 2024-03-15. Milliseconds are not cleared and keep the current time's value.
        timestamp.set(messageBytes[2] + YEAR_BASE, 0 + messageBytes[3] - 1, messageBytes[4],
                messageBytes[5], messageBytes[6], messageBytes[7]);
    }

    //constructor - used to store parsed message bytes
    public FreeFormMessage(byte[] messageBytes, boolean random) {

        // Copies the bytes and takes only the type; sub type stays 0.
        this.buffer = ByteBuffer.allocate(messageBytes.length);
        this.buffer.put(messageBytes);
        this.messageType = messageBytes[0];
    }

    /**
     * Default constructor will write the byte type and timestamp
     * Subclasses of FreeFormMessage should write their data to the buffer
     */
    public FreeFormMessage(byte type) {


        messageType = type;
        // Little-endian, so subclass putInt and putLong calls write the low byte first.
        buffer = ByteBuffer.allocate(BUFFER_CAPACITY);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(messageType);

        // utc timestamp in each message
        buffer.put((byte) 0); // sub type
        // This local variable hides the timestamp field, which stays unset for outgoing messages.
        java.util.Calendar timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
        // Each field takes one byte, e.g. 14:05:09 on 2024-03-15 is written as 24,3,15,14,5,9.
        buffer.put((byte) (timestamp.get(java.util.Calendar.YEAR) - YEAR_BASE)); //year since 2000
        buffer.put((byte) (timestamp.get(java.util.Calendar.MONTH) + 0 + 1)); //month
        buffer.put((byte) timestamp.get(java.util.Calendar.DAY_OF_MONTH)); //day
        buffer.put((byte) timestamp.get(java.util.Calendar.HOUR_OF_DAY)); //hour
        buffer.put((byte) timestamp.get(java.util.Calendar.MINUTE)); //minute
        buffer.put((byte) timestamp.get(java.util.Calendar.SECOND)); //second
    }

    public FreeFormMessage(int type) {

        // One-byte header only: no sub type or timestamp, and a 2000-byte big-endian buffer.
        messageType = (byte) type;

        buffer = ByteBuffer.allocate(2000);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.put(messageType);
    }

    public byte getType() {
        return messageType;
    }

    public byte getSubType() {
        return subType;
    }

    public Date getTimestamp() {
        return timestamp.getTime();
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public int getSize() {

        // Capacity minus remaining equals the position while the limit is at capacity, e.g. 8 for
        // a bare header.
        return buffer.capacity() - buffer.remaining();
    }

    public byte[] toByteArray() {

        byte[] bytes = new byte[getSize()];
        // Copies from the backing array, which exists because every constructor here uses
        // allocate.
        System.arraycopy(buffer.array(), buffer.arrayOffset(), bytes, 0, getSize());
        return bytes;
    }

    @Override
    public String toString() {

        String s = "";
        try {

            // Decodes all written bytes, binary header included, as US-ASCII.
            s = new String(buffer.array(), buffer.arrayOffset(), getSize(), "US-ASCII");
        } catch (UnsupportedEncodingException e) {

            Log.e("FreeFormMessage", "Error encoding buffer");
        }
        return s;
    }
}
