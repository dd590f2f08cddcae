package com.belvaren.util;

/**
 * A utility class that collects binary digit strings and returns them as bytes.
 */
public class BitWriter {

    private static final String TAG = BitWriter.class.getSimpleName();

    StringBuilder bits;

    public BitWriter(){
        bits = new StringBuilder();
    }

    /**
     * Appends the binary digits of an int to the buffer; the length is not used.
     * @param value
     * @param length
     */
    public void appendBinary(int value, int length) {
        // No leading zeros are written: 5 appends "101" whatever length is.
        String x = Integer.toBinaryString(value);
        bits.append(x);
    }

    /**
     * Returns merged array
     */
    public byte[] toBytes(){

        // Each digit becomes one byte, the character '0' or '1'.
        return String.valueOf(bits).getBytes();
    }

}
