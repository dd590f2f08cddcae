package com.belvaren.cm.events;

/**
 * Events posted on the default EventBus between the CM service and the beacon connection.
 */
public class ServiceEvents {

    /**
     * Posted when the connection to the beacon changes; CMService then re-reads the beacon's TID.
     */
    public static class ConnectionEvent {
    }
}
