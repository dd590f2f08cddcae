package com.belvaren.forms;

import java.util.ArrayList;
import java.util.Map;

/**
 * <p>Part of the form generalization code to create replacement text.</p>
 * 
 * <p>
 * This class implements the functionality required to
 * sum the values of a group of float fields.
 * </p>
 */
public class SumFloatField extends FormField {

	ArrayList<String> fieldNames = new ArrayList<String>();

	/**
	 * Creates a new summation field.
	 * @param source specifies the encoding of summation information.
	 */
	public SumFloatField(String source) {
		super(FormField.ROLE_FIVE);

		// Names are split on commas and not trimmed, so a space after a comma becomes part of the
		// following name.
		String[] fields = source.trim().split(",");
		if (fields.length > 0) {
			for (String name : fields) {
				fieldNames.add(name);
			}
		}
	}

	/**
	 * Creates the string representation of the encoded calculated
	 * data.
	 * @param valueLookup a map of current data values.  Only 
	 * indicated fields are considered.
	 * @return the String representation of the calculated data.
	 * @throws FormProcessingException if some numeric data is not formatted
	 * correctly.
	 */
	@Override
	public String format(Map<String, String> valueLookup) throws FormProcessingException {

		double sum = 0;
		int counter = 0;

		for (String fieldName : fieldNames) {
			if (valueLookup.containsKey(fieldName)) {
				String value = valueLookup.get(fieldName);
				// Only include non-empty values
				if (value.trim().length() > 0) {
					try {
						sum += Double.parseDouble(value);
						counter++;
						
					} catch (NumberFormatException e) {
						throw new FormProcessingException(e);
					}
				}
			}
		}

		// The result is empty when nothing was summed, which keeps an all-blank group distinct
		// from a total of 0. For example, "1.5" and "2" give "3.5".
		return counter == 0 ? "" : String.valueOf(sum);			
	}
}
