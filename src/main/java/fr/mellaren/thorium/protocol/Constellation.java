/*
 * Lists constellation values, each with a display name and a numeric code from 1 to 5; fromName
 * maps a name back to its constant.
 */
package fr.mellaren.thorium.protocol;

public enum Constellation {

    LEO("LEO", 1),
    TST("TST", 2),
    TRITON("TRITON", 3),
    LEO_OR_TST("LEO_OR_TST", 4),
    THORIUMX("THORIUMX", 5);

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    private String name;
    private int code;

    Constellation(String name, int code) {
        this.name = name;
        this.code = code;
    }

    public static Constellation fromName(String name) {
        // Names that match nothing, including null, fall back to LEO.
        Constellation result = LEO;
        for(int i = 0; i < Constellation.values().length; i++) {
            if (Constellation.values()[i].getName().equals(name)) {
                result = Constellation.values()[i];
                break;
            }
        }

        return result;
    }
}
