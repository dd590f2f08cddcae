/*
 * Encodes a latitude answer as a fixed-width bit string. The constructor reads the question key
 * and the bit width from a two-part definition. format converts the answer to decimal degrees
 * according to how many spaces it contains, then shifts it by 90 so southern values stay
 * non-negative. It scales the result to ten-thousandths of a degree and fits its binary form to
 * the configured width.
 */
package com.belvaren.forms;

import java.util.Map;

import com.obvavik.utils.Logger;

import org.apache.commons.lang3.StringUtils;

public class BinaryLatField extends FormField {

    private static final String TAG = BinaryLatField.class.getSimpleName();
    private String question;
    private int bits;
    /**
     * Overwritten at the start of each format call, so no value carries over between calls.
     */
    private double latValue;

    public BinaryLatField(String definition) throws FormProcessingException {
        super(11);

        String[] parts = definition.trim().split(",");

        if (parts.length != 2) {
            throw new FormProcessingException(
                    "BinaryLatField field requires two parts in definition: " + definition);
        }
        question = parts[0].trim();
        Logger.debug(TAG, "BinaryLatField mQuestion " + question);

        try {
            bits = Integer.parseInt(parts[1].trim());
        } catch (NumberFormatException e) {
            throw new FormProcessingException(e);
        }
    }

    @Override
    public String format(Map<String, String> answers) throws FormProcessingException {

        if (answers.containsKey(question)) {
            String tempString = "";
            latValue = 0;
            String strVal = answers.get(question);
            Logger.debug(TAG, "BinaryLatField answer is "+strVal);
            if(strVal.trim().length()>0) {

                // The space count picks the notation. None means decimal degrees, and two or three
                // hand the trimmed text to parseDegreesMinutes or parseDegreesMinutesSeconds. Any
                // other count is encoded as latitude 0.
                int num = StringUtils.countMatches(strVal.trim(), " ");

                switch (num){

                    case 0:
                    try {
                        // Double.valueOf ignores surrounding whitespace, so the untrimmed answer
                        // parses the same as the trimmed one.
                        latValue = Double.valueOf(strVal);
                    } catch (NumberFormatException e) {
                        throw new FormProcessingException(e);
                    }
                    break;

                    case 2:
                    latValue = parseDegreesMinutes(strVal.trim());
                    break;

                    case 3:
                    latValue = parseDegreesMinutesSeconds(strVal.trim());
                    break;

                    default:
                    latValue = 0.0;
                }

                latValue += 90.0;

                // For -33.8688, the shift gives 56.1312 and scaling gives 561312, a 20-bit number.
                // The whole range from 0 to 1800000 fits in 21 bits.
                int answerInt = (int) Math.round(latValue * 10000);

                tempString = String.valueOf(answerInt);
                Logger.debug(TAG, "BinaryLatField temp" + tempString);
                strVal = Long.toBinaryString(answerInt);

                Logger.debug(TAG, "BinaryLatField temp value" + strVal+":size is" + strVal.length());

                // A form that is too long keeps its low-order bits; one that is too short gets
                // leading zeros up to bits characters.
                if (bits < strVal.length()) {
                    Logger.debug(TAG, "BinaryLatField " + bits + "::" + strVal.length());
                    String reverse = new StringBuilder(strVal).reverse().substring(0, bits);
                    strVal = new StringBuilder(reverse).reverse().toString();
                } else if (bits > strVal.length()) {
                    Logger.debug(TAG, "BinaryLatField " + bits + "::" + strVal.length());
                    String reverse = new StringBuilder(strVal).reverse().toString();
                    int zerosToAdd = bits - reverse.length();

                    for (int i = 0; i < zerosToAdd; i++) {
                        reverse = new StringBuilder(reverse).append("0").toString();
                    }
                    strVal = new StringBuilder(reverse).reverse().toString();
                }

                Logger.debug(TAG, "BinaryLatField return answer is " + strVal);
                return strVal;
            }
        }
        return "";
    }

}
