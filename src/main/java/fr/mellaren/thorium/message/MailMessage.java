/*
 * Builds and reads a binary mail message. Accessors fill the string fields, encodeFields packs a
 * timestamp, the flag and the strings into bytes, getFramedBytes puts an ASCII "#length;version,"
 * header in front of them, with the network code on TRITON, and parseBytes reads the same layout
 * back from a received frame at a channel-dependent offset. The accessor names map onto fields as
 * recipient to from, sender to to, subject to cc, body to subject and footer to body, and that
 * field order is the order on the wire.
 */
package fr.mellaren.thorium.message;

import android.util.Log;

import com.obvavik.utils.Logger;
import fr.mellaren.thorium.protocol.Constellation;
import fr.mellaren.thorium.protocol.NetworkType;
import fr.mellaren.thorium.protocol.ReceivedMessage;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Represents a mail message
 */
public class MailMessage extends BaseMessage implements ReceivedMessage {
    private static final String tag = MailMessage.class.getSimpleName();

    /**
     * Single flag byte written right after the timestamp; parseBytes skips over it and does not
     * restore it.
     */
    protected char type = 0x00;
    protected String cc = "";
    /**
     * Send time; encodeFields writes it as whole seconds, so milliseconds are lost on a round trip
     * through parseBytes.
     */
    protected Date date = new Date();
    protected String from;
    protected String to;
    protected String subject;
    protected String body;

    /**
     * Every string starts empty, so a fresh message encodes as four time bytes, the flag and four
     * zero length bytes, nine bytes in all.
     */
    public MailMessage(Constellation type, NetworkType config) {
        super(type, config);
        version = (short)1;
        from = "";
        to = "";
        cc = "";
        subject = "";
        body = "";
    }
    @Override
    public char getFlag() {
        return type;
    }
    @Override
    public void setFlag(char holdOnPickup) {
        type = holdOnPickup;
    }

    @Override
    public String getRecipient() {
        return from;
    }
    @Override
    public void setRecipient(String from) {
        this.from = from;
    }
    @Override
    public String getSender() {
        return to;
    }
    @Override
    public void setSender(String sender) {
        to = sender;
    }
    @Override
    public String getSubject() {
        return cc;
    }
    @Override
    public void setSubject(String subject) {
        cc = subject;
    }
    @Override
    public String getBody() {
        return this.subject;
    }
    @Override
    public void setBody(String body) {
        this.subject = body;
    }
    @Override
    public String getFooter() {
        return this.body;
    }
    @Override
    public void setFooter(String footer) {
        this.body = footer;
    }
    @Override
    public String getExtra() {
        return null;
    }
    @Override
    public void setTimestamp(Date date) {
        this.date = date;
    }
    /**
     * The length counts payload bytes plus 2, plus 3 more on TRITON, zero-padded to four digits: a
     * 40-byte payload on TRITON gives "#0045;1," followed by the network code and a comma. The
     * buffer is sized from the prefix's char count, which equals its byte count only while every
     * header char encodes to one byte. On an encoding failure an empty array is returned.
     */
    @Override
    public byte[] getFramedBytes() {
        byte[] msg = null;

        try {
            byte[] payload = encodeFields();

            StringBuffer prefix = new StringBuffer();
            int length = payload.length + 2;
            length += channelType == Constellation.TRITON ? 3 : 0;
            String lengthStr = String.format("%04d", length);
            prefix.append("#").append(lengthStr).append(";");
            prefix.append(version).append(",");
            if (channelType == Constellation.TRITON) {
                prefix.append(config.getCode()).append(",");
            }

            ByteBuffer buffer = ByteBuffer.allocate(prefix.length() + payload.length);

            // Add the header
            buffer.put(prefix.toString().getBytes("UTF-8"));

            // Add the payload
            buffer.put(payload);

            msg = buffer.array();

        } catch (UnsupportedEncodingException e) {
            Logger.errorWithStackTrace(tag, e.getMessage(), e);
            msg = new byte[0];
        }

        return msg;
    }
    /**
     * Layout: four big-endian timestamp bytes, the flag byte, then from, to, cc and subject each
     * as one length byte plus UTF-8 bytes, then body bytes with no length byte, running to the
     * end. A null date is replaced by the current time and a null string is written as a zero
     * length.
     */
    private byte[] encodeFields() {
        long seconds = 0;
        byte[] result = null;

        try {
            if (date == null) {
                date = new Date();
            }

            // Whole seconds since the epoch. In the allocation below, 6 covers these four bytes,
            // the flag and from's length byte, each +1 is the next field's length byte, and body
            // has none.
            seconds = date.getTime() / 1000 ;

            // Null fields count as empty
            ByteBuffer buffer = ByteBuffer.allocate(((from != null ? utf8Length(from) : 0) + 6)
                                        + ((to != null ? utf8Length(to) : 0) + 1)
                                        + ((cc != null ? utf8Length(cc) : 0) + 1)
                                        + ((subject != null ? utf8Length(subject) : 0) + 1)
                                        + (body != null ? utf8Length(body) : 0));

            // Splits seconds into base-256 digits, most significant first: 16909060 (0x01020304)
            // gives bytes 1, 2, 3, 4. Bits above the lowest 32 are dropped by the first cast.
            buffer.put((byte)(seconds / 16777216));
            seconds = seconds % 16777216;
            buffer.put((byte)(seconds / 65536));
            seconds = seconds % 65536;
            buffer.put((byte)(seconds / 256));
            seconds = seconds % 256;
            buffer.put((byte)seconds);
            buffer.put((byte) type);
            if (from != null) {
                // The length byte is a cast, so a string over 255 UTF-8 bytes stores only the low
                // 8 bits of its length.
                buffer.put((byte) utf8Length(from));
                if (utf8Length(from) > 0) {
                    buffer.put(from.getBytes("UTF-8"));
                }
            } else {
                buffer.put((byte) 0);
            }
            if (to != null) {
                buffer.put((byte) utf8Length(to));
                if (utf8Length(to) > 0) {
                    buffer.put(to.getBytes("UTF-8"));
                }
            } else {
                buffer.put((byte) 0);
            }
            if (cc != null) {
                buffer.put((byte) utf8Length(cc));
                if (utf8Length(cc) > 0) {
                    buffer.put(cc.getBytes("UTF-8"));
                }
            } else {
                buffer.put((byte) 0);
            }
            if (subject != null) {
                buffer.put((byte) utf8Length(subject));
                if (utf8Length(subject) > 0) {
                    buffer.put(subject.getBytes("UTF-8"));
                }
            } else {
                buffer.put((byte) 0);
            }
            // Body has no length byte; a reader finds its end from the end of the array.
            if (body != null) {
                if (utf8Length(body) > 0) {
                    buffer.put(body.getBytes("UTF-8"));
                }
            }

            result = buffer.array();

        } catch (UnsupportedEncodingException e) {
            Logger.errorWithStackTrace(tag, e.getMessage(), e);
            result = new byte[0];
        }

        return result;
    }
    @Override
    public byte[] getRawBytes() {
        return encodeFields();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("Mail :");
        builder.append(" from : ").append(from);
        builder.append(", to : ").append(to);
        builder.append(", cc : ").append(cc);
        builder.append(", subject : ").append(subject);
        builder.append(", body : ").append(body);

        return builder.toString();
    }

	/**
	 * Skips a fixed prefix of 19 bytes on TRITON, 17 on LEO_OR_TST and none otherwise, then needs
	 * more than offset+5 bytes to do anything. Each string is read only if its length byte and its
	 * bytes fit in the array; the first that does not logs an error and stops, leaving it and
	 * every later field with its earlier value.
	 */
	@Override
	public void parseBytes(byte[] bytes) {
		int offset = 0;
		if (channelType == Constellation.TRITON) {
			offset = 19;
		} else if (channelType == Constellation.LEO_OR_TST) {
			offset = 17;
		}

		// Filled below from four unsigned bytes, most significant first; each & 0xFF keeps bytes
		// above 127 from turning negative.
		Long sec = Long.valueOf(0L);

		if (bytes.length > offset+5) {
	 //         Timestamp
			sec = new Long((long)((Long.valueOf((bytes[offset] & 0xFF) * 16777216L) + (bytes[offset + 1] & 0xFF) * 65536) + (bytes[offset + 2] & 0xFF) * 256) + (bytes[offset + 3] & 0xFF));
			date = new Date(sec * 1000);

			Log.d(tag, "Message length: " + bytes.length);

			// From
			offset += 5;
			// The 5 skipped covers the four time bytes and the flag; on LEO_OR_TST this puts
			// from's length byte at index 22.
			int fromStart = offset;

			try {
				int fromLen = bytes[fromStart] & 0xFF;
				if (fromLen >= 0  && (fromStart + fromLen + 1) <= bytes.length)
				{
					this.from = new String(bytes, fromStart+1, fromLen,"UTF-8");

					int toStart = fromStart + fromLen + 1;

					if (toStart < bytes.length) {
						int toLen = bytes[toStart] & 0xFF;

						if (toLen >= 0  && (toStart + toLen + 1) <= bytes.length)
						{
							this.to = new String(bytes, toStart+1, toLen,"UTF-8");

							int ccStart = toStart + toLen + 1;

							if (ccStart < bytes.length) {
								int ccLen = bytes[ccStart] & 0xFF;

								if (ccLen >= 0  && (ccStart + ccLen + 1) <= bytes.length)
								{
									this.cc = new String(bytes, ccStart+1, ccLen,"UTF-8");

									int subjectStart = ccStart + ccLen + 1;

									if (subjectStart < bytes.length) {
										int subjectLen = bytes[subjectStart] & 0xFF;

										if (subjectLen >= 0  && (subjectStart + subjectLen + 1) <= bytes.length)
										{
											this.subject = new String(bytes, subjectStart+1, subjectLen,"UTF-8");
											int bodyStart = subjectStart + subjectLen + 1;

											// Body is everything after subject; if nothing is
											// left, body keeps its previous value and an error is
											// logged.
											if (bodyStart < bytes.length) {
												this.body = new String(bytes, bodyStart, bytes.length - bodyStart, "UTF-8");
											} else {
												Log.e(tag, "Error with message.  Body start: " + bodyStart);
											}

										} else {
											Log.e(tag, "Error with message.  Subject start: " + subjectStart + " Subject len: " + subjectLen);
										}
									} else {
										Log.e(tag, "Error with message subject start: " + subjectStart);
									}
								} else {
									Log.e(tag, "Error with message.  CC start: " + ccStart + " CC len: " + ccLen);
								}
							} else {
								Log.e(tag, "Error with message cc start: " + ccStart);
							}
						} else {
							Log.e(tag, "Error with message.  To start: " + toStart + " From len: " + toLen);
						}
					} else {
						Log.e(tag, "Error with message to start: " + toStart);
					}


				} else {
					Log.e(tag, "Error with message.  From start: 22 From len: " + fromLen);
				}

			} catch (UnsupportedEncodingException e) {
				Log.e(tag, "Unsupported encoding?");
			}

			Logger.debug(tag, from);
			Logger.debug(tag, to);
			Logger.debug(tag, this.cc);
			Logger.debug(tag, subject);
			Logger.debug(tag, body);

		}
    }
}
