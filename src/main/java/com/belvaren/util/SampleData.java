/*
 * Seeds a caller-supplied SQLite database with demo rows: contacts, emails, weather notices, one
 * Marlin alert and Marlin forecast points. Each insert method builds ContentValues through the
 * matching util, DAO or message class and calls db.insert on a fixed table name. The methods do
 * not depend on each other. Calling one twice inserts its rows again, subject to whatever
 * constraints the tables have. The two Marlin methods turn encoded data into a bit string that
 * MarlinAlert or MarlinWeather parses before the row is built.
 */
package com.belvaren.util;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.belvaren.cm.message.MarlinAlert;
import com.belvaren.cm.message.MarlinWeather;
import com.belvaren.data.contact.Message2;
import com.belvaren.data.contact.ForecastPoint;
import com.belvaren.data.contact.Notice;
import com.belvaren.data.util.ContactDbUtil;
import com.belvaren.data.util.EmailDao;
import com.belvaren.data.util.WeatherDbUtil;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;

/**
 * defines sample data to be inserted in the database.
 */
public class SampleData {

    /**
     * Checks if this is a DEMO build
     * @return always true in this build
     */
    public static boolean isDemoBuild(){
        return "Demo".contains("Demo");
    }

    /**
     * Inserts three contacts as name, email and phone. db.insert returns -1 on failure, and that
     * result is ignored here as in every insert in this class.
     */
    public static void insertSampleContacts(SQLiteDatabase db) {
        db.insert("CONTACT", null, ContactDbUtil.buildContentValues("Bob", "Bob.Sample@mail.example", "2021234567"));
        db.insert("CONTACT", null, ContactDbUtil.buildContentValues("Jane", "JaneDoe@mail.example", "2027654321"));
        db.insert("CONTACT", null, ContactDbUtil.buildContentValues("Helpdesk", "support@vendor.example", "2405550100"));
    }

    /**
     * Shared by every sample email; converts the message with EmailDao.toContentValues right away.
     */
    private static void insertEmail(SQLiteDatabase db, Message2 mail){
        db.insert("EMAIL_TABLE", null, EmailDao.toContentValues(mail));
    }

    /**
     * Shared by every sample notice; converts it with WeatherDbUtil.toContentValues right away.
     */
    private static void insertWeatherReport(SQLiteDatabase db, Notice notice){
        db.insert("WEATHER_TABLE", null, WeatherDbUtil.toContentValues(notice));
    }

    /**
     * The same to and cc lists are reused for all six messages and are cleared or changed between
     * them. Each message is inserted before the lists change again, so its row reflects the lists
     * as they were when it was built.
     */
    public static void insertSampleEmails(SQLiteDatabase db) {
        Message2 mail;
        ArrayList<String> to = new ArrayList<String>();
        ArrayList<String> cc = new ArrayList<String>();

        // a new email from Joe
        to.add("captain.100001@fleet.example");
        // Each message gets new Date(), so all the sample emails carry nearly the same timestamp.
        mail = new Message2(to, cc, "fishing@vendor.example", "Hello Captain'", "Hi Mark\n\nHow are thing going out there ?\nAre you catching lots of fishes ?\nI hope you like the new gear.\n\nSee you soon,\nJoe", 4,new Date());
        insertEmail(db, mail);

        // The "to" recipient from the first message is kept, so the second message has the same
        // recipient plus one cc.
        cc.add("cc.contact@mail.example");
        mail = new Message2(to, cc, "friend@vendor.example", "I love this application", "Hello my friend,\n\nA quick note to tell you that this app works great!\n\n-M-", 4,new Date());
        insertEmail(db, mail);

        // Only cc is cleared, so the third message still goes to the first recipient.
        cc.clear();
        mail = new Message2(to, cc, "pat.manager@fishery.example", "When are you coming back ?", "Mark,\nI need to know when you will be back.\n\nThanks,\nPat, fishery manager", 0,new Date());
        insertEmail(db, mail);

        // From here on, both lists are cleared before every message, so each one carries exactly
        // one recipient and no cc.
        to.clear();
        cc.clear();
        to.add("bob.sample@mail.example");
        mail = new Message2(to, cc, "captain.100001@fleet.example", "Bad weather coming", "Bob,\n\nWe hit some very bad weather guys, it may come to you soon.\nYou should ask for some weather reports in your zone", 3,new Date());
        insertEmail(db, mail);

        to.clear();
        cc.clear();
        to.add("captain.100002@fleet.example");
        mail = new Message2(to, cc, "captain.100001@fleet.example", "Any catches on your side ?", "Bobby,\nSo far no luck on my side, have you found a good zone for catching salmons ?", 2,new Date());
        insertEmail(db, mail);

        to.clear();
        cc.clear();
        to.add("fishing@vendor.example");
        mail = new Message2(to, cc, "captain.100001@fleet.example", "Feedback", "Thank you for this great app.", 1,new Date());
        insertEmail(db, mail);
    }

    /**
     * Inserts seven notices whose two long arguments run from 1 to 7, equal within each notice.
     * The first four have titles, zones and types but no note. The last three carry full forecast
     * or observation text as their note.
     */
    public static void insertSampleWeather(SQLiteDatabase db){
        //for demo only
        Notice notice = new Notice("NDBC Buoy Observations", new Date(), "38.9482N, 76.8319W", 1L, 1L);
        notice.setType(102);
        insertWeatherReport(db, notice);
        notice = new Notice("Offshore Marine Text Forecast by Zone", new Date(), "GMZ532", 2L, 2L);
        notice.setType(102);
        insertWeatherReport(db, notice);
        notice = new Notice("High Seas Marine Text Forecast by Area", new Date(), "CALI", 3L, 3L);
        notice.setType(102);
        insertWeatherReport(db, notice);
        // Unlike the first three, this notice gets no setType call, so it keeps whatever type
        // Notice starts with.
        notice = new Notice("Offshore Marine Text Forecast by Zone", new Date(), "PZZ530", 4L, 4L);
        insertWeatherReport(db, notice);

        notice = new Notice("High Seas Marine Text Forecast by Area", new Date(), "CALI", 5L, 5L);
        notice.setType(103);
        // The note is one string whose lines are joined with "\n", so the stored text keeps its
        // line layout.
        notice.setNote("FZPN26 KWBC 221624\n"
                + "OFFPZ6\n"
                + "OFFSHORE WATERS FORECAST\n"
                + "NWS OCEAN PREDICTION CENTER WASHINGTON DC\n"
                + "924 AM PDT TUE OCT 22 2013\n"
                + "OFFSHORE WATERS FORECAST FOR THE CALIFORNIA WATERS FROM 60 NM TO\n"
                + "250 NM.\n"
                + "SEAS GIVEN AS SIGNIFICANT WAVE HEIGHT...WHICH IS THE AVERAGE\n"
                + "HEIGHT OF THE HIGHEST 1/3 OF THE WAVES. INDIVIDUAL WAVES MAY BE\n"
                + "MORE THAN TWICE THE SIGNIFICANT WAVE HEIGHT.\n"
                + "\n"
                + "PZZ089-230430-\n"
                + "924 AM PDT TUE OCT 22 2013\n"
                + ".SYNOPSIS FOR CALIFORNIA WATERS...A HIGH PRES RIDGE WILL PERSIST\n"
                + "W AND NW OF THE WATERS TODAY INTO WED. A LOW PRES TROUGH ALONG\n"
                + "THE COAST WILL PERSIST TODAY...THEN WEAKEN TUE NIGHT INTO WED\n"
                + "NIGHT. THE TROUGH WILL THEN RESTRENGTHEN LATE FRI AND SAT. A LONG\n"
                + "PERIOD NW SWELL WILL PERSIST THROUGH WED WHILE SUBSIDING. A LOW\n"
                + "PRES SYSTEM WILL SLOWLY APPROACH THE N AND CENTRAL WATERS FROM\n"
                + "THE W LATER WED THROUGH FRI WHILE GRADUALLY WEAKENING. THE LOW\n"
                + "WILL DISSIPATE JUST W OF THE CENTRAL AND SRN WATERS LATER SAT. \n"
                + "\n"
                + "PZZ083-230430-\n"
                + "POINT ST. GEORGE TO POINT ARENA-\n"
                + "924 AM PDT TUE OCT 22 2013\n"
                + ".TODAY...N TO NW WINDS 10 KT OR LESS. SEAS 7 TO 8 FT. PATCHY FOG.\n"
                + ".TONIGHT...N TO NW WINDS 5 TO 15 KT...BECOMING W TO NW 10 KT OR\n"
                + "LESS AFTER MIDNIGHT. SEAS 6 TO 7 FT. PATCHY FOG.\n"
                + ".WED...VARIABLE WINDS 10 KT OR LESS. SEAS 5 TO 6 FT. PATCHY FOG.\n"
                + ".WED NIGHT...VARIABLE WINDS 10 KT OR LESS. SEAS 4 TO 6 FT. PATCHY\n"
                + "FOG.\n"
                + ".THU...E TO SE WINDS 5 TO 15 KT. SEAS 4 TO 7 FT. \n"
                + ".FRI...E TO NE WINDS 5 TO 15 KT. SEAS 4 TO 6 FT. \n"
                + ".SAT...N TO NE WINDS INCREASING TO 15 TO 25 KT. SEAS BUILDING TO 5\n"
                + "TO 9 FT.\n"
                + "\n"
                + "PZZ084-230430-\n"
                + "POINT ARENA TO POINT CONCEPTION-\n"
                + "924 AM PDT TUE OCT 22 2013\n"
                + ".TODAY...N TO NW WINDS 5 TO 15 KT. SEAS 7 TO 8 FT.\n"
                + ".TONIGHT...N TO NW WINDS 10 KT OR LESS. SEAS 6 TO 8 FT. PATCHY\n"
                + "FOG.\n"
                + ".WED...N TO NW WINDS 10 KT OR LESS. SEAS 5 TO 7 FT. PATCHY FOG.\n"
                + ".WED NIGHT...NW WINDS 5 TO 15 KT. SEAS 4 TO 6 FT. \n"
                + ".THU...E OF 125W...W TO NW WINDS 10 KT OR LESS. W OF 125W...WINDS\n"
                + "BECOMING S WINDS 5 TO 15 KT. SEAS 4 TO 7 FT.\n"
                + ".FRI...E OF 125W...N TO NW WINDS 5 TO 15 KT. W OF 125W...WINDS\n"
                + "BECOMING VARIABLE 10 KT OR LESS. SEAS 4 TO 7 FT.\n"
                + ".SAT...WINDS BECOMING N TO NW 10 TO 20 KT. SEAS 4 TO 8 FT.\n"
                + "\n"
                + "PZZ085-230430-\n"
                + "POINT CONCEPTION TO GUADALUPE ISLAND-\n"
                + "924 AM PDT TUE OCT 22 2013\n"
                + ".TODAY...W TO NW WINDS 5 TO 15 KT...BECOMING N TO NW EARLY IN THE\n"
                + "AFTERNOON. SEAS 5 TO 8 FT. \n"
                + ".TONIGHT...W TO NW WINDS 5 TO 15 KT...BECOMING N TO NW AFTER\n"
                + "MIDNIGHT. SEAS 4 TO 7 FT. PATCHY FOG.\n"
                + ".WED...W TO NW WINDS 5 TO 10 KT. SEAS 4 TO 7 FT. PATCHY FOG. \n"
                + ".WED NIGHT...N TO NW WINDS 5 TO 10 KT. SEAS 4 TO 7 FT. PATCHY FOG.\n"
                + ".THU AND FRI...N TO NW WINDS 5 TO 15 KT. SEAS 3 TO 6 FT. \n"
                + ".FRI...N TO NW WINDS 5 TO 15 KT. SEAS 3 TO 6 FT. \n"
                + ".SAT...N TO NW WINDS 5 TO 15 KT. SEAS 3 TO 5 FT. \n"
                + "\n"
                + ".FORECASTER SHAW. OCEAN PREDICTION CENTER.");
        insertWeatherReport(db, notice);

        // A zone forecast note of type 104, reusing the zone used for the second notice.
        notice = new Notice("Offshore Marine Text Forecast by Zone", new Date(), "GMZ532", 6L, 6L);
        notice.setType(104);
        notice.setNote("GMZ532-534-222200-\n"
                    + " MISSISSIPPI SOUND-LAKE BORGNE-\n"
                    + " 1003 AM CDT TUE OCT 22 2013\n"
                    + "\n"
                    + " REST OF TODAY\n"
                    + " NORTH WINDS 5 TO 10 KNOTS. WAVES 1 FOOT OR LESS.\n"
                    + " SLIGHT CHANCE OF SHOWERS EARLY IN THE MORNING.\n"
                    + "\n"
                    + " TONIGHT\n"
                    + " NORTH WINDS 10 TO 15 KNOTS INCREASING TO 15 TO 20 KNOTS\n"
                    + " AFTER MIDNIGHT. WAVES 1 TO 2 FEET.\n"
                    + "\n"
                    + " WEDNESDAY\n"
                    + " NORTH WINDS 15 TO 20 KNOTS EASING TO 10 TO 15 KNOTS\n"
                    + " IN THE AFTERNOON. WAVES 1 TO 2 FEET.\n"
                    + "\n"
                    + " WEDNESDAY NIGHT\n"
                    + " NORTHEAST WINDS 10 TO 15 KNOTS. WAVES 1 TO\n"
                    + " 2 FEET.\n"
                    + "\n"
                    + " THURSDAY\n"
                    + " EAST WINDS 5 TO 10 KNOTS. WAVES 1 TO 2 FEET.\n"
                    + "\n"
                    + " THURSDAY NIGHT\n"
                    + " NORTH WINDS 10 TO 15 KNOTS. WAVES 1 TO 2 FEET.\n"
                    + "\n"
                    + " FRIDAY\n"
                    + " NORTHEAST WINDS 15 TO 20 KNOTS. WAVES 2 TO 3 FEET.\n"
                    + "\n"
                    + " FRIDAY NIGHT\n"
                    + " NORTHEAST WINDS 10 TO 15 KNOTS. WAVES 2 TO\n"
                    + " 3 FEET.\n"
                    + "\n"
                    + " SATURDAY\n"
                    + " NORTHEAST WINDS 10 TO 15 KNOTS. WAVES 1 TO 2 FEET.\n"
                    + "\n"
                    + " SATURDAY NIGHT\n"
                    + " NORTHEAST WINDS 5 TO 10 KNOTS. WAVES 1 FOOT.");
        insertWeatherReport(db, notice);

        // A type 104 note holding station observations for the same position as the first notice.
        notice = new Notice("NDBC Buoy Observations", new Date(), "38.9482N, 76.8319W", 7L, 7L);
        notice.setType(104);
        notice.setNote("NDBC - Station Observations near 38.9482N 76.8319W\n"
                        + "This feed shows recent marine weather observations from NDBC and its partners within 50 nautical miles of 38.9482N 76.8319W.\n"
                        + "Tue, 22 Oct 2013 20:47:29 UT\n"
                        + "\n"
                        + "Station BISM2 - 8571421 - BISHOPS HEAD, MD\n"
                        + "October 22, 2013 4:18 pm EDT \n"
                        + "Location: 38.22N 76.038W or 13 nautical miles N of search location of 38.9482N 76.8319W. \n"
                        + "Wind Direction: W (280) \n"
                        + "Wind Speed: 6 knots \n"
                        + "Wind Gust: 8 knots \n"
                        + "Atmospheric Pressure: 29.82 in (1009.7 mb) \n"
                        + "Air Temperature: 64F (17.7C) \n"
                        + "Water Temperature: 63F (17.0C) \n"
                        + "\n"
                        + "Station 44042 - POTOMAC, MD\n"
                        + "October 22, 2013 4:10 pm EDT \n"
                        + "Location: 38.033N 76.336W or 16 nautical miles W of search location of 38.9482N 76.8319W. \n"
                        + "Wind Direction: WNW (290) \n"
                        + "Wind Speed: 4 knots \n"
                        + "Wind Gust: 6 knots \n"
                        + "Air Temperature: 63F (17.3C)\n"
                        + "\n"
                        + "Station LWTV2 - 8635750 - LEWISETTA, VA\n"
                        + "October 22, 2013 4:18 pm EDT \n"
                        + "Location: 37.995N 76.465W or 22 nautical miles W of search location of 38.9482N 76.8319W. \n"
                        + "Wind Direction: N (360) \n"
                        + "Wind Speed: 8 knots \n"
                        + "Wind Gust: 10 knots \n"
                        + "Atmospheric Pressure: 29.81 in (1009.6 mb) \n");
        insertWeatherReport(db, notice);
    }

    /**
     * Builds one alert row from a Base64 source. Decoding turns it into bytes, which are expanded
     * to a '0'/'1' string, and MarlinAlert parses that string into the alert that supplies the
     * ContentValues.
     */
    public static void insertMarlinAlert(SQLiteDatabase db){
        // alert for demo only
        String source = "7o656cL81c5CmsrOwqjy4NDe3eSygtALbugA5JsBbd0AHJN9UeXBob29uIGFwcHJvYWNoaW5nIQ=";
        // A flags value of 0 is Base64.DEFAULT.
        byte[] decoded = Base64.decode(source, 0);
        // decoded bytes converted to a bit string, most significant bit of each byte first
        StringBuilder toto = new StringBuilder(decoded.length*8);
        // Runs eight steps per byte. In each step, shift binds tighter than &, so the byte is
        // shifted left by i%8 and the mask 0x80 tests what was bit 7-(i%8). For example, byte 0xA0
        // yields "10100000". Sign extension of negative bytes only touches bits above 7, so the
        // mask ignores it.
        for(int i=0; i<decoded.length*8; ++i) {
            // use probe bit by shifting decoded bit to be tested
            toto.append( ((decoded[i/8] << (i%8) & 0x80) == 0 )?'0':'1');
        }

        // The bit string is handed to MarlinAlert, and its decoded alert yields the row inserted
        // below.
        ContentValues marlin = new MarlinAlert(toto.toString()).alert
                .toContentValues();

        // Exactly one row is written per call; repeated calls add repeated alerts.
        db.insert("MARLIN_WEATHER_ALERT_TABLE", null, marlin);
    }

    /**
     * Builds forecast rows from a hex string: BigInteger reads it in base 16, and toString(2)
     * gives the bit string passed to MarlinWeather with a zero-filled 10-byte array.
     */
    public static void insertMarlinReports(SQLiteDatabase db){
        // demo data for Marlin weather reports
        byte[] bytes = new byte[10];
        // toString(2) writes no leading zeros, so the bit count equals four per hex digit only
        // while the first digit has its top bit set.
        BigInteger input = new BigInteger("BBA3995DCFB6D2F380000000018282853384038CCA850E8F15828687CB85870F4FFFFFFFCF0C8BA0CB07868F4E8F099456178E1BD71810A85D940696D59DCFFFFFFFF3B25BBC193EBC", 16);
        MarlinWeather report = new MarlinWeather(bytes, input.toString(2));

        ArrayList<ForecastPoint> points = report.getPoints();
        // When getPoints returns null, nothing is inserted and the method returns quietly.
        if(points != null) {
            ContentValues marlin;
            for (ForecastPoint point : points) {
                marlin = point.toContentValues();
                // Each forecast point becomes its own row in the report table.
                db.insert("MARLIN_WEATHER_REPORT_TABLE", null, marlin);
            }
        }
    }
}
