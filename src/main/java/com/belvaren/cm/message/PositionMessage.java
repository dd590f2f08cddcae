/*
 * Builds a type-3 outgoing message that appends the account id, sail number, one ID byte,
 * longitude and latitude scaled by 1,000,000, and the boat phone as zero-terminated ASCII, all
 * little-endian after the base header.
 */
package com.belvaren.cm.message;

import java.io.UnsupportedEncodingException;
import java.nio.BufferOverflowException;

public class PositionMessage extends FreeFormMessage {

    public PositionMessage(int AccountId, long sailNum, int boatCL2ID,
                           String boatPhone, double longitude, double latitude) {

        super((byte) 0x3);

        try {

            buffer.putInt(AccountId);
            // sail number
            buffer.putLong(sailNum);

            // Only the low 8 bits of boatCL2ID are sent.
            buffer.put((byte) boatCL2ID);

            // longitude
            buffer.putLong((long) (longitude * 1000000));
            // latitude
            buffer.putLong((long) (latitude * 1000000));

            // boat Phone
            if (boatPhone != null && boatPhone.trim().length() > 0) {
                byte[] bytes = boatPhone.trim().getBytes("ASCII"); //$NON-NLS-1$
                buffer.put(bytes);
            }
            // The terminator is written even when there is no phone.
            buffer.put((byte) 0);

        } catch (BufferOverflowException | UnsupportedEncodingException e) {

        }
    }
}
