/*
 * Packs a timestamp from the form data into one bit string of year, month, day, hour, minute and
 * second, each in its own configured width. The constructor reads the question key, a year offset,
 * six bit widths and an optional UTC mode from a comma-separated definition. format either shifts
 * the value to UTC through toUtc or drops the fraction after the '.'. It then parses the text as
 * yyyy-MM-dd'T'HH:mm:ss, subtracts the year offset, and writes each component as a fixed-width
 * binary number, concatenating them in that order.
 */
package com.belvaren.forms;

import com.obvavik.utils.Logger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class BinaryDateField extends FormField
{
    private static final String TAG = BinaryDateField.class.getSimpleName();
    private String question;
    /**
     * Subtracted from the calendar year before encoding, so 2023 with offset 2000 is stored as 23.
     */
    private int yearOffset;
    /**
     * Each width is the exact number of binary digits written for its component; a value that
     * needs more digits keeps only its low-order bits.
     */
    private int yearBits;
    private int monthBits;
    private int dayBits;
    private int hourBits;
    private int minuteBits;
    private int secondBits;
    /**
     * Only the value 1 turns on conversion to UTC; the default -1 and any other number strip the
     * fraction instead.
     */
    private int utcMode = -1;


    public BinaryDateField(String def) throws FormProcessingException
    {
        super(10);

        String[] parts = def.trim().split(",");

        // Expects the question, the offset and six widths, with an optional ninth part for the UTC
        // mode; every number is trimmed before parsing.
        if (parts.length != 8 && parts.length != 9) {
            throw new FormProcessingException(
                    "Substring field requires three parts in definition: " + def);
        }

        question = parts[0].trim();

        Logger.debug(TAG, "BinaryDateField mQuestion " + question);

        try {
            yearOffset =  Integer.parseInt(parts[1].trim());
            yearBits =    Integer.parseInt(parts[2].trim());
            monthBits =   Integer.parseInt(parts[3].trim());
            dayBits =     Integer.parseInt(parts[4].trim());
            hourBits =    Integer.parseInt(parts[5].trim());
            minuteBits =  Integer.parseInt(parts[6].trim());
            secondBits =  Integer.parseInt(parts[7].trim());

            if(parts.length == 9){
                utcMode = Integer.parseInt(parts[8].trim());
            }

        } catch (NumberFormatException ex) {
            throw new FormProcessingException(ex);
        }

    }

    @Override
    public String format(Map<String, String> data)
            throws FormProcessingException {
        String result = "";

        if (data.containsKey(question)) {
            String UtcTime = data.get(question);

            Logger.debug(TAG, "Input: " + UtcTime);

            // A blank value yields an empty result.
            if (UtcTime.trim().length() > 0) {


                // If UtcMode set then convert to UTC
                if (utcMode == 1) {
                    // toUtc returns the text re-rendered in UTC without its fraction, while the
                    // other branch needs a '.' in the value and keeps what precedes it; either way
                    // the parser below gets text with no milliseconds.
                    UtcTime = toUtc(UtcTime);
                }else{
                    //Not Utc mode but still down't want the Millseconds so dump them
                    UtcTime = UtcTime.substring(0, UtcTime.indexOf("."));
                }

                // The parser and the Calendar both use the JVM default time zone, so the fields
                // read back are the wall-clock values of the text as written, including the UTC
                // text from toUtc.
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                Date date = null;
                Calendar gc = Calendar.getInstance();

                // Any parse failure is raised as FormProcessingException quoting the text that
                // failed.
                try {
                    date = formatter.parse(UtcTime);
                } catch (Exception e) {
                    Logger.error(TAG, "BinaryDateField error: " + e.getMessage());
                    throw new FormProcessingException("Not a valid date format: "
                            + UtcTime);
                }

                gc.setTime(date);

                //Subtract the year offset
                int realYear = gc.get(Calendar.YEAR);
                // A negative difference gives a 32-bit two's-complement string, which the width
                // step then cuts to its low yearBits bits.
                int finalValue = realYear - Integer.valueOf(yearOffset);
                Logger.debug(TAG, "Year after offset of " + yearOffset + ": " + finalValue);

                // All six components use the same width step. A longer string is reversed and cut
                // to its first yearBits characters; a shorter one is reversed and padded with
                // zeros. The single reverse after the if/else restores the order for both
                // branches, so 23 with yearBits 6 becomes 010111.
                String binaryStr = Integer.toBinaryString(finalValue);
                if(binaryStr.length() > Integer.valueOf(yearBits)){
                    binaryStr = new StringBuilder(binaryStr).reverse().substring(0, Integer.valueOf(yearBits));
                }else{
                    binaryStr = new StringBuilder(binaryStr).reverse().toString();
                    int n = Integer.valueOf(yearBits) - binaryStr.length();
                    for (int j = 0; j < n; j++) {
                        binaryStr = new StringBuilder(binaryStr).append("0").toString();
                    }
                }
                binaryStr = new StringBuilder(binaryStr).reverse().toString();
                Logger.debug(TAG, "Binary Year: " + binaryStr);

                // Calendar.MONTH counts from zero, so adding 1 encodes January as 1 and December
                // as 12, which needs four bits.
                String binaryMonthStr = Integer.toBinaryString(gc.get(Calendar.MONTH)+1); //Must add 1 to match expected
                if(binaryMonthStr.length() > Integer.valueOf(monthBits)){
                    binaryMonthStr = new StringBuilder(binaryMonthStr).reverse().substring(0, Integer.valueOf(monthBits));
                }else{
                    binaryMonthStr = new StringBuilder(binaryMonthStr).reverse().toString();
                    int n = Integer.valueOf(monthBits) - binaryMonthStr.length();
                    for (int j = 0; j < n; j++) {
                        binaryMonthStr = new StringBuilder(binaryMonthStr).append("0").toString();
                    }
                }
                binaryMonthStr = new StringBuilder(binaryMonthStr).reverse().toString();
                Logger.debug(TAG, "Binary month: " + binaryMonthStr);

                // Day of month, 1 to 31, fits in five bits without truncation.
                String binaryDayStr = Integer.toBinaryString(gc.get(Calendar.DATE));
                if(binaryDayStr.length() > Integer.valueOf(dayBits)){
                    binaryDayStr = new StringBuilder(binaryDayStr).reverse().substring(0, Integer.valueOf(dayBits));
                }else{
                    binaryDayStr = new StringBuilder(binaryDayStr).reverse().toString();
                    int n = Integer.valueOf(dayBits) - binaryDayStr.length();
                    for (int j = 0; j < n; j++) {
                        binaryDayStr = new StringBuilder(binaryDayStr).append("0").toString();
                    }
                }
                binaryDayStr = new StringBuilder(binaryDayStr).reverse().toString();
                Logger.debug(TAG, "Binary day: " + binaryDayStr);

                // HOUR_OF_DAY uses the 24-hour range 0 to 23, so afternoon hours stay distinct
                // from morning ones.
                String binaryHourStr = Integer.toBinaryString(gc.get(Calendar.HOUR_OF_DAY));
                if(binaryHourStr.length() > Integer.valueOf(hourBits)){
                    binaryHourStr = new StringBuilder(binaryHourStr).reverse().substring(0, Integer.valueOf(hourBits));
                }else{
                    binaryHourStr = new StringBuilder(binaryHourStr).reverse().toString();
                    int n = Integer.valueOf(hourBits) - binaryHourStr.length();
                    for (int j = 0; j < n; j++) {
                        binaryHourStr = new StringBuilder(binaryHourStr).append("0").toString();
                    }
                }
                binaryHourStr = new StringBuilder(binaryHourStr).reverse().toString();
                Logger.debug(TAG, "Binary hour: " + binaryHourStr);

                // Minutes and seconds range from 0 to 59, so each needs six bits to be stored
                // without truncation.
                String binaryMinutesStr = Integer.toBinaryString(gc.get(Calendar.MINUTE));
                if(binaryMinutesStr.length() > Integer.valueOf(minuteBits)){
                    binaryMinutesStr = new StringBuilder(binaryMinutesStr).reverse().substring(0, Integer.valueOf(minuteBits));
                }else{
                    binaryMinutesStr = new StringBuilder(binaryMinutesStr).reverse().toString();
                    int n = Integer.valueOf(minuteBits) - binaryMinutesStr.length();
                    for (int j = 0; j < n; j++) {
                        binaryMinutesStr = new StringBuilder(binaryMinutesStr).append("0").toString();
                    }
                }
                binaryMinutesStr = new StringBuilder(binaryMinutesStr).reverse().toString();
                Logger.debug(TAG, "Binary minutes: " + binaryMinutesStr);

                String binarySecondsStr = Integer.toBinaryString(gc.get(Calendar.SECOND));
                if(binarySecondsStr.length() > Integer.valueOf(secondBits)){
                    binarySecondsStr = new StringBuilder(binarySecondsStr).reverse().substring(0, Integer.valueOf(secondBits));
                }else{
                    binarySecondsStr = new StringBuilder(binarySecondsStr).reverse().toString();
                    int n = Integer.valueOf(secondBits) - binarySecondsStr.length();
                    for (int j = 0; j < n; j++) {
                        binarySecondsStr = new StringBuilder(binarySecondsStr).append("0").toString();
                    }
                }
                binarySecondsStr = new StringBuilder(binarySecondsStr).reverse().toString();
                Logger.debug(TAG, "Binary seconds: " + binarySecondsStr);


                // Concatenates the components with the year first. With widths 6,4,5,5,6,6 the
                // result is 32 bits; for example, 2023-03-05T14:07:09 with offset 2000 gives
                // 010111 0011 00101 01110 000111 001001.
                result = binaryStr + binaryMonthStr + binaryDayStr + binaryHourStr + binaryMinutesStr + binarySecondsStr;

                Logger.debug(TAG, "Final output: " + result);
            }

        }

        return result;
    }
    /**
     * Reads the text before the first '.' as a time in the JVM default zone and formats the same
     * instant in UTC with the same pattern. With a default zone of UTC+2, 2020-01-01T10:00:00.000
     * becomes 2020-01-01T08:00:00. Null or empty input returns null, and text that does not match
     * the pattern is raised as FormProcessingException.
     */
    public String toUtc(String answer) throws FormProcessingException{

        String resultstr = null;

        if (answer == null || answer.length() == 0) {
            return null;
        }

        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        Date formattedDate;

        try {
            formattedDate = formatter.parse(answer.substring(0, answer.indexOf(".")));

            Calendar gc = Calendar.getInstance();
            gc.setTime(formattedDate);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

            Logger.debug(TAG, "UTC Time: " + formatter.format(gc.getTime()));
            resultstr = formatter.format(gc.getTime());

        } catch (ParseException e) {
            throw new FormProcessingException("Not a valid date format: "
                    + answer);
        }
        return resultstr;
    }
}
