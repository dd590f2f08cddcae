/*
 * Decodes a weather packet into 16 ForecastPoint records and can store them through
 * ContentGateway. The whole packet, expanded to a '0'/'1' string by parseMessage, is read at fixed
 * bit offsets: a shared header of day, hour, position and resolution, then 16 groups of four 8-bit
 * values. Each point copies the shared header plus its own four values. If the string is too
 * short, the list is emptied, so saveToDatabase writes nothing and leaves the stored reports as
 * they were.
 */
package com.belvaren.cm.message;

import android.content.Context;

import com.obvavik.utils.Logger;
import com.belvaren.cm.database.ContentGateway;
import com.belvaren.data.contact.ForecastPoint;

import java.nio.BufferOverflowException;
import java.util.ArrayList;

public class MarlinWeather extends FreeFormMessage {
    private static final String TAG2 = MarlinWeather.class
            .getName();
    String bitString;
    private int[] pressures;
    private int[] waveHeights;
    private int[] windSpeeds;
    private int[] windDirections;
    private String weatherType;
    private int day, hour;
    private String latitude, longitude;
    private String resolution;
    private ArrayList<ForecastPoint> points = new ArrayList<>();

    public MarlinWeather(byte[] messageBytes, String freeFormMessage) {

        // The base header parse reads 8 bytes; parseMessage only passes packets longer than that.
        super(messageBytes);

        try {

            Logger.debug(TAG2,
                    "Marlin Bit String for Processing : " + freeFormMessage);

            // Sized for the 16 points read in the loop below.
            pressures = new int[16];
            waveHeights = new int[16];
            windSpeeds = new int[16];
            windDirections = new int[16];

            // FreeForm Type
            String fTy = freeFormMessage.substring(0, 8);
            // Bits 0-7 are the packet's own type byte, kept as hex text, e.g. "00000101" gives
            // "5".
            long convertedLong = Long.parseLong(fTy, 2);
            String hexValue = Long.toHexString(convertedLong);
            weatherType = hexValue;
            Logger.debug(TAG2, "Marlin  : WeatherType" + weatherType);

            // Day
            String fDy = freeFormMessage.substring(8, 13);
            // Bits 8-12, 5 bits, so 0-31.
            day = Integer.parseInt(fDy, 2);
            Logger.debug(TAG2, "Marlin  : Day" + day);

            // hours
            String fHrs = freeFormMessage.substring(13, 18);
            // Bits 13-17, 5 bits, so 0-31.
            hour = Integer.parseInt(fHrs, 2);
            Logger.debug(TAG2, "Marlin  : Hour" + hour);

            // Latitude
            String fLat = freeFormMessage.substring(18, 39);

            // Bits 18-38, 21 bits, kept as raw binary text.
            latitude = fLat;
            Logger.debug(TAG2, "Marlin  : Latitude" + latitude);

            // Longitude
            String fLong = freeFormMessage.substring(39, 61);

            // Bits 39-60, 22 bits, kept as raw text.
            longitude = fLong;
            Logger.debug(TAG2, "Marlin  : Longitude" + longitude);

            // Resolution
            String fReso = freeFormMessage.substring(61, 65);
            // Bits 61-64, 4 bits, kept as raw text.
            resolution = fReso;
            Logger.debug(TAG2, "Marlin  : Resolution" + resolution);
            // Point fields are 8 bits each starting at bit 65; begin and end bracket the current
            // field.
            int begin = 65;
            int end = 73;

            for (int i = 0; i < 16; i++) {
                ForecastPoint fp = new ForecastPoint();
                fp.setHour(hour);
                fp.setDay(day);
                fp.setLatitude(latitude);
                fp.setLongitude(longitude);
                fp.setResolution(resolution);

                // Each iteration ends on the previous point's last field, so step once before
                // reading; point i's pressure starts at 65+32i, e.g. bit 97 for i=1. A full parse
                // needs 577 bits, so at least 73 packet bytes.
                if (i != 0) {
                    begin += 8;
                    end += 8;
                }

                // Pressure
                pressures[i] = Integer.parseInt(freeFormMessage.substring(begin, end), 2);
                Logger.debug(TAG2,
                        "Marlin  : PointPressure i:" + i + "::" + Integer.parseInt(freeFormMessage.substring(begin, end), 2));
                fp.setPressure(pressures[i]);

                // WaveHeight
                begin += 8;
                end += 8;
                waveHeights[i] = Integer.parseInt(freeFormMessage.substring(begin, end), 2);
                fp.setWaveHeight(waveHeights[i]);
                Logger.debug(TAG2,
                        "Marlin  : PointWaveHeight i:" + i + "::"
                                + Integer.parseInt(freeFormMessage.substring(begin, end), 2));

                // WindSpeed
                begin += 8;
                end += 8;
                windSpeeds[i] = Integer.parseInt(freeFormMessage.substring(begin, end), 2);
                fp.setWindSpeed(windSpeeds[i]);
                Logger.debug(TAG2,
                        "Marlin  : PointWindSpeed i:" + i + "::" + Integer.parseInt(freeFormMessage.substring(begin, end), 2));

                // WindDirection
                begin += 8;
                end += 8;
                windDirections[i] = Integer.parseInt(freeFormMessage.substring(begin, end), 2);
                fp.setWindDirection(windDirections[i]);
                Logger.debug(TAG2,
                        "Marlin  : PointWindDirection i:" + i + "::"
                                + Integer.parseInt(freeFormMessage.substring(begin, end), 2));

                // A point is added only after all four of its reads succeed.
                points.add(fp);
            }

            Logger.debug(TAG2, "Total Marlin Weather Objects Size is " + points.size());

        } catch (BufferOverflowException | IndexOutOfBoundsException e) {
            Logger.debug(TAG2, "Marlin Bit String could not be parsed: " + e);
            // Drops points from earlier iterations, so a short packet saves nothing rather than a
            // partial forecast.
            points.clear();
        }
    }

    public void saveToDatabase(Context context) {
        if (points != null && !points.isEmpty()) {
            // Replaces all stored reports with this packet's points; clearing happens only when
            // there is something to add.
            ContentGateway.clearMarlinWeatherReports(context);
            for (int i = 0; i < points.size(); i++) {

                ContentGateway.addMarlinWeatherReport(context, points.get(i));
            }
        }
    }

    public ArrayList<ForecastPoint> getPoints() {
        return points;
    }

    /**
     * Any character other than '0' counts as 1; e.g. "101" gives 4+0+1=5, and the compound
     * assignment truncates the double sum back to int.
     */
    public int binaryToInt(String binary) {
        int decimal = 0;
        for (int i = 0; i < binary.length(); i++) {
            int c = binary.charAt(i) == '0' ? 0 : 1;
            decimal += c * Math.pow(2, binary.length() - 1 - i);
        }
        return decimal;
    }
}
