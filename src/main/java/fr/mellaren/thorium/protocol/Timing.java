/*
 * Read-only view of a dated event with duration, category, code and flag.
 */
package fr.mellaren.thorium.protocol;

import java.util.Date;

public interface Timing {

    Date getDate();

    int getDuration();

    int getCategory();

    int getCode();

    int getFlag();
}
