/*
 * Carries a plain-text body as both a String and ASCII bytes. setText and setTextBytes set the two
 * together, while setAlertText and setAlertBytes strip a channel-dependent number of leading
 * characters from received data. toString builds the outgoing frame from body, getHeaderBytes from
 * bodyBytes.
 */
package fr.mellaren.thorium.message;

import com.obvavik.utils.Logger;
import fr.mellaren.thorium.protocol.AlertMessage;
import fr.mellaren.thorium.protocol.Constellation;
import fr.mellaren.thorium.protocol.NetworkType;

import java.io.UnsupportedEncodingException;

/**
 * Plain text message, framed as:
 * #length;version,body
 *
 * Triton adds the network code:
 * #length;version,code,body
 */
public class TextMessage extends BaseMessage implements AlertMessage {
    private static final String tag = TextMessage.class.getSimpleName();
    protected String body;
    protected byte[] bodyBytes;
    /**
     * Count of leading units dropped from received data: 19 on TRITON, 17 on LEO_OR_TST, else 0.
     */
    protected int offset;

    public TextMessage (Constellation type, NetworkType config) {
        super(type, config);
        version = 3;
        if (type == Constellation.TRITON) {
            offset = 19;

        } else if (type == Constellation.LEO_OR_TST) {

            offset = 17;
        } else {
            offset = 0;
        }
    }
    @Override
    public String getText() {
        return body;
    }
    @Override
    public void setText(String text) {
			body = text;

			try {

				bodyBytes = text.getBytes("ASCII");
			} catch (UnsupportedEncodingException e) {

				Logger.errorWithStackTrace(tag, "Error setting body bytes from string.  Bad character set", e);
			}
    }
    @Override
    public byte[] getAlertBytes() {
	    return bodyBytes;
    }
    @Override
    public void setTextBytes(byte[] bodyBytes) {

	    this.bodyBytes = bodyBytes;
	    try {
		    body = new String(bodyBytes, "ASCII");
	    } catch (UnsupportedEncodingException e) {
		    Logger.errorWithStackTrace(tag, "Error setting body string from bytes.  Bad character set", e);
	    }
    }
	@Override
	public String getHeader() {
		return null;
	}

	@Override
	public String describe() {
		return null;
	}

	@Override
	public void loadText(String description) {

	}

	/**
	 * Only body changes; bodyBytes keeps its earlier value. Input no longer than offset leaves
	 * body untouched.
	 */
	@Override
	public void setAlertText(String alertString) {
	    if (alertString.length() > offset) {
		    body = alertString.substring(offset, alertString.length());
	    }
	}
	/**
	 * The string is decoded with the platform default charset and bytes are copied from offset on;
	 * an array shorter than offset makes the copy's size negative and throws
	 * NegativeArraySizeException.
	 */
	@Override
	public void setAlertBytes(byte[] alertBytes) {
		String alertString = new String(alertBytes);
        if (alertString.length() > offset) {
		    body = alertString.substring(offset, alertString.length());
        }
	    byte[] body = new byte[alertBytes.length - offset];
	    int j = 0;
	    for (int i = offset; i < alertBytes.length; i++) {
		    body[j] = alertBytes[i];
		    j++;
	    }
	    bodyBytes = body;
	}
	/**
	 * Example: body "HELLO" off TRITON gives "#0007;3,HELLO", the length being 5 plus 2.
	 */
	@Override
	public String toString() {
		StringBuffer bodyStringBuffer = new StringBuffer();
		StringBuffer buffer = new StringBuffer();

		bodyStringBuffer.append(body);
		buffer.append("#").append(formatLength(bodyStringBuffer.toString())).append(";");
		buffer.append(version).append(",");

		if (channelType == Constellation.TRITON) {
			buffer.append(config.getCode()).append(",");
		}

		buffer.append(bodyStringBuffer.toString());

		return buffer.toString();
	}
	/**
	 * Capacity is '#', four length digits, ';', one version char and ',', plus one code char and
	 * ',' on TRITON; only the first character of version and code is written. For 5 body bytes off
	 * TRITON this gives 13 bytes, "#0007;3,HELLO", which is also printed to standard output.
	 */
	@Override
	public byte[] getHeaderBytes() {
		int extra = 0;
		if (channelType == Constellation.TRITON) {
			 extra = 2;
		}
		int capacity = extra + 5 + 3 + bodyBytes.length;
		byte[] buffer = new byte[capacity];

		String lengthStr = formatByteLength(bodyBytes);
		buffer[0] = "#".getBytes()[0];

		// Message length
		for (int i = 0; i < lengthStr.length(); i++) {
			buffer[i + 1] = lengthStr.getBytes()[i];
		}
		buffer[5] = ";".getBytes()[0];

		// Version
		int counter = 6;
		buffer[counter] = (version+"").getBytes()[0];
		counter++;
		buffer[counter] = ",".getBytes()[0];
		counter++;
		if (channelType == Constellation.TRITON) {
			buffer[counter] = (config.getCode()+"").getBytes()[0];
			counter++;
			buffer[counter] = ",".getBytes()[0];
			counter++;
		}

		// Payload
		for (int i = 0; i < bodyBytes.length; i++) {
			buffer[i + counter] = bodyBytes[i];
		}

		System.out.println(new String(buffer));

		return buffer;
	}
}
