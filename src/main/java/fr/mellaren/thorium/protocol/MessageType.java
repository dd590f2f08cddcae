/*
 * Enumerates message kinds, each with a display label and a numeric code from 1 to 5; NO_MESSAGE
 * is a constant of its own.
 */
package fr.mellaren.thorium.protocol;

public enum MessageType {
    MAIL("Mail", 1),
    EFORM("E-Form", 2),
    FREEFORM("FreeForm", 3),
    ALERT("Alert", 4),
    NO_MESSAGE("NoMessage", 5);

    public String getLabel() {
        return label;
    }

    public int getCode() {
        return code;
    }

    private String label;

    private int code;

    MessageType(String label, int code) {
        this.label = label;
        this.code = code;
    }
}
