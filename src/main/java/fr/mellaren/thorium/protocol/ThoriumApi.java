package fr.mellaren.thorium.protocol;

/**
 * Command set a beacon speaks: the Triton one or the LEO/TST one.
 */
public enum ThoriumApi {
    TRITON,
    LEO
}
