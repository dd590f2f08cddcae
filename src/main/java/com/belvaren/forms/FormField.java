package com.belvaren.forms;

import java.util.Map;

import com.obvavik.utils.Logger;

/**
 * <p>
 * Instances of this class model various type of field encoding
 * for transform purposes.
 * </p>
 * 
 * <p>
 * All fields have a type and a data role.  The type is used
 * to govern how the data role i.e. values in fields are
 * used by the logical functionality of the transformation
 * process.
 * </p>
 * 
 * <p>
 * The data role is used to specialize the generic type
 * handled by each field.
 * </p>
 */
public abstract class FormField {
	
	/**
	 * KIND_ZERO, KIND_TWO and KIND_THREE must stay 0, 2 and 3. CoordinateField compares the space
	 * count of an answer against them to choose its parser.
	 */
	protected static final int KIND_ZERO = 0;

	/**
	 * Several codes share a value: ROLE_NINE and ROLE_NINE_ALT are both 9, ROLE_TEN and
	 * ROLE_TEN_ALT are both 10, and TYPE_ALT_20 and ROLE_TWENTY are both 20. getType cannot tell
	 * such pairs apart.
	 */
	public static final int ROLE_NINE = 9;

	public static final int ROLE_TEN = 10;

	public static final int ROLE_ZERO = 0;
	public static final int ROLE_ONE = 1;
	public static final int ROLE_TWO = 2;
	public static final int ROLE_THREE = 3;
	public static final int ROLE_FOUR = 4;
	public static final int ROLE_FIVE = 5;
	public static final int ROLE_SIX = 6;
	public static final int ROLE_SEVEN = 7;
	public static final int ROLE_EIGHT = 8;
	public static final int ROLE_NINE_ALT = 9;	/* Alternate role 9 */
	public static final int ROLE_TEN_ALT = 10;	/* Alternate role 10 */
	public static final int ROLE_ELEVEN = 11;
	public static final int ROLE_TWELVE = 12;
	public static final int ROLE_THIRTEEN = 13;
	public static final int ROLE_FOURTEEN = 14;
	public static final int ROLE_FIFTEEN = 15;
	public static final int ROLE_SIXTEEN = 16;
	public static final int ROLE_SEVENTEEN = 17;
	public static final int ROLE_EIGHTEEN = 18;
	public static final int TYPE_ALT_19 = 19;
	public static final int TYPE_ALT_20 = 20;
	public static final int ROLE_TWENTY = 20;
	public static final int ROLE_TWENTY_TWO = 22;

	protected int fieldType;

	protected boolean flag;
	
	protected boolean enabled;
	
	/**
	 * 21 is the only code between ROLE_TWENTY and ROLE_TWENTY_TWO.
	 */
	public static final int COORD_ROLE = 21;
	private static final String LOG_TAG = FormField.class.getName();

	public static final String RAW_TYPE_NAME = "raw";
	public static final String MULTI_TYPE_NAME = "multi";
	public static final String MULTI_DYNAMIC_TYPE_NAME = "multi_dynamic";
	public static final String RANGE_TYPE_NAME = "range";
	public static final String SUBSTRING_TYPE_NAME = "substring";
	public static final String SUM_TYPE_NAME = "sum";
	public static final String SUM_FLOAT_TYPE_NAME = "sum_float";
	public static final String UPDATE_TYPE_NAME = "update";
	public static final String UPDATE_TABLE_TYPE_NAME = "update_table";
	public static final String NOT_EXISTS_TYPE_NAME = "not_exists";
	public static final String UTC_TYPE_NAME = "utc";
	public static final String REPLACE_TYPE_NAME = "replace";
	public static final String COORD_TYPE_NAME = "coord";
	public static final String GROUP_TYPE_NAME = "group";

	//Binary field encoding
	public static final String BINARY_NUMBER_TYPE_NAME = "binary_number";
	public static final String BINARY_DATE_TYPE_NAME = "binary_date";
	public static final String BINARY_LAT_TYPE_NAME = "binary_lat";
	public static final String BINARY_LON_TYPE_NAME = "binary_lon";
	public static final String BINARY_MULTI_TYPE_NAME = "binary_multi";
	public static final String BINARY_CODE_TYPE_NAME = "binary_code";
	public static final String BINARY_ASCII_TYPE_NAME = "binary_ascii";
	public static final String BINARY_SIGN_TYPE_NAME = "binary_sign";
	public static final String BINARY_LAT_MULTI_TYPE_NAME = "binary_lat_multi";
	public static final String BINARY_LON_MULTI_TYPE_NAME = "binary_lon_multi";
	public static final String BINARY_SPECIES_TYPE_NAME = "binary_species";
	public static final String BINARY_ENCODING_TYPE_NAME = "binary_encoding";
	

	protected static final String FIXED_TYPE_NAME = "fixed";
	protected static final int KIND_TWO = 2;
	protected static final int KIND_THREE = 3;

	/**
	 * Creates a new field.
	 * @param fieldType specifies the field type.
	 */
	protected FormField(int fieldType) {
		// New fields start unflagged and enabled.
		super();
		this.fieldType = fieldType;
		this.flag = false;
		this.enabled = true;
	}

	/**
	 * Creates a new field.
	 * @param fieldType specifies the field type.
	 * @param flag indicates whether the field is flagged.
	 */
	protected FormField(int fieldType, 
						boolean flag) {
		super();
		this.fieldType = fieldType;
		this.flag = flag;
		this.enabled = true;
	}

	/**
	 * Formats the encoded resource value as a string.
	 * @param valueLookup a map of available resource values.
	 * @return the encoded resource value as a string.
	 * @throws FormProcessingException if one or more resources
	 * is not available or if the field contains invalid data.
	 */
	public abstract String format(Map<String, String> valueLookup) throws FormProcessingException;

	/**
	 * Parses a field specification and assigns internal properties of this class.
	 * @param type corresponds to the field type or in the case of a boolean
	 *             field the process to employ when calculating its value.
	 * @param value the field encoding.
	 * @param callerType the type of caller making the request: 0 (ancillary),
	 * 1 (flagged) or 2 (unflagged).  Other values produce no field.
	 * @param clientFormTemplate the form currently being tested.  For flagged
	 * or unflagged requests, a conventional field is created when its field
	 * names contain the field encoding; otherwise a binary field is created.
	 * @return the concrete realizations of the FormField abstract class, or
	 * null if the type is ignored for this request.
	 * @throws FormProcessingException if the field specification is invalid.
	 */
	public static FormField createField(String type, String value, 
			int callerType, FormTemplate clientFormTemplate) throws FormProcessingException {
		
		FormField result = null;
		
		if (type == null) {
			throw new FormProcessingException("Null field type");
		}
			
		// Matching ignores case and surrounding whitespace. A flagged or unflagged request with a
		// null template, or a template lacking the value, goes to the binary branch.
		String normalType = type.trim().toLowerCase();

		// Ancillary requests, and flagged or unflagged requests whose template
		// holds the field, use the conventional types; the other flagged or
		// unflagged requests use the binary types.
		if ((callerType == 0) ||
			(((callerType == 1) || (callerType == 2)) &&
			 (clientFormTemplate != null) &&
			 (clientFormTemplate.getFieldNames().contains(value)))) {
				
			if (normalType.equals(FormField.RAW_TYPE_NAME)) {
				
				result = new ValueField(value);
				
			} else if (normalType.equals(FormField.MULTI_TYPE_NAME)) {
				
				result = new MultiPartWildcardField(value);
				
			} else if (normalType.equals(FormField.MULTI_DYNAMIC_TYPE_NAME)) {
				
				result = new MultiPartBooleanField(value);
				
			} else if (normalType.equals(FormField.RANGE_TYPE_NAME)) {
				
				result = new RangeField(value);
				
			} else if (normalType.equals(FormField.SUBSTRING_TYPE_NAME)) {
				
				result = new SubstringField(value);
				
			} else if (normalType.equals(FormField.SUM_TYPE_NAME)) {
				
				result = new SumField(value);
				
			} else if (normalType.equals(FormField.SUM_FLOAT_TYPE_NAME)) {
				
				result = new SumFloatField(value);
				
			} else if (normalType.equals(FormField.NOT_EXISTS_TYPE_NAME)) {
				
				result = new NotExistsField(value);
				
			} else if (normalType.equals(FormField.UTC_TYPE_NAME)) {
				
				result = new UtcField(value);
				
			} else if (normalType.equals(FormField.REPLACE_TYPE_NAME)) {
				
				result = new ReplaceField(value);
				
			} else if (normalType.equals(FormField.COORD_TYPE_NAME)) {
				
				result = new CoordinateField(value);
				
			} else if (normalType.equals(FormField.GROUP_TYPE_NAME)) {
				
				result = new MultiQuestionField(value);
				
			} else if (normalType.equals(FormField.BINARY_NUMBER_TYPE_NAME)) {
				
				// Binary types in the conventional branch give null instead of an error.
				// binary_species and binary_encoding are not listed here, so they throw.
				Logger.debug(LOG_TAG, "normal ignore");
				
			} else if (normalType.equals(FormField.BINARY_DATE_TYPE_NAME)) {
				
				Logger.debug(LOG_TAG, "normal ignore");
				
			} else if (normalType.equals(FormField.BINARY_LAT_TYPE_NAME)) {
				
				Logger.debug(LOG_TAG, "normal ignore");
				
			} else if (normalType.equals(FormField.BINARY_LON_TYPE_NAME)) {
				
				Logger.debug(LOG_TAG, "normal ignore");
				
			} else if (normalType.equals(FormField.BINARY_MULTI_TYPE_NAME)) {

				Logger.debug(LOG_TAG, "normal ignore");
				
			} else if (normalType.equals(FormField.BINARY_CODE_TYPE_NAME)) {

				Logger.debug(LOG_TAG, "normal ignore");
				
			} else if (normalType.equals(FormField.BINARY_ASCII_TYPE_NAME)) {
				
				Logger.debug(LOG_TAG, "normal ignore");
				
			} else if (normalType.equals(FormField.BINARY_SIGN_TYPE_NAME)) {
				
				Logger.debug(LOG_TAG, "normal ignore");
				
			} else if (normalType.equals(FormField.BINARY_LAT_MULTI_TYPE_NAME)) {
				
				Logger.debug(LOG_TAG, "normal ignore");
				
			} else if (normalType.equals(FormField.BINARY_LON_MULTI_TYPE_NAME)) {				
				
				Logger.debug(LOG_TAG, "normal ignore");
				
			} else {
				throw new FormProcessingException("Bad conventional field type: " + type);
			}
						
		} else if ((callerType == 1) || (callerType == 2)) {
			// This branch is reached only for caller types 1 and 2 that failed the template check
			// above.
			if (normalType.equals(FormField.BINARY_NUMBER_TYPE_NAME)) {
				
				result = new BinaryNumberField(value);
				
			} else if (normalType.equals(FormField.BINARY_DATE_TYPE_NAME)) {
				
				result = new BinaryDateField(value);
				
			} else if (normalType.equals(FormField.BINARY_LAT_TYPE_NAME)) {
				
				result = new BinaryLatField(value);
				
			} else if (normalType.equals(FormField.BINARY_LON_TYPE_NAME)) {
				
				result = new BinaryLonField(value);
				
			} else if (normalType.equals(FormField.BINARY_MULTI_TYPE_NAME)) {

				result = new BinaryMultiField(value);
				
			} else if (normalType.equals(FormField.BINARY_CODE_TYPE_NAME)) {

				result = new BinaryCodeField(value);
				
			} else if (normalType.equals(FormField.BINARY_SIGN_TYPE_NAME)) {
				
				result = new BinarySignField(value);
				
			} else if (normalType.equals(FormField.BINARY_LAT_MULTI_TYPE_NAME)) {
				
				result = new BinaryLatMultiField(value);
				
			} else if (normalType.equals(FormField.BINARY_LON_MULTI_TYPE_NAME)) {
				
				result = new BinaryLonMultiField(value);
				
			} else if (normalType.equals(FormField.BINARY_ASCII_TYPE_NAME)) {
				
				result = new BinaryAsciiField(value);
				
			} else if (normalType.equals(FormField.BINARY_ENCODING_TYPE_NAME)) {

				result = new BinaryEncodingField(value);
				
			} else if (normalType.equals(FormField.BINARY_SPECIES_TYPE_NAME)) {

				result = new BinarySpeciesField(value);
				
			} else if (normalType.equals(FormField.RAW_TYPE_NAME) || 
					   normalType.equals(FormField.MULTI_TYPE_NAME) || 
					   normalType.equals(FormField.RANGE_TYPE_NAME) || 
					   normalType.equals(FormField.SUBSTRING_TYPE_NAME) || 
					   normalType.equals(FormField.SUM_TYPE_NAME) || 
					   normalType.equals(FormField.SUM_FLOAT_TYPE_NAME) || 
					   normalType.equals(FormField.UPDATE_TYPE_NAME) || 
					   normalType.equals(FormField.UPDATE_TABLE_TYPE_NAME) || 
					   normalType.equals(FormField.UPDATE_TABLE_TYPE_NAME) || 
					   normalType.equals(FormField.NOT_EXISTS_TYPE_NAME)) {
				
				// The listed conventional types give null. multi_dynamic, utc, replace, coord and
				// group are not in this list, so they throw.
				Logger.debug(LOG_TAG, "binary ignore");
				
			} else {
				throw new FormProcessingException("Bad binary field type: " + type);
			}			
		}

		// Any other caller type skips both branches and returns null without the type being
		// checked.
		return result;
	}

	/**
	 * Returns the type of this field.
	 * @return the type (suitably cast).
	 */
	public int getType() {
		return fieldType;
	}

	/**
	 * Indicates whether this field is flagged 
	 * for exclusion or inclusion.
	 * @return true if the field is flagged 
	 * for exclusion or inclusion.
	 * Otherwise, returns false.
	 */
	public boolean isFlagged() {
		return flag;
	}
	
	/**
	 * Sets the inclusion of this field in the 
	 * final true value determination process.
	 * @param isEnabled true if this field should
	 * be included in the final true value
	 * determination process.
	 */
	public void setEnabled(boolean isEnabled) {
		this.enabled = isEnabled;
	}
	
	/**
	 * Returns the inclusion of this field in the 
	 * final true value determination process.
	 * @return true if this field should
	 * be included in the final true value
	 * determination process.
	 */
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Parses a coordinate value already assumed to be in the form of 
	 * E 057° 15.45'.
	 * @param coordValue the coordinate value to parse
	 * @return The decimal value corresponding to the coordinate 
	 */
	protected double parseDegreesMinutes(String coordValue) {
		
		double num = 0;
		// This splits on single spaces and needs exactly three tokens; any other count returns 0.
		// Only an exact "S" or "W" negates the value; anything else, including lower case, stays
		// positive.
		String[] pieces = coordValue.split(" ");
		if (pieces.length == 3) {
			
			// N = +, S = -, E = +, W = -
			int sign = pieces[0].equals("S") || pieces[0].equals("W") ? -1 : 1;
			
			try {
				
				double degrees = Double.valueOf(pieces[1].replace("°", ""));
				double minutes = Double.valueOf(pieces[2].replace("'", ""));
				
				// For example, E 057° 15.45' gives 57 + 0.2575 = 57.2575.
				double absValue = degrees + minutes / 60.0;
                num = sign * absValue;  
				
			} catch (NumberFormatException ex) {
				// We logged the error but ignore this improperly formatted value
				Logger.error(LOG_TAG, "NumberFormatException: " + coordValue);
			}
		}
		// An unparseable number also returns 0, so a failed parse looks the same as a coordinate
		// at zero.
		return num;
		
	}
	
	/**
	 * Parses a coordinate value already assumed to be in the form of 
	 * E 057° 15' 45"
	 * @param dmsValue the coordinate value to parse
	 * @return The decimal value corresponding to the coordinate 
	 */
	protected double parseDegreesMinutesSeconds(String dmsValue) {
		
		double num = 0;
		// Four tokens are required. The seconds token loses a trailing '' or a double-quote
		// mark before it is parsed.
		String[] pieces = dmsValue.split(" ");
		if (pieces.length == 4) {
			
			// N = +, S = -, E = +, W = -
			int sign = pieces[0].equals("S") || pieces[0].equals("W") ? -1 : 1;
			
			try {
				
				double degrees = Double.valueOf(pieces[1].replace("°", ""));
				double minutes = Double.valueOf(pieces[2].replace("'", ""));
				double seconds = Double.valueOf(pieces[3].replace("''", "").replace("\"", ""));
				
				// For example, E 057° 15' 45'' gives 57 + 0.25 + 0.0125 = 57.2625.
				double absValue = degrees + minutes / 60.0 + seconds / 3600.0;
                num = sign * absValue;  
				
			} catch (NumberFormatException ex) {
				// We logged the error but ignore this improperly formatted value
				Logger.error(LOG_TAG, "NumberFormatException: " + dmsValue);
			}
		}
		return num;
		
	}

}
