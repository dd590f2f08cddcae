/*
 * Encodes the letters of a form answer as a fixed number of five-bit codes. The constructor parses
 * question,length plus an optional fixed flag. format takes the value under the question key, or
 * the question text itself when fixed, and emits one code per position up to length, padding past
 * the end of the value.
 */
package com.belvaren.forms;

import com.obvavik.utils.Logger;

import java.util.Map;

public class BinaryCodeField extends FormField
{
    private static final String TAG = BinaryCodeField.class.getSimpleName();
    private String question;
    /**
     * Number of five-bit codes emitted, so a non-blank value always gives 5 * length bits, and
     * characters beyond this position are dropped.
     */
    private int length;
    private boolean fixed;


    public BinaryCodeField(String def) throws FormProcessingException
    {
        super(14);

        Logger.debug(TAG, "BinaryCodeField def " + def);

        String[] parts = def.trim().split(",");

        // Accepts question,length with an optional third part; only the length is trimmed before
        // parsing.
        if (parts.length != 2 && parts.length != 3) {
            throw new FormProcessingException(
                    "BinaryCodeField field requires two parts in definition: " + def);
        }

        question = parts[0].trim();

        Logger.debug(TAG, "BinaryCodeField mQuestion " + question);

        try {
            length = Integer.parseInt(parts[1].trim());

        } catch (NumberFormatException ex) {
            throw new FormProcessingException(ex);
        }

        fixed = (parts.length == 3 && parts[2].equals("fixed"));

    }

    @Override
    public String format(Map<String, String> data)
            throws FormProcessingException {

        String result = "";

        if ((!fixed && data.containsKey(question)) || fixed) {

            String stringinoutput;

            if (fixed) {
                stringinoutput = question;
            } else {
                stringinoutput = data.get(question);
            }

            // A blank value yields an empty string, not a run of padding codes.
            if (stringinoutput.trim().length() > 0) {
                Logger.debug(TAG, "Input: " + stringinoutput);

                for (int i = 0; i < length; i++) {
                    String binaryStr;
                    if (i < stringinoutput.length()) {
                        // Letters map to their zero-based alphabet position, so 'a' and 'A' give 0
                        // and 'Z' gives 25. Characters below 'A' give negative numbers, whose
                        // two's-complement string is later cut to its low five bits; for example,
                        // '0' gives -17, which becomes 01111.
                        int num = Character.toUpperCase(stringinoutput.charAt(i)) - 65;
                        binaryStr = Integer.toBinaryString(num);
                    } else {
                        Logger.debug(TAG, "Append space 11010");
                        // Positions past the end of the value get 11010, which is 26, one past the
                        // code for 'Z'.
                        binaryStr = "11010";
                    }
                    int requiredSize = 5;
                    // Fixes each code at five digits by keeping the low five bits of a longer
                    // string or left-padding a shorter one; "AB" with length 3 therefore yields
                    // 00000 00001 11010.
                    if (requiredSize < binaryStr.length()) {
                        binaryStr = new
                                StringBuilder(binaryStr).reverse().substring(0, requiredSize);
                        binaryStr = new StringBuffer(binaryStr).reverse().toString();
                    } else if (requiredSize > binaryStr.length()) {
                        binaryStr = new StringBuilder(binaryStr).reverse().toString();
                        int n = requiredSize - binaryStr.length();
                        for (int j = 0; j < n; j++) {
                            binaryStr = new StringBuilder(binaryStr).append("0").toString();
                        }
                        binaryStr = new StringBuffer(binaryStr).reverse().toString();
                    }

                    Logger.debug(TAG, "Char code: " + binaryStr);
                    result = new StringBuilder(result).append(String.valueOf(binaryStr)).toString();
                }

                Logger.debug(TAG, "Final output: " + result);

            }

        }

        return result;
    }
}
