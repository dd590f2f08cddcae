package com.belvaren.cm.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;
import cls.thoriumx.IridiumServiceAPI.IrdSvcOperatingStatus;
import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;
import cls.thoriumx.IridiumServiceAPI.MessageSendingState;
import cls.thoriumx.IridiumServiceAPI.Vms;
import com.obvavik.utils.JsonResponseParser;
import com.obvavik.utils.Logger;
import com.obvavik.utils.NetworkUtils;
import com.obvavik.utils.WebServiceHttpResponseException;
import com.belvaren.AppConstants;
import com.belvaren.ConfigPropertyReader;
import com.belvaren.CrashReporter;
import com.belvaren.LocationScheduledReceiver;
import com.belvaren.cm.command.message.EmailMessage;
import com.belvaren.cm.database.ContentGateway;
import com.belvaren.cm.events.ServiceEvents.ConnectionEvent;
import com.belvaren.cm.exception.BluetoothConnectionException;
import com.belvaren.cm.message.AdminFreeFormPacket;
import com.belvaren.cm.message.AdminResponsePacket;
import com.belvaren.cm.message.ConfigStringPacket;
import com.belvaren.cm.message.DataBlockPacket;
import com.belvaren.cm.message.FreeFormMessage;
import com.belvaren.cm.message.IdStatusPacket;
import com.belvaren.cm.message.LbrMessagePacket;
import com.belvaren.cm.message.MarlinAlert;
import com.belvaren.cm.message.PositionMessage;
import com.belvaren.cm.message.RawMessage;
import com.belvaren.cm.message.RegistrationMessage;
import com.belvaren.cm.message.TextMessagePacket;
import com.belvaren.cm.message.WeatherPointPacket;
import com.belvaren.cm.thoriumx.LegacyServiceApi;
import com.belvaren.data.contact.Contact;
import com.belvaren.data.contact.FormSubmission;
import com.belvaren.data.util.ContactDbUtil;
import com.belvaren.data.util.SubmissionStore;
import com.belvaren.demo.R;
import com.belvaren.forms.FormProcessingException;
import com.belvaren.forms.FormProcessor;
import com.belvaren.mm.MMCallback;
import com.belvaren.mm.MMRequests;
import com.belvaren.ui.EmailActivity;
import com.belvaren.ui.FormProcessingOutputActivity;
import com.belvaren.ui.MarlinWeatherActivity;
import com.belvaren.ui.WeatherActivity;
import com.belvaren.util.DeviceInfoUtil;
import com.belvaren.util.FileUtils;
import com.belvaren.util.FormFileUtils;
import com.belvaren.util.SampleData;
import com.belvaren.util.TimingUtils;
import com.belvaren.util.WebServiceUtil;
import com.crashlytics.android.Crashlytics;
import de.greenrobot.event.EventBus;
import fr.mellaren.thorium.exception.ThoriumException;
import fr.mellaren.thorium.message.MailImpl;
import fr.mellaren.thorium.message.MailMessage;
import fr.mellaren.thorium.message.TextMessage;
import fr.mellaren.thorium.protocol.AlertMessage;
import fr.mellaren.thorium.protocol.Constellation;
import fr.mellaren.thorium.protocol.EventResult;
import fr.mellaren.thorium.protocol.MessageBody;
import fr.mellaren.thorium.protocol.MessageType;
import fr.mellaren.thorium.protocol.NetworkType;
import fr.mellaren.thorium.protocol.Payload;
import fr.mellaren.thorium.protocol.ReceivedMessage;
import fr.mellaren.thorium.protocol.ThoriumApi;
import fr.mellaren.thorium.services.ThoriumService;
import fr.mellaren.thorium.services.impl.AbstractThoriumService;
import fr.mellaren.thorium.services.impl.BluetoothBeaconConnection;
import fr.mellaren.thorium.services.impl.TritonThoriumService;
import fr.mellaren.thorium.services.impl.TstLeoThoriumService;
import io.fabric.sdk.android.Fabric;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.ClientProtocolException;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Minutes;
import org.json.JSONException;
import org.json.JSONObject;
import org.raltalor.collect.android.Collect;
import org.raltalor.collect.android.Rules;

/**
 * Runs as a started, foreground service; run() is the body of workerThread, which is started in
 * onCreate and interrupted in onDestroy.
 *
 * The service runs its own message loop on the thread that executes run(). Messages to handler
 * come back to this class as Handler.Callback, and localMessenger wraps that handler.
 *
 * This service manages the communication with a thorium modem via the Thorium client.
 *
 * Android service that sends registrations, mail, zone lists and forms over the Thorium link, and
 * uploads forms over HTTP. Each send method returns true only once the item was handed off.
 *
 * Sends forms, binary payloads and zone files through ThoriumService, with network upload for some
 * request types. While the satellite is not connected, sends flag the current request with its
 * request type instead of sending.
 *
 * Service that carries files over the Thorium link as numbered packets. Transfer state lives in
 * database rows reached through ContentGateway. Outgoing data is read from TRANSFER_PATH, and
 * incoming data is assembled in a temp file before being copied to its final path.
 */
public class CMService extends Service implements LocationListener, Handler.Callback, Runnable
{
	public static final int RESULT_ERROR = -2;
	public static final int RESULT_OK = 0;
	public static final int RESULT_IN_PROGRESS = 1;
	public static final int RESULT_CANCELLED = 2;

	private static final String TAG = CMService.class.getSimpleName();

	/**
	 * Tag of the partial wake lock that onCreate acquires and onDestroy releases, so the CPU keeps
	 * running the worker thread's polls while the screen is off.
	 */
	private static final String WAKE_LOCK_TAG = "KeepCMServiceWakeLock";

	private static final int VALUE_UNSET = -1;
	private static final int ERROR_GENERAL = -2;
	private static final int ERROR_CONNECTION = -3;
	private static final int ERROR_TRANSFER = -4;

	private static final int STATE_IDLE = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	private static final int STATE_SENDING = 3;
	private static final int STATE_RECEIVING = 4;
	private static final int STATE_WAITING = 5;
	private static final int STATE_DISCONNECTING = 6;

	// Bit flags; the last one combines all of them.
	private static final int TASK_FLAG_MESSAGES = 1;
	private static final int TASK_FLAG_ALERTS = 2;
	private static final int TASK_FLAG_FORMS = 4;
	private static final int TASK_FLAG_FILES = 8;
	private static final int TASK_FLAG_LOCATION = 16;
	private static final int TASK_FLAG_ALL = 31;

	private static final int POLL_INTERVAL_MS = 100;
	private final static int MAX_ATTEMPTS = 4;
	private final static int RETRY_INTERVAL_MS = 30000;
	private final static int TIMEOUT_SECONDS = 30;

	/**
	 * The preference keys below name the same strings this class writes as literals into the
	 * "cmservice_prefs" file: the running transfer id counter and the MAC of the last beacon a
	 * client connected to.
	 */
	private static final String PREF_KEY_TRANSFER_ID = "cmservice_key_transfer_id";
	private static final String PREF_KEY_MAC_ADDR   = "cmservice_key_mac_addr";
	private static final String PREFS_NAME = "cmservice_prefs";

	private static final long ALARM_FREQUENCY_MS        = 1800000L;
	private static final long CHECK_FREQUENCY_MS        = 1800000L;
	private static final long QUICK_CHECK_FREQUENCY_MS  = 900000L;

	/**
	 * Resolved once at class load from the external storage directory; FORMS_DIRECTORY nests under
	 * it.
	 */
	public static final String ODK_DIRECTORY = Environment.getExternalStorageDirectory()
		+ File.separator + "odk";

	public static final String FORMS_DIRECTORY = ODK_DIRECTORY + File.separator + "forms";

	private static final short MIN_MSG_ID = 1500;
	private static final short MAX_MSG_ID_A = 1963;
	private static final short MAX_MSG_ID_B = 1994;

	/**
	 * Obtained in onCreate; pollThorium resolves the saved MAC through it, and
	 * CM_REQUEST_SETUP_AUTO_CONNECTION turns Bluetooth off and on with it.
	 */
	BluetoothAdapter bluetoothAdapter;
	/**
	 * Receiver for the modem service broadcasts and Bluetooth state changes; it is built in
	 * onCreate before the worker thread has created the handler, and receives that handler later
	 * through setHandler in run().
	 */
	ServiceEventReceiver serviceHelper;
	/**
	 * Besides its name, this field holds the MarlinWeather config value read in
	 * handleFreeFormMessage.
	 */
	String macAddress;
	/**
	 * Clients of legacy devices waiting for a fresh position; CM_INTERNAL_LOCATION_AVAILABLE
	 * answers every one of them and empties the set.
	 */
	Set<Messenger> pendingLocationClients = new HashSet<>();

	/**
	 * Clients that registered with client type 0; CM_REGISTER adds them and CM_DEREGISTER with
	 * type 0 removes them.
	 */
	private ArrayList<Messenger> clientMessengers;

	/**
	 * Wraps handler and is created last in run(), so onBind can treat a non-null value as proof
	 * that the message loop is ready.
	 */
	private Messenger localMessenger;
	private Messenger messenger; // Status replies for email requests.
	private Messenger appMessenger; // Status replies for form requests.
	/**
	 * Slot for the client registered with type bit 0x10; it receives connection status, transfer
	 * status and copies of several replies addressed to other clients.
	 */
	private Messenger clientMessenger;
	private Messenger alertMessenger; // Status replies for weather requests.
	private Messenger backupMessenger; // Status replies for file requests.
	/**
	 * Slot for the client registered with CM_CLIENT_TYPE_MAP; CM_DEREGISTER clears it.
	 */
	private Messenger locationMessenger;
	/**
	 * Slot for the client registered with CM_CLIENT_TYPE_ERROR_CALLBACK.
	 */
	private Messenger errorMessenger;

	/**
	 * The "shared_preferences" file, holding the saved beacon type and cached registration values;
	 * connection state lives in the separate "cmservice_prefs" file.
	 */
	private SharedPreferences preferences;

	/**
	 * These fields are overwritten by the latest request bundle of the matching kind; uploadForm
	 * later reads email and thoriumId, and sendWeatherRequestToInternet reads apid and email.
	 */
	private double clsaVersion;
	private String email;
	private String thoriumId;
	private String apid;
	/**
	 * Form processor kept across polls so a form's template is parsed once; every path that
	 * finishes, flags or abandons a form sets it back to null so the next form starts fresh.
	 */
	private FormProcessor currentForm;
	/**
	 * Id sent with HTTP requests: the beacon's own id when it is positive, otherwise the
	 * registration id cached in preferences.
	 */
	private int adminThoriumId;
	private int requestCount;

	/**
	 * Concrete client chosen in onCreate; connectDeviceWithApi replaces it with the other
	 * implementation when a connection fails with the first command set.
	 */
	private ThoriumService thoriumService;

	/**
	 * Written by each weather request; value 0 queues a satellite request (type 2), any other
	 * value an internet request (type 10).
	 */
	private int strategy;
	private boolean waitingState = false;

	private PowerManager.WakeLock wakeLock;
	/**
	 * Created on the worker thread in run() but also read on the main thread in onDestroy, hence
	 * volatile so the assignment is seen across threads.
	 */
	private volatile Handler handler;

	private Thread workerThread;

	// Communication statuses
	private NetworkType networkType = NetworkType.IRIDIUM;
	/**
	 * Last signal level put into a location reply: 0 to 5 derived from HDOP on non-legacy devices,
	 * the modem RSSI on legacy ones.
	 */
	private int pendingState = -1;
	/**
	 * Set once a download was requested from the beacon; while set, processIncomingMessages does
	 * not ask for another download.
	 */
	private boolean downloadInProgress = false;
	/**
	 * Bit 1 of the transfer status reported to clients: messages are waiting on the beacon.
	 */
	private boolean connectedFlag = false;
	private boolean alertCheckPending = false;
	/**
	 * Counts polls in which messages were waiting but none arrived; at 10 the download flag is
	 * forced off so a new download can be requested.
	 */
	private int downloadRetryCount = 0;
	private int retryCount = 0;
	// Database record id of the current transfer
	private long currentTransferId = -1;
	/**
	 * Offset for notification ids from 100 upward, shared by oversize eform and processed form
	 * notifications so each new one gets its own id.
	 */
	private int notificationCount = 0;
	private int pendingRequestCount = 0;

	private long lastCheckTime = -1L;
	private long lastUploadTime = -1L;
	private long lastDownloadTime = -1L;

	// Currently connected device.
	private Vms currentVms;

	/**
	 * Receive time of the last beacon position; handleLocationRequest replies with no location
	 * while it is null.
	 */
	private Date lastFixTime;
	private Date lastConnectDate;

	/**
	 * Random access temp files of incoming multi-packet transfers, keyed by transfer id, so data
	 * packets can be written at their offsets.
	 */
	private Map<Short, RandomAccessFile> inputFiles;
	/**
	 * Open source files of outgoing transfers keyed by transfer id, reused packet after packet;
	 * closed when the final ACK arrives or in onDestroy.
	 */
	private Map<Short, RandomAccessFile> openFiles;
	private Map<Short, String> fileNames;

	// Id of the current request
	private long currentRequestId = -1;

	/**
	 * Negative codes are posted by the service to its own handler, while client requests use zero
	 * and up, so internal and external messages never share a code.
	 */
	private static final int CM_START_ALARM = -9;
	private static final int CM_PROCESS_THORIUM = -1;
	/**
	 * Also the 30-minute ACK timeout posted by processNextTransferPacket; arg1 carries the
	 * transfer id that finishBlock looks up.
	 */
	private static final int CM_NOTIFY_CURRENT_REQUEST_FINISHED = -2;
	private static final int CM_INTERNAL_THORIUM_INIT = -5;
	private static final int CM_INTERNAL_PROCESS_INCOMING_MESSAGES = -6;
	/**
	 * Id reported by the connected beacon; set to -1 while connecting and after failures so
	 * replies and packets never carry a stale id.
	 */
	private int beaconThoriumId;
	private static final int CM_INTERNAL_GET_LOCATION = -7;
	private static final int CM_INTERNAL_LOCATION_AVAILABLE = -8;

	/**
	 * Reply code for connection status messages: arg1 is the state (0 connected, 1 failed for an
	 * unknown device, 2 disconnected, 3 failed for a known device) and arg2 the beacon id.
	 */
	public static final int CM_STATUS_MESSAGE = 1;
	/**
	 * Also used as the what of the connect and disconnect replies sent back to clients, which
	 * carry the BluetoothDevice as obj.
	 */
	private static final int CM_REGISTER = 0;
	private static final int CM_DEREGISTER = 1;
	private static final int CM_LOCATION_REQUEST = 8;
	private static final int CM_CONNECT = 2;
	private static final int CM_DISCONNECT = 3;
	private static final int CM_REQUEST_STATUS = 5;
	private static final int CM_REQUEST_OPERATING_STATUS = 7;
	private static final int CM_SHUTDOWN = 4;
	private static final int CM_REQUEST_SEND_EMAIL = 9;   
    private static final int CM_REQUEST_GET_WEATHER_REPORTS = 10;   	
    private static final int CM_REQUEST_SEND_COMMAND_RESPONSE = 11;
    private static final int CM_REQUEST_SEND_FILE = 12;
    private static final int CM_REQUEST_GET_RECEIVED_EMAIL = 13;   
    private static final int CM_REQUEST_GET_RECEIVED_WEATHER_REPORT = 14;  
    private static final int CM_REQUEST_CANCEL_REQUEST = 15;

    private static final int CM_REQUEST_CLEAR_PREFERENCES = 16;
    private static final int CM_REQUEST_RUN_DIAGNOSTICS = 17;
    private static final int CM_REQUEST_SEND_FORM = 18;
    private static final int CM_REQUEST_SEND_COMM_LOG = 19;
    private static final int CM_REQUEST_STOP_COMM_LOG = 20;
    private static final int CM_TRANSFER_STATUS = 21;
    private static final int CM_REQUEST_GET_MARLIN_WEATHER_REPORTS = 22;
    private static final int CM_REQUEST_SEND_ALERT = 23;
    private static final int CM_REQUEST_STOP_SERVICE = 24;
    private static final int CM_REQUEST_SEND_ZONE_LIST = 25;	
    private static final int CM_REQUEST_SEND_CRASH_REPORT = 26;
    private static final int CM_REQUEST_PENDING_EVENTS = 27;	
    private static final int CM_REQUEST_SETUP_REPEATED_PDR = 28;
    private static final int CM_REQUEST_GET_REPEATED_PDR_STATUS = 29;    
    private static final int CM_REQUEST_SETUP_AUTO_CONNECTION = 30;

	/**
	 * Bundle key under which a newly reported position reaches CM_INTERNAL_LOCATION_AVAILABLE as a
	 * Vms parcelable.
	 */
	private static final String CM_SERVICE_NEW_LOCATION_AVAILABLE_DATA = "CM_SERVICE_NEW_LOCATION_AVAILABLE_DATA";

	/**
	 * Client type bits for CM_REGISTER; one registration may set several. Bit 0x10 has no constant
	 * and is tested by value for clientMessenger.
	 */
	private static final int CM_CLIENT_TYPE_MESSAGING = 0x01;
	private static final int CM_CLIENT_TYPE_PROVISIONING = 0x02;
	private static final int CM_CLIENT_TYPE_ALERT = 0x04;
	private static final int CM_CLIENT_TYPE_BACKUP = 0x08;
	private static final int CM_CLIENT_TYPE_MAP = 0x40;
	public static final int CM_CLIENT_TYPE_ERROR_CALLBACK = 0x20;

	/**
	 * CM_REQUEST_SEND_ALERT sends only while this is set, and clears it only after a send that did
	 * not throw.
	 */
	private boolean alertPending = false;

    private Messenger boundMessenger;
    /**
     * Once set, non-legacy devices stop reading ALERT messages in processIncomingMessages, so only
     * the first announced alert is shown.
     */
    private boolean marlinAlertShown = false;
    /**
     * Bit 2 of the transfer status reported to clients: a session is active or outgoing messages
     * are pending on the beacon.
     */
    private boolean downloadingFlag = false;

    /**
     * Counts calls of connectToThorium that found no connection; reset to 0 once the modem service
     * reports connected.
     */
    private int startMode = 0;

    /**
     * Poll counter for the Bluetooth health check near the end of pollThorium.
     */
    private int btCheckCount = 0;

	private Messenger zoneListMessenger; // Status replies for zone list requests.

	/**
	 * CLIENT_ID of the request in flight, echoed as key_client_id in status replies; -1 when no
	 * request is in flight.
	 */
	private long clientId = -1;
	/**
	 * TYPE of the request in flight with bit 0x10000 stripped; -1 when none. It chooses both the
	 * send path in processOutgoingMessages and the cleanup when the beacon reports the send
	 * finished.
	 */
	private int requestType = -1;

	private Messenger replyMessenger;

    private Thread thiz;

	/**
	 * Builds the modem client, takes a wake lock, registers the broadcast receiver, starts the
	 * worker thread and goes foreground. Legacy devices use LegacyServiceApi; others pick by the
	 * beacon type saved in preferences, which defaults to LEO, so TstLeoThoriumService is used
	 * until a TRITON connection has been recorded.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		MMRequests.switchToCmmmService();

		// Registers this object so ConnectionEvent posts reach onEvent; onDestroy unregisters it.
		EventBus.getDefault().register(this);

		// Must be assigned before getBeaconType below, which reads this field.
		preferences = getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);

		// If this device has a legacy beacon apply legacy beacon connection strategy.
		if(DeviceInfoUtil.isIxDevice())
		{
			thoriumService = new LegacyServiceApi(this);
		}
		// This is a TST or LEO beacon...
		else
		{
			Constellation beaconType = getBeaconType();

			if (beaconType == Constellation.TRITON)
			{
				Logger.info(TAG, "Using Triton API");
				thoriumService = new TritonThoriumService();
			}
			else
			{
				Logger.info(TAG, "Using TST/LEO API");
				thoriumService = new TstLeoThoriumService();
			}
		}

		clientMessengers = new ArrayList<Messenger>();

		PowerManager powerMgr  = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
		// Held for the service's whole life and released in onDestroy.
		wakeLock.acquire();

		// Prepare broadcast receiver and monitor broadcasts from Iridium Service
		IntentFilter cmFilter = new IntentFilter("cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_STARTED_BEVENT");
		cmFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

		cmFilter.addAction("cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_USER_MESSAGE_SENT_BEVENT");
		cmFilter.addAction("cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_DOWNLOADED_NEW_USER_MESSAGE_BEVENT");
		cmFilter.addAction("cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_USER_MESSAGE_FAILED_TO_SEND_BEVENT");
		cmFilter.addAction("cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_USER_MESSAGE_TIMED_OUT_BEVENT");
		cmFilter.addAction("cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_USER_MESSAGE_RETRY_TO_SEND_BEVENT");
		cmFilter.addAction("cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_NEW_GPS_FIX_REQUEST_BEVENT");
		cmFilter.addAction("cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_DOWNLOADED_NEW_ALERT_BEVENT");

		// handler is still null here because the worker thread only starts below; run() hands the
		// real handler over through setHandler.
		serviceHelper = new ServiceEventReceiver(handler);
		registerReceiver(serviceHelper, cmFilter);

		// The thread executes run(), which creates the Looper, handler and localMessenger and
		// queues the first poll.
		workerThread = new Thread(this);
		workerThread.start();

		inputFiles = new TreeMap<Short, RandomAccessFile>();
		openFiles = new TreeMap<Short, RandomAccessFile>();
		fileNames = new TreeMap<Short, String>();
		bluetoothAdapter = BluetoothBeaconConnection.getBluetoothAdapter(this);

		Logger.logDaily(TAG, "CM service created", true);

		// Uses the fixed notification id 3333; onStartCommand repeats the call, which updates the
		// same notification instead of adding another.
		showForegroundNotification();
	}

	/**
	 * Shows the ongoing notification and promotes the service to the foreground, so the system
	 * keeps it alive while no client is bound.
	 */
	private void showForegroundNotification()
	{
		final String destination = getString(R.string.app_name);

		Notification notification = new Notification.Builder(getApplicationContext())
				.setSmallIcon(R.drawable.clsa_ic_launcher)
				.setLargeIcon(
						BitmapFactory.decodeResource(getResources(), R.drawable.clsa_ic_launcher))
				.setContentText(getString(R.string.notification_service_text, destination))
				.setContentTitle(getText(R.string.notification_service_title)).build();

		// The foreground flag is set on the built notification in addition to the startForeground
		// call.
		notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;

		startForeground(3333, notification);

		Logger.logDaily(TAG, "startForeground", true);
	}

	/**
	 * Tears down what onCreate built: disconnects the modem, unregisters the receiver, quits the
	 * loop, interrupts the worker thread, closes every open transfer file and releases the wake
	 * lock.
	 */
	@Override
	public void onDestroy()
	{
		Logger.logDaily(TAG, "CM service destroyed", true);

		if (thoriumService != null)
		{
			thoriumService.disconnect();
		}

		if (serviceHelper != null)
		{
			unregisterReceiver(serviceHelper);
			serviceHelper = null;
		}

		if (handler != null)
		{
			// Quitting the Looper makes Looper.loop() in run() return, which ends the worker
			// thread.
			handler.getLooper().quit();
			handler = null;
		}

		if (workerThread != null)
		{
			workerThread.interrupt();
			workerThread = null;
		}

		localMessenger = null;

		EventBus.getDefault().unregister(this);

		// Close errors are ignored since the service is going away and nothing further is written
		// to these files.
		if (openFiles != null)
		{
			for (RandomAccessFile raFile : openFiles.values())
			{
				if (raFile != null)
				{
					try
					{
						raFile.close();
					}
					catch (IOException ignore)
					{
					}
				}
			}

			openFiles.clear();
			openFiles = null;
		}

		if (inputFiles != null)
		{
			for (RandomAccessFile raFile : inputFiles.values())
			{
				if (raFile != null)
				{
					try
					{
						raFile.close();
					}
					catch (IOException ignore)
					{
					}
				}
			}

			inputFiles.clear();
			inputFiles = null;
		}

		if (fileNames != null)
		{
			fileNames.clear();
			fileNames = null;
		}

		if (wakeLock != null)
		{
			wakeLock.release();
			wakeLock = null;
		}

		super.onDestroy();
	}



	/**
	 * Runs on every start request: points the logger at ErrorLog_CM.log in the files directory and
	 * installs CrashReporter as the default handler for uncaught exceptions on every thread.
	 * START_STICKY asks the system to recreate the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Configure logger prior to using Logger.
		String logPath = getFilesDir().getAbsolutePath() + File.separator	+ "ErrorLog_CM.log";
		Logger.setLogFilePath(logPath);

		// Monitor thread for unhandled exceptions.
		java.lang.Thread.setDefaultUncaughtExceptionHandler(
				new CrashReporter(
						Environment.getExternalStorageDirectory() +
								File.separator + "unhandled/CMSERVICE", this.getApplicationContext()));

		Logger.logDaily(TAG, "CM service started", true);
		showForegroundNotification();
		return Service.START_STICKY;
	}

	/**
	 * Blocks the binding call, checking every 200 ms, until run() has created localMessenger, then
	 * hands out its binder. An interrupt ends the wait, and if the messenger still does not exist
	 * the bind gets null.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		Logger.debug(TAG, "CM service bound");

		// Block until service has initialized itself.
		while (localMessenger == null)
		{
			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}

		IBinder result = (localMessenger != null ? localMessenger.getBinder() : null);
		return (result);
	}

	/**
	 * Only demo builds stop when the app's task is removed: the location alarm receiver is
	 * disabled and cancelled, then the service leaves the foreground and stops itself. Other
	 * builds keep running.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
		Logger.debug(TAG, "onTaskRemoved");

		if (SampleData.isDemoBuild())
		{
			// Cancel all outstanding alarms before terminating service.
			LocationScheduledReceiver.disableReceiver(this);
			LocationScheduledReceiver.cancel(this);

			stopForeground(true);
			stopSelf();
			return;
		}
	}


	
	/**
	 * Runs every message on the worker thread, so handlers execute one at a time and share fields
	 * without locks. Most client requests store a row through ContentGateway and reply with what 2
	 * and status 0 (queued); the poll sends them later. Returning false for unknown codes lets the
	 * Handler's own handleMessage see them.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		Logger.debug(TAG, "handleMessage: " + msg.what);

		Logger.debug(TAG, "handleMessage type: " + msg.arg1);
		switch(msg.what)
		{
			case CM_PROCESS_THORIUM:
				Logger.debug(TAG, "Process Thorium");
				pollThorium();
				break;
			// A non-zero arg1 stores replyTo in one slot per set bit, replacing any earlier client
			// of that kind; for example arg1 0x05 makes the same client both the messaging and the
			// alert recipient.
			case CM_REGISTER:
				Messenger replyTo = msg.replyTo;			
				// arg1 is a bitmask of client types; 0 registers a generic client
				int type = msg.arg1;
				if(replyTo != null) {
					if(type != 0) {
						if ((type & CM_CLIENT_TYPE_MESSAGING) > 0) {
							messenger = replyTo;
						}
						if ((type & CM_CLIENT_TYPE_PROVISIONING) > 0) {
							appMessenger = replyTo;
						}
						if ((type & CM_CLIENT_TYPE_ALERT) > 0) {
							alertMessenger = replyTo;
						}
						if((type & 0x10) > 0) {
							clientMessenger = replyTo;
						}
						if((type & CM_CLIENT_TYPE_BACKUP) > 0) {
							backupMessenger = replyTo;
						}
						if((type & CM_CLIENT_TYPE_ERROR_CALLBACK) > 0) {
							errorMessenger = replyTo;
						}
						if ((type & CM_CLIENT_TYPE_MAP) > 0) {
							locationMessenger = replyTo;
						}
					} else {
						clientMessengers.add(replyTo);
					}
				}
				break;
			// A slot is cleared only when the sender is its current occupant, so a late deregister
			// from an old client does not drop a newer one.
			case CM_DEREGISTER: {
				Messenger sender = msg.replyTo;
				int clientType = msg.arg1;
				if(sender != null) {
					if(clientType != 0) {
						if ((clientType & CM_CLIENT_TYPE_MESSAGING) > 0 && messenger != null && messenger.equals(sender)) {
							messenger = null;
						}
						if ((clientType & CM_CLIENT_TYPE_PROVISIONING) > 0 && appMessenger != null && appMessenger.equals(sender)) {
							appMessenger = null;
						}
						if ((clientType & CM_CLIENT_TYPE_MAP) > 0) {
							Logger.info(TAG, "CM_CLIENT_TYPE_MAP Deregister.");
							if (locationMessenger != null && locationMessenger.equals(sender)) {
								locationMessenger = null;
							}
						}
						if ((clientType & CM_CLIENT_TYPE_ALERT) > 0 && alertMessenger != null && alertMessenger.equals(sender)) {
							alertMessenger = null;
						}
						if ((clientType & 0x10) > 0 && clientMessenger != null && clientMessenger.equals(sender)) {
							clientMessenger = null;
						}
						if ((clientType & CM_CLIENT_TYPE_BACKUP) > 0 && backupMessenger != null && backupMessenger.equals(sender)) {
							backupMessenger = null;
						}
						if ((clientType & CM_CLIENT_TYPE_ERROR_CALLBACK) > 0 && errorMessenger != null && errorMessenger.equals(sender)) {
							errorMessenger = null;
						}
					} else {
						clientMessengers.remove(sender);
					}
				}
				break;
			}
			// Does nothing unless connected. Otherwise disconnects, clears the request in flight,
			// forgets the saved MAC and sends two replies: status arg1 2 (disconnected) and what 0
			// with arg1 CM_DISCONNECT carrying the device.
			case CM_DISCONNECT:
				if(thoriumService.isConnected()) {
					BluetoothDevice device = thoriumService.getBluetoothDevice();
					thoriumService.disconnect();
					this.clearCurrentRequest();
					
					// Removing the saved MAC is what stops pollThorium from reconnecting to this
					// beacon on the next cycle.
					SharedPreferences.Editor edit = getSharedPreferences("cmservice_prefs", AppConstants.SDK_FLAGS).edit();
					edit.remove("cmservice_key_mac_addr");
					edit.commit();
					
					if(clientMessenger != null) {
						Message alertMsg = Message.obtain(null, CM_STATUS_MESSAGE, 2, beaconThoriumId);
						try {
							clientMessenger.send(alertMsg);
							
							alertMsg = Message.obtain(null, CM_REGISTER, CM_DISCONNECT, 0, device);
							clientMessenger.send(alertMsg);
						} catch (RemoteException e) {
							Logger.errorWithStackTrace(TAG, "Error replying to connect request.", e);
						}
					}
					// The requester gets its own copy only when it is not clientMessenger, which
					// already received both messages above.
					if(msg.replyTo != null && !msg.replyTo.equals(clientMessenger)) {
						Message alertMsg = Message.obtain(null, CM_STATUS_MESSAGE, 2, beaconThoriumId);
						try {
							msg.replyTo.send(alertMsg);
							
							alertMsg = Message.obtain(null, CM_REGISTER, CM_DISCONNECT, 0, device);
							msg.replyTo.send(alertMsg);
						} catch (RemoteException e) {
							Logger.errorWithStackTrace(TAG, "Error replying to connect request.", e);
						}
					}
				}
				break;
			case CM_SHUTDOWN:
				shutdown();
				break;
			// Sends one what 2 reply per id in key_request_ids, built from the request row: STATUS
			// 1 maps to status 1, STATUS 2 to status 2 with code -1 and the row's MESSAGE,
			// anything else to 0. Ids without a row get no reply.
			case CM_REQUEST_STATUS:
                if((msg.replyTo != null) && (msg.getData() != null) && msg.getData().containsKey("key_request_ids")) {
                    long[] ids = msg.getData().getLongArray("key_request_ids");
                    if((ids != null) && (ids.length > 0)) {
                        for(long rid : ids) {
                            Logger.debug(TAG, "Getting status for request #" + rid);
                            Cursor c = ContentGateway.getRequest(this, rid);
                            if(c != null) {
                                if(c.moveToFirst()) {
                                    Logger.debug(TAG, "Cursor: " + c.toString());
                                    Bundle b = new Bundle();
                                    int status = c.getInt(c.getColumnIndex("STATUS"));
                                    if(status == 1) {
                                        b.putInt("key_request_status", 1);
                                    } else if(status == 2) {
                                        b.putInt("key_request_status", 2);
                                        b.putInt("key_request_code", -1);
                                        b.putString("key_request_message", c.getString(c.getColumnIndex("MESSAGE")));
                                    } else {
                                        b.putInt("key_request_status", 0);
                                    }
                                    b.putLong("key_cm_id", c.getLong(c.getColumnIndex("_ID")));
                                    b.putLong("key_client_id", c.getLong(c.getColumnIndex("CLIENT_ID")));

                                    Message response = Message.obtain(null, 2);
                                    response.setData(b);
                                    try {
                                        msg.replyTo.send(response);
                                    } catch (RemoteException e) {
                                        Logger.errorWithStackTrace(TAG, "Error sending response to send email: ", e);
                                    }
                                }
                                c.close();
                            }
                        }
                    }
                }

				break;
			// Registration requests arrive under code 6, which has no named constant here.
			case 6:
				handleSendRegistration(msg);
				break;
			// msg.obj must be a BluetoothDevice. Its MAC is saved before connecting so pollThorium
			// retries this device; a Bluetooth failure for a device never seen working removes it
			// again.
			case CM_CONNECT:
				try {
					final BluetoothDevice device = (BluetoothDevice) msg.obj;
					
					SharedPreferences.Editor edit = getSharedPreferences("cmservice_prefs", AppConstants.SDK_FLAGS).edit();
					edit.putString("cmservice_key_mac_addr", device.getAddress());
					edit.commit();
					
					connectDevice(device, msg.replyTo);
				}
				catch(ClassCastException cce) {
					Logger.errorWithStackTrace(TAG, "Object not a BluetoothDevice object in connect.", cce);
				}
				break;
			case CM_LOCATION_REQUEST:	
				handleLocationRequest(msg.replyTo);
				break;
				
			case CM_NOTIFY_CURRENT_REQUEST_FINISHED:
				finishBlock(msg.arg1);
				break;
			case CM_INTERNAL_PROCESS_INCOMING_MESSAGES:
				processIncomingMessages();
				break;
			case CM_INTERNAL_THORIUM_INIT:
				connectToThorium();
				break;
			case CM_INTERNAL_GET_LOCATION:
				fetchLocation();
				break;
			// A position reported asynchronously by the beacon becomes the cached location and is
			// sent to every client queued by handleLocationRequest.
			case CM_INTERNAL_LOCATION_AVAILABLE:
				Vms loc = msg.getData().getParcelable(CM_SERVICE_NEW_LOCATION_AVAILABLE_DATA);
				if(loc != null) {
					currentVms = loc;
					lastFixTime = currentVms.getReceivedTime();
					thoriumService.setLastLocation(loc);
					
					// Copying before clearing means each waiting client is answered exactly once
					// with this position.
					Set<Messenger> clients = new HashSet<Messenger>(pendingLocationClients);
					pendingLocationClients.clear();
					
					for(Messenger client : clients) {
						sendLocationReply(client, loc);
					}
				}
				
				break;
			// Forgets the cached position so no stale location is reported, then asks the beacon
			// for a new report.
			case CM_START_ALARM:
				currentVms = null;
				lastFixTime = null;
				thoriumService.setLastLocation((Vms) null);
				try {
					thoriumService.getReport(true, null);
				} catch (ThoriumException e) {
					Logger.errorWithStackTrace(TAG, "Error getting location", e);
				}
				break;
				
				
			case CM_REQUEST_GET_REPEATED_PDR_STATUS :
				sendRepeatedPdrStatus(msg.replyTo);
				break;
				
			// arg1 1 enables repeated position reports, any other value disables them; arg2 is the
			// interval.
			case CM_REQUEST_SETUP_REPEATED_PDR :
				boolean isAllowed = false;
				if(msg.arg1==1){
					isAllowed = true;
				}
				sendSetupRepeatedPdrStatus(isAllowed, msg.arg2, msg.replyTo);
				break;
				
			case CM_REQUEST_SEND_EMAIL:
				handleSendEmail(msg);
				break;  
				
			case CM_REQUEST_PENDING_EVENTS :
				sendMailboxCheckStatus(msg.replyTo);
				break;
				
			case CM_REQUEST_GET_WEATHER_REPORTS:  
				handleWeatherRequest(msg);
				break;   
				
			case CM_TRANSFER_STATUS :
				sendTransferStatus(msg.replyTo);
				break;	
				
			case CM_REQUEST_SEND_COMMAND_RESPONSE:
				handleCommandResponse(msg);
				break;
				
			case CM_REQUEST_SEND_CRASH_REPORT :
				Logger.debug(TAG, "Crash report request");
				handleSendCrashReport(msg);
				break;
			
			case CM_REQUEST_SEND_FILE:   					
                Logger.debug(TAG, "CM_REQUEST_SEND_FILE");
				handleSendFile(msg);				
				break;
				
			case CM_REQUEST_SEND_ZONE_LIST:
				Log.d(TAG, "Zone List Request:");
				handleSendZoneList(msg);
				break;
				
			case CM_REQUEST_SEND_FORM :
				Logger.debug(TAG, "Case CM_REQUEST_SEND_FORM");
				handleSendForm(msg);
				break;
				
			// Replays stored incoming mail (received rows of type 0) to the requester as what 5
			// messages; each mail delivered to any client but clientMessenger is deleted with its
			// received row. A row whose email is missing is skipped and left in place.
			case CM_REQUEST_GET_RECEIVED_EMAIL:   
				if(msg.replyTo!=null){
					Cursor c = ContentGateway.getReceivedByType(this, 0);
					if(c!=null){
						if(c.moveToFirst()) {
							while(!c.isAfterLast()) {
								long id = c.getLong(c.getColumnIndex("_ID"));
								long emailid = c.getLong(c.getColumnIndex("REF_ID"));
								Cursor email = ContentGateway.getEmail(this, emailid);
								if(email!=null && email.moveToFirst()) {
									EmailMessage toSend = new EmailMessage();
									String idStr = email.getString(email.getColumnIndex("EMAIL_TO"));
									toSend.setTo(idStr);
									idStr = email.getString(email.getColumnIndex("CC"));
									toSend.setCc(idStr);
									idStr=email.getString(email.getColumnIndex("BODY"));
									toSend.setBody(idStr);
									idStr=email.getString(email.getColumnIndex("SUBJECT"));
									toSend.setSubject(idStr);
									idStr=email.getString(email.getColumnIndex("EMAIL_FROM"));
									toSend.setFrom(idStr);
									
									Bundle data2 = new Bundle();
									toSend.saveToBundle(data2);
									
									Message message = Message.obtain(null, 5);									
									message.setData(data2);
									try {
										msg.replyTo.send(message);
										// The status client only peeks; received mail is kept for the others
										if(msg.replyTo.equals(clientMessenger)){
											// break here leaves the while loop, so clientMessenger
											// receives only the first stored mail and nothing is
											// deleted; the finally block still closes the email
											// cursor.
											break;
										}
										ContentGateway.deleteEmail(this, emailid);
										ContentGateway.deleteReceived(this, id);
										
									} catch (RemoteException e1) {
										Logger.debug(TAG, "RemoteException sending message: " + e1);
									}finally{
										if(email!=null){
											email.close();	
										}
									}
								}
								c.moveToNext();
							}
						}
						c.close();
					}
				}
				break;
				
			// Same replay for weather reports (received rows of type 1), sent as what 6 with the
			// report's REQUEST_ID and forecast text.
			case CM_REQUEST_GET_RECEIVED_WEATHER_REPORT:   
				if(msg.replyTo!=null){
					Cursor c = ContentGateway.getReceivedByType(this, 1);
					if(c!=null){
						if(c.moveToFirst()) {
							while(!c.isAfterLast()) {
								long id = c.getLong(c.getColumnIndex("_ID"));
								long reportid = c.getLong(c.getColumnIndex("REF_ID"));
								Cursor report = ContentGateway.getWeatherReport(this, reportid);
								if(report!=null && report.moveToFirst()) {
									Bundle data2 = new Bundle();
									long reqId = report.getLong(report.getColumnIndex("REQUEST_ID"));
									data2.putLong("key_weather_id", reqId);
									String forecast = report.getString(report.getColumnIndex("FORECAST"));
									data2.putString("key_weather_forecast", forecast);
									
									Message message = Message.obtain(null, 6);									
									message.setData(data2);
									try {
										msg.replyTo.send(message);
										if(msg.replyTo.equals(clientMessenger)){
											// This loop has no finally block, so the report cursor
											// is closed here before leaving.
											report.close();
											break;
										}
										ContentGateway.deleteWeatherReport(this, reportid);
										ContentGateway.deleteReceived(this, id);
									} catch (RemoteException e1) {
										Logger.debug(TAG, "RemoteException sending message: " + e1);
									}
								}
								if(report!=null){
									report.close();	
								}								
								c.moveToNext();
							}
						}
						c.close();
					}
				}
				break;		
						
			// Removes the request row; when it is the request in flight, the shared state is
			// cleared and the beacon is asked to drop the message it is sending, so the next poll
			// moves on.
			case CM_REQUEST_CANCEL_REQUEST:   
				if((msg.getData() != null)) {
					long requestId = msg.getData().getLong("key_cm_id");					
                    Logger.debug(TAG, "Request " + requestId + " cancelled.");
					ContentGateway.processAndDeleteRequest(this, requestId);
					if (currentRequestId == requestId) {
                        Logger.debug(TAG, "Resetting current request." );
						clearCurrentRequest();
						try {
							thoriumService.deleteSendingMessage();
						} catch (ThoriumException e) {
                            Logger.error(TAG, "Error deleting sending message");
						}
					}
				}
				break;
				
			case CM_REQUEST_OPERATING_STATUS:
				sendOperatingStatus(msg.replyTo);
				break;
				
			case CM_REQUEST_SEND_ALERT:
				if(alertPending) {
					try {
						thoriumService.sendMessage(MessageType.ALERT, networkType);
						alertPending = false;
					} catch (ThoriumException e) {
						e.printStackTrace();
					}
				}
				break;
				
			// Forgets the saved beacon MAC, so polls stop reconnecting automatically.
			case CM_REQUEST_CLEAR_PREFERENCES:
				SharedPreferences.Editor edit = getSharedPreferences("cmservice_prefs", AppConstants.SDK_FLAGS).edit();
				edit.remove("cmservice_key_mac_addr");
				edit.commit();
				break;
				
			// Appends a ping report to the caller's file, then ships the whole file over HTTP when
			// a network is up, or queues it as satellite request type 13 when only the beacon is
			// connected. The reply carries status 1 or 2, code cc (0 ok, -1 I/O error or missing
			// file, -2 modem error) and a message.
			case CM_REQUEST_RUN_DIAGNOSTICS:
				String filename = null;
				int cc = -1;
				String message = null;
				short requestId = -1;				
				int status = 2;
				
				if(msg.getData() != null) {
					filename = msg.getData().getString(
							"key_file_local_path");
					requestId = msg.getData().getShort(
							"key_client_id");
					
					if(filename != null && filename.trim().length() > 0) {
						File file = new File(filename);
						if(file.exists()) {
							if(!"Demo".contains("Logging")) {
								int requestCode = 0;
								int iteration = 0;
								// Up to three ping attempts, 10 seconds apart; the first attempt
								// that writes its report ends the loop.
								while(iteration < 3) {
									try {
										String result = thoriumService.sendCommand(createPingCommand());
										
										FileWriter writer = new FileWriter(file, true);
										
										if(!TextUtils.isEmpty(result)) {
											writer.write(result);
										} else {
											writer.write("Unable to get DTEPingAB data\n");
										}
										
										if(thoriumService instanceof AbstractThoriumService) {
											EventResult eventResult = ((AbstractThoriumService)thoriumService).getLastEventResult();
											
											if(eventResult  != null)
											{
												eventResult.writeReport(writer);
											}
										}										
										
										new PrintWriter(writer).write("\nPending Requests: " + ContentGateway.countPendingReceived(this) + "\n");
										
										requestCode = 0;
										status = 1;
										writer.close();
									} catch (IOException e1) {
										requestCode = -1;
										status = 2;
										message = e1.getMessage();
									} catch (ThoriumException e2) {
										requestCode = -2;
										status = 2;
										message = e2.getMessage();
									} 
									if (requestCode == 0) {
										break;
									} else {
										Logger.debug(TAG, "Retrying DTEPing (" + iteration + ") due to error: " + message);
										iteration++;
										if(iteration < 3) {
											try {
												// An interrupt during the wait stops further
												// attempts, keeping the last error code and message.
												Thread.sleep(10 * 1000);
											} catch (InterruptedException e) {
												break;
											}
										}
									}
								}
								cc = requestCode;
							
								// A modem error that survived all attempts is also written into
								// the report file, so the shipped report explains the missing ping
								// data.
								if(requestCode == -2){
									try {
										FileWriter writer = new FileWriter(file, true);
										PrintWriter pw = new PrintWriter(writer);
										pw.append("Error running DTE Ping:\n\t" + message);
										pw.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								
							} else {
								status = 1;
								cc = 0;
								message = null;
							}
							// The whole file, including anything it held before this run, becomes
							// the payload.
							StringBuilder builder = new StringBuilder();
							try {
								BufferedReader reader = new BufferedReader(new FileReader(file));
								String line;
								do {
									line = reader.readLine();
									if(line != null) {
										builder.append(line).append("\n");
									}
								} while (line != null);
								reader.close();
							} catch (FileNotFoundException e) {
								builder.append("File does not exist!");
							} catch (IOException e) {
								builder.append("Error reading file: " + e);
							}							
							
							// Prefer TCP when a network is available, else send over TST
							if (NetworkUtils.isNetworkAvailable(this))
							{
								Log.d(TAG, "Sending diagnostic file by TCP");
								String cmd2Send = "RunDiagnostics.txt";
								int msgType = 1;
								
								// Check if we are dealing with a system report
								if(builder.toString().startsWith("RunDiagnosticsLight"))
								{
									cmd2Send = "RunDiagnosticsLight.txt";
									msgType = 13;
									
								}
								
								// Arguments reach runAdminCommand by position: the client id fills
								// its short, msgType its int, then the file name and the report
								// text.
								runAdminCommand(getApplicationContext(), requestId, msgType, cmd2Send, builder.toString());
								
							} 
							else 
							{
								
								if(thoriumService.isConnected()) 
								{
									// Splits into 1500-char parts; the ref id stores the part
									// count above bit 16 and the client id below. A 3200-char
									// report gives count 3 and ref 3*65536 + requestId, and
									// processOutgoingMessages then sends parts 0, 1 and 2, one
									// after each confirmed send.
									int count = (int) ((builder.length() / 1500) + 1);
									Log.d(TAG, "Sending diagnostic file by TST.  Count: " + count);
									ContentGateway.insertRequestWithMessage(this, -1, 13, builder.toString(), (count * 65536) + requestId);
								}
							}
						} else {
							cc = -1;
							message = "No filename provided for writing report.";						
						}
					} else {
						cc = -1;
						message = "No filename provided for writing report.";
					}
				} else {
					cc = -1;
					message = "No filename provided for writing report.";
				}
				
				if (msg.replyTo != null) {
					try {
						Message response = Message.obtain(null,
								2);
						Bundle b = new Bundle();
						b.putInt("key_request_status", status);
						b.putInt("key_request_code", cc);
						b.putString("key_request_message", message);
						response.setData(b);
						msg.replyTo.send(response);
					} catch (RemoteException e1) {
						Logger.errorWithStackTrace(TAG, "Error replying to run diagnostics: ", e1);
					}					
				}
				break;

				
			case CM_REQUEST_STOP_COMM_LOG:
				if(thoriumService != null) {
					thoriumService.stopCommLogging();
				}
				break;
				
			// Starts writing modem traffic to Comm.log in the app files directory until
			// CM_REQUEST_STOP_COMM_LOG arrives.
			case CM_REQUEST_SEND_COMM_LOG:
				if(thoriumService != null) {
					File commLog = new File(getFilesDir(), "Comm.log");
					
					try {
						thoriumService.startCommLogging(commLog);
					} catch (IOException e) {
						Logger.errorWithStackTrace(TAG, "Error starting comm logging: ", e);
					}
				}
				break;
				
			case CM_REQUEST_GET_MARLIN_WEATHER_REPORTS:
                Logger.debug(TAG, "CM_REQUEST_GET_MARLIN_WEATHER_REPORTS");
				sendMarlinWeatherStatus(msg.replyTo);
				break;
				
			// Sends the caller's SECURITY_CODE to the beacon as a raw command, then disconnects
			// and notifies clients the same way as CM_DISCONNECT, and shows a toast reading OK
			// when the answer contains "OK". If the command throws, none of the later steps run.
			case CM_REQUEST_STOP_SERVICE:
				if(thoriumService != null) {
					try {
						String securityCode = msg.getData().getString("SECURITY_CODE");
						Log.d(TAG, "SecurityCode:" + securityCode);
						
						String result = thoriumService.sendCommand(securityCode);
						
						BluetoothDevice device = thoriumService.getBluetoothDevice();
						thoriumService.disconnect();
						this.clearCurrentRequest();
						
						SharedPreferences.Editor edit2 = getSharedPreferences("cmservice_prefs", AppConstants.SDK_FLAGS).edit();
						edit2.remove("cmservice_key_mac_addr");
						edit2.commit();
						
						if(clientMessenger != null) {
							Message alertMsg = Message.obtain(null, CM_STATUS_MESSAGE, 2, beaconThoriumId);
							try {
								clientMessenger.send(alertMsg);
								
								alertMsg = Message.obtain(null, CM_REGISTER, CM_DISCONNECT, 0, device);
								clientMessenger.send(alertMsg);
							} catch (RemoteException e) {
								Logger.errorWithStackTrace(TAG, "Error replying to connect request.", e);
							}
						}
						if(msg.replyTo != null && !msg.replyTo.equals(clientMessenger)) {
							Message alertMsg = Message.obtain(null, CM_STATUS_MESSAGE, 2, beaconThoriumId);
							try {
								msg.replyTo.send(alertMsg);
								
								alertMsg = Message.obtain(null, CM_REGISTER, CM_DISCONNECT, 0, device);
								msg.replyTo.send(alertMsg);
							} catch (RemoteException e) {
								Logger.errorWithStackTrace(TAG, "Error replying to connect request.", e);
							}
						}
						
						Log.d(TAG, "Response STOP:" + result);
						if(result!=null && result.contains("OK")){
							Toast.makeText(getApplicationContext(), "Result OK", Toast.LENGTH_LONG).show();
						}else{
							Toast.makeText(getApplicationContext(), "Result NG", Toast.LENGTH_LONG).show();
						}
						
						thoriumService.disconnect();					
					} catch (ThoriumException e) {
						e.printStackTrace();
					}
				}
				break;
					
				// Turns Bluetooth off and on, then, if a MAC is saved, posts CM_CONNECT for that
				// device back to this handler so the connect runs after this message returns.
				// pollThorium sends this code when the link looks stuck.
				case CM_REQUEST_SETUP_AUTO_CONNECTION:
					Logger.debug(TAG, "Disabling BT...");
					bluetoothAdapter.disable();
					
					Logger.debug(TAG, "Enabling BT...");
					bluetoothAdapter.enable();
					
					String mac = preferences.getString("cmservice_key_mac_addr", "");
					if (StringUtils.isNotEmpty(mac)) {
						final BluetoothDevice device = bluetoothAdapter
								.getRemoteDevice(mac);
						
						if(device != null) {
							Logger.debug(TAG, "Device found " + mac);
							Message alertMsg = Message.obtain();
							alertMsg.what = CM_CONNECT;
							alertMsg.obj = device;
							
							try {
								Logger.debug(TAG, "Send connection message");
								localMessenger.send(alertMsg);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}					
				break;	

				default:
					return false;
		}		
		
		return true;
	}

	/**
	 * The DTE ping the diagnostics run on the beacon; its answer is what "DTEPingAB data" names.
	 */
	private String createPingCommand() {
		return "DTEPingAB";
	}

    /**
     * Main processing Thread. Start this to process messages!
     */
    @Override
    public void run() {
        // The Looper must exist before the handler, and the handler before localMessenger, because
        // onBind waits for that messenger.
        Looper.prepare();
        handler = new Handler(Looper.myLooper(), this);
        if (serviceHelper != null) {
            serviceHelper.setHandler(handler);
        }

        localMessenger = new Messenger(handler);
        Logger.debug(TAG, "CM Messenger created");
        if(DeviceInfoUtil.isIxDevice() && !SampleData.isDemoBuild()) {
            // -5 is CM_INTERNAL_THORIUM_INIT, sent only on legacy devices outside demo builds; -1
            // starts the poll cycle on every device.
            handler.sendEmptyMessage(-5);
        }
        handler.sendEmptyMessage(-1);

        // Blocks here dispatching messages until onDestroy or shutdown quits the Looper.
        Looper.loop();
    }

    // Retries the ThoriumX service connection every 10 seconds until it is connected
    private void connectToThorium(){
        if(thoriumService != null) {
            if (!thoriumService.isConnected()) {
                // execute() starts a connection attempt; its result is only logged, and the next
                // scheduled call checks isConnected again.
                boolean connected = thoriumService.execute();
                Logger.debug(TAG, "handleThoriumX connected "+connected+" nb of tries "+startMode);
                // On the seventh call that finds no connection (startMode 0 through 6, about a
                // minute after the first) the app is told once by broadcast; retries continue
                // every 10 seconds after that.
                if(startMode == 6){
                    sendBroadcast(new Intent("action.cantConnectToThoriumXService"));
                }
                startMode++;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectToThorium();
                    }
                }, 10 * 1000);
                Logger.debug(TAG, "Trying to connect to ThoriumX");

            } else {
                startMode = 0;
                Logger.debug(TAG, "ThoriumX connected");
            }
        }
    }

    /**
     * One poll cycle, re-queued as CM_PROCESS_THORIUM 30 seconds after the previous one ends:
     * reconnect the saved beacon if Bluetooth is on, send outgoing work, read incoming work while
     * connected, reschedule. The TimingUtils pauses run on the worker thread, so no other message
     * is handled during them.
     */
    private void pollThorium() {
        Intent intent = new Intent("curacao_over_limit");
        sendBroadcast(intent);
        Logger.debug(TAG, "CMService In Process Thorium: ");


        if (bluetoothAdapter != null) {
            Logger.debug(TAG, "bt adapter 1 "+bluetoothAdapter.isEnabled());
        }
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {

            Logger.debug(TAG, "CMService adapter.isEnabled(): " + this.bluetoothAdapter.isEnabled());
            if (thoriumService.isConnected() == false) {
                Logger.info(TAG, "CMService mSatelliteService: " + thoriumService.isConnected());
                SharedPreferences prefs = getSharedPreferences("cmservice_prefs", AppConstants.SDK_FLAGS);
                String address = prefs.getString("cmservice_key_mac_addr", ""); // Get last known address
                // The key is empty after a disconnect or after a failed first connection to an
                // unknown device, which stops automatic reconnects.
                if (address != null && address.length() > 0) {
                    try {
                        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                        connectDevice(device, null);
                    } catch (IllegalArgumentException iae) {
                        Logger.errorWithStackTrace(TAG, "Bad device MAC address: " + address, iae);
                    }
                }
            } else {
                Logger.debug(TAG, "CMService Thorium Status here: " + thoriumService.isConnected());
            }

        }
        Logger.debug(TAG, "CMService In Process Thorium After Bluetoothcheck");
        // Pause between BT queries & connect / disconnects to Thorium
        TimingUtils.pauseFromPreference(this, "timing_cmservice_key", AppConstants.TIMING_CMSERVICE_DELAY);

        Logger.logDaily(TAG, "CMService processOutgoingMessages ", true);
        processOutgoingMessages();
        TimingUtils.pauseFromPreference(this, "timing_cmservice_key", AppConstants.TIMING_CMSERVICE_DELAY);
        if (thoriumService.isConnected()) {
            TimingUtils.pauseFromPreference(this, "timing_cmservice_key", AppConstants.TIMING_CMSERVICE_DELAY);
            processIncomingMessages();
        }

        // Queue up the next Thorium message processing
        if (handler != null) {
            handler.sendEmptyMessageDelayed(-1, 30000L);
            Logger.debug(TAG, "Process thorium message sent");
            // The counter is checked at 4 before incrementing, so the first check is on the fifth
            // poll and then every fourth. When the link is disconnected and reset_bt_automatically
            // is on, code 30 (CM_REQUEST_SETUP_AUTO_CONNECTION) restarts Bluetooth.
            if(btCheckCount == 4){
                btCheckCount = 0;
                if (thoriumService.isDisconnected() && getResources().getBoolean(com.belvaren.demo.R.bool.reset_bt_automatically)) {
                    handler.sendEmptyMessage(30);
                    Logger.debug(TAG, "Process thorium REQUEST DISABLE ENABLE BT sent -> BT was corrupted");
                } else {
                    Logger.debug(TAG, "BT not corrupted (or disabled)");
                }
            }
            btCheckCount++;
        }
    }



    private void connectDevice(final BluetoothDevice device, final Messenger replyTo) {
        // By default try connect with last used API
        connectDeviceWithApi(device, replyTo, false);
    }

    /**
     * Connects the service object to device and reports to replyTo and clientMessenger: what 0
     * with the device, then status arg1 0 with the beacon id. A Bluetooth failure reports status 1
     * for a device never seen working (its saved MAC is forgotten) or 3 for a known one; a modem
     * failure goes to retryThoriumConnection after one second. Known devices are recorded as a
     * true boolean preference keyed by MAC.
     */
    private void connectDeviceWithApi(final BluetoothDevice device, final Messenger replyTo, boolean useSwapApi) {

        if (device != null) {
            // Swapping disconnects and drops the current service object. TstLeoThoriumService is
            // replaced by TritonThoriumService with the TRITON API, anything else by TstLeoThoriumService
            // with LEO.
            if (useSwapApi) {
                // Switch to different API flavour and see if this will honour the connect
                thoriumService.disconnect();
                // Swapping builds a new service object, so the old one's state is gone; the chosen
                // command set is saved as the beacon type, so the next onCreate starts with it.
                if (thoriumService.getClass() == TstLeoThoriumService.class) {
                    thoriumService = new TritonThoriumService();
                    setThoriumApi(ThoriumApi.TRITON);
                } else {
                    thoriumService = new TstLeoThoriumService();
                    setThoriumApi(ThoriumApi.LEO);
                }
            }
            // Disconnect existing connection
            Logger.debug(TAG, "mSatelliteService.getThoriumStatus() " + thoriumService.isConnected());
            // A link to a different beacon is dropped first so this device can connect.
            if (thoriumService.isConnected() && !thoriumService.getBluetoothAddress().equals(device.getAddress())) {
                beaconThoriumId = -1;
                thoriumService.disconnect();
            }
            if (!thoriumService.isConnected()) {
                thoriumService.setBluetoothAddress(device.getAddress());
                beaconThoriumId = -1;
                Logger.debug(TAG, "BluetoothDevice Name: " + device.getName());
                Logger.debug(TAG, "BluetoothDevice Category: " + device.getBluetoothClass());
                try {
                    thoriumService.connect(this, device);
                    Message msg = Message.obtain(null, 0, 0, 0, device);
                    if (replyTo != null) {
                        replyTo.send(msg);
                    }
                    if (clientMessenger != null) {
                        if (!clientMessenger.equals(replyTo)) {
                            clientMessenger.send(Message.obtain(msg));
                        }
                    }
                    // Read after connect so the status reply below carries the real id;
                    // updateBeaconType may also save the detected constellation.
                    beaconThoriumId = thoriumService.getThoriumId();
                    updateBeaconType();

                    SharedPreferences prefs = getSharedPreferences("cmservice_prefs", AppConstants.SDK_FLAGS);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(device.getAddress(), true); // This device supports Thorium connection
                    editor.commit(); // Register it

                    // update status
                    msg = Message.obtain(null, CMService.CM_STATUS_MESSAGE, 0, beaconThoriumId);
                    if (replyTo != null) {
                        replyTo.send(msg);
                    }
                    if (clientMessenger != null && !clientMessenger.equals(replyTo)) {
                        clientMessenger.send(Message.obtain(msg));
                    }

                } catch (BluetoothConnectionException bce) {
                    Logger.errorWithStackTrace(TAG, "Bluetooth connection failed!: ", bce);
                    // Failure to connect, mark this device as not supporting Thorium protocol if not previously registered as working
                    SharedPreferences prefs = getSharedPreferences("cmservice_prefs", AppConstants.SDK_FLAGS);
                    // Starts at 2 (unknown device) or 4 (known) and is mapped below to 1 or 3 for
                    // the reply.
                    int status = 2;
                    if (prefs.contains(device.getAddress())) {
                        status = 4;
                    } else {
                        // As far as we know this device is not a Thorium device, remove it's name
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.remove("cmservice_key_mac_addr");
                        editor.commit();
                    }
                    thoriumService.disconnect();
                    status = status == 2 ? 1 : 3;

                    // update status
                    try {
                        Message status_msg = Message.obtain(null, CMService.CM_STATUS_MESSAGE, status, -1);
                        if (replyTo != null) {
                            replyTo.send(status_msg);
                        }
                        if (clientMessenger != null && !clientMessenger.equals(replyTo)) {
                            clientMessenger.send(Message.obtain(status_msg));
                        }
                    } catch (RemoteException re) {
                        Logger.errorWithStackTrace(TAG, "Remote error sending update: ", re);
                    }
                } catch (ThoriumException te) {
                    // Retry the Thorium connection after a short delay
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            retryThoriumConnection(replyTo, 1, useSwapApi );
                        }
                    }, 1000);
                } catch (RemoteException re) {
                    Logger.errorWithStackTrace(TAG, "Remote error sending update: ", re);
                }
            } else {
                // Already connected to this same device: only the connected status is sent again.
                Message msg = Message.obtain(null, CMService.CM_STATUS_MESSAGE, 0, beaconThoriumId);
                try {
                    if (replyTo != null) {
                        replyTo.send(msg);
                    }
                    if (clientMessenger != null) {
                        if (!clientMessenger.equals(replyTo)) {
                            clientMessenger.send(Message.obtain(msg));
                        }
                    }
                } catch (RemoteException re) {
                    Logger.errorWithStackTrace(TAG, "Remote error sending update: ", re);
                }
            }
        }
    }

    /**
     * Retries reading the beacon id after a modem-level connect failure; attempt counts from 1.
     * Attempts 1 and 2 run one second apart; then, once per device, connectDeviceWithApi tries the
     * other command set, which restarts this chain with useSwapApi true. When that chain also
     * fails, the device is reported failed with status 1 or 3 and what 0 arg1 3.
     */
    private void retryThoriumConnection(final Messenger replyTo, final int attempt, final boolean useSwapApi) {
        Logger.info(TAG, "retryThoriumConnection " + attempt + " " + useSwapApi);
        BluetoothDevice device = thoriumService.getBluetoothDevice();
        // No recorded device: the saved MAC is dropped, the link closed and failure reported with
        // a null device.
        if (device == null) {
            Logger.error(TAG, "Thorium connection failure no device?");
            // Failure to connect, mark this device as not supporting Thorium protocol if not previously registered as working
            SharedPreferences prefs = getSharedPreferences("cmservice_prefs", AppConstants.SDK_FLAGS);
            // As we don't have a device name, we have to really remove the device
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("cmservice_key_mac_addr");
            editor.commit();
            thoriumService.disconnect();
            Message status_msg = Message.obtain(null, CMService.CM_STATUS_MESSAGE, 1, -1);
            Message status_msg2 = Message.obtain(null, 0, 3, 0, device);

            if (replyTo != null) {
                try {
                    replyTo.send(status_msg);
                    replyTo.send(status_msg2);
                } catch (RemoteException re) {
                    Logger.errorWithStackTrace(TAG, "Remote error sending update: ", re);
                }
            }
            if (clientMessenger != null && !clientMessenger.equals(replyTo)) {
                try {
                    clientMessenger.send(Message.obtain(status_msg));
                    clientMessenger.send(Message.obtain(status_msg2));
                } catch (RemoteException re) {
                    Logger.errorWithStackTrace(TAG, "Remote error sending update: ", re);
                }
            }
        } else {
            try {
                beaconThoriumId = thoriumService.getThoriumId();
                SharedPreferences prefs = getSharedPreferences("cmservice_prefs", AppConstants.SDK_FLAGS);
                // Register as valid that this device should be used
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(device.getAddress(), true);
                editor.commit();
                updateBeaconType();
                Message msg = Message.obtain(null, CMService.CM_STATUS_MESSAGE, 0, beaconThoriumId);
                if (replyTo != null) {
                    replyTo.send(msg);
                }
                if (clientMessenger != null && !clientMessenger.equals(replyTo)) {
                    clientMessenger.send(Message.obtain(msg));
                }

            } catch (ThoriumException iae) {
                // Attempt 1 schedules attempt 2; attempt 2 is the last before swapping command
                // sets or giving up.
                if (attempt < 2) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            retryThoriumConnection(replyTo, attempt + 1, useSwapApi);
                        }
                    }, 1000);
                } else if (!useSwapApi) {
                    String api = (thoriumService instanceof TritonThoriumService) ? "TRITON" : "LEO/TST";
                    Logger.info(TAG, "Tried to connect to device using " + api + " API. Now attempting to connect to Thorium using the other API");
                    connectDeviceWithApi(device, replyTo, true);
                } else {
                    Logger.error(TAG, "Thorium connection failed!: " + iae);
                    // Failure to connect, mark this device as not supporting Thorium protocol if not previously registered as working
                    SharedPreferences prefs = getSharedPreferences("cmservice_prefs", AppConstants.SDK_FLAGS);
                    int status = 1;
                    if (prefs.contains(device.getAddress())) {
                        status = 3;
                    } else {
                        // As far as we know this device is not a Thorium device, remove it's name
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.remove("cmservice_key_mac_addr");
                        editor.commit();
                    }
                    thoriumService.disconnect();

                    Message status_msg = Message.obtain(null, CMService.CM_STATUS_MESSAGE, status, -1);
                    Message status_msg2 = Message.obtain(null, 0, 3, 0, device);

                    if (replyTo != null) {
                        try {
                            replyTo.send(status_msg);
                            replyTo.send(status_msg2);
                        } catch (RemoteException re) {
                            Logger.errorWithStackTrace(TAG, "Remote error sending update: ", re);
                        }
                    }
                    if (clientMessenger != null && !clientMessenger.equals(replyTo)) {
                        try {
                            clientMessenger.send(Message.obtain(status_msg));
                            clientMessenger.send(Message.obtain(status_msg2));
                        } catch (RemoteException re) {
                            Logger.errorWithStackTrace(TAG, "Remote error sending update: ", re);
                        }
                    }
                }
            } catch (RemoteException re) {
                Logger.errorWithStackTrace(TAG, "Remote error sending update: ", re);
            }
        }
    }

    /**
     * Legacy devices only: replies what 13 with the programmed periodic report period, where -1
     * means disabled. Nothing is sent when not connected or not legacy.
     */
    private void sendRepeatedPdrStatus(Messenger client) {
        try {
            if (DeviceInfoUtil.isIxDevice() && thoriumService.isConnected()) {
                IrdSvcOperatingStatus iridiumStatus = thoriumService.getOperatingStatus();
                Bundle bundle = new Bundle();
                bundle.putBoolean("key_repeated_pdr_enabled", iridiumStatus.getProgrammedPeriodicReportPeriod() != -1);
                bundle.putInt("key_repeated_pdr_frequency", iridiumStatus.getProgrammedPeriodicReportPeriod());

                Message msg = new Message();
                msg.what = 13;
                msg.setData(bundle);
                client.send(msg);
            }
        } catch (ThoriumException | RemoteException e) {
            Logger.errorWithStackTrace(TAG, e.getMessage(), e);
        }
    }

    /**
     * Pushes the current transfer bits to clientMessenger; called whenever connectedFlag or
     * downloadingFlag changes.
     */
    private void notifyHomeClient() {
        sendTransferStatus(this.clientMessenger);
    }

    /**
     * Replies what 7 with key_sending_or_downloading: bit 1 connectedFlag, bit 2 downloadingFlag,
     * both only while connected. With both set the value is 3; while disconnected it is always 0.
     */
    private void sendTransferStatus(Messenger client) {
        if (client != null) {
            int status = 0;
            if (thoriumService.isConnected()) {
                if (connectedFlag) {
                    status |= 1;
                }
                if (downloadingFlag) {
                    status |= 2;
                }
            }
            Bundle data = new Bundle();
            data.putInt("key_sending_or_downloading", status);
            Message msg = Message.obtain(null, 7);
            msg.setData(data);
            try {
                client.send(msg);
            } catch (RemoteException e) {
                Logger.debug(TAG, "RemoteException sending email to home client: " + e);

            }

        }

    }


    /**
     * Reads the beacon's mail, eform, free-form and alert queues and, on non-legacy devices,
     * starts a download when messages wait. A ThoriumException restarts the whole pass, up to
     * three passes; a refused download returns at once. Synchronized with processOutgoingMessages,
     * so the two never touch the beacon together.
     */
    private synchronized void processIncomingMessages() {
        Logger.info(TAG, "processIncomingMessages");
        if (!thoriumService.isConnected()) {
            return;
        }
        boolean done = false;
        int incomingMessageFailures = 0;
        do {
            try {
                if (thoriumService instanceof AbstractThoriumService)
                    ((AbstractThoriumService) thoriumService).openSession();

                // The flags change only on transitions, so the home client gets one update per
                // change rather than one per poll.
                if (!DeviceInfoUtil.isIxDevice()) {
                    if (thoriumService.isMessageWaiting() || thoriumService.getPendingMessageCount() > 0) {
                        if (!connectedFlag) {
                            connectedFlag = true;
                            notifyHomeClient();
                        }
                    } else {
                        if (connectedFlag) {
                            connectedFlag = false;
                            notifyHomeClient();
                        }
                    }

                    if (thoriumService.isSessionActive()) {
                        if (!downloadingFlag) {
                            downloadingFlag = true;
                            notifyHomeClient();
                        }
                    } else {
                        if (downloadingFlag) {
                            downloadingFlag = false;
                            notifyHomeClient();
                        }
                    }
                }
                // Email messages
                List<Payload> messages = thoriumService.getMessages(MessageType.MAIL);
                boolean processedEmail = false;
                // Any received mail clears downloadInProgress, since the requested download has
                // delivered.
                for (Payload message : messages) {
                    ReceivedMessage msg = (ReceivedMessage) message;
                    downloadInProgress = false;
                    Logger.debug(TAG, "Received message from " + msg.getSender());
                    Logger.debug(TAG, "Sent to: " + msg.getRecipient());
                    // Mail addressed to a recipient beginning with "weather" carries a forecast
                    // piece; everything else is user mail.
                    if (msg.getRecipient().startsWith("weather")) {
                        handleWeatherResponse(msg);
                    } else {
                        handleEmailMessage(msg);
                    }
                    processedEmail = true;
                }
                // Eform messages
                messages = thoriumService.getMessages(MessageType.EFORM);
                for (Payload message : messages) {
                    ReceivedMessage msg = (ReceivedMessage) message;
                    if (msg != null) {
                        downloadInProgress = false;
                        Logger.debug(TAG, "Received message from " + msg.getSender());
                        processedEmail = true;
                    }
                }

                // Free Form messages
                messages = thoriumService.getMessages(MessageType.FREEFORM);
                for (Payload message : messages) {
                    AlertMessage alert = (AlertMessage) message;
                    if(alert!=null){

                        downloadInProgress = false;
                        Logger.debug(TAG, "Received free form message body: " + alert.getText());
                        handleFreeFormMessage(alert);
                        processedEmail = true;

                    }
                }
                // Alert messages
                if(DeviceInfoUtil.isIxDevice()){
                    // Legacy devices handle every alert body; Marlin builds decode it from Base64
                    // and may announce it when MarlinWeather is not hidden.
                    messages = thoriumService.getMessages(MessageType.ALERT);
                    for (Payload message : messages) {
                        if (message instanceof MessageBody) {
                            MessageBody alertMsg = (MessageBody) message;
                            String messageBody = new String(alertMsg.getBodyBytes());
                            Logger.info(TAG, "Received alert " + messageBody);
                            if (DeviceInfoUtil.isMarlinBuild()) {
                                // The body is Base64 text; handleMarlinMessage expands the decoded
                                // bytes into bits.
                                boolean isMarlinMessage = handleMarlinMessage(Base64.decode(alertMsg.getBodyBytes(), Base64.DEFAULT));
                                if (isMarlinMessage && isConfigEnabled(this, "MarlinWeather")) {
                                    final Intent intent = new Intent();
                                    intent.setAction("com.belvaren.demo.action.marlinweatheralert");
                                    sendBroadcast(intent);
                                    marlinAlertShown = true;
                                }
                            }
                        }
                    }
                } else {
                    // Other devices take only the first alert, and only until one Marlin alert was
                    // announced; alerts that are not Marlin alerts, or are hidden by config, are
                    // discarded from the beacon.
                    if (!marlinAlertShown) {
                        messages = thoriumService.getMessages(MessageType.ALERT);
                        if (messages != null && !messages.isEmpty()) {
                            MessageBody alertMsg = (MessageBody) messages.get(0);
                            Logger.debug(TAG, "Received alert: ");
                            downloadInProgress = false;
                            try {
                                boolean isMarlinMessage = handleMarlinMessage(Base64.decode(alertMsg.getBodyBytes(), Base64.DEFAULT));
                                if (isMarlinMessage) {
                                    if (isConfigEnabled(this, "MarlinWeather")) {
                                        final Intent intent = new Intent();
                                        intent.setAction("com.belvaren.demo.action.marlinweatheralert");
                                        sendBroadcast(intent);
                                        marlinAlertShown = true;
                                    } else {
                                        thoriumService.discardMessages(MessageType.ALERT, networkType);
                                    }
                                } else {
                                    thoriumService.discardMessages(MessageType.ALERT, networkType);

                                }
                                processedEmail = true;
                            } catch (IllegalArgumentException e) {
                                Logger.errorWithStackTrace(TAG, e.getMessage(), e);
                                try {
                                    thoriumService.discardMessages(MessageType.ALERT, networkType);
                                }catch(ThoriumException te){
                                    Logger.errorWithStackTrace(TAG, e.getMessage(), e);
                                }
                            }
                        } else {
                            Logger.debug(TAG, "null message received!");
                        }
                    }
                }

                // Check for message waiting so to check for pending
                if (!DeviceInfoUtil.isIxDevice()) {
                    if (!processedEmail) {
                        Logger.debug(TAG, "Already downloading: " + downloadInProgress);
                        if (thoriumService.isMessageWaiting() || thoriumService.getPendingMessageCount() > 0) {
                            downloadRetryCount++;
                            // Limit how long the download flag may stay set
                            if (downloadRetryCount >= 10) {
                                // Reached the limit - reset flag & counter
                                Logger.debug(TAG, "Clearing download count and flag.");
                                downloadInProgress = false;
                                downloadRetryCount = 0;
                            }
                        }

                        // a message is available for download but not downloading?
                        if (!downloadInProgress && (thoriumService.isMessageWaiting() || thoriumService.getPendingMessageCount() > 0)) {
                            try {
                                // A started download marks the download as running, so later polls
                                // wait instead of asking again.
                                boolean downloadStarted = thoriumService.requestDownload(networkType);
                                Logger.debug(TAG, "Request message download successful: " + downloadStarted);

                                if (downloadStarted){
                                    downloadRetryCount = 0;
                                    downloadInProgress = true;
                                }
                            } catch (ThoriumException te) {
                                Logger.debug(TAG, "Exception trying download: " + te);
                                // Error code 2 is treated as a download already running, so the
                                // flag is set as if the request had succeeded.
                                boolean transferInProgress = te.getErrorCode() == 2;
                                if (transferInProgress) {
                                    downloadRetryCount = 0;
                                    downloadInProgress = true;
                                }
                                // Returns without retrying the pass or updating the flags further.
                                return;
                            }
                        }
                        if (!thoriumService.isMessageWaiting() && thoriumService.getPendingMessageCount() == 0) {
                            downloadInProgress = false;
                        }
                    } else {
                        // Something arrived this pass, so the download flag simply follows whether
                        // more is waiting.
                        downloadRetryCount = 0;
                        downloadInProgress = thoriumService.isMessageWaiting() || thoriumService.getPendingMessageCount() > 0;
                    }
                }
                done = true;
            } catch (ThoriumException te) {
                Logger.debug(TAG, "ThoriumException during process incoming message: " + te);
                done = false;
                incomingMessageFailures++;
            }
        } while (!done && incomingMessageFailures < 3);
    }
	
	/**
	 * Two phases per poll. First, while connected, the beacon's sending state settles the request
	 * in flight: SENT_OK completes its row, runs type-specific cleanup and replies; FAILED frees
	 * the slot; a send still under way returns. Second, the next pending row is chosen according
	 * to which links are up, stored as the current request and its send started. A send method
	 * returning false frees the slot so the row is tried again on a later poll.
	 */
	private synchronized void processOutgoingMessages(){
		Logger.info(TAG, "processOutgoingMessages");
		// If there is an active connection to server, process messages there
		if (thoriumService.isConnected()) {
			try {
				if (thoriumService instanceof AbstractThoriumService) {
					((AbstractThoriumService)thoriumService).openSession();
				}
				// Here downloadingFlag mirrors whether outgoing messages are still pending on the
				// beacon.
				if(thoriumService.hasPendingMessages()) {
					if(!downloadingFlag) {
						downloadingFlag = true;
						notifyHomeClient();
					}
				} else {
					if(downloadingFlag) {
						downloadingFlag = false;
						notifyHomeClient();
					}
				}
				MessageSendingState sendingState = thoriumService.getMessageSendingState();
				Logger.debug(TAG, "sendingMessage status " + sendingState);
				// SENT_OK describes the last message handed to the beacon, which is the send of
				// the current request.
				if(sendingState == MessageSendingState.MSG_SENDING_STATUS_SENT_OK){
					// Previous message was sent, turn off
					// downloading flag
					if (downloadingFlag) {
						downloadingFlag = false;
						notifyHomeClient();
					}
					// Mark the request as complete
					if (currentRequestId != -1) {
						Logger.logDaily(TAG, "CMService Upload of message complete: " + currentRequestId, true);
						ContentGateway.completeRequest(this, currentRequestId);
						Cursor cursor = ContentGateway.getRequest(getApplicationContext(), currentRequestId);
						if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()){
							long formInstanceCMId = cursor.getLong(cursor.getColumnIndex("REF_ID"));
							Cursor formCursor = ContentGateway.getForm(getApplicationContext(), formInstanceCMId);
							if (formCursor != null && formCursor.getCount() > 0 && formCursor.moveToFirst())
							{
								formCursor.getString(formCursor.getColumnIndex("FORM_PROCESSING_FILE"));
							}
							
							if (formCursor != null) {
								formCursor.close();
							}
							
						}
						if(cursor != null){
							cursor.close();
						}

						// Cleanup by the type of the request that just finished; currentTransferId
						// is that row's REF_ID, whose meaning depends on the type.
						switch (requestType) {
						case 1:
							Logger.debug(TAG, "case CMConstants.CM_REQUEST_TYPE_REGISTER: delete");
							ContentGateway.deleteRegistration(this, currentTransferId);
							break;
						case -2:
							// A transfer packet went out: the transfer advances and either queues
							// its next packet or waits for an ACK.
							processNextTransferPacket();
							break;
						// Form sent as a message: the form row is deleted and the forms client
						// gets status 1.
						case 6:
							ContentGateway.deleteForm(this, currentTransferId);
							if (appMessenger != null) {								
								
								Bundle response = new Bundle();		
								response.putInt("key_request_status", 1);
								response.putLong("key_cm_id", currentRequestId);
								response.putLong("key_client_id", clientId);
								Message msg = Message.obtain(null, 2);
								msg.setData(response);
								
								try {
									appMessenger.send(msg);
								} catch (RemoteException e) {									
									Logger.errorWithStackTrace(TAG, "Error sending response to send forml: ", e);
								}
							} else {
								Logger.debug(TAG, "Null replyTo in send form request.");
							}
							break;
						// Types 2 and 10 both delete the weather row and tell the alert client
						// status 1.
						case 2:
							Log.d(TAG, "CMService CM_REQUEST_TYPE_WEATHER");
							ContentGateway.deleteWeatherRequest(this, currentTransferId);
							if (alertMessenger != null) {								
								
								Bundle response = new Bundle();		
								response.putInt("key_request_status", 1);
								response.putLong("key_cm_id", currentRequestId);
								response.putLong("key_client_id", clientId);
								Message msg = Message.obtain(null, 2);
								msg.setData(response);
								
								try {									
									alertMessenger.send(msg);
								} catch (RemoteException e) {									
									Logger.errorWithStackTrace(TAG, "Error sending response to weather request: ", e);
								}
							} else {
								Logger.debug(TAG, "Null replyTo in weather request.");
							}
							break;
							
						case 10:
							Log.d(TAG, "CMService CM_REQUEST_TYPE_WEATHER_INTERNET");
							ContentGateway.deleteWeatherRequest(this, currentTransferId);
							if (alertMessenger != null) {								
								
								Bundle response = new Bundle();		
								response.putInt("key_request_status", 1);
								response.putLong("key_cm_id", currentRequestId);
								response.putLong("key_client_id", clientId);
								Message msg = Message.obtain(null, 2);
								msg.setData(response);
								
								try {									
									alertMessenger.send(msg);
								} catch (RemoteException e) {									
									Logger.errorWithStackTrace(TAG, "Error sending response to weather request: ", e);
								}
							} else {
								Logger.debug(TAG, "Null replyTo in weather request.");
							}
							break;

						// Types 5 and 3 delete the file row and tell the file client status 1.
						case 5:
							ContentGateway.deleteFile(this, currentTransferId);
							if (backupMessenger != null) {								
								
								Bundle response = new Bundle();		
								response.putInt("key_request_status", 1);
								response.putLong("key_cm_id", currentRequestId);
								response.putLong("key_client_id", clientId);
								Message msg = Message.obtain(null, 2);
								msg.setData(response);
								try {									
									backupMessenger.send(msg);
								} catch (RemoteException e) {									
									Logger.errorWithStackTrace(TAG, "Error sending response to send file: ", e);
								}
							} else {
								Logger.debug(TAG, "Null replyTo in send file request.");
							}
							break;
						case 3:
							ContentGateway.deleteFile(this, currentTransferId);
							if (backupMessenger != null) {								
								
								Bundle response = new Bundle();		
								response.putInt("key_request_status", 1);
								response.putLong("key_cm_id", currentRequestId);
								response.putLong("key_client_id", clientId);
								Message msg = Message.obtain(null, 2);
								msg.setData(response);
								try {									
									backupMessenger.send(msg);
								} catch (RemoteException e) {									
									Logger.errorWithStackTrace(TAG, "Error sending response to send file: ", e);
								}
							} else {
								Logger.debug(TAG, "Null replyTo in send file request.");
							}
							break;
						// Email: the email row is deleted and the messaging client told status 1.
						case 0:
							ContentGateway.deleteEmail(this, currentTransferId);
							if (messenger != null) {
								Bundle data = new Bundle();
								data.putInt("key_request_status", 1);
								data.putLong("key_cm_id", currentRequestId);
								data.putLong("key_client_id", clientId);
								Message msg = Message.obtain(null, 2);
								msg.setData(data);
								try {
									messenger.send(msg);
								} catch (RemoteException e) {
									Logger.errorWithStackTrace(TAG, "Error sending response to send email: ", e);
								}
							} else {
								Logger.debug(TAG, "Null replyTo in send email request.");
							}
							break;
						// Zone list: the row is deleted and the reply goes to zoneListMessenger
						// when it is set.
						case 14:
							ContentGateway.deleteZoneList(this, currentTransferId);
							if(zoneListMessenger != null) {
								Bundle data = new Bundle();
								data.putInt("key_request_status", 1);								
								data.putLong("key_cm_id", currentRequestId);
								data.putLong("key_client_id", clientId);
								Message msg = Message.obtain(null, 2);
								msg.setData(data);
								Logger.error(TAG, "Sending ZoneList: ");
								
								try {									
									zoneListMessenger.send(msg);
								} catch (RemoteException e) {									
									Logger.error(TAG, "Error sending response to send ZoneList: " + e);
								} 
							} else {
								Logger.debug(TAG, "Null replyTo in send ZoneList request.");
							}
							break;
						case 11:
						case 12:
						case 13:
						case 15:
						{
							// Reference id packs sequence number, sequence count and request id
					    	short seqNum = (short) ((currentTransferId & ~0xFFFFFFL) / 16777216L);
					    	short numSeq =  (short) ((currentTransferId & 0xFF0000L) / 65536L);
					        short requestID = (short) (currentTransferId & 0xFFFFL);

					        seqNum++;
					        if (seqNum < numSeq) {
					            currentTransferId = seqNum * 16777216 + numSeq * 65536 + requestID;
					            ContentGateway.setRequestRefIdAndReset(this, currentRequestId, currentTransferId);
					        } else {
					        	ContentGateway.deleteRequest(this, currentRequestId);
					        }
					        clearCurrentRequest();
							break;
						}
						// -3 (an ACK that went out) deletes the row and clears state, then also
						// runs the -4 steps below.
						case -3:
							ContentGateway.deleteRequest(this, currentRequestId);
							clearCurrentRequest();
							// falls through
						case -4:
						{
							ContentGateway.deleteRequest(this, currentRequestId);
							clearCurrentRequest();
							Logger.debug(TAG, "case CMConstants.CM_REQUEST_TYPE_REGISTER: delete");
							ContentGateway.deleteRegistration(this, currentTransferId);
							break;
						}
						default:
							break;
						}
					} else {
						Logger.debug(TAG, "Current request id: " + currentRequestId);
					}
					
					thoriumService.switchToIridium();
					// Every finished send frees the slot, whatever its type did above.
					clearCurrentRequest();
				} else if(sendingState == MessageSendingState.MSG_SENDING_STATUS_FAILED){
					if (downloadingFlag) {
						downloadingFlag = false;
						notifyHomeClient();
					}
					Logger.debug(TAG, "Transmission failed for request: " + currentRequestId);
					thoriumService.switchToIridium();
					clearCurrentRequest();
				} else {
					// A send still under way keeps the current request and ends this poll;
					// TIMEDOUT, INVALID or an empty beacon queue frees the slot and goes on to
					// pick another row.
					if (thoriumService.hasPendingMessages()
							&& sendingState != MessageSendingState.MSG_SENDING_STATUS_TIMEDOUT
							&& sendingState != MessageSendingState.MSG_SENDING_STATUS_INVALID) {
						Logger.debug(TAG, "Still waiting on transmission for: " + currentRequestId);
						return;
					}
					clearCurrentRequest();
				}
			} catch (ThoriumException we) {
				Logger.debug(TAG, "Can't get event in processOutgoingMessage: " + we);
			}
		} else {
			Logger.logDaily(TAG, "The thorium is unavailable...", true);
            // Offline with a request in flight: it is kept for when the link returns, and no other
            // request starts.
            if (currentRequestId != -1) {
            	Logger.logDaily(TAG, "There is a pending send, don't handle any other requests.", true);
                return;
            }

		}
        // Check if there are any pending requests to be processed
        Cursor cursor = null;
        try {
			cursor = ContentGateway.getPendingRequests(this);
			if (cursor == null) {
				Logger.debug(TAG, "CMService No pending request");
			} else {
				Logger.logDaily(TAG, "CMService Pending Request Count : " + cursor.getCount(), true);

				if(cursor.moveToFirst()){
					requestType = cursor.getInt(cursor.getColumnIndex("TYPE"));
					Logger.logDaily(TAG, "Request type before check: " + requestType, true);

					// Bit 0x10000 is a flag stored on the TYPE column; the low 16 bits hold the
					// type used for dispatch.
					if (requestType >= 0 && (requestType & 0x10000) > 0) {
						requestType = requestType & 0xFFFF;
					}
					Logger.debug(TAG, "CMService mCurrentRequestType : " + requestType);
	        
					Logger.debug(TAG, "CMService Pending Request Details  : " + cursor.getLong(cursor.getColumnIndex("CLIENT_ID")) + ":: " + cursor.getLong(cursor.getColumnIndex("REF_ID")));

					Logger.logDaily(TAG, "CMService SatelliteCommunication : getThoriumStatus()  : " + thoriumService.isConnected(), true);
	        
					boolean networkAvailable = NetworkUtils.isNetworkAvailable(getApplicationContext());
					// Without the beacon, stop at the first row that can go without it: types 5,
					// 10, 11 and 12 when a network is up, or form types 6 to 9 whose stored type
					// lacks bit 0x10000.
					if (!thoriumService.isConnected()) {
						Logger.debug(TAG, "No Thorium.  Finding internet request.");
						while (!cursor.isAfterLast()) {
							requestType = cursor.getInt(cursor.getColumnIndex("TYPE"));
							boolean formActionActive = false;
							if (requestType >= 0 && (requestType & 0x10000) > 0) {
								formActionActive = true;
								requestType = requestType & 0xFFFF;
							}
							Logger.debug(TAG, "mCurrentRequestType " + requestType + "::" + formActionActive);

							// Stop at the first request that can be handled without the Thorium
							if (requestType == 5 && networkAvailable
									|| requestType == 6 && !formActionActive
									|| requestType == 8 && !formActionActive
									|| requestType == 7 && !formActionActive
									|| requestType == 9 && !formActionActive
									|| requestType == 11 && networkAvailable
									|| requestType == 12 && networkAvailable
									|| requestType == 10 && networkAvailable)
							{
								Logger.debug(TAG, "CMService No Thorium Connection Request Type : " + requestType);
								break;
							}
							cursor.moveToNext();
						}
					} else if (!networkAvailable) {
						// Beacon connected but no network: skip the internet-only types 5, 7 and
						// 10.
						Logger.debug(TAG, "No internet.  Finding thorium request.");
						while (!cursor.isAfterLast()) {
							requestType = cursor.getInt(cursor.getColumnIndex("TYPE"));
							if (requestType >= 0 && (requestType & 0x10000) > 0) {
								requestType = requestType & 0xFFFF;
							}
							if (requestType != 5
									&& requestType != 7
									&& requestType != 10) {
								Logger.debug(TAG, "CMService No Internet Connection Request Type : " + requestType);
								break;
							}
							cursor.moveToNext();
						}
					}
				}
	       
				// When no row matched, the cursor is past the end and nothing starts this poll.
				if (!cursor.isAfterLast()) {
					currentTransferId = cursor.getLong(cursor.getColumnIndex("REF_ID"));
					currentRequestId = cursor.getLong(cursor.getColumnIndex("_ID"));
					clientId = cursor.getLong(cursor.getColumnIndex("CLIENT_ID"));
					Logger.logDaily(TAG, "CMService cursor.isAfterLast : " + currentRequestId, true);
                    Logger.logDaily(TAG, "CurrentRequestType & Mask:" + (requestType & 0xFFFF), true);

					// Negative types are internal: -2 sends a transfer packet, -3 an ACK for an
					// incoming transfer, -4 an admin command reply.
					switch (requestType > -1 ? requestType & 0xFFFF : requestType) {
					case 1:
						Logger.debug(TAG, "case CMConstants.CM_REQUEST_TYPE_REGISTER");
						if (sendRegistration(currentTransferId) == false) {
							clearCurrentRequest();
						}
						break;
					case -2:
						if (sendTransferPacket(currentTransferId) == false) {
							clearCurrentRequest();
						}
						break;
					case -3:
						// The ACK names the transfer by the low 16 bits of REF_ID; without a
						// beacon id nothing is sent and the slot is freed.
						if (beaconThoriumId != -1) {
							IdStatusPacket ack = new IdStatusPacket(beaconThoriumId, (short) currentTransferId);
							TextMessage textMessage = new TextMessage(getBeaconType(), networkType);
							textMessage.setTextBytes(ack.toByteArray());
							try {
								Logger.debug(TAG, "Sending ACK for transfer " + currentTransferId);
								thoriumService.sendMessage(textMessage);
							} catch (ThoriumException e) {
								Logger.errorWithStackTrace(TAG, "Exception sending ACK: ", e);
							}
							break;
						}
						clearCurrentRequest();
						break;
					case -4:
						{
							// Reference id packs result, command, sequence number and request id
							byte result = (byte) (currentTransferId / 268435456L);
							long commandPart = currentTransferId % 268435456L;
							byte command = (byte) (commandPart / 16777216L);
							long sequencePart = commandPart % 16777216L;
							short sequence = (short) (byte) (sequencePart / 65536L);
							short requestRefId = (short) (sequencePart % 65536L);
							Logger.debug(TAG, "Sending MM response: " + result + " command: " + command + " for request: "
									+ requestRefId + " mCurrentRequestReferenceID: " + currentTransferId + " sequence: " + sequence);
							// MESSAGE holds what the listener stored: the file name on success,
							// the error text otherwise.
							String value = cursor.getString(cursor.getColumnIndex("MESSAGE"));
							boolean responseSent = false;
							if (result == 1) {
								Logger.error(TAG, "MM Failure: " + value);
								AdminFreeFormPacket freeForm = new AdminFreeFormPacket(beaconThoriumId, requestRefId, (short) 0, (short) 1, value);
								TextMessage textMessage = new TextMessage(getBeaconType(), networkType);
								textMessage.setTextBytes(freeForm.toByteArray());
								try {
									thoriumService.switchToIridium();
									thoriumService.sendMessage(textMessage);
									responseSent = true;
								} catch (ThoriumException e) {
									Logger.errorWithStackTrace(TAG, "Error sending MM response: ", e);
								}
							} else {
								switch (command) {
								case 0:
									{
										Logger.debug(TAG, "CM_ADMIN_COMMAND_RUN_COMMAND");
										Logger.debug(TAG, "value is " + value);
										Logger.debug(TAG, "mThoriumID is " + beaconThoriumId + " requestId " + requestRefId + " sequence " + sequence);
										String report = value + "\n ";
										Logger.debug(TAG, "Sending tcp/ip config report: " + value);
										// Command 0 sends the stored value as one part with a
										// trailing newline.
										AdminFreeFormPacket freeForm = new AdminFreeFormPacket(beaconThoriumId, requestRefId, sequence, (short) 1, "" + report);
										TextMessage textMessage = new TextMessage(getBeaconType(), networkType);
										textMessage.setTextBytes(freeForm.toByteArray());
										try {
											thoriumService.switchToIridium();
											thoriumService.sendMessage(textMessage);
											responseSent = true;
										} catch (ThoriumException e) {
											Logger.errorWithStackTrace(TAG, "Error sending MM response in Config Admin Command: ", e);
										}
										break;
									}
								case 1:
									{
										// Only absolute paths are read
										if (value != null && !value.isEmpty() && value.charAt(0) == File.separatorChar) {
											File file = new File(value);
											if (file.exists()) {
												StringBuilder sb = new StringBuilder();
												try {
													BufferedReader br = new BufferedReader(new FileReader(file));
													for (String line = br.readLine(); line != null; line = br.readLine()) {
														sb.append(line);
														sb.append("\n");
													}
													br.close();
												} catch (IOException e) {
													Logger.errorWithStackTrace(TAG, "Error reaing MM file: ", e);
												}
												Logger.debug(TAG, "Sending diagnostic report: " + value);
												// Trimmed to 1500 chars, the text size of one part.
												if (sb.length() > 1500) {
													sb.delete(1500, sb.length());
												}
												AdminFreeFormPacket freeForm = new AdminFreeFormPacket(beaconThoriumId, requestRefId, sequence, (short) 1, sb.toString());
												TextMessage textMessage = new TextMessage(getBeaconType(), networkType);
												textMessage.setTextBytes(freeForm.toByteArray());
												try {
													thoriumService.switchToIridium();
													thoriumService.sendMessage(textMessage);
													responseSent = true;
												} catch (ThoriumException e) {
													Logger.errorWithStackTrace(TAG, "Error sending MM response: ", e);
												}
												// This break leaves the switch, so the completion
												// lines below run only when the path is not absolute
												// or the file is missing, completing the request
												// without a reply.
												break;
											}
										}
										ContentGateway.completeRequest(this, currentRequestId);
										clearCurrentRequest();
										break;
									}
								// Like command 1, but any path is read and the text is not
								// trimmed.
								case 2:
									{
										File file = new File(value);
										if (file.exists()) {
											StringBuilder sb = new StringBuilder();
											try {
												BufferedReader br = new BufferedReader(new FileReader(file));
												for (String line = br.readLine(); line != null; line = br.readLine()) {
													sb.append(line);
													sb.append("\n");
												}
												br.close();
											} catch (IOException e) {
												Logger.errorWithStackTrace(TAG, "Error reaing MM file: ", e);
											}
											AdminFreeFormPacket freeForm = new AdminFreeFormPacket(beaconThoriumId, requestRefId, sequence, (short) 1, sb.toString());
											TextMessage textMessage = new TextMessage(getBeaconType(), networkType);
											textMessage.setTextBytes(freeForm.toByteArray());
											try {
												thoriumService.switchToIridium();
												thoriumService.sendMessage(textMessage);
												responseSent = true;
											} catch (ThoriumException e) {
												Logger.errorWithStackTrace(TAG, "Error sending MM response: ", e);
											}
										}
										break;
									}
								// Commands 3 to 8 send the stored value unchanged, as do 10 and 11
								// below.
								case 3:
								case 4:
								case 5:
								case 6:
								case 7:
								case 8:
									{
										Logger.debug(TAG, "CM_ADMIN_COMMAND VALUE IS  " + value);
										AdminFreeFormPacket freeForm = new AdminFreeFormPacket(beaconThoriumId, requestRefId, sequence, (short) 1, value);
										TextMessage textMessage = new TextMessage(getBeaconType(), networkType);
										textMessage.setTextBytes(freeForm.toByteArray());
										try {
											thoriumService.switchToIridium();
											thoriumService.sendMessage(textMessage);
											responseSent = true;
										} catch (ThoriumException e) {
											Logger.errorWithStackTrace(TAG, "Error sending MM response: ", e);
										}
										break;
									}
								case 10:
									{
										Logger.debug(TAG, "CM_ADMIN_COMMAND VALUE IS  " + value);
										AdminFreeFormPacket freeForm = new AdminFreeFormPacket(beaconThoriumId, requestRefId, sequence, (short) 1, value);
										TextMessage textMessage = new TextMessage(getBeaconType(), networkType);
										textMessage.setTextBytes(freeForm.toByteArray());
										try {
											thoriumService.switchToIridium();
											thoriumService.sendMessage(textMessage);
											responseSent = true;
										} catch (ThoriumException e) {
											Logger.errorWithStackTrace(TAG, "Error sending MM response: ", e);
										}
										break;
									}
								case 11:
									{
										Logger.debug(TAG, "CM_ADMIN_COMMAND VALUE IS  " + value);
										AdminFreeFormPacket freeForm = new AdminFreeFormPacket(beaconThoriumId, requestRefId, sequence, (short) 1, value);
										TextMessage textMessage = new TextMessage(getBeaconType(), networkType);
										textMessage.setTextBytes(freeForm.toByteArray());
										try {
											thoriumService.switchToIridium();
											thoriumService.sendMessage(textMessage);
											responseSent = true;
										} catch (ThoriumException e) {
											Logger.errorWithStackTrace(TAG, "Error sending MM response: ", e);
										}
										break;
									}
								default:
									break;
								}
							}
							// Nothing was handed to the beacon, so the slot is freed; the row
							// stays pending and is tried again on a later poll.
							if (!responseSent) {
								clearCurrentRequest();
							}
						}
						break;
					case 6:
					case 7:
					case 8:
					case 9:
				        Logger.logDaily(TAG, "Form code here", true);
						// A failed attempt also drops the cached form processor so the next
						// attempt parses the template again.
						if(sendFormToThorium(currentTransferId) == false){ 
							clearCurrentRequest();
							currentForm = null;
						}
						break;
					case 2:
						Logger.debug(TAG, "sendWeatherRequestToThorium");
						// Satellite weather waits for SENT_OK like other beacon sends.
						if(sendWeatherRequestToThorium(currentTransferId) == false){
								clearCurrentRequest();
							}						
						break;
					case 10:
						// Internet weather finishes within this poll: the request is completed or
						// failed, the weather row deleted and the alert client told status 1 or 2.
						// If the network dropped since selection nothing happens and the row stays
						// pending.
						if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
							int status = 1;
							Logger.debug(TAG, "sendWeatherRequestoInternet");
							if(sendWeatherRequestToInternet(currentTransferId) == true){
								ContentGateway.completeRequest(this, currentRequestId);
							}else{
								ContentGateway.failRequest(this, currentRequestId, "Unable to send request to internet.");
								status = 2;
							}
							ContentGateway.deleteWeatherRequest(this, currentTransferId);
							if (alertMessenger != null) {								
								
								Bundle response = new Bundle();		
								response.putInt("key_request_status", status);
								response.putLong("key_cm_id", currentRequestId);
								response.putLong("key_client_id", clientId);
								Message msg = Message.obtain(null, 2);
								msg.setData(response);
								
								try {									
									alertMessenger.send(msg);
									cursor.close();
								} catch (RemoteException e) {									
									Logger.errorWithStackTrace(TAG, "Error sending response to weather request: ", e);
								}
							}
						}
						clearCurrentRequest();
						break;
					case 13:
					case 15:
							{
					    		// Part seqNum of the stored text, 1500 chars per part: part 2 of a
					    		// 3200-char text covers chars 3000 to 3199.
					    		short seqNum = (short) ((currentTransferId & ~0xFFFFFFL) / 16777216L);
					    		short numSeq =  (short) ((currentTransferId & 0xFF0000L) / 65536L);
					    		short requestID = (short) (currentTransferId & 0xFFFFL);

					    		Log.d(TAG, "Sending diagnostic part " + seqNum + " by TST");
					    		String config = ContentGateway.getRequestMessage(this, currentRequestId);
					    		int startPos = (seqNum * 1500);
					    		int endPos = Math.min(startPos + 1500, config.length());

					    		AdminFreeFormPacket freeForm = new AdminFreeFormPacket(beaconThoriumId, requestID, seqNum, numSeq, config.substring(startPos, endPos));
                                TextMessage textMessage = new TextMessage(getBeaconType(), networkType);
					    		textMessage.setTextBytes(freeForm.toByteArray());
                                try {
                                    thoriumService.switchToIridium();
                                    thoriumService.sendMessage(textMessage);
                                } catch (ThoriumException e) {
                                    Logger.errorWithStackTrace(TAG, "Error sending Admin Command response:", e);
                                }
							}
							break; 
					case 3:
						// sendFileToThorium moves the request to awaiting reply when it queues the
						// transfer.
						if (sendFileToThorium(currentRequestId, currentTransferId) == false)
						{
								clearCurrentRequest();
	
						}
						break;
					case 5:
						// The internet upload finishes here; the request row is deleted only on
						// success, otherwise it stays pending.
						if (sendFileToInternet(currentRequestId, currentTransferId)) {
							if (backupMessenger != null) {
								Message message = Message.obtain(null, 2);
								Bundle data = new Bundle();
								data.putInt("key_request_status", 1);
								data.putLong("key_cm_id", currentRequestId);
								data.putLong("key_client_id", clientId);
								message.setData(data);
								try {
									backupMessenger.send(message);
								} catch (RemoteException e) {
									Logger.errorWithStackTrace(TAG, "Error reporting file transfer completion to MM: ", e);
								}
							}
							// mark it done
							ContentGateway.processAndDeleteRequest(this, currentRequestId);
						}
						clearCurrentRequest();
						break;
					case 11:
					case 12:
						{
					    	short seqNum = (short) ((currentTransferId & ~0xFFFFFFL) / 16777216L);
					    	short numSeq =  (short) ((currentTransferId & 0xFF0000L) / 65536L);
					        short requestID = (short) (currentTransferId & 0xFFFFL);

					    	StringBuilder sb = new StringBuilder();
							
							// Type 11 sends tcpipconfig.properties and type 12
							// formconfig.properties from the forms folder; read errors become the
							// text that is sent.
							File file = new File(Collect.FORMS_PATH, requestType == 11 ? "tcpipconfig.properties" : "formconfig.properties");
							try {
								BufferedReader br = new BufferedReader(new FileReader(file));
								String line;
								do {
									line = br.readLine();
									if(line != null) {
										sb.append(line);
										sb.append("\n");
									}
								} while(line != null);
		    			
								br.close();
		    		
							} catch (FileNotFoundException e) {
								sb.append(requestType == 11 ? "tcpipconfig.properties" : "formconfig.properties");     	
								sb.append(" does not exist!");
								
							} catch (IOException e) {
								sb.append(requestType == 11 ? "tcpipconfig.properties" : "formconfig.properties");     	
								sb.append(": Error reading file.\n");
								sb.append(e);
							}
							
							// numSeq 0 means the text was never split; with a network it goes out
							// over HTTP in one piece and the row is deleted.
							if (NetworkUtils.isNetworkAvailable(this) && numSeq == 0) {
								Log.d(TAG, "Sending config file by TCP");
							
								runAdminCommand(getApplicationContext(), requestID, 8, "tcpipconfig.properties", sb.toString());
								ContentGateway.deleteRequest(this, currentRequestId);
								clearCurrentRequest();
								break;
						    }
							// Without a network, or once parts were counted, parts go over the
							// beacon one per confirmed send.
							if (thoriumService.isConnected()) {
								Log.d(TAG, "Sending config file by TST");
						        if (numSeq == 0) {
						            // First satellite pass: part count = length/1500 + 1, written
						            // into the ref id so later passes know it; 3200 chars gives 3
						            // parts.
						            numSeq = (short) (byte) ((sb.length() / 1500) + 1);
						            currentTransferId = seqNum * 4294967296L + 65536 * numSeq + requestID;
						            ContentGateway.setRequestRefId(this, currentRequestId, currentTransferId);
						        }
						        int startPos = (seqNum * 1500);
						        int endPos = Math.min(startPos + 1500, sb.length());
						        
								AdminFreeFormPacket freeForm = new AdminFreeFormPacket(beaconThoriumId, requestID, seqNum, numSeq, sb.substring(startPos, endPos));
                                TextMessage textMessage = new TextMessage(getBeaconType(), networkType);
								textMessage.setTextBytes(freeForm.toByteArray());
                                try {
                                    thoriumService.switchToIridium();
                                    thoriumService.sendMessage(textMessage);
                                } catch (ThoriumException e) {
                                    Logger.errorWithStackTrace(TAG, "Error sending Admin Command response: ", e);
								}
						    }
						}
						
						break;
					case 14:
						Logger.debug(TAG, "Zone List code here");
						if(sendZoneList(currentTransferId) == false){
							Logger.debug(TAG, "Zone List processAndSendZoneList" );
							clearCurrentRequest();
							}						
						break;
					case 0:
						// Email needs a beacon position with a time; without one it returns false
						// and is tried again next poll.
						if (sendEmail(currentTransferId) == false) {
							clearCurrentRequest();
						}
						break;
					case 4:
						{
							// Test pattern of 2020 bytes: each pair holds its own even offset,
							// high byte first, so offset 258 becomes the bytes 1 and 2.
							byte[] message = new byte[2020];
							for (int i = 0; i < message.length; i += 2) {
								message[i] = (byte) (i / 256);
								message[i+1] = (byte) (i % 256);
							}
							// send it
							RawMessage rawMessage = new RawMessage(message, true);
                            TextMessage textMessage = new TextMessage(getBeaconType(), networkType);
							textMessage.setTextBytes(rawMessage.toByteArray());
							try {
                                thoriumService.switchToIridium();
								// A false result frees the slot; true leaves it for SENT_OK to
								// finish.
								if (thoriumService.sendMessage(textMessage)) {
									Logger.debug(TAG, "Sent test message: " + message.length);
							    } else {
							    	Logger.error(TAG, "Error sending test message");
							    	clearCurrentRequest();
							    }
							} catch (ThoriumException e) {
								Logger.errorWithStackTrace(TAG, "Error sending test message (" + message.length + "): ", e);
								clearCurrentRequest();
							}
						}
						break;
					default:
						break;
					}
				
				} else {
					Log.d(TAG, "No request to process");
				} 
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
 
    /**
     * Quitting the Looper ends run(); stopSelf then lets the system destroy the service, which
     * runs onDestroy.
     */
    private void shutdown() {
        if (thoriumService.isConnected()) {
            thoriumService.disconnect();
        }
        handler.getLooper().quit();
        stopSelf();
    }

    
    /** 
     * Obtain the thorium operating status
     * 
     * @param messenger
     *            - Messenger of the callback
     */
    private void sendOperatingStatus(Messenger messenger) {
        // Replies what 3 with arg2 the beacon id and arg1 0 when the link is usable, 1 otherwise.
        // Legacy devices judge by the modem's network flag; others by the Bluetooth link, adding
        // the device as obj. A modem error leaves arg1 at 1.
        IrdSvcOperatingStatus operatingStatus = null;
        if (messenger != null) {
            Message response = Message.obtain(null, 3, 1, beaconThoriumId);

            try {
                if (DeviceInfoUtil.isIxDevice()) {
                    if (thoriumService.isConnected()) {
                        operatingStatus = thoriumService.getOperatingStatus();
                    }
                    if (operatingStatus != null) {
                        Logger.debug(TAG, "Iridium network available " + operatingStatus.isIrdNw());
                        if (operatingStatus.isIrdNw()) {
                            response.arg1 = 0;
                        }
                    }
                } else {
                    if (thoriumService.isConnected()) {
                        Logger.debug(TAG, "operating status " + thoriumService.isConnected());
                        response.arg1 = 0;
                        response.obj = thoriumService.getBluetoothDevice();
                    }

                }
            } catch (ThoriumException e) {
                Logger.errorWithStackTrace(TAG, "Error getting operating status", e);
            }
            try {
                messenger.send(response);
            } catch (RemoteException e) {
                // ignored
            }
        }
    }

    
   
    /**
     * Send the Marlin weather report status.
     * 
     * @param replyTo
     */
    private void sendMarlinWeatherStatus(Messenger replyTo) {

        // Reports the stored flag as what 8; it is 0 until handleFreeFormMessage records 1 for a
        // Marlin weather packet.
        SharedPreferences sp = this.getSharedPreferences(
                "shared_preferences", AppConstants.SDK_FLAGS);
        int marlinWeatherStatus = sp.getInt(
                "SHARED_PREF_KEY_MARLIN_WEATHER", 0);
        Logger.debug(TAG, "getMarlinWeatherReportStatus "
                + marlinWeatherStatus);

        if (replyTo != null) {
            Message response = Message.obtain(null, 8);
            Bundle data = new Bundle();
            data.putInt("key_marlin_weather_received",
                    marlinWeatherStatus);
            response.setData(data);
            try {
                Logger.debug(TAG, "Sending: " + response.what + ", "
                        + response.arg1 + ", " + response.arg2);
                replyTo.send(response);
            } catch (RemoteException e) {
                // ignored
            }
        }

    }

    /**
     * Send status of mailbox check.
     * 
     * @param replyTo
     */
    private void sendMailboxCheckStatus(Messenger replyTo) {
        // Legacy devices only, while connected: replies what 11 with the modem's return code
        // parcel; otherwise no reply is sent.
        try {
            if (DeviceInfoUtil.isIxDevice()) {
                if (thoriumService.isConnected()) {
                    IrdSvcReturnCode status = thoriumService.getReturnCode();

                    Bundle data = new Bundle();
                    data.putParcelable("key_mailbox_check_status", status);

                    // Create and send the message with a bundled object
                    Message msg = new Message();
                    msg.what = 11;
                    msg.setData(data);

                    // Send the data to the registered Messenger
                    replyTo.send(msg);
                }
            }
        } catch (ThoriumException e) {
            Logger.errorWithStackTrace(TAG, e.getMessage(), e);
        } catch (RemoteException e) {
            Logger.errorWithStackTrace(TAG, e.getMessage(), e);
        }

    }

    /**
     * Legacy devices only, while connected: asks the modem to turn periodic reports on or off at
     * the given interval and replies what 12 with its return code.
     */
    private void sendSetupRepeatedPdrStatus(boolean enable, int interval,
            Messenger replyTo) {
        try {
            if (DeviceInfoUtil.isIxDevice()) {
                if (thoriumService.isConnected()) {
                    IrdSvcReturnCode status = thoriumService.getStatusCode(
                            enable, interval);

                    Bundle data = new Bundle();
                    data.putParcelable("key_setup_repeated_pdr_status",
                            status);

                    // Create and send the message with a bundled object
                    Message msg = new Message();
                    msg.what = 12;
                    msg.setData(data);

                    // Send the data to the registered Messenger
                    replyTo.send(msg);
                }
            }
        } catch (ThoriumException e) {
            Logger.errorWithStackTrace(TAG, e.getMessage(), e);
        } catch (RemoteException e) {
            Logger.errorWithStackTrace(TAG, e.getMessage(), e);
        }

    }

    /**
     * Handle a client request for location.
     * @param replyTo
     */
    private void handleLocationRequest(Messenger replyTo) {
        // Asks the beacon for a new position and replies at once with the cached one. Legacy
        // devices also queue the client, which later gets the fresh position through
        // CM_INTERNAL_LOCATION_AVAILABLE. While lastFixTime is null the reply says no location is
        // available.
        Logger.info(TAG, "getTSTLocation");
        if (replyTo != null) {
            Vms location = null;
            if (thoriumService.isConnected()) {
                try {
                    updateBeaconType();
                    location = thoriumService.getVms(getBeaconType(), true);
                    if (DeviceInfoUtil.isIxDevice()) {
                        pendingLocationClients.add(replyTo);
                    }
                    currentVms = location;
                    
                    if (location != null) {
                        if (location.getReceivedTime() != null) {
                            lastFixTime = location.getReceivedTime();
                        }
                    }
                   
                } catch (ThoriumException e) {
                    Logger.debug(TAG, "Exception getting location from Thorium: " + e);
                }
            }
            sendLocationReply(replyTo, (lastFixTime == null ? null : currentVms));

        } else {
            Logger.debug(TAG, "No replyTo for location request");
        }

    }

    /**
     * Asks the beacon for a fresh fix; it comes back as CM_INTERNAL_LOCATION_AVAILABLE for the
     * clients waiting in pendingLocationClients.
     */
    private void fetchLocation() {
        try {
            thoriumService.getReport(true, getBeaconType());
        } catch (ThoriumException e) {
            Logger.errorWithStackTrace(TAG, "Error getting location", e);
        }
    }


    /**
     * Replies what 4. The Vms fields carry the position: source address is latitude, payload
     * longitude, size heading, priority speed and status HDOP. A position lacking coordinates or
     * time is reported unavailable but still sets the signal level.
     */
    private void sendLocationReply(Messenger replyTo, Vms location) {
        try {
            Message msg = Message.obtain(null, 4);

            Bundle data = new Bundle();
            msg.setData(data);
            if (location != null) {
                Logger.debug(TAG, "Location HDOP: " + location.getStatus());

                if (!TextUtils.isEmpty(location.getSourceAddress()) && !TextUtils.isEmpty(location.getPayload())
                        && location.getReceivedTime() != null) {
                    data.putBoolean("key_loc_avail", true);
                    data.putString("key_loc_lat", location.getSourceAddress());
                    data.putString("key_loc_lon", location.getPayload());
                    data.putLong("key_loc_date", location.getReceivedTime().getTime());
                    data.putBoolean("key_loc_system_date_check", isSystemDateCorrect(location.getReceivedTime()));
                    data.putInt("key_loc_heading", location.getSize());
                    data.putFloat("key_loc_speed", location.getPriority());
                } else {
                    data.putBoolean("key_loc_avail", false);
                }
                if (DeviceInfoUtil.isIxDevice()) {
                    try {
                        pendingState = thoriumService.getOperatingStatus().getIrdRssi();
                    } catch (ThoriumException e) {
                        Logger.error(TAG, "Error getting operating status");
                    }
                } else {
                    // map the HDOP to a signal level from 5 (best) to 0
                    if (location.getStatus() == 0) {
                        // Example: HDOP 7 fails the first three ranges and matches (5, 10], giving
                        // 2; a negative value matches no branch and keeps the previous level.
                        pendingState = 5;
                    } else if ((location.getStatus() > 0) && (location.getStatus() <= 2)) {
                        pendingState = 4;
                    } else if ((location.getStatus() > 2) && (location.getStatus() <= 5)) {
                        pendingState = 3;
                    } else if ((location.getStatus() > 0) && (location.getStatus() <= 10)) {
                        pendingState = 2;
                    } else if ((location.getStatus() > 0) && (location.getStatus() <= 20)) {
                        pendingState = 1;
                    } else if (location.getStatus() > 20) {
                        pendingState = 0;
                    }
                }
                data.putInt("key_thorium_rssi", pendingState);
            } else {
                data.putBoolean("key_loc_avail", false);
            }
            replyTo.send(msg);
        } catch (RemoteException e) {
            Logger.debug(TAG, "Exception replying to remote: " + e);
        }
    }

    /**
     * withZoneRetainFields keeps the position's wall-clock fields and relabels them UTC, then
     * compares with the current UTC time. Example: a position showing 12:00 and a UTC clock at
     * 12:25 differ by 25 minutes, which passes; 31 minutes would not.
     */
    private boolean isSystemDateCorrect(Date serverDate) {
        DateTime serverDateTime = new DateTime(serverDate).withZoneRetainFields(DateTimeZone.UTC);
        DateTime sysDateTime = new DateTime().withZone(DateTimeZone.UTC);     
        int minBetween =  Math.abs(Minutes.minutesBetween(serverDateTime, sysDateTime).getMinutes());
        
        // allow a maximum of 30 mins between the server date and system date
        boolean correct = minBetween <= 30;
        Logger.debug(TAG, "System date correct: " + correct);
        return correct;
    }

    
    /**
     * Handle sending a registration provided in the message argument.
     * @param msg
     */
    private void handleSendRegistration(Message msg) {
        // Stores the registration under the beacon id and queues request type 1, then replies
        // status 0 with the new cm id. A beacon id below 2 is replaced by the cached registration
        // id string, parsed as an int.
        Logger.debug(TAG, "Send Registration");
        if (msg.getData() != null) {
            try {
                beaconThoriumId = thoriumService.getThoriumId();
                if (beaconThoriumId < 2) {
                    SharedPreferences sp = getApplicationContext().getSharedPreferences("shared_preferences",
                            AppConstants.SDK_FLAGS);
                    Logger.error(TAG, "TID unavailable from beacon, get TID from cache");
                    beaconThoriumId = Integer.parseInt(sp.getString("SHARED_PREF_KEY_REGISTRATION_THORIUMID",
                            "-1"));
                }
            } catch (ThoriumException e) {
                Logger.errorWithStackTrace(TAG, "Thorium Id is not available", e);
            }
            long cmRegistrationId = ContentGateway.insertRegistration(this, beaconThoriumId, DeviceInfoUtil
                    .getDeviceSerial(), getString(com.belvaren.demo.R.string.app_name), msg.getData());
            if (cmRegistrationId != -1) {
                long cmId = ContentGateway.insertRequest(this, msg.getData().getLong("key_client_id"),
                        1, cmRegistrationId);
                if (cmId != -1) {
                    if (msg.replyTo != null) {
                        Bundle data = new Bundle();
                        data.putInt("key_request_status", 0);
                        data.putLong("key_cm_id", cmId);
                        data.putLong("key_client_id", msg.getData().getLong("key_client_id"));
                        Message response = Message.obtain(null, 2);
                        response.setData(data);
                        try {
                            msg.replyTo.send(response);
                        } catch (RemoteException e) {
                            Logger.errorWithStackTrace(TAG, "Error sending response to send registration: ", e);
                        }
                    } else {
                        Logger.debug(TAG, "Null replyTo in send registration request.");
                    }
                } else {
                    Logger.error(TAG, "Error adding send registration request to the database.");
                }
            } else {
                Logger.error(TAG, "There was a problem adding the registration to the database.");
            }
        } else {
            Logger.error(TAG, "There is no data in the request message for sending registration.");
        }
    }


    /**
     * Handle sending an email provided in the message argument.
     * @param msg
     */
    private void handleSendEmail(Message msg) {
        // Requires key_email_to in the bundle; stores the email, queues request type 0 and replies
        // status 0 with the cm id. Nothing is replied when either insert fails.
        if (msg.getData() != null && msg.getData().containsKey("key_email_to")) {
            long emailId = ContentGateway.insertEmail(this, msg.getData());
            if (emailId != -1) {
                long cmId = ContentGateway.insertRequest(this, msg.getData().getLong("key_client_id"),
                        0, emailId);
                if (cmId != -1) {
                    if (msg.replyTo != null) {
                        Bundle data = new Bundle();
                        data.putInt("key_request_status", 0);
                        data.putLong("key_cm_id", cmId);
                        data.putLong("key_client_id", msg.getData().getLong("key_client_id"));
                        Message response = Message.obtain(null, 2);
                        response.setData(data);
                        try {
                            msg.replyTo.send(response);
                        } catch (RemoteException e) {
                            Logger.error(TAG, "Error sending response to send email: " + e);
                        }
                    } else {
                        Logger.debug(TAG, "Null replyTo in send email request.");
                    }
                } else {
                    Logger.error(TAG, "Error adding send email request to the database.");
                }
            } else {
                Logger.error(TAG, "There was a problem adding the email to the database.");
            }
        } else {
            Logger.error(TAG, "There is no data in the request message for sending email.");
        }
    }

    /**
     * Handle sending a form provided in the message argument.
     * @param msg
     */
    private void handleSendForm(Message msg) {
        // Stores the form and queues it as type 6 to 9 for strategy 1 to 4: satellite, internet,
        // satellite then internet, internet then satellite (see dispatchForm). Any other strategy
        // queues no request, leaves requestId at 0 and still replies with cm id 0.
        Logger.debug(TAG, "sendForm");
        if (msg.getData() != null) {
            long messageId = ContentGateway.insertForm(this, msg.getData());
            if (messageId != -1) {
                int strategy = msg.getData().getInt("key_strategy");
                clsaVersion = msg.getData().getDouble("key_clsaversion");
                Logger.debug(TAG, "clsa version" + clsaVersion);
                thoriumId = msg.getData().getString("key_thoriumid");
                email = msg.getData().getString("key_email");
                long requestId = 0;
                Logger.debug(TAG, "sendForm Before Strategy");
                if (strategy == 1) {
                    Logger.debug(TAG, "strategy 1 CM_REQUEST_TYPE_FORM");
                    requestId = ContentGateway.insertRequest(this, msg.getData().getLong("key_client_id"),
                            6, messageId);
                } else if (strategy == 2) {
                    Logger.debug(TAG, "strategy 2 CM_REQUEST_TYPE_FORM_INTERNET");
                    requestId = ContentGateway.insertRequest(this, msg.getData().getLong("key_client_id"),
                            7, messageId);
                } else if (strategy == 3) {
                    Logger.debug(TAG, "strategy 3");
                    requestId = ContentGateway.insertRequest(this, msg.getData().getLong("key_client_id"),
                            8, messageId);
                } else if (strategy == 4) {
                    Logger.debug(TAG, "strategy 4");
                    requestId = ContentGateway.insertRequest(this, msg.getData().getLong("key_client_id"),
                            9, messageId);
                }
                Logger.logDaily(TAG, "sendForm After Strategy :: " + strategy + ":: " + requestId, true);
                if (requestId != -1) {
                    if (msg.replyTo != null) {
                        Bundle data = new Bundle();
                        data.putInt("key_request_status", 0);
                        data.putLong("key_cm_id", requestId);
                        data.putLong("key_client_id", msg.getData().getLong("key_client_id"));
                        Message response = Message.obtain(null, 2);
                        response.setData(data);
                        try {
                            msg.replyTo.send(response);
                        } catch (RemoteException e) {
                            Logger.errorWithStackTrace(TAG, "Error sending response to send form: ", e);
                        }
                    } else {
                        Logger.debug(TAG, "Null replyTo in send form request.");
                    }
                } else {
                    Logger.error(TAG, "Error adding send form request to the database.");
                }
            } else {
                Logger.error(TAG, "There was a problem adding the form to the database.");
            }
        } else {
            Logger.error(TAG, "There is no data in the request message for sending forml.");
        }
    }

    /**
     * Handle sending a Zone List provided in the message argument.
     * @param msg
     */
    private void handleSendZoneList(Message msg) {

        // Stores the zone list and queues request type 14; unlike the other handlers no reply is
        // sent.
        Logger.debug(TAG, "sendZoneList");
        if (msg.getData() != null) {
            long zoneId = ContentGateway.insertZoneList(this, msg.getData());
            Logger.debug(TAG, "sendZoneList zoneID: " + zoneId);
            if (zoneId != -1) {

                thoriumId = msg.getData().getString("key_thoriumid");
                email = msg.getData().getString("key_email");
                Logger.debug(TAG, "Thorium Id: " + thoriumId + " Email: " + email);
                ContentGateway.insertRequest(this, msg.getData().getLong("key_client_id"),
                        14, zoneId);
                Logger.debug(TAG, "sendZone List After writing Request to DB");
            } else {
                Logger.error(TAG, "There was a problem adding the Zone List to the database.");
            }
        } else {
            Logger.error(TAG, "There is no data in the request message for sending Zone List.");
        }
    }

    /**
     * Put a weather request into the database.
     * @param msg
     */
    private void handleWeatherRequest(Message msg) {
        // Stores the weather request and queues type 2 (satellite) for strategy 0 or type 10
        // (internet) otherwise; apid, email and thoriumId kept in fields are reused by
        // sendWeatherRequestToInternet.
        if (msg.getData() != null) {
            long weatherMessageId = msg.getData().getLong("key_weather_id");
            double latitude = msg.getData().getDouble("key_weather_lat");
            double longitude = msg.getData().getDouble("key_weather_lon");
            strategy = msg.getData().getInt("key_strategy");
            thoriumId = msg.getData().getString("key_thoriumid");
            email = msg.getData().getString("key_email");
            apid = msg.getData().getString("key_apid");
            Logger.debug(TAG, "Apid : " + apid);
            Logger.debug(TAG, "Strategy : " + strategy);
            Logger.debug(TAG, "Storing weather request: " + weatherMessageId + " " + latitude + " " + longitude);
            long messageId = ContentGateway.insertWeatherRequest(this, msg.getData());
            if (messageId != -1) {
                long weatherRequestId = 0;
                if (strategy == 0) {

                    weatherRequestId = ContentGateway.insertRequest(this, msg.getData().getLong("key_client_id"),
                            2, messageId);
                    Logger.debug(TAG, "request Id " + weatherRequestId);
                } else {
                    weatherRequestId = ContentGateway.insertRequest(this, msg.getData().getLong("key_client_id"),
                            10, messageId);
                    Logger.debug(TAG, "request Id Internet " + weatherRequestId);
                }

                if (weatherRequestId != -1) {
                    if (msg.replyTo != null) {
                        Bundle data = new Bundle();
                        data.putInt("key_request_status", 0);
                        data.putLong("key_cm_id", weatherRequestId);
                        data.putLong("key_client_id", msg.getData().getLong("key_client_id"));
                        Message response = Message.obtain(null, 2);
                        response.setData(data);
                        try {
                            msg.replyTo.send(response);
                        } catch (RemoteException e) {
                            Logger.errorWithStackTrace(TAG, "Error sending response to weather request: ", e);
                        }
                    } else {
                        Logger.debug(TAG, "Null replyTo in weather request.");
                    }
                } else {
                    Logger.error(TAG, "Error adding weather request to the database.");
                }
            } else {
                Logger.error(TAG, "There was a problem adding the weather request to the database.");
            }
        } else {
            Logger.error(TAG, "There is no data in the request message for sending file.");
        }
    }

    /**
     * Handle a received command response message.
     * @param msg
     */
    private void handleCommandResponse(Message msg) {
        // Queues a type 4 request, which sends the fixed test pattern in processOutgoingMessages;
        // the response text itself is only logged.
        if (msg.getData() != null) {
            String commandResponse = msg.getData().getString("key_cmd_resp");
            Logger.debug(TAG, "Storing command response: " + commandResponse);
            ContentGateway.insertRequest(this, -1, 4, -1);

        } else {
            Logger.error(TAG, "There is no data in the request message for sending file.");
        }
    }

    /**
     * Put a send file request message into the database.
     * @param msg
     */
    private void handleSendFile(Message msg) {
        // key_file_internet chooses type 5 (HTTP upload) over type 3 (packet transfer over the
        // beacon).
        Logger.debug(TAG, "sendFile Method");
        if (msg.getData() != null) {
            long messageId = ContentGateway.insertFile(this, msg.getData());
            if (messageId != -1) {
                long requestId = 0;
                if (msg.getData().getBoolean("key_file_internet")) {
                    requestId = ContentGateway.insertRequest(this, msg.getData().getLong("key_client_id"),
                            5, messageId);
                } else {
                    requestId = ContentGateway.insertRequest(this, msg.getData().getLong("key_client_id"),
                            3, messageId);
                }
                Logger.debug(TAG, "Adding new send file request: " + requestId);
                if (requestId != -1) {
                    if (msg.replyTo != null) {
                        Bundle data = new Bundle();
                        data.putInt("key_request_status", 0);
                        data.putLong("key_cm_id", requestId);
                        data.putLong("key_client_id", msg.getData().getLong("key_client_id"));
                        Message response = Message.obtain(null, 2);
                        response.setData(data);
                        try {
                            msg.replyTo.send(response);
                        } catch (RemoteException e) {
                            Logger.errorWithStackTrace(TAG, "Error sending response to send file: ", e);
                        }
                    } else {
                        Logger.debug(TAG, "Null replyTo in send file request.");
                    }
                } else {
                    Logger.error(TAG, "Error adding send file request to the database.");
                }
            } else {
                Logger.error(TAG, "There was a problem adding the file to the database.");
            }
        } else {
            Logger.error(TAG, "There is no data in the request message for sending file.");
        }
    }


    /**
     * Send a crash report by TCP, or queue it for satellite sending.
     * @param msg
     */
    private void handleSendCrashReport(Message msg) {
        // Builds "CrashReport", a name line and the file text, cut to 8000 chars with tabs
        // removed, and sends it over HTTP when a network is up or queues type 15 parts when only
        // the beacon is connected. The reply has status 2 for a missing path or file and for a
        // failed HTTP send; otherwise status 1 and code 0.
        boolean sent = false;
        int status = 1;
        int errorCode = -1;
        String errorMessage = "No filename provided for writing report.";  //default message

        Log.d(TAG, "sendCrashReport");
        if (msg.getData() != null) {
            String fileNamePath = msg.getData().getString("key_file_local_path");
            short clientId = msg.getData().getShort("key_client_id");

            if (fileNamePath != null && fileNamePath.trim().length() > 0) {

                File crashReportFile = new File(fileNamePath);
                if (crashReportFile.exists()) {

                    String crashReport = DeviceInfoUtil.readTextFile(fileNamePath);

                    String crashName =  "";
                    // The name is the text between the first "_" and the last "." with underscores
                    // turned to spaces: ".../crash_Null_Pointer.log" gives "Null Pointer". The
                    // first "_" anywhere in the path counts, directories included.
                    if (fileNamePath.contains("_") && fileNamePath.contains(".")) {
                        crashName = fileNamePath.substring(fileNamePath.indexOf("_") + 1, fileNamePath.lastIndexOf("."));
                        crashName = crashName.replace("_", " ");
                    }
               
                    StringBuilder sb = new StringBuilder("CrashReport\n");
                    sb.append(crashName);
                    sb.append("\n");
                    sb.append(crashReport);
                    if (sb.length() > 8000) {
                        sb = sb.delete(8000, sb.length());
                        Logger.debug(TAG, "Crash shortened to 8000 characters");
                    }

                    String crashReportMsg = sb.toString().replace("\t", "");

                    if (NetworkUtils.isNetworkAvailable(this)) {
                        Log.d(TAG, "Sending crash report by TCP");
                        // handle sending crash report over TCP
                        sent = runAdminCommand(getApplicationContext(), clientId, 1, 
                                "CrashReport.txt", crashReportMsg);
                        status = (sent) ? 1 : 2;
                    } else if (thoriumService.isConnected()) {
                        // handle sending crash report over satellite
                        int packetCount = (sb.length() / 1500) + 1;
                        // Parts are counted on the text before tabs are removed; 3100 chars gives
                        // 3 parts and ref 3*65536 + clientId.
                        Logger.debug(TAG, "Sending crash report file by satellite.  Count: " + packetCount);
                        ContentGateway.insertRequestWithMessage(this, -1,
                                15, crashReportMsg, (packetCount * 65536 + clientId));
                    }
                    errorMessage = null;
                    errorCode = 0;
                
                } else {
                    status = 2;
                }

            } else {
                status = 2;
            }
        } else {
            status = 2;
        }

        if (msg.replyTo != null) {
            try {
                Message response = Message.obtain(null, 2);
                Bundle data = new Bundle();
                data.putInt("key_request_status", status);
                data.putInt("key_request_code", errorCode);
                data.putString("key_request_message", errorMessage);
                response.setData(data);
                msg.replyTo.send(response);
            } catch (RemoteException e) {
                Logger.errorWithStackTrace(TAG, "Error replying to run crash report: ", e);
            }
        }
    }

	/**
	 * Sends one registration row as a text message and returns true only when the beacon accepted
	 * it; the row is deleted later when SENT_OK arrives. Empty optional fields go out as "-" and a
	 * TID of -1 is replaced by the beacon id.
	 */
	private boolean sendRegistration(long regId) {
		Logger.debug(TAG, "Send registration to thorium");

		Cursor c = ContentGateway.getRegistration(this, regId);

		if (c != null) {
			if (c.moveToFirst() && c.getCount() == 1) {
				int tid = c.getInt(c.getColumnIndex("TID"));
				if (tid == -1)
					tid = beaconThoriumId;
				String devId = c.getString(c.getColumnIndex("DEV_ID"));
				String name = c.getString(c.getColumnIndex("NAME"));
				String address = c.getString(c.getColumnIndex("ADDRESS"));
				String email = c.getString(c.getColumnIndex("EMAIL"));
				String appName = c.getString(c.getColumnIndex("APP_NAME"));
				if (TextUtils.isEmpty(appName))
					appName = "-";
				String appVersion = c.getString(c.getColumnIndex("APP_VERSION"));
				if (TextUtils.isEmpty(appVersion))
					appVersion = "-";
				String androidVersion = c.getString(c.getColumnIndex("ANDROID_VERSION"));
				if (TextUtils.isEmpty(androidVersion))
					androidVersion = "-";
				String formPackageVersion = c.getString(c.getColumnIndex("FORM_PACKAGE_VERSION"));
				if (TextUtils.isEmpty(formPackageVersion))
					formPackageVersion = "-";

				Logger.debug(TAG, "registration values " + tid + ", " + devId + ", " + name + ", " + address + ", " + email + ", " + appName + ", " + appVersion + ", " + formPackageVersion + ", " + androidVersion);

				RegistrationMessage registrationMessage = new RegistrationMessage(tid, devId, name, address, email, appName, appVersion, androidVersion, formPackageVersion);
				TextMessage msg = new TextMessage(getBeaconType(), networkType);
				msg.setTextBytes(registrationMessage.toByteArray());
				try {
					thoriumService.prepareForSending();
					if (thoriumService.sendMessage(msg)) {
						c.close();
						return true;
					}
				} catch (ThoriumException e) {
					Logger.debug(TAG, "Error sending message: " + e);
				}
			} else
				Logger.debug(TAG, "Can't find registration " + regId + " Count = " + String.valueOf(c.getCount()));
			c.close();
		} else {
			Logger.debug(TAG, "Can't find registration " + regId + " Cursor is null");
		}
		return false;
	}

	/**
	 * Turns a comma-separated list into addresses: names found in contacts become their email,
	 * entries that are valid addresses stay, everything else is dropped. For example a known
	 * contact name followed by a malformed entry yields only that contact's email. Empty input is
	 * returned unchanged.
	 */
	private String resolveNames(String users) {
		String resolvedResult = users;
		if (!TextUtils.isEmpty(users)) {
			StringBuilder resultEmailTmp = new StringBuilder();
			List<String> accountsName = ContactDbUtil.getAllNames(this);
			String[] names = users.split(",");
			for (String name : names) {
				name = name.trim();
				if (accountsName.contains(name)) {
					Contact result = ContactDbUtil.getContactByName(this, name);
					if (!TextUtils.isEmpty(result.getEmail())) {
						if (resultEmailTmp.length() > 0)
							resultEmailTmp.append(",");
						resultEmailTmp.append(result.getEmail());
					}
				} else {
					if (Contact.isValidEmailList(name)) {
						if (resultEmailTmp.length() > 0)
							resultEmailTmp.append(",");
						resultEmailTmp.append(name);
					}
				}
			}
			resolvedResult = resultEmailTmp.toString();
		}
		return resolvedResult;
	}

	/**
	 * Sends a stored email only when the beacon reports a position with a time, which stamps the
	 * mail; otherwise it returns false and the request is retried on a later poll. Fields are
	 * filled in a crossed order that handleEmailMessage reverses: To as sender, CC as subject,
	 * body as footer, subject as body, and the From address as recipient.
	 */
	private boolean sendEmail(long id) {
		boolean ret = false;
		Logger.debug(TAG, "Send email to thorium");

		Cursor c = ContentGateway.getEmail(this, id);

		if (c != null) {
			if (c.moveToFirst() && c.getCount() == 1) {
				ReceivedMessage mailMsg = new MailMessage(getBeaconType(), networkType);

				String emailTo = c.getString(c.getColumnIndex("EMAIL_TO"));
				if (emailTo != null && emailTo.trim().length() > 0)
					mailMsg.setSender(emailTo);
				String cc = c.getString(c.getColumnIndex("CC"));
				if (cc != null && cc.trim().length() > 0)
					mailMsg.setSubject(cc);
				String body = c.getString(c.getColumnIndex("BODY"));
				if (body != null && body.trim().length() > 0)
					mailMsg.setFooter(body);
				String subject = c.getString(c.getColumnIndex("SUBJECT"));
				if (subject != null && subject.trim().length() > 0)
					mailMsg.setBody(subject);

				String emailFrom = c.getString(c.getColumnIndex("EMAIL_FROM"));
				String replaceEmail = null;
				if (emailFrom != null && emailFrom.trim().length() != 0) {
					// Without a stored From, the sender address falls back to the default or the
					// device account address, chosen by the To address.
					replaceEmail = emailFrom;
				} else
					replaceEmail = "support@vendor.example".equals(emailTo) ? DeviceInfoUtil.getDefaultEmailAddress(CMService.this) : DeviceInfoUtil.getAccountEmailAddress(CMService.this);

				Vms vms = null;
				try {
					if (thoriumService.isConnected()) {
						vms = thoriumService.getVms(getBeaconType(), false);
					}
					if (vms == null || vms.getReceivedTime() == null) {
						Logger.debug(TAG, "Error sending email: VMS unavailable");
						c.close();
						return ret;
					} else {
						Logger.debug(TAG, "JB: VMS Date format: " + vms.getReceivedTime());
						Logger.debug(TAG, "JB: VMS Date millis: " + vms.getReceivedTime().getTime());
						long dateMills = vms.getReceivedTime().getTime();

						// Shift the VMS time by the local timezone offset
						int offset = vms.getReceivedTime().getTimezoneOffset();
						// Example: in UTC-5 getTimezoneOffset returns 300, so offset is -18000000
						// ms and the stamp moves five hours earlier.
						offset = offset * 60 * 1000* -1;

						Logger.debug(TAG, "JB: VMS Date with offSet: " + (dateMills + offset));
						dateMills = dateMills + offset;
						lastFixTime = vms.getReceivedTime();
						currentVms = vms;
						Date date = new Date(dateMills);
						Logger.debug(TAG, "JB: VMS Date 3 " + date);
						Logger.debug(TAG, "JB: VMS Date millis 3 " + date.getTime());
						Logger.debug("LTC", "vms not null");
						mailMsg.setTimestamp(date);
					}
				} catch (ThoriumException e) {
					c.close();
					return ret;
				}

				try {
					mailMsg.setRecipient(replaceEmail);
					thoriumService.prepareForSending();
					if (thoriumService.sendMessage(mailMsg)) {
						Logger.debug(TAG, " Send mail -> " + mailMsg.toString());
						c.close();
						return true;
					}
					Logger.debug(TAG, "Send email failed.");
				} catch (ThoriumException e) {
					Logger.debug(TAG, "Error sending email: " + e);
					c.close();
				}
			} else
				Logger.debug(TAG, "Can't find email " + id + "  Count = " + String.valueOf(c.getCount()));
			c.close();
		} else {
			Logger.debug(TAG, "Can't find email " + id + " Cursor is null");
		}
		return ret;
	}

	/**
	 * Zips the zone file into a temp .zonelist archive with one entry named after id ("12345" when
	 * empty), queues it as a transfer and moves the request to awaiting reply on that transfer.
	 * Returns false on any I/O error or when queueing fails.
	 */
	private boolean sendZone(String file_path, String id, long requestId) {
		boolean ret = false;
		Logger.debug(TAG,"SendZone sending file to thorium: " + file_path + " tid" + id);
		// Saved first because queueTransfer clears currentRequestId.
		long privateRequestID = currentRequestId;

		File f = new File(file_path);
		if (id.equals("")) id= "12345";
		BufferedInputStream inData = null;
		try
		{
			File zipFile = File.createTempFile("tid", ".zonelist");
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
					new FileOutputStream(zipFile)));

			out.setMethod(ZipOutputStream.DEFLATED);

			ZipEntry entry = new ZipEntry(id);
			entry.setTime(System.currentTimeMillis());
			entry.setSize(f.length());

			out.putNextEntry(entry);

			byte []buf = new byte[(int)f.length()];
			inData = new BufferedInputStream(new FileInputStream(f));
			inData.read(buf);
			inData.close();
			out.write(buf);

			out.closeEntry();

			out.finish();
			out.close();
			Log.d(TAG, "Zip size:" + zipFile.length());
			Log.d(TAG, "Zip size:" + zipFile.getAbsolutePath());
			Log.d(TAG, "Zip size:" + id);
			// Queued with standard 1500-byte packets.
			long thoriumTransferId = queueTransfer((short)-1, zipFile.getAbsolutePath(), id, false);

			if (thoriumTransferId != -1) {
				Log.d(TAG, "startFileSend " + thoriumTransferId);
				ContentGateway.markRequestAwaitingReply(this, privateRequestID, thoriumTransferId);
				ContentGateway.deleteZoneList(this, requestId);
				ret = true;
			}
		}
		catch(IOException io)
		{
			io.printStackTrace();
		}

		return ret;
	}
	/**
	 * Zips the form file, then queues either the zip or, when the zip is larger and isERS is
	 * false, the original file named by its full path. The original is queued with 1994-byte ERS
	 * packets, the zip with them only when isERS is false. Success moves the request to awaiting
	 * reply and deletes the form row.
	 */
	private boolean sendForm(String file_path, String fileName, long flowformId, boolean isERS) {
		Logger.debug(TAG, "SendForm sending file to thorium: " + file_path);
		// Saved first because queueTransfer clears currentRequestId.
		long currentId = currentRequestId;

		File f = new File(file_path);
		if (f.exists()) {
			String zipFileName = null;
			// Zip name example: "report.xml" gives "report.zip", and a name without a dot just
			// gets ".zip" appended.
			int index = fileName.lastIndexOf(".");
			if (index != -1) {
				zipFileName = fileName.substring(0, index);
				zipFileName = zipFileName + ".zip";
			} else {
				zipFileName = fileName + ".zip";
			}
			// Create zip for form
			BufferedInputStream inData = null;
			try {
				File zipFile = File.createTempFile("FORM", ".zip");
				zipFile.delete();
				ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));

				zipOut.setMethod(ZipOutputStream.DEFLATED);

				// Compress the xml
				ZipEntry entry = new ZipEntry(fileName);
				entry.setTime(System.currentTimeMillis());
				entry.setSize(f.length());
				zipOut.putNextEntry(entry);

				byte[] buf = new byte[(int) f.length()];
				inData = new BufferedInputStream(new FileInputStream(f));
				inData.read(buf);
				inData.close();
				zipOut.write(buf);

				zipOut.closeEntry();

				zipOut.finish();
				zipOut.close();
				Log.d(TAG, "Zip size:" + zipFile.length());
				Log.d(TAG, "Uncompressed size:" + f.length());
				Log.d(TAG, "Is compression mandatory:" + isERS);
				long thoriumTransferId;
				// If the zip is larger than the original, send uncompressed
				if (!isERS && zipFile.length() > f.length()) {
					thoriumTransferId = queueTransfer((short) -1, f.getAbsolutePath(), file_path, true);
				} else {
					thoriumTransferId = queueTransfer((short) -1, zipFile.getAbsolutePath(), zipFileName, !isERS);
				}

				if (thoriumTransferId != -1) {
					ContentGateway.markRequestAwaitingReply(this, currentId, thoriumTransferId);
					ContentGateway.deleteForm(this, flowformId);
					currentForm = null;
					return true;
				}
			} catch (IOException io) {
				io.printStackTrace();
			}
		}
		return false;
	}

    /**
     * Deflates the text only to measure it. When deflating does not shrink it, the text is written
     * to a temp file and queued with queueErsTransfer, passing the zip-style name as the transfer
     * name and the text itself for packet sizing. When deflating does shrink it, no transfer is
     * queued and the method returns false.
     */
    private boolean sendFormErs(String xmlForm, String fileName, long flowformId){
        Logger.debug(TAG, "SendForm ERS sending file to thorium: " + xmlForm);
        long currentId = currentRequestId;

        byte[] buffer = new byte[32767];
        Deflater deflate = new Deflater();
        byte[] input = null;

        try {
            input = xmlForm.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            input = null;
        }
        deflate.setInput(input);
        deflate.finish();
        int resultingSize = deflate.deflate(buffer);
        deflate.end();

        long thoriumTransferId;
        // If the resulting size is less than the original size, send compressed
        if (input == null || resultingSize >= input.length) {
            String zipFileName = null;
            int index = fileName.lastIndexOf(".");
            if (index != -1) {
                zipFileName = fileName.substring(0, index);
                zipFileName = zipFileName + ".zip";
            } else {
                zipFileName = fileName + ".zip";
            }

            // Compression insufficient, send zip
            File f = null;
            try {
                f = File.createTempFile("PROCESSED_FORM", ".txt");
                BufferedWriter writer = new BufferedWriter(new FileWriter(f));
                writer.write(xmlForm);
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (f != null) {
                thoriumTransferId = queueErsTransfer((short) -1, f.getAbsolutePath(),
                        zipFileName, xmlForm);
            } else {
                thoriumTransferId = -1L;
            }
        } else {
            // Compressed data is sufficient, copy the buffer to a new byte array
            byte[] output = new byte[resultingSize];
            System.arraycopy(buffer, 0, output, 0, resultingSize);
            thoriumTransferId = -1L;
        }

        boolean ret;
        if (thoriumTransferId != -1) {
            ContentGateway.markRequestAwaitingReply(this, currentId, thoriumTransferId);
            ContentGateway.deleteForm(this, flowformId);
            currentForm = null;
            ret = true;
        } else {
            ret = false;
        }

        return ret;

    }

	/**
	 * Copies the file at path to fileName, which is used as a path of its own (relative to the
	 * working directory when not absolute), then queues that copy as a named transfer and marks
	 * the request awaiting reply.
	 */
	private boolean sendBinaryForm(String path, String fileName, long formId) {
		Logger.debug(TAG, "sendBinaryForm sending file to thorium formFileName: " + path);
        Logger.debug(TAG, "sendBinaryForm sending file to thorium destFileName: " + fileName);
		long currentId = currentRequestId;
		File destFile = new File(fileName);

		File f = new File(path);
		if (f.exists()) {
			try {
				//copy file
				byte []buf = new byte[(int)f.length()];
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(f));
				in.read(buf);
				in.close();
				BufferedOutputStream out = new BufferedOutputStream (new FileOutputStream(destFile));
				out.write(buf);
				out.close();

				long thoriumTransferId = queueNamedFileTransfer((short) -1, destFile.getAbsolutePath(), fileName);
				if (thoriumTransferId != -1){
					ContentGateway.markRequestAwaitingReply(
							this, currentId, thoriumTransferId);
					ContentGateway.deleteForm(this, formId);
					currentForm = null;
					return true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Posts the form file as JSON to the configured url plus "form/upload/", with the date in
	 * "/Date(ms-0400)/" form at a fixed offset and RequestId carrying the form id. A valid
	 * response completes the request, runs submission rules for path, tells the forms client
	 * status 1 and frees the slot; any failure returns false and the request stays pending.
	 */
	private boolean uploadForm(String formPath, String formName, long flowformId, String path) {
		JSONObject obj = null;
		try {
			File f = new File(formPath);
			BufferedInputStream inData = new BufferedInputStream(new FileInputStream(f));
			byte[] buf = new byte[(int) f.length()];
			inData.read(buf);
			inData.close();
			// The whole file is read into memory with a single read call.
			String formContent = new String(buf);

			Date date = new Date();
			Logger.debug(TAG, "Date String is:: \\/Date(" + date.getTime() +"-0400)\\/");

			obj = new JSONObject();

			Properties clsaProperties = new ConfigPropertyReader(getApplicationContext()).loadFromFile("tcpipconfig.properties");
			Logger.debug(TAG, "CLSA url "+ clsaProperties.getProperty("url"));
			String urlString = clsaProperties.getProperty("url")+ "form/upload/";

			obj.put("Content", formContent);
			obj.put("Date", "/Date(" + date.getTime() +"-0400)/");
			obj.put("Email", email);
			obj.put("FormName", formName);
			obj.put("FormType", String.valueOf(1));
			obj.put("RequestId", flowformId);
			obj.put("ThoriumId", thoriumId);

			Logger.debug(TAG, "obj String = " + obj.toString());

			Map<String, String> headers = new HashMap<String,String>();
			headers.put("Content-Type", "application/json");

			String jsonString = WebServiceUtil.readStream(WebServiceUtil.httpPost(this, urlString, obj.toString(), headers, 0L));

			Logger.debug(TAG, "JSON String = " + jsonString);

			if (JsonResponseParser.isValidFormResponse(jsonString)) {
				ContentGateway.completeRequest(this, currentRequestId);
				Rules.executeSubmissionRules(path,getApplicationContext());
				if (appMessenger != null) {
					Bundle bundle = new Bundle();
					bundle.putInt("key_request_status", 1);
					bundle.putLong("key_cm_id", currentRequestId);
					bundle.putLong("key_client_id", clientId);
					Message response = Message.obtain(null, 2);
					response.setData(bundle);
					try {
						appMessenger.send(response);
					} catch (RemoteException e) {
						Logger.errorWithStackTrace(TAG, "Error sending response to send forml: ",e);
					}
				}
				currentForm = null;

				clearCurrentRequest();

				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}

		return false;
	}

    /**
     * Mails processed form text to the beacon's own address on the mail server, stamped with the
     * beacon position time. Returns false and flags the request with flagRequestType when
     * disconnected, when three reads give no position time, or when a SER or NED form is dated
     * after that time; oversize mail is failed by checkEformSize instead.
     */
    private boolean sendEmailForm(final String formText, final long requestId,
                                  final String emailAddress, final String formName) {

        boolean result = false;

        //Only send the email message if we have a connection to the satellite
        if (thoriumService.isConnected()) {
            try {
                beaconThoriumId = thoriumService.getThoriumId();
            } catch (ThoriumException te) {
                Logger.errorWithStackTrace(TAG,
                        "SendForm Error getting thorium id sending form email: ", te);
            }
            if (beaconThoriumId > 0) {

                MailImpl mail = new MailImpl(getBeaconType(), networkType);
                String customer = "thoriumDemo";
                // customer is a constant containing "thorium", so the first server name is always
                // the one used.
                String serverName = (customer.contains("thorium")) ?
                        "satmail-us.example" : "satmail-eu.example";

                mail.setFooter(formText);
                mail.setBody("");
                mail.setSender(emailAddress);
                if ((formName != null) && (formName.length() > 0)) {
                    // A non-empty form name replaces the empty body.
                    mail.setBody(formName);
                }
                mail.setRecipient(beaconThoriumId + "@" + serverName);

                // Check if eform size is <= 2000 bytes
                if (!checkEformSize(requestId, mail)) {
                    return false;
                }

                Vms vms = null;
                Date vmsDate = null;

                // At most three reads of the beacon position; the loop stops at the first one with
                // a receive time.
                for (int u = 0; u < 3 && vmsDate == null; u++) {

                    Logger.error(TAG, "JB: i:" + u);

                    if (thoriumService.isConnected()) {

                        try {
                            updateBeaconType();
                        } catch (ThoriumException te) {
                            Logger.error(TAG, "Error while updating beacon type " + te);
                        }
                        try {
                            vms = thoriumService.getVms(getBeaconType(), false);
                        } catch (ThoriumException te) {
                            Logger.error(TAG, "Error while retrieving current location" + te);
                        }

                        if (vms != null) {
                            vmsDate = vms.getReceivedTime();
                            currentVms = vms;

                            Logger.error(TAG, "JB: vmsDate:" + vmsDate);
                        }
                    }
                }

                if ((vmsDate == null) && (vms != null) && (vms.getReceivedTime() != null)) {
                    vmsDate = vms.getReceivedTime();
                    currentVms = vms;
                }

                if (vmsDate == null) {
                    Logger.debug(TAG, "SendForm Problem sending message - VMS not connected");
                    ContentGateway.flagRequestType(CMService.this, currentRequestId, requestType);
                    return false;
                }

                Logger.debug(TAG, "JB: VMS Date format: " + vmsDate);
                Logger.debug(TAG, "JB: VMS Date 2 " + vmsDate.getTime());
                lastFixTime = vmsDate;

                // Subtract the local timezone offset from the VMS time
                int offSet = vmsDate.getTimezoneOffset(); // in min
                long n = vmsDate.getTime();
                // Same shift as in sendEmail: in UTC-5 the stamp moves five hours earlier.
                long m = (n + (offSet * 60 * 1000) * -1);

                Logger.debug(TAG, "JB: VMS Date with offSet: " + m);

                Date shiftedDate = new Date(m);

                Logger.debug(TAG, "JB: VMS Date 3 " + shiftedDate);
                Logger.debug(TAG, "JB: VMS Date millis 3 " + shiftedDate.getTime());

                mail.setTimestamp(shiftedDate);

                // SER and NED forms: reject the message when its date is after the sending date
                if ((formName != null) && (isSerForm(formName) || isNedForm(formName))) {
                    // The form's date is its first comma-separated field: SER forms use MM/dd/yyyy
                    // HH:mm:ss, NED forms yyMMddHHmm. The position time is formatted and parsed
                    // back to drop milliseconds before comparing. An unparsable date is only
                    // logged and the mail is sent anyway.
                    String[] splitBlocks = formText.split(",");
                    SimpleDateFormat mdyhms = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
                    SimpleDateFormat yyMMddHHmm = new SimpleDateFormat("yyMMddHHmm", Locale.getDefault());
                    try {
                        Log.i(TAG, "Message date raw:" + splitBlocks[0]);
                        Date messageDate;
                        if (isSerForm(formName)) {
                            messageDate = mdyhms.parse(splitBlocks[0]);
                        } else {
                            messageDate = yyMMddHHmm.parse(splitBlocks[0]);
                        }
                        Date sendingDate = mdyhms.parse(mdyhms.format(vmsDate));
                        Log.i(TAG, "Message date:" + messageDate);
                        Log.i(TAG, "Sending date:" + sendingDate);
                        if (messageDate.equals(sendingDate)) {
                            Log.d(TAG, "Message date equals sending date");
                        } else if (messageDate.before(sendingDate)) {
                            Log.d(TAG, "Sending date after message date");
                        } else if (messageDate.after(sendingDate)) {
                            Logger.error(TAG, "SendForm Problem sending message - Message date after sending date");
                            ContentGateway.flagRequestType(CMService.this, currentRequestId, requestType);
                            return false;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    Logger.debug(TAG, "SendForm Sending email mSatelliteService.sendBinaryMsg.");
                    thoriumService.prepareForSending();
                    result = thoriumService.sendMessage(mail);
                    if (result) {
                        currentForm = null;
                    } else {
                        Logger.debug(TAG, "SendForm Problem sending message for form.");
                    }
                } catch (ThoriumException te) {
                    Logger.errorWithStackTrace(TAG, "SendForm Problem sending message for form.", te);
                }
            }
        } else {
            // Mark as needs Thorium
            ContentGateway.flagRequestType(CMService.this, currentRequestId, requestType);
        }

        return result;
    }

    /**
     * Size = 9 overhead bytes plus the UTF-8 length of recipient, sender, subject, body and footer
     * joined, with null fields counted as "null". Example: 1995 text bytes give 2004 > 2000, so
     * the form fails, a notification and broadcast name it, and an error email is queued as
     * request type 0. If encoding fails the size becomes 0 and the mail passes.
     */
    private boolean checkEformSize(final long requestId, final MailImpl mail) {
        boolean validEformSize = false;

        StringBuilder mess = new StringBuilder();
        mess.append(mail.getRecipient());
        mess.append(mail.getSender());
        mess.append(mail.getSubject());
        mess.append(mail.getBody());
        mess.append(mail.getFooter());
        // Fixed overhead added to the payload size
        int messageLength = 6 + 2 + 1;

        try {
            messageLength += mess.toString().getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
            Logger.errorWithStackTrace(TAG, e.getMessage(), e);
            messageLength = 0;
        }

        //if the payload is over 2000 bytes, do not send it, and create a notification with the form name
        if (messageLength > 2000) {
            FormSubmission eform = SubmissionStore
                    .findByClientRequestId(CMService.this, clientId);
            String formName = eform.getName();
            reportFormFailure(requestId, "Eform size over 2kb");
            Notification.Builder builder =
                    new Notification.Builder(CMService.this)
                            .setSmallIcon(R.drawable.clsa_ic_launcher)
                            .setContentTitle(getString(R.string.notification_eform_too_long_title, formName))
                            .setAutoCancel(false)
                            .setContentText(getString(R.string.notification_eform_too_long_message))
                            .setStyle(new Notification.BigTextStyle()
                                    .bigText(getString(R.string.notification_eform_too_long_message)))
                            .setSound(RingtoneManager
                                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            NotificationManager mNotificationManager = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);
            // Ids start at 100 and grow with notificationCount so earlier notices are not
            // replaced.
            int overSaizedEformNotificationId = 100
                    + notificationCount;
            mNotificationManager.notify(
                    overSaizedEformNotificationId, builder.build()
            );
            notificationCount++;

            Intent broadcast = new Intent("INTENT_ACTION_EFORM_OVER_SIZE_LIMIT");
            broadcast.putExtra("INTENT_EXTRA_FORM_NAME_OVER_LIMIT", formName);
            broadcast.putExtra("INTENT_EXTRA_NOTIFICATION_ID_OVER_LIMIT",
                    overSaizedEformNotificationId);
            Logger.debug(TAG, "send e form over limit broadcast");
            sendBroadcast(broadcast);

            // Queue an error e-mail about the rejected form
            SimpleDateFormat date = new SimpleDateFormat("yyyy.MM.dd G 'at' HH:mm:ss");
            String errorMessage = "The eform " + eform.getName() + " was not sent because its size is over 2kB (" + messageLength + " bytes).";
            try {
                if (lastFixTime != null) {
                    errorMessage += "The submission date was " + date.format(lastFixTime);
                }
            }catch (NumberFormatException nfe){}
            String email = "eform-support@helpdesk.example";
            long emailRequestId = ContentGateway.insertEmailContent(CMService.this, email, "Error sending Eform ", errorMessage);
            if (emailRequestId != -1) {
                ContentGateway.insertRequest(CMService.this, -1, 0, emailRequestId);
            }
        } else {
            validEformSize = true;
        }

        return validEformSize;
    }

    /**
     * A form is SER when its name contains ".SER." or "_NMFS.11"; sendEmailForm uses this to pick
     * the date format it checks.
     */
    private boolean isSerForm(String formName) {
        boolean result = false;
        if (formName != null && !formName.isEmpty()) {
            if (formName.contains(".SER.") || formName.contains("_NMFS.11")) {
                result = true;
            }
        }
        return result;
    }

    /**
     * A form is NED when its name contains "NED."; sendEmailForm then reads its date as
     * yyMMddHHmm.
     */
    private boolean isNedForm(String formName) {
        boolean result = false;
        if (formName != null && !formName.isEmpty()) {
            if (formName.contains("NED.")) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Sends text made of '0' and '1' characters as packed bits in one text message and runs
     * submission rules on success. Needs a connected beacon with an id above 0; when disconnected
     * the request is flagged instead.
     */
    private boolean sendBinaryForm(final String formText, final long requestId, final String formName) {

        boolean result = false;
        byte[] buf;
        int nBytes;
        byte[] mask = new byte[]{
                (byte) 0x80, (byte) 0x40, (byte) 0x20, (byte) 0x10,
                (byte) 0x08, (byte) 0x04, (byte) 0x02, (byte) 0x01
        };

        //Only send the binary message if we have a connection to the satellite
        if (thoriumService.isConnected()) {
            try {
                beaconThoriumId = thoriumService.getThoriumId();
            } catch (ThoriumException te) {
                Logger.errorWithStackTrace(TAG,
                        "SendForm Error getting thorium id sending binary form: ", te);
            }
            if (beaconThoriumId > 0) {
                try {
                    // Pack the '0'/'1' characters of the form text into bytes, most significant bit first
                    nBytes = formText.length() / 8;
                    if (formText.length() % 8 != 0) {
                        ++nBytes;
                    }
                    buf = new byte[nBytes];
                    for (int x = 0; x < nBytes; ++x) {
                        buf[x] = 0;
                        for (int y = 0; y < 8; ++y) {
                            int z = (x * 8) + y;
                            if (z < formText.length()) {
                                if (formText.charAt(z) == '1') {
                                    buf[x] |= mask[y];
                                }
                            }
                        }
                    }
                    TextMessage message = new TextMessage(getBeaconType(), networkType);
                    message.setTextBytes(buf);

                    Logger.debug(TAG, "SendForm Sending binary form mSatelliteService.sendBinaryMsg.");
                    thoriumService.prepareForSending();
                    result = thoriumService.sendMessage(message);
                    if (result) {
                        currentForm = null;
                        Rules.executeSubmissionRules(formName, CMService.this.getApplicationContext());
                    } else {
                        Logger.debug(TAG, "SendForm Problem sending message for form.");
                    }
                } catch (ThoriumException te) {
                    Logger.debug(TAG, "SendForm Problem sending message for form." + te);
                }
            }
        } else {
            // Mark as needs Thorium
            ContentGateway.flagRequestType(CMService.this, currentRequestId, requestType);
        }

        return result;
    }

    /**
     * Sends raw bytes as one text message with no packet split, under the same connection and id
     * checks as sendBinaryForm.
     */
    private boolean sendBinaryPayload(final byte[] payload) {

        boolean result = false;

        //Only send the binary message if we have a connection to the satellite
        if (thoriumService.isConnected()) {
            try {
                beaconThoriumId = thoriumService.getThoriumId();
            } catch (ThoriumException te) {
                Logger.errorWithStackTrace(TAG,
                        "SendForm Error getting thorium id sending binary form: ", te);
            }
            if (beaconThoriumId > 0) {
                try {
                    TextMessage message = new TextMessage(getBeaconType(), networkType);
                    message.setTextBytes(payload);

                    Logger.debug(TAG, "SendForm binary payload");
                    thoriumService.prepareForSending();
                    result = thoriumService.sendMessage(message);
                    if (result) {
                        currentForm = null;
                    } else {
                        Logger.debug(TAG, "SendForm Problem sending message for form.");
                    }
                } catch (ThoriumException te) {
                    Logger.debug(TAG, "SendForm Problem sending message for form." + te);
                }
            }
        } else {
            //Mark this as needs thorium
            ContentGateway.flagRequestType(CMService.this, currentRequestId, requestType);
        }

        return result;
    }

    /**
     * Only request type 14 sends a zone; any other type returns false.
     */
    private boolean sendMaskedZone(String zoneFilePath, String thoriumId, long requestId) {

        boolean result = false;
        Logger.debug(TAG, "Mask Zone " + (requestType & 0xffff));
        switch (requestType & 0xffff) {

            case 14:
                Logger.debug(TAG, "Mask Zone ");
                result = sendZone(zoneFilePath, thoriumId, requestId);
                break;
            default:
                break;
        }
        return result;

    }

    /**
     * Chooses the link for form types 6 to 9 from requestType and returns false when the chosen
     * links are down. Type 6 passes !sync to sendForm as isERS; types 8 and 9 always pass true;
     * type 7 never uses the beacon.
     */
    private boolean dispatchForm(String zoneStr, String formFilePath,
                                 long requestId, String formName, boolean sync) {
        boolean ret = false;
        switch (requestType & 0xffff) {
            case 6:
                if (thoriumService.isConnected()) {
                    ret = sendForm(zoneStr, formFilePath, requestId, !sync);
                } else {
                    Logger.debug(TAG, "Marking request as needs thorium");
                    ContentGateway.flagRequestType(CMService.this, currentRequestId, requestType);
                }
                break;
            case 7:
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    ret = uploadForm(zoneStr, formFilePath, requestId, formName);
                }
                break;
            case 8:
                // Satellite first, network upload as fallback
                if (thoriumService.isConnected()) {
                    ret = sendForm(zoneStr, formFilePath, requestId, true);
                } else if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    ret = uploadForm(zoneStr, formFilePath, requestId, formName);
                }
                break;
            case 9:
                // Network upload first, satellite as fallback
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    ret = uploadForm(zoneStr, formFilePath, requestId, formName);
                } else if (thoriumService.isConnected()) {
                    ret = sendForm(zoneStr, formFilePath, requestId, true);
                }
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Queues a temp destination file as a named transfer while connected and marks the request
     * awaiting reply on success; when disconnected the request is flagged.
     */
    private boolean sendFormFile(String targetFolder, String formFileName,
                                 long formId, String formTextString) {

        boolean result = false;

        if (thoriumService.isConnected()) {

            // Saved first because queueNamedFileTransfer clears currentRequestId.
            long requestId = currentRequestId;

            int len;
            byte[] bytes;
            File source;
            File destination;

            source = new File(formFileName);
            if (source.exists()) {
                try {
                    destination = File.createTempFile("FORM", ".txt");
                    destination.delete();
                    len = (int) source.length();
                    bytes = new byte[len];
                    BufferedInputStream f = new BufferedInputStream(new FileInputStream(source));
                    //noinspection ResultOfMethodCallIgnored
                    f.read(bytes);
                    f.close();

                    long filedId = queueNamedFileTransfer(
                            (short) -1,
                            destination.getAbsolutePath(), destination.getName());
                    if (filedId != -1) {
                        ContentGateway.markRequestAwaitingReply(CMService.this, requestId, filedId);
                        ContentGateway.deleteForm(CMService.this, formId);
                        currentForm = null;
                        result = true;
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        } else {
            // Mark request as needs thorium
            Logger.debug(TAG, "Marking request as needs thorium");
            ContentGateway.flagRequestType(CMService.this, currentRequestId, requestType);
        }

        return result;
    }

    /**
     * Builds the outgoing name from the form file's name: a prefix goes in front of the
     * second-to-last "_" token, then ".xml" becomes "_<tid>.<extension>". Example: "site_A_42.xml"
     * with prefix "OUT" gives "site_OUT_A_42_<tid>.txt". A prefix needs at least one "_" in the
     * name. tid comes from preferences ("0" by default), or from the thoriumId field when the
     * stored value is empty.
     */
    private String buildFileName(final String filename, final String file_prefix, final String extension) {
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("shared_preferences",
                AppConstants.SDK_FLAGS);
        String tid = preferences.getString("SHARED_PREF_KEY_REGISTRATION_THORIUMID", "0");
        String name = new File(filename).getName();
        // Put the prefix in front of the second-to-last "_" separated token
        if (file_prefix != null) {
            String[] token = name.split("_");
            token[(token.length - 2)] = file_prefix + "_" + token[(token.length - 2)];
            name = "";
            for (int i = 0; i < token.length; i++) {
                name += (i > 0 ? "_" : "") + token[i];
            }
        }
        name = name.replace(".xml", "_" + ((tid.isEmpty()) ? thoriumId : tid) + "." + extension);
        return name;
    }

    /**
     * Reads the zone row's file path and thorium id; an empty path counts as missing, and the
     * method returns false.
     */
    private boolean sendZoneList(long requestId) {
        boolean ret = false;
        Logger.debug(TAG, "sendZone List to thorium");
        Cursor zoneCursor = ContentGateway.getZoneList(CMService.this, requestId);
        if ((zoneCursor != null) && (zoneCursor.moveToFirst())) {
            if (zoneCursor.getCount() == 1) {
                int columnIndex = zoneCursor
                        .getColumnIndex("ZONE_FILE_PATH");
                String zoneFilePath = zoneCursor.getString(columnIndex);
                columnIndex = zoneCursor.getColumnIndex("THORIUM_ID");
                String thoriumId = zoneCursor.getString(columnIndex);
                Logger.debug(TAG, "sendZone Thorium ID " + thoriumId);
                Logger.debug(TAG, "sendZone ZoneFilePath " + zoneFilePath);
                zoneCursor.close();
                if ((zoneFilePath != null) && (zoneFilePath.length() == 0)) {
                    zoneFilePath = null;
                }
                if (zoneFilePath != null) {
                    ret = sendMaskedZone(zoneFilePath, thoriumId, requestId);
                    Logger.debug(TAG, "sendZone ZoneFilePath ret " + ret);
                }
            }
        }
        return ret;
    }

	/**
	 * Sends one form row by one of three routes. A FORM_PROCESSED_FILE value means earlier
	 * processing: a path is dispatched as a file, text is resent as binary or mail. Otherwise
	 * FORM_PROCESSING_FILE runs the processor and sends its output by binary mode. With neither,
	 * the raw form file is dispatched. A missing row fails the request and tells the forms client
	 * status 2.
	 */
	private boolean sendFormToThorium(long formId) {

		Logger.debug(TAG, "Sendform to thorium");
		Cursor rows = ContentGateway.getForm(this, formId);
		boolean sent = false;

		
		
		if (rows != null) {
			try {
				if (rows.moveToFirst() && rows.getCount() == 1) {
						String formFilePath = rows.getString(rows.getColumnIndex("FORM_FILE"));
						String formProcessorFilePath = rows.getString(rows.getColumnIndex("FORM_PROCESSING_FILE"));
						String processedData = rows.getString(rows.getColumnIndex("FORM_PROCESSED_FILE"));
						String submissionEmail = rows.getString(rows.getColumnIndex("FORM_SUBMISSION_EMAIL"));
						String emailSubject = rows.getString(rows.getColumnIndex("FORM_EMAIL_SUBJECT"));
						String outputFileName = rows.getString(rows.getColumnIndex("FORM_FF_NAME"));

								
						if (formProcessorFilePath != null && formProcessorFilePath.length() == 0) {
							formProcessorFilePath = null;
						}

						
						Logger.debug(TAG, "sendForm submissionEmail " + submissionEmail);
						Logger.debug(TAG, "sendForm emailSubject " + emailSubject);
						Logger.debug(TAG, "sendForm processingFilePath " + formProcessorFilePath);
						Logger.debug(TAG, "sendForm formFilePath " + formFilePath);
						rows.close();
						
						
						if(processedData != null){
									
							Logger.debug(TAG, "sendForm processedData!= null case");						
						
								// A leading separator marks a file path; anything else is
								// processed text saved by an earlier failed attempt.
								if(processedData.startsWith(File.separator)){
									
				
									// Forms whose path contains "Vanuatu" send the file's bytes as
									// one binary message.
									if (!TextUtils.isEmpty(formFilePath) && formFilePath.contains("Vanuatu")) {
										// take processedData and break into byte array
										File file = new File(processedData);
										try {
											FileInputStream fis = new FileInputStream(file);
											byte[] array = IOUtils.toByteArray(fis);
											fis.close();
								
											boolean result = sendBinaryPayload(array);
											return result;
										} catch (IOException ex) {
											Logger.errorWithStackTrace(TAG, ex.getMessage(), ex);										
											return false;
										}
									}
									else{
										// Forms whose path contains "Liberia" are dispatched with
										// sync true.
										sent = dispatchForm(processedData, buildFileName(formFilePath, outputFileName, "txt"), formId, formProcessorFilePath, formFilePath.contains("Liberia") );
									}							
									
								}
								else{
									boolean dispatchForm = false;
									
									// BINARY_TRUE is the marker that binary mode 2 saves when its
									// send fails.
									if (submissionEmail.equals("BINARY_TRUE")) {

										dispatchForm = sendBinaryForm(processedData, formId,formProcessorFilePath);
									}
			
									else {
			
										dispatchForm = sendEmailForm(processedData, formId,submissionEmail, emailSubject);
										
									}
			
									return dispatchForm;
								}

						}
						else if(formProcessorFilePath != null){
							Logger.logDaily(TAG, "SendForm processingFilePath != null 2nd else", true);
							// The processor is built once per form and kept in currentForm across
							// polls. A FormProcessingException fails the form and either shows a
							// notification (detail "notify") or queues an error email.
							if (currentForm == null) {
								try {
									
									FormProcessor fp = new FormProcessor(this, new File(formProcessorFilePath));

									currentForm = fp;
								} catch (FormProcessingException e) {
									Logger.errorWithStackTrace(TAG, "SendForm Problem with form processing: ", e);
									reportFormFailure(formId, "Error processing form");
									currentForm = null;

									if (e.getDetail() != null) {
										if (e.getDetail().toLowerCase().trim().equals("notify")) {
											showFormProcessedNotification("Error processing form: "
													+ e);
											return false;
										}	
									}
									
									reportFormProcessingError(formProcessorFilePath, e);
									return false;
								}

							}

							getApplicationContext()
									.getSharedPreferences(
											"shared_preferences",
											AppConstants.SDK_FLAGS);
							Constellation beaconType = getBeaconType();
				
							if (beaconType == Constellation.LEO) {

							} else if (beaconType == Constellation.TRITON) {
								
							}
							Logger.info(TAG, "beacon is  " + beaconType);
							Vms vms = null;
							
							try {
								if (thoriumService.isConnected()) {
									updateBeaconType();
									vms = thoriumService.getVms(
											getBeaconType(),
											 false);
								}

								// The beacon position, when it has a time, feeds the processor's
								// position and date: latitude from getSourceAddress, longitude
								// from getPayload.
								if (vms != null && vms.getReceivedTime() != null) {											
									currentVms = vms;											
									lastFixTime = vms.getReceivedTime();
									currentForm.setPositionAndDate(Double.parseDouble(vms.getSourceAddress()),Double.parseDouble(vms.getPayload()),vms.getReceivedTime());
								}
							} catch (ThoriumException e) {
								Logger.errorWithStackTrace(TAG, e.getMessage(), e);
							}

							if (currentForm.isGpsRequested()) {
								Logger.debug(TAG, "SendForm mCurrentFormProcessor.isLocationRequired");
							}

							if (currentForm.isTidRequested()) {
								Logger.debug(TAG, "SendForm mCurrentFormProcessor.isThoriumIdRequired");
				
								try {
									beaconThoriumId = thoriumService.getThoriumId();
								} catch (ThoriumException e) {
									Logger.errorWithStackTrace(TAG, "Error getting thorium id during form processing: ", e);
								}
								
								// Cached registration id, used when the beacon gives no positive
								// id.
								adminThoriumId = Integer.valueOf(getApplicationContext().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS).getString("SHARED_PREF_KEY_REGISTRATION_THORIUMID", "0"));	
							
								if (beaconThoriumId > 0) {
									currentForm.setTransactionId(beaconThoriumId);
								}
								else {
									currentForm.setTransactionId(adminThoriumId);
								}
							}

							// Whenever the template asks for a TID, time or GPS, the request is
							// flagged and the attempt ends here, after the values above were set.
							if (currentForm.isTidRequested() || currentForm.isTimeRequested() || currentForm.isGpsRequested()) {
								Logger.debug(TAG, "Marking request as needs thorium");				
								ContentGateway.flagRequestType(this,	currentRequestId, requestType );
								currentForm = null;
								Logger.debug(TAG,
										"SendForm mCurrentFormProcessor.isThoriumIdRequired() || mCurrentFormProcessor.isThoriumDataRequired() || mCurrentFormProcessor.isLocationRequired()");
								return false;
							}
				
							try {
								Logger.debug(TAG, "sendform process the form");
								String binaryOutput =null;
								String binaryFileName =null;
								String processedText;

								// The archive text is stored with the submission; flag 1 records
								// that the template produced text.
								processedText = currentForm.processTemplateArchive(new File(formFilePath));
								int sequenceaddedflag1 = (processedText == null) ? 0 : 1;
								SubmissionStore.markArchived(getApplicationContext(), currentRequestId, processedText,sequenceaddedflag1);
								
								File xmlFile = new File(formFilePath);
								String submissionEmail2 = currentForm.processSubmissionEmail(xmlFile);
								emailSubject = currentForm.processEformSubject(xmlFile);
								int binaryOutput2 =  currentForm.getBinaryMode();
								
								Logger.debug(TAG, "SendformtoThorium submissionEmail " + submissionEmail2);
								
								
								
								// Binary mode 2 sends the bits; on failure they are saved with
								// BINARY_TRUE so the next attempt takes the saved-text branch
								// without reprocessing.
								if(binaryOutput2 ==2){
									 xmlFile = new File(formFilePath);
									 binaryOutput = currentForm.processBinaryForm(xmlFile);
									 binaryFileName = currentForm.processFreeformName(xmlFile);
									 Logger.debug(TAG,"SendformtoThorium Binary Processed Data:: "+ binaryOutput);
									 Logger.debug(TAG, "Binary Output case True");
									 currentForm =null; 
									 
									 boolean dispatchForm = sendBinaryForm(binaryOutput, formId,formProcessorFilePath);
									
									if(dispatchForm == false){
										ContentGateway.updateForm(this, formId, binaryOutput,"BINARY_TRUE",null,binaryFileName);
										return false;
									}
									return true;
								}												
								
								
								else if(binaryOutput2 == 1){
									
									// Mode 1 only produces the bits: the request completes, the
									// forms client is told and the bits are saved locally; nothing
									// goes to the beacon.
									binaryOutput = currentForm.processBinaryForm(new File(formFilePath));
									 Logger.debug(TAG,"SendformtoThorium Binary Debug Processed Data:: "+ binaryOutput);
									 Logger.debug(TAG, "Binary Output case Debug");
									 ContentGateway.completeRequest(this, currentRequestId);
									 Rules.executeSubmissionRules(formProcessorFilePath,getApplicationContext());
									 if (appMessenger != null) {
										    						
											Logger.debug(TAG, "mFormsClient not null");	
											Message m = null;
											Bundle b = new Bundle();
											b.putInt("key_request_status", 1);
											b.putLong("key_cm_id", currentRequestId);
											b.putLong("key_client_id", clientId);
											
											m = Message.obtain(null, 2);
											m.setData(b);
											
												try {
													appMessenger.send(m);
												} catch (RemoteException e) {
													Logger.errorWithStackTrace(TAG, "Error sending response to send forml: ", e);
												}
												
											} else {
												Logger.debug(TAG, "Null replyTo in send form request.");
												
											}
									 
									currentForm =null;
									clearCurrentRequest();
									FormFileUtils.saveFormBinary(getApplicationContext(), formFilePath, binaryOutput.toString());
									return true;
								}
								
								else if(binaryOutput2 ==0){
									//main template processor									
									File xmlFile2 = new File(formFilePath);
									// Mode 0 routes the main template output by its submission
									// email: "notify" shows it locally, an address mails it, and
									// no address writes it to a temp file that is dispatched.
									processedData = currentForm.processMainTemplate(xmlFile2);
									String outputFileName2 = currentForm.processFreeformName(xmlFile2);
									Logger.debug("LT process", "Request "+  currentRequestId +" formID "+ formId);
									// When the archive step produced nothing, the main output is
									// archived instead.
									int sequenceaddedflag = (processedText == null) ? 0 : 1;
									if (processedText == null) {
										processedText = processedData;
									}									
									
									String seqid = currentForm.getProcessingId();									
									SubmissionStore.markArchivedWithSequence(getApplicationContext(), currentRequestId,
											 processedText, sequenceaddedflag,seqid);
									
									Logger.debug(TAG, "SendformtoThorium Processed Data:: "+ processedData);
									
									if(submissionEmail2 != null){
										
										  if (submissionEmail2.toLowerCase().equals("notify")) {
											  showFormProcessedNotification(processedData);
												ContentGateway.completeRequest(this, currentRequestId);

												if (appMessenger != null) {
													Logger.debug(TAG, "sendform notify email");												
													Message m = null;
													Bundle b = new Bundle();
													b.putInt("key_request_status", 1);
													b.putLong("key_cm_id", currentRequestId);
													b.putLong("key_client_id", clientId);
													
													m = Message.obtain(null, 2);
													m.setData(b);
													
														try {
															appMessenger.send(m);
														} catch (RemoteException e) {
															Logger.errorWithStackTrace(TAG, "Error sending response to send forml: ", e);
														}
														
													} else {
														Logger.debug(TAG, "Null replyTo in send form request.");
														
													}
												currentForm = null;
												clearCurrentRequest();
												return true;
											} else {
												Logger.debug(TAG, "sendform send email to " + submissionEmail2);
												boolean emailSent = sendEmailForm(processedData, formId, submissionEmail2, emailSubject);
												if (!emailSent) {
													Logger.debug(TAG, "Problem sending message for form.");
													currentForm = null;
													// Saved so a retry mails this text without
													// reprocessing the form.
													ContentGateway.updateForm(this, formId,processedData, submissionEmail2, emailSubject,null);
													return false;
												} else {
													return true;
												}
											}
									}else {
											Logger.debug(TAG, "sendform not submission email or notify field case");
											Logger.debug(TAG, "sendform send file");
											File temp = File.createTempFile("PROCESSED_FORM", ".txt");										
											BufferedWriter writer = new BufferedWriter(new FileWriter(temp));
											writer.write(processedData);
											writer.close();
											// The temp path is saved on the form row, so a retry
											// takes the saved-path branch.
											ContentGateway.updateForm(this, formId,temp.getAbsolutePath(), null, null,outputFileName2);
											 outputFileName = buildFileName(formFilePath, outputFileName2, "txt");
										// A processing id from the template makes dispatchForm run
										// with sync true.
										if (seqid != null) {
											sent = dispatchForm(
													temp.getAbsolutePath(),
													outputFileName, formId,
													formProcessorFilePath, true);
											
										} else {

											if (!TextUtils.isEmpty(outputFileName)
													&& outputFileName.contains("Vanuatu")) {

												sent = sendBinaryPayload(processedText.getBytes("UTF-8"));
												return sent;
											}
											
											else{
												sent = dispatchForm(
											temp.getAbsolutePath(),
											outputFileName, formId,
											formProcessorFilePath, false);
											}									
											}
										}

									return sent;
									}

								} catch (FormProcessingException e) {
									Logger.error(TAG,"sendform Unable to process form: " + e);
							
								// Not processing, fail the request and bail out
								ContentGateway.failRequest(this, currentRequestId,"Unable to process form: " + e);
								ContentGateway.deleteForm(this, formId);

								if (appMessenger != null) {
									Bundle b = new Bundle();
									b.putInt("key_request_status", 2);
									b.putLong("key_cm_id", currentRequestId);
									b.putLong("key_client_id", clientId);
									b.putInt("key_request_type", requestType);
									
									// FailedSubmissionAlertDelay in formconfig.properties delays
									// the failure broadcast in milliseconds, as Timer takes them;
									// 0 when unset.
									long delay = 0;
									
									ConfigPropertyReader cp = new ConfigPropertyReader(getApplicationContext());
									Properties p = cp.loadFromFile("formconfig.properties");
									String alertDelay = p.getProperty("FailedSubmissionAlertDelay");
									if(alertDelay != null){
										delay = Long.parseLong(alertDelay);
									}else{
										delay = 0;
									}
									
									final Bundle finalBundle = b;

									Logger.debug(TAG, "Form submission failed.");
									
									// Each non-null messenger gets its own copy of the failure message in
									// turn. The first RemoteException skips the ones after it.
									new Timer().schedule(new TimerTask()
									{
										@Override
										public void run()
										{
											Message timerMessage = Message.obtain(null, 2);
											timerMessage.setData(finalBundle);

											try {
												if (messenger != null) messenger.send(Message.obtain(timerMessage));
												if (appMessenger != null) appMessenger.send(Message.obtain(timerMessage));
												if (alertMessenger != null) alertMessenger.send(Message.obtain(timerMessage));
												if (clientMessenger != null) clientMessenger.send(Message.obtain(timerMessage));
												if (backupMessenger != null) backupMessenger.send(Message.obtain(timerMessage));
												
											} catch (RemoteException e) {
												Logger.errorWithStackTrace(TAG, "Error sending response to send forml: ", e);
											}
										}
									}, delay);

								} else {
									Logger.debug(TAG, "Null replyTo in send form request.");
								}
								
								return false;
							} catch (IOException e) {
								Logger.errorWithStackTrace(TAG, "Error writing results to file: ", e);
								return false;
							}
							
								
							
						}
						else {
						// The labeled block lets an exception leave without setting sent, so the
						// method returns false.
						out: {
							Logger.debug(TAG, "Sending raw form file to thorium: " + formFilePath);

							try {
								sent = dispatchForm(formFilePath, buildFileName(formFilePath, null, "xml"), formId, formProcessorFilePath, false);
								} catch (Exception e) {
									Logger.errorWithStackTrace(TAG, "Error creating zip for form transmission: ", e);
									break out;
								}

						}
						}
						
						
										
					} else {
						Logger.debug(TAG, "Can't find form " + formId + "  Count = " + String.valueOf(rows.getCount()));
						rows.close();
						ContentGateway.failRequest(this, currentRequestId, "Form not found!");

						if (appMessenger != null) {
							Message m = null;
							Bundle b = new Bundle();
							b.putInt("key_request_status", 2);
							b.putLong("key_cm_id", currentRequestId);
							b.putLong("key_client_id", clientId);
							
							m = Message.obtain(null, 2);
							m.setData(b);
							
								try {
									appMessenger.send(m);
								} catch (RemoteException e) {
									Logger.errorWithStackTrace(TAG, "Error sending response to send forml: ", e);
								}
								
							} else {
								Logger.debug(TAG, "Null replyTo in send form request.");
								
							}
						}
				
		}finally {
			if(rows != null){
				rows.close();
			}
		}
		
	}
		
	
		else {
			Logger.debug(TAG, "Can't find form " + formId + " Cursor is null");
			ContentGateway.failRequest(this, currentRequestId, "Form not found!");

			if (appMessenger != null) {
				Message m = null;
				Bundle b = new Bundle();
				b.putInt("key_request_status", 2);
				b.putLong("key_cm_id", currentRequestId);
				b.putLong("key_client_id", clientId);
				
				m = Message.obtain(null, 2);
				m.setData(b);
				
					try {
						appMessenger.send(m);
					} catch (RemoteException e) {
						Logger.errorWithStackTrace(TAG, "Error sending response to send forml: ", e);
					}
					
				} else {
					Logger.debug(TAG, "Null replyTo in send form request.");
					
				}
			}

		return sent;
	}

	/**
	 * Fails the request in flight, deletes the form row and, after the configured delay, sends
	 * status 2 with the message to every registered client from a Timer thread. The bundle is
	 * filled before clearCurrentRequest, so it keeps the ids of the failed request.
	 */
	private void reportFormFailure(final long formId, String message) {

		ContentGateway.failRequest(this, currentRequestId,
				"Problem with processing file for form.");
		ContentGateway.deleteForm(this, formId);

		final Bundle responseBundle = new Bundle();
		responseBundle.putInt("key_request_status", 2);
		responseBundle.putLong("key_cm_id", currentRequestId);
		responseBundle.putLong("key_client_id", clientId);
		responseBundle.putInt("key_request_type", requestType);
		responseBundle.putString("key_request_message",
				message);

		ConfigPropertyReader configReader = new ConfigPropertyReader(
				getApplicationContext());
		Properties formProperties = configReader
				.loadFromFile("formconfig.properties");
		String alertDelayProperty = formProperties
				.getProperty("FailedSubmissionAlertDelay");
		long alertDelay;
		if (alertDelayProperty != null) {
			alertDelay = Long.parseLong(alertDelayProperty);
		} else {
			alertDelay = 0L;
		}

		Logger.debug(TAG, "Form submission failed.");

		new Timer().schedule(new TimerTask() {

			@Override
			public void run() {
				Message response = Message.obtain(null, 2);
				response.setData(responseBundle);
				try {
					// A RemoteException from one client skips the clients after it.
					if (messenger != null) {
						messenger.send(Message.obtain(response));
					}
					if (appMessenger != null) {
						appMessenger.send(Message.obtain(response));
					}
					if (alertMessenger != null) {
						alertMessenger.send(Message.obtain(response));
					}
					if (clientMessenger != null) {
						clientMessenger.send(Message.obtain(response));
					}
					if (backupMessenger != null) {
						backupMessenger.send(Message.obtain(response));
					}
				} catch (RemoteException e) {
					Logger.errorWithStackTrace(TAG,
							"Error sending response to send forml: ", e);
				}
			}
		}, alertDelay);

		clearCurrentRequest();
	}

	/**
	 * Returns the phone's last known position time, GPS before network, or 0 when neither has one.
	 * With none, updates are requested every 30 seconds on the enabled providers;
	 * onLocationChanged removes them after the first result.
	 */
	private long getGpsFixTime() {
		Logger.debug(TAG, "Getting GPS Fix");
		long mGpsFixTime = 0L;
		try {
			Location lastGpsFix = null;
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			boolean gpsEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean networkEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			Location temp = null;

			if (networkEnabled) {
				temp = locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}

			if (gpsEnabled) {
				lastGpsFix = locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}

			if (lastGpsFix != null) {
				Logger.debug(TAG, "Location provider:GPS");
			} else if (temp != null) {
				Logger.debug(TAG, "Location provider:Network");
				lastGpsFix = temp;
			}

			if (lastGpsFix != null) {
				SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
				Logger.debug(
						TAG,
						"GPS Fix:"
								+ lastGpsFix.getTime()
								+ "/"
								+ formatter.format(new Date(lastGpsFix
										.getTime())));
				mGpsFixTime = lastGpsFix.getTime();

			} else {
				Logger.debug(TAG, "GPS Fix null");
				if (gpsEnabled) {
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, 30000, 0,
							(LocationListener) this);
				}
				if (networkEnabled) {
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, 30000, 0,
							(LocationListener) this);
				}
			}
		} catch (NullPointerException e) {
		}

		return mGpsFixTime;
	}

	/**
	 * Queues the file row as a packet transfer, under its NAME or, when that is empty, the file's
	 * own name; on success the request waits for the transfer's final ACK and the file row is
	 * deleted.
	 */
	private boolean sendFileToThorium(long requestId, long fileId) {
		Cursor cursor = ContentGateway.getFile(this, fileId);
		if (cursor != null) {
			if (cursor.moveToFirst() && cursor.getCount() == 1) {
				long transferId = -1;
				String path = cursor.getString(cursor.getColumnIndex("PATH"));
				String name = cursor.getString(cursor.getColumnIndex("NAME"));
				int type = cursor.getInt(cursor.getColumnIndex("TYPE"));
				Logger.debug(TAG, "Sending file to thorium: " + path);
				Logger.debug(TAG, "Sending file to thorium: " + name);
				Logger.debug(TAG, "Sending file to thorium: " + type);
				if (name == null || name.isEmpty()) {
					transferId = queueFileTransfer((short) -1, path);
				} else {
					transferId = queueNamedFileTransfer((short) -1, path, name);
				}
				if (transferId != -1) {
					ContentGateway.markRequestAwaitingReply(this, requestId,
							transferId);
					ContentGateway.deleteFile(this, fileId);
					cursor.close();
					return true;
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return false;
	}

	/**
	 * Uploads the file over HTTP with the thorium id and type 11; a successful upload deletes the
	 * local file. A file missing on disk removes the request and returns false.
	 */
	private boolean sendFileToInternet(long requestId, long fileId) {
		Logger.debug(TAG, "Send file to internet: " + requestId + " " + fileId);
		Cursor cursor = ContentGateway.getFile(this, fileId);
		boolean ret = false;
		try {

			if (cursor == null || !cursor.moveToFirst()
					|| cursor.getCount() != 1) {

				Logger.debug(TAG, "Can't find file in DB.");
				return false;
			}

			String path = cursor.getString(cursor.getColumnIndex("PATH"));
			String name = cursor.getString(cursor.getColumnIndex("NAME"));

			File file = new File(path);

			if (!file.exists()) {

				ContentGateway.processAndDeleteRequest(this, requestId);
				return ret;
			}


			if (NetworkUtils.isNetworkAvailable(this)) {

				String mThoriumID = getThoriumIdPref();
				int type = 11;
				ret = WebServiceUtil.uploadFileCommand(this, mThoriumID, name,
						file, type);
				if (ret) {
					FileUtils.deleteFile(file);
				}
			}
		} finally {

			if (cursor != null) {
				cursor.close();
			}
		}

		return ret;
	}

	/**
	 * Packs the stored weather request into a PositionMessage with the beacon id; the constructor
	 * takes longitude before latitude. Returns true only when the beacon accepted the message.
	 */
	private boolean sendWeatherRequestToThorium(long registrationId) {

		Logger.debug(TAG, "Send weather request to thorium");

		Cursor cursor = ContentGateway.getWeatherRequest(this, registrationId);
		if (cursor != null) {
			if (cursor.moveToFirst() && cursor.getCount() == 1) {
				long requestId = cursor.getLong(cursor
						.getColumnIndex("REQUEST_ID"));
				int requestType = cursor.getInt(cursor
						.getColumnIndex("REQUEST_TYPE"));
				String areaZone = cursor.getString(cursor
						.getColumnIndex("AREA_OR_ZONE"));
				double lat = cursor.getDouble(cursor.getColumnIndex("LAT"));
				double lon = cursor.getDouble(cursor.getColumnIndex("LON"));

				Logger.debug(TAG, "Sending weather request: " + requestId + " "
						+ lat + " " + lon);

				PositionMessage message = new PositionMessage(beaconThoriumId,
						requestId, requestType, areaZone, lon, lat);

				Logger.debug(TAG, "Message: " + message.toString());

				TextMessage textMessage = new TextMessage(getBeaconType(),
						networkType);
				textMessage.setTextBytes(message.toByteArray());

				try {

					thoriumService.prepareForSending();
					if (thoriumService.sendMessage(textMessage)) {
						cursor.close();
						return true;
					}
				} catch (ThoriumException e) {
					Logger.debug(TAG, "Error sending message: " + e);
				}
			} else {
				Logger.debug(TAG, "Can't find registration " + registrationId
						+ " Count = " + String.valueOf(cursor.getCount()));
			}
			cursor.close();
		} else {
			Logger.debug(TAG, "Can't find registration " + registrationId
					+ " Cursor is null");
		}
		return false;
	}

	/**
	 * Posts the weather request to the configured url plus "weather/request/" and returns whatever
	 * isWeatherResponse says about the answer; any exception returns false.
	 */
	private boolean sendWeatherRequestToInternet(long registrationId) {

		Logger.debug(TAG, "Send weather request to Internet");

		Cursor cursor = ContentGateway.getWeatherRequest(this, registrationId);
		if (cursor != null) {
			Logger.debug(TAG, "cursor count" + cursor.getCount());
		}
		if (cursor != null) {
			try {
				Logger.debug(TAG, "cursor count" + cursor.getCount());
				if (cursor.moveToFirst() && cursor.getCount() == 1) {
					Logger.debug(TAG, "cursor inside loop" + cursor.getCount());
					long requestId = cursor.getLong(cursor
							.getColumnIndex("REQUEST_ID"));
					int requestType = cursor.getInt(cursor
							.getColumnIndex("REQUEST_TYPE"));
					String areaZone = cursor.getString(cursor
							.getColumnIndex("AREA_OR_ZONE"));
					double lat = cursor.getDouble(cursor.getColumnIndex("LAT"));
					double lon = cursor.getDouble(cursor.getColumnIndex("LON"));

					ConfigPropertyReader mConfigPropertyReader = new ConfigPropertyReader(
							getApplicationContext());
					Properties mTcpIpProperties = mConfigPropertyReader
							.loadFromFile("tcpipconfig.properties");
					Logger.debug(TAG,
							"CLSA url " + mTcpIpProperties.getProperty("url"));
					String urlString = mTcpIpProperties.getProperty("url")
							+ "weather/request/";
					Logger.debug(TAG, "CMSERVICE weather url is "
							+ urlString);
					Logger.debug(TAG, "CMSERVICE APID is "
							+ apid);

					// Type 1 sends the value as Area, type 0 as ZoneCode, others send neither
					String Area;
					if (requestType == 0) {
						Area = "";

					} else if (requestType == 1) {
						Area = areaZone;
						areaZone = "";
					} else {
						areaZone = "";
						Area = "";
					}

					try {

						// The beacon id is preferred; otherwise the cached registration id string
						// is parsed.
						if (beaconThoriumId > 0) {
							adminThoriumId = beaconThoriumId;
						} else {
							SharedPreferences prepPrefs = getSharedPreferences(
									"shared_preferences",
									AppConstants.SDK_FLAGS);
							String thoriumId = prepPrefs
									.getString(
											"SHARED_PREF_KEY_REGISTRATION_THORIUMID",
											"0");
							adminThoriumId = Integer.valueOf(thoriumId);
						}

						Logger.debug(TAG, "Area String = "
								+ Area);
						Logger.debug(TAG, "lat String = "
								+ lat);
						Logger.debug(TAG, "lon String = "
								+ lon);
						Logger.debug(TAG, "requestId String = "
								+ requestId);
						Logger.debug(TAG, "mThoriumID String = "
								+ adminThoriumId);
						Logger.debug(TAG, "type String = "
								+ requestType);
						Logger.debug(TAG, "Apid String = "
								+ apid);

						JSONObject weatherobj = new JSONObject();
						weatherobj.put("Area", Area);
						weatherobj.put("ForcastType", requestType);
						weatherobj.put("Lat", lat);
						weatherobj.put("Lon", lon);
						weatherobj.put("RequestId", requestId);
						weatherobj.put("SubArea", "");
						weatherobj.put("ThoriumId", adminThoriumId);
						weatherobj.put("Zone", "");
						weatherobj.put("ZoneCode", areaZone);

						Logger.debug(TAG, "weatherobj String = "
								+ weatherobj.toString());

						// The outer object is assembled as text around the Weather object, with
						// apid and email inserted as they stand.
						JSONObject rawJSON = new JSONObject("{\"Apid\":"
								+ this.apid + ",\"Email\":" + this.email
								+ ",\"Weather\":" + weatherobj.toString() + "}");

						Logger.debug(TAG, "rawJSON String = "
								+ rawJSON.toString());

						Map<String, String> headers = new HashMap<String, String>();
						headers.put("Content-Type", "application/json");

						String resultString = WebServiceUtil
								.readStream(WebServiceUtil.httpPost(
										this, urlString, rawJSON.toString(), headers, 0));

						Logger.debug(TAG, "JSON String = "
								+ resultString);

						return JsonResponseParser
								.isWeatherResponse(resultString);

					} catch (JSONException e1) {
						e1.printStackTrace();
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (WebServiceHttpResponseException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} finally {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Logs the error to crash reporting when it is enabled and initialized, and queues an error
	 * email as request type 0 naming the processing file and the current time.
	 */
	private void reportFormProcessingError(String formName,
			FormProcessingException e) {
		if (getResources().getBoolean(R.bool.crashLogging)
				&& Fabric.isInitialized()) {
			Crashlytics.logException(e);
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy/MM/dd HH:mm z\n", Locale.ENGLISH);
		long emailRecordId = ContentGateway
				.insertEmailContent(
						this,
						"support@vendor.example",
						"Error processing form",
						"There was a problem processing a form with "
								+ new File(formName).getName()
								+ "\n"
								+ dateFormat.format(new Date()) + "\n\n" + e);
		if (emailRecordId != -1) {
			ContentGateway.insertRequest(this, -1,
					0, emailRecordId);
		}
	}

	/**
	 * Frees the single in-flight slot; processOutgoingMessages selects a new pending row only
	 * after these have been reset.
	 */
	private void clearCurrentRequest() {
		Log.d(TAG, "CLEAR current request");
		currentRequestId = -1;
		clientId = -1L;
		currentTransferId = -1;
		requestType = -1;
	}

	/**
	 * Expands the bytes to a bit string, most significant bit first (0xA0 gives "10100000"), and
	 * parses it as a MarlinAlert. An empty alert deletes the stored alert with its typhoon name
	 * and broadcasts the removal; otherwise the alert is stored and true returned.
	 */
	private boolean handleMarlinMessage(byte[] data) {
		boolean added = false;
		StringBuilder builder = new StringBuilder(data.length * 8);
		for (int i = 0; i < data.length * 8; i++) {
			byte dataByte = data[i / 8];
			if ((dataByte << (i % 8) & 0x80) == 0) {
				builder.append('0');
			} else {
				builder.append('1');
			}
		}

		MarlinAlert alert = new MarlinAlert(builder.toString());

		if(alert.isEmpty()){

			ContentGateway.deleteMarlinWeatherAlert(getApplicationContext(), alert.alert.getTyphoonName());

			Intent mIntent = new Intent();
			mIntent.setAction("com.belvaren.demo.action.marlinweatheralertdelete");
			mIntent.putExtra(Intent.EXTRA_DATA_REMOVED,alert.alert.getTyphoonName().trim());
			sendBroadcast(mIntent);



		}else{
			ContentGateway.addMarlinWeatherAlert(this, alert.alert);
			added = true;
		}

		return added;

	}

	/**
	 * Two lowercase hex digits per byte: the bytes 0x0A and 0xFF give "0aff".
	 */
	public static String toHexString(byte[] message) {
		StringBuilder sb = new StringBuilder(message.length * 2);

		for (byte aMessage : message) {
			sb.append(String.format("%02x", aMessage & 0xff));
		}

		return sb.toString();
	}

	/**
	 * "1f" gives "11111" without leading zeros; values beyond the signed long range throw
	 * NumberFormatException.
	 */
	String hexToBinary(String hex) {
		long longValue = Long.parseLong(hex, 16);
		String longbs = Long.toBinaryString(longValue);
		return longbs;
	}

	/**
	 * Undoes the crossed mapping of sendEmail: footer is the body, body the subject, recipient the
	 * sender, sender the To list and subject the CC list. Only delivery to messenger counts as
	 * saved; a copy to clientMessenger still leaves the mail stored as received type 0, with both
	 * notifications refreshed.
	 */
	private void handleEmailMessage(ReceivedMessage message) {
		EmailMessage email = new EmailMessage();
		email.setBody(message.getFooter());
		email.setSubject(message.getBody());
		email.setFrom(message.getRecipient());
		if (message.getSender() != null) {
			String[] toAddresses = message.getSender().trim().split(",");
			for (String address : toAddresses) {
				email.addTo(address);
			}
		}
		if (message.getSubject() != null) {
			String[] ccAddresses = message.getSubject().trim().split(",");
			for (String address : ccAddresses) {
				email.addCc(address);
			}
		}
		boolean emailSaved = false;
		Bundle bundle = new Bundle();
		email.saveToBundle(bundle);
		if (messenger != null) {
			Message msg = Message.obtain(null, 5);
			msg.setData(bundle);
			try {
				messenger.send(msg);
				emailSaved = true;
			} catch (RemoteException e) {
				Logger.debug(TAG, "RemoteException sending email to client: "
						+ e);
			}
		} else if (clientMessenger != null) {
			Message msg = Message.obtain(null, 5);
			msg.setData(bundle);
			try {
				clientMessenger.send(msg);
			} catch (RemoteException e) {
				Logger.debug(TAG,
						"RemoteException sending email to home client: " + e);
			}
		}
		if (!emailSaved) {
			long emailId = ContentGateway.insertEmail(this, bundle);
			if (emailId != -1) {
				ContentGateway.insertReceived(this,
						0, emailId);

				showEmailNotification(ContentGateway
						.countReceivedOfTypeZero(this));
				showWeatherNotification(ContentGateway
						.countReceivedOfTypeOne(this));
			}
		}
	}

	/**
	 * Only an explicit "hidden" value, in any case, disables a feature; a missing file, key or any
	 * other value leaves it on.
	 */
	public static boolean isConfigEnabled(Context ctx, String key) {

		ConfigPropertyReader configReader = new ConfigPropertyReader(ctx);
		Properties properties = configReader
				.loadFromFile("formconfig.properties");
		if (properties != null) {
			String enabledStr = properties.getProperty(key);
			if (enabledStr != null && !enabledStr.isEmpty()
					&& enabledStr.equalsIgnoreCase("hidden")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The subject (getBody) is "id" for a single forecast or "id.part.total" for one piece, so
	 * "42.2.3" is part 2 of 3 for request 42. Pieces are wrapped in <PIECE:n> tags and appended to
	 * the row's FORECAST; once the count reaches the total they are assembled in order. A finished
	 * forecast goes to the alert client, or is stored as received type 1 with a notification.
	 */
	private void handleWeatherResponse(ReceivedMessage message) {
		boolean weatherSaved = false;
		long weatherId;
		long tableId = -1;
		int pieceNumber;
		int messageCount;
		int totalMessages;
		String forecastPiece = message.getFooter();
		String[] pieces = message.getBody().split("\\.");
		if (pieces.length == 1) {
			Logger.debug(TAG, "Received weather response for request: "
					+ pieces[0]);
			weatherId = Long.parseLong(pieces[0]);
			pieceNumber = 1;
			totalMessages = 1;
			messageCount = 1;
			weatherSaved = true;
		} else if (pieces.length == 3) {
			Logger.debug(TAG, "Received weather response for request: "
					+ pieces[0] + " part " + pieces[1] + " of " + pieces[2]);
			weatherId = Long.parseLong(pieces[0]);
			pieceNumber = Integer.parseInt(pieces[1]);
			totalMessages = Integer.parseInt(pieces[2]);
			messageCount = 1;
			// Part numbers must lie within 1..total; anything else is dropped.
			if (totalMessages < 1 || pieceNumber < 1
					|| pieceNumber > totalMessages) {
				Logger.error(TAG, "Weather email subject format incorrect!");
				return;
			}
			// A one-part series is complete at once.
			if (totalMessages == 1) {
				weatherSaved = true;
			}
		} else {
			Logger.error(TAG, "Weather email subject format incorrect!");
			return;
		}

		// The first piece of a multi-part forecast creates the row; later pieces append to it and
		// raise its stored count by one.
		if (!weatherSaved) {
			Cursor result = ContentGateway.getWeatherReportsByRequestId(this,
					weatherId);
			if (result != null && result.moveToFirst()) {
				tableId = result.getInt(result.getColumnIndex("_ID"));
				totalMessages = result.getInt(result
						.getColumnIndex("TOTAL_MESSAGE_COUNT"));
				messageCount = result.getInt(result
						.getColumnIndex("MESSAGE_COUNT"));
				if (totalMessages < 1 || pieceNumber > totalMessages) {
					Logger.error(TAG, "Weather email subject format incorrect!");
					result.close();
					return;
				}

				// Add received piece to forecast
				messageCount++;
				String pieceToken = "<PIECE:"
						+ String.valueOf(pieceNumber) + ">";
				String endPieceToken = "</PIECE>";
				forecastPiece = pieceToken + forecastPiece + endPieceToken;
				forecastPiece = result.getString(result
						.getColumnIndex("FORECAST")) + forecastPiece;

				if (messageCount == totalMessages) {
					weatherSaved = true;

					// Assemble pieces
					forecastPiece = assembleWeatherPieces(forecastPiece,
							totalMessages);
				}

				ContentGateway.updateWeatherReport(this, tableId, messageCount,
						forecastPiece);

			} else {
				tableId = ContentGateway.insertWeatherReport(this, weatherId,
						totalMessages,
						"<PIECE:" + String.valueOf(pieceNumber) + ">"
								+ forecastPiece + "</PIECE>");
			}

			if (result != null) {
				result.close();
			}
		}

		if (weatherSaved) {
			boolean messageDelivered = false;
			if (alertMessenger != null) {
				Message msg = Message.obtain(null, 6);
				Bundle bundle = new Bundle();
				bundle.putLong("key_weather_id", weatherId);
				bundle.putString("key_weather_forecast", forecastPiece);
				msg.setData(bundle);
				try {
					alertMessenger.send(msg);
					// Only delivery to the alert client removes the row; a clientMessenger copy
					// leaves it stored as received.
					if (tableId != -1)
						ContentGateway.deleteWeatherReport(this, tableId);
					messageDelivered = true;
				} catch (RemoteException e) {
					Logger.debug(TAG,
							"RemoteException sending email to client: " + e);
				}
			} else if (clientMessenger != null) {
				Message msg = Message.obtain(null, 6);
				Bundle bundle = new Bundle();
				bundle.putLong("key_weather_id", weatherId);
				bundle.putString("key_weather_forecast", forecastPiece);
				msg.setData(bundle);
				try {
					clientMessenger.send(msg);
				} catch (RemoteException e) {
					Logger.debug(TAG,
							"RemoteException sending email to home client: " + e);
				}
			}
			if (!messageDelivered) {
				if (tableId == -1) {
					tableId = ContentGateway.insertWeatherReport(this,
							weatherId, totalMessages, forecastPiece);
				}

				ContentGateway.insertReceived(this,
						1, tableId);
				showWeatherNotification(ContentGateway
						.countReceivedOfTypeOne(this));

			}
		}
	}

	/**
	 * Puts tagged pieces in numeric order and drops the tags; numbers outside 1..total are
	 * ignored, a repeated number keeps the last match, and DOTALL lets pieces span lines. Example:
	 * "<PIECE:2>B</PIECE><PIECE:1>A</PIECE>" gives "AB".
	 */
	private String assembleWeatherPieces(String weatherString, int totalPieces) {
		String[] pieces = new String[totalPieces];
		String pieceRegEx = "<PIECE:(\\d+)>(.*?)</PIECE>";
		Pattern pieceRegExPattern = Pattern.compile(pieceRegEx, Pattern.DOTALL);
		Matcher matcher = pieceRegExPattern.matcher(weatherString);
		while (matcher.find()) {

			int index = Integer.parseInt(matcher.group(1));
			if (index > 0 && index <= totalPieces) {
				pieces[index - 1] = matcher.group(2);
			}
		}
		StringBuilder weatherBuilder = new StringBuilder();
		for (String piece : pieces) {
			if (piece != null) {
				weatherBuilder.append(piece);
			}
		}

		return weatherBuilder.toString();
	}

    /**
     * Handles an incoming free-form message from Thorium
     */
    private void handleFreeFormMessage(AlertMessage alert) {
        // Dispatches on packet type: 7 file request, 4 transfer start, 5 transfer data, 6 transfer
        // ACK, 2 ERS ACK, 1 admin command, -69 Marlin weather signal; other types and unparsable
        // packets are dropped.
        final FreeFormMessage ffm = FreeFormMessage.parseMessage(getApplicationContext(), alert.getAlertBytes());

        if (ffm == null) {
            return;
        }

        Logger.debug(TAG, "Received FFM: " + ffm.getType());
        switch (ffm.getType()) {

            case 7:
                Logger.debug(TAG, "FREE_FORM_TYPE_FILE_REQUEST");

            /* Queue up the file transfer request */
                final ConfigStringPacket fileReqPacket = (ConfigStringPacket) ffm;
                // Queues the named file for sending back as a packet transfer.
                this.queueFileTransfer(fileReqPacket.getVersion(), fileReqPacket.getName());
                break;
            case 4:
                Logger.debug(TAG, "FREE_FORM_TYPE_FILE_START");

            /* Handle incoming file start packet */
                final TextMessagePacket startPacket = (TextMessagePacket) ffm;
                this.handleStartPacket(startPacket);
                break;
            case 5:
                Logger.debug(TAG, "FREE_FORM_TYPE_FILE_DATA");

            /* Handle incoming data packet */
                DataBlockPacket dataPacket = (DataBlockPacket) ffm;
                handleDataPacket(dataPacket);
                break;
            case 6:
                Logger.debug(TAG, "FREE_FORM_TYPE_FILE_ACK");

            /* Handle incoming ack packet */
                IdStatusPacket ackPacket = (IdStatusPacket) ffm;
                this.onTransferAck(ackPacket.getSequence());
                break;
            case 2:
                Logger.debug(TAG, "FREE_FORM_TYPE_FILE_ERS_ACK");

                /* Handle incoming ack packet */
                WeatherPointPacket erspacket = (WeatherPointPacket) ffm;
                this.onErsAckReceived(erspacket.getPayload());
                break;
            case 1:
                Logger.debug(TAG, "FREE_FORM_TYPE_ADMIN_COMMAND");

                final AdminResponsePacket pkt = (AdminResponsePacket)ffm;
                // AdminResultListener receives the packet's flags as its request id and its status
                // as its command.
                MMCallback callback = new AdminResultListener(pkt.getFlags(), pkt.getStatus());
                Logger.debug(TAG, "Received Admin Command: " + pkt.getStatus() + " for requestId: " + pkt.getFlags() + " Type " + pkt.getType() + "mArgs " + pkt.getText());
                // The status selects the command: 0 queues a config file as type 11 or 12, 1 and
                // 13 run diagnostics, 2 a database report, 3 and 6 database files, 4 communication
                // logs, 10 clears outgoing messages, 11 sends the newest crash file.
                switch (pkt.getStatus()) {
                    case 0:
                        if(pkt.getText().equals("tcpipconfig")){
                            ContentGateway.insertRequest(this, -1, 11, pkt.getFlags());
                        } else if(pkt.getText().equals("formconfig")){
                            ContentGateway.insertRequest(this, -1, 12, pkt.getFlags());
                        }
                        break;
                    case 1:
                        if (pkt.getText().equals("RunDiagnostics")) {
                            Logger.debug(TAG, "Run Diagnostics" );
                            MMRequests.requestDiagnostics(this, callback, pkt.getFlags(), true);
                        } else if (pkt.getText().equals("RunDiagnosticsLight")) {
                            Logger.debug(TAG, "Run LIGHT Diagnostics" );
                            MMRequests.requestDiagnostics(this, callback, pkt.getFlags(), false);
                        }
                        break;
                    case 2:
                        MMRequests.requestDbReport(this, callback, pkt.getFlags());
                        break;
                    case 3:
                        MMRequests.sendDatabaseFiles(this, callback, pkt.getFlags());
                        break;
                    case 4:
                        MMRequests.sendCommunicationLogs(this, callback, pkt.getFlags());
                        break;
                    case 6:
                        MMRequests.sendDatabaseFiles(this, callback, pkt.getFlags());
                        break;
                    case 10:
                        MMRequests.clearOutgoingMessages(this, callback, pkt.getFlags());
                        break;
                    case 11:
                        Logger.debug(TAG, "Get crash report request" );
                        File fl = MMRequests.findNewestFile();
                        MMRequests.sendCrashReport(this, fl != null ? fl.getPath() : null, callback, pkt.getFlags());
                        break;
                    case 13:
                        Logger.debug(TAG, "Run LIGHT Diagnostics" );
                        MMRequests.requestDiagnostics(this, callback, pkt.getFlags(), false);
                        break;
                    default:
                        break;
                }

                break;
            case -69:
                Intent marlinIntent = new Intent(this, MarlinWeatherActivity.class);
                PendingIntent pintent = PendingIntent.getActivity(this, 0, marlinIntent, 0);
                // Build the notification displayed in the notification panel
                NotificationCompat.Builder notificationMarlinBuilder = new NotificationCompat.Builder(
                    this).setSmallIcon(R.drawable.clsa_ic_launcher)
                    .setContentIntent(pintent).setContentTitle(getString(R.string.notification_marlin_weather_title))
                        .setAutoCancel(true)
                    .setContentText(getString(R.string.notification_weather_single_text));

                NotificationManager notificationWeatherManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification is shown unless the MarlinWeather config value is "hidden".
                macAddress = new ConfigPropertyReader(this).loadFromFile("formconfig.properties").getProperty("MarlinWeather");
                if(macAddress == null || !macAddress.equalsIgnoreCase("hidden")){
                    notificationWeatherManager.notify(2, notificationMarlinBuilder.getNotification());
                }

                Logger.debug(TAG, "CMService signalMarlinWeatherReceived");
                SharedPreferences sharedpref = getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
                SharedPreferences.Editor prefEditor = sharedpref.edit();
                // Read back by sendMarlinWeatherStatus for clients that ask later.
                prefEditor.putInt("SHARED_PREF_KEY_MARLIN_WEATHER", 1);
                prefEditor.commit();
                Logger.debug(TAG, "CMService signalMarlinWeatherReceived pref "+sharedpref.getInt("SHARED_PREF_KEY_MARLIN_WEATHER", 0));
                Intent intentNotification = new Intent("action_notification");
                getApplicationContext().sendBroadcast(intentNotification);
                if ( clientMessenger  != null ) {
                    Message msgSendAlertMarlinWeather = Message.obtain(null, 8);

                    // The message has data
                    Bundle msgMarlinWeatherData = new Bundle();

                    msgMarlinWeatherData.putInt("key_marlin_weather_received", 1);

                    msgSendAlertMarlinWeather.setData(msgMarlinWeatherData);

                    try {
                        clientMessenger.send(msgSendAlertMarlinWeather);

                    } catch (RemoteException e) {
                        Logger.debug(TAG, "RemoteException sending email to client: " + e);
                    }

                }


                break;
            case -18:
                Logger.debug(TAG, "CMService signalMarlinWeatheralertReceived");
                break;
            default:
                break;
        }
    }

    /**
     * Receives the result of an admin command and records it as a request
     */
    private class AdminResultListener implements MMCallback {

        /**
         * Request id and command of the admin packet this listener answers.
         */
        private short requestId;
        private byte command;

        public AdminResultListener(short requestId, byte command) {
            this.requestId = requestId;
            this.command = command;
        }

        /**
         * Stores the result as an internal -4 request whose ref id packs status above bit 28,
         * command above bit 24 and the request id; processOutgoingMessages decodes it and sends
         * the reply. Example: status 0, command 2, request 5 gives 33554437. The stored message is
         * the file name on success, the error text otherwise.
         */
        @Override
        public void onResult(int status, String mesg, String filename) {
            Log.d(TAG, "CMService onCommandResult");

            // results of commands 1 and 11 are not stored
            if (command != 1
                    && command != 11) {
                // pack status, command and request id into one id
                long reqID = (long) (status * 0x10000000) + command * 0x1000000 + requestId;
                ContentGateway.insertRequestWithMessage(CMService.this, 0L, -4, status == 0 ? filename : mesg, reqID);

            }

            Logger.debug(TAG, "AdminResultListener mCommand " + command);
            Logger.debug(TAG, "AdminResultListener mRequestId " + requestId);
            Logger.debug(TAG, "AdminResultListener message " + mesg);
            Logger.debug(TAG, "AdminResultListener filename " + filename);
        }


    }


    /**
     * Create and queue a file transfer request
     *
     * @param fname file to send
     * @return unique Id for this request. Used to query actual progress
     * of the request in the database
     */
    private long queueFileTransfer(short version, String fname) {

        // Uses the file's base name as the transfer name.
        return queueTransfer(version, fname, new File(fname).getName(), false);

    }

    /**
     * Create and queue a file transfer request under the given name
     *
     * @param fname file to send
     * @return unique Id for this request. Used to query actual progress
     * of the request in the database
     */
    private long queueNamedFileTransfer(short version, String fname, String cloudfilename) {

        return queueTransfer(version, fname, cloudfilename, false);

    }


    /**
     * Adds a transfer row and a -2 request pointing at it; the poll that picks that request sends
     * packet 0. Returns the transfer row id, or -1 when the file is missing or the insert fails.
     * It also clears the current request, so callers save currentRequestId beforehand.
     */
    private long queueTransfer(short version, String fname, String cloudfilename, boolean errs) {

        long reqId = -1;

        int sz = 1500;

        if (errs) {
            // block size of an ERS packet
            sz = 1994;
        }

		/* If the path isn't absolute,
         * resolve it against the external storage directory
		 */
        final File file = new File(fname);
        File newFile = file;
        if (!file.isAbsolute()) {
            newFile = new File(Environment.getExternalStorageDirectory(), fname);
        }

        if (newFile.exists()) {

            Logger.debug(TAG, "Adding transfer request for file: " +
                    newFile.getAbsolutePath());

            short pktCount = 0;
            if (!errs) {
                // find number of packets we'll have to send
                pktCount = (short) (newFile.length() / 1500L);
                // Example: 3200 bytes give 3200/1500 = 2 full packets, plus 1 for the 200 bytes
                // left, 3 in total.
                if (newFile.length() % 1500L > 0L) {
                    pktCount++;
                }
            } else {
                // find number of packets we'll have to send for an ERS packet
                pktCount = 1;
                // ERS: the first packet holds 1963 bytes and each later one 1994, so 5000 bytes
                // give (5000 - 1963 + 1993) / 1994 + 1 = 3 packets.
                if (newFile.length() > 1963L) {
                    pktCount = (short) ((newFile.length() - 1963L + 1993L) / 1994L + 1);
                }

            }
            // create a new transfer ID
            int transferId = nextTransferId();

            // insert a new entry in the transfer queue
            reqId = ContentGateway.insertTransferWithLocalPath(this, newFile.getAbsolutePath(), cloudfilename, false,
                    transferId, pktCount, sz, (int) newFile.length());

            if (reqId != -1) {

                ContentGateway.insertRequest(this, -1, -2,
                        reqId);

                // Callers have read currentRequestId before this point.
                clearCurrentRequest();

            }

        } else {
            Logger.debug(TAG, "File does not exist: " + newFile.getAbsolutePath());
        }
        return reqId;
    }

    /**
     * ERS variant: the packet count comes from the UTF-8 size of cloudfilename with the same
     * 1963/1994 split, the packet size is 1994, and sequenceNumber is stored as the transfer's
     * name. It also clears the current request.
     */
    private long queueErsTransfer(short version, String fname,  String sequenceNumber, String cloudfilename) {

        long reqId = -1;

        /* If the path isn't absolute,
         * resolve it against the external storage directory
		 */
        final File file = new File(fname);
        File newFile = file;
        if (!file.isAbsolute()) {
            newFile = new File(Environment.getExternalStorageDirectory(), fname);
        }

        int szBytes = 0;
        if (newFile.exists() && cloudfilename != null) {

            try {
                szBytes = cloudfilename.getBytes("UTF-8").length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }


            Logger.debug(TAG, "Adding transfer request for ERS file: " +
                    newFile.getAbsolutePath());

            short pktCount = 1;
            if (szBytes > 1963){
                pktCount = (short) ((szBytes - 1963 + 1993) / 1994 + 1);
            }

            // create a new transfer ID
            int transferId = nextTransferId();

            // insert a new entry in the transfer queue
            reqId = ContentGateway.insertTransferWithLocalPath(this, newFile.getAbsolutePath(), sequenceNumber, false,
                    transferId, pktCount, 1994, szBytes);

            if (reqId != -1) {

                ContentGateway.insertRequest(this, -1, -2,
                        reqId);

                clearCurrentRequest();

            }

        }
        return reqId;
    }

    /**
     * Process and send the next packet of the current transfer
     */
    private void processNextTransferPacket() {

        // Get the transfer data
        final Cursor cursor = ContentGateway.getTransfer(this, currentTransferId);

        // Runs after a packet send is confirmed: counts the packet, advances the block status and
        // either queues the next packet or waits for an ACK. Statuses 0 to 4 count packets in a
        // block of five, 5 waits for the ACK, and 6 (set by finishBlock after a timeout) resends
        // with an ACK request, then waits again. Example: for 12 packets, packets 1 to 5 leave
        // statuses 1 to 5, so the fifth waits.
        if (cursor != null && cursor.moveToFirst()) {

            int packetCount = cursor.getInt(cursor.getColumnIndex("PACKET_COUNT"));
            int packetsReceived = cursor.getInt(cursor.getColumnIndex("PACKETS_RECEIVED"));
            int currentBlock = cursor.getInt(cursor.getColumnIndex("CURRENT_BLOCK"));
            int currentBlockStatus = cursor.getInt(cursor.getColumnIndex("CURRENT_BLOCK_STATUS"));
            int transferId = cursor.getInt(cursor.getColumnIndex("TRANSFER_ID"));

            Logger.debug(TAG, "Processing transfer: " + transferId + " " + packetsReceived + " " + currentBlock + " " + currentBlockStatus);
            // block status 5 means the transfer is waiting for its ACK
            if (currentBlockStatus == 5) {
                Logger.error(TAG, "In processNextTransferPacket while waiting for ACK!");
                cursor.close();
                return;
            }

            packetsReceived++;
            // advance the block status
            switch (currentBlockStatus) {
                case 0:
                    currentBlockStatus = 1;
                    break;
                case 1:
                    currentBlockStatus = 2;
                    break;
                case 2:
                    currentBlockStatus = 3;
                    break;
                case 3:
                    currentBlockStatus = 4;
                    break;
                case 4:
                case 6:
                    currentBlockStatus = 5;
                    break;
                default:
                    break;
            }

            // After the last packet the transfer waits for the ACK
            if (packetsReceived == packetCount) {
                currentBlockStatus = 5;
            }

            ContentGateway.updateTransferProgress(CMService.this, currentTransferId, packetsReceived, 0, currentBlock, currentBlockStatus);

            if (currentBlockStatus == 5) {


                // single packet transfer needs the ACK processed
                if (packetCount == 1) {
                    cursor.close();
                    onTransferAck((short) transferId);
                } else {
                    // time out after 30 minutes if no ACK is received
                    Message msg = handler.obtainMessage(-2, transferId, 0);
                    handler.sendMessageDelayed(msg, 1800000L);
                }

            } else {
                // queue the next packet and drop the current request
                ContentGateway.insertRequest(CMService.this, 0, -2, currentTransferId);
                // The finished request is replaced by a fresh -2 row so the same transfer goes out
                // again as a new request.
                ContentGateway.deleteRequest(CMService.this, currentRequestId);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Should be called when an ACK is received for the transferId
     */
    private void onTransferAck(short transferId) {

        // Handles an ACK for an outgoing transfer: cancels the ACK timeout, then, if the transfer
        // was waiting, either finishes it (file closed, awaiting request completed, client told
        // status 1) or opens the next block at the packet count and queues the next packet.
        Logger.debug(TAG, "Received ACK for transfer: " + transferId);

        // Removes every pending -2 timeout, not only this transfer's, since Handler matches
        // messages by what alone.
        handler.removeMessages(-2);

        // Get the packet entry for this transfer
        final Cursor cursor = ContentGateway.getOutgoingPackets(this, transferId);
        if ( cursor != null ) {
            try {
                if ( cursor.moveToFirst() ) {
                    Logger.debug(TAG, "Found DB entry for transfer: " + transferId);
                    long outboxId = cursor.getLong(cursor.getColumnIndex("_ID"));
                    int ttlPackets = cursor.getInt(cursor.getColumnIndex("PACKET_COUNT"));
                    int packetsReceived = cursor.getInt(cursor.getColumnIndex("PACKETS_RECEIVED"));
                    int currentBlockStatus = cursor.getInt(cursor.getColumnIndex("CURRENT_BLOCK_STATUS"));
                    cursor.getShort(cursor.getColumnIndex("TRANSFER_REQUEST_ID"));
                    Logger.debug(TAG, "Process next transfer block: " + packetsReceived + " " + currentBlockStatus);
                    if (currentBlockStatus == 5) {

                        // Transfer completed
                        if (ttlPackets == packetsReceived ) {
                            Logger.debug(TAG, "Transfer complete: " + transferId);
                            if (openFiles.containsKey(transferId)) {
                                try {
                                    openFiles.get(transferId).close();
                                } catch (IOException e) {

                                }
                                openFiles.remove(transferId);
                            }

                            // Find the request this transfer belongs to
                            Cursor c = ContentGateway.getAwaitingReplyByRefId(CMService.this, transferId);
                            if (c != null) {
                                try {
                                    if (c.moveToFirst()) {
                                        long id = c.getLong(c.getColumnIndex("_ID"));
                                        long clsaId = c.getLong(c.getColumnIndex("CLIENT_ID"));
                                        int type = c.getInt(c.getColumnIndex("TYPE"));

                                        ContentGateway.completeRequest(this, id);

                                        // Form request types reply to the forms client; everything
                                        // else to the file client.
                                        Messenger messenger = backupMessenger;
                                        if ( (type & 0xffff) == 6
                                                || type == 7
                                                || type == 8
                                                || type == 9){
                                            messenger = appMessenger;
                                        }
                                        if ( messenger != null ) {
                                            Bundle data = new Bundle();
                                            data.putInt("key_request_status", 1);
                                            data.putLong("key_cm_id", id);
                                            data.putLong("key_client_id", clsaId);
                                            final Message message = Message.obtain(null, 2);
                                            message.setData(data);
                                            try {
                                                messenger.send(message);
                                            } catch (RemoteException e) {
                                                Logger.errorWithStackTrace(TAG,"Error sending response form/file transfer: ", e);
                                            }
                                        }
                                    } else {
                                        Logger.error(TAG, "No associated entry in request DB for transfer: " + transferId);
                                    }
                                } finally {
                                    c.close();
                                }
                            }

                        } else {
                            // Update the block count
                            ContentGateway.updateTransferProgress(this, outboxId, packetsReceived, 0, packetsReceived, 0);
                            ContentGateway.insertRequest(this, -1, -2, outboxId);
                        }
                    } else {
                        Logger.error(TAG, "In processNextTransferBlock but not waiting for ACK!");
                    }
                } else {
                    Logger.error(TAG, "No entries in DB for transfer: " + transferId);
                }
            } finally {
                cursor.close();
            }
        } else {
            Logger.error(TAG, "Null cursor for transfer: " + transferId);
        }
    }

    /**
     * Should be called when an ACK is received for the ERS response
     */
    private void onErsAckReceived(byte[] pktPayload) {

        // Handles an ERS reply, which names its transfer by sequence number: "SQ/123/..." gives
        // "123", mapped to the client request and then to the transfer. On completion the request
        // is completed for ACK (status 1), failed for NAK (status 2), or left unchanged with
        // status 3 when neither word appears.
        handler.removeMessages(-2);

        // the sequence number follows "SQ/" and ends at the next "/"
        String ackString = new String(pktPayload);

        Logger.debug(TAG, "Received ERS ACK for transfer: " + ackString);

        if(ackString.contains("SQ/")){
            int indexpos = ackString.indexOf("SQ/") + 3;
            String seq = ackString.substring(indexpos, ackString.indexOf("/",indexpos));
            Logger.debug(TAG, "Received ERS ACK for sequence number: " + seq);

            long clientRequest = SubmissionStore.getClientRequestIdBySequence(getApplicationContext(), seq);
            if(clientRequest != -1){
                short transferId = ContentGateway.getRefIdByClientId(getApplicationContext(), clientRequest);


                // Get the packet entry for this transfer
                final Cursor cursor = ContentGateway.getOutgoingPackets(this, transferId);
                Logger.debug(TAG, "Found DB entry for transfer: " + transferId + " client: " + clientRequest);

                if ( cursor != null ) {
                    try {
                        if ( cursor.moveToFirst() ) {
                            Logger.debug(TAG, "Found DB entry for transfer: " + transferId);
                            long outboxId = cursor.getLong(cursor.getColumnIndex("_ID"));
                            int ttlPackets = cursor.getInt(cursor.getColumnIndex("PACKET_COUNT"));
                            int packetsReceived = cursor.getInt(cursor.getColumnIndex("PACKETS_RECEIVED"));
                            int currentBlockStatus = cursor.getInt(cursor.getColumnIndex("CURRENT_BLOCK_STATUS"));
                            cursor.getShort(cursor.getColumnIndex("TRANSFER_REQUEST_ID"));
                            Logger.debug(TAG, "Process next transfer block: " + packetsReceived + " " + currentBlockStatus);
                            if (currentBlockStatus != 5) {
                                Logger.error(TAG, "In processNextTransferBlock but not waiting for ACK!");
                                cursor.close();
                                return;
                            }

                            // Transfer completed
                            if (ttlPackets == packetsReceived ) {
                                Logger.debug(TAG, "Transfer complete: " + transferId);
                                if (openFiles.containsKey(transferId)) {
                                    try {
                                        openFiles.get(transferId).close();
                                    } catch (IOException e) {

                                    }
                                    openFiles.remove(transferId);
                                }

                                // Find the request this transfer belongs to
                                Cursor c = ContentGateway.getAwaitingReplyByRefId(CMService.this, transferId);
                                if (c != null) {
                                    try {
                                        if (c.moveToFirst()) {
                                            long id = c.getLong(c.getColumnIndex("_ID"));
                                            long clsaId = c.getLong(c.getColumnIndex("CLIENT_ID"));
                                            int type = c.getInt(c.getColumnIndex("TYPE"));

                                            int newType = 2;

                                            if(ackString.contains("ACK")){
                                                ContentGateway.completeRequest(this, id);
                                                Logger.debug(TAG, "NEAFC return status: ACK");
                                                newType = 1;
                                            } else if (ackString.contains("NAK")){
                                                ContentGateway.failRequest(this, id, "Return status from NEAFC is NAK");
                                                Logger.debug(TAG, "NEAFC return status: NAK");
                                            } else {
                                                newType = 3;
                                            }

                                            Messenger messenger = backupMessenger;
                                            if ( (type & 0xffff) == 6
                                                    || type == 7
                                                    || type == 8
                                                    || type == 9){
                                                messenger = appMessenger;
                                            }
                                            if ( messenger != null ) {
                                                Bundle data = new Bundle();
                                                data.putInt("key_request_status", newType);
                                                data.putLong("key_cm_id", id);
                                                data.putLong("key_client_id", clsaId);
                                                final Message message = Message.obtain(null, 2);
                                                message.setData(data);
                                                try {
                                                    messenger.send(message);
                                                } catch (RemoteException e) {
                                                    Logger.errorWithStackTrace(TAG,"Error sending response form/file transfer: ", e);
                                                }
                                            }
                                        }
                                    } finally {
                                        c.close();
                                    }
                                }

                            } else {
                                // Update the block count
                                ContentGateway.updateTransferProgress(this, outboxId, packetsReceived, 0, packetsReceived, 0);
                                ContentGateway.insertRequest(this, -1, -2, outboxId);
                            }
                        } else {
                            Logger.error(TAG, "No entries in DB for transfer: " + transferId);
                        }
                    } finally {
                        cursor.close();
                    }
                } else {
                    Logger.error(TAG, "Null cursor for transfer: " + transferId);
                }

            } else {
                Logger.error(TAG, "No entries in DB for request: " + clientRequest);
            }
        }

    }

    /**
     * Sends the next packet for an ongoing outgoing transfer
     *
     * @return true for packet sent successfully, false otherwise.
     */
    private boolean sendTransferPacket(final long transferId) {
        // Sends the packet at index PACKETS_RECEIVED, which counts the packets already sent. The
        // source file stays open in openFiles across calls. Packet 0 carries the header (size,
        // count and names, or the ERS timestamp); later packets are DataBlockPackets. Returns true
        // once the packet was handed to the beacon, whatever sendMessage returned; ERS transfers
        // return false when the beacon has no position time.
        boolean retval = false;
        Cursor cursor = ContentGateway.getTransfer(this, transferId);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                short packetCount = cursor.getShort(cursor.getColumnIndex("PACKET_COUNT"));
                short packetsReceived = cursor.getShort(cursor.getColumnIndex("PACKETS_RECEIVED"));
                int byteCount = cursor.getInt(cursor.getColumnIndex("BYTE_COUNT"));
                int currentBlockStatus = cursor.getInt(cursor.getColumnIndex("CURRENT_BLOCK_STATUS"));
                short txid = cursor.getShort(cursor.getColumnIndex("TRANSFER_ID"));
                short reqId = cursor.getShort(cursor.getColumnIndex("TRANSFER_REQUEST_ID"));
                String transferPath = cursor.getString(cursor.getColumnIndex("TRANSFER_PATH"));
                String localPath = cursor.getString(cursor.getColumnIndex("LOCAL_PATH"));
                int packetSize = cursor.getInt(cursor.getColumnIndex("PACKET_SIZE"));
                
                Logger.debug(TAG, "File transfer: "+ txid + " Sending " + packetsReceived + " of " + packetCount);
                File transferFile = new File(transferPath);
                if (transferFile.exists()) {
                    RandomAccessFile raf;
                    
                    try {
                        //Find an already existing open file
                        raf = openFiles.get(txid);
                        if (raf == null) {
                            //If it does not exist, add a new file
                            raf = new RandomAccessFile(transferFile, "r");
                            openFiles.put(txid, raf);
                        }
                        FreeFormMessage packet = null;
                        if (packetSize == 1994){
                            // Paths containing "txt" turn off forced GPS in the ERS header.
                            boolean forceGps = true;
                            if (transferPath.contains("txt"))
                                forceGps = false;
                            long dateVal = -1;
                            Vms vmsDate = null;
                            try {
                                if (thoriumService.isConnected()){
                                    updateBeaconType();
                                    vmsDate = thoriumService.getVms(getBeaconType(), false);
                                }
                                if (vmsDate != null  && vmsDate.getReceivedTime() != null){
                                    Logger.debug(TAG, "VMS Date millis: " + vmsDate.getReceivedTime().getTime() + " " 
                                            + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(vmsDate.getReceivedTime().getTime())));
                                    dateVal = vmsDate.getReceivedTime().getTime();
                                }
                                else
                                    return retval;
                            } catch (ThoriumException e) {}
                            boolean valid = dateVal > 0;
                            // Reached only when reading the position threw; non-legacy devices
                            // then use the phone's last position time, while valid stays false.
                            if (dateVal < 0) {
                                if (!DeviceInfoUtil.isIxDevice()){
                                    dateVal = getGpsFixTime();
                                }
                            }
                            Logger.debug(TAG, "ERS File Transfer");
                            // Packet 0 starts at offset 0 and packet 1 at 1963, directly after the
                            // 1963 bytes of packet 0. From packet 2 on, the offset is
                            // 1963 + (packetsReceived - 1) * 1994, e.g. 3957 for packet 2.
                            if (packetsReceived == 1){
                                raf.seek(packetsReceived * 1963);
                            } else{
                                raf.seek(packetsReceived == 0 ? 0 : 1963 + (packetsReceived - 1) * 1994);
                            }
                            byte data[] = null;
                            if (packetsReceived == 0)
                                data = new byte[1963];
                            else
                                data = new byte[1994];
                            // The last packet may be short; only the bytes actually read go into
                            // the packet.
                            int dataSize = raf.read(data);
                            ByteBuffer buf = ByteBuffer.wrap(data, 0, dataSize);
                            byte[] temp = new byte[buf.remaining()];
                            buf.get(temp);
                            if (packetsReceived == 0){
                                Logger.debug(TAG, "ERS Timestamp:" + dateVal);
                                // The ACK-request flag is set when the block status is 6, i.e.
                                // when resending after a timeout.
                                packet = new LbrMessagePacket(beaconThoriumId, reqId,  txid, currentBlockStatus == 6, packetCount, forceGps, dateVal, valid, temp);
                            } else {
                                packet = new DataBlockPacket(beaconThoriumId, reqId, txid, currentBlockStatus == 6,  packetsReceived,  temp);
    
                            }
                        } else {
                            // Standard transfers: packet n starts at n * 1500, so packet 2 starts
                            // at 3000.
                            raf.seek(packetsReceived * 1500);
                            byte data[] = new byte[1500];
                            int dataSize = raf.read(data);
                            ByteBuffer buf = ByteBuffer.wrap(data, 0, dataSize);
                            byte[] temp = new byte[buf.remaining()];
                            buf.get(temp);
                            if (packetsReceived == 0)
                            {
                                packet = new TextMessagePacket(beaconThoriumId, reqId, txid, currentBlockStatus == 6, packetCount, (short)(1500),  byteCount, localPath, temp);
                            } else {
                                packet = new DataBlockPacket(beaconThoriumId, reqId, txid, currentBlockStatus == 6,  packetsReceived,  temp);
    
                            }
                        }
                        
                        if (packet != null) {
                            TextMessage txtmsg = new TextMessage(getBeaconType(), networkType);
                            txtmsg.setTextBytes(packet.toByteArray());
                            thoriumService.prepareForSending();
                            thoriumService.sendMessage(txtmsg);
                            StringBuilder sb = new StringBuilder();
                            for (byte b : packet.toByteArray()) {
                                sb.append(String.format("%02x ", b));
                            }
                            Logger.debug(TAG, "FreeForm to byte array:" + sb.toString());
                            cursor.close();
                            retval = true; // no exception for sending the packet to Thorium.
                        }
                    } catch (IOException ioe) {
                        Logger.errorWithStackTrace(TAG, "Error reading file during file transfer: " + transferPath + " : ", ioe);
                    } catch (ThoriumException e) {
                        Logger.errorWithStackTrace(TAG, "Error sending packet for file transfer: ", e);
                    } finally {
                        cursor.close();
                    }
                } else {
                    Logger.error(TAG, "File does not exist for transfer: "+ transferFile.getAbsolutePath());
                }
            }
            cursor.close();
        } else {
            Logger.error(TAG, "Can't find transfer entry for id: "+ transferId);
        }
        return retval;
    }

    /**
     * A file transfer block has finished.  If the current block is in status 5, the block is marked
     * with status 6 and a finish request is queued.
     *
     * @param packetNumber Transfer id of the block that had the ACK requested.
     */
    private void finishBlock(final int packetNumber) {
        // The transfer is looked up by the transfer id carried in packetNumber.
        Cursor cursor = ContentGateway.getOutgoingPackets(this, (short) packetNumber);
        // Runs from the -2 timeout 30 minutes after a block went unacknowledged. Only a transfer
        // still waiting (status 5) changes: the sent count is set back to CURRENT_BLOCK, the
        // status becomes 6 and a new -2 request makes the next poll resend the block asking for an
        // ACK.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    long id = cursor.getLong(cursor.getColumnIndex("_ID"));
                    int currentBlock = cursor.getInt(cursor.getColumnIndex("CURRENT_BLOCK"));
                    int blockStatus = cursor.getInt(cursor.getColumnIndex("CURRENT_BLOCK_STATUS"));
                    if (blockStatus == 5) {
                        ContentGateway.updateTransferProgress(this, id, currentBlock, 0, currentBlock, 6);
                        ContentGateway.insertRequest(this, 0, -2, id);
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Handler for received start packet indicating that a file transfer is beginning.
     *
     * @param packet TextMessagePacket received, hopefully start packet for transfer.
     */
    private void handleStartPacket(final TextMessagePacket packet) {
        // Starts or resumes an incoming transfer. A known transfer id only gets a new ACK when one
        // is asked for. A new one must name a relative path inside the app's external files
        // folder. Single-packet files are written and handled at once; larger ones go to a temp
        // file tracked by a transfer row, and data packets that arrived before this start packet
        // are replayed.
        Logger.debug(TAG, "Received START packet: " + packet.getFileName() + " " + packet.getMessageId() + " " +
                packet.getTransferId() + " " + packet.getPacketCount() + " " + packet.getByteCount() + " " + packet.getPacketSize());
        // Check if the transfer has already started
        Cursor matchingTransfers = ContentGateway.getIncomingPackets(this, packet.getTransferId());
        if (matchingTransfers != null && matchingTransfers.moveToFirst()) { // Transfer already known
            Logger.debug(TAG, "Transfer already exists!");
            if (packet.isAckRequested()) { // Just send another ACK.
                Logger.debug(TAG, "ACK requested.");
                ContentGateway.insertRequest(this, 0, -3, packet.getTransferId());
                int progress = matchingTransfers.getInt(matchingTransfers.getColumnIndex("BYTES_RECEIVED"));
                ContentGateway.updateTransferProgress(this, packet.getTransferId(), 1, progress, 1, 0);
            }
            // Else, don't do anything.
        } else {
            Logger.debug(TAG, "New transfer");
            // Path must be relative to the app files dir.
            File filesDir = this.getExternalFilesDir(null);
            File filePath = new File(filesDir, packet.getFileName());
            // Rejects absolute names and names that resolve outside filesDir, such as "../x".
            if (packet.getFileName().startsWith(File.separator) || !isWithinDirectory(filesDir, filePath)) {
                Logger.error(TAG, "Bad file in received transfer: " + packet.getTransferId() + " " + packet.getFileName());
            } else {
                if (packet.getPacketCount() == 1) {
                    Logger.debug(TAG, "Single packet file.");
                    // Received a single packet transfer. Did we already get this file?
                    if (filePath.exists() && filePath.length() == packet.getByteCount()) {
                        Logger.debug(TAG, "File exists and is correct size.  Sending ACK.");
                        // We already got this one. Just send another ack.
                        ContentGateway.insertRequest(this, 0, -3, packet.getTransferId());
                    } else {
                        // Write the file to disk
                        Logger.debug(TAG, "Writing data to file, length: "+ packet.getData().length);
                        try {
                            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));
                            bos.write(packet.getData());
                            bos.close();
                            handleReceivedFile(filePath);
                        } catch (IOException e) {
                            Logger.errorWithStackTrace(TAG, "Unable to write file: ", e);
                        } finally {
                            // The ACK is queued in finally, so it goes out even when writing the
                            // file failed.
                            ContentGateway.insertRequest(this, 0, -3, packet.getTransferId());
                        }
                    }
                } else {
                    // Check for a RAF entry.  If it's there, this is a weird error condition.
                    RandomAccessFile tempFile = inputFiles.get(packet.getTransferId());
                    if (tempFile != null) {
                        Logger.debug(TAG, "RAF exists!");
                        if (packet.isAckRequested()) {
                            // Resend the ACK.
                            ContentGateway.updateTransferProgress(this, matchingTransfers.getLong(matchingTransfers.getColumnIndex("_ID")), 1, packet.getPacketSize(), 1, 0);
                            ContentGateway.insertRequest(this, 0, -3, packet.getTransferId());
                        }
                    } else {
                        try {
                            // Else, this is a new file transfer.
                            // Write the packet to a temp file on disk, and create a DB entry for tracking.
                            Logger.debug(TAG, "Creating temp file for reception.");
                            File temp = File.createTempFile("RECEIVED_", null);
                            Logger.debug(TAG, "Writing transfer " + packet.getTransferId() + " to " + temp.getAbsolutePath());
                            tempFile = new RandomAccessFile(temp, "rw");
                            inputFiles.put(packet.getTransferId(), tempFile);
                            tempFile.write(packet.getData());
                            long id = ContentGateway.insertTransferWithLocalPath(this, temp.getAbsolutePath(), filePath.getAbsolutePath(), true, packet.getTransferId(),  packet.getPacketCount(), packet.getPacketSize(), packet.getByteCount());
                            if (id != -1) {
                                if (packet.isAckRequested()) {
                                    // ACK requested.  Send an ACK
                                    Logger.debug(TAG, "ACK requested.  Sending ACK.");
                                    ContentGateway.updateTransferProgress(this, id, 1, packet.getPacketSize(), 1, 0);
                                    ContentGateway.insertRequest(this, 0, -3, packet.getTransferId());
                                } else {
                                    // First message in transfer.  Update transfer status.
                                    Logger.debug(TAG, "Updating transfer DB.");
                                    // Bit 0 of the block status marks packet 0 as received.
                                    ContentGateway.updateTransferProgress(this, id, 1, packet.getPacketSize(), 0, 1);
                                }
                                // See if any orphans exist and reprocess them if necessary.
                                ArrayList<DataBlockPacket> orphans = ContentGateway.getOrphansByTransferId(this, packet.getTransferId());
                                if (orphans != null && orphans.size() > 0) {
                                    for (DataBlockPacket orphan : orphans) {
                                        handleDataPacket(orphan);
                                    }
                                    ContentGateway.deleteOrphansByTransferId(this, packet.getTransferId());
                                }
                            }
                        } catch (IOException e) {
                            Logger.errorWithStackTrace(TAG, "Unable to write file: ", e);
                            if (matchingTransfers != null) {
                                matchingTransfers.close();
                            }
                        }
                    }
                }
            }
        }
        if (matchingTransfers != null) {
            matchingTransfers.close();
        }
    }

    /**
     * Handle receiving a data packet for an existing file transfer.
     *
     * @param packet Data packet to process.
     */
    private void handleDataPacket(final DataBlockPacket packet) {
        // Writes one data packet into the transfer's temp file. Packets are accepted within five
        // of CURRENT_BLOCK, and the block status holds one bit per window slot so duplicates are
        // not counted twice. An ACK request slides the window by one, a full window (31) moves it
        // by five, and the last packet completes the file. Packets without a start packet are kept
        // as orphans.
        Cursor cursor = ContentGateway.getIncomingPackets(this, packet.getTransferId());
        if (cursor != null && cursor.moveToFirst()) {
            Logger.debug(TAG, "Received data packet: " + packet.getMessageId() + " " + packet.getTransferId() + " " + packet.getSequenceNumber());
            // Active xfer. Process!
            // Get the transfer state.
            long id = cursor.getLong(cursor.getColumnIndex("_ID"));
            short packetsReceived = cursor.getShort(cursor.getColumnIndex("PACKETS_RECEIVED"));
            short packetCount = cursor.getShort(cursor.getColumnIndex("PACKET_COUNT"));
            int bytesReceived = cursor.getInt(cursor.getColumnIndex("BYTES_RECEIVED"));
            int byteCount = cursor.getInt(cursor.getColumnIndex("BYTE_COUNT"));
            short packetSize = cursor.getShort(cursor.getColumnIndex("PACKET_SIZE"));

            short currentBlock = cursor.getShort(cursor.getColumnIndex("CURRENT_BLOCK"));
            short currentBlockStatus = cursor.getShort(cursor.getColumnIndex("CURRENT_BLOCK_STATUS"));
            String tempPath = cursor.getString(cursor.getColumnIndex("TRANSFER_PATH"));
            String actualPath = cursor.getString(cursor.getColumnIndex("LOCAL_PATH"));

            File receivingFile = new File(tempPath);
            Logger.debug(TAG, "Received file path: "+ receivingFile.getAbsolutePath());
            Logger.debug(TAG, "handleIncomingTransferData packetsReceived: "+ packetsReceived);
            Logger.debug(TAG, "handleIncomingTransferData packetCount: "+ packetCount);
            Logger.debug(TAG, "handleIncomingTransferData bytesReceived: "+ bytesReceived);
            Logger.debug(TAG, "handleIncomingTransferData byteCount: "+ byteCount);
            Logger.debug(TAG, "handleIncomingTransferData packetSize: "+ packetSize);
            Logger.debug(TAG, "handleIncomingTransferData currentBlock: "+ currentBlock);
            Logger.debug(TAG, "handleIncomingTransferData currentBlockStatus: "+ currentBlockStatus);

            // Example: CURRENT_BLOCK 5 and sequence 7 give position 2 and mask 4, so status
            // 0b00011 becomes 0b00111.
            int position = packet.getSequenceNumber() - currentBlock;
            // check that the packet sequence number is within window.
            boolean inWindow = position >= 0 && position < 5;

            if (inWindow) {
                if (receivingFile.exists()) {
                    RandomAccessFile receivingRaf = inputFiles.get(packet.getTransferId());
                    // The map does not survive a restart; the temp file is reopened from the row's
                    // TRANSFER_PATH.
                    if (receivingRaf == null) {
                        Logger.debug(TAG, "RAF needs to be created.  Did we restart?");
                        try {
                            receivingRaf = new RandomAccessFile(receivingFile, "rw");
                            inputFiles.put(packet.getTransferId(), receivingRaf);
                        } catch (FileNotFoundException e) {
                            Logger.errorWithStackTrace(TAG, "Unable to recreate RAF! ", e);
                        }
                    }
                    if (receivingRaf != null) {
                        try {
                            // Write the packet and update the entry
                            Logger.debug(TAG, "Writing data to file: "+ packet.getData().length);
                            // Offset is sequence times packet size, so sequence 3 of 1500-byte
                            // packets lands at 4500.
                            receivingRaf.seek(packet.getSequenceNumber() * packetSize);
                            receivingRaf.write(packet.getData());
                            short bitMask = (short) (1 << position); // make a bitmask to use for checking packet status
                            // Only count the packet if it was not already received in this block.
                            if ((currentBlockStatus & bitMask) == 0) {
                                bytesReceived += packet.getData().length;
                                packetsReceived ++;
                            }
                            currentBlockStatus |= bitMask; // Check off this packet for this block
                            if (packet.isAckRequested()) {
                                // ACK required for this packet.
                                Logger.debug(TAG, "ACK requested, resetting block info.");

                                ContentGateway.insertRequest(this, packet.getSequenceNumber(), -3, packet.getTransferId());
                                // Sliding by one shifts the status right, so bit 0 again stands
                                // for the new CURRENT_BLOCK.
                                if (packet.getSequenceNumber() == currentBlock) {
                                    // Everything looks good, so reset the block with a new block status
                                    ContentGateway.updateTransferProgress(this, id, packetsReceived, bytesReceived, (short)(currentBlock+1), (short)(currentBlockStatus >>> 1));
                                } else {
                                    Logger.debug(TAG, "Protocol error!  Ack requested for packet in middle of block! Block: " + currentBlock + " Packet: " + packet.getSequenceNumber());
                                }
                            } else {
                                // Check if this is a final packet transfer condition
                                if (packetsReceived == packetCount) {
                                    // All packets received. Delete the incoming entry.
                                    Logger.debug(TAG, "Done with file");
                                    ContentGateway.insertRequest(this, packet.getSequenceNumber(), -3, packet.getTransferId());
                                    ContentGateway.updateTransferProgress(this, id, packetsReceived, bytesReceived, currentBlock, currentBlockStatus);
                                    receivingRaf.close();
                                    inputFiles.remove(packet.getTransferId());
                                    ContentGateway.deleteTransfer(this, id);
                                    // The temp file is copied to the final path and deleted by
                                    // copyFile before the file is handled.
                                    File actual = new File(actualPath);
                                    copyFile(receivingFile, actual);
                                    handleReceivedFile(actual);
                                } else {
                                    // Check if 5 packets are received, and send another ack if necessary.
                                    if (currentBlockStatus == 31) {
                                        // Move on to the next block and reset the block status.
                                        Logger.debug(TAG, "Received 5 packets, send ACK and wait.");
                                        // 31 means all five window bits are set.
                                        ContentGateway.insertRequest(this, packet.getSequenceNumber(), -3, packet.getTransferId());
                                        ContentGateway.updateTransferProgress(this, id, packetsReceived, bytesReceived, (short)(currentBlock+5), 0);
                                    } else {
                                        // Update transfer progress.
                                        ContentGateway.updateTransferProgress(this, id, packetsReceived, bytesReceived, currentBlock, currentBlockStatus);
                                    }
                                }
                            }
                        } catch (IOException ioe) {
                            Logger.errorWithStackTrace(TAG, "Error accessing incoming file!  ", ioe);
                        }
                    }
                }

            } else if (!inWindow && packet.isAckRequested()) {
                // outside of the window size
                short nextBlock = (short) (packet.getSequenceNumber() + 1);
                // An ACK request outside the window is acknowledged and the window restarts just
                // after that packet.
                ContentGateway.insertRequest(this, packet.getSequenceNumber(), -3, packet.getTransferId());
                ContentGateway.updateTransferProgress(this, id, packetsReceived, bytesReceived, nextBlock, 0);
            }
        } else {
            // Packet for a transfer id that is not valid.  Possibly an orphan.
            Logger.error(TAG, "Received data for transfer: " + packet.getTransferId() +
                    " but no start packet! Sequence #: " + packet.getSequenceNumber());
            if (packet.isAckRequested()) {
                // This packet requires an ACK.  Send it.
                Logger.debug(TAG, "Sending requested ACK");
                ContentGateway.insertRequest(this, packet.getSequenceNumber(), -3, packet.getTransferId());
            }
            // handleStartPacket replays and deletes these orphans when the start packet arrives.
            ContentGateway.insertOrphan(this, packet);
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * @return true if the file resolves to a location below the given directory.
     */
    private static boolean isWithinDirectory(final File base, final File file) {
        // Compares canonical paths, so ".." and symbolic links are resolved first. The trailing
        // separator keeps "/a/files2" from matching base "/a/files". A null base means the current
        // directory; an I/O error counts as outside.
        try {
            String basePath = (base != null ? base : new File("")).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies a file to a destination file and deletes the source.
     *
     * @param source File to copy from.
     * @param destination File to copy to.
     * @throws IOException thrown during the copy process reading and writing.
     */
    private void copyFile(final File source, final File destination) throws IOException {
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(source));
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(destination));
        int numRead;
        byte[] buffer = new byte[10000]; // 10 kB buffer
        numRead = in.read(buffer);
        while (numRead != -1) {
            out.write(buffer,0,numRead);
            numRead = in.read(buffer);
        }
        out.close();
        in.close();
        // The source is deleted only after both streams close; an exception leaves it in place.
        source.delete();
    }

    /**
     * @return Next transfer ID, persisted in the service preferences.
     */
    private synchronized int nextTransferId() {
        // Starts at 1 on a fresh install and survives restarts because each new value is committed
        // before it is returned.
        SharedPreferences settings = getSharedPreferences("cmservice_prefs", AppConstants.SDK_FLAGS);
        int id = settings.getInt("cmservice_key_transfer_id", 0) + 1;
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("cmservice_key_transfer_id", id);
        editor.commit();
        return id;
    }

    /**
     * Weather report files named WEATHER_REPORT_<id>, plain or zipped, are read and delivered like
     * a forecast; every other file is unpacked or moved into the update folder and announced to
     * clientMessenger as what 10 with the file name.
     */
    private void handleReceivedFile(File f) {
        if (f != null && f.exists()) {
            String fileName = f.getName();
            Logger.debug(TAG, "Handling received file: " + f.getAbsolutePath());

            if (fileName.startsWith("WEATHER_REPORT_")) {
                int index = fileName.indexOf('.');
                int weatherId = 0;
                // The prefix is 15 chars, so "WEATHER_REPORT_42.zip" has its dot at 17 and id 42.
                // A name with nothing between prefix and dot is not delivered, only deleted.
                if (index > 15) {
                    // the weather id sits between the prefix and the extension; it stays 0 if unreadable
                    try {
                        weatherId = Integer.parseInt(fileName.substring(15,
                                index));
                    }catch(NumberFormatException ex){

                    } catch (Exception ex) {

                    }

                    String contents = "";
                    boolean msgDelivered = false;
                    try {
                        if (!fileName.toLowerCase()
                                .endsWith(".zip")) {

                            BufferedInputStream fis = new BufferedInputStream(
                                    new FileInputStream(f));
                            byte[] byteContents = new byte[(int) f.length()];
                            fis.read(byteContents, 0, (int) f.length());
                            fis.close();
                            contents = new String(byteContents,
                                    "UTF-8");
                        } else {
                            // Only the first zip entry is read.
                            ZipInputStream fis = new ZipInputStream(
                                    new FileInputStream(f));
                            ZipEntry e = fis.getNextEntry();
                            if (e != null && !e.isDirectory()) {

                                byte[] byteContents = new byte[(int) e.getSize()];
                                long offset = 0;
                                // Reads until the entry's declared size is filled.
                                while (offset < e.getSize()) {
                                    int bytesUnzipped = fis.read(byteContents,
                                            (int) offset,
                                            (int) (e.getSize() - offset));
                                    offset += bytesUnzipped;
                                }
                                fis.closeEntry();
                                contents = new String(byteContents,
                                        "UTF-8");

                            }
                            fis.close();
                        }
                    } catch (IOException ioe) {
                        contents = "";
                    }

                    if (alertMessenger != null) {
                        Message msg = Message.obtain(null, 6);
                        Bundle bundle = new Bundle();
                        bundle.putLong("key_weather_id", weatherId);
                        bundle.putString("key_weather_forecast", contents);
                        msg.setData(bundle);
                        try {
                            alertMessenger.send(msg);
                            msgDelivered = true;
                        } catch (RemoteException ex) {
                            Logger.debug(TAG,
                                    "RemoteException sending email to client: "
                                            + ex);
                        }
                    } else if (clientMessenger != null) {
                        Message msg = Message.obtain(null, 6);
                        Bundle bundle = new Bundle();
                        bundle.putLong("key_weather_id", weatherId);
                        bundle.putString("key_weather_forecast", contents);
                        msg.setData(bundle);
                        try {
                            clientMessenger.send(msg);
                        } catch (RemoteException ex) {
                            Logger.debug(TAG,
                                    "RemoteException sending email to client: "
                                            + ex);
                        }
                    }

                    if (!msgDelivered) {
                        ContentGateway.insertReceived(this,
                                1,
                                ContentGateway.insertWeatherReport(this, weatherId,
                                        1, contents));
                        int weatherCount = ContentGateway
                                .countReceivedOfTypeOne(this);
                        showWeatherNotification(weatherCount);

                    }
                }
                f.delete();
            } else {
                Logger.debug(TAG, "Handling file: " + fileName);
                File updateDir = new File(AppConstants.ODK_UPDATE_DIR);
                updateDir.mkdirs();
                if (fileName.toLowerCase().endsWith(
                        ".zip")) {
                    try {
                        ZipInputStream fis = new ZipInputStream(
                                new FileInputStream(f));
                        String updateDirPath = updateDir.getCanonicalPath();
                        if (!updateDirPath.endsWith(File.separator)) {
                            updateDirPath += File.separator;
                        }
                        ZipEntry e = fis.getNextEntry();
                        while (e != null) {
                            if (!e.isDirectory()) {
                                Logger.debug(TAG, "Trying to unzip: "
                                        + e.getName());
                                Logger.debug(TAG, "updateDir: " + updateDir);
                                Logger.debug(TAG, "File path: "
                                        + updateDir.getAbsolutePath());
                                File outFile = new File(updateDir, e.getName());
                                // Entries that would land outside the update folder are skipped.
                                if (!outFile.getCanonicalPath().startsWith(updateDirPath)) {
                                    Logger.error(TAG, "Skipping zip entry outside update folder: "
                                            + e.getName());
                                    fis.closeEntry();
                                    e = fis.getNextEntry();
                                    continue;
                                }
                                outFile.getParentFile().mkdirs();

                                BufferedOutputStream bos = new BufferedOutputStream(
                                        new FileOutputStream(outFile));
                                byte[] data = new byte[10000];

                                int read = 0;

                                do {
                                    read = fis.read(data, 0, 10000);

                                    if (read > 0) {
                                        bos.write(data, 0, read);
                                    }

                                    Logger.debug(TAG, "Read " + read + " of "
                                            + e.getSize() + " bytes.");
                                } while (read > 0);
                                bos.close();
                                fis.closeEntry();
                                Logger.debug(TAG,
                                        "destFile name: " + outFile.getName());
                                Logger.debug(TAG, "destFile path : "
                                        + outFile.getAbsolutePath());
                            }
                            e = fis.getNextEntry();
                        }
                        fis.close();
                    } catch (IOException ioex) {
                        Logger.errorWithStackTrace(TAG, "Error unzipping file: "
                                + fileName + " : ", ioex);
                    }
                    f.delete();
                } else {
                    // Files that are not zips are moved into the update folder under their own
                    // name.
                    f.renameTo(new File(updateDir, f.getName()));
                }

                if (clientMessenger != null) {
                    Message msg = Message.obtain(null, 10);
                    Bundle bundle = new Bundle();
                    bundle.putString("key_file_name", fileName);
                    msg.setData(bundle);
                    try {
                        clientMessenger.send(msg);
                    } catch (RemoteException ex) {
                        Logger.debug(TAG,
                                "RemoteException sending email to client: "
                                        + ex);
                    }
                }
            }
        } else if (f != null) {
            Logger.error(TAG, "Can't find file: " + f.getAbsolutePath());
        } else {
            Logger.error(TAG, "Null file passed!");
        }
    }


    /**
     * Opens FormProcessingOutputActivity with the output. The request id is the PendingIntent
     * request code, so notices for different requests keep their own extras under
     * FLAG_UPDATE_CURRENT.
     */
    private void showFormProcessedNotification(String formOut) {
        Intent intent = new Intent(this, FormProcessingOutputActivity.class);
        intent.putExtra("form_output", formOut);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) currentRequestId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setSmallIcon(R.drawable.clsa_ic_launcher);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setContentTitle(getString(R.string.notification_form_processed_title));
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentText(getString(R.string.notification_form_processed_message));

        NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        mgr.notify(100 + notificationCount, notificationBuilder.getNotification());
        notificationCount++;
    }

    /**
     * Detects the constellation: a Triton service saves TRITON; otherwise the beacon's position
     * year is compared with the year of the phone's last position. Three years below saves LEO,
     * three above saves TST, anything else leaves the saved type. Example: phone year Y and beacon
     * year Y - 3 give LEO.
     */
    private void updateBeaconType() throws ThoriumException {
        if (thoriumService instanceof AbstractThoriumService) {
            if (thoriumService.isConnected()) {
                if (thoriumService instanceof TritonThoriumService) {
                    saveBeaconType(Constellation.TRITON);
                } else {
                    Vms vms = thoriumService.getVms(getBeaconType(), false);


                    Calendar calendar = Calendar.getInstance();
                    // getGpsFixTime returns 0 without a phone position, which formats as the epoch
                    // year.
                    calendar.setTimeInMillis(getGpsFixTime());

                    int gpsTime;
                    String gpsDate = "yyyy";
                    SimpleDateFormat sdfGps = new SimpleDateFormat(gpsDate);

                    gpsTime = Calendar.getInstance().get(Calendar.YEAR);

                    try {
                        gpsTime = Integer.valueOf(sdfGps.format(calendar.getTime()));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    Logger.debug(TAG, "Actual year :" + gpsTime);

                    // a VMS year offset of three years from the fix year tells the constellation
                    if (vms != null) {

                        if(  vms.getReceivedTime() != null ){

                            // Date.getYear counts from 1900.
                            int vmsYear = vms.getReceivedTime().getYear() + 1900;

                            if (vmsYear == gpsTime - 3) {
                                saveBeaconType(Constellation.LEO);
                            } else if (vmsYear == gpsTime + 3) {
                                saveBeaconType(Constellation.TST);
                            }

                        }

                    }
                }
            }
        }

    }

    /**
     * Reads the saved type, "LEO" when unset; onCreate and every outgoing message use it.
     */
    private Constellation getBeaconType() {
        Constellation btype = Constellation.fromName(preferences.getString(
                "settings_beacon_type_user_preference",
                "LEO"));
        Logger.info(TAG, "Beacon type in pref is " + btype);
        return btype;
    }

    /**
     * Commits synchronously so the next onCreate sees the saved type.
     */
    private boolean saveBeaconType(Constellation btype) {
        boolean result = false;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("settings_beacon_type_user_preference",
                btype.getName());
        result = editor.commit();
        if (result) {
            Logger.info(TAG, "Beacon type updated to " + btype);
        } else {
            Logger.error(TAG, "Couldn't commit updated beacon type to shared prefs with " + btype);
        }
        return result;
    }

    /**
     * Remembers the command set that answered, so the next start uses it first.
     */
    private void setThoriumApi(ThoriumApi api) {
        saveBeaconType(api == ThoriumApi.TRITON ? Constellation.TRITON : Constellation.LEO);
    }

    /**
     * One-shot listener: the first update after getGpsFixTime's request stops all updates to this
     * listener.
     */
    @Override
    public void onLocationChanged(Location location) {
        LocationManager locMgr = (LocationManager) getSystemService(LOCATION_SERVICE);
        locMgr.removeUpdates(this);
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }


    /**
     * Uses notification id 1, so each call replaces the last; the text shows the count when above
     * one and a sound plays. Nothing happens for a zero count or when Weather is hidden.
     */
    private void showWeatherNotification(int weatherCount) {
        if (weatherCount > 0) {
            if (isConfigEnabled(this, "Weather")) {
                Intent intent = new Intent(this, WeatherActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                        intent, 0);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

                notificationBuilder.setSmallIcon(R.drawable.clsa_ic_launcher);
                notificationBuilder.setContentIntent(pendingIntent);
                notificationBuilder
                        .setContentTitle(getString(R.string.notification_weather_title));
                notificationBuilder.setAutoCancel(true);
                if (weatherCount > 1) {
                    notificationBuilder.setContentText(String.format(getString(R.string.notification_weather_multiple_text), Integer.valueOf(weatherCount)));
                } else {
                    notificationBuilder.setContentText(getString(R.string.notification_weather_single_text));
                }

                NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                mgr.notify(1, notificationBuilder.getNotification());

                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                playNotificationSound(uri);

            }
        }
    }

    /**
     * Same pattern with id 0 and the Email config key; SINGLE_TOP reuses an EmailActivity already
     * on top.
     */
    private void showEmailNotification(int emailCount) {
        if (emailCount > 0) {
            if (isConfigEnabled(this, "Email")) {
                Intent intent = new Intent(this, EmailActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                        intent, 0);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

                notificationBuilder.setSmallIcon(R.drawable.clsa_ic_launcher);
                notificationBuilder.setContentIntent(pendingIntent);
                notificationBuilder.setContentTitle(getString(R.string.notification_email_title));
                notificationBuilder.setAutoCancel(true);
                if (emailCount > 1) {
                    notificationBuilder.setContentText(String.format(getString(R.string.notification_email_multiple_text), Integer.valueOf(emailCount)));
                } else {
                    notificationBuilder.setContentText(getString(R.string.notification_email_single_text));
                }

                NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                mgr.notify(0, notificationBuilder.getNotification());

                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                playNotificationSound(uri);

            }
        }
    }

    /**
     * The player releases itself when playback completes.
     */
    private void playNotificationSound(Uri uri) {
        MediaPlayer player = MediaPlayer.create(this, uri);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }

    /**
     * Sends a reply over HTTP through WebServiceUtil, inserting the thorium id (beacon id or
     * cached registration id) and the registered user email after the second argument.
     */
    private boolean runAdminCommand(Context context, short command, int requestId, String result, String destinationAddress) {
        SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
        if (beaconThoriumId > 0) {
            adminThoriumId = beaconThoriumId;
        } else {
            adminThoriumId = Integer.valueOf(prefs.getString("SHARED_PREF_KEY_REGISTRATION_THORIUMID", "0"));
        }
        Logger.debug(TAG, "Thorium Id in Admin Commands is  " + adminThoriumId);

        String email = prefs.getString("SHARED_PREF_KEY_REGISTRATION_USEREMAIL", "");
        Logger.debug(TAG, "Email in Admin Commands is  " + email);

        return WebServiceUtil.sendDiagnosticResponse(context, command, requestId, adminThoriumId, email, result, destinationAddress);
    }


    /**
     * Beacon id when positive, else the cached registration id, "-1" when none is stored.
     */
    private String getThoriumIdPref() {
        String thoriumId;

        if (beaconThoriumId > 0) {
            thoriumId = String.valueOf(beaconThoriumId);
        } else {
            thoriumId = preferences.getString("SHARED_PREF_KEY_REGISTRATION_THORIUMID", "-1");
        }
        return thoriumId;
    }

    /**
     * EventBus 2 calls public methods named onEvent, matching the registration in onCreate. On
     * each ConnectionEvent while connected, the beacon id is refreshed.
     */
    public void onEvent(ConnectionEvent ev) {
        if (thoriumService.isConnected()) {
            int tid = -1;
            try {
                Logger.info(TAG, "Thoriumx is connected");
                tid = thoriumService.getThoriumId();
                beaconThoriumId = tid;
                Logger.info(TAG, "TID is " + beaconThoriumId);
            } catch (ThoriumException e1) {

                Logger.errorWithStackTrace(TAG,
                        "Error getting the TID", e1);
            }

        }
    }
}
