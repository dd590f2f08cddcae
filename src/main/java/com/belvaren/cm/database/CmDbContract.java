/*
 * Names the content-provider authority and, for each database table, the table name and its column
 * names, so schema code and queries share one spelling. A column constant belongs to a table only
 * by its position in the source; nothing in the code ties the two together. Several tables reuse
 * the same stored name (TYPE, STATUS, REF_ID, LAT, LON, NAME, THORIUM_ID), so a query joining such
 * tables has to qualify those columns with the table name. Changing a value changes the schema
 * name itself, and existing tables would then have no column of the new name.
 */
package com.belvaren.cm.database;

//	[DB contract class]
//	Define tables and columns for Database

public class CmDbContract {

    /**
     * When used as an Android content-provider authority, this string has to equal the authority
     * declared for the provider, and content URIs for the tables below are formed under it.
     */
    public static final String AUTHORITY = "com.belvaren.demo.cm.provider";

    //  Column names
    public static final String ID_COLUMN = "_ID";

    //  TABLE REQUEST_TABLE
    public static final String REQUEST_TABLE = "REQUEST_TABLE";
    public static final String CLIENT_ID_COLUMN = "CLIENT_ID";
    public static final String REQUEST_TABLE_TYPE_COLUMN = "TYPE";
    public static final String REQUEST_STATUS_COLUMN = "STATUS";
    public static final String START_DATE_COLUMN = "START_DATE";
    public static final String END_DATE_COLUMN = "END_DATE";
    public static final String REQUEST_REF_ID_COLUMN = "REF_ID";
    public static final String MESSAGE_COLUMN = "MESSAGE";

    //  TABLE RECEIVED_TABLE
    public static final String RECEIVED_TABLE = "RECEIVED_TABLE";
    /**
     * RECEIVED_TABLE reuses the stored names TYPE, STATUS and REF_ID from REQUEST_TABLE. The
     * constants differ only in Java, so the table name in the query decides which column is meant.
     */
    public static final String RECEIVED_TYPE_COLUMN = "TYPE";
    public static final String RECEIVED_STATUS_COLUMN = "STATUS";
    public static final String DATE_COLUMN = "DATE";
    public static final String RECEIVED_REF_ID_COLUMN = "REF_ID";

    //  TABLE_REGISTRATION_INFO
    public static final String REGISTRATION_TABLE = "REGISTRATION_TABLE";
    /**
     * REGISTRATION_NAME_COLUMN is stored as NAME, the same text as FILE_NAME_COLUMN in FILE_TABLE.
     */
    public static final String TID_COLUMN = "TID";
    public static final String DEV_ID_COLUMN = "DEV_ID";
    public static final String REGISTRATION_NAME_COLUMN = "NAME";
    public static final String ADDRESS_COLUMN = "ADDRESS";
    public static final String EMAIL_COLUMN = "EMAIL";
    public static final String APP_NAME_COLUMN = "APP_NAME";
    public static final String APP_VERSION_COLUMN = "APP_VERSION";
    public static final String ANDROID_VERSION_COLUMN = "ANDROID_VERSION";
    public static final String FORM_PACKAGE_VERSION_COLUMN = "FORM_PACKAGE_VERSION";

    //  TABLE EMAIL_TABLE
    public static final String EMAIL_TABLE = "EMAIL_TABLE";
    /**
     * The stored names EMAIL_TO and EMAIL_FROM carry a prefix, unlike CC, SUBJECT and BODY; bare
     * TO and FROM are SQL keywords and would need quoting in queries.
     */
    public static final String EMAIL_TO_COLUMN = "EMAIL_TO";
    public static final String EMAIL_CC_COLUMN = "CC";
    public static final String EMAIL_FROM_COLUMN = "EMAIL_FROM";
    public static final String EMAIL_SUBJECT_COLUMN = "SUBJECT";
    public static final String EMAIL_BODY_COLUMN = "BODY";
    public static final String EMAIL_DATE_COLUMN = "EMAIL_DATE";

    //  TABLE ZONE_LIST_TABLE
    public static final String ZONE_LIST_TABLE = "ZONE_LIST_TABLE";
    /**
     * THORIUM_ID here has the same stored text as ORPHAN_THORIUM_ID_COLUMN in ORPHANS_TABLE.
     */
    public static final String ZONE_FILE_PATH_COLUMN = "ZONE_FILE_PATH";
    public static final String THORIUM_ID_COLUMN = "THORIUM_ID";

    //  TABLE FILE_TABLE
    public static final String FILE_TABLE = "FILE_TABLE";
    /**
     * The stored names TYPE and NAME repeat names used by other tables. PATH differs from
     * ZONE_FILE_PATH, TRANSFER_PATH and LOCAL_PATH, so each table's path column must be named
     * through its own constant.
     */
    public static final String FILE_TYPE_COLUMN = "TYPE";
    public static final String FILE_PATH_COLUMN = "PATH";
    public static final String FILE_NAME_COLUMN = "NAME";

    //  TABLE WEATHER_REQUEST_TABLE
    public static final String WEATHER_REQUEST_TABLE = "WEATHER_REQUEST_TABLE";
    /**
     * WEATHER_LAT_COLUMN and WEATHER_LON_COLUMN are stored as LAT and LON, identical to
     * POINT_LAT_COLUMN and POINT_LON_COLUMN of the Marlin report table.
     */
    public static final String REQUEST_ID_COLUMN = "REQUEST_ID";
    public static final String WEATHER_REQUEST_TYPE_COLUMN = "REQUEST_TYPE";
    public static final String AREA_OR_ZONE_COLUMN = "AREA_OR_ZONE";
    public static final String WEATHER_LAT_COLUMN = "LAT";
    public static final String WEATHER_LON_COLUMN = "LON";

    //  TABLE WEATHER_REPORT_TABLE
    public static final String WEATHER_REPORT_TABLE = "WEATHER_REPORT_TABLE";
    public static final String FORECAST_COLUMN = "FORECAST";
    public static final String MESSAGE_COUNT_COLUMN = "MESSAGE_COUNT";
    public static final String TOTAL_MESSAGE_COUNT_COLUMN = "TOTAL_MESSAGE_COUNT";

    //  TABLE MARLIN_WEATHER_REPORT_TABLE 	
    public static final String MARLIN_WEATHER_REPORT_TABLE = "MARLIN_WEATHER_REPORT_TABLE";
    /**
     * Report points are identified by DAY, HOUR, LAT and LON. The measurement columns carry a
     * POINT_ prefix in their stored names, while the coordinate columns do not.
     */
    public static final String DAY_COLUMN = "DAY";
    public static final String HOUR_COLUMN = "HOUR";
    public static final String POINT_LAT_COLUMN = "LAT";
    public static final String POINT_LON_COLUMN = "LON";
    public static final String RESOLUTION_COLUMN = "RESOLUTION";
    public static final String POINT_PRESSURE_COLUMN = "POINT_PRESSURE";
    public static final String POINT_WAVE_HEIGHT_COLUMN = "POINT_WAVE_HEIGHT";
    public static final String POINT_WIND_SPEED_COLUMN = "POINT_WIND_SPEED";
    public static final String POINT_WIND_DIRECTION_COLUMN = "POINT_WIND_DIRECTION";

    //  TABLE MARLIN_WEATHER_ALERT_TABLE 	
    public static final String MARLIN_WEATHER_ALERT_TABLE = "MARLIN_WEATHER_ALERT_TABLE";
    /**
     * Every alert column's stored name starts with ALERT_, but ALERT_WIND_SPEED_COLUMN is stored
     * with two underscores after ALERT. A query typed by hand must use that exact text or go
     * through the constant.
     */
    public static final String ALERT_MONTH_COLUMN = "ALERT_MONTH";
    public static final String ALERT_DAY_COLUMN = "ALERT_DAY";
    public static final String ALERT_HOUR_COLUMN = "ALERT_HOUR";
    public static final String ALERT_MINUTE_COLUMN = "ALERT_MINUTE";
    public static final String ALERT_LAT_COLUMN = "ALERT_LAT";
    public static final String ALERT_LON_COLUMN = "ALERT_LON";
    public static final String ALERT_TYPHOON_NAME_COLUMN = "ALERT_TYPHOON_NAME";
    public static final String ALERT_TYPHOON_INTENSITY_COLUMN = "ALERT_TYPHOON_INTENSITY";
    public static final String ALERT_WAVE_HEIGHT_COLUMN = "ALERT_WAVE_HEIGHT";
    public static final String ALERT_WIND_SPEED_COLUMN = "ALERT__WIND_SPEED";
    public static final String ALERT_WIND_DIRECTION_COLUMN = "ALERT_WIND_DIRECTION";
    /**
     * Two track points follow the alert position, each stored as a delta time plus a latitude and
     * a longitude in parallel ONE and TWO columns.
     */
    public static final String ALERT_POINT_ONE_DELTA_TIME_COLUMN = "ALERT_POINT_ONE_DELTA_TIME";
    public static final String ALERT_POINT_ONE_LATITUDE_COLUMN = "ALERT_POINT_ONE_LATITUDE";
    public static final String ALERT_POINT_ONE_LONGITUDE_COLUMN = "ALERT_POINT_ONE_LONGITUDE";
    public static final String ALERT_POINT_TWO_DELTA_TIME_COLUMN = "ALERT_POINT_TWO_DELTA_TIME";
    public static final String ALERT_POINT_TWO_LATITUDE_COLUMN = "ALERT_POINT_TWO_LATITUDE";
    public static final String ALERT_POINT_TWO_LONGITUDE_COLUMN = "ALERT_POINT_TWO_LONGITUDE";
    public static final String ALERT_SIZE_COLUMN = "ALERT_SIZE";
    public static final String ALERT_VAR_FIELD_COLUMN = "ALERT_VAR_FIELD";

    //  TABLE TRANSFER_TABLE
    public static final String TRANSFER_TABLE = "TRANSFER_TABLE";
    /**
     * Progress is held as paired counts in one row, PACKET_COUNT with PACKETS_RECEIVED and
     * BYTE_COUNT with BYTES_RECEIVED. TRANSFER_PATH and LOCAL_PATH are two distinct path columns
     * in the same row.
     */
    public static final String TRANSFER_ID_COLUMN = "TRANSFER_ID";
    public static final String TRANSFER_REQUEST_ID_COLUMN = "TRANSFER_REQUEST_ID";
    public static final String IS_INCOMING_COLUMN = "IS_INCOMING";
    public static final String TRANSFER_PATH_COLUMN = "TRANSFER_PATH";
    public static final String PACKET_COUNT_COLUMN = "PACKET_COUNT";
    public static final String PACKETS_RECEIVED_COLUMN = "PACKETS_RECEIVED";
    public static final String PACKET_SIZE_COLUMN = "PACKET_SIZE";
    public static final String BYTE_COUNT_COLUMN = "BYTE_COUNT";
    public static final String BYTES_RECEIVED_COLUMN = "BYTES_RECEIVED";
    public static final String CURRENT_BLOCK_COLUMN = "CURRENT_BLOCK";
    public static final String CURRENT_BLOCK_STATUS_COLUMN = "CURRENT_BLOCK_STATUS";
    public static final String LOCAL_PATH_COLUMN = "LOCAL_PATH";

    //  FORM_TABLE
    public static final String FORM_TABLE = "FORM_TABLE";
    /**
     * FORM_FILE, FORM_PROCESSING_FILE and FORM_PROCESSED_FILE are three separate columns of one
     * row, one for each named stage.
     */
    public static final String FORM_FILE_COLUMN = "FORM_FILE";
    public static final String FORM_PROCESSING_FILE_COLUMN = "FORM_PROCESSING_FILE";
    public static final String FORM_PROCESSED_FILE_COLUMN = "FORM_PROCESSED_FILE";
    public static final String FORM_IS_REGULATORY_COLUMN = "FORM_IS_REGULATORY";
    public static final String FORM_SUBMISSION_EMAIL_COLUMN = "FORM_SUBMISSION_EMAIL";
    public static final String FORM_EMAIL_SUBJECT_COLUMN = "FORM_EMAIL_SUBJECT";
    public static final String FORM_FF_NAME_COLUMN = "FORM_FF_NAME";

    //  ORPHANS_TABLE	 
    public static final String ORPHANS_TABLE = "ORPHANS_TABLE";
    /**
     * THORIUM_ID and TRANSFER_ID share their stored names with the THORIUM_ID column of
     * ZONE_LIST_TABLE and the TRANSFER_ID column of TRANSFER_TABLE.
     */
    public static final String ORPHAN_THORIUM_ID_COLUMN = "THORIUM_ID";
    public static final String ORPHAN_TRANSFER_ID_COLUMN = "TRANSFER_ID";
    public static final String ACK_REQUESTED_COLUMN = "ACK_REQUESTED";
    public static final String PACKET_NUMBER_COLUMN = "PACKET_NUMBER";
    public static final String DATA_COLUMN = "DATA";
    public static final String RECEIVED_DATETIME_COLUMN = "RECEIVED_DATETIME";
}
