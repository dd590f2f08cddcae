package com.belvaren.forms;

/**
 * <b>UserMessageException</b> extends the FormProcessingException without
 * the constructor that takes a detail string.
 */
public class UserMessageException extends FormProcessingException {

    /**
     * getDetail() is always null for this type, because none of these constructors sets a detail.
     */
    public UserMessageException() { }

    public UserMessageException(String message) {
        super(message);
    }

    public UserMessageException(Throwable cause) {
        super(cause);
    }

    public UserMessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
