// Stand-in for Tray's WrongTypeException (net.grandcentrix.tray, not served by any registry): a stored value is not of the type asked for.
package net.grandcentrix.tray.core;

public class WrongTypeException extends RuntimeException {

    public WrongTypeException(String message) {
        super(message);
    }
}
