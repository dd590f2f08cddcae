/*
 * Holds the string and number constants the rest of the app shares: shared-preference file names
 * and keys, intent actions, content provider authorities, database names, versions, tables and
 * columns, JSON keys, file and directory names, and a few display texts. The class has no methods
 * and is used only through its static fields. Most values are compile-time constants, so a class
 * that uses one keeps the value it was built with until it is rebuilt. The storage paths near the
 * end and SDK_FLAGS are instead worked out once, when this class is first loaded, from
 * Environment, Collect.ODK_ROOT and Build.VERSION. Many values name data that lasts beyond one
 * run, so changing one leaves data saved under the old value unreachable.
 */
package com.belvaren;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;

import java.io.File;

import org.raltalor.collect.android.Collect;

/**
 *
 * Stores all the application constants
 */


public class AppConstants {

	/**
	 * The whitelist's saved addresses are stored under this preference key; renaming the value
	 * loses them on devices that already saved some.
	 */
	public final static String		PREF_KEY_WHITELIST_EMAILS = "SHARED_PREF_KEY_WHITELIST_EMAILS";
	/**
	 * A preference key for a separate on/off setting, kept apart from the stored address list
	 * above so the list survives when the setting is switched off.
	 */
	public final static String		PREF_KEY_OUTGOING_WHITELIST_ENABLED = "SHARED_PREF_KEY_IS_OUTGOING_EMAIL_WHITELIST_ACTIVATED";

	/**
	 * Two fixed words for an on or off state; code that compares against them must use the same
	 * lowercase spelling.
	 */
	public final static String		STATE_ENABLED			= "enabled",
									STATE_DISABLED			= "disabled";

	// Intent actions
    public final static String		ACTION_NOTIFICATION                         = "action_notification";

	/**
	 * Intent action strings. The sender and the receiver of a broadcast match only on the exact
	 * string, so both sides must use these constants. ACTION_CANT_CONNECT_THORIUM has no package
	 * prefix, unlike the three above it, and must still be used exactly as written.
	 */
	public final static String		ACTION_MARLIN_WEATHER_ALERT	= "com.belvaren.demo.action.marlinweatheralert",
									ACTION_MARLIN_WEATHER_ALERT_DELETE = "com.belvaren.demo.action.marlinweatheralertdelete",
									ACTION_LOCATION_UPDATE = "com.belvaren.demo.action.location_update",
									ACTION_CANT_CONNECT_THORIUM = "action.cantConnectToThoriumXService";

	/**
	 * A SimpleDateFormat pattern: a four-digit year, two-digit month and day separated by dots,
	 * the era from G (such as AD), the quoted literal word at, then a 24-hour time with seconds.
	 */
	public final static String		DATE_FORMAT_LONG_ERA= "yyyy.MM.dd G 'at' HH:mm:ss";

	/**
	 * DELETE_CONFIRM_PREFIX ends in a space, so the name of the item can be appended straight
	 * after it to form the confirmation question. DELIMITER is a single semicolon, the same text
	 * as LIST_SEPARATOR further down.
	 */
	public final static String		WAVES_TYPE			= "waves",
									PRESSURE_TYPE		= "pressure", 
									TYPHOON_TYPE		= "typhoon",
									DELETE_CONFIRM_PREFIX = "Are you sure you want to delete ",
	                                DELIMITER = ";";

    /**
     * MONTH_DAYS is a fixed 30, not the length of any calendar month. With DAYS_IN_WEEK at 7, a
     * span of 30 days is four whole weeks plus 2 days.
     */
    public final static int 		FIRST_ITEM = 1,
									DAYS_IN_WEEK = 7,
									MONTH_DAYS = 30;

    /**
     * ODK_INSTANCES_DIR is an absolute path that already ends in a slash, so a file name can be
     * appended directly. The suffixes are joined onto a base name; for example "status" +
     * CODE_SUFFIX gives "status_code" and "status" + MESSAGE_SUFFIX gives "status_message".
     */
    public final static String 		ODK_INSTANCES_DIR  = "/storage/emulated/0/odk/instances/",
									META_ELEMENT       = "Meta",
									CODE_SUFFIX        = "_code",
									MESSAGE_SUFFIX     = "_message";
	/**
	 * 200 is the standard HTTP status code for a successful request.
	 */
	public final static int			HTTP_OK = 200;
	/**
	 * The base package name as plain text, kept here so string comparisons do not repeat the
	 * literal.
	 */
	public final static String      APP_PACKAGE = "com.belvaren";

	// ********Preferences constants

	public final static String		PREF_VERSION  = "SHARED_PREF_VERSION";
	/**
	 * Registration and profile preference keys. Three values, the app, Android and form package
	 * version keys, end in a space that is part of the stored key, so code must refer to the
	 * constant and never retype the string. DEFAULT_FREQUENCY_MINUTES sits in this list but is a
	 * value ("30") held as a string, not a key.
	 */
	public final static String		PREF_KEY_REGISTRATION_COMPLETE  = "SHARED_PREF_KEY_REGISTRATION_ISREGISTRATIONCOMPLETE",
									PREF_KEY_REGISTRATION_DATE      = "SHARED_PREF_KEY_REGISTRATION_DATE",
									PREF_KEY_REGISTRATION_TIME      = "SHARED_PREF_KEY_REGISTRATION_TIME",
									PREF_KEY_REGISTRATION_USERNAME  = "SHARED_PREF_KEY_REGISTRATION_USERNAME",
									PREF_KEY_REGISTRATION_USER_ADDRESS = "SHARED_PREF_KEY_REGISTRATION_USERADDRESS",
									PREF_KEY_REGISTRATION_USER_EMAIL = "SHARED_PREF_KEY_REGISTRATION_USEREMAIL",
									PREF_KEY_REGISTRATION_THORIUM_ID = "SHARED_PREF_KEY_REGISTRATION_THORIUMID",
									PREF_KEY_REGISTRATION_BLUETOOTH_NAME = "SHARED_PREF_KEY_REGISTRATION_BLUETOOTHNAME",
									PREF_KEY_REGISTRATION_BLUETOOTH_MAC = "SHARED_PREF_KEY_REGISTRATION_BLUETOOTHMAC",
									PREF_KEY_REGISTRATION_APP_VERSION = "SHARED_PREF_KEY_REGISTRATION_APP_VERSION ",
									PREF_KEY_REGISTRATION_ANDROID_VERSION = "SHARED_PREF_KEY_REGISTRATION_ANDROID_VERSION ",
									PREF_KEY_REGISTRATION_FORM_PACKAGE_VERSION = "SHARED_PREF_KEY_REGISTRATION_FORM_PACKAGE_VERSION ",
									PREF_KEY_PROFILE_UPDATE_LAST_DATE = "SHARED_PREF_KEY_PROFILE_UPDATE_LAST_DATE",
									PREF_KEY_PROFILE_UPDATE_TRIES = "SHARED_PREF_KEY_PROFILE_UPDATE_NB_TRIES",
									PREF_KEY_MARLIN_WEATHER = "SHARED_PREF_KEY_MARLIN_WEATHER",
	                                PREF_KEY_REGULAR_POSITION_REPORTING = "SHARED_PREF_KEY_REGULAR_POSITION_REPORTING",
	                                PREF_KEY_REGULAR_POSITION_FREQUENCY = "SHARED_PREF_KEY_REGULAR_POSITION_REPORTING_FREQUENCY",
		                            DEFAULT_FREQUENCY_MINUTES = "30",
									PREF_KEY_NEW_REQUEST_VERSION_CODE = "SHARED_PREF_KEY_WEATHER_NEWREQUEST_FORVERSIONCODE",
									PREF_KEY_NEW_REQUEST_HIGHSEAS_AREA_POSITION = "SHARED_PREF_KEY_WEATHER_NEWREQUEST_HIGHSEAS_AREA_SPINNERLASTSELECTEDPOSITION",
									PREF_KEY_NEW_REQUEST_OFFSHORE_AREA_POSITION = "SHARED_PREF_KEY_WEATHER_NEWREQUEST_OFFSHORE_AREA_SPINNERLASTSELECTEDPOSITION",
									PREF_KEY_NEW_REQUEST_OFFSHORE_SUBAREA_POSITION = "SHARED_PREF_KEY_WEATHER_NEWREQUEST_OFFSHORE_SUBAREA_SPINNERLASTSELECTEDPOSITION",
									PREF_KEY_NEW_REQUEST_OFFSHORE_ZONE_POSITION = "SHARED_PREF_KEY_WEATHER_NEWREQUEST_OFFSHORE_ZONE_SPINNERLASTSELECTEDPOSITION",
									PREF_KEY_SHOW_WAIT_MESSAGE = "SHOW_WAIT_MESSAGE",
	                                PREF_KEY_WEATHER_ALERT = "SHARED_PREF_KEY_WEATHER_ALERT";

	/**
	 * BINARY_DIR_NAME and BINARY_LIST_FILE are names only; ODK_BINARY_DIR below builds its full
	 * path with the same "binary" text on its own.
	 */
	public final static String		BINARY_DIR_NAME = "binary";
	/**
	 * A plain file name with no directory part; the caller supplies the folder.
	 */
	public final static String		BINARY_LIST_FILE = "binary.txt";
	/**
	 * A one-character separator used when building display or file text.
	 */
	public final static String		DASH = "-";
	/**
	 * Label texts in brackets, ready to follow a name on screen.
	 */
	public final static String		DEVICE_LABEL = "(Device)";
	public final static String		SATELLITE_LABEL = "(Satellite)";
	/**
	 * A short plain label with no brackets, unlike the two above.
	 */
	public final static String		GPS_LABEL = "GPS";
	/**
	 * An empty string constant; code compares with it or returns it instead of null.
	 */
	public final static String		EMPTY_STRING = "";
	/**
	 * Relative request paths with no leading slash and a trailing slash. After a base URL that
	 * ends in "/", they add exactly one separator on each side; for example a base of "host/api/"
	 * plus FORM_UPLOAD_PATH gives "host/api/form/upload/".
	 */
	public final static String		WEATHER_REQUEST_PATH = "weather/request/";
	public final static String		FORM_UPLOAD_PATH = "form/upload/";
	public final static String		ADMIN_RESPONSE_UPLOAD_PATH = "admincommand/response/upload/";

	/**
	 * An action name sent as text; the receiving side matches it exactly, including the capital
	 * letters.
	 */
	public final static String      UPLOAD_FILE_ACTION = "UploadFile";
	/**
	 * Named boolean values, used in place of bare true and false literals.
	 */
	public final static boolean		FLAG_TRUE = true;
	public final static boolean		FLAG_FALSE = false;
	/**
	 * A nine-digit value, 999,999,999, that still fits in an int because it is below
	 * Integer.MAX_VALUE (2,147,483,647). It acts as an "unset or very large" marker, so a real
	 * value must never equal it.
	 */
	public final static int			MAX_INT_SENTINEL = 999999999;

	// CM Mode
    public final static int			MODE_OFF = 0,
									MODE_ON = 1,
									MODE_AUTO = 2;

    // ***************Extensions
	public final static String      XML_EXTENSION = "xml",
									BIN_EXTENSION = "bin";

	// Other
	public final static String      PATH_SEPARATOR = "/";

	/**
	 * These match what Boolean.toString writes, and Boolean.parseBoolean reads TRUE_VALUE back as
	 * true, so booleans can be stored as text and read back.
	 */
	public final static String      TRUE_VALUE = "true",
									FALSE_VALUE = "false";

	/**
	 * A fixed name compared as text; case matters in such comparisons.
	 */
	public final static String		DEBUG_NAME = "debug";

	// ***************Preferences name
	public final static String      SHARED_PREFS_NAME = "shared_preferences";

	// ***************** Shared Preference Keys
	public final static String		PREF_KEY_APID  			= "SHARED_PREF_KEY_APID",
	                                PREF_KEY_BASE_URL		= "SHARED_PREF_BASE_URL";

	// ****COLUMNS****
	public final static String		ID_COLUMN   			= "_id",
	                                FORM_ID_COLUMN 			= "FORM_ID";

	/**
	 * Column names in the form submissions table. A rename needs the same change wherever the
	 * schema is created and queried, or queries will fail to find the column.
	 */
	public final static String		SUBMISSIONS_NAME_COLUMN = "SUBMISSIONS_NAME",
	                                SUBMISSIONS_CLIENT_REQUEST_ID_COLUMN = "SUBMISSIONS_CLIENT_REQUEST_ID",
									SUBMISSIONS_CM_REQUEST_ID_COLUMN = "SUBMISSIONS_CM_REQUEST_ID",
									PROCESSED_FILE_PATH_COLUMN = "PROCESSED_FILE_PATH",
									ERROR_MESSAGE_COLUMN = "ERROR_MESSAGE",
			                        SUBMISSIONS_STATUS_COLUMN = "SUBMISSIONS_STATUS",
		                            SUBMISSIONS_DATE_COLUMN = "SUBMISSIONS_SUBMISSION_DATE",
		                            PROCESSED_STRING_COLUMN = "PROCESSED_STRING",
			                        DISPLAY_ARCHIVE_COLUMN = "DISPLAY_ARCHIVE";

	/**
	 * A column kept on its own line, shared by more than one table's code.
	 */
	public final static String		SEQUENCE_NUMBER_COLUMN = "SEQUENCE_NUMBER";

	// ***************** Database
	public final static String      EMAIL_PROVIDER_AUTHORITY 	= "com.belvaren.demo.data.provider.email",
                                    EMAIL_DB_NAME				= "EMAIL_DB";

	/**
	 * Version number stored with the email database, kept next to its name. Raising it marks a
	 * schema change for the code that opens this database.
	 */
	public final static int			EMAIL_DB_VERSION            = 1;

	// ****TABLE****
	public final static String		EMAIL_TABLE					= "EMAIL_TABLE",
									EMAIL_REPORT_PATH        =  EMAIL_TABLE
			+ "/report";

	// ****COLUMNS****
	public final static String		EMAIL_ID_COLUMN   			= "_id",
                                   EMAIL_TO_COLUMN				= "EMAIL_TO",
	                               EMAIL_CC_COLUMN                = "EMAIL_CC",
                                   EMAIL_FROM_COLUMN			= "EMAIL_FROM",
                                   EMAIL_SUBJECT_COLUMN			= "EMAIL_SUBJECT",
                                   EMAIL_BODY_COLUMN			= "EMAIL_BODY",
		                           EMAIL_DATE_COLUMN            = "EMAIL_DATE";

	// For communication with C&M
	public final static String 		CLIENT_ID_COLUMN = "CLIENT_ID",
	                                CM_ID_COLUMN = "CM_ID";

	// LOCAL PREFS MODULE
	public final static String		PREF_KEY_AUTOCLEAN_WEATHER_ENABLED = "SHARED_PREF_KEY_AUTOCLEAN_WEATHER_ISENABLED",
									PREF_KEY_AUTOCLEAN_WEATHER_DURATION = "SHARED_PREF_KEY_AUTOCLEAN_WEATHER_DURATION",
									PREF_KEY_LOG_THORIUM_ENABLED = "SHARED_PREF_KEY_LOG_THORIUM_ISENABLED",
									PREF_KEY_REGION_PREFIX = "SHARED_PREF_KEY_REGION_PREFIX",
									PREF_KEY_TRIP_PREFIX = "SHARED_PREF_KEY_TRIP_PREFIX";

	/**
	 * A second preference file, separate from SHARED_PREFS_NAME, so keys written to one are not
	 * seen when reading the other.
	 */
	public final static String		COUNTER_PREFS_NAME = "counter_shared_preferences";

	/**
	 * Stores when the system date was last checked, so the check can compare against the previous
	 * run.
	 */
	public final static String		PREF_KEY_LAST_SYSTEM_DATE_CHECK = "SHARED_PREF_KEY_LAST_SYSTEM_DATE_CHECK";
    // email module
    public final static String     ACTION_EMAIL_COMPOSE_NEW        = "INTENT_ACTION_EMAIL_COMPOSE_NEW",
                                   ACTION_EMAIL_COMPOSE_DRAFT      = "INTENT_ACTION_EMAIL_COMPOSE_DRAFT",
                                   ACTION_EMAIL_COMPOSE_REPLY      = "INTENT_ACTION_EMAIL_COMPOSE_REPLY",
                                   ACTION_EMAIL_COMPOSE_FORWARD    = "INTENT_ACTION_EMAIL_COMPOSE_FORWARD",
		                           ACTION_EMAIL_COMPOSE_REPLY_ALL  = "INTENT_ACTION_EMAIL_COMPOSE_REPLY_ALL",
		                           ACTION_EMAIL_COMPOSE_SUPPORT  =  "INTENT_ACTION_EMAIL_COMPOSE_CUSTOMER_SUPPORT",
                                   ACTION_EMAIL_VIEW               = "INTENT_ACTION_EMAIL_VIEW",
                                   ACTION_EMAIL_MAP_PIN			   = "INTENT_ACTION_EMAIL_MAP_PIN",
	                               ACTION_CURACAO_OVER_LIMIT = "INTENT_ACTION_CURACAO_OVER_LIMIT",
	                               ACTION_EFORM_OVER_SIZE_LIMIT = "INTENT_ACTION_EFORM_OVER_SIZE_LIMIT",
	                               ACTION_WEATHER_REPORT_VIEW      = "INTENT_ACTION_WEATHER_REPORT_VIEW";

	// common module
	public final static String     STATUS_DELETED                  = "deleted";

	/**
	 * The provider authority and database name for forms. The authority string must match the one
	 * declared for the provider, or resolving its content URIs fails.
	 */
	public final static String      FORMS_PROVIDER_AUTHORITY        = "com.belvaren.demo.data.provider.forms",
    								FORMS_DB_NAME					= "FORMS_DB";
	/**
	 * At 6, this is the highest database version declared in this class; the other databases are
	 * at 1 or 2.
	 */
	public final static int 		FORMS_DB_VERSION = 6;

	/**
	 * The location database has a name and version here but no provider authority.
	 */
	public final static String      LOCATION_DB_NAME				= "LOCATION_DB";
	/**
	 * Version 2; raising it marks a location schema change, like the other version constants.
	 */
	public final static int 		LOCATION_DB_VERSION = 2;

	/**
	 * The report path is built from the table name, so FORM_SUBMISSIONS_REPORT_PATH equals
	 * "FORM_SUBMISSIONS/report" and follows any rename of the table.
	 */
	public final static String		FORM_SUBMISSIONS_TABLE = "FORM_SUBMISSIONS",
	                                FORM_SUBMISSIONS_REPORT_PATH        = FORM_SUBMISSIONS_TABLE + "/report";

	/**
	 * Three message type names for entering, leaving and crossing, compared as exact text.
	 */
	public final static String		MESSAGE_ENTERING = "MESSAGE_ENTERING",
	                                MESSAGE_LEAVING = "MESSAGE_LEAVING",
	                                MESSAGE_CROSSING = "MESSAGE_CROSSING";

	/**
	 * Column names shared by tables that store coordinates, a displayed flag and a version.
	 */
	public final static String		COORDINATES_COLUMN = "COORDINATES",
				                    DISPLAYED_COLUMN = "DISPLAYED",
				                    VERSION_COLUMN = "VERSION";

	/**
	 * The same pattern as DATE_FORMAT_LONG_ERA with a time-zone name (z) added, so text formatted
	 * with one cannot be parsed with the other.
	 */
	public final static String 		DATE_FORMAT_LONG_ERA_ZONE = "yyyy.MM.dd G 'at' HH:mm:ss z";

    /**
     * Shape names as text, for input that names the shape in words.
     */
    public final static String     SHAPE_POLYGON                = "polygon",
                                   SHAPE_LINE                   = "line";
    /**
     * Two distinct ints, 3 and 4, so a switch can tell the polygon case from the line case; they
     * are not indexes into SHAPE_POLYGON or SHAPE_LINE.
     */
    public final static int         GEOMETRY_TYPE_POLYGON_ID    = 3,
                                    GEOMETRY_TYPE_LINE_ID       = 4;
    // Weather DB module
	public final static String      WEATHER_PROVIDER_AUTHORITY  = "com.belvaren.demo.data.provider.weather",
			                        WEATHER_DB_NAME =				"WEATHER_DB";
	/**
	 * Version 2 for the weather database, next to its authority and name.
	 */
	public final static int			WEATHER_DB_VERSION = 		2;

	/**
	 * "_id" is the row id column name that Android's CursorAdapter requires in a cursor, which is
	 * why several tables here use it.
	 */
	public final static String		WEATHER_ID_COLUMN   			= "_id";

	/**
	 * As with the other report paths, the value is the table name plus "/report", giving
	 * "WEATHER_TABLE/report".
	 */
	public final static String		WEATHER_TABLE					= "WEATHER_TABLE",
			                        WEATHER_REPORT_PATH        =  WEATHER_TABLE
					                                                   + "/report";

	// ****COLUMNS****
	public final static String      WEATHER_TYPE_COLUMN				= "WEATHER_TYPE",
			                        WEATHER_LOCATION_COLUMN		= "WEATHER_LOCATION",
	                                WEATHER_REQUEST_DATE_COLUMN = "WEATHER_REQUEST_DATE",
									WEATHER_REPORT_DATE_COLUMN	= "WEATHER_REPORT_DATE",
									WEATHER_REPORT_CONTENT_COLUMN	= "WEATHER_REPORT_CONTENT",
									WEATHER_STATUS_COLUMN			= "WEATHER_STATUS",
	                                WEATHER_CLIENT_REQUEST_ID_COLUMN = "WEATHER_CLIENT_REQUEST_ID",
	                                WEATHER_CM_REQUEST_ID_COLUMN = "WEATHER_CM_REQUEST_ID";

	/**
	 * The NOAA forecast zone table name and the email status column are declared together, but
	 * they belong to different stores.
	 */
	public final static String		NOAA_FORECAST_ZONE_TABLE = "NOAAFORECASTZONE_TABLE",
	                                EMAIL_STATUS_COLUMN = "EMAIL_STATUS";

	/**
	 * Both limits are 150, so a subject and a body are capped at the same length.
	 */
	public final static int			SUBJECT_MAX_LENGTH = 150,
	                                BODY_MAX_LENGTH = 150;

	/**
	 * Authority, version and name of the contact store, grouped like the other stores.
	 */
	public final static String      CONTACT_PROVIDER_AUTHORITY = "com.belvaren.demo.data.provider.contact";
	/**
	 * Version 1; raise it only together with a change to the contact schema.
	 */
	public final static int			CONTACT_DB_VERSION  = 1;
	/**
	 * Database file name for contacts.
	 */
	public final static String      CONTACT_DB_NAME = "CONTACT_DB";

	// ****TABLE****
	public final static String		CONTACT_TABLE = "CONTACT";

	// ****COLUMNS****
	public final static String		CONTACT_ID_COLUMN = "_id",
	                                CONTACT_NAME_COLUMN = "NAME",
	                                CONTACT_EMAIL_COLUMN = "EMAIL",
	                                CONTACT_PHONE_COLUMN = "PHONE_NUMBER";

    /**
     * The zone store follows the same pattern: authority, version, name, table, then columns.
     */
    public final static String      ZONE_PROVIDER_AUTHORITY = "com.belvaren.demo.data.provider.zone";
    /**
     * Version 1 for the zone database.
     */
    public final static int			ZONE_DB_VERSION  = 1;
    /**
     * Database file name for zones.
     */
    public final static String      ZONE_DB_NAME = "ZONE_DB";

    // ****TABLE****
    public final static String		ZONE_TABLE = "ZONE";

    // ****COLUMNS****
    public final static String		ZONE_ROW_ID_COLUMN = "_id",
			                        ZONE_ID_COLUMN = "ZONE_ID",
	                                OBJECT_TYPE_COLUMN = "OBJECT_TYPE",
                                   ZONE_NAME_COLUMN = "NAME",
                                   ZONE_DESCRIPTION_COLUMN = "DESCRIPTION",
                                   ZONE_FAMILY_COLUMN = "FAMILY",
	                               ZONE_REGION_COLUMN = "REGION",
	                               ZONE_TYPE_COLUMN = "TYPE",
                                   ZONE_POINT_OF_CONTACT_COLUMN = "POINT_OF_CONTACT",
                                   ZONE_CREATED_DATE_COLUMN = "CREATED_DATE",
                                   ZONE_EXPIRY_DATE_COLUMN = "EXPIRY_DATE";

	// Beacon Settings
	public final static String       BEACON_TYPE_SETTINGS_PREF = "settings_beacon_type_user_preference",
									 SETTINGS_GEAR_KEY = "app.settings_gear",
									 SETTINGS_FAD_KEY = "app.settings_fad",
									 SETTINGS_TRA_KEY = "app.settings_tra",
			                         SETTINGS_NOFISHING_KEY = "app.settings_nofishing",
									 SETTINGS_ZONE_KEY = "app.settings_zone";

    // Counter Settings
    public final static String       COUNTER_SETTINGS_PREF = "settings_counter_user_preference",
		                            DISPLAY_WAVES_CHECK_KEY = "display_waves_check",
		                            DISPLAY_PRESSURE_CHECK_KEY = "display_pressure_check",
			                        WEATHER_TAB_TO_OPEN_KEY = "weather_tab_to_open";

	/**
	 * Vessel course and position keys, written in lowercase unlike most keys here; they must be
	 * read back with the same spelling.
	 */
	public final static String		VESSEL_COURSE_KEY = "shared_pref_key_vessel_course",
	                                VESSEL_LATITUDE_KEY = "shared_pref_key_vessel_latitude",
	                                VESSEL_LONGITUDE_KEY = "shared_pref_key_vessel_longitude";

	/**
	 * Name of the preference file for user settings, separate from SHARED_PREFS_NAME.
	 */
	public final static String		USER_SETTINGS_PREF = "settings_user_preference";

    /**
     * A negative marker (-19) that a valid, non-negative code can never equal.
     */
    public final static int        INVALID_CODE = -19;

	/**
	 * JSON keys are matched with case taken into account, so values such as "Apid" and
	 * "ForcastType" must stay exactly as written to match the JSON they are read from or written
	 * to.
	 */
	public final static String		JSON_ID_KEY = "id",
    								JSON_APID_KEY = "Apid",
	                                JSON_EMAIL_KEY = "Email",
		                            JSON_WEATHER_KEY = "Weather",
                                   JSON_AREA_KEY = "Area",
                                   JSON_FORECAST_TYPE_KEY = "ForcastType",
                                   JSON_LAT_KEY = "Lat",
                                   JSON_LON_KEY = "Lon",
                                   JSON_REQUEST_ID_KEY = "RequestId",
                                   JSON_SUBAREA_KEY = "SubArea",
                                   JSON_THORIUM_ID_KEY = "ThoriumId";

	/**
	 * An SQL keyword, placed into built query text to remove duplicate rows.
	 */
	public final static String		DISTINCT_KEYWORD = "DISTINCT";

    /**
     * Every NOAA column shares the "NOAAFORECASTZONE_" prefix used by NOAA_FORECAST_ZONE_TABLE.
     */
    public final static String     	NOAA_AREA_NAME_COLUMN = "NOAAFORECASTZONE_AREA_NAME",
                                   NOAA_SUBAREA_NAME_COLUMN = "NOAAFORECASTZONE_SUBAREA_NAME",
                                   NOAA_ZONE_CODE_COLUMN = "NOAAFORECASTZONE_ZONE_CODE",
		                           NOAA_ZONE_NAME_COLUMN = "NOAAFORECASTZONE_ZONE_NAME",
		                           NOAA_WEATHER_TYPE_COLUMN = "NOAAFORECASTZONE_WEATHER_TYPE";

	// Timing
	public final static String		TIMING_PREFS_NAME = "timing_shared_pref";

	/**
	 * Each TIMING_*_KEY is paired by name with the *_DELAY value declared beside it.
	 */
	public final static String		TIMING_CMSERVICE_KEY = "timing_cmservice_key";
	/**
	 * 500; no unit is given here.
	 */
	public final static int			TIMING_CMSERVICE_DELAY = 500;

	/**
	 * Key and delay for Bluetooth initialisation, using the same 500 value.
	 */
	public final static String		TIMING_BT_INIT_KEY = "timing_bt_init_key";
	/**
	 * 500, the same as the other timing delays except the session-opening delay.
	 */
	public final static int			TIMING_BT_INIT_DELAY = 500;

	/**
	 * Key for Bluetooth status timing.
	 */
	public final static String		TIMING_BT_STATUS_KEY = "timing_bt_status_key";
	/**
	 * 500 again.
	 */
	public final static int			TIMING_BT_STATUS_DELAY = 500;

	/**
	 * The session-opening delay below is 200, the only timing value not equal to 500.
	 */
	public final static String		TIMING_THORIUM_OPEN_SESSION_KEY = "timing_thorium_open_session_key";
	/**
	 * 200, lower than every other delay in this group.
	 */
	public final static int			TIMING_THORIUM_OPEN_SESSION_DELAY = 200;

	/**
	 * Key for event timing.
	 */
	public final static String		TIMING_THORIUM_ON_EVENT_KEY = "timing_thorium_on_event_key";
	/**
	 * 500.
	 */
	public final static int			TIMING_THORIUM_ON_EVENT_DELAY = 500;

	//Configuration Files
	public final static String		FORM_CONFIG_FILE = "formconfig.properties",
		                            TCPIP_CONFIG_FILE = "tcpipconfig.properties",
									JSON_VERSION_KEY = "version",
									URL_KEY = "url",
									SATELLITE_KEY = "satellite",
									INTERNET_KEY =  "internet";

	//Settings Units
    public final static String		LOCATION_SETTINGS_PREF = "settings_location_user_preference",
			                        DISTANCE_SETTINGS_PREF = "settings_distance_user_preference",
			                        WINDSPEED_SETTINGS_PREF = "settings_windspeed_user_preference";

	//Form-Package configuration string
	public final static String		JSON_REGIONS_KEY = "Regions",
	                                JSON_DECLA_KEY = "decla",
		                            JSON_FORMS_KEY = "Forms",
			                        USER_KEY = "user",
			                        PASSWORD_KEY = "pwd";

	/**
	 * Literal XML-style opening tags, searched for as exact text; they include the angle brackets.
	 */
	public final static String		CLSA_VERSION_TAG = "<clsaversion>",
                                    VERSION_TAG = "<version>";

	/**
	 * The same text ("version") as JSON_VERSION_KEY, kept as a separate constant.
	 */
	public final static String		VERSION_KEY = "version";

	/**
	 * A fully qualified action string for the location alarm, which must match between where the
	 * alarm is set and where it is received.
	 */
	public final static String		ACTION_LOCATION_ALARM = "com.belvaren.demo.LOCATION_ALARM";
	/**
	 * 2 * 60 * 1000 = 120,000 milliseconds. The product is worked out in int and then widened to
	 * long, which is fine because 120,000 is far below the int limit.
	 */
	public final static long		LOCATION_ALARM_INTERVAL_MS = 2 * 60 * 1000; // 2 minutes in milliseconds

	/**
	 * Retry limit of 3; a loop bounded by it stops after the third failure.
	 */
	public final static int		    MAX_RETRIES = 3;

	/**
	 * The form id attribute name, in the exact case the forms use.
	 */
	public final static String		FORM_ID_KEY = "formID";
	/**
	 * Source names used to tag where data came from, compared as lowercase text.
	 */
	public final static String		THORIUM_SOURCE = "thorium";
	public final static String      MARLIN_SOURCE = "marlin";

	/**
	 * Preference key for the kiosk mode setting.
	 */
	public final static String		PREF_KEY_KIOSK_MODE = "SHARED_PREF_KEY_KIOSK_MODE";

	public final static String      DELETE_ACTION = "Delete",
	                                NO_REPLACE_SUFFIX = "_noReplace";
	/************************************************* URL ************************************************************/
	public static final String		DISCLAIMER_DOWNLOAD_URL = "https://docs.google.com/uc?authuser=1&id=FILE_ID_PLACEHOLDER&export=download";

	/**
	 * Preference keys for the disclaimer and the home-screen date format.
	 */
	public final static String		DISCLAIMER_PREF = "clsa_disclaimer",
	                                HOME_DATE_FORMAT_PREF = "home_date_format";
	// for displaying zone
    public final static String     DISPLAYED_ZONE_SETTING = "settings_set_displayed_zone";
	//Mail pin
	public final static String		PREF_KEY_HIDE_REFRESH_MAIL_DIALOG = "SHARED_PREF_KEY_HIDE_REFRESH_MAIL_DIALOG";

	/**
	 * Intent extra name carrying the form name when a form is over the limit; sender and receiver
	 * must use the same name.
	 */
	public final static String      INTENT_EXTRA_FORM_NAME_OVER_LIMIT = "INTENT_EXTRA_FORM_NAME_OVER_LIMIT";
    /**
     * JSON keys for zone data; "ZoneCode" differs from "Zone" only by its suffix, so the two must
     * not be swapped.
     */
    public final static String      JSON_ZONE_KEY = "Zone",
		                            JSON_ZONE_CODE_KEY = "ZoneCode";
	/**
	 * Configuration JSON keys; like the other JSON keys, they are matched with exact case.
	 */
	public final static String		JSON_MARLIN_WEATHER_KEY = "MarlinWeather";
	/**
	 * Key for the location check interval value.
	 */
	public final static String		JSON_LOCATION_CHECK_INTERVAL_KEY = "LocationCheckInterval";
	/**
	 * Key for the location check setting, separate from its interval.
	 */
	public final static String		JSON_LOCATION_CHECK_KEY = "LocationCheck";
	/**
	 * Key for the delay before a failed submission alert.
	 */
	public final static String		JSON_FAILED_SUBMISSION_DELAY_KEY = "FailedSubmissionAlertDelay";
	/**
	 * Key for the logo entry.
	 */
	public final static String		JSON_LOGO_KEY = "Logo";
	/**
	 * Key for draft data.
	 */
	public final static String		JSON_DRAFT_KEY = "Draft";
	/**
	 * Key for template data.
	 */
	public final static String		JSON_TEMPLATE_KEY = "Template";
	/**
	 * Key for the activities list, spelled exactly as written.
	 */
	public final static String		JSON_MPRO_ACTIVITIES_KEY = "MPROActivities";
	/**
	 * Key for the mapping entry.
	 */
	public final static String		JSON_MAPPING_KEY = "Mapping";
	/**
	 * The email address prefix is kept under this preference key.
	 */
	public final static String		PREF_KEY_EMAIL_ADDRESS_PREFIX = "SHARED_PREF_KEY_EMAIL_ADDRESS_PREFIX";

	//Configuration files
	public final static String		TCPIP_CONFIG_NAME = "tcpipconfig",
									FORM_CONFIG_NAME = "formconfig";

	/**
	 * JSON keys for form and command messages; "repeat" is lowercase while the rest start with a
	 * capital, and each must be used as written.
	 */
	public final static String      JSON_REPEAT_KEY = "repeat",
									JSON_CONTENT_KEY = "Content",
			                        JSON_DATE_KEY = "Date",
				                    JSON_FORM_NAME_KEY = "FormName",
		                            JSON_FORM_TYPE_KEY = "FormType",
	                                JSON_COMMAND_TYPE_KEY = "CommandType",
	                                JSON_FILE_NAME_KEY = "FileName",
				                    JSON_RESPONSE_DATA_KEY = "ResponseData";

	/**
	 * Visibility values given as text, compared exactly.
	 */
	public final static String		VISIBILITY_HIDDEN = "hidden",
	                                VISIBILITY_VISIBLE = "visible";

	/**
	 * Lowercase JSON keys for a form's title and category.
	 */
	public final static String      JSON_TITLE_KEY = "title",
	                                JSON_CATEGORY_KEY = "category";

	/**
	 * Name of the forms folder, without a parent path.
	 */
	public final static String      FORMS_DIR_NAME = "clsaforms";

	/**
	 * Intent extra name for the notification id of an over-limit alert.
	 */
	public final static String      INTENT_EXTRA_NOTIFICATION_ID_OVER_LIMIT = "INTENT_EXTRA_NOTIFICATION_ID_OVER_LIMIT";
	/**
	 * Fixed English message texts shown or logged for form errors.
	 */
	public final static String      ERROR_PROCESSING_FORM_MESSAGE = "Error processing form",
	                                EFORM_OVER_SIZE_MESSAGE = "Eform size over 2kb";

    //Speed units
	public final static String		SPEED_UNIT_PREF = "speed_unit_preference";

	//Weather files
	public final static String     WEATHER_DIR_NAME = "clsaweather",
                                   NOAA_ZONES_CSV = "Weather_NOAA_ForecastZones.csv",
                                   NDBC_NWS_CSV = "Weather_NDBC_NWS.csv";

	/**
	 * Log file names; the CM log is kept apart from the general error log.
	 */
	public final static String     ERROR_LOG_FILE = "ErrorLog.log";
	/**
	 * Error log name for the CM side.
	 */
	public final static String     CM_ERROR_LOG_FILE = "ErrorLog_CM.log";
	/**
	 * Communication log name.
	 */
	public final static String     COMM_LOG_FILE = "Comm.log";

	// file separator
	public final static String     BOOK_UPDATE_FILE =  "book_update.contacts",
	                               LIST_SEPARATOR     = ";";
	// whitelist
	public final static String     WHITELIST_UPDATE_FILE = "whitelist_update.contacts",
	                               CMD_DELETE_ALL_DATA = "command=delete_all_data",
	                               CMD_ENABLE_WHITELIST = "command=enable_whitelist",
	                               CMD_DISABLE_WHITELIST = "command=disable_whitelist";

	// config name (run, form)
	public final static String     CONFIG_NAME = "Config",
	                               FORMS_CONFIG_NAME = "FormsConfig",
	                               SPACE = " ";

	/**
	 * Button label texts.
	 */
	public final static String     OK_LABEL = "OK",
	                               CANCEL_LABEL = "Cancel";

	/**
	 * Display name, capitalised, unlike TYPHOON_TYPE which is the lowercase key.
	 */
	public final static String     TYPHOON_NAME = "Typhoon";

	/**
	 * A single question mark, appended to finish prompt text such as the delete question.
	 */
	public final static String		QUESTION_MARK = "?";

	/**
	 * A file name suffix: a region name "North" plus this suffix gives "North_Region.txt".
	 */
	public final static String		REGION_FILE_SUFFIX = "_Region.txt";

	/***************************************************************************************************
	 *                                                                                               **
	 *                                      ADDRESS BOOK                                             **
	 *                                                                                               **
	 **************************************************************************************************/

	public final static String      THORIUM_DIR = Environment.getExternalStorageDirectory() + File.separator + "thorium";
	/**
	 * Built from THORIUM_DIR, which is worked out from the external storage root when this class
	 * loads, so the result is that root, then "thorium", then "address_book".
	 */
	public final static String      ADDRESS_BOOK_DIR = THORIUM_DIR + File.separator + "address_book";
	/**
	 * The full path to the address book: the external storage root, then
	 * thorium/address_book/address_book.contacts.
	 */
	public final static String      ADDRESS_BOOK_FILE = ADDRESS_BOOK_DIR + File.separator + "address_book.contacts";
	/**
	 * The whitelist file sits in the same folder as the address book.
	 */
	public final static String      WHITELIST_FILE = ADDRESS_BOOK_DIR + File.separator + "whitelist.contacts";

	/**
	 * Set once when the class loads. Below HONEYCOMB the value is 0, so OR-ing it into other flags
	 * changes nothing; otherwise it is SYSTEM_UI_FLAG_FULLSCREEN. The annotation silences the lint
	 * warning about using a constant from a newer API level.
	 */
	@SuppressLint("InlinedApi")
	public final static int        SDK_FLAGS = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB
           ? 0
           : android.view.View.SYSTEM_UI_FLAG_FULLSCREEN;

    /**
     * Paths under Collect.ODK_ROOT, read once when this class is first loaded.
     */
    public final static String     ODK_UPDATE_DIR = Collect.ODK_ROOT + File.separator + "update";
    /**
     * The binary folder under the same root.
     */
    public final static String     ODK_BINARY_DIR = Collect.ODK_ROOT + File.separator + "binary";


    /**
     * Built by the same expression as THORIUM_DIR, so it holds the same path, but it is a separate
     * constant and does not change if THORIUM_DIR is edited.
     */
    public final static String     THORIUM_ROOT_DIR = Environment.getExternalStorageDirectory() + File.separator + "thorium";
    /**
     * The log folder inside the thorium root.
     */
    public final static String     THORIUM_LOG_DIR = THORIUM_ROOT_DIR + File.separator + "log";
    /**
     * A folder directly under the external storage root, beside thorium rather than inside it.
     */
    public final static String     UNHANDLED_DIR = Environment.getExternalStorageDirectory() + File.separator + "unhandled";
}
