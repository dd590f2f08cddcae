/*
 * Unpacks a binary payload into fixed-width bit records and turns each one into a PingReport
 * tagged TRITON. decodeMessages drops a header, expands the remaining bytes into a boolean array,
 * slices it into records and renders each record as a string of '0' and '1'. parseRecord cuts that
 * string into fixed fields and reads each one with radix 2.
 */
package fr.mellaren.thorium.message;

import fr.mellaren.thorium.protocol.Constellation;
import fr.mellaren.thorium.protocol.Telemetry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class ThoriumMessageDecoder {

	/**
	 * The first 26 bytes are skipped; a shorter payload throws NegativeArraySizeException. Bits
	 * are read most significant first. Each record spans 106 bits: 8 are skipped and the next 98
	 * are kept. A record is taken whenever all 106 of its bits are present.
	 */
	public static List<Telemetry> decodeMessages(byte[] payload) {

		List<Telemetry> records = new ArrayList<Telemetry>();

		byte[] data = new byte[payload.length - 26];

		int j = 0;
		for (int i = 26; i < payload.length; i++) {
			data[j] = payload[i];
			j++;
		}

		boolean[] bits = new boolean[data.length * 8];

		for (int i = 0; i < data.length * 8; i++) {
			// The byte is sign-extended, but masking leaves either 0 or the single positive mask
			// bit, so "> 0" tests the bit correctly even for negative bytes.
			if ((data[i / 8] & (1 << (7 - (i % 8)))) > 0)
				bits[i] = true;
		}

		List<boolean[]> rawRecords = new ArrayList<boolean[]>();
		int i = 0;
		// Trailing bits shorter than a record are dropped: 30 data bytes give 240 bits, so two
		// records are taken and 28 bits are ignored.
		while (i + 106 <= bits.length) {
			rawRecords.add(Arrays.copyOfRange(bits, i + 8, i + 106));
			i = i + 106;
		}

		for (boolean[] r : rawRecords) {

			StringBuffer bitString = new StringBuffer();
			
			for (boolean b : r) {
				bitString.append(b ? 1 : 0);
			}

			Telemetry p = parseRecord(bitString.toString());
			records.add(p);
		}

		return records;
	}

	private static Telemetry parseRecord(String recordData) {

		// Field widths in bits are year 3, month 4, day 5, hour 5, minute 6, second 6, latitude
		// 21, longitude 22, speed 8, satellites 9 and status 1.
		String year = recordData.substring(0, 3);
		String month = recordData.substring(3, 7);
		String day = recordData.substring(7, 12);
		String hour = recordData.substring(12, 17);
		String min = recordData.substring(17, 23);
		String sec = recordData.substring(23, 29);

		String lat = recordData.substring(29, 50);
		String lon = recordData.substring(50, 72);
		String speed = recordData.substring(72, 80);
		String sats = recordData.substring(80, 89);
		String status = recordData.substring(89, 90);
		
		String framings = recordData.substring(90, 91);
		String frames  = recordData.substring(90, 97);
		
		int rawyear = Integer.parseInt(year, 2);
		int rawmonth = Integer.parseInt(month, 2);
		int rawday = Integer.parseInt(day, 2);
		int rawhour = Integer.parseInt(hour, 2);
		int rawminute = Integer.parseInt(min, 2);
		int rawsecond = Integer.parseInt(sec, 2);

		// Latitude is stored offset by 900000 in ten-thousandths of a degree: raw 1385212 → 485212
		// → 48.5212.
		Float lats = (Integer.parseInt(lat, 2) - 900000) / 10000f;
		Float longs = (Integer.parseInt(lon, 2)) / 10000f;
		// Raw longitude runs from 0 to 360, and values past 180 wrap west: 358.0 becomes -2.0.
		if (longs > 180)
			longs = longs - 360;
		int nsats = Integer.parseInt(sats, 2);
		float spd = Integer.parseInt(speed, 2) / 2f;
		int sts = Integer.parseInt(status, 2);

		// The calendar starts at the current instant, so milliseconds are carried over. Three year
		// bits limit years to 2010 through 2017.
		GregorianCalendar cal = new GregorianCalendar();
		cal.set(Calendar.YEAR, 2010 + rawyear);
		cal.set(Calendar.MONTH, rawmonth - 1);
		cal.set(Calendar.DAY_OF_MONTH, rawday);
		cal.set(Calendar.HOUR_OF_DAY, rawhour);
		cal.set(Calendar.MINUTE, rawminute);
		cal.set(Calendar.SECOND, rawsecond);
		// Coordinates are passed as Float.toString text, for example "48.5212".
		return new PingReport(cal.getTime(), lats.toString(), longs.toString(),
				nsats, spd, sts, Constellation.TRITON);
	}
}
