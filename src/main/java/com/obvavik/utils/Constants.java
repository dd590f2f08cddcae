/*
 * Holds shared static values: string pieces for URLs, SQL, headers and text, keys for intents and
 * location extras, service type numbers, response codes, and time spans in milliseconds. Some have
 * both an int and a long form. Other classes compare against these values; JsonResponseParser, for
 * example, uses HTTP_OK and HTTP_SERVER_ERROR. A few string values repeat under several names.
 */
package com.obvavik.utils;

public class Constants {
	
	//Time Constants
	public static final long 		MONTH_IN_MILLIS									= 30L * 24L * 60L * 60L * 1000L;

	//Regex
	public static final String EMAIL_REGEX = "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$";
	
	//Web Service
	public static final String HTTP_GET = "GET";
	/**
	 * The pieces below build a query URL as base + "/" + path + "?" + key + "=" + value, with "&"
	 * between pairs.
	 */
	public static final String HTTP_POST = "POST";
	public static final String URL_PATH_SEPARATOR = "/";
	public static final String QUERY_START = "?";
	public static final String EMPTY_STRING = "";
	public static final String QUERY_EQUALS = "=";
	public static final String QUERY_PARAM_SEPARATOR = "&";

	/** Intent Action key for starting the Service*/
	public static final String SERVICE_INTENT_ACTION_KEY = "SERVICE_INTENT_ACTION";
	/**Key for result receiver which will be used for returning the response*/
	public static final String SERVICE_RESULT_RECEIVER_KEY = "SERVICE_RESULT_RECEIVER";
	/**Request Code to identify the service call*/
	public static final String SERVICE_REQUEST_CODE_KEY = "SERVICE_REQUEST_CODE";
	/** Error string for the Sync service*/
	public static final String SERVICE_ERROR_RESPONSE_KEY = "SERVICE_ERROR_RESPONSE";
	
	//Service intent type
	public static final int SERVICE_TYPE_FETCH = 1;
	/**
	 * Service type numbers start at 1 (fetch), so 0 is not a valid type.
	 */
	public static final int SERVICE_TYPE_SUBMIT = 2;
	public static final int SERVICE_TYPE_SYNC = 3;
	
	//Result receiver codes
	public static final String EXTRA_RESULT_RECEIVER_KEY = "EXTRA_RESULT_RECEIVER";
	/**
	 * Intent extra keys that go with EXTRA_RESULT_RECEIVER_KEY when a result comes back through a
	 * receiver.
	 */
	public static final String EXTRA_REQUEST_CODE_KEY = "EXTRA_REQUEST_CODE";
	public static final String EXTRA_RESPONSE_CODE_KEY = "EXTRA_RESPONSE_CODE";
	public static final String EXTRA_RESPONSE_MESSAGE_KEY = "EXTRA_RESPONSE_MESSAGE";
	public static final int HTTP_OK = 200;
	/**
	 * 210 is not a standard HTTP status; it lies inside the 2xx range next to HTTP_OK.
	 */
	public static final int CUSTOM_SUCCESS_CODE = 210;
	public static final int HTTP_REDIRECT = 300;
	public static final int HTTP_BAD_REQUEST = 400;
	public static final int HTTP_NOT_FOUND = 404; 
	public static final int HTTP_SERVER_ERROR = 500;
	
	/**
	 * Extra key that pairs with LATITUDE_KEY and ACCURACY_KEY below.
	 */
	public static final String LONGITUDE_KEY = "KEY_LONGITUDE";
	public static final String NO = "no";
	
	public static final String OPEN_PAREN = "(";
	public static final String CLOSE_PAREN = ")";
	
	//HTTP Headers
	public static final String CONTENT_TYPE_HTML = "text/html";
	public static final String CONTENT_TYPE_XML = "text/xml";
	public static final String HEADER_CONTENT_TYPE = "Content-Type";
	public static final String CONTENT_TYPE_JSON = "application/json";
	public static final String CHARSET_UTF8 = "utf-8";

	//String constants
	public static final String ELLIPSIS = "...";
	
	//Numeric Constants
	public static final int ZERO_INT = 0;
	/**
	 * Typed zero and one values; ZERO_STRING and ZERO_TEXT hold the same text.
	 */
	public static final long ZERO_LONG = 0L;
	public static final double ZERO_DOUBLE = 0.0;
	public static final String ZERO_STRING = "0";
	public static final int ONE_INT = 1;
	public static final int MINUS_ONE_INT = -1;
	public static final boolean FALSE_FLAG = false;
	public static final boolean TRUE_FLAG = true;
	
	//SQLITE Constants
	public static final String SQL_OR = "OR";
	public static final String SQL_AND = "AND";
	public static final String SQL_ASC = "ASC";
	public static final String SQL_DESC = "DESC";
	public static final String SQL_LIMIT = "LIMIT";
	public static final String SQL_DISTINCT = "DISTINCT";
	/**
	 * SQLite clause that makes text comparisons and ordering ignore ASCII case.
	 */
	public static final String SQL_COLLATE_NOCASE = "COLLATE NOCASE";

	//File paths
	public static final String FILE_PATH_SEPARATOR = "/";

	public static final String NEWLINE = "\n";
	public static final String SPACE = " ";
	/**
	 * Same value as EMPTY_STRING; LOGICAL_AND below also equals SQL_AND.
	 */
	public static final String EMPTY = "";
	public static final String COMMA = ",";
	public static final String LOGICAL_AND = "AND";
	public static final String NULL_STRING = "null";
	public static final String DOLLAR_SIGN = "$";
	public static final String PERCENT_SIGN = "%";
	public static final String AMPERSAND = "&";
	public static final String EQUALS_SIGN = "=";
	public static final String PLUS_SIGN = "+";
	public static final String FALSE_STRING = "false";
	public static final String TRUE_STRING = "true";
	public static final int ZERO_VALUE = 0;
	public static final int ONE_VALUE = 1;
	public static final String ZERO_TEXT = "0";
	public static final String ONE_TEXT = "1";
	public static final String YES = "yes";
	
	public static final String LATITUDE_KEY = "KEY_LATITUDE";
	public static final String ACCURACY_KEY = "KEY_ACCURACY";
	public static final String HAS_GPS_KEY = "KEY_HASGPS";
	public static final String HAS_NETWORK_KEY = "KEY_HASNETWORK";
	public static final String OVERDRIVE_KEY = "KEY_OVERDRIVE";	
	
	//Service
	public static final String HEADER_ACCEPT = "Accept"; 
	/**
	 * 1000 * 60 * 3 = 180,000 and 1000 * 60 * 10 = 600,000, both well within int range.
	 */
	public static final int THREE_MINUTES_MILLIS_INT = 1000 * 60 * 3;
	public static final int TEN_MINUTES_MILLIS_INT = 1000 * 60 * 10;

	//Distance Constants
	public static final float  MIN_DISTANCE_METERS							= 10F;
	
	/**
	 * Together with MIN_DISTANCE_METERS this gives a 10 to 500 metre span.
	 */
	public static final float  MAX_DISTANCE_METERS							= 500F;

	//Time Constants
	public static final long 		ONE_MINUTE_MILLIS									= 60L * 1000L;
	/**
	 * Each of these is built from ONE_MINUTE_MILLIS (60,000), e.g. 15 × 60,000 = 900,000.
	 */
	public static final long 		TWO_MINUTES_MILLIS									= 2L * ONE_MINUTE_MILLIS;
	public static final long 		THREE_MINUTES_MILLIS								= 3L * ONE_MINUTE_MILLIS;
	public static final long 		FIVE_MINUTES_MILLIS									= 5L * ONE_MINUTE_MILLIS;
	public static final long 		TEN_MINUTES_MILLIS									= ONE_MINUTE_MILLIS * 10;
	public static final long 		FIFTEEN_MINUTES_MILLIS								= ONE_MINUTE_MILLIS * 15;
	public static final long 		TWENTY_MINUTES_MILLIS								= ONE_MINUTE_MILLIS * 20;
	public static final long 		THIRTY_MINUTES_MILLIS								= 30L * ONE_MINUTE_MILLIS;
	public static final long 		ONE_HOUR_MILLIS										= 60L * ONE_MINUTE_MILLIS;
	public static final long 		THIRTY_SECONDS_MILLIS								= ONE_MINUTE_MILLIS / 2;
	/**
	 * 30,000 / 3 = 10,000 ms, an exact integer division.
	 */
	public static final long 		TEN_SECONDS_MILLIS					    			= THIRTY_SECONDS_MILLIS / 3;
	public static final int 		ONE_MINUTE_MILLIS_INT								= 1000 * 60;
	/**
	 * 60,000 × 60 = 3,600,000, which still fits in an int.
	 */
	public static final int 		ONE_HOUR_MILLIS_INT									= ONE_MINUTE_MILLIS_INT * 60;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000; the week is 604,800,000. The L suffixes keep the
	 * arithmetic in long.
	 */
	public static final long 		ONE_DAY_MILLIS										= 24L * 60L * 60L * 1000L;
	public static final long 		ONE_WEEK_MILLIS										= 7L * 24L * 60L * 60L * 1000L;
}
