/*
 * Runs maintenance and diagnostic requests as an Android IntentService, dispatching each Intent
 * action on the service's single worker thread to a handler. Each handler builds a report, archive
 * or cleanup and delivers it over HTTP, through the comm manager client or by email. Handlers read
 * registration values from the same shared preferences, write temporary files mostly into
 * outputDir, and report back through the MMCallback that MMRequests returns for the request id.
 * The comm manager client is bound in onCreate and released in onDestroy, and handlers that need
 * it poll its connection state first. Requests that expect an answer block in waitForResponse
 * until onRequestUpdated records a final state, so the two share dteStatus, dteMessage and
 * responseLock.
 */
package com.belvaren.mm;

import android.app.IntentService;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;

import com.obvavik.utils.JsonResponseParser;
import com.obvavik.utils.Logger;
import com.obvavik.utils.NetworkUtils;
import com.belvaren.AppConstants;
import com.belvaren.ConfigPropertyReader;
import com.belvaren.cm.callback.CmCallback;
import com.belvaren.cm.callback.CmClient;
import com.belvaren.cm.command.message.EmailMessage;
import com.belvaren.cm.command.message.UrlItem;
import com.belvaren.cm.database.ContentGateway;
import com.belvaren.data.util.EmailDao;
import com.belvaren.data.util.SubmissionStore;
import com.belvaren.data.util.WeatherDbUtil;
import com.belvaren.data.util.ZoneDbUtil;
import com.belvaren.demo.R;
import com.belvaren.map.zone.ZoneInfo;
import com.belvaren.ui.fragment.AdminConsoleFragment;
import com.belvaren.util.DeviceInfoUtil;
import com.belvaren.util.ReportZipper;
import com.belvaren.util.WebServiceUtil;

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
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;
import org.raltalor.collect.android.Collect;
import org.raltalor.collect.android.provider.FormsProviderAPI;
import org.raltalor.collect.android.provider.InstanceProviderAPI;

/**
 * Mission Manager Service
 */
public class MMService extends IntentService implements CmCallback {

	protected static final String TAG = MMService.class.getSimpleName();
	// Counter for outgoing email request ids
	protected volatile int requestCounter = 0;
	// Diagnostic response properties
	protected volatile int dteStatus;
	/**
	 * Detail text of the last final comm manager state, written by onRequestUpdated before
	 * responseLock is raised and read by handlers after waitForResponse returns.
	 */
	protected volatile String dteMessage;
	/**
	 * Serves both as the completion flag and as the monitor. onRequestUpdated sets it to true and
	 * notifies under its lock. waitForResponse waits for true and then resets it to false, so the
	 * next wait blocks until a new final state arrives.
	 */
	protected volatile AtomicBoolean responseLock = new AtomicBoolean(false);
	// Configuration directory
	protected File configDir;
	// Temp file directory
	protected File outputDir;
	// Comm Manager
	protected CmClient commManager;

	/**
	 * Empty Constructor
	 */
	public MMService() {
		// Worker thread name passed to IntentService; the second constructor lets a caller pick
		// another name.
		super("MMSERVICE");
	}

	public MMService(final String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "MM Service Created");
		// The service is both the context and the CmCallback that receives request updates.
		// Binding only starts here, so handlers still check isConnectedToService before relying on
		// the client.
		commManager = new CmClient(this, 8, this);
		commManager.bindService();
		// Both directories sit under the app's external files directory, and mkdirs does nothing
		// when they already exist. outputDir receives the temp reports and archives created by
		// most handlers.
		configDir = new File(getExternalFilesDir(null), "Config");
		configDir.mkdirs();
		outputDir = new File(getExternalFilesDir(null), "output");
		outputDir.mkdirs();
	}

	@Override
	public void onDestroy() {
		// Releases the binding made in onCreate and drops the reference before the service goes
		// away.
		if (commManager != null) {
			commManager.disconnect();
			commManager = null;
		}
		Log.d(TAG, "MM Service Destroyed");
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		// A null Intent carries no action, so there is nothing to dispatch.
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		// Actions are matched by exact string. An action matching no branch is dropped without any
		// callback. Each branch passes the Intent extras, and every handler reads at least
		// request_id from them.
		if (action.equals("action_mm_run_db_report")) {
			// Generate a report of the contents of the email and weather databases.
			final Bundle extras = intent.getExtras();
			sendDatabaseReport(extras);
		} else if (action.equals("action_mm_run_diags")) {
			// Run diagnostics.
			final Bundle extras = intent.getExtras();
			if ("Demo".contains("Logging")) {
				runLogsDiagnostic(extras);
			} else {
				runDiagnostics(extras);
			}
		} else if (action.equals("action_mm_send_database_files")) {
			final Bundle extras = intent.getExtras();
			sendDatabaseFiles(extras);
		} else if (action.equals("action_mm_send_file")) {
			final Bundle extras = intent.getExtras();
			sendFile(extras);
		} else if (action.equals("action_mm_send_communication_logs")) {
			final Bundle extras = intent.getExtras();
			sendCommunicationLogs(extras);
		} else if (action.equals("action_mm_send_crash_report")) {
			final Bundle extras = intent.getExtras();
			sendCrashReport(extras);
		} else if (action.equals("action_mm_clear_outgoing_messages")) {
			final Bundle extras = intent.getExtras();
			clearOutgoingMessages(extras);
		}
	}

	/**
	 * Handle a request to send communication log files to admin server.
	 * 
	 * @param extras
	 *        Command parameters (e.g. requestId )
	 */
	private void sendCommunicationLogs(final Bundle extras) {
		// The log is read from this fixed path, and its file name is sent as FileName in the
		// upload.
		final File file = new File("/sdcard/Android/data/com.belvaren/files/Comm.log");
		final int requestId = extras.getInt("request_id");
		Logger.debug(TAG, "handleSendCommunicationlogs Id " + requestId);
		// This handler never notifies an MMCallback. Without a network it returns having read and
		// sent nothing.
		if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			try {
				final Date reportDate = new Date();
				final StringBuilder sb = new StringBuilder();
				String data;
				try {
					final BufferedReader br = new BufferedReader(new FileReader(file));
					try {
						// Copies the log line by line and re-adds a newline after each line,
						// because readLine strips line terminators. The finally block closes the
						// reader even when a read fails.
						do {
							data = br.readLine();
							if (data != null) {
								sb.append(data).append("\n");
							}
						} while (data != null);
					} finally {
						br.close();
					}
				} catch (final FileNotFoundException e) {
					sb.append(getString(R.string.comm_log_off));
				}
				if (sb.length() == 0) {
					sb.append(getString(R.string.comm_log_off));
				}
				final SharedPreferences settings = getApplicationContext().getSharedPreferences("shared_preferences",
						AppConstants.SDK_FLAGS);
				final String thoriumId = settings.getString("SHARED_PREF_KEY_REGISTRATION_THORIUMID", "");
				Logger.debug(TAG, "Thorium Id in Admin Commands is  " + thoriumId.toString());
				final String email = settings.getString("SHARED_PREF_KEY_REGISTRATION_USEREMAIL", "");
				Logger.debug(TAG, "Email in Admin Commands is  " + email.toString());

				// Payload for the admin upload endpoint. CommandType is 7 here, against 2 for the
				// database report and 3 for database files in this class. Date wraps the epoch
				// millis with a fixed offset suffix instead of the device zone; for example, 1000
				// ms becomes /Date(1000-0400)/.
				final JSONObject adminobj = new JSONObject();
				adminobj.put("CommandType", 7);
				adminobj.put("Date", "/Date(" + reportDate.getTime() + "-0400)/");
				adminobj.put("Email", email);
				adminobj.put("FileName", file.getName());
				adminobj.put("RequestId", requestId);
				adminobj.put("ResponseData", sb.toString());
				// ThoriumId is sent as a number, so the stored string has to parse as a long. A
				// parse failure is caught by the generic Exception handler below, and nothing is
				// posted.
				adminobj.put("ThoriumId", Long.valueOf(thoriumId));
				
				Logger.debug(TAG, "adminobj String = " + adminobj.toString());
				Logger.debug(TAG, "sb String = " + sb.toString());

				// Content type
				final Map<String, String> requestHeaders = new HashMap<String, String>();
				requestHeaders.put("Content-Type", "application/json");

				// Get the Server Address
				final Properties tcpipProperties = new ConfigPropertyReader(getApplicationContext())
						.loadFromFile("tcpipconfig.properties");

				Logger.debug(TAG, "Acme url " + tcpipProperties.getProperty("url"));

				final InputStream inputStream = WebServiceUtil.httpPost(this, tcpipProperties.getProperty("url")
						+ "admincommand/response/upload/", adminobj.toString(), requestHeaders, 0);
				final String jsonstring = WebServiceUtil.readStream(inputStream);
				Logger.debug(TAG, "JSON String = " + jsonstring);

				// Only the log line differs between an accepted and a rejected response; no retry
				// or callback follows either way.
				if (JsonResponseParser.isAdminResponse(jsonstring)) {
					Log.d(TAG, "Request sent for log files transfer.");
				} else {
					Log.d(TAG, "No CM Connection");
				}

			} catch (final ClientProtocolException e) {
				e.printStackTrace();
			} catch (final IOException e) {
				e.printStackTrace();
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handle a request to send contents of databases to a server
	 * 
	 * @param extras
	 *        Command parameters (e.g. requestId and email flag)
	 */
	private void sendDatabaseReport(final Bundle extras) {
		// The report is a heading line followed by three summaries in fixed order: email, weather,
		// then submissions.
		final StringBuilder sb = new StringBuilder();
		final int requestId = extras.getInt("request_id");
		sb.append("GenerateDatabaseReport\n");
		sb.append(EmailDao.buildReport(this));
		sb.append(WeatherDbUtil.getWeatherSummary(this));
		sb.append(SubmissionStore.buildReport(this));

		try {
			// The report is always written to a temp file in outputDir first. That path is what
			// the callback receives, whatever happens to the upload or email.
			final File reportFile = File.createTempFile("GenerateDatabaseReport", ".txt", outputDir);
			BufferedWriter writer = new BufferedWriter(new FileWriter(reportFile));
			try {
				writer.write(sb.toString());
			} finally {
				writer.close();
			}
			// With a network the report is uploaded. The email branch runs only when there is no
			// network and send_email is true, so at most one delivery is attempted.
			if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
				try {

					final Date reportDate = new Date();
					final SharedPreferences settings = getApplicationContext().getSharedPreferences("shared_preferences",
							AppConstants.SDK_FLAGS);
					// The id defaults to -1 here, so an unregistered device still parses and the
					// upload carries ThoriumId -1.
					final String thoriumId = settings.getString("SHARED_PREF_KEY_REGISTRATION_THORIUMID", "-1");
					Logger.debug(TAG, "Thorium Id in Admin Commands is  " + thoriumId.toString());
					final String email = settings.getString("SHARED_PREF_KEY_REGISTRATION_USEREMAIL", "");
					Logger.debug(TAG, "Email in Admin Commands is  " + email.toString());

					final JSONObject adminobj = new JSONObject();
					adminobj.put("CommandType", 2);
					adminobj.put("Date", "/Date(" + reportDate.getTime() + "-0400)/");
					adminobj.put("Email", email);
					adminobj.put("FileName", reportFile.getName());
					adminobj.put("RequestId", requestId);
					adminobj.put("ResponseData", sb.toString());
					adminobj.put("ThoriumId", Long.valueOf(thoriumId));
					
					Logger.debug(TAG, "adminobj String = " + adminobj.toString());
					Logger.debug(TAG, "sb String = " + sb.toString());

					// Content type
					final Map<String, String> requestHeaders = new HashMap<String, String>();
					requestHeaders.put("Content-Type", "application/json");

					// Get the Server Address
					final Properties tcpipProperties = new ConfigPropertyReader(getApplicationContext())
							.loadFromFile("tcpipconfig.properties");

					Logger.debug(TAG, "Acme url " + tcpipProperties.getProperty("url"));

					final InputStream inputStream = WebServiceUtil.httpPost(this, tcpipProperties.getProperty("url")
							+ "admincommand/response/upload/", adminobj.toString(), requestHeaders, 0);
					final String jsonstring = WebServiceUtil.readStream(inputStream);
					Logger.debug(TAG, "JSON String = " + jsonstring);

					if (JsonResponseParser.isAdminResponse(jsonstring)) {
						Log.d(TAG, "Request sent for db report file transfer.");
					} else {
						Log.d(TAG, "No CM Connection");
					}
				} catch (final ClientProtocolException e) {
					e.printStackTrace();
				} catch (final IOException e) {
					e.printStackTrace();
				} catch (final Exception e) {
					e.printStackTrace();
				}

			} else if (extras.getBoolean("send_email", false)) {
				final EmailMessage msg = new EmailMessage();
				msg.setBody(sb.toString());
				msg.setSubject("DB Report");
				msg.setTo("reports@mail.example");
				// Each email takes the next value of requestCounter as its id. The counter starts
				// at 0 and is incremented only here.
				commManager.sendEmail(requestCounter++, msg);
			}
			// Code 0 with the report path. An IOException while creating or writing the file
			// instead yields code 1 with the error text and no path.
			final MMCallback callback = MMRequests.getCallback(requestId);
			if (callback != null) {
				callback.onResult(0, null, reportFile.getAbsolutePath());
			}
		} catch (final IOException e) {
			final MMCallback callback = MMRequests.getCallback(requestId);
			if (callback != null) {
				callback.onResult(1, "Error creating db report: " + e, null);
			}
		}
	}

	/**
	 * Handle a diagnostics request
	 * 
	 * @param extras
	 *        Command parameters (e.g. requestId and include forms flag).
	 */
	private void runDiagnostics(final Bundle extras) {
		Logger.debug(TAG, "handleDiagnostic Report");
		final StringBuilder sb = new StringBuilder();
		// Extract the command properties.
		final int requestId = extras.getInt("request_id");
		// include_forms defaults to true when the key is absent, so only an explicit false
		// produces the light report without forms and zones.
		final boolean includeForms;
		if (extras.containsKey("include_forms")) {
			includeForms = extras.getBoolean("include_forms");
		} else {
			includeForms = true;
		}
		final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// status
		final SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm z\n", Locale.getDefault());
		if (!includeForms) {
			sb.append("RunDiagnosticsLight ");
		}
		sb.append(df.format(new Date()));
		sb.append("App Version: " + DeviceInfoUtil.getVersionName(this) + " " + DeviceInfoUtil.getVersionCode(this)
				+ "\n");
		sb.append("OS Version: " + android.os.Build.VERSION.RELEASE + "\n");
		sb.append("Device Model: " + android.os.Build.MODEL + "\n");
		// Reports whether the GPS provider is enabled, not whether a fix is available.
		sb.append("GPS: " + locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) + "\n");
		// status of beacon from preference
		final SharedPreferences settings = getApplicationContext().getSharedPreferences("shared_preferences",
				AppConstants.SDK_FLAGS);
		// The beacon type is the stored user preference, with LEO (Default) when nothing is saved.
		final String beacontype = settings.getString("settings_beacon_type_user_preference", "LEO (Default)");
		sb.append("Beacon: " + beacontype).append("\n");

		// forms
		if (includeForms) {
			appendFormsList(sb);
		}
		if (includeForms) {
			// Zones are written as name;description, one per line after a blank gap. For zones A
			// and B this gives A;descA, a newline, then B;descB. With a null or empty list only
			// the heading appears.
			final List<ZoneInfo> zoneInfos = ZoneDbUtil.getDisplayedZones();
			sb.append("Zone displayed : \n");
			if (!CollectionUtils.isEmpty(zoneInfos)) {
				sb.append("\n\n");
				for (int i = 0; i < zoneInfos.size(); i++) {
					if (i != 0) {
						sb.append("\n");
					}
					sb.append(zoneInfos.get(i).getZoneName() + ";")
							.append(zoneInfos.get(i).getDescription());
				}
			}
		}

		// Waits about ten seconds at most for the comm manager. A false return from
		// sendDiagnosticRequest below is reported as a missing connection.
		waitForConnection(10);
		// Build the output file.
		final MMCallback callback = MMRequests.getCallback(requestId);
		try {
			final File file = File.createTempFile(includeForms ? "RunDiagnostics" : "RunDiagnosticsLight", ".txt",
					outputDir);
			final BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			try {
				writer.write(sb.toString());
			} finally {
				writer.close();
			}
			// The request id is narrowed to short, so ids above 32767 wrap; for example, 32768 is
			// sent as -32768.
			if (commManager.sendDiagnosticRequest(file.getAbsolutePath(),	(short) requestId)) {
				// Blocks this worker thread until onRequestUpdated reports state 1 or 2. State 1
				// counts as success; any other value is a failure and dteMessage is appended.
				waitForResponse();
				// Every path in this handler uses result code 0. Failure passes the text report
				// with an appended error line and a null path; success passes a null message and
				// the file path. Error lines are added after the file is written, so they appear
				// only in the message.
				if (dteStatus != 1) {
					sb.append("Error running DTE Ping:\n\t" + dteMessage + "\n");
					if (callback != null) {
						callback.onResult(0, sb.toString(), null);
					}
				} else {
					if (callback != null) {
						callback.onResult(0, null, file.getAbsolutePath());
					}
				}
			} else {
				sb.append("Error running DTE Ping: No Connection to CM?\n");
				if (callback != null) {
					callback.onResult(0, sb.toString(), null);
				}
			}
		} catch (final IOException e) {
			sb.append("Error building output file for diagnostic.\n");
			if (callback != null) {
				callback.onResult(0, sb.toString(), null);
			}
		}
	}

	/**
	 * @param sb
	 *        string builder
	 * @return StringBuilder
	 */
	private StringBuilder appendFormsList(final StringBuilder sb) {
		// Appends a heading, then one entry for each form row whose soft_delete is 0. The builder
		// is returned so calls can chain.
		sb.append("\n");
		sb.append("List of Forms: \n");
		sb.append("\n");

		final Cursor cursor = getApplicationContext().getContentResolver().query(
				FormsProviderAPI.FormsColumns.CONTENT_URI,
				new String[] { "clsaFormType", "clsaProcessingFile",
						"displayName", "clsaversion", "_id",
						"soft_delete" }, null, null, null);

		final ConfigPropertyReader config = new ConfigPropertyReader(getApplicationContext());
		final Properties formProperties = config.loadFromFile("formconfig.properties");

		// A query can return a null cursor; in that case only the heading is appended.
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					final int st = cursor.getInt(cursor.getColumnIndex("soft_delete"));
					if (st == 0) {
						final String name = cursor
								.getString(cursor.getColumnIndex("displayName"));
						final String program = cursor.getString(cursor.getColumnIndex("clsaProcessingFile"));
						final String version = cursor.getString(cursor.getColumnIndex("clsaversion"));
						String visibility = "hidden";
						// Properties.contains searches values, not keys. A form is therefore shown
						// as visible when its display name appears as a value in
						// formconfig.properties.
						if (formProperties.contains(name)) {
							visibility = "visible";
						}
						// For example, display name Survey with version 3 and a matching value
						// gives Survey, a tab, then (v3) (visible).
						sb.append(name + "\t (v" + version + ") (" + visibility + ")\n");
						if (program != null) {
							// For a form with a processing file, that file's contents, read from
							// the forms directory, are printed as the program version. The .txt
							// suffix is dropped from the printed name, so calc.txt prints as calc.
							final String programVersion = MMRequests
									.readFileContents(Collect.FORMS_PATH + File.separator + program);
							sb.append(program.replace(".txt", "") + "\t (v " + programVersion + ")\n\n");
						} else {
							sb.append("\n");
						}
					}
				}
			} finally {
				cursor.close();
			}
		}
		return sb;
	}

	/**
	 * Handle a diagnostics request listing the latest instances, submissions and requests.
	 * 
	 * @param extras
	 *        Command parameters (e.g. requestId).
	 */
	private void runLogsDiagnostic(final Bundle extras) {
		Logger.debug(TAG, "handleLogsDiagnostic Report");

		final StringBuilder sb = new StringBuilder();
		// Extract the command properties.
		final int requestId = extras.getInt("request_id");
		// The header holds the timestamp with numeric and named zone, the app version name and
		// code, and the OS release, all on one line.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mmZ z", Locale.getDefault());
		sb.append(sdf.format(new Date()));
		sb.append("\t v" + DeviceInfoUtil.getVersionName(this) + " " + DeviceInfoUtil.getVersionCode(this) + " ");
		sb.append(android.os.Build.VERSION.RELEASE + "\n");

		sb.append("\n");
		// Instances
		final Cursor instancecursor = getApplicationContext().getContentResolver().query(
				InstanceProviderAPI.InstanceColumns.CONTENT_URI,
				new String[] { "_id",
						"displayName",
						"status",
						"date" }, null, null, "_id DESC LIMIT 3");
		// Requests
		final Cursor requestcursor = getApplicationContext().getContentResolver().query(
				ContentGateway.requestTableUri,
				new String[] { "_ID", "CLIENT_ID",
						"TYPE", "STATUS",
						"START_DATE", "END_DATE",
						"REF_ID" }, null, null, "_ID DESC LIMIT 3");
		// Submissions
		final Cursor submissioncursor = getApplicationContext().getContentResolver().query(
				SubmissionStore.submissionsUri,
				new String[] { "_id",
						"FORM_ID",
						"SUBMISSIONS_NAME",
						"SUBMISSIONS_SUBMISSION_DATE",
						"SUBMISSIONS_CLIENT_REQUEST_ID",
						"SUBMISSIONS_CM_REQUEST_ID",
						"SUBMISSIONS_STATUS",
						"PROCESSED_STRING" }, null, null,
				"_id DESC LIMIT 3");
		// Each section lists at most three newest rows, because LIMIT 3 is appended to each sort
		// order. Rows are dumped column by column, separated by a space, a pipe and a space. A
		// null column value is appended as the text null. Sections print instances, then
		// submissions, then requests, regardless of query order.
		sb.append("Instances:\n");
		String column;
		while (instancecursor.moveToNext()) {
			for (int i = 0; i < instancecursor.getColumnCount(); i++) {
				column = instancecursor.getString(i);
				sb.append(column).append(" | ");
			}
			sb.append("\n");
		}
		sb.append("\nSubmissions:\n");
		while (submissioncursor.moveToNext()) {
			for (int i = 0; i < submissioncursor.getColumnCount(); i++) {
				column = submissioncursor.getString(i);
				sb.append(column).append(" | ");
			}
			sb.append("\n");
		}
		sb.append("\nRequests:\n");
		while (requestcursor.moveToNext()) {
			for (int i = 0; i < requestcursor.getColumnCount(); i++) {
				column = requestcursor.getString(i);
				sb.append(column).append(" | ");
			}
			sb.append("\n");
		}
		if (instancecursor != null) {
			instancecursor.close();
		}
		if (submissioncursor != null) {
			submissioncursor.close();
		}
		if (requestcursor != null) {
			requestcursor.close();
		}

		// Same bounded wait as runDiagnostics before contacting the comm manager.
		waitForConnection(10);
		// Build the output file.

		final MMCallback callback = MMRequests.getCallback(requestId);

		try {
			// Uses the same RunDiagnostics file prefix as the full report and the same result
			// convention: code 0, with either error text or the file path.
			final File file = File.createTempFile("RunDiagnostics", ".txt", outputDir);
			final BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			writer.write(sb.toString());
			writer.close();
			// The request id is narrowed to short here as well.
			if (commManager.sendDiagnosticRequest(file.getAbsolutePath(), (short) requestId)) {
				waitForResponse();
				if (dteStatus != 1) {
					sb.append("Error running DTE Ping:\n\t" + dteMessage + "\n");
					if (callback != null) {
						callback.onResult(0, sb.toString(), null);
					}
				} else {
					if (callback != null) {
						callback.onResult(0, null, file.getAbsolutePath());
					}
				}
			} else {
				sb.append("Error running DTE Ping: No Connection to CM?\n");
				if (callback != null) {
					callback.onResult(0, sb.toString(), null);
				}
			}
		} catch (final IOException e) {
			sb.append("Error building output file for diagnostic.\n");
			if (callback != null) {
				callback.onResult(0, sb.toString(), null);
			}
		}

	}

	/**
	 * Handle a request to send the database files
	 * 
	 * @param extras
	 *        Command parameters (e.g. requestId).
	 */
	private void sendDatabaseFiles(final Bundle extras) {

		// Builds a zip with up to three entries: EMAIL_DB, FORMS_DB and WEATHER_DB, each holding
		// the raw file at getDatabasePath. A database file that does not exist is left out, so the
		// zip can be empty.
		final int requestId = extras.getInt("request_id");
		try {
			final File zipFile = File.createTempFile("TransferDatabase", ".zip", outputDir);
			final ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
			try {
				ZipEntry ze;
				File dbFile;
				int count;
				// Add email db to file
				ze = new ZipEntry("EMAIL_DB");
				dbFile = this.getDatabasePath("EMAIL_DB");
				if (dbFile.exists()) {
					final BufferedInputStream is = new BufferedInputStream(new FileInputStream(dbFile));
					try {
						zos.putNextEntry(ze);
						final byte buf[] = new byte[10000];
						// Copies in 10000-byte chunks. read returns -1 at end of file, which ends
						// the loop.
						while ((count = is.read(buf, 0, buf.length)) > 0) {
							zos.write(buf, 0, count);
						}
					} finally {
						is.close();
					}
					zos.closeEntry();
				}
				// Add forms db to file
				ze = new ZipEntry("FORMS_DB");
				dbFile = this.getDatabasePath("FORMS_DB");
				if (dbFile.exists()) {
					final BufferedInputStream is = new BufferedInputStream(new FileInputStream(dbFile));
					try {
						zos.putNextEntry(ze);
						final byte buf[] = new byte[10000];
						while ((count = is.read(buf, 0, buf.length)) > 0) {
							zos.write(buf, 0, count);
						}
					} finally {
						is.close();
					}
					zos.closeEntry();
				}
				// Add weather db to file
				ze = new ZipEntry("WEATHER_DB");
				dbFile = this.getDatabasePath("WEATHER_DB");
				if (dbFile.exists()) {
					final BufferedInputStream is = new BufferedInputStream(new FileInputStream(dbFile));
					try {
						zos.putNextEntry(ze);
						final byte buf[] = new byte[10000];
						while ((count = is.read(buf, 0, buf.length)) > 0) {
							zos.write(buf, 0, count);
						}
					} finally {
						is.close();
					}
					zos.closeEntry();
				}
			} finally {
				// Closing the zip stream writes its central directory. This has to happen before
				// the file is read back for encoding.
				zos.close();
			}
			final SharedPreferences settings = getApplicationContext().getSharedPreferences("shared_preferences",
					AppConstants.SDK_FLAGS);

			// The id is parsed with Integer.parseInt, so a stored value outside int range throws
			// NumberFormatException. The final catch turns that into code 1. The default -1
			// parses.
			String thoriumId = settings.getString("SHARED_PREF_KEY_REGISTRATION_THORIUMID", "-1");
			Logger.debug(TAG, "Thorium Id in Admin Commands is  " + thoriumId.toString());
			String email = settings.getString("SHARED_PREF_KEY_REGISTRATION_USEREMAIL", "");
			Logger.debug(TAG, "Email in Admin Commands is  " + email.toString());
			final BufferedInputStream in = new BufferedInputStream(new FileInputStream(zipFile));
			final StringBuilder sb = new StringBuilder();
			// The buffer size is a multiple of three, so a full 30000-byte read encodes to exactly
			// 40000 characters with no padding.
			final byte[] bArr = new byte[30000];
			int c;
			try {
				while ((c = in.read(bArr)) > 0) {
					sb.append(Base64.encodeToString(bArr, 0, c, Base64.NO_PADDING | Base64.NO_WRAP));
				}
			} finally {
				in.close();
			}
			Log.d(TAG, "File size: " + zipFile.length() + " Chars: " + sb.length());

			// Sends with type 3 and the fixed name TransferDatabase.zip, not the temp file's name.
			// The returned flag chooses between code 0 and code 1.
			boolean sendStatus = WebServiceUtil.sendDiagnosticResponse(getApplicationContext(),
					(short) requestId, 3, Integer.parseInt(thoriumId), email, "TransferDatabase.zip",
					sb.toString());

			final MMCallback callback = MMRequests.getCallback(requestId);
			if (sendStatus) {
				Log.d(TAG, "Request sent for DB transfer.");
				if (callback != null) {
					callback.onResult(0, "Database files sent.", null);
				}
			} else {
				Log.d(TAG, "No CM Connection");
				if (callback != null) {
					callback.onResult(1, "Database files send failed..", null);
				}
			}
		} catch (final IOException e) {
			// A failure while building or reading the zip reports code 1 with the exception text,
			// or only logs when no callback is registered.
			Log.e(TAG, "Error sending db files to server: " + e);
			final MMCallback callback = MMRequests.getCallback(requestId);
			if (callback != null) {
				callback.onResult(1, "Cannot build zip file: " + e, null);
			} else {
				Log.d(TAG, "No listener!");
			}
		} catch (final Exception e) {

			e.printStackTrace();
			final MMCallback callback = MMRequests.getCallback(requestId);
			if (callback != null) {
				callback.onResult(1, "Database files send failed: " + e, null);
			}
		}

	}

	/**
	 * 
	 * Method to Transfer logs to Mission Manager
	 * 
	 * @param extras
	 *        Command parameters (e.g. requestId).
	 */
	private void uploadDatabaseFiles(final Bundle extras) {
		// Archives through MMRequests.createTransferLogsArchive, Base64-encodes the archive in the
		// same chunked way as sendDatabaseFiles, and posts it with CommandType 3 to the
		// response/db/upload/ endpoint.
		final int requestId = extras.getInt("request_id");
		try {

			// Create an archive of all the log files.
			final File zipFile = MMRequests.createTransferLogsArchive(this);

			final SharedPreferences settings = getApplicationContext().getSharedPreferences("shared_preferences",
					AppConstants.SDK_FLAGS);
			final String thoriumId = settings.getString("SHARED_PREF_KEY_REGISTRATION_THORIUMID", "");
			Logger.debug(TAG, "Thorium Id in Admin Commands is  " + thoriumId.toString());
			final String email = settings.getString("SHARED_PREF_KEY_REGISTRATION_USEREMAIL", "");
			Logger.debug(TAG, "Email in Admin Commands is  " + email.toString());
			// Base64 Conversion logic
			final BufferedInputStream in = new BufferedInputStream(new FileInputStream(zipFile));
			final StringBuilder sb = new StringBuilder();
			final byte[] bArr = new byte[30000];
			int c;
			while ((c = in.read(bArr)) > 0) {
				sb.append(Base64.encodeToString(bArr, 0, c, Base64.NO_PADDING | Base64.NO_WRAP));
			}
			in.close();

			Log.d(TAG, "File size: " + zipFile.length() + " Chars: " + sb.length());
			String fileContent = sb.toString();
			byte[] decoded = Base64.decode(fileContent, Base64.NO_PADDING | Base64.NO_WRAP);
			File dest = new File(Environment.getExternalStorageDirectory(), "test" + ".zip");

			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dest));
			bos.write(decoded);
			bos.flush();
			bos.close();

			Log.d(TAG, "Payload: " + sb.toString());

			final JSONObject adminobj = new JSONObject();
			adminobj.put("CommandType", 3);
			adminobj.put("Date", "/Date(" + System.currentTimeMillis() + "-0400)/");
			adminobj.put("Email", email);
			adminobj.put("FileName", "TransferDatabase.zip");
			adminobj.put("RequestId", requestId);
			adminobj.put("ResponseData", sb.toString());
			adminobj.put("ThoriumId", Long.valueOf(thoriumId));

			// Content type
			final Map<String, String> requestHeaders = new HashMap<String, String>();
			requestHeaders.put("Content-Type", "application/json");

			// Get the Server Address
			final Properties tcpipProperties = new ConfigPropertyReader(getApplicationContext())
					.loadFromFile("tcpipconfig.properties");

			Logger.debug(TAG, "Acme url " + tcpipProperties.getProperty("url"));

			final InputStream inputStream = WebServiceUtil.httpPost(this, tcpipProperties.getProperty("url")
					+ "response/db/upload/", adminobj.toString(), requestHeaders, 0);
			final String jsonstring = WebServiceUtil.readStream(inputStream);
			Logger.debug(TAG, "JSON String = " + jsonstring);

			// The callback outcome follows the admin response check: code 0 when it is recognised,
			// code 1 otherwise.
			final MMCallback callback = MMRequests.getCallback(requestId);
			if (JsonResponseParser.isAdminResponse(jsonstring)) {
				Log.d(TAG, "Request sent for DB transfer.");
				if (callback != null) {
					callback.onResult(0, "Database files sent.", null);
				}
			} else {
				Log.d(TAG, "No CM Connection");
				if (callback != null) {
					callback.onResult(1, "Database files send failed..", null);
				}
			}
		} catch (final IOException e) {
			Log.e(TAG, "Error sending db files to server: " + e);
			final MMCallback callback = MMRequests.getCallback(requestId);
			if (callback != null) {
				callback.onResult(1, "Cannot build zip file: " + e, null);
			} else {
				Log.d(TAG, "No listener!");
			}
		} catch (final Exception e) {

			// Non-IO failures, including JSON and parse errors, are printed without notifying the
			// callback.
			e.printStackTrace();
		}

	}

	/**
	 * Handle a generic file transfer request
	 * 
	 * @param extras
	 *        Command parameters (e.g. requestId and destination Url).
	 */
	private void sendFile(final Bundle extras) {
		// A source path that does not exist ends the handler with no archive and no callback.
		final int requestId = extras.getInt("request_id");
		final File srcFile = new File(extras.getString("mm_source_file"));
		if (srcFile.exists()) {
			try {
				// The temp archive name starts with FILES_, the device serial and an underscore;
				// for serial ABC123, something like FILES_ABC123_ followed by a random part and
				// .zip. It holds a single entry named after the source file.
				final File destFile = File.createTempFile("FILES_" + DeviceInfoUtil.getDeviceSerial() + "_", ".zip",
						outputDir);
				Logger.debug(TAG, "File temp name " + destFile.getName());
				final ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(destFile)));
				try {
					final ZipEntry ze = new ZipEntry(srcFile.getName());
					final BufferedInputStream is = new BufferedInputStream(new FileInputStream(srcFile));
					try {
						int count;
						zos.putNextEntry(ze);
						final byte buf[] = new byte[10000];
						while ((count = is.read(buf, 0, buf.length)) > 0) {
							zos.write(buf, 0, count);
						}
					} finally {
						is.close();
					}
					zos.closeEntry();
				} finally {
					zos.close();
				}
				// The UrlItem carries type 2, the archive path and the destination URL from
				// mm_dest_url.
				final UrlItem item = new UrlItem(2, destFile.getAbsolutePath(),
						extras.getString("mm_dest_url"));
				// Unlike the timed waits elsewhere, this polls once a second with no limit until
				// the comm manager connects or the thread is interrupted.
				waitUntilConnected();
				// The callback reflects only the boolean returned by sendInternetFile; no response
				// from onRequestUpdated is waited for.
				if (commManager.sendInternetFile(-1L, item)) {
					final MMCallback callback = MMRequests.getCallback(requestId);
					if (callback != null) {
						callback.onResult(0, null, null);
					}
				} else {
					final MMCallback callback = MMRequests.getCallback(requestId);
					if (callback != null) {
						callback.onResult(1, "Can not send command to the communications manager.", null);
					}
				}
			} catch (final IOException e) {
				Log.e(TAG, "Error sending db files to server: " + e);
				final MMCallback callback = MMRequests.getCallback(requestId);
				if (callback != null) {
					callback.onResult(1, "Cannot build zip file: " + e, null);
				}
			}
		}
	}

	/**
	 * Handle a crash report request.
	 * 
	 * @param extras
	 *        Command parameters (e.g. requestId and source file).
	 */
	private void sendCrashReport(final Bundle extras) {
		Logger.debug(TAG, "handle Crash Report");
		final int requestId = extras.getInt("request_id");
		// wait for connection (10 sec), check connection
		waitForConnection(10);
		final MMCallback callback = MMRequests.getCallback(requestId);
		// With a network, a fresh archive of runtime directories is built and handed to the comm
		// manager as type 11. Without one, the caller's mm_source_file is sent through
		// sendCrashReport, and the handler waits for the final request state.
		if (NetworkUtils.isNetworkAvailable(this)) {
			// send crash report file over network to admin
			final String destFile = createReportPath();
			collectReportFiles(destFile);

			final UrlItem item = new UrlItem(11, destFile, null);
			if (commManager.sendInternetFile(-1L, item)) {
				if (callback != null) {
					callback.onResult(0, null, destFile);
				}
			} else {
				if (callback != null) {
					callback.onResult(1, "Can not send command to the communications manager.", null);
				}
			}
		} else {
			final String sourceFile = extras.getString("mm_source_file");
			// A missing mm_source_file skips the send because of the short-circuit, and the
			// handler reports code 1.
			if (sourceFile != null &&
					commManager.sendCrashReport(sourceFile, (short) requestId)) {
				// wait for response
				waitForResponse();
				Logger.debug(TAG, "Request Status: " + dteStatus);
				// if error then return error
				if (dteStatus != 1) {
					if (callback != null) {
						callback.onResult(1, null, null);
					}
				} else {
					if (callback != null) {
						callback.onResult(0, null, sourceFile);
					}
				}
			} else {
				// if error then return error
				if (callback != null) {
					callback.onResult(1, null, null);
				}
			}
		}
	}

	/**
	 * Creates report path based on the thorium id and timestamp.
	 * 
	 * @return the report file name
	 */
	private String createReportPath() {
		// Builds the path THORIUM_ROOT_DIR/Reports/Report_<id>_<yyyyMMddHHmmss>.zip and creates
		// the Reports directory. The id defaults to 0. The 14-digit timestamp uses local time with
		// English digits and has one-second resolution, so two reports made in the same second get
		// the same name.
		final Calendar calendar = Calendar.getInstance();
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
		final File file = new File(AppConstants.THORIUM_ROOT_DIR + File.separator + "Reports");
		file.mkdirs();
		SharedPreferences preferences = getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
		String thoriumId = preferences.getString("SHARED_PREF_KEY_REGISTRATION_THORIUMID", "0");
		String filename = "Report_" + thoriumId + "_" +
				sdf.format(calendar.getTime()) + ".zip";
		return (file.getPath() + File.separator + filename);
	}

	/**
	 * Write a archive with reports and other runtime files.
	 * 
	 * @param destFile
	 *        file name
	 */
	private void collectReportFiles(final String destFile) {
		// Adds six locations in order: forms, unhandled traces, instances, the exported databases
		// and preferences, cache and metadata. writeArchive then writes them all to destFile.
		final ReportZipper zipper = new ReportZipper();
		final File runtimeLocation = new File(Collect.FORMS_PATH);
		zipper.addFile(runtimeLocation);
		final File traceLocation = new File(AppConstants.UNHANDLED_DIR);
		zipper.addFile(traceLocation);
		final File dirLocation = new File(Collect.INSTANCES_PATH);
		zipper.addFile(dirLocation);
		final File dbDir = new File(AdminConsoleFragment.exportDatabasesAndPreferences(this));
		zipper.addFile(dbDir);
		final File cacheDir = new File(Collect.CACHE_PATH);
		zipper.addFile(cacheDir);
		final File metaDdir = new File(Collect.METADATA_PATH);
		zipper.addFile(metaDdir);
		zipper.writeArchive(destFile);
	}

	/**
	 * Clear all pending messages which have not been sent yet.
	 * 
	 * @param extras
	 *        extra bundle
	 */
	private void clearOutgoingMessages(final Bundle extras) {
		// Purge outgoing requests which are not diagnostic ones.
		int count = 0;
		// Walks every pending request. Each one whose type is not 1 is cancelled, its referenced
		// object goes to dispatchRequest when REF_ID is positive, and the owning client record
		// gets a type-specific status.
		final Cursor cursor = ContentGateway.getPendingRequests(this);
		try {
			if (cursor != null) {
				while (cursor.moveToNext()) {
					// Only the low 16 bits of TYPE count; for example, a stored 0x00010006 is
					// treated as type 6.
					final int type = cursor.getInt(cursor.getColumnIndex("TYPE"))	& 0x0000FFFF;
					if (type != 1) {
						// cleanup objects
						// Cancel the request.
						final int id = cursor.getInt(cursor.getColumnIndex("_ID"));
						ContentGateway.cancelRequest(this, id);
						Logger.debug(TAG, "Cancelled request " + id);
						// cleanup referenced object
						final long reference = cursor.getLong(cursor.getColumnIndex("REF_ID"));
						// A REF_ID of zero or less means there is no referenced object to clean
						// up.
						if (reference > 0) {
							ContentGateway.dispatchRequest(this, type, reference);
							Logger.debug(TAG, "Deleted object " + reference + " of type " + type);
						}
						// updated application specific status
						final long form = cursor.getLong(cursor.getColumnIndex("CLIENT_ID"));
						// Status values differ per table: email 5, weather 107, submission 4.
						// Other types get no status update but are still cancelled and counted.
						switch (type) {
						case 0:
							EmailDao.updateStatusByClient(this, form, null, 5);
							break;
						case 2:
							WeatherDbUtil.updateWeatherReport(this, form, null, 107, null);
							break;
						case 6:
							SubmissionStore.updateSubmissionResult(this, form, null, 4, null);
							break;
						default:
							break;
						}
						count++;
					}
				}
			} else {
				Logger.debug(TAG, "No pending requests");
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		Logger.debug(TAG, "Number of cleared requests: " + count);
		// Acknowledge the request.
		final MMCallback callback = MMRequests.getCallback(extras.getInt("request_id"));
		if (callback != null) {
			callback.onResult(0, null, null);
		}
	}

	// CmCallback Interface implementation.
	@Override
	public void onReady() {
	}

	/**
	 * Like onReady above, this and the other empty CmCallback methods ignore their events. Of the
	 * interface methods, only onRequestUpdated changes this service's state.
	 */
	@Override
	public void onRepeatedPdrSetupStatus(final IrdSvcReturnCode reason) {
	}

	@Override
	public void onMailboxCheckStatus(final IrdSvcReturnCode error) {
	}

	@Override
	public void onRepeatedPdrStatus(final boolean isSleeping, final int state) {
	}

	@Override
	public void onCmDisconnected() {
	}

	@Override
	public void onDeviceConnected(final int status, final BluetoothDevice device) {
	}

	@Override
	public void onServiceStatus(final int snr, final int signalLock) {
	}

	@Override
	public void onOperatingStatus(final int dbm, final int signalQuality, final BluetoothDevice device) {
	}

	@Override
	public void onLocationReport(final boolean dataValid, final String source, final String str, final int i, final float f,
			final Date d, final int i1, final boolean isSleeping) {
	}

	@Override
	public void onTransferActivity(final int arg0) {
	}

	@Override
	public void onMarlinWeatherReceived(final int arg0) {
	}

	@Override
	public void onUpdateFileReceived(final String arg0) {
	}

	@Override
	public void onMessage(final int messageType, final String message) {
	}

	@Override
	public void onRequestUpdated(final long transferId, final long bytesTransferred, final int state,
			final int subtype, final String message, final int appId) {
		// Only states 1 and 2 are final here. Any other state leaves a thread in waitForResponse
		// blocked.
		if (state == 2 || state == 1) {
			// save status to be checked in waitForResponse()
			dteStatus = state;
			dteMessage = message;
			synchronized (responseLock) {
				responseLock.set(true);
				// notify wakes a single waiter. waitForResponse is the only waiter on this lock,
				// and IntentService handles one intent at a time, so at most one handler thread is
				// waiting.
				responseLock.notify();
			}
		}
	}

	@Override
	public void onResponse(final EmailMessage message) {
	}

	@Override
	public void onWeatherForecastReceived(final long messageId, final String fileName) {
	}

	/**
	 * Wait until a connection to the local hardware comm manager is available.
	 */
	private void waitUntilConnected() {
		// An interrupt ends the wait early, so the caller can continue while the client is still
		// disconnected.
		while (!commManager.isConnectedToService()) {
			try {
				Thread.sleep(1000);
			} catch (final InterruptedException e) {
				break;
			}
		}
	}

	/**
	 * Wait for the specified number of seconds for a connection to the local hardware comm manager to become available.
	 * 
	 * @param timeout
	 *        Time to wait in seconds.
	 * @return true if a connection to the local hardware comm manager is available.
	 */
	private boolean waitForConnection(final int timeout) {
		// Polls once a second. With timeout 10 it sleeps at most ten times, about ten seconds,
		// then returns the state at that moment, which may have become true after the last check.
		int count = 0;
		while (!commManager.isConnectedToService() && count < timeout) {
			try {
				Thread.sleep(1000);
				count++;
			} catch (final InterruptedException e) {
				break;
			}
		}
		return commManager.isConnectedToService();
	}

	/**
	 * Wait for a response from the local hardware comm manager.
	 */
	private void waitForResponse() {
		// The flag is checked in a loop, so spurious wakeups keep waiting and a result that
		// arrived before this call is not missed. Resetting the flag consumes the result so the
		// next request waits for its own. An interrupt returns without resetting and leaves
		// dteStatus as the last update set it.
		synchronized (responseLock) {
			while (!responseLock.get()) {
				try {
					responseLock.wait();
				} catch (final InterruptedException e) {
					return;
				}
			}
			responseLock.set(false);
		}
	}
}
