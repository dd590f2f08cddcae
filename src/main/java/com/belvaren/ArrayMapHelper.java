package com.belvaren;

import java.util.HashMap;
import java.util.Map;

public class ArrayMapHelper {
    // put here keys for common use of map

    public final static String      TRANSACTION_ID_KEY = "TID",
	                                WEATHER_REQUEST_TYPE_KEY = "weather_request_type",
	                                FORM_TYPE_KEY = "form_type";

	/**
	 * Null and empty values are stored as these words, so a real "null" or "empty" looks the same
	 * afterwards.
	 */
	private static final String      NULL_MARKER = "null",
	                                EMPTY_MARKER = "empty";

	/**
	 *
	 * @param keys - keys to be set
	 * @param values - values to be set, can take null or empty string
	 * @return a Map
	 */
	public static Map<String, String> zipToMap(String[] keys, String[] values) {
		// Returns null when either array is null or their lengths differ. Two empty arrays give an
		// empty map.
		Map<String, String> zippedMap = null;

		if( keys != null
				&& values != null
				&& keys.length == values.length) {
			zippedMap = new HashMap<>();
			for(int index = 0 ; index < keys.length ; index++) {
				// A duplicate key keeps its last value.
				if(values[index] == null || values[index].isEmpty())
					zippedMap.put(keys[index], values[index] == null ? NULL_MARKER : EMPTY_MARKER);
				else
					zippedMap.put(keys[index], values[index]);
			}
		}

		return zippedMap;
	}
}
