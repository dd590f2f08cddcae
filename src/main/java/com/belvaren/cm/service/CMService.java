package com.belvaren.cm.service;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.location.LocationListener;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.os.PowerManager;
import cls.thoriumx.IridiumServiceAPI.Vms;
import com.obvavik.utils.Logger;
import com.belvaren.AppConstants;
import com.belvaren.CrashReporter;
import com.belvaren.LocationScheduledReceiver;
import com.belvaren.cm.legacy.LegacyServiceApi;
import com.belvaren.demo.R;
import com.belvaren.forms.FormProcessor;
import com.belvaren.mm.MMRequests;
import com.belvaren.util.DeviceInfoUtil;
import com.belvaren.util.SampleData;
import de.greenrobot.event.EventBus;
import fr.mellaren.thorium.protocol.Constellation;
import fr.mellaren.thorium.protocol.NetworkType;
import fr.mellaren.thorium.services.ThoriumService;
import fr.mellaren.thorium.services.impl.BluetoothBeaconConnection;
import fr.mellaren.thorium.services.impl.TritonThoriumService;
import fr.mellaren.thorium.services.impl.TstLeoThoriumService;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Runs as a started, foreground service; run() is the body of workerThread, which is started in
 * onCreate and interrupted in onDestroy.
 */
public class CMService extends Service implements LocationListener, Handler.Callback, Runnable
{
	public static final int RESULT_ERROR = -2;
	public static final int RESULT_OK = 0;
	public static final int RESULT_IN_PROGRESS = 1;
	public static final int RESULT_CANCELLED = 2;

	private static final String TAG = CMService.class.getSimpleName();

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
	/**
	 * 1 + 2 + 4 + 8 + 16 = 31, so a new flag must be the next power of two and must also be added
	 * here.
	 */
	private static final int TASK_FLAG_ALL = 31;

	private static final int POLL_INTERVAL_MS = 100;
	private final static int MAX_ATTEMPTS = 4;
	private final static int RETRY_INTERVAL_MS = 30000;
	private final static int TIMEOUT_SECONDS = 30;

	private static final String PREF_KEY_TRANSFER_ID = "cmservice_key_transfer_id";
	private static final String PREF_KEY_MAC_ADDR   = "cmservice_key_mac_addr";
	private static final String PREFS_NAME = "cmservice_prefs";

	/**
	 * 1,800,000 ms is 30 minutes; the quick check below, at 900,000 ms, is 15 minutes.
	 */
	private static final long ALARM_FREQUENCY_MS        = 1800000L;
	private static final long CHECK_FREQUENCY_MS        = 1800000L;
	private static final long QUICK_CHECK_FREQUENCY_MS  = 900000L;

	/**
	 * Resolved once, when the class is initialized, so a later change of external storage is not
	 * picked up.
	 */
	public static final String ODK_DIRECTORY = Environment.getExternalStorageDirectory()
		+ File.separator + "odk";

	public static final String FORMS_DIRECTORY = ODK_DIRECTORY + File.separator + "forms";

	private static final short MIN_MSG_ID = 1500;
	private static final short MAX_MSG_ID_A = 1963;
	private static final short MAX_MSG_ID_B = 1994;

	BluetoothAdapter bluetoothAdapter;
	ServiceEventReceiver serviceHelper;
	String macAddress;
	Set<Messenger> pendingLocationClients = new HashSet<>();

	private ArrayList<Messenger> clientMessengers;

	private Messenger localMessenger;
	private Messenger messenger;
	private Messenger appMessenger;
	private Messenger clientMessenger;
	private Messenger alertMessenger;
	private Messenger backupMessenger;
	private Messenger locationMessenger;
	private Messenger errorMessenger;

	private SharedPreferences preferences;

	private double clsaVersion;
	private String email;
	private String thoriumId;
	private String apid;
	private FormProcessor currentForm;
	private int adminThoriumId;
	private int requestCount;

	private ThoriumService thoriumService;

	private int strategy;
	private boolean waitingState = false;

	private PowerManager.WakeLock wakeLock;
	private volatile Handler handler;

	private Thread workerThread;

	// Communication statuses
	private NetworkType networkType = NetworkType.IRIDIUM;
	private int pendingState = -1;
	private boolean downloadInProgress = false;
	private boolean connectedFlag = false;
	private boolean alertCheckPending = false;
	private int downloadRetryCount = 0;
	private int retryCount = 0;
	private int currentTransferId = -1;
	private int notificationCount = 0;
	private int pendingRequestCount = 0;

	private long lastCheckTime = -1L;
	private long lastUploadTime = -1L;
	private long lastDownloadTime = -1L;

	// Currently connected device.
	private Vms currentVms;

	private Date lastFixTime;
	private Date lastConnectDate;

	private Map<Short, RandomAccessFile> inputFiles;
	private Map<Short, RandomAccessFile> openFiles;
	private Map<Short, String> fileNames;


	@Override
	public void onCreate()
	{
		super.onCreate();

		MMRequests.switchToCmmmService();

		EventBus.getDefault().register(this);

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
		// A partial wake lock keeps the CPU running for the whole life of the service; only
		// onDestroy releases it.
		wakeLock.acquire();

		workerThread = new Thread(this);
		workerThread.start();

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

		// The receiver keeps whatever handler holds at this moment; the field is not read again
		// here.
		serviceHelper = new ServiceEventReceiver(handler);
		registerReceiver(serviceHelper, cmFilter);

		inputFiles = new TreeMap<Short, RandomAccessFile>();
		openFiles = new TreeMap<Short, RandomAccessFile>();
		fileNames = new TreeMap<Short, String>();
		bluetoothAdapter = BluetoothBeaconConnection.getBluetoothAdapter(this);

		Logger.logDaily(TAG, "CM service created", true);

		showForegroundNotification();
	}

	private void showForegroundNotification()
	{
		final String destination = getString(R.string.app_name);

		Notification notification = new Notification.Builder(getApplicationContext())
				.setSmallIcon(R.drawable.clsa_ic_launcher)
				.setLargeIcon(
						BitmapFactory.decodeResource(getResources(), R.drawable.clsa_ic_launcher))
				.setContentText(getString(R.string.notification_service_text, destination))
				.setContentTitle(getText(R.string.notification_service_title)).build();

		notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;

		// Each call reuses id 3333, so calling this again from onStartCommand replaces the
		// notification rather than adding one.
		startForeground(3333, notification);

		Logger.logDaily(TAG, "startForeground", true);
	}

	@Override
	public void onDestroy()
	{
		Logger.logDaily(TAG, "CM service destroyed", true);

		// Every step is null-guarded, so this tolerates fields that were never set or were already
		// cleared.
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
			// Quitting the looper stops message delivery before the worker thread is interrupted.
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
			// Released after all cleanup so the CPU stays awake until teardown finishes.
			wakeLock.release();
			wakeLock = null;
		}

		super.onDestroy();
	}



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
		// START_STICKY asks the system to recreate the service after it is killed, possibly with a
		// null intent, which this method does not read.
		return Service.START_STICKY;
	}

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
				// An interrupt ends the wait; if localMessenger is still null the bind gets a null
				// binder.
				break;
			}
		}

		IBinder result = (localMessenger != null ? localMessenger.getBinder() : null);
		return (result);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
		Logger.debug(TAG, "onTaskRemoved");

		// Only demo builds stop when the task is swiped away; otherwise the service keeps running
		// in the foreground.
		if (SampleData.isDemoBuild())
		{
			// Cancel all outstanding alarms before terminating service.
			LocationScheduledReceiver.disableReceiver(this);
			LocationScheduledReceiver.cancelAlarms(this);

			stopForeground(true);
			stopSelf();
			return;
		}
	}
}
