package com.belvaren.forms;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * The <b>UtcField</b> class converts a date and time with a time zone offset
 * to UTC. A value ending in Z is taken as UTC already, and a value without
 * an offset is left unchanged.
 * <br><br>
 * Supported formats:
 * <ul>
 * <li>2107-11-28T00:46:12.523Z: UTC.</li>
 * <li>2017-10-23T11:10:17.179-04:00: Timezone offset.</li>
 * <li>2012-11-12T14:31:25: No time zone.</li>
 * </ul>
 * <br><br>
 * Definition: datetimevar, format<br>
 * The format is a SimpleDateFormat pattern (default = yyyy/MM/dd HH:mm:ss).
 */
public class UtcField extends FormField {

    private String sourceField;
    private String pattern;

    public UtcField(String def) throws FormProcessingException {
        super(10);

        // The limit of 2 lets the pattern itself contain commas.
        String[] parts = def.trim().split(",", 2);

        // A definition without a comma is rejected. An empty pattern is allowed and is replaced by
        // the default later.
        if (parts.length != 2) {
            throw new FormProcessingException(
                    "UTC field requires 2 parts in definition: " + def);
        }

        sourceField = parts[0].trim();
        pattern = parts[1].trim();
    }

    @Override
    public String format(Map<String, String> data)
            throws FormProcessingException {
        String result = "";

        if (data.containsKey(sourceField)) {
            String sourceDateTime = data.get(sourceField);

            if (sourceDateTime.length()!=0) {

                String justTime;

                // Only the text after the first T is searched for a zone suffix, so the dashes in
                // the date are not read as an offset.
                if (sourceDateTime.indexOf("T")!=-1) {
                    justTime = sourceDateTime.substring(sourceDateTime.indexOf("T")+1);
                } else {
                    justTime = sourceDateTime;
                }

                // Convert the string to a date but strip the time zone info first.
                Calendar gc = Calendar.getInstance();
                Date date = null;
                try {
                    if (sourceDateTime.indexOf("T")!=-1) {
                        // Only the first 16 characters are parsed, down to the minute, so seconds
                        // and fractions are dropped and come out as 00. Shorter values throw
                        // StringIndexOutOfBoundsException.
                        date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm")
                                .parse(sourceDateTime.substring(0, 16));
                    } else {
                        // Without a T only HH:mm is read, and the date part falls back to the
                        // SimpleDateFormat default.
                        date = new SimpleDateFormat("HH:mm")
                                .parse(sourceDateTime.substring(0, 5));
                    }
                } catch (ParseException e) {
                    throw new FormProcessingException(
                            "UTC field cannot parse date: " + sourceDateTime);
                }

                gc.setTime(date);

                // If no pattern is given, use a default.
                if (pattern.length() == 0)
                    pattern = "yyyy/MM/dd HH:mm:ss";

                // An empty pattern field has already been replaced by the default, and the
                // replacement persists for later calls.
                SimpleDateFormat format = new SimpleDateFormat(pattern);

                // Determine which timezone the datetime is in to calculate the difference
                // Automatically assume +00:00:00 if already unformatted ending with Z.
                if (justTime.charAt(justTime.length()-1)=='Z') {
                    // do nothing
                } else if (justTime.indexOf("+")!=-1 || justTime.indexOf("-")!=-1) {
                    int sign;
                    // A '+' offset subtracts and a '-' offset adds. 11:10-04:00 becomes 15:10.
                    String[] sourceTimeZone = justTime.split("\\+");

                    if (sourceTimeZone.length < 2) {
                        sourceTimeZone = justTime.split("-");
                        sign = 1;
                    } else {
                        sign = -1;
                    }

                    int hour, min;

                    // "04:00" gives 4 h 0 min. "04" without a colon is read as whole hours.
                    if (sourceTimeZone[1].indexOf(":")!=-1) {
                        String[] time = sourceTimeZone[1].split(":");
                        hour = Integer.parseInt(time[0]);
                        min = Integer.parseInt(time[1]);
                    } else {
                        hour = Integer.parseInt(sourceTimeZone[1]);
                        min = 0;
                    }

                    // For -04:00 this adds 1 * (0 * 60 + 4 * 3600) = 14400 seconds.
                    gc.add(Calendar.SECOND, sign * (min * 60 + hour * 3600));
                }

                // Format the date based on the pattern given.
                result = format.format(gc.getTime());
            }
        }

        return result;
    }
}
