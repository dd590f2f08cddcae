/*
 * Runs a manual test of the CM client. onCreate builds the screen, restores the saved device and
 * email addresses and creates the CmClient; onStart binds the service, and each button click in
 * onClick sends one command through the client. Replies come back through the CmCallback methods,
 * and each one that changes views posts that work with runOnUiThread. onStop disconnects and
 * onDestroy releases the client, so the client is used only between those points. The
 * database-file button goes through MMRequests instead of the client.
 */
package com.belvaren.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;

import com.obvavik.utils.Logger;
import com.belvaren.AppConstants;
import com.belvaren.cm.callback.CmCallback;
import com.belvaren.cm.callback.CmClient;
import com.belvaren.cm.command.message.EmailMessage;
import com.belvaren.cm.command.message.FileItem;
import com.belvaren.cm.command.message.RegistrationInfo;
import com.belvaren.cm.command.message.WeatherRequest;
import com.belvaren.demo.R;
import com.belvaren.mm.MMCallback;
import com.belvaren.mm.MMRequests;

import fr.mellaren.thorium.services.impl.BluetoothBeaconConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Test screen for the Communication Manager APIs.  The button controls
 * connect the CmClient to a device and send different types of commands,
 * and the responses from the CM Service are displayed.
 */

public class CMTestActivity extends WeatherBaseActivity
		implements View.OnClickListener, CmCallback, MMCallback {
	private final static String TAG = CMTestActivity.class.getSimpleName();

	EditText deviceAddrInput;
	EditText emailAddrInput;
	Button connectButton;
	Button disconnectButton;
	Button shutdownButton;
	Button sendEmailButton;
	Button sendRegistrationButton;
	Button sendWeatherButton;
	Button sizeTestButton;
	Button sendSmallFileButton;
	Button sendMediumFileButton;
	Button sendLargeFileButton;
	Button sendDbFilesButton;

	CmClient cmClient;
	TextView statusText;
	TextView thoriumIdText;
	TextView thoriumStatusText;
	TextView thoriumLatText;
	TextView thoriumLonText;
	TextView thoriumHeadingText;
	TextView thoriumSpeedText;
	TextView thoriumDateText;
	TextView thoriumRssiText;

	/**
	 * Starts at 1 and rises by one after each email, registration, weather and file send, so those
	 * requests get 1, 2, 3 in click order; the size test and database-file sends neither use nor
	 * advance it.
	 */
	long requestId = 1;

	/**
	 * Written from onOperatingStatus on the callback thread and from onServiceStatus on the UI thread;
	 * volatile makes the latest write visible to both.
	 */
	volatile int lastValue;

	@Override
	public void onCreate(Bundle inState) {
		super.onCreate(inState);
		setContentView(R.layout.cm_test_layout);
		// Keeps the soft keyboard hidden when the screen opens, even though it has text fields.
		getWindow().setSoftInputMode(
				android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN );

		statusText = (TextView) findViewById(R.id.cm_test_status);
		thoriumIdText = (TextView) findViewById(R.id.thorium_id);
		thoriumStatusText = (TextView) findViewById(R.id.thorium_status);
		thoriumLatText = (TextView) findViewById(R.id.thorium_lat);
		thoriumLonText = (TextView) findViewById(R.id.thorium_lon);
		thoriumHeadingText = (TextView) findViewById(R.id.thorium_heading);
		thoriumSpeedText = (TextView) findViewById(R.id.thorium_speed);
		thoriumDateText = (TextView) findViewById(R.id.thorium_date);
		thoriumRssiText = (TextView) findViewById(R.id.thorium_rssi);

		deviceAddrInput = (EditText) findViewById(R.id.cm_test_device_addr);
		emailAddrInput = (EditText) findViewById(R.id.cm_test_email_addr);

		// Restores addresses saved by earlier connect and email clicks; the contains checks leave
		// the layout's own text in place when nothing was saved.
		SharedPreferences prefs = getPreferences(AppConstants.SDK_FLAGS);
		if (prefs.contains("DEVICE_ADDR")) {
			deviceAddrInput.setText(prefs.getString("DEVICE_ADDR", ""));
		}
		if (prefs.contains("EMAIL_ADDR")) {
			emailAddrInput.setText(prefs.getString("EMAIL_ADDR", ""));
		}

		connectButton = (Button) findViewById(R.id.cm_test_connect);
		connectButton.setOnClickListener(this);
		disconnectButton = (Button) findViewById(R.id.cm_test_disconnect);
		disconnectButton.setOnClickListener(this);
		shutdownButton = (Button) findViewById(R.id.cm_test_shutdown);
		shutdownButton.setOnClickListener(this);
		sendEmailButton = (Button) findViewById(R.id.cm_test_send_email);
		sendEmailButton.setOnClickListener(this);
		sendRegistrationButton = (Button) findViewById(R.id.cm_test_send_reg);
		sendRegistrationButton.setOnClickListener(this);
		sendWeatherButton = (Button) findViewById(R.id.cm_test_send_weather);
		sendWeatherButton.setOnClickListener(this);
		sizeTestButton = (Button) findViewById(R.id.cm_test_size);
		sizeTestButton.setOnClickListener(this);
		sendSmallFileButton = (Button) findViewById(R.id.cm_test_send_file_small);
		sendSmallFileButton.setOnClickListener(this);
		sendMediumFileButton = (Button) findViewById(R.id.cm_test_send_file_medium);
		sendMediumFileButton.setOnClickListener(this);
		sendLargeFileButton = (Button) findViewById(R.id.cm_test_send_file_large);
		sendLargeFileButton.setOnClickListener(this);
		sendDbFilesButton = (Button) findViewById(R.id.cm_test_send_db_files);
		sendDbFilesButton.setOnClickListener(this);

		// The activity is both the context and the callback target; the client is bound later, in
		// onStart.
		cmClient = new CmClient(this, 17, this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Bind CM Service
		if (cmClient.bindService()) {
			statusText.setText("Binding");
		} else {
			statusText.setText("Bind failed!");
		}
	}

	@Override
	public void onStop() {
		// Disconnecting on stop pairs with the bind in onStart, so each return to the foreground
		// binds again.
		cmClient.disconnect();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (cmClient != null) {
			// After release the client is cleared, so no later call reaches it.
			cmClient.release();
			cmClient = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Every click first hides the keyboard, using the clicked view's window token.
		InputMethodManager imm = (InputMethodManager)
				getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(
				v.getWindowToken(),
				0);

		// Buttons are matched by identity against the fields filled in onCreate.
		if (v == connectButton) {
			String addr = deviceAddrInput.getText().toString();
			// Only upper-case colon-separated addresses such as 00:11:22:AA:BB:CC pass this check;
			// an invalid entry is neither saved nor connected to.
			if (BluetoothAdapter.checkBluetoothAddress(addr)) {
				// Store preference
				SharedPreferences.Editor edit = getPreferences(AppConstants.SDK_FLAGS).edit();
				edit.putString("DEVICE_ADDR", addr);
				// commit writes the preference synchronously before the connection attempt starts.
				edit.commit();
				BluetoothAdapter adapter =
						BluetoothBeaconConnection.getBluetoothAdapter(getApplicationContext());
				// getRemoteDevice builds a device object for the address without scanning; the
				// outcome of the connection arrives in onDeviceConnected.
				BluetoothDevice device = adapter.getRemoteDevice(addr);
				cmClient.connectToDevice(device);
			}
		}
		else if (v == disconnectButton) {
			cmClient.disconnectDevice();
		}
		else if (v == shutdownButton) {
			// This button sends a location request, whose answer arrives in onLocationReport.
			cmClient.requestLocation();
		}
		else if (v == sendEmailButton) {
			String addr = emailAddrInput.getText().toString();

			// Store preference
			SharedPreferences.Editor edit = getPreferences(AppConstants.SDK_FLAGS).edit();
			// Unlike the device address, the email address is saved and used without any check,
			// even when it is empty.
			edit.putString("EMAIL_ADDR", addr);
			edit.commit();

			Logger.debug(TAG, "Sending email request " + requestId + " to " + addr);
			ArrayList<String> to = new ArrayList<String>();
			to.add(addr);
			// The message goes to a single recipient taken from the input field.
			EmailMessage msg = new EmailMessage(to, null, "asample_test",
					"Test Message", "Test - Let me know if you get this - Alex");
			cmClient.sendEmail(requestId, msg);
			requestId++;
		}
		else if (v == sendRegistrationButton) {
			RegistrationInfo info = new RegistrationInfo("Alex Sample", "Somewhere near the coast",
					"alex.sample@mail.example", "1.8.4", "5.1", "160");
			cmClient.sendRegistration(requestId, info);
			Logger.debug(TAG, "Sending registration request" + requestId);
			requestId++;
		}
		else if (v == sendWeatherButton) {
			// The current requestId is placed inside the request and also passed to
			// sendWeatherRequest, so both carry the same id.
			WeatherRequest req = new WeatherRequest(
					3,
					requestId, null, -72.0, 41.0);
			cmClient.sendWeatherRequest(requestId, req, 0, "");
			Logger.debug(TAG, "Sending weather request" + requestId);
			requestId++;
		}
		else if (v == sizeTestButton) {
			// Sends an empty response string and does not advance requestId.
			cmClient.sendCommandResponse("");
			Logger.debug(TAG, "Sent size test");
		}
		else if (v == sendSmallFileButton) {
			File f = new File("/sdcard/test_small.txt");
			// The test file is only created when it is missing; an existing file is sent as it is.
			// Each byte holds its index modulo 256, so byte 300 holds 44 and the 1500-byte file
			// repeats 0 to 255.
			if (!f.exists()) {
				byte[] buf = new byte[1500];
				for (int i = 0; i < 1500; ++i) {
					buf[i] = (byte)(i%256);
				}

				try {
					FileOutputStream stream = new FileOutputStream(f);
					stream.write(buf);
					stream.close();
				}
				catch (IOException ex) {
					// An IOException is only logged; the FileItem below is still built and sent
					// for the same path.
					Logger.debug(TAG, "Error: " + ex);
				}
			}

			FileItem item = new FileItem(0, f.getAbsolutePath(), null);
			cmClient.sendFile(requestId, item);
			requestId++;
		}
		else if (v == sendMediumFileButton) {
			// Same as the small file, but 4000 bytes long.
			File f = new File("/sdcard/test_medium.txt");
			if (!f.exists()) {
				byte[] buf = new byte[4000];
				for (int i = 0; i < 4000; ++i) {
					buf[i] = (byte)(i%256);
				}

				try {
					FileOutputStream stream = new FileOutputStream(f);
					stream.write(buf);
					stream.close();
				}
				catch (IOException ex) {
					Logger.debug(TAG, "Error: " + ex);
				}
			}

			FileItem item = new FileItem(0, f.getAbsolutePath(), null);
			cmClient.sendFile(requestId, item);
			requestId++;
		}
		else if (v == sendLargeFileButton) {
			// Same pattern again, at 10000 bytes, the largest of the three test files.
			File f = new File("/sdcard/test_large.txt");
			if (!f.exists()) {
				byte[] buf = new byte[10000];
				for (int i = 0; i < 10000; ++i) {
					buf[i] = (byte)(i%256);
				}

				try {
					FileOutputStream stream = new FileOutputStream(f);
					stream.write(buf);
					stream.close();
				}
				catch (IOException ex) {
					Logger.debug(TAG, "Error: " + ex);
				}
			}

			FileItem item = new FileItem(0, f.getAbsolutePath(), null);
			cmClient.sendFile(requestId, item);
			requestId++;
		}
		else if (v == sendDbFilesButton) {
			Logger.debug(TAG, "Using MM to send DB files.");
			// Sent through MM with this activity as context and callback; the outcome comes back
			// to onResult, and requestId is not used.
			MMRequests.sendDatabaseFiles(this, this, 0);
		}
	}


	@Override
	public void onReady() {
		// Transfer status is requested as soon as the service connection is ready, before the
		// status text changes.
		cmClient.requestTransferStatus();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				statusText.setText("Connected to CM");
			}
		});
		Logger.debug(TAG, "Connected to CM");
	}

	@Override
	public void onCmDisconnected() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				statusText.setText("Disconnected from CM");
			}
		});
		Logger.debug(TAG, "Disconnected from CM");
	}

	/**
	 * Status 0 means connected, 1 means failed and 2 means closed; any other value only updates
	 * the id text. Only status 0 records the device in lastValue and asks the newly connected unit
	 * for transfer status and weather.
	 */
	@Override
	public void onServiceStatus(final int status, final int device) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				thoriumIdText.setText(String.valueOf(device));
				switch (status) {
				case 0:
					lastValue = device;
					statusText.setText("Connected to Thorium: " + device);
					thoriumStatusText.setText("Connected");
					Logger.debug(TAG, "Connected to Thorium: " + device);

					// Request information from newly connected Thorium
					cmClient.requestTransferStatus();
					cmClient.requestMarlinWeather();
					break;

				case 1:
					statusText.setText("Connection to Thorium failed");
					thoriumStatusText.setText("Disconnected");
					Logger.debug(TAG, "Connection to Thorium failed");
					break;

				case 2:
					statusText.setText("Connection to Thorium has closed: " + device);
					thoriumStatusText.setText("Disonnected");
					Logger.debug(TAG, "Connection to Thorium has closed: " + device);
					break;
				}
			}
		});
	}

	@Override
	public void onRequestUpdated(long trigger, long item,
								   int percentComplete, int status, String type, int count) {
		// Only percentComplete is logged, under the label Status; the status, type and count
		// arguments are not used.
		Logger.debug(TAG, "Request(" + trigger + ":" + item +
						") updated.  Status: " + percentComplete);
	}

	@Override
	public void onOperatingStatus(final int status, final int device, BluetoothDevice devInfo) {
		// Set on the callback thread before posting, for every status, unlike onServiceStatus.
		lastValue = device;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				thoriumIdText.setText(String.valueOf(device));
				// Only statuses 0 and 1 change the status texts; any other value shows just the
				// device id.
				switch (status) {
					case 0:
						statusText.setText("Connected to Thorium: " + device);
						thoriumIdText.setText(String.valueOf(device));
						thoriumStatusText.setText("Connected");
						break;

					case 1:
						statusText.setText("Thorium not connected");
						thoriumStatusText.setText("Disconnected");
						Logger.debug(TAG, "Thorium not connected");
						break;
				}
			}
		});
	}

	@Override
	public void onLocationReport(final boolean connected, final String latitude, final String longitude,
								final int heading, final float speed, final Date date, final int signalLevel, boolean isPast) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// When not connected, position, heading, speed and date are cleared, but the
				// signal text keeps its last value.
				if (connected) {
					thoriumLatText.setText(latitude);
					thoriumLonText.setText(longitude);
					thoriumHeadingText.setText(String.valueOf(heading));
					thoriumSpeedText.setText(String.valueOf(speed));

					// A zero-offset zone makes the date show in UTC whatever the device's own time
					// zone.
					TimeZone tz = new SimpleTimeZone(0, "UTC");
					DateFormat format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
					format.setTimeZone(tz);
					thoriumDateText.setText(format.format(date));

					// A signal level of -1 shows Not Available; any other value, including 0, is
					// shown as a number.
					if (signalLevel != -1) {
						thoriumRssiText.setText(String.valueOf(signalLevel));
					} else {
						thoriumRssiText.setText("Not Available");
					}
				} else {
					thoriumLatText.setText("No Available");
					thoriumLonText.setText("No Available");
					thoriumHeadingText.setText("");
					thoriumSpeedText.setText("");
					thoriumDateText.setText("");
				}
			}
		});
	}

	/**
	 * Messages from the service are ignored on this screen.
	 */
	@Override
	public void onMessage(int messageId, String message) {
	}

	@Override
	public void onDeviceConnected(final int status, final BluetoothDevice device) {
		Logger.debug(TAG, "Bluetooth connection update: " + status);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Status 0 shows the connected address and 2 shows a failure; other statuses are
				// only logged.
				switch (status) {
					case 0:
						statusText.setText("Connected to bluetooth: " + device.getAddress());
						break;

					case 2:
						statusText.setText("Bluetooth connection failed failed");
						thoriumStatusText.setText("Disconnected");
						break;
				}
			}
		});
	}

	/**
	 * Email responses are not shown; only onResult logs command results.
	 */
	@Override
	public void onResponse(EmailMessage request) {
	}

	@Override public void onWeatherForecastReceived(long l, String s) {

	}

	@Override
	public void onResult(int resultCode, String command, String message) {
		// Serves the onResult(int, String, String) callback, including the result of the MM
		// database-file send; results are only written to the log.
		Logger.debug(TAG, "Command Result: " + resultCode + " " + command + " " + message);
	}

	/**
	 * Transfer activity, weather arrival and update-file callbacks are received but ignored here.
	 */
	@Override
	public void onTransferActivity(int status) {
	}

	@Override
	public void onMarlinWeatherReceived(int errorCode) {
	}

	@Override
	public void onUpdateFileReceived(String errorMessage) {
	}

	@Override
	public void onRepeatedPdrSetupStatus(IrdSvcReturnCode code) {
	}

	@Override
	public void onMailboxCheckStatus(IrdSvcReturnCode code) {
	}

	/**
	 * Ignored, like the PDR setup and mailbox status callbacks above.
	 */
	@Override
	public void onRepeatedPdrStatus(boolean ready, int status) {
	}
}
