/*
 * Common base for the framed message types: it keeps the protocol version, the Constellation
 * channel type and the NetworkType config, and gives subclasses helpers for the four-digit length
 * field of a frame and for UTF-8 byte counts. describe and loadText are empty defaults here.
 */
package fr.mellaren.thorium.message;

import fr.mellaren.thorium.protocol.Constellation;
import fr.mellaren.thorium.protocol.NetworkType;
import fr.mellaren.thorium.protocol.Payload;

import java.io.UnsupportedEncodingException;

public class BaseMessage implements Payload {
	protected int              version;
	protected Constellation channelType;
	protected NetworkType config;

	@Override
	public String describe() {
		return null;
	}

	@Override
	public void loadText(String description) {

	}	
	public BaseMessage(Constellation channelType, NetworkType config) {
		this.channelType  = channelType;
		this.config = config;
	}
	/**
	 * Adds 4 on TRITON, else 2, to the char count, left-pads with zeros and keeps the last four
	 * digits: a 10-char body on TRITON gives "0014", and totals above 9999 lose their leading
	 * digits.
	 */
	protected final String formatLength(String bodyString) {
		String lenBuffer   = "0000" + Integer.toString(bodyString.length() + (channelType == Constellation.TRITON ? 4 : 2));
		return lenBuffer.substring(lenBuffer.length() - 4, lenBuffer.length()).toUpperCase();
	}

	/**
	 * Same padding over a byte count, but TRITON adds 5 here instead of 4.
	 */
	protected final String formatByteLength(byte[] bodyBytes) {
		String lenBuffer   = "0000" + Integer.toString(bodyBytes.length + (channelType == Constellation.TRITON ? 5 : 2));
		return lenBuffer.substring(lenBuffer.length() - 4, lenBuffer.length()).toUpperCase();
	}

	// Returns -1 for null
	protected final int utf8Length(String s) {
		int i = -1;
		
		if (s != null) {
			try {
				i = s.getBytes("UTF-8").length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
		}
		return i;
	}
}
