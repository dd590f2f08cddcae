/*
 * Checked exception that carries only a message string.
 */
package com.belvaren.data.util.exception;

public class ContactDbUtilException extends Exception {
    public ContactDbUtilException(String message){
        super(message);
    }
}
