/*
 * Builds a type-0 outgoing registration message: after the base header come the account id as a
 * little-endian int and then UTF-8 text fields, each followed by a zero byte, ending with the
 * device model.
 */
package com.belvaren.cm.message;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.nio.BufferOverflowException;

public class RegistrationMessage extends FreeFormMessage {

    public RegistrationMessage(int AccountId, String accountNum, String firstName,
                               String lastName, String phone, String sailNum, String boatPhone, String boatName, String homePort) {

        super((byte) 0);

        try {

            buffer.putInt(AccountId);
            // Every text argument must be non-null; a null throws NullPointerException out of the
            // constructor.
            byte[] bytes = accountNum.getBytes("UTF-8");
            buffer.put(bytes);

            buffer.put((byte) 0);

            bytes = firstName.getBytes("UTF-8");
            buffer.put(bytes);
            buffer.put((byte) 0);
            bytes = lastName.getBytes("UTF-8");
            buffer.put(bytes);
            buffer.put((byte) 0);
            bytes = phone.getBytes("UTF-8");
            buffer.put(bytes);
            buffer.put((byte) 0);
            bytes = sailNum.getBytes("UTF-8");
            buffer.put(bytes);
            buffer.put((byte) 0);
            bytes = boatPhone.getBytes("UTF-8");
            buffer.put(bytes);
            buffer.put((byte) 0);
            // The home port is written before the boat name, the reverse of the parameter order.
            bytes = homePort.getBytes("UTF-8");
            buffer.put(bytes);
            buffer.put((byte) 0);
            bytes = boatName.getBytes("UTF-8");
            buffer.put(bytes);
            buffer.put((byte) 0);

            // An overflow of the 3000-byte buffer stops writing silently and keeps the fields
            // already written.
            writeString(Build.MODEL);

        } catch (BufferOverflowException | UnsupportedEncodingException e) {
        }
    }

    /**
     * Write UTF encoded string added with null termination
     */
    private void writeString(String value) throws UnsupportedEncodingException {

        byte[] bytes;
        bytes = value.getBytes("UTF-8"); //$NON-NLS-1$
        buffer.put(bytes);
        // UTF-8 encodings of non-null characters contain no zero byte, so this terminator marks
        // the field end, as readCString expects.
        buffer.put((byte) 0);
    }
}
