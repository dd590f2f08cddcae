/*
 * Checks that DeviceStatus reads the fields after the "ST" tag in order, parsing the fourth as hex
 * ("1A" gives 26). A line with too few fields throws ArrayIndexOutOfBoundsException.
 */
package fr.mellaren.thorium.message;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeviceStatusTest {

    @Test
    public void statusLineIsReadFieldByFieldWithFieldFourInHex() {
        DeviceStatus status = new DeviceStatus("ST,3,1,5,1A,7");
        assertEquals(3, status.getVersion());
        assertEquals(1, status.getMode());
        assertEquals(5, status.getLevel());
        assertEquals(26, status.getFrequency());
        assertEquals(7, status.getPower());
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void shortStatusLineIsRefused() {
        new DeviceStatus("ST,3,1");
    }
}
