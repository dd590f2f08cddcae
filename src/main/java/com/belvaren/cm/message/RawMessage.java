/*
 * Wraps the given bytes as a type -1 message, after a fresh header, or from offset 0 when random
 * is true.
 */
package com.belvaren.cm.message;

public class RawMessage extends FreeFormMessage {

    public RawMessage(byte[] messageBytes, boolean random) {

        super((byte) -1);
        if (random) {

            buffer.position(0);
        }

        buffer.put(messageBytes);
    }
}
