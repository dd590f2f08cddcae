/*
 * Read-only view of a device's status code, name and description.
 */
package fr.mellaren.thorium.protocol;

public interface DeviceInfo {

    int getStatus();

    String getName();

    String getDescription();
}
