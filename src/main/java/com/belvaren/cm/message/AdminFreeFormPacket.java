/*
 * Builds an outgoing admin packet in the inherited buffer: byte 2 passed to FreeFormMessage, then
 * request id, flags, status and type, then the text as UTF-8 closed by a zero byte.
 */
package com.belvaren.cm.message;

import com.obvavik.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.BufferOverflowException;

public class AdminFreeFormPacket extends FreeFormMessage {

    private static final String logTag = AdminFreeFormPacket.class.getCanonicalName();

    public AdminFreeFormPacket(byte[] data) {
        super(data);
    }

    public AdminFreeFormPacket(int requestId, short flags, short status, short type, String text) {
        super((byte) 2);
        this.buffer.putInt(requestId);
        this.buffer.putShort(flags);
        this.buffer.putShort(status);
        this.buffer.putShort(type);

        // Encoding, overflow and null-text errors are logged rather than thrown, and construction
        // goes on to write the terminator.
        try {
            this.buffer.put(text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Logger.errorWithStackTrace(logTag, "AdminResponseFreeFormMessage UnsupportedEncodingException " + e.getMessage(), e);
        } catch (BufferOverflowException e) {
            Logger.errorWithStackTrace(logTag, "AdminResponseFreeFormMessage BufferOverflowException " + e.getMessage(), e);
        } catch (NullPointerException e) {
            Logger.errorWithStackTrace(logTag, "AdminResponseFreeFormMessage NullPointerException " + e.getMessage(), e);
        }

        // The zero byte ends the text so a reader can find where it stops.
        this.buffer.put((byte)0);
    }
}
