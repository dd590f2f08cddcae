/*
 * Encodes a form answer as a bit string made of three pieces: an optional fixed-width count
 * prefix, eight bits for each byte of the text, and trailing zero bytes as padding. The
 * constructor splits a comma-separated definition into the question key, the prefix width, the
 * group size and an optional fixed flag. format reads the answer from the data map, or uses the
 * question text itself when fixed, and builds the string with AsciiToBinary. splitEqually cuts a
 * string into chunks of a given size.
 */
package com.belvaren.forms;

import com.obvavik.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BinaryAsciiField extends FormField
{
    private static final String TAG = BinaryAsciiField.class.getSimpleName();

    /**
     * Key looked up in the data map; when fixed is set, this text is itself what gets encoded.
     */
    private String question;
    /**
     * Width of the count prefix in binary digits; zero or less leaves the prefix out.
     */
    private int bits;
    /**
     * Group size in characters; the answer is counted and padded in groups of this many, and it
     * must be nonzero because format divides by it.
     */
    private int count;
    private boolean fixed;

    public BinaryAsciiField(String def) throws FormProcessingException
    {
        super(15);

        Logger.debug(TAG, "BinaryAsciiField def " + def);

        String[] parts = def.trim().split(",");

        Logger.debug(TAG, "BinaryAsciiField parts length " + parts.length);

        // Accepts question,bits,count plus an optional fourth part; any other number of
        // comma-separated parts is rejected.
        if (parts.length != 3 && parts.length != 4) {
            throw new FormProcessingException(
                    "BinaryAsciiField field requires three parts in definition: " + def);
        }

        question = parts[0].trim();

        Logger.debug(TAG, "BinaryAsciiField mQuestion " + question);

        // The two numbers are parsed as given, without trimming, so a space after a comma makes
        // parsing fail, and the failure is raised as FormProcessingException.
        try {
            bits = Integer.valueOf(parts[1]);
            count = Integer.valueOf(parts[2]);

            Logger.debug(TAG, "BinaryAsciiField mBits " + bits);
            Logger.debug(TAG, "BinaryAsciiField mCount " + count);

        } catch (NumberFormatException ex) {
            throw new FormProcessingException(ex);
        }

        // Only a fourth part exactly equal to "fixed" turns on fixed mode; any other text there is
        // ignored.
        fixed = (parts.length == 4 && parts[3].equals("fixed"));
    }

    @Override
    public String format(Map<String, String> data)
            throws FormProcessingException {

        String result = "";

        // Runs when fixed is set, or when the question key exists in data; otherwise the result
        // stays empty.
        if ((!fixed && data.containsKey(question)) || fixed) {

            String answer;

            if (!fixed) {
                answer = data.get(question);
            } else {
                //not actually the answer but the question
                answer = question;
            }

            Logger.debug(TAG, "BinaryAsciiField pre-answer" + answer);

            // A blank answer yields an empty string rather than a zero-group prefix.
            if (answer.trim().length() > 0) {
                int noofblanks = 0;

                //Search for equal size splitting
                int finalCount;
                // Rounds the group count up and records how many characters the last group lacks.
                // For example, length 10 with count 4 gives 10/4 = 2, then Math.round(2.5f) = 3
                // groups, and 4 - 2 = 2 blanks.
                if (answer.length() % count != 0) {
                    noofblanks = count - answer.length() % count;
                    finalCount = Math.round((answer.length() / count) + 0.5f);
                } else {
                    finalCount = answer.length() / count;
                }

                Logger.debug(TAG, "BinaryAsciiField mNoofBlanks" + noofblanks);

                String finalanswer = "";
                //Count_to_byte
                if (bits > 0) {
                    Logger.debug(TAG, "BinaryAsciiField mCount " + count);
                    Logger.debug(TAG, "BinaryAsciiField answer length " + answer.length());
                    Logger.debug(TAG, "BinaryAsciiField final count " + finalCount);
                    finalanswer = Integer.toBinaryString(finalCount);
                    if (bits < finalanswer.length()) {
                        Logger.debug(TAG, "BinaryAsciiField " + bits + "::" + finalanswer.length());
                        finalanswer = new StringBuilder(finalanswer).reverse().substring(0, bits);
                        finalanswer = new StringBuilder(finalanswer).reverse().toString();
                    } else if (bits > finalanswer.length()) {
                        Logger.debug(TAG, "BinaryAsciiField " + bits + "::" + finalanswer.length());
                        finalanswer = new StringBuilder(finalanswer).reverse().toString();
                        int temp = bits - finalanswer.length();
                        for (int i = 0; i < temp; i++) {
                            finalanswer = new StringBuilder(finalanswer).append("0").toString();
                        }
                        finalanswer = new StringBuilder(finalanswer).reverse().toString();
                    }
                    Logger.debug(TAG, "BinaryAsciiField final answer " + answer);
                }

                Logger.debug(TAG, "BinaryAsciiField final AsciiToBinary(answer) " + AsciiToBinary(answer));
                // Each missing character becomes eight zero bits after the text, so the encoding
                // fills whole groups; in the example above, two blanks add 16 zero bits.
                finalanswer = finalanswer + AsciiToBinary(answer);
                StringBuilder sb = new StringBuilder(finalanswer);
                for (int j = 0; j < noofblanks; j++) {
                    sb = sb.append("00000000");
                }
                result = sb.toString();
                Logger.debug(TAG, "BinaryAsciiField final value " + result);
            }
        }

        return result;
    }

    /**
     * Converts each byte of the text, in the platform default charset, to eight bits, most
     * significant first, by masking with 128 and shifting left. For example, 'A' (65) becomes
     * 01000001, and negative bytes still yield their own eight bits.
     */
    public static String AsciiToBinary(String answer)
    {

        byte[] bytes = answer.getBytes();

        StringBuilder binary = new StringBuilder();
        for (byte b: bytes) {
            int val = b;
            for (int i=0; i<8; i++) {
                binary.append((val & 128) == 0 ? 0 : 1);
                val <<= 1;
            }
        }

        return binary.toString();
    }

    /**
     * Cuts text into consecutive pieces of size characters, with a shorter last piece; for
     * example, "abcde" with size 2 gives ab, cd, e. The initial capacity is the rounded-up piece
     * count, and size must be positive.
     */
    public static List<String> splitEqually(String text, int size) {
        // Give the list the right capacity to start with.
        List<String> ret = new ArrayList<String>((text.length() + size - 1) / size);

        for (int start = 0; start < text.length(); start += size) {
            ret.add(text.substring(start, Math.min(text.length(), start + size)));
            Logger.debug(TAG, "BinaryAsciiField splitEqually"
                    +  text.substring(start, Math.min(text.length(), start + size)));
        }
        return ret;
    }
}
