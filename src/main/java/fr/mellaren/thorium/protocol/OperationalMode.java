/*
 * Enumerates whether to stay in or leave operational mode, each with a description and a code: 0
 * for staying and 1 for leaving.
 */
package fr.mellaren.thorium.protocol;

public enum OperationalMode {
    STAY_OPERATIONAL_MODE("Say in operational mode", 0),
    LEAVE_OPERATIONAL_MODE("Leave operational mode", 1);

    public String getDescription() {
        return description;
    }

    public int getCode() {
        return code;
    }

    private String description;

    private int code;

    OperationalMode(String description, int code) {
        this.description = description;
        this.code = code;
    }
}
