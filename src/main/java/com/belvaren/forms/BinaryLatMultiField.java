/*
 * Encodes a latitude as a fixed-width bit string. The value comes either from four separate
 * answers (degrees, minutes, seconds and a hemisphere sign) or from one answer holding a
 * hemisphere letter, degrees, minutes and seconds separated by spaces. The constructor picks the
 * mode from the number of definition parts and stores the question keys and the bit width. format
 * collects the four components, falling back to defaults on bad input, then shifts the value by
 * 90, scales it to ten-thousandths and encodes it through FormProcessor.encodeBits.
 */
package com.belvaren.forms;

import java.util.Map;

import com.obvavik.utils.Logger;

public class BinaryLatMultiField extends FormField {

    private static final String TAG = BinaryLatMultiField.class.getName();
    private String latDegressQuestion;
    private String latMinutesQuestion;
    private String latSecondsQuestion;
    private String latHemQuestion;

    private int bits;
    private String latQuestion;
    /**
     * Set to 5 or 2 to match the part count of the definition; format branches on it.
     */
    private int mode;

    public BinaryLatMultiField(String definition) throws FormProcessingException {
        super(17);

        String[] parts = definition.trim().split(",");

        // Five parts hold the degrees, minutes, seconds and hemisphere questions, followed by the
        // bit width.
        if (parts.length == 5) {
            latDegressQuestion = parts[0].trim();
            latMinutesQuestion = parts[1].trim();
            latSecondsQuestion = parts[2].trim();
            latHemQuestion = parts[3].trim();
            mode = 5;

            Logger.debug(TAG, "BinaryLatMultiField mLatDegressQuestion " + latDegressQuestion);
            Logger.debug(TAG, "BinaryLatMultiField mLatMinutesQuestion " + latMinutesQuestion);
            Logger.debug(TAG, "BinaryLatMultiField mLatSecondsQuestion " + latSecondsQuestion);
            Logger.debug(TAG, "BinaryLatMultiField mLatHemQuestion " + latHemQuestion);


            try {
                bits = Integer.parseInt(parts[4].trim());
                Logger.debug(TAG, "BinaryLatMultiField mBits " + bits);
            } catch (NumberFormatException e) {
                throw new FormProcessingException(e);
            }
        }
        else if (parts.length == 2){
            latQuestion = parts[0].trim();

            mode =2;

            try {
                bits = Integer.parseInt(parts[1].trim());
                Logger.debug(TAG, "BinaryLatMultiField mBits " + bits);
            } catch (NumberFormatException e) {
                throw new FormProcessingException(e);
            }
        }

        else {
            throw new FormProcessingException(
                    "BinaryLatMultiField field requires five or two parts in definition: " + definition);
        }
    }

    @Override
    public String format(Map<String, String> answers) throws FormProcessingException {

        // These defaults stand for any component that is missing or fails to parse, so a missing
        // hemisphere reads as north.
        int deg=0, min=0, sec=0, hem=1;

        // This mode has no early return. With none of the four questions answered the value is
        // latitude 0, which becomes 90 after the shift and is encoded as 900000.
        if(mode==5) {

            if (answers.containsKey(latDegressQuestion)) {
                try {
                    deg = Integer.valueOf(answers.get(latDegressQuestion).trim());
                } catch (NumberFormatException e) {

                    Logger.errorWithStackTrace(TAG, "Bad answer for lat degrees: " + answers.get(latDegressQuestion).trim(), e);
                }
            }

            if (answers.containsKey(latMinutesQuestion)) {
                try {
                    min = Integer.valueOf(answers.get(latMinutesQuestion).trim());
                } catch (NumberFormatException e) {

                    Logger.errorWithStackTrace(TAG, "Bad answer for lat minutes: " + answers.get(latMinutesQuestion).trim(), e);
                }
            }

            if (answers.containsKey(latSecondsQuestion)) {
                try {
                    sec = Integer.valueOf(answers.get(latSecondsQuestion).trim());
                } catch (NumberFormatException e) {

                    Logger.errorWithStackTrace(TAG, "Bad answer for lat seconds: " + answers.get(latSecondsQuestion).trim(), e);
                }
            }

            if (answers.containsKey(latHemQuestion)) {
                try {
                    // The hemisphere answer is used as a multiplier, so -1 gives a southern
                    // latitude and 1 a northern one.
                    hem = Integer.valueOf(answers.get(latHemQuestion).trim());
                } catch (NumberFormatException e) {

                    Logger.errorWithStackTrace(TAG, "Bad answer for lat hemisphere: " + answers.get(latHemQuestion).trim(), e);
                }
            }
        }
        else if(mode==2){
            if (!answers.containsKey(latQuestion)) {
                return "";
            }
            try {
                String lat = answers.get(latQuestion).trim();
                // Tokens are split on single spaces: the hemisphere letter first, then degrees
                // with the degree sign stripped, then minutes and seconds with apostrophes
                // stripped. A letter other than N or S counts as north.
                String[] split = lat.split(" ");
                if(split[0].equals("N")){
                    hem = 1;
                }
                else if(split[0].equals("S")){
                    hem = -1;
                }
                else{
                    hem = 1;
                }
                deg = Integer.valueOf(split[1].replace("°",""));
                min = Integer.valueOf(split[2].replace("'",""));
                sec = Integer.valueOf(split[3].replace("'",""));

                Logger.debug(TAG,"lATITUDE : "+lat);

            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {

                // On a parse or index error, the components read before the failure are kept and
                // the rest stay at their defaults.
                Logger.errorWithStackTrace(TAG, "Bad answer for lat: " + answers.get(latQuestion).trim(), e);
            }
        }

        Logger.debug(TAG,"Deg : "+deg);
        Logger.debug(TAG, "Min : " + min);
        Logger.debug(TAG, "Sec : " + sec);
        Logger.debug(TAG, "Hem : " + hem);


        // For "S 33° 52' 10'", the sum is about 33.86944; times -1 plus 90 gives about 56.13056.
        double latValue = (deg+(min/60.0)+(sec/3600.0))*hem+90;


        // Adding 0.5 before truncation rounds to the nearest unit for these non-negative values:
        // 561305.56 becomes 561306.
        int answerInt = (int) ((latValue) * 10000 + 0.5);

        String strVal = FormProcessor.encodeBits(answerInt, bits);

        Logger.debug(TAG, "BinaryLatMultiField return answer is " + strVal);
        return strVal;

    }



}
