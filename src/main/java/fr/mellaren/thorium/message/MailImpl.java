/*
 * Builds and parses mail messages whose payload holds a big-endian epoch in seconds, a flag, four
 * length-prefixed fields and a trailing footer. buildPayload produces the binary payload used by
 * both getRawBytes and getFramedBytes; getFramedBytes adds a text header in front of it. toString
 * builds the same layout out of chars. parseText reads a string with a 17-character header and
 * parseBytes reads a byte array with a 17-byte header. Each fills the fields in order and stops at
 * the first length that runs past the data, keeping the fields already read; hasField makes that
 * check.
 */
package fr.mellaren.thorium.message;

import android.util.Log;

import com.obvavik.utils.Logger;
import fr.mellaren.thorium.protocol.Constellation;
import fr.mellaren.thorium.protocol.Mail;
import fr.mellaren.thorium.protocol.NetworkType;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Mail message made of a 4-byte epoch, a flag, length-prefixed recipient, sender, subject and
 * body, and a footer with no prefix that runs to the end.
 */
public class MailImpl extends BaseMessage implements Mail {
    private static final String TAG = MailImpl.class.getSimpleName();

    /**
     * Written as a single byte, so only its low 8 bits survive in buildPayload.
     */
    protected char flag = 0x00;
    protected String recipient;
    protected String sender;
    /**
     * Starts empty rather than null, so unless it is set to null the subject is always written
     * with its length prefix.
     */
    protected String subject = "";
    protected String body;
    protected String footer;
    /**
     * Set to the current time at construction; only whole seconds are serialised.
     */
    protected Date timestamp;

    public MailImpl(Constellation constellation, NetworkType networkType) {
        super(constellation, networkType);
        this.timestamp = new Date();
        this.version = 2;
    }

    @Override
    public char getFlag() {
        return this.flag;
    }

    @Override
    public void setFlag(char flag) {
        this.flag = flag;
    }

    @Override
    public String getRecipient() {
        return this.recipient;
    }

    @Override
    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    @Override
    public String getSender() {
        return this.sender;
    }

    @Override
    public void setSender(String sender) {
        this.sender = sender;
    }

    @Override
    public String getSubject() {
        return this.subject;
    }

    @Override
    public void setSubject(String subject) {
        this.subject = subject;
    }

    @Override
    public String getBody() {
        return this.body;
    }

    @Override
    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public String getFooter() {
        return this.footer;
    }

    @Override
    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setTimestamp(Date timestamp) { this.timestamp = timestamp; }

    /**
     * Mail carries no extra data, so this always returns null.
     */
    @Override
    public String getExtra() {
        return null;
    }

    /**
     * The frame is "#", a four-digit length, ";", the version and ",", plus the network code and "," on
     * TRITON, followed by the payload. The length is the payload size plus 2, or plus 5 on TRITON;
     * e.g. a 40-byte payload gives "#0042;2," elsewhere and "#0045;2," on TRITON.
     */
    @Override
    public byte[] getFramedBytes() {
        byte[] response;
        try {
            byte[] payload = this.buildPayload();
            StringBuffer headers = new StringBuffer();

            int headerLength = payload.length + 2;
            String length = String.format("%04d", this.channelType == Constellation.TRITON
                    ? headerLength + 3
                    : headerLength);
            headers.append("#").append(
                    length).append(";").append(this.version).append(",");
            if (this.channelType == Constellation.TRITON) {
                headers.append(config.getCode()).append(",");
            }

            ByteBuffer messageArray = ByteBuffer.allocate(headers.length() + payload.length);
            messageArray.put(headers.toString().getBytes("UTF-8"));
            messageArray.put(this.buildPayload());

            response = messageArray.array();
        } catch (UnsupportedEncodingException ex) {
            Logger.errorWithStackTrace(TAG, ex.getMessage(), ex);
            response = new byte[0];
        }

        return response;
    }

    @Override
    public String toString() {

        StringBuffer messageContent = new StringBuffer(100);
        StringBuffer stringified = new StringBuffer(100);

        // Same big-endian split as buildPayload, but into chars. Field lengths here count chars,
        // whereas buildPayload counts UTF-8 bytes, so the two differ for non-ASCII text.
        long epoch = this.timestamp.getTime() / 1000;
        messageContent.append((char) (epoch / (256 * 256 * 256)));
        epoch %= (256 * 256 * 256);
        messageContent.append((char) (epoch / (256 * 256)));
        epoch %= (256 * 256);
        messageContent.append((char) (epoch / 256));
        epoch %= 256;
        messageContent.append((char) epoch);

        messageContent.append(this.flag);
        if (this.recipient != null) {
            messageContent.append((char) this.recipient.length()).append(this.recipient);
        } else {
            messageContent.append((char)0);
        }
        if (this.sender != null) {
            messageContent.append((char) this.sender.length()).append(this.sender);
        } else {
            messageContent.append((char)0);
        }
        if (this.subject != null) {
            messageContent.append((char) this.subject.length()).append(this.subject);
        } else {
            messageContent.append((char)0);
        }
        if (this.body != null) {
            messageContent.append((char) this.body.length()).append(this.body);
        } else {
            messageContent.append((char)0);
        }
        // The footer has no length prefix and runs to the end. Here a null footer becomes one zero
        // char, while buildPayload writes nothing for it.
        if (this.footer != null) {
            messageContent.append(this.footer);
        } else {
            messageContent.append((char)0);
        }

        stringified.append("#").append(this.formatLength(messageContent.toString())).append(";");
        stringified.append(this.version).append(",");
        if (this.channelType == Constellation.TRITON) {
            stringified.append(config.getCode()).append(",");
        }
        stringified.append(messageContent);

        return stringified.toString();
    }

    @Override
    public byte[] getRawBytes() {
        return this.buildPayload();
    }

    private byte[] buildPayload() {

        // Whole seconds since the epoch, split below into four bytes with the most significant
        // first; e.g. 65793 gives 0, 1, 1, 1.
        long epoch = this.timestamp.getTime() / 1000;

        int lenRecipient = utf8Length(this.recipient);
        int lenSender = utf8Length(this.sender);
        int lenSubject = utf8Length(this.subject);
        int lenBody = utf8Length(this.body);
        int lenFooter = utf8Length(this.footer);

        try {
            // The size counts one length byte for every prefixed field, even a null one, because a
            // null field is written as a single zero byte. The footer adds only its own bytes.
            ByteBuffer buff = ByteBuffer.allocate(
                        4 // Epoch
                            + 1 // Flag
                            + (this.recipient != null ? lenRecipient + 1 : 1)
                            + (this.sender != null ? lenSender + 1 : 1)
                            + (this.subject != null ? lenSubject + 1 : 1)
                            + (this.body != null ? lenBody + 1 : 1)
                            + (this.footer != null ? lenFooter : 0)
            );
            buff.put((byte) (epoch / (256 * 256 * 256)));
            epoch %= (256 * 256 * 256);
            buff.put((byte) (epoch / (256 * 256)));
            epoch %= (256 * 256);
            buff.put((byte) (epoch / 256));
            epoch %= 256;
            buff.put((byte) epoch);
            buff.put((byte) this.flag);

            if (this.recipient != null) {
                // Length bytes keep only the low 8 bits, so each prefixed field must stay within
                // 255 UTF-8 bytes for the parsers to find the next field.
                buff.put((byte) lenRecipient);
                buff.put(this.recipient.getBytes("UTF-8"));
            } else {
                buff.put((byte)0);
            }
            if (this.sender != null) {
                buff.put((byte) lenSender);
                buff.put(this.sender.getBytes("UTF-8"));
            }else {
                buff.put((byte)0);
            }
            if (this.subject != null) {
                buff.put((byte) lenSubject);
                buff.put(this.subject.getBytes("UTF-8"));
            }else {
                buff.put((byte) 0);
            }
            if (this.body != null) {
                buff.put((byte) lenBody);
                buff.put(this.body.getBytes("UTF-8"));
            }else {
                buff.put((byte) 0);
            }
            if (this.footer != null) {
                buff.put(this.footer.getBytes("UTF-8"));
            }
            return buff.array();
        } catch (UnsupportedEncodingException ex) {
            Logger.errorWithStackTrace(TAG, ex.getMessage(), ex);
            return new byte[0];
        }
    }

    @Override
    public void parseText(String text) {
        // Characters before this index are header and are skipped.
        int offset = 17;

        // Needs the header plus four epoch chars, the flag and the first length char, which is at
        // least 23 chars.
        if (text.length() < offset + 6) {
            Log.w(TAG, "Mail text too short: " + text.length() + " characters");
            return;
        }
        String part = text.substring(offset, text.length());

        String timestampStr = part.substring(0, 4);
        // Each char is taken as one byte of the big-endian epoch in seconds.
        Long value = Long.valueOf((long) (timestampStr.charAt(0) * 256 * 256 * 256));
        value += timestampStr.charAt(1) * 256 * 256;
        value += timestampStr.charAt(2) * 256;
        value += timestampStr.charAt(3);
        this.timestamp = new Date(value * 1000);
        // Index 4 of part is the flag, which is skipped, and index 5 is the recipient length, so
        // the first field starts at 6.
        offset = 6;

        if (!hasField(part, offset)) {
            return;
        }
        String recipStr = part.substring(offset, part.charAt(offset - 1) + offset);
        this.recipient = recipStr;
        // Skips the field and the next length char; e.g. a 3-char recipient at 6 to 8 puts the
        // sender length at 9 and the next start at 10.
        offset = offset + part.charAt(offset - 1) + 1;
        if (!hasField(part, offset)) {
            return;
        }
        String senderStr = part.substring(offset, part.charAt(offset - 1) + offset);
        this.sender = senderStr;
        offset = offset + part.charAt(offset - 1) + 1;
        if (!hasField(part, offset)) {
            return;
        }
        String subjStr = part.substring(offset, part.charAt(offset - 1) + offset);
        this.subject = subjStr;
        offset = offset + part.charAt(offset - 1) + 1;
        if (!hasField(part, offset)) {
            return;
        }
        String bodyStr = part.substring(offset, part.charAt(offset - 1) + offset);
        this.body = bodyStr;
        // Whatever follows the body is the footer, which may be empty.
        String footerStr = part.substring(offset + part.charAt(offset - 1));
        this.footer = footerStr;
    }

    /**
     * Expects 17 header bytes, epoch bytes at 17 to 20 and a flag byte at 21, which is dropped.
     * Fields start at 22; each length byte counts UTF-8 bytes and each field is decoded as UTF-8.
     */
    @Override
    public void parseBytes(byte[] array) {

        if (array.length < 22) {
            Log.w(TAG, "Mail frame too short: " + array.length + " bytes");
            return;
        }
        // Holds everything after the flag byte at index 21, which is the length-prefixed fields
        // and the footer.
        byte[] bytes = new byte[array.length - 22];
        byte[] epoch = new byte[4];
        int indexBytes = 0;
        int indexEpoch = 0;
        int index = 0;
        for (byte b : array) {
            if (index < 21 & index > 16) {
                epoch[indexEpoch] = b;
                indexEpoch++;
            } else if (index > 21) {
                bytes[indexBytes] = b;
                indexBytes++;
            }
            index++;
        }

        Long value = Long.valueOf((long) (epoch[0] & 0xFF) * 256 * 256 * 256);
        value += (epoch[1] & 0xFF) * 256 * 256;
        value += (epoch[2] & 0xFF) * 256;
        value += (epoch[3] & 0xFF);
        this.timestamp = new Date(value * 1000);

        int offset = 0;
        // ISO-8859-1 maps each byte to one char, so the length bytes index the string by byte
        // count. utf8 later decodes each field from its original bytes.
        String stringed = new String(bytes, StandardCharsets.ISO_8859_1);
        if (!hasField(stringed, offset + 1)) {
            return;
        }
        // The recipient length sits at index 0 and its bytes follow; e.g. length 3 spans 1 to 3.
        // Offset then becomes 4, the index of the sender length, and adding 1 below gives the
        // sender's start, 5.
        String recipientStr = utf8(stringed.substring(offset + 1, offset + stringed.charAt(offset) + 1));
        offset = 0 + stringed.charAt(offset) + 1;
        this.recipient = recipientStr;

        offset = offset + 1;
        Log.d("MailImpl", recipientStr);
        if (!hasField(stringed, offset)) {
            return;
        }
        String senderStr = utf8(stringed.substring(offset, offset + stringed.charAt(offset - 1)));
        // After this step offset lands on the next length byte, and the increment below moves past
        // it.
        offset = offset + stringed.charAt(offset - 1);
        this.sender = senderStr;
        Log.d("MailImpl", senderStr);

        offset = offset + 1;
        if (!hasField(stringed, offset)) {
            return;
        }
        String subjStr = utf8(stringed.substring(offset, offset + stringed.charAt(offset - 1)));
        offset = offset + stringed.charAt(offset - 1);
        this.subject = subjStr;
        Log.d("MailImpl", subject);

        offset = offset + 1;
        if (!hasField(stringed, offset)) {
            return;
        }
        String bodyStr = utf8(stringed.substring(offset, offset + stringed.charAt(offset - 1)));
        offset = offset + stringed.charAt(offset - 1);
        this.body = bodyStr;
        Log.d("MailImpl", body);

        // The footer is every byte after the body; it is empty when the body ends the array.
        String footerStr = utf8(stringed.substring(offset));
        this.footer = footerStr;
        Log.d("MailImpl", footer);
    }

    public Date getTimestamp() {
        return this.timestamp;
    }

    /**
     * Reverses the ISO-8859-1 step in parseBytes by recovering the raw bytes and decoding them as
     * UTF-8.
     */
    private static String utf8(String byteChars) {
        return new String(byteChars.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    /**
     * Checks that start is a valid index just past a length char and that the field it announces
     * ends within data; e.g. data of 10 chars, start 5 and a length of 6 at index 4 give 11, so
     * the result is false.
     */
    private static boolean hasField(String data, int start) {
        if (start < 1 || start > data.length()
                || start + data.charAt(start - 1) > data.length()) {
            Log.w(TAG, "Malformed mail field at offset " + start);
            return false;
        }
        return true;
    }

}
