package com.belvaren.mm;

/**
 * Constants for use when making MMService requests.
 */
public class MMIntentKeys {

	// Actions for starting the MMService -> multiple services
	public static final String ACTION_RUN_DIAGS 					= "action_mm_run_diags";
	public static final String ACTION_RUN_DB_REPORT 				= "action_mm_run_db_report";
	public static final String ACTION_SEND_CRASH_REPORT 			= "action_mm_send_crash_report";
	public static final String ACTION_SEND_FILE 					= "action_mm_send_file";
	
	
	// TCP-IP Send database & communication logs
	public static final String ACTION_SEND_DATABASE_FILES 			= "action_mm_send_database_files";
	public static final String ACTION_SEND_COMMUNICATION_LOGS 		= "action_mm_send_communication_logs";
	
	// TCP-IP Clear Messages
	public static final String ACTION_CLEAR_OUTGOING_MESSAGES 		= "action_mm_clear_outgoing_messages";
	
	// TCP-IP Load Config Files
	public static final String ACTION_GET_TCPIP_FILE 				= "action_mm_get_tcpip_file";
	public static final String ACTION_GET_CONFIG_FILE 				= "action_mm_get_config_file";
	
	// Extras for the requests 
	public static final String EXTRA_SOURCE_FILE 					= "mm_source_file";
	public static final String EXTRA_DEST_URL 						= "mm_dest_url";
	/**
	 * The int under which MMRequests stores the request's callback. The service's result must
	 * carry the same value for getCallback to find it.
	 */
	public static final String EXTRA_REQUEST_ID 					= "request_id";	
	/**
	 * Boolean. Set to true only by the ByEmail variants, which reuse the plain report and
	 * diagnostics actions.
	 */
	public static final String EXTRA_SEND_EMAIL 					= "send_email";
	public static final String EXTRA_INCLUDE_FORMS 					= "include_forms";
	
	public static final String EXTRA_FORM_CONFIG  					= "form_config";
	public static final String EXTRA_TCP_CONFIG   					= "tcp_config";
	
	
	/**
	 * Status for succeeded and failed requests.
	 */
	public static final int STATUS_SUCCESS 							= 0;
	public static final int STATUS_FAILURE 							= 1;
	
}
