package cls.thoriumx.IridiumServiceAPI;

import java.util.Date;

/**
 * A position fix: latitude and longitude as text, the fix time, status flags, altitude, satellite
 * count and speed.
 */
public interface Vms {

    /** latitude */
    String getPayload();

    /** longitude */
    String getSourceAddress();

    /** time of the fix */
    Date getReceivedTime();

    /** status flags */
    int getStatus();

    /** altitude */
    int getSize();

    /** number of satellites */
    int getCount();

    /** speed */
    float getPriority();
}
