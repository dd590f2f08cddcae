/*
 * Encodes a multi-line species answer as a count of packets followed by the packets themselves,
 * each a fixed-width binary record. The constructor reads a header line with the question key and
 * field widths, then a table of match rows that translate size labels into numeric codes. For each
 * answer line, format finds the quantity, the unit, an optional species code in parentheses and an
 * optional size, then builds one packet from species, unit, quantity, size flag and size category.
 * A large quantity may be split across several packets. The total count is checked against its
 * width, which sets the flag that getOverLimit reports after the call.
 */
package com.belvaren.forms;

import com.obvavik.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BinarySpeciesField extends FormField {

    private static final String TAG = BinarySpeciesField.class.getSimpleName();
    /**
     * Match patterns for each table row; the result for row i is answers.get(i) in the parallel
     * list below.
     */
    private ArrayList<ArrayList<String>> rows;
    /**
     * Result values of the table rows. Inside format this list is hidden by the parameter of the
     * same name, and only findMatchingAnswer reads it.
     */
    private ArrayList<String> answers;
    /**
     * Parsed BooleanExpression for each pattern containing && or ||, keyed by the pattern text, so
     * repeated patterns share one entry.
     */
    private HashMap<String, BooleanExpression> tests;
    /**
     * Set by the most recent format call when the packet count needs more than countBits bits.
     */
    private boolean overLimit = false;

    private String question;

    private int countBits; //bits of the species packet count
    private int speciesBits; //number of 5-bit characters of the species code
    private int unitBits; //bits of the unit flag
    private int quantityBits; //bits of the quantity
    private int sizeFlagBits; //bits of the size flag : "Does the variable contains size category?"
    private int sizeCodeBits; //bits of each digit of the size category


    /**
     * When true, a quantity above the largest value quantityBits can hold is split over several
     * packets instead of being fit to quantityBits.
     */
    private boolean multiplePackets;

    public BinarySpeciesField(String mdifinition) throws FormProcessingException {
        super(19);
        if (mdifinition == null) {
            throw new FormProcessingException(
                    "Null field definition for multi question field.");
        }

        rows = new ArrayList<>();
        answers = new ArrayList<>();
        tests = new HashMap<String, BooleanExpression>();

        BufferedReader reader = new BufferedReader(new StringReader(
                mdifinition));
        try {
            String line = reader.readLine();
            boolean firstLine = true;
            while (line != null) {
                if (line.trim().length() > 0) {
                    // The header is
                    // question,countBits,speciesBits,unitBits,quantityBits,sizeFlagBits,sizeCodeBits,multiplePackets.
                    // Only the text 1 in the last part enables multiple packets.
                    String[] parts = line.split(",");

                    if (firstLine) {
                        firstLine = false;
                        if (parts.length != 8) {
                            throw new FormProcessingException(
                                    "BinaryCodeField field requires two parts in definition: " + mdifinition);
                        }
                        question = parts[0].trim();
                        Logger.debug(TAG, "BinarySpeciesField mQuestion " + getQuestion());

                        try {
                            countBits = Integer.parseInt(parts[1].trim());
                            speciesBits = Integer.parseInt(parts[2].trim());
                            unitBits = Integer.parseInt(parts[3].trim());
                            quantityBits = Integer.parseInt(parts[4].trim());
                            sizeFlagBits = Integer.parseInt(parts[5].trim());
                            sizeCodeBits = Integer.parseInt(parts[6].trim());
                            multiplePackets = parts[7].trim().equals("1") ? true : false;
                        } catch (NumberFormatException e) {
                            throw new FormProcessingException(e);
                        }


                    } else {
                        // On a table line, every part but the last is a pattern for
                        // findMatchingAnswer and the last is the value returned when all patterns
                        // match. A line with a single part yields an empty row, which matches any
                        // answer.
                        ArrayList<String> row = new ArrayList<String>();
                        for (int i = 0; i < parts.length - 1; i++) {
                            String part = parts[i].trim();
                            row.add(part);
                            if (hasLogicalOperator(part)) {
                                tests.put(part,
                                        new BooleanExpression(part));
                            }
                        }
                        rows.add(row);
                        answers.add(parts[parts.length - 1].trim());
                    }
                }
                line = reader.readLine();
            }
        } catch (IOException e) {
            throw new FormProcessingException(e);
        }
    }

    /**
     * Meaningful only after format has run; it reports the result of the latest call.
     */
    public boolean getOverLimit(){
        return overLimit;
    }

    @Override
    public String format(Map<String, String> answers) throws FormProcessingException {
        StringBuilder buffer = new StringBuilder();
        String answer = "";
        // Reset here so the flag reflects only this call.
        overLimit = false;

        if (answers.containsKey(question)) {
            String species = answers.get(question).trim();
            // Consecutive newlines count as one separator, so empty lines between entries produce
            // no extra entries.
            String[] speciesEach = species.split("\\n+");


            // Largest quantity one packet can hold, for example 255 when quantityBits is 8. The
            // filler packets of a split quantity carry this value.
            double maxNumberForNumberLength = Math.pow(2, quantityBits)-1;
            String binaryNumberPacket = encodeNumber(String.valueOf(maxNumberForNumberLength), quantityBits);

            int speciesCount = 0;

            for (int speIndex = 0; speIndex < speciesEach.length; speIndex++) {

                Logger.debug(TAG, "Species #" + speIndex +": "+speciesEach[speIndex]);

                String[] splitByComma = speciesEach[speIndex].split(",");

                int quantityIndex = 0;
                // quantityIndex becomes the first field that parses as a double. When no field
                // does it ends at 1, and when the first field is numeric it is 0.
                for(int j=0; j<splitByComma.length; j++){
                    if(isNumeric(splitByComma[j])){
                        quantityIndex = j;
                        break;
                    }
                    quantityIndex = 1;
                }
                // A line with no field after the quantity has no unit and gives no packet.
                if (quantityIndex + 1 >= splitByComma.length) {
                    continue;
                }
                String unit = splitByComma[quantityIndex+1].trim();
                String quantity = splitByComma[quantityIndex].trim();

                // Quantities that parse as doubles but not as ints, such as 1e3, are logged. Zero
                // and negative quantities are skipped silently, so they add neither a packet nor
                // to the count.
                if(isInteger(quantity)) {
                    if(Integer.valueOf(quantity) > 0) {
                        speciesCount++;

                        String binarySpecies = "";
                        if (speciesBits > 0) {

                            int quantityStart = 0;
                            // quantityStart is the character offset of the quantity field: each
                            // earlier field plus its comma. One less than that ends the text just
                            // before the comma, so 'Atlantic cod (COD), 12, kg' gives 'Atlantic
                            // cod (COD)'.
                            for (int k = 0; k < quantityIndex; k++) {
                                quantityStart += splitByComma[k].length() + 1;
                            }
                            String beforeQuantity = speciesEach[speIndex].substring(0, Math.max(0, quantityStart - 1));
                            String speciesCode = null;
                            if (beforeQuantity != null && beforeQuantity.contains(")") && beforeQuantity.contains("(")) {
                                // The code is the text between the last '(' and the last ')'.
                                // Without both brackets it stays null, encodeSpeciesCode returns
                                // an empty string, and the packet carries no species bits.
                                speciesCode = beforeQuantity.substring(beforeQuantity.lastIndexOf("(") + 1, beforeQuantity.lastIndexOf(")"));
                            }
                            binarySpecies = encodeSpeciesCode(speciesCode, speciesBits);
                        }
                        Logger.debug(TAG, "binary SPECIES " + binarySpecies);

                        String binaryUnit;
                        // Units starting with u, in any case, encode as 0. Everything else,
                        // including an empty unit, encodes as 1.
                        if (unit.length() > 0 && unit.toLowerCase().startsWith("u")) {
                            binaryUnit = toPaddedBinary(0, unitBits);
                        } else {
                            binaryUnit = toPaddedBinary(1, unitBits);
                        }
                        Logger.debug(TAG, "binary UNIT " + binaryUnit);

                        int nbPackets = 1;

                        String binaryQuantity = "";
                        if (quantityBits > 0) {

                            int numberQuantity = 0;
                            // Tonnes are converted to thousands before encoding, so 2 t becomes
                            // 2000.
                            if (unit.toLowerCase().startsWith("t")) {
                                numberQuantity = Integer.valueOf(quantity) * 1000;
                            } else {
                                //not a tonne
                                numberQuantity = Integer.valueOf(quantity);
                            }

                            Logger.debug(TAG, "Quantity: " + numberQuantity);
                            Logger.debug(TAG, "Multiple packets enabled: " + multiplePackets);

                            if (numberQuantity > maxNumberForNumberLength && multiplePackets) {

                                // With quantityBits 8, a quantity of 600 over a maximum of 255
                                // gives ceil(2.35) = 3 packets. 600 mod 255 = 90 goes into this
                                // packet and the two repeats carry 255 each, totalling 600. An
                                // exact multiple puts the maximum here instead of 0.
                                nbPackets = (int)Math.ceil(numberQuantity / maxNumberForNumberLength);
                                double remaining=0.0;
                                if((int)(numberQuantity % maxNumberForNumberLength)!=0){
                                    remaining = numberQuantity % maxNumberForNumberLength;
                                }
                                else{
                                    remaining = maxNumberForNumberLength;
                                }
                                Logger.debug(TAG, "Quantity divided in " + nbPackets + " packets of " + maxNumberForNumberLength + " and " + (remaining));

                                binaryQuantity = toPaddedBinary((int) remaining, quantityBits);

                            } else {

                                // Without splitting, a quantity wider than quantityBits keeps only
                                // its low-order bits.
                                binaryQuantity = toPaddedBinary(numberQuantity, quantityBits);
                            }
                        }
                        Logger.debug(TAG, "binary QUANTITY " + binaryQuantity);

                        String binarySizeFlag = null;
                        String binarySizeCategory = null;

                        //optional
                        if(quantityIndex==(splitByComma.length-2) || sizeCodeBits==0){
                            binarySizeFlag = toPaddedBinary(0, sizeFlagBits);
                            binarySizeCategory = "";

                        }
                        else{
                            binarySizeFlag = toPaddedBinary(1, sizeFlagBits);
                            String size = splitByComma[quantityIndex+2].trim();
                            Logger.debug(TAG, "Size: " + size);

                            //optional
                            if (size.length() > 0 && sizeCodeBits > 0) {
                                try {
                                    // The size label is translated through the table. When no row
                                    // matches, the empty result fails to parse and the catch below
                                    // writes flag 0 with no category.
                                    int numberSize = Integer.valueOf(findMatchingAnswer(size));
                                    Logger.debug(TAG, "Size Code " + numberSize);
                                    if (numberSize > 0) {
                                        // Category bits are the species bits again, followed by
                                        // the tens digit and the units digit, each in sizeCodeBits
                                        // bits; code 37 gives digits 3 and 7. A code of 0 or less
                                        // keeps flag 1 with no category.
                                        binarySizeCategory = binarySpecies + encodeNumber(String.valueOf(numberSize / 10), sizeCodeBits) + encodeNumber(String.valueOf(numberSize % 10), sizeCodeBits);
                                    } else {
                                        binarySizeCategory = "";
                                    }
                                } catch (NumberFormatException e) {
                                    Logger.error(TAG, findMatchingAnswer(size) + " is not a valid size code");
                                    binarySizeFlag = toPaddedBinary(0, sizeFlagBits);
                                    binarySizeCategory = "";
                                }
                            } else {
                                binarySizeCategory = "";
                            }
                        }

                        Logger.debug(TAG, "binary SIZE FLAG " + binarySizeFlag);
                        Logger.debug(TAG, "binary SIZE " + binarySizeCategory);

                        // Fields are appended in packet order, and the repeats appended afterwards
                        // use the same order.
                        buffer.append(binarySpecies);
                        buffer.append(binaryUnit);
                        buffer.append(binaryQuantity);
                        buffer.append(binarySizeFlag);
                        buffer.append(binarySizeCategory);

                        Logger.debug(TAG, "Nb Packets: " + nbPackets);

                        if(nbPackets>1){

                            buffer.append(repeatPackets(nbPackets, binarySpecies, binaryUnit, binaryNumberPacket, binarySizeFlag, binarySizeCategory));

                            // Each extra packet counts toward the total that the prefix encodes.
                            speciesCount = speciesCount + nbPackets-1;
                        }

                    }
                }
                else{
                    Logger.error(TAG, quantity + " is not a valid quantity");
                }
            }


            Logger.debug(TAG, "TOTAL Nb of species packets: "+speciesCount);

            int packetLengthBits = countBits;

            // The count is over the limit when its binary form is longer than countBits, for
            // example 9 packets (1001) with countBits 3.
            if(Long.toBinaryString(speciesCount).length()>packetLengthBits){

                Logger.warn(TAG, "Over Limit");
                overLimit = true;
            }

            //prepend the total species packet count to buffer
            answer = FormProcessor.encodeBitsClamped(speciesCount, packetLengthBits, true) + buffer.toString();
        }

        // An unanswered question returns an empty string. An answered one whose lines yield no
        // packets still returns the count prefix for 0.
        return answer;
    }

    /**
     * Builds nbPackets-1 copies of the packet, using binaryNumber, the full-capacity quantity, in
     * place of the remainder.
     */
    private StringBuilder repeatPackets(int nbPackets, String binarySpecies, String binaryUnit, String binaryNumber, String binarySizeFlag, String binarySizeCategory){

        StringBuilder stringBuilder = new StringBuilder();
        Logger.debug(TAG, "Concatenate "+((nbPackets-1))+" times "+binarySpecies + binaryUnit + binaryNumber+ binarySizeFlag+binarySizeCategory);
        for(int i = 0; i< (nbPackets-1); i++){
            stringBuilder.append(binarySpecies); //species
            stringBuilder.append(binaryUnit); //unit
            stringBuilder.append(binaryNumber); //max number possible
            stringBuilder.append(binarySizeFlag); //size flag
            stringBuilder.append(binarySizeCategory); //size category
        }
        return stringBuilder;
    }

    /**
     * Parses numberParsed as a double and drops a leading minus sign by cutting the first
     * character of its string form. It then rounds to the nearest integer and fits the result to
     * lenBits, so '255.0' with 8 bits gives 11111111. Blank input, a lenBits of zero or less, or
     * unparsable text gives an empty string.
     */
    private String encodeNumber(String numberParsed, int lenBits) throws FormProcessingException {
        String tempString = "";
        String answer = "";
        double answerInt;
        if(numberParsed.trim().length()>0 && lenBits>0) {
            try {
                answerInt = Double.parseDouble(numberParsed);
            } catch (NumberFormatException e) {
                Logger.debug(TAG, numberParsed + " is not a number");
                return answer;
            }

            Logger.debug(TAG, "BinaryNumberField answerInt: " + answerInt);

            if (answerInt < 0) {

                String strTemp = String.valueOf(answerInt);
                tempString = new StringBuilder(strTemp).substring(1, strTemp.length());
            } else {
                tempString = String.valueOf(answerInt);
            }
            Logger.debug(TAG, "BinaryNumberField tempString: " + tempString);
            double temp = Double.valueOf(tempString);

            answer = toPaddedBinary((int) Math.round(temp), lenBits);
        }
        return answer;
    }

    /**
     * Returns an empty string when bits is zero or less, so a zero-width field adds nothing to the
     * packet. Otherwise the number is fit to exactly bits characters: long forms keep their
     * low-order bits and short ones gain leading zeros. A negative int is widened to long, so it
     * starts from its 64-bit two's-complement form.
     */
    private String toPaddedBinary(int number, int bits) throws FormProcessingException {
        String answer = "";
        if(bits>0) {

            String str = Long.toBinaryString(number);
            Logger.debug(TAG, number + " to binary: " + str);

            if (bits < str.length()) {
                String reverse = new StringBuilder(str).reverse()
                        .substring(0, bits);
                str = new StringBuffer(reverse).reverse().toString();
            } else if (bits > str.length()) {
                String reverse = new StringBuilder(str).reverse()
                        .toString();
                int zerosToAdd = bits - reverse.length();

                for (int i = 0; i < zerosToAdd; i++) {
                    reverse = new StringBuilder(reverse).append("0").toString();
                }
                str = new StringBuffer(reverse).reverse().toString();
            }
            answer = String.valueOf(str);
            Logger.debug(TAG, "After trim, " + number + " to binary: " + answer);
        }
        return answer;
    }

    /**
     * Emits lenBits groups of 5 bits, one per code letter from A = 0 to Z = 25. Positions past the
     * end of the code get 11010 (26), and characters beyond lenBits are dropped. For COD with
     * lenBits 4 this gives 00010 01110 00011 11010.
     */
    private String encodeSpeciesCode(String speciesParsed, int lenBits){

        String char0_5 = "";
        if(speciesParsed!=null && speciesParsed.trim().length()>0) {
            Logger.debug(TAG, "Input: " + speciesParsed);
            for (int i = 0; i < lenBits; i++) {
                String char5 = "";
                if (i < speciesParsed.length()) {
                    int value = Character.toUpperCase(speciesParsed.charAt(i)) - 65;
                    char5 = Integer.toBinaryString(value);
                } else {
                    Logger.debug(TAG, "Append space 11010");
                    char5 = "11010";
                }
                // Values wider than 5 bits, such as the 32-bit form of a negative difference, keep
                // their low 5 bits; narrower ones get leading zeros.
                if (5 < char5.length()) {
                    String reverse = new StringBuilder(char5).reverse()
                            .substring(0, 5);
                    char5 = new StringBuffer(reverse).reverse().toString();
                } else if (5 > char5.length()) {
                    String reverse = new StringBuilder(char5).reverse()
                            .toString();
                    int zerosToAdd = 5 - reverse.length();

                    for (int j = 0; j < zerosToAdd; j++) {
                        reverse = new StringBuilder(reverse).append("0").toString();
                    }
                    char5 = new StringBuffer(reverse).reverse().toString();
                }
                Logger.debug(TAG, "Char code " + char5);

                char0_5 = char0_5 + char5;
            }
        }
        return char0_5;
    }

    public String getQuestion() {
        return question;
    }

    /**
     * Integer.parseInt does no trimming, so the quantity is trimmed before this test.
     */
    private static boolean isInteger(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Accepts anything Double.parseDouble does, including surrounding spaces, exponents and NaN.
     */
    public static boolean isNumeric(String str) {
        boolean result = false;
        try {
            Double.parseDouble(str);
            result = true;
        } catch (NumberFormatException e) {
        }
        return result;
    }

    /**
     * Tries table rows in definition order and returns the result of the first row whose every
     * pattern matches, or an empty string when none does.
     */
    public String findMatchingAnswer(String answer)
            throws FormProcessingException {
        for (int i = 0; i < rows.size(); i++) {
            ArrayList<String> row = rows.get(i);
            int matches = 0;
            for (int j = 0; j < row.size(); j++) {
                String str = row.get(j);
                // A * pattern matches anything. A pattern with && or || is evaluated by its
                // BooleanExpression, and plain text must equal the answer. Text containing *
                // matches when the answer contains it with every * removed, so L* matches Large. A
                // plain pattern that differs stops checking the row at once.
                if (str.equals("*")) {
                    matches++;
                } else if (hasLogicalOperator(str)) {
                    String[] values = new String[]{answer};
                    Logger.debug("FP", "Testing: " + answer + " against " + str);
                    if (tests.get(str).matches(values)) {
                        Logger.debug("FP", "Result: true");
                        matches++;
                    } else {
                        Logger.debug("FP", "Result: false");
                    }
                } else if (str.equals(answer)) {
                    matches++;
                } else if (str.contains("*")) {
                    if (answer.contains(str.replace("*", ""))) {
                        matches++;
                    }
                } else {
                    break;
                }
            }
            // A row matches only when every pattern was counted. A failed boolean or wildcard test
            // leaves the count short even though the loop went on.
            if (matches == row.size()) {
                return answers.get(i);
            }
        }
        return "";
    }

    /**
     * Decides both which table patterns get a BooleanExpression at construction and which are
     * evaluated through it during matching, so the two sets stay the same.
     */
    private boolean hasLogicalOperator(String str) {
        return (str.contains("&&") || str.contains("||"));
    }

    public int getCountBits() {
        return countBits;
    }
}
