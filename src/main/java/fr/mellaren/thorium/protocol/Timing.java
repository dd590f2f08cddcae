package fr.mellaren.thorium.protocol;

import java.util.Date;

/**
 * Read-only timing and size metadata; the send time is a java.util.Date.
 */
public interface Timing {

    Date getSentAt();

    int getCount();

    int getSize();

    int getChecksum();

    int getVersion();
}
