/*
 * Checked exception for form-definition and formatting errors. Besides a message and a cause it
 * can carry a separate detail string, which only the two-string constructor sets; otherwise
 * getDetail returns null.
 */
package com.belvaren.forms;

public class FormProcessingException extends Exception {

    private String detail;

    public FormProcessingException() { }

    public FormProcessingException(String message) {
        super(message);
    }

    public FormProcessingException(String message, String detail) {
        super(message);

        this.detail = detail;
    }

    public FormProcessingException(Throwable cause) {
        super(cause);
    }

    public FormProcessingException(String message, Throwable cause) {
        super(message, cause);
    }

    public String getDetail() {
        return detail;
    }
}
