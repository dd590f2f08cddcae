package com.belvaren.cm.service;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.obvavik.utils.JsonResponseParser;
import com.obvavik.utils.Logger;
import com.obvavik.utils.NetworkUtils;
import com.obvavik.utils.WebServiceHttpResponseException;
import com.belvaren.AppConstants;
import com.belvaren.ConfigPropertyReader;
import com.belvaren.cm.command.message.EmailMessage;
import com.belvaren.cm.message.MarlinAlert;
import com.belvaren.cm.message.PositionMessage;
import com.belvaren.cm.database.ContentGateway;
import com.belvaren.demo.R;
import com.belvaren.forms.FormProcessingException;
import com.belvaren.util.FileUtils;
import com.belvaren.util.WebServiceUtil;
import com.crashlytics.android.Crashlytics;

import fr.mellaren.thorium.exception.ThoriumException;
import fr.mellaren.thorium.protocol.NetworkType;
import fr.mellaren.thorium.protocol.ReceivedMessage;
import fr.mellaren.thorium.message.TextMessage;
import fr.mellaren.thorium.services.ThoriumService;
import io.fabric.sdk.android.Fabric;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class CMService extends Service implements LocationListener,
		Handler.Callback, Runnable {

	private static final String TAG = CMService.class.getSimpleName();
	private boolean downloadInProgress = false;
	private Messenger messenger;
	private Messenger appMessenger;
	private Messenger backupMessenger;
	private Messenger clientMessenger;
	private Messenger alertMessenger;
	private int thoriumId2;
	private String apid;
	private String email;

	BluetoothAdapter bluetoothAdapter;
	ServiceEventReceiver serviceHelper;
	private NetworkType networkType = NetworkType.IRIDIUM;

	private long currentRequestId = -1;
	private long clientId = -1L;
	private long currentTransferId = -1;
	private int requestType = -1;

	private int adminThoriumId;

	private ThoriumService thoriumService;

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
					if (messenger != null) {
						messenger.send(response);
					}
					if (appMessenger != null) {
						appMessenger.send(response);
					}
					if (alertMessenger != null) {
						alertMessenger.send(response);
					}
					if (clientMessenger != null) {
						clientMessenger.send(response);
					}
					if (backupMessenger != null) {
						backupMessenger.send(response);
					}
				} catch (RemoteException e) {
					Logger.errorWithStackTrace(TAG,
							"Error sending response to send forml: ", e);
				}
			}
		}, alertDelay);

		clearCurrentRequest();
	}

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

				PositionMessage message = new PositionMessage(thoriumId2,
						requestId, requestType, areaZone, lat, lon);

				Logger.debug(TAG, "Message: " + message.toString());

				TextMessage textMessage = new TextMessage(getBeaconType(),
						networkType);
				textMessage.setPayload(message.encode());

				try {

					thoriumService.ensureConnected();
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

						if (thoriumId2 > 0) {
							adminThoriumId = thoriumId2;
						} else {
							SharedPreferences prepPrefs = getSharedPreferences(
									"shared_preferences",
									AppConstants.SHARED_PREFS_MODE);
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

						JSONObject rawJSON = new JSONObject("{\"Apid\":"
								+ this.apid + ",\"Email\":" + this.email
								+ ",\"Weather\":" + weatherobj.toString() + "}");

						Logger.debug(TAG, "rawJSON String = "
								+ rawJSON.toString());

						Map<String, String> headers = new HashMap<String, String>();
						headers.put("Content-Type", "application/json");

						String resultString = WebServiceUtil
								.readResponse(WebServiceUtil.httpPost(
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

	private void clearCurrentRequest() {
		Log.d(TAG, "CLEAR current request");
		currentRequestId = -1;
		clientId = -1L;
		currentTransferId = -1;
		requestType = -1;
	}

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

			ContentGateway.deleteMarlinWeatherAlert(getApplicationContext(), alert.alertData.getAlertId());

			Intent mIntent = new Intent();
			mIntent.setAction("com.belvaren.demo.action.marlinweatheralertdelete");
			mIntent.putExtra(Intent.EXTRA_DATA_REMOVED,alert.alertData.getAlertId().trim());
			sendBroadcast(mIntent);



		}else{
			ContentGateway.addMarlinWeatherAlert(this, alert.alertData);
			added = true;
		}

		return added;

	}

	public static String toHexString(byte[] message) {
		StringBuilder sb = new StringBuilder(message.length * 2);

		for (byte aMessage : message) {
			sb.append(String.format("%02x", aMessage & 0xff));
		}

		return sb.toString();
	}

	String hexToBinary(String hex) {
		long longValue = Long.parseLong(hex, 16);
		String longbs = Long.toBinaryString(longValue);
		return longbs;
	}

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
			if (totalMessages < 1 || pieceNumber < 1
					|| pieceNumber > totalMessages) {
				Logger.error(TAG, "Weather email subject format incorrect!");
				return;
			}
			if (totalMessages == 1) {
				weatherSaved = true;
			}
		} else {
			Logger.error(TAG, "Weather email subject format incorrect!");
			return;
		}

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


}
