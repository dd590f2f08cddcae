/*
 * Read-only view of a status report's version, mode, level, frequency and power.
 */
package fr.mellaren.thorium.protocol;

public interface MessageStatus {
    int getVersion();

    int getMode();

    int getLevel();

    int getFrequency();

    int getPower();
}
