package fr.mellaren.thorium.beacon;

/**
 * Beacon type a user can choose; the code is the name stored in the beacon type preference and
 * read back through Constellation.fromName.
 */
public enum BeaconType {
    LEO("LEO"),
    TST("TST");

    private String code;

    BeaconType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
