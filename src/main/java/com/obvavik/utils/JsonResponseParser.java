package com.obvavik.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All three checks need a top-level "Meta" object. Input that doesn't parse, or has no "Meta",
 * raises a JSONException, which is logged and gives false.
 */
public class JsonResponseParser {

	
	private static final String TAG = JsonResponseParser.class.getSimpleName();
	
	/**
	 * Checks whether the "_code" of the "Meta" object in the Json String
	 * is 200 or 500.
	 *
	 * @param jsonString The HttpResponce String for the Service Call.
	 */
	
	public static boolean isValidFormResponse(String jsonString){
		
		boolean isValid = false;
		try {
			JSONObject mainObject = new JSONObject(jsonString);
			JSONObject metaObject = mainObject.getJSONObject("Meta");
			// A missing "_code" gives false without any logging.
			if(metaObject.has("_code")) {
				int responseCode = metaObject.getInt("_code");
				// Form responses also count 500 as valid. The weather and admin checks accept only
				// 200.
				if(responseCode == Constants.HTTP_OK || responseCode == Constants.HTTP_SERVER_ERROR) {
					isValid = true;
				}
			}
			
		} catch (JSONException e) {
			Logger.errorWithStackTrace(TAG, "convertJsontoFormResponse(): JSON String is Null", e);
		}
		return isValid;
	}
	
	/**
	 * Checks whether the "_code" of the "Meta" object in the Json String
	 * is 200.
	 *
	 * @param jsonString The HttpResponce String for the Service Call.
	 */
	
	public static boolean isWeatherResponse(String jsonString){
		
		boolean isValid = false;
		try {
			JSONObject mainObject = new JSONObject(jsonString);
			JSONObject metaObject = mainObject.getJSONObject("Meta");
			if(metaObject.has("_code")) {
				int responseCode = metaObject.getInt("_code");
				// Only 200 is valid. CUSTOM_SUCCESS_CODE is not accepted here.
				if(responseCode == Constants.HTTP_OK) {
					isValid = true;
				}
			}
		} catch (JSONException e) {
			Logger.errorWithStackTrace(TAG, "convertJsontoWeatherResponse(): JSON String is Null", e);
		}
		return isValid;
	}
	
	/**
	 * Checks whether the "_code" of the "Meta" object in the Json String
	 * is 200.
	 *
	 * @param jsonString The HttpResponce String for the Service Call.
	 */
	
	public static boolean isAdminResponse(String jsonString){
		
		boolean isValid = false;
		try {
			JSONObject mainObject = new JSONObject(jsonString);
			JSONObject metaObject = mainObject.getJSONObject("Meta");
			if(metaObject.has("_code")) {
				int responseCode = metaObject.getInt("_code");
				if(responseCode == Constants.HTTP_OK) {
					isValid = true;
				}
			}
		} catch (JSONException e) {
			Logger.errorWithStackTrace(TAG, "convertJsontoAdminResponse(): JSON String is Null", e);
		}
		return isValid;
	}
	
	
}
