/*
 * Turns one comma-separated line of hexadecimal fields into a Date, a duration, a category, a code
 * and a flag at construction; field 0 is never read.
 */
package fr.mellaren.thorium.message;

import fr.mellaren.thorium.protocol.Timing;

import java.util.Date;

/**
 * Parsed from a comma-separated line of hexadecimal fields:
 * year offset from 2007, month, day, hour, minute, duration,
 * then category digit + code, then flag digit.
 */

public class ScheduleEntry implements Timing {
    protected Date date;
    protected int   duration;
    protected int   category;
    protected int   code;
    protected int   flag;

    public ScheduleEntry(final String str) {
        parse(str);
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public int getCategory() {
        return category;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public int getFlag() {
        return flag;
    }

    private void parse(final String msg) {
        String[] parsed = msg.split(",");

        if (parsed != null) {
            // Starts from the current time and overwrites each part with the deprecated Date
            // setters, which work in the default time zone; setYear counts from 1900, hence the
            // 107. Day is set to 1 before the month so a current day of 31 cannot roll a 30-day
            // month into the next one.
            date = new Date();

            date.setYear(Integer.parseInt(parsed[1], 16) + 107);
            date.setDate(1);
            date.setMonth(Integer.parseInt(parsed[2], 16)-1);
            date.setDate(Integer.parseInt(parsed[3], 16));
            date.setHours(Integer.parseInt(parsed[4], 16));
            date.setMinutes(Integer.parseInt(parsed[5], 16));
            date.setSeconds(0);

            duration = Integer.parseInt(parsed[6], 16);
            // Field 7 is one decimal category digit followed by a hex code: "3A1" gives category 3
            // and code 161.
            category = Integer.parseInt("" + parsed[7].charAt(0));
            code = Integer.parseInt(parsed[7].substring(1), 16);
            flag = Integer.parseInt("" + parsed[8].charAt(0));
        } // if
    } // parse
} // ScheduleEntry
