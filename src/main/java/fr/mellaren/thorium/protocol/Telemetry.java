/*
 * Adds a device id and flags to the Vms contract.
 */
package fr.mellaren.thorium.protocol;

import cls.thoriumx.IridiumServiceAPI.Vms;

public interface Telemetry extends Vms {

    String getDeviceId();

    int getFlags();
}
