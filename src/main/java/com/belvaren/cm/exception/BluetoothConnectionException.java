/*
 * Checked exception that pairs its message with an integer error code passed by the caller and
 * read back through getErrorCode.
 */
package com.belvaren.cm.exception;

public class BluetoothConnectionException extends Exception {
    private int errorCode = -1;

    public BluetoothConnectionException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
