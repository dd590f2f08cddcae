/*
 * Decodes a typhoon alert from a string of '0' and '1' characters into a TyphoonAlert, reading
 * fixed-width bit fields in order at fixed offsets. Numeric fields are parsed as unsigned binary;
 * positions and intensity are kept as raw bit substrings, and the ten-byte name is rebuilt from
 * 8-bit groups as ASCII. When a field runs past the end of the string, parsing stops and the alert
 * keeps only the fields set before it. isEmpty then checks whether the numeric fields are all
 * zero.
 */
package com.belvaren.cm.message;

import com.obvavik.utils.Logger;
import com.belvaren.data.contact.TyphoonAlert;

import java.io.UnsupportedEncodingException;
import java.nio.BufferOverflowException;

public class MarlinAlert {
    private static final String TAG = MarlinAlert.class
            .getName();
    /**
     * Filled field by field; callers read it after construction.
     */
    public TyphoonAlert alert;
    String bitString;
    /**
     * Kept for isEmpty; each stays 0 if parsing stopped before it.
     */
    private int day, hour, minute, month, waveHeight, windSpeed, windDirection;

    public MarlinAlert(String subString) {

        try {

            // Created first so that a partial alert exists even when a later substring call fails.
            alert = new TyphoonAlert();

            Logger.debug(TAG,
                    "MarlinAlert Bit String for Processing : " + subString);

            // Typhoon Alert Type
            String fTy = subString.substring(0, 8);
            // Bits 0-7 are parsed only for the log and not stored; e.g. "00001010" logs "a".
            long convertedLong1 = Long.parseLong(fTy, 2);
            String hexValue = Long.toHexString(convertedLong1);
            Logger.debug(TAG, "MarlinAlert : AlertType" + hexValue);

            // Month
            String mo = subString.substring(8, 12);
            // Bits 8-11, 4 bits, so 0-15; e.g. "0011" gives 3.
            month = Integer.parseInt(mo, 2);
            Logger.debug(TAG, "MarlinAlert : Month" + month);
            alert.setMonth(month);

            // Day
            String dy = subString.substring(12, 17);
            // Bits 12-16, 5 bits, so 0-31.
            day = Integer.parseInt(dy, 2);
            Logger.debug(TAG, "MarlinAlert : Day" + day);
            alert.setDay(day);

            // Hour
            String hr = subString.substring(17, 22);
            // Bits 17-21, 5 bits, so 0-31.
            hour = Integer.parseInt(hr, 2);
            Logger.debug(TAG, "MarlinAlert : Hour" + hour);
            alert.setHour(hour);

            // Minute
            String min = subString.substring(22, 28);
            // Bits 22-27, 6 bits, so 0-63.
            minute = Integer.parseInt(min, 2);
            Logger.debug(TAG, "MarlinAlert : Minute" + minute);
            alert.setMinute(minute);

            // Latitude
            String lt = subString.substring(28, 49);
            // Bits 28-48, 21 bits, kept as binary text without conversion.
            String marlinLatitude = lt;
            Logger.debug(TAG, "MarlinAlert: Latitude" + marlinLatitude);
            alert.setLatitude(marlinLatitude);

            // Longitude
            String lg = subString.substring(49, 71);
            // Bits 49-70, 22 bits, also kept as raw text.
            String marlinLongitude = lg;
            Logger.debug(TAG, "MarlinAlert: Longitude" + marlinLongitude);
            alert.setLongitude(marlinLongitude);

            // TyphoonName , load typhoon string using instanciated byte array
            byte[] byteArray = new byte[10];
            // The name spans bits 71-150: byte j comes from bits 71+8j to 78+8j, e.g. j=9 reads
            // bits 143-150.
            for (int j = 0; j < byteArray.length; ++j) {
                String strTemp = subString.substring(j * 8 + 71, j * 8 + 71 + 8);
                // parseInt gives 0-255, and the cast keeps the low 8 bits.
                byte b = (byte) Integer.parseInt(strTemp, 2);
                byteArray[j] = b;
            }
            // trim drops leading and trailing zero bytes and spaces, since String.trim removes
            // characters up to U+0020.
            String marlinTyphoonName = new String(byteArray, "ASCII").trim();
            Logger.debug(TAG, "MarlinAlert: TyphoonName" + marlinTyphoonName);
            alert.setTyphoonName(marlinTyphoonName);

            // TyphoonIntensity
            String fl = subString.substring(151, 157);
            // Bits 151-156, 6 bits, kept as raw text.
            String marlinTyphoonIntensity = fl;
            Logger.debug(TAG, "MarlinAlert: TyphoonIntensity"
                    + marlinTyphoonIntensity);
            alert.setTyphoonIntensity(marlinTyphoonIntensity);

            // WaveHeight
            String waveH = subString.substring(157, 165);
            // Bits 157-164; wind speed (165-172) and direction (173-180) also use 8 bits each, so
            // every value is 0-255.
            waveHeight = Integer.parseInt(waveH, 2);
            Logger.debug(TAG, "MarlinAlert: WaveHeight" + waveHeight);
            alert.setWaveHeight(waveHeight);

            // WindSpeed
            String winds = subString.substring(165, 173);
            windSpeed = Integer.parseInt(winds, 2);
            Logger.debug(TAG, "MarlinAlert: WindSpeed" + windSpeed);
            alert.setWindSpeed(windSpeed);

            // WindDirection
            String windd = subString.substring(173, 181);
            windDirection = Integer.parseInt(windd, 2);
            Logger.debug(TAG, "MarlinAlert: WindDirection" + windDirection);
            alert.setWindDirection(windDirection);

            // PointOneDeltaTime
            String point1t = subString.substring(181, 189);
            // Bits 181-188 for the first point's time delta; its latitude (189-209) and longitude
            // (210-231) follow as raw text.
            int Point1dt = Integer.parseInt(point1t, 2);
            Logger.debug(TAG, "MarlinAlert: PointOneDeltaTime" + Point1dt);
            alert.setPointOneDeltaTime(Point1dt);

            // PointOneLatitude
            String point1lt = subString.substring(189, 210);
            String point1Latt = point1lt;
            Logger.debug(TAG, "MarlinAlert: PointOneLatitude" + point1Latt);
            alert.setPointOneLatitude(point1Latt);

            // PointOneLongitude
            String point1lg = subString.substring(210, 232);
            String point1Long = point1lg;
            Logger.debug(TAG, "MarlinAlert: PointOneLongitude" + point1Long);
            alert.setPointOneLongitude(point1Long);

            // PointTwoDeltaTime
            String point2t = subString.substring(232, 240);
            // The second point repeats the same layout at bits 232-282.
            int Point2dt = Integer.parseInt(point2t, 2);
            Logger.debug(TAG, "MarlinAlert: PointTwoDeltaTime" + Point2dt);
            alert.setPointTwoDeltaTime(Point2dt);

            // PointTwoLatitude
            String point2lt = subString.substring(240, 261);
            String point2Latt = point2lt;
            Logger.debug(TAG, "MarlinAlert: PointTwoLatitude" + point2Latt);
            alert.setPointTwoLatitude(point2Latt);

            // PointTwoLongitude
            String point2lg = subString.substring(261, 283);
            String point2Long = point2lg;
            Logger.debug(TAG, "MarlinAlert: PointTwoLongitude" + point2Long);
            alert.setPointTwoLongitude(point2Long);

            // Size
            String strsize = subString.substring(283, 286);
            // Bits 283-285, 3 bits, so 0-7.
            int size = Integer.parseInt(strsize, 2);
            Logger.debug(TAG, "MarlinAlert: Size" + size);
            alert.setSize(size);

            // Variable Field
            String freeFormMessage = subString.substring(286, subString.length());
            Logger.debug(TAG, "MarlinAlert: VarField" + freeFormMessage);
            // Everything from bit 286 onward is stored as raw text, possibly empty.
            alert.setVariableField(freeFormMessage);

        } catch (BufferOverflowException | IndexOutOfBoundsException | UnsupportedEncodingException e) {
            // Fields parsed before the failure stay set on the alert.
            Logger.debug(TAG, "MarlinAlert : parse failed, alert incomplete : " + e);
        }
    }

    /**
     * Returns true if all parsed numeric alert fields are zero
     */
    public boolean isEmpty() {
        Logger.debug(TAG,
                "MarlinAlert Bit String for Processing : " + bitString);
        // Also true when parsing stopped before the month, because all these fields default to 0.
        return (month == 0) && (day == 0) && (hour == 0) && (minute == 0)
                && (waveHeight == 0) && (windSpeed == 0) && (windDirection == 0);
    }
}
