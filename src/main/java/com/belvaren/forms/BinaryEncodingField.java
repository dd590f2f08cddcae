/*
 * Encodes a text answer as a bit string: an optional prefix holding the answer's byte count,
 * followed by eight bits for each byte of the answer in the configured character set. The
 * constructor parses a comma-separated definition into the question key, the prefix width and the
 * charset. format then looks up that question in the answer map and builds the string with the two
 * static helpers, textToBinary and toPaddedBinary.
 */
package com.belvaren.forms;

import android.text.TextUtils;

import com.obvavik.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;

public class BinaryEncodingField extends FormField {

    private static final String TAG = BinaryEncodingField.class.getSimpleName();
    private String question;
    /**
     * Width of the byte-count prefix; a value of zero or less leaves the prefix out.
     */
    private int bits;
    private String charset;
    private static final String ASCII_CHARSET = "US-ASCII";

    public BinaryEncodingField(String definition) throws FormProcessingException {
        super(20);

        // The definition is question,bits[,charset]. Fewer than two parts is rejected, and the
        // third part is read only when there are exactly three, so four or more parts fall back to
        // US-ASCII.
        String[] parts = definition.trim().split(",");

        Logger.debug(TAG, "BinaryEncodingField parts length "+parts.length);
        if (parts.length > 1) {
            question = parts[0].trim();
        }
        else{
            throw new FormProcessingException(
                    "BinaryEncodingField field requires two or three parts in definition: " + definition);
        }
        try {
            bits = Integer.valueOf(parts[1].trim());

        } catch (NumberFormatException e) {
            throw new FormProcessingException(e);
        }

        if(parts.length==3){
            charset = parts[2].trim();
        }

        // isEmpty is checked first, so a missing charset never reaches Charset.isSupported.
        if(TextUtils.isEmpty(charset) || !Charset.isSupported(charset)) {
            charset = ASCII_CHARSET;
        }
    }

    @Override
    public String format(Map<String, String> answers) throws FormProcessingException {

        if (answers.containsKey(question)) {
            String value = answers.get(question);

            Logger.debug(TAG, "Pre-answer: " + value);

            // A blank answer, or a question absent from the map, yields an empty string.
            if(value.trim().length()>0) {

                String binary="";
                int length=-1;
                try {
                    // length counts encoded bytes, not characters. It stays -1 only when the
                    // charset is rejected, and then no prefix is written.
                    length = value.getBytes(charset).length;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Logger.error(TAG, "Unsupported encoding: "+charset);
                }

                if(bits>0 && length>0){
                    binary = toPaddedBinary(length, bits);
                }

                Logger.debug(TAG, "Length: "+length+" "+binary);
                Logger.debug(TAG, "TextToBinary(answer): "+textToBinary(value, charset));
                // With bits 4 and the answer "Hi" in US-ASCII, the prefix is 2 as 0010 and the
                // bytes give 01001000 and 01101001, so the result is 00100100100001101001.
                String finalValue = binary+textToBinary(value, charset);

                Logger.debug(TAG, "Final value: "+finalValue);

                return finalValue;

            }
        }
        return "";
    }
    public static String textToBinary(String text, String charset) {
        byte[] bytes = null;
        try {

            bytes = text.getBytes(charset);
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
            Logger.error(TAG, "Unsupported encoding: "+charset);
            // An unknown charset gives an empty string rather than an exception.
            return "";
        }

        StringBuilder binary = new StringBuilder();
        for (byte b : bytes)
        {
            // Each pass tests bit 7 and shifts left, so the byte is emitted most significant bit
            // first. Sign extension of negative bytes only sets bits above 7, so it never shows in
            // the output.
            int val = b;
            for (int i = 0; i < 8; i++)
            {
                binary.append((val & 128) == 0 ? 0 : 1);
                val <<= 1;
            }
        }
        return binary.toString();
    }

    public static String toPaddedBinary(int number, int bits) {

        // Fits number into exactly bits characters: longer forms keep their low-order bits and
        // shorter ones get leading zeros. For example, 13 (1101) becomes 101 with bits 3 and
        // 001101 with bits 6.
        String str = Integer.toBinaryString(number);

        if(bits < str.length()) {
            String reverse = new StringBuilder(str).reverse().substring(0, bits);
            str = new StringBuilder(reverse).reverse().toString();
        } else if(bits > str.length()) {
            String reverse = new StringBuilder(str).reverse().toString();
            int zerosToAdd = bits - reverse.length();

            for(int i = 0; i < zerosToAdd; i++) {
                reverse = reverse + "0";
            }
            str = new StringBuilder(reverse).reverse().toString();
        }
        return str;
    }

}
