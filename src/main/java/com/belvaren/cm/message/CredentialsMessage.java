/*
 * Builds a type-4 outgoing message carrying a user name and a password as ASCII text after the
 * base header.
 */
package com.belvaren.cm.message;

import java.io.UnsupportedEncodingException;

public class CredentialsMessage extends FreeFormMessage {

    public CredentialsMessage(String userName, String password) {
        super((byte) 0x4);
        try {
            if (userName != null) {

                buffer.put(userName.getBytes("ASCII"));
            }
            // The terminator is written even for a null name, so the two fields stay separate.
            buffer.put((byte) 0);
            if (password != null) {

                buffer.put(password.getBytes("ASCII"));
            }
            buffer.put((byte) 0);
        } catch (UnsupportedEncodingException e) {
        }
    }
}
