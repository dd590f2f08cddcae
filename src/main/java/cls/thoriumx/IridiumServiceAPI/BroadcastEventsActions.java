package cls.thoriumx.IridiumServiceAPI;

/**
 * Intent action strings and extra keys for broadcasts about the service. Senders and receivers
 * must use identical strings.
 */
public class BroadcastEventsActions {

    public final static String SERVICE_STARTED_ACTION = "cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_STARTED_BEVENT";
    public static final String INITIAL_CLIENT_UUID_KEY = "initialClientUUID";

    /** broadcast event id for a new user message downloaded from Iridium */
    public final static String NEW_USER_MESSAGE_ACTION = "cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_DOWNLOADED_NEW_USER_MESSAGE_BEVENT";
    /**
     * MESSAGE_UID_KEY, SENT_MESSAGE_UID_KEY, FAILED_MESSAGE_UID_KEY and RETRY_MESSAGE_UID_KEY all
     * equal "messageUIDKey". Changing one alone splits readers from writers that use the others.
     */
    public final static String MESSAGE_UID_KEY = "messageUIDKey";

    /** broadcast event id for a new alert downloaded from Iridium */
    public final static String NEW_ALERT_ACTION = "cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_DOWNLOADED_NEW_ALERT_BEVENT";
    /**
     * Same string as ACKED_ALERT_UID_KEY, so either name reads the same extra.
     */
    public final static String ALERT_UID_KEY = "alertUIDKey";

    /** broadcast event id informing that an acked alert was deleted */
    public final static String ACKED_AND_DELETED_ALERT_ACTION = "cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_ACKED_AND_DELETED_ALERT_BEVENT";
    public final static String ACKED_ALERT_UID_KEY = "alertUIDKey";

    /** broadcast event id for confirmation that a user message has been sent */
    public final static String USER_MESSAGE_SENT_ACTION = "cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_USER_MESSAGE_SENT_BEVENT";
    /**
     * CLIENT_ID_KEY, GPS_REQUEST_CLIENT_ID_KEY, FAILED_CLIENT_ID_KEY, RETRY_CLIENT_ID_KEY and
     * TIMED_OUT_CLIENT_ID_KEY all equal "clientIDKey".
     */
    public final static String CLIENT_ID_KEY     = "clientIDKey";
    public final static String SENT_MESSAGE_UID_KEY = "messageUIDKey";

    /** broadcast event id for requesting a GPS fix */
    public final static String NEW_GPS_FIX_REQUEST_ACTION = "cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_NEW_GPS_FIX_REQUEST_BEVENT";
    public final static String GPS_REQUEST_CLIENT_ID_KEY = "clientIDKey";
    public final static String IS_LOCATION_REQUEST_TIMED_OUT_KEY = "isLocationRequestTimedout";
    public static final String LOCATION_DATA_KEY = "locationDataKey";

    /** broadcast action for a user message that failed to be sent */
    public final static String MESSAGE_FAILED_TO_SEND_ACTION = "cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_USER_MESSAGE_FAILED_TO_SEND_BEVENT";
    public final static String FAILED_CLIENT_ID_KEY     = "clientIDKey";
    public final static String FAILED_MESSAGE_UID_KEY = "messageUIDKey";

    /** broadcast action for a user message being retried */
    public final static String RETRY_TO_SEND_ACTION = "cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_USER_MESSAGE_RETRY_TO_SEND_BEVENT";
    public final static String RETRY_CLIENT_ID_KEY = "clientIDKey";
    public final static String RETRY_MESSAGE_UID_KEY = "messageUIDKey";

    /**
     * Key strings for the send progress
     */
    public static final String TOTAL_TO_SEND_KEY = "totalToSendKey";
    /**
     * Send-progress extras; no action string in this class is tied to them.
     */
    public static final String BEING_SENT_KEY = "beingSentKey";

    /** broadcast action for a user message that timed out */
    public final static String MESSAGE_TIMED_OUT_ACTION = "cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_USER_MESSAGE_TIMED_OUT_BEVENT";
    public final static String TIMED_OUT_CLIENT_ID_KEY     = "clientIDKey";

    /** broadcast action for the status of the last ping sent by the service */
    public final static String PING_SENT_STATUS_ACTION = "cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_PING_SENT_STATUS_BEVENT";
    public final static String SEND_STATUS_KEY = "sendStatus";

}
