package com.belvaren.forms;

import android.util.Log;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.obvavik.utils.Logger;

/**
 * Used to describe either latitude or longitude in decimal degree,
 * decimal minute or degrees, minutes, seconds.  Either format can then
 * be converted to any of the other formats.
 */
public class CoordinateField extends FormField {
	
	private static final String LAT_KEYWORD = "lat";
	private static final String TAG = CoordinateField.class.getSimpleName();

	private String questionField;
	private String formatSpec;
	private boolean isLatitude;

	/**
	 * The definition must have exactly three comma-separated parts: the answer key, the output
	 * format spec, and a keyword. Only "lat" (any case) marks latitude; any other keyword is
	 * treated as longitude.
	 */
	public CoordinateField(String definition) throws FormProcessingException {
		super(FormField.COORD_ROLE);
		
		String[] parts = definition.trim().split(",");
		
		if (parts.length != 3) {
			throw new FormProcessingException("Coordinates field requires three parts in definition: " + definition);
		}
		questionField = parts[0].trim();
		formatSpec = parts[1].trim();
		isLatitude = parts[2].trim().equalsIgnoreCase(LAT_KEYWORD);	  
	}

	@Override
	public String format(Map<String, String> valueLookup) throws FormProcessingException {
		// A missing answer key yields an empty string rather than an error.
		if (valueLookup.containsKey(questionField)) {
			String answer = valueLookup.get(questionField);
			// The number of spaces picks the input parser: 0 for decimal degrees, 2 for "W 079°
			// 15.75'", and 3 for "W 079° 15' 45''". Any other count throws in createConverter.
			int numberSpaces = countSpaces(answer);
			CoordinateValue coordinate = createConverter(answer, numberSpaces);
			
			// detectFormat only returns these three codes, so the final empty return is reached
			// only when the key is absent.
			switch (detectFormat(formatSpec)){
			case FormField.KIND_ZERO:
				Log.d(TAG, "Conversion to Decimal Degrees");
				// The number of decimals is the count of D's minus two, so "DD.DDDD" has six D's
				// and gives 4 decimals.
				int decimals = StringUtils.countMatches(formatSpec, "D") - 2;
				return coordinate.toDecimalDegrees(decimals).toString();
				
			case FormField.KIND_TWO:
				Log.d(TAG, "Conversion to Decimal Minutes");
				// Likewise, "MM.MMM" has five M's and gives 3 decimals.
				decimals = StringUtils.countMatches(formatSpec, "M") - 2;
				return coordinate.toDecimalMinutes(decimals).toString();
				
			case FormField.KIND_THREE:
				Log.d(TAG, "Conversion to DMS");
				return coordinate.toDms().toString();
			}
		}
		return "";
	}

	private int countSpaces(String answer) {
	 	return StringUtils.countMatches(answer.trim(), " ");
	}

	/**
	 * The checks run in this order and ignore case. "DD." wins over "MM.", and DMS is the fallback
	 * for any other spec.
	 */
	private int detectFormat(String formatSpec) {
		
		if (formatSpec.toUpperCase().contains("DD.")) {
			return FormField.KIND_ZERO;
			
		} else {
			if (formatSpec.toUpperCase().contains("MM.")) {
				return FormField.KIND_TWO;
			} else {
				return FormField.KIND_THREE;
			}
		}
	}

	/**
	 * The format argument is the space count from countSpaces, matched against the kind codes.
	 */
	private CoordinateValue createConverter(String answer, int format) throws FormProcessingException {
		CoordinateValue converter;
		
		switch (format) {
		case FormField.KIND_ZERO:
			converter = new DecimalDegrees(answer, isLatitude);
			break;
		case FormField.KIND_TWO:
			converter = new DecimalMinutes(answer, isLatitude);
			break;
		case FormField.KIND_THREE:
			converter = new DegreesMinutesSeconds(answer, isLatitude);
			break;
		default:
			throw new FormProcessingException("The answer " + answer + " does not have a valid format");
		}
		return converter;
	}

	/**
	 * A wrapper class for a coordinate, e.g. W 079° 15' 45".  Subclasses
	 * hold the actual data.
	 */
	private abstract class CoordinateValue {

		protected boolean twoDigit;
		protected String text;
		protected int kind;

		/**
		 * Constructor used if the coordinate value is built from its
		 * components rather than parsed from text.
		 * @param kind The integer code that indicates the coordinate type.
		 */
		CoordinateValue(int kind) {
			this.kind = kind;
		}

		/**
		 * Constructor used if the supplied coordinate value should be
		 * assumed to be in a valid format.
		 * @param kind The integer code specifying the type of coordinate value
		 * @param text The supplied text value
		 * @param isLat True if the coordinate is latitude
		 */
		CoordinateValue(int kind, String text, boolean isLat) {
			// parse runs here, before any subclass field initializer. Subclass fields must
			// therefore stay without initializers, or those initializers would overwrite the
			// values parse has just set.
			this.kind = kind;
			this.text = text;
			// Latitudes pad degrees to two digits and longitudes to three.
			this.twoDigit = isLat;

			// A parse failure is only logged. The instance is still built, with its parsed fields
			// left at null or zero.
			try {
				// Call the parsing method of the concrete subclass to 
				// attempt reading the supplied text
				parse(text);
			} catch (NumberFormatException |
					 FormProcessingException ex) {
				Logger.errorWithStackTrace(TAG, "Cannot parse " + text, ex);
			}
		}
		
		/**
		 * Whether or not the text corresponds to a latitude or 
		 * a longitude value.  Since longitude has a wider set of possible
		 * values, the answer to this question dictates the maximum
		 * allowable length and hence the number of digits.
		 * @param text The value to check
		 * @return True if the text represents latitude
		 */
		protected boolean isNorthSouth(String text) {
			// Only a leading upper-case N or S counts, and null gives false.
			return text != null && (text.startsWith("N") ||
									text.startsWith("S"));
		}

		/**
		 * Pad a numeric value out to the correct number of digits,
		 * two or three, depending on whether the value is latitude
		 * or longitude.
		 * @param num The numeric value to be formatted
		 * @return The String representation of the numeric value, zero-padded.
		 */
		protected String padNumber(int num) {
			// For example, 79 becomes "79" for a latitude and "079" for a longitude.
			String format = twoDigit ? "%02d" : "%03d"; 
			return String.format(format, num);
		}

		/**
		 * Generate a DMS instance from a different format
		 * @return The instance itself or an instance representing the
		 * corresponding DMS type
		 */
		abstract DegreesMinutesSeconds toDms();

		/**
		 * Generate a DecimalDegrees instance from a decimal minutes
		 * value or a DMS value
		 * @return The instance itself or an instance representing the
		 * corresponding decimal degrees type
		 */
		abstract DecimalDegrees toDecimalDegrees(int decimals);

		/**
		 * Generate a DecimalMinutes instance from a decimal degrees
		 * value or a DMS value
		 * @return The instance itself or an instance representing the
		 * corresponding decimal minutes type
		 */
		abstract DecimalMinutes toDecimalMinutes(int decimals);

		/**
		 * Parses the supplied text into the fields of this instance.
		 */
		abstract void parse(String text)
			throws NumberFormatException, FormProcessingException;
		
	}

	/**
	 * A model class for coordinate values represented as decimal degrees
	 */
	private class DecimalDegrees extends CoordinateValue {

		private double degrees;
		private int decimals;

		public DecimalDegrees(double degrees, int decimals) {
			// The superclass parses String.valueOf(degrees) first. The assignments below then
			// overwrite whatever parse set, including decimals.
			super(FormField.KIND_ZERO, String.valueOf(degrees), false);
			this.degrees = degrees;
			this.decimals = decimals;
		}
		
		public DecimalDegrees(String text, boolean isLat) {
			super(FormField.KIND_ZERO, text, isLat);
		}

		@Override
		void parse(String text) {
			this.degrees = Double.valueOf(text);
			if (text.contains(".")) {
				// This counts the digits after the last dot, so "45.1234" gives 4. Non-numeric
				// text throws NumberFormatException, which the superclass constructor catches.
				this.decimals = text.length() - text.lastIndexOf(".") - 1;
			} else {
				this.decimals = 0;
			}
		}

		@Override
		DegreesMinutesSeconds toDms() {
			return null;
		}

		@Override
		DecimalMinutes toDecimalMinutes(int decimals) {
			return null;
		}

		@Override
		DecimalDegrees toDecimalDegrees(int decimals) {
			return this;
		}
		
		@Override
		public String toString() {
			// Locale.US keeps a dot as the separator. With zero decimals the raw double text is
			// used, for example "45.0".
			return decimals > 0 ? 
				   (String.format(Locale.US, "%." + decimals + "f", degrees)) :
				   String.valueOf(degrees);
		}
		
	}

	/**
	 * A model class for coordinate values represented as decimal minutes
	 */
	private class DecimalMinutes extends CoordinateValue {

		private String hemisphere;
		private double minutes;
		private int degrees;
		private int decimals;

		public DecimalMinutes(String text, boolean isLat) {
			super(FormField.KIND_TWO, text, isLat);
		}
		
		public DecimalMinutes(String hemisphere, int degrees, double minutes, 
							  int decimals) {
			super(FormField.KIND_TWO);
			this.twoDigit = isNorthSouth(hemisphere);
			this.hemisphere = hemisphere;
			this.degrees = degrees;
			this.minutes = minutes;
			this.decimals = decimals;
		}

		@Override
		void parse(String text) throws FormProcessingException {
			// For input like "W 079° 15.45'", the degree sign and apostrophe are stripped and
			// exactly three single-space tokens must remain. Doubled spaces produce empty tokens
			// and fail this check.
			String[] parts = text.replace("'", "").replace("°", "").split(" ");
			if (parts.length != 3) {
				throw new FormProcessingException("Cannot parse " + text + " to DMS format");
			}

			this.hemisphere = parts[0];
			this.degrees = Integer.valueOf(parts[1]);
			this.minutes = Double.valueOf(parts[2]);
			if (text.contains(".")) {
				// This counts the digits after the dot in the minutes token, so "15.45" gives 2.
				this.decimals = parts[2].length() - parts[2].lastIndexOf(".") - 1;
			} else {
				this.decimals = 0;
			}
		}
		
		@Override
		DegreesMinutesSeconds toDms() {
			return null;
		}

		@Override
		DecimalMinutes toDecimalMinutes(int decimals) {
			return this;
		}

		@Override
		DecimalDegrees toDecimalDegrees(int decimals) {
			// Only "E" and "N" are positive; any other hemisphere is negative. For example, W 079°
			// 15.75' gives -(79 + 0.2625) = -79.2625.
			double sign = hemisphere.equals("E") || hemisphere.equals("N") ? 1.0 : -1.0;
			return new DecimalDegrees(sign * (degrees + minutes / 60.0), decimals);
		}

		@Override
		public String toString() {
			// With zero decimals the minutes are cast to int and so truncated: 15.9 prints as 15.
			return hemisphere + " " + 
			       padNumber(degrees) + "° " + 
				   (decimals > 0 ? 
				   (String.format(Locale.ENGLISH, "%." + decimals + "f", minutes)) :
				   (int) minutes) + "'";
		}

	}

	/**
	 * A model class for coordinate values represented as degrees, minutes, seconds
	 */
	private class DegreesMinutesSeconds extends CoordinateValue {

		private String hemisphere;
		private int minutes;
		private int degrees;
		private int seconds;
		
		/**
		 * Constructor used if the supplied coordinate value should be
		 * assumed to be in a valid format.
		 * @param text The coordinate value, e.g. "W 079° 15' 45""
		 * @param isLat True if the coordinate is latitude
		 */
		DegreesMinutesSeconds(String text, boolean isLat) {
			super(FormField.KIND_THREE, text, isLat);
		}
		
		/**
		 * Constructor used if the supplied coordinate value is already
		 * expressed in DMS format.
		 * @param hemisphere The hemisphere, one of N, S, E, W
		 * @param degrees The degrees value, e.g. 079
		 * @param minutes The minutes value, e.g. 15
		 * @param seconds The seconds value, e.g. 45
		 */
		DegreesMinutesSeconds(String hemisphere, 
							  int degrees, 
							  int minutes, 
							  int seconds) {	
			// Call the superclass constructor (must be the first statement)
			super(FormField.KIND_THREE);
			
			this.twoDigit = isNorthSouth(hemisphere);
			this.degrees = degrees;
			this.minutes = minutes;
			this.seconds = seconds;
		}
		
		@Override
		DegreesMinutesSeconds toDms() {
			
			return this;
		}

		@Override
		DecimalMinutes toDecimalMinutes(int decimals) {
			// Seconds fold into fractional minutes, so 15' 45'' becomes 15.75.
			return new DecimalMinutes(this.hemisphere, degrees,
									  minutes + (float) seconds / 60, decimals);
		}

		@Override
		DecimalDegrees toDecimalDegrees(int decimals) {
			
			double sign = hemisphere.equals("E") || hemisphere.equals("N") ? 1.0 : -1.0;
			// For example, W 079° 15' 45'' gives -(79 + 0.25 + 0.0125) = -79.2625.
			double degreeValue = sign * (degrees + (float) minutes / 60 + (float) seconds / 3600);
			DecimalDegrees form = new DecimalDegrees(degreeValue, decimals);
			
			return form;
		}

		@Override
		protected void parse(String text) throws FormProcessingException {

			// Degree signs and apostrophes are stripped, so seconds marked with '' parse. Exactly
			// four tokens are required, and all three numbers must be integers.
			String[] parts = text.replace("'", "").replace("°", "").split(" ");
			if (parts.length != 4) {
				throw new FormProcessingException("Cannot parse " + text + " to DMS format");
			}

			this.hemisphere = parts[0];
			this.degrees = Integer.valueOf(parts[1]);
			this.minutes = Integer.valueOf(parts[2]);
			this.seconds = Integer.valueOf(parts[3]);
			
		}
		
		@Override
		public String toString() {
			
			// Seconds are marked with two apostrophes, which parse strips, so this output can be
			// read back.
			String formatted = this.hemisphere + " " + 
					   		   padNumber(degrees) + "° " +
							   // minutes and seconds are always two digits
					   		   String.format(Locale.ENGLISH, "%02d", minutes) + "' " +
					   		   String.format(Locale.ENGLISH, "%02d", seconds) + "''";
			
			return formatted;
			
		}

	}


}
