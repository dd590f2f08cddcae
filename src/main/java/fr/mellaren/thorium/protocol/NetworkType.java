/*
 * Enumerates the two network types, Iridium and cellular, each with a display name and a code of 0
 * or 1.
 */
package fr.mellaren.thorium.protocol;

public enum NetworkType {
    IRIDIUM("Iridium", 0),
    CELLULAR("Cellular", 1);

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }

    private String name;
    private int code;

    NetworkType(String name, int code) {
        this.name = name;
        this.code = code;
    }
}
