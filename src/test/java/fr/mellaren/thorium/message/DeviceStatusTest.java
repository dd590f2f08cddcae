package fr.mellaren.thorium.message;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeviceStatusTest {

    @Test
    public void statusLineIsReadFieldByFieldWithFieldFourInHex() {
        DeviceStatus status = new DeviceStatus("ST,3,1,5,1A,7");
        assertEquals(3, status.getLength());
        assertEquals(1, status.getOffset());
        assertEquals(5, status.getChecksum());
        assertEquals(26, status.getSequence());
        assertEquals(7, status.getPriority());
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void shortStatusLineIsRefused() {
        new DeviceStatus("ST,3,1");
    }
}
