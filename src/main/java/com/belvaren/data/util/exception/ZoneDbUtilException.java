/*
 * Checked exception that carries only a message string; it declares no other state.
 */
package com.belvaren.data.util.exception;

public class ZoneDbUtilException extends Exception {
    public ZoneDbUtilException(String message){
        super(message);
    }
}
