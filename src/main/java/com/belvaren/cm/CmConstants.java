/*
 * Gathers the shared integer codes, bit-flag values, intent-extra keys, diagnostics command and
 * file names, network limits, host names and contact strings that the service code refers to by
 * name. Each member is a public static final primitive or String set from a constant expression,
 * so the compiler copies the value into every class that uses it; after changing one, the classes
 * that use it must be recompiled or they keep the old value. Most groups are small integer
 * sequences starting at 0 or 1, whose meaning comes only from which group they are compared with.
 * The class holds no instance state or behaviour and serves only as a namespace.
 */
package com.belvaren.cm;

//  CmService constants

public class CmConstants {

    /**
     * Covers the low seven bits: 0x7F = 127 = 1+2+4+8+16+32+64, which is exactly the sum of
     * OPTION_1 through OPTION_64 below. ANDing a flag word with it keeps only those options and
     * drops anything higher, e.g. 0x0185 & 0x7F = 0x05, which is OPTION_1 plus OPTION_4.
     */
    public static final int   ALL_FLAGS_MASK  =  0x007F;

    /**
     * Event codes run 0 to 24 here and continue at 25 to 30 further down, giving one contiguous
     * range 0 to 30; a new event code has to take a value outside that range to stay distinct.
     */
    public static final int   EVENT_CODE_0  =  0;
    public static final int   EVENT_CODE_1  =  1;
    public static final int   EVENT_CODE_2  =  2;
    public static final int   EVENT_CODE_3  =  3;
    public static final int   EVENT_CODE_4  =  4;
    public static final int   EVENT_CODE_5  =  5;
    public static final int   EVENT_CODE_6  =  6;
    public static final int   EVENT_CODE_7  =  7;
    public static final int   EVENT_CODE_8  =  8;
    public static final int   EVENT_CODE_9  =  9;
    public static final int   EVENT_CODE_10 = 10;
    public static final int   EVENT_CODE_11 = 11;
    public static final int   EVENT_CODE_12 = 12;
    public static final int   EVENT_CODE_13 = 13;
    public static final int   EVENT_CODE_14 = 14;
    public static final int   EVENT_CODE_15 = 15;
    public static final int   EVENT_CODE_16 = 16;
    public static final int   EVENT_CODE_17 = 17;
    public static final int   EVENT_CODE_18 = 18;
    public static final int   EVENT_CODE_19 = 19;
    public static final int   EVENT_CODE_20 = 20;
    public static final int   EVENT_CODE_21 = 21;
    public static final int   EVENT_CODE_22 = 22;
    public static final int   EVENT_CODE_23 = 23;
    public static final int   EVENT_CODE_24 = 24;

    public static final String CAPTAIN_TYPE_NAME = "captain";

    /**
     * Status, result, mode, level and phase codes each start at 0 and count up, so families share
     * values (STATUS_CODE_2, RESULT_CODE_2, LEVEL_2 and PHASE_2 are all 2). An int taken from one
     * family therefore gives a meaningful answer only when compared with constants of that same
     * family.
     */
    public static final int   STATUS_CODE_0  =  0;
    public static final int   STATUS_CODE_1  =  1;
    public static final int   STATUS_CODE_2  =  2;
    public static final int   STATUS_CODE_3  =  3;
    public static final int   STATUS_CODE_4  =  4;
    public static final int   STATUS_CODE_5  =  5;
    public static final int   RESULT_CODE_0  =  0;
    public static final int   RESULT_CODE_1  =  1;
    public static final int   RESULT_CODE_2  =  2;
    public static final int   RESULT_CODE_3  =  3;
    public static final int   MODE_0         =  0;
    public static final int   MODE_1         =  1;
    public static final int   LEVEL_0        =  0;
    public static final int   LEVEL_1        =  1;
    public static final int   LEVEL_2        =  2;
    public static final int   LEVEL_3        =  3;
    public static final int   LEVEL_4        =  4;
    public static final int   PHASE_0        =  0;
    public static final int   PHASE_1        =  1;
    public static final int   PHASE_2        =  2;
    public static final int   PHASE_3        =  3;
    public static final int   PHASE_4        =  4;
    public static final int   PHASE_5        =  5;
    public static final int   PHASE_6        =  6;
    public static final int   PHASE_7        =  7;
    public static final int   PHASE_8        =  8;
    /**
     * These extend the event range begun at EVENT_CODE_0, so 24 and 25 are adjacent values of one
     * sequence despite the split declaration.
     */
    public static final int   EVENT_CODE_25  = 25;
    public static final int   EVENT_CODE_26  = 26;
    public static final int   EVENT_CODE_27  = 27;
    public static final int   EVENT_CODE_28  = 28;
    public static final int   EVENT_CODE_29  = 29;
    public static final int   EVENT_CODE_30  = 30;

    /**
     * Negative error codes -5 through -9 cannot coincide with any of the zero-or-positive codes in
     * this class, so a sign test alone tells them apart; -9 is declared a few lines down but
     * belongs to the same run.
     */
    public static final int   ERROR_CODE_MINUS_5   =  -5;
    public static final int   ERROR_CODE_MINUS_6   =  -6;
    public static final int   ERROR_CODE_MINUS_7   =  -7;
    public static final int   ERROR_CODE_MINUS_8   =  -8;

    /**
     * An action-style string rather than an extra key: it identifies a kind of intent, whereas the
     * EXTRA_ keys name fields inside one.
     */
    public static final String NEW_LOCATION_AVAILABLE_ACTION = "CM_SERVICE_NEW_LOCATION_AVAILABLE_DATA";

    public static final int   ERROR_CODE_MINUS_9   =  -9;

    /**
     * Frame types are numbered 0 to 13 with no gaps.
     */
    public static final int   FRAME_TYPE_0         =  0;
    public static final int   FRAME_TYPE_1         =  1;
    public static final int   FRAME_TYPE_2         =  2;
    public static final int   FRAME_TYPE_3         =  3;
    public static final int   FRAME_TYPE_4         =  4;
    public static final int   FRAME_TYPE_5         =  5;
    public static final int   FRAME_TYPE_6         =  6;
    public static final int   FRAME_TYPE_7         =  7;
    public static final int   FRAME_TYPE_8         =  8;
    public static final int   FRAME_TYPE_9         =  9;
    public static final int   FRAME_TYPE_10        = 10;
    public static final int   FRAME_TYPE_11        = 11;
    public static final int   FRAME_TYPE_12        = 12;
    public static final int   FRAME_TYPE_13        = 13;

    public static final String WEATHER_TYPE_NAME = "weather";

    /**
     * REPORT_TYPE_12 and 13 sit apart from REPORT_TYPE_0 to 11 further down, and together they
     * form the unbroken range 0 to 13. REPORT_TYPE_5 being declared before REPORT_TYPE_4 there has
     * no effect on the values.
     */
    public static final int   REPORT_TYPE_12       = 12;
    public static final int   REPORT_TYPE_13       = 13;

    /**
     * Each diagnostics command pairs with the file name that is the same text plus .txt. The light
     * command's text begins with the full command's text, so a startsWith or contains test against
     * the full command also matches the light one.
     */
    public static final String RUN_DIAGNOSTICS_CMD              = "RunDiagnostics";
    public static final String RUN_DIAGNOSTICS_LIGHT_CMD        = "RunDiagnosticsLight";
    public static final String RUN_DIAGNOSTICS_FILE_NAME        = "RunDiagnostics.txt";
    public static final String RUN_DIAGNOSTICS_LIGHT_FILE_NAME  = "RunDiagnosticsLight.txt";
    /**
     * Modes are numbered from 1, so a zero-initialised int matches neither of them.
     */
    public static final int DIAGNOSTICS_MODE_1                  = 1;
    public static final int DIAGNOSTICS_MODE_2                  = 2;

    //  Keys of data fields in extras field of intents

    //  - request keys
    public static final String EXTRA_BT_ADDRESS_KEY = "key_bt_addr";
    /**
     * Writer and reader of each extra must use the same constant and the same value type; an
     * Android extras lookup with a mismatched type returns the default instead of the stored
     * value.
     */
    public static final String EXTRA_BT_RSSI_KEY    = "key_bt_rssi";
    public static final String EXTRA_THORIUM_RSSI_KEY = "key_thorium_rssi";
    public static final String EXTRA_TST_ID_KEY     = "key_tst_id";
    public static final String EXTRA_TST_RSSI_KEY   = "key_tst_rssi";
    public static final String EXTRA_TST_LAT_KEY    = "key_tst_lat";
    public static final String EXTRA_TST_LON_KEY    = "key_tst_lon";
    public static final String EXTRA_CLIENT_ID_KEY  = "key_client_id";
    public static final String EXTRA_CM_ID_KEY      = "key_cm_id";
    public static final String EXTRA_MESSAGE_KEY    = "key_message";
    public static final String EXTRA_REQUEST_TYPE_KEY = "key_request_type";
    public static final String EXTRA_MAILBOX_CHECK_STATUS_KEY = "key_mailbox_check_status";
    public static final String EXTRA_SETUP_REPEATED_PDR_STATUS_KEY = "key_setup_repeated_pdr_status";
    public static final String EXTRA_REPEATED_PDR_ENABLED_KEY = "key_repeated_pdr_enabled";
    public static final String EXTRA_REPEATED_PDR_FREQUENCY_KEY = "key_repeated_pdr_frequency";
    /**
     * Holds the same string as EXTRA_STRATEGY_TYPE_KEY below, so both constants address one extra.
     * A value written under either name is read back under the other, and the two cannot carry
     * separate values in one intent.
     */
    public static final String EXTRA_STRATEGY_KEY       = "key_strategy";
    public static final String EXTRA_APID_KEY       = "key_apid";
    public static final String EXTRA_THORIUM_ID_KEY       = "key_thoriumid";

    /**
     * Alert codes in this block run from 9 to 15.
     */
    public static final int   ALERT_CODE_9         =  9;
    public static final int   ALERT_CODE_10        = 10;
    public static final int   ALERT_CODE_11        = 11;
    public static final int   ALERT_CODE_12        = 12;
    public static final int   ALERT_CODE_13        = 13;
    public static final int   ALERT_CODE_14        = 14;
    public static final int   ALERT_CODE_15        = 15;
    /**
     * FLAG_HIGH_BIT is bit 16, one place above the sixteen bits covered by FLAG_LOW_MASK, so it
     * can be ORed onto any 16-bit value without disturbing it and removed again by masking. For
     * example, (0x00010000 | 0x0005) & 0x0000FFFF gives 0x0005, and a nonzero result of value &
     * FLAG_HIGH_BIT shows the bit was set.
     */
    public static final int   FLAG_HIGH_BIT = 0x00010000;
    public static final int   FLAG_LOW_MASK = 0x0000FFFF;

    /**
     * Link states 0 to 2 and the signal levels below are separate small families; they share the
     * values 0 and 1 with each other and with most other code groups.
     */
    public static final int   LINK_STATE_0         =  0;
    public static final int   LINK_STATE_1         =  1;
    public static final int   LINK_STATE_2         =  2;

    public static final int   SIGNAL_LEVEL_0       =  0;
    public static final int   SIGNAL_LEVEL_1       =  1;

    public static final int   REPORT_TYPE_0        =  0;
    public static final int   REPORT_TYPE_1        =  1;
    public static final int   REPORT_TYPE_2        =  2;
    public static final int   REPORT_TYPE_3        =  3;
    public static final int   REPORT_TYPE_5        =  5;
    public static final int   REPORT_TYPE_4        =  4;
    public static final int   REPORT_TYPE_6        =  6;
    public static final int   REPORT_TYPE_7        =  7;
    public static final int   REPORT_TYPE_8        =  8;
    public static final int   REPORT_TYPE_9        =  9;
    public static final int   REPORT_TYPE_10       = 10;
    public static final int   REPORT_TYPE_11       = 11;

    /**
     * This host name ends in the US_DOMAIN suffix; its counterpart under FR_DOMAIN is declared
     * further down.
     */
    public static final String THORIUM_HOST = "thorium.vendor-us.example";

    public static final String EXTRA_EMAIL_DATE_KEY = "key_email_date";
    public static final String EXTRA_PROCESSING_FILE_KEY = "key_processing_file";
    public static final String EXTRA_IS_REGULATORY_KEY = "key_is_regulatory";
    public static final String EXTRA_STRATEGY_TYPE_KEY = "key_strategy";
    public static final String EXTRA_WEATHER_TYPE_KEY = "key_weather_type";
    public static final String EXTRA_WEATHER_ID_KEY = "key_weather_id";
    public static final String EXTRA_WEATHER_ZONE_KEY = "key_weather_zone";
    public static final String EXTRA_WEATHER_LAT_KEY = "key_weather_lat";
    public static final String EXTRA_WEATHER_LON_KEY = "key_weather_lon";
    public static final String EXTRA_WEATHER_FORECAST_KEY = "key_weather_forecast";
    public static final String EXTRA_MARLIN_WEATHER_RECEIVED_KEY = "key_marlin_weather_received";
    public static final String EXTRA_ZONE_LIST_TYPE_KEY = "key_zone_list_type";
    public static final String EXTRA_ZONE_LIST_LOCAL_PATH_KEY = "key_zone_list_local_path";
    public static final String EXTRA_FILE_TYPE_KEY = "key_file_type";
    public static final String EXTRA_FILE_LOCAL_PATH_KEY = "key_file_local_path";
    public static final String EXTRA_FILE_NAME_KEY = "key_file_name";
    public static final String EXTRA_FILE_INTERNET_KEY = "key_file_internet";
    public static final String EXTRA_FILE_URL_KEY = "key_file_url";
    public static final String EXTRA_CMD_RESP_KEY = "key_cmd_resp";
    /**
     * Both values are in milliseconds: 8000 is eight seconds and 2000 is two seconds.
     */
    public static final int CONNECT_TIMEOUT_MS = 8000;
    public static final int RETRY_DELAY_MS = 2000;
    /**
     * The limit is in bytes: 20,000,000 is 20 MB in decimal units, about 19.07 MiB. A check
     * against 20 * 1024 * 1024 = 20,971,520 would therefore not give the same bound.
     */
    public static final int MAX_FILE_SIZE_BYTES = 20000000;
    public static final String EXTRA_EMAIL_KEY = "key_email";
    public static final String EXTRA_FORM_NAME_KEY = "key_formname";
    /**
     * The stored key text differs from the constant's name, so code reading this extra by a
     * literal string must use the text in the value, not a spelling derived from the name.
     */
    public static final String EXTRA_VERSION_KEY = "key_clsaversion";
    public static final String EXTRA_REQUEST_IDS_KEY = "key_request_ids";
    public static final String EXTRA_REQUEST_STATUS_KEY = "key_request_status";
    public static final String EXTRA_REQUEST_CODE_KEY = "key_request_code";
    public static final String EXTRA_REQUEST_MESSAGE_KEY = "key_request_message";
    public static final String EXTRA_SENDING_OR_DOWNLOADING_KEY = "key_sending_or_downloading";
    public static final String EXTRA_REG_NAME_KEY = "key_reg_name";
    public static final String EXTRA_REG_ADDRESS_KEY = "key_reg_addr";
    public static final String EXTRA_REG_EMAIL_KEY = "key_reg_email";
    public static final String EXTRA_REG_APP_VERSION_KEY = "key_reg_app_version";
    public static final String EXTRA_REG_ANDROID_VERSION_KEY = "key_reg_android_version";
    public static final String EXTRA_REG_FORM_PACKAGE_VERSION_KEY = "key_reg_form_package_version";
    /**
     * The location extras carry the same set of fields as the location callback in CmCallback:
     * availability, latitude, longitude, heading, speed, date and a clock-check flag.
     */
    public static final String EXTRA_LOC_AVAIL_KEY = "key_loc_avail";
    public static final String EXTRA_LOC_LAT_KEY = "key_loc_lat";
    public static final String EXTRA_LOC_LON_KEY = "key_loc_lon";
    public static final String EXTRA_LOC_HEADING_KEY = "key_loc_heading";
    public static final String EXTRA_LOC_SPEED_KEY = "key_loc_speed";
    public static final String EXTRA_LOC_DATE_KEY = "key_loc_date";
    public static final String EXTRA_LOC_SYSTEM_DATE_CHECK_KEY = "key_loc_system_date_check";
    public static final String EXTRA_EMAIL_TO_KEY = "key_email_to";
    public static final String EXTRA_EMAIL_CC_KEY = "key_email_cc";
    public static final String EXTRA_EMAIL_FROM_KEY = "key_email_from";
    public static final String EXTRA_EMAIL_SUBJECT_KEY = "key_email_subject";
    public static final String EXTRA_EMAIL_BODY_KEY = "key_email_body";

    /**
     * Counterpart of THORIUM_HOST, under FR_DOMAIN instead of US_DOMAIN.
     */
    public static final String THORIUM_FR_HOST = "thorium.vendor-fr.example";

    public static final String US_DOMAIN = "vendor-us.example";
    public static final String FR_DOMAIN = "vendor-fr.example";

    /**
     * Of these three contact addresses, two fall under US_DOMAIN and one under FR_DOMAIN.
     */
    public static final String FISHING_TECHNICAL_EMAIL = "fishingtechnical@vendor-us.example";
    public static final String SUPPORT_EMAIL = "support@vendor-us.example";
    public static final String TECHNICAL_SUPPORT_EMAIL = "technicalsupport@vendor-fr.example";

    /**
     * Connection types 0 to 4 and power levels 0 to 3 are plain counters, not bit flags, so
     * combining them with | gives meaningless values.
     */
    public static final int   CONNECTION_TYPE_0    =  0;
    public static final int   CONNECTION_TYPE_1    =  1;
    public static final int   CONNECTION_TYPE_2    =  2;
    public static final int   CONNECTION_TYPE_3    =  3;
    public static final int   CONNECTION_TYPE_4    =  4;

    public static final int   POWER_LEVEL_0        =  0;
    public static final int   POWER_LEVEL_1        =  1;
    public static final int   POWER_LEVEL_2        =  2;
    public static final int   POWER_LEVEL_3        =  3;

    // Bit flags
    public static final int   OPTION_NONE          =  0;
    /**
     * Each option is a single power of two, so options combine with | and are tested with &. For
     * example, OPTION_2 | OPTION_32 is 34, and 34 & OPTION_32 is nonzero. OPTION_NONE is the empty
     * set, and the union of all seven options equals ALL_FLAGS_MASK.
     */
    public static final int   OPTION_1             =  1;
    public static final int   OPTION_2             =  2;
    public static final int   OPTION_4             =  4;
    public static final int   OPTION_8             =  8;
    public static final int   OPTION_16            = 16;
    public static final int   OPTION_32            = 32;
    public static final int   OPTION_64            = 64;
}
