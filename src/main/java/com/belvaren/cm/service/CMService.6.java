package com.belvaren.cm.service;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.database.Cursor;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import cls.thoriumx.IridiumServiceAPI.Vms;
import com.obvavik.utils.JsonResponseParser;
import com.obvavik.utils.Logger;
import com.belvaren.cm.database.ContentGateway;
import com.belvaren.cm.message.RegistrationMessage;
import com.belvaren.ConfigPropertyReader;
import com.belvaren.data.contact.Contact;
import com.belvaren.data.util.ContactDbUtil;
import com.belvaren.forms.FormProcessor;
import com.belvaren.util.DeviceInfoUtil;
import com.belvaren.util.WebServiceUtil;

import fr.mellaren.thorium.message.TextMessage;
import fr.mellaren.thorium.message.MailMessage;
import fr.mellaren.thorium.protocol.NetworkType;
import fr.mellaren.thorium.protocol.ThoriumMessage;
import fr.mellaren.thorium.exception.ThoriumException;
import fr.mellaren.thorium.services.ThoriumService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONException;
import org.json.JSONObject;
import org.raltalor.collect.android.Rules;

/**
 * Android service that sends registrations, mail, zone lists and forms over the Thorium link, and
 * uploads forms over HTTP. Each send method returns true only once the item was handed off.
 */
public class CMService extends Service implements LocationListener, Handler.Callback, Runnable {

	public static final int CM_STATUS_MESSAGE = 1;

	private static final String TAG = CMService.class.getSimpleName();
	private Date lastFixTime;
	private FormProcessor currentForm;
	private String thoriumIdText;
	private String email;
	BluetoothAdapter bluetoothAdapter;
	DeviceSession session;
	private Messenger clientMessenger;
	private Messenger appMessenger;
	private Messenger replyMessenger;
	private ThoriumService thoriumService;
	private int thoriumId;
	private Vms currentVms;
	private NetworkType networkType = NetworkType.IRIDIUM;
	private long currentRequestId = -1L;
	private long clientId = -1L;

	private boolean sendRegistration(long regId) {
		Logger.debug(TAG, "Send registration to thorium");

		Cursor c = ContentGateway.getRegistration(this, regId);

		if (c != null) {
			// Only a single matching row is sent; zero or several rows are logged and give false.
			if (c.moveToFirst() && c.getCount() == 1) {
				int tid = c.getInt(c.getColumnIndex("TID"));
				// A stored TID of -1 means the service's own thoriumId is used.
				if (tid == -1)
					tid = thoriumId;
				String devId = c.getString(c.getColumnIndex("DEV_ID"));
				String name = c.getString(c.getColumnIndex("NAME"));
				String address = c.getString(c.getColumnIndex("ADDRESS"));
				String email = c.getString(c.getColumnIndex("EMAIL"));
				String appName = c.getString(c.getColumnIndex("APP_NAME"));
				// Blank version fields are sent as "-" rather than as empty or null.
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
				msg.setContent(registrationMessage.encode());
				try {
					thoriumService.ensureConnected();
					if (thoriumService.sendMessage(msg)) {
						// The cursor is closed here only on success; every other path reaches the
						// close after this block.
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
	 * Takes a comma-separated list. Known contact names become that contact's email and are
	 * dropped if it has none. Other tokens are kept only if they pass the email check. Null or
	 * empty input comes back unchanged, and the result is empty if nothing resolves.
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
	 * Only non-blank fields are set on the message. EMAIL_FROM is the sender when present;
	 * otherwise the sender is the default or account address, chosen by the recipient.
	 */
	private boolean sendEmail(long id) {
		boolean ret = false;
		Logger.debug(TAG, "Send email to thorium");

		Cursor c = ContentGateway.getEmail(this, id);

		if (c != null) {
			if (c.moveToFirst() && c.getCount() == 1) {
				ThoriumMessage mailMsg = new MailMessage(getBeaconType(), networkType);

				String emailTo = c.getString(c.getColumnIndex("EMAIL_TO"));
				if (emailTo != null && emailTo.trim().length() > 0)
					mailMsg.setTo(emailTo);
				String cc = c.getString(c.getColumnIndex("CC"));
				if (cc != null && cc.trim().length() > 0)
					mailMsg.setCc(cc);
				String body = c.getString(c.getColumnIndex("BODY"));
				if (body != null && body.trim().length() > 0)
					mailMsg.setBody(body);
				String subject = c.getString(c.getColumnIndex("SUBJECT"));
				if (subject != null && subject.trim().length() > 0)
					mailMsg.setSubject(subject);

				String emailFrom = c.getString(c.getColumnIndex("EMAIL_FROM"));
				String replaceEmail = null;
				if (emailFrom != null && emailFrom.trim().length() != 0) {
					replaceEmail = emailFrom;
				} else
					replaceEmail = "support@vendor.example".equals(emailTo) ? DeviceInfoUtil.getDefaultEmailAddress(CMService.this) : DeviceInfoUtil.getAccountEmailAddress(CMService.this);

				Vms vms = null;
				try {
					if (thoriumService.isConnected()) {
						vms = thoriumService.getVms(getBeaconType(), false);
					}
					// Without a VMS fix carrying a date, the mail is not sent and false is
					// returned.
					if (vms == null || vms.getDate() == null) {
						Logger.debug(TAG, "Error sending email: VMS unavailable");
						c.close();
						return ret;
					} else {
						Logger.debug(TAG, "JB: VMS Date format: " + vms.getDate());
						Logger.debug(TAG, "JB: VMS Date millis: " + vms.getDate().getTime());
						long dateMills = vms.getDate().getTime();

						// Shift the VMS time by the local timezone offset
						int offset = vms.getDate().getTimezoneOffset();
						// getTimezoneOffset gives UTC minus local time in minutes, so this turns
						// it into local minus UTC in milliseconds. At UTC-4 it returns 240, giving
						// -14,400,000, and the date moves four hours earlier.
						offset = offset * 60 * 1000* -1;

						Logger.debug(TAG, "JB: VMS Date with offSet: " + (dateMills + offset));
						dateMills = dateMills + offset;
						// As a side effect, a usable fix updates lastFixTime and currentVms.
						lastFixTime = vms.getDate();
						currentVms = vms;
						Date date = new Date(dateMills);
						Logger.debug(TAG, "JB: VMS Date 3 " + date);
						Logger.debug(TAG, "JB: VMS Date millis 3 " + date.getTime());
						Logger.debug("LTC", "vms not null");
						mailMsg.setDate(date);
					}
				} catch (ThoriumException e) {
					c.close();
				}

				try {
					mailMsg.setFrom(replaceEmail);
					thoriumService.ensureConnected();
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

	private boolean sendZone(String file_path, String id, long requestId) {
		boolean ret = false;
		Logger.debug(TAG,"SendZone sending file to thorium: " + file_path + " tid" + id);
		// currentRequestId is read once here, and the request marked below is this one.
		long privateRequestID = currentRequestId;

		File f = new File(file_path);
		// A blank id is replaced by a fixed name, because it becomes the zip entry name.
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
			// For a DEFLATED entry, closeEntry checks this size against the bytes actually written
			// and throws ZipException if they differ, so the whole file must be written.
			entry.setSize(f.length());

			out.putNextEntry(entry);

			// The buffer holds the whole file, so the file must be under 2 GB for the int cast to
			// hold.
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
			long thoriumTransferId = queueTransfer((short)-1, zipFile.getAbsolutePath(), id, false);

			if (thoriumTransferId != -1) {
				Log.d(TAG, "startFileSend " + thoriumTransferId);
				// Only after a transfer is queued is the request marked with its transfer id and
				// the zone list deleted; -1 leaves both untouched.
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
	private boolean sendForm(String file_path, String fileName, long flowformId, boolean isERS) {
		Logger.debug(TAG, "SendForm sending file to thorium: " + file_path);
		long currentId = currentRequestId;

		File f = new File(file_path);
		if (f.exists()) {
			String zipFileName = null;
			// Swaps the last extension for ".zip": "report.xml" gives "report.zip", "a.b.xml"
			// gives "a.b.zip" and "report" gives "report.zip".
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
					// ERS forms always send the zip, whatever its size.
					thoriumTransferId = queueTransfer((short) -1, zipFile.getAbsolutePath(), zipFileName, !isERS);
				}

				// On success the request waits for a reply, the form row is deleted and
				// currentForm is cleared. On failure all three are left as they were.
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

    private boolean sendFormErs(String xmlForm, String fileName, long flowformId){
        Logger.debug(TAG, "SendForm ERS sending file to thorium: " + xmlForm);
        long currentId = currentRequestId;

        // Deflated output beyond 32767 bytes does not fit in this buffer, so resultingSize is at
        // most 32767.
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

            // If the temp file could not be created, -1 marks that no transfer was queued, so the
            // method returns false.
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

	private boolean sendBinaryForm(String path, String fileName, long formId) {
		Logger.debug(TAG, "sendBinaryForm sending file to thorium formFileName: " + path);
        Logger.debug(TAG, "sendBinaryForm sending file to thorium destFileName: " + fileName);
		long currentId = currentRequestId;
		// A relative fileName resolves against the process working directory. The copy, not the
		// source, is queued.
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

	private boolean uploadForm(String formPath, String formName, long flowformId, String path) {
		JSONObject obj = null;
		try {
			File f = new File(formPath);
			BufferedInputStream inData = new BufferedInputStream(new FileInputStream(f));
			byte[] buf = new byte[(int) f.length()];
			inData.read(buf);
			inData.close();
			// This decodes with the platform default charset, which is UTF-8 on Android.
			String formContent = new String(buf);

			Date date = new Date();
			Logger.debug(TAG, "Date String is:: \\/Date(" + date.getTime() +"-0400)\\/");

			obj = new JSONObject();

			Properties clsaProperties = new ConfigPropertyReader(getApplicationContext()).loadFromFile("tcpipconfig.properties");
			Logger.debug(TAG, "CLSA url "+ clsaProperties.getProperty("url"));
			// "form/upload/" is appended directly, so the configured url must end with "/".
			String urlString = clsaProperties.getProperty("url")+ "form/upload/";

			obj.put("Content", formContent);
			// This is the "/Date(ms±hhmm)/" JSON date form with a fixed -0400 offset, not the
			// device's zone. For example, 1000 ms gives "/Date(1000-0400)/".
			obj.put("Date", "/Date(" + date.getTime() +"-0400)/");
			obj.put("Email", email);
			obj.put("FormName", formName);
			obj.put("FormType", String.valueOf(1));
			obj.put("RequestId", flowformId);
			obj.put("ThoriumId", thoriumIdText);

			Logger.debug(TAG, "obj String = " + obj.toString());

			Map<String, String> headers = new HashMap<String,String>();
			headers.put("Content-Type", "application/json");

			String jsonString = WebServiceUtil.readStream(WebServiceUtil.httpPost(this, urlString, obj.toString(), headers, 0L));

			Logger.debug(TAG, "JSON String = " + jsonString);

			// Only a valid response completes the request, runs the submission rules, notifies the
			// app and clears the current request. Anything else leaves the request open and
			// returns false.
			if (JsonResponseParser.isValidFormResponse(jsonString)) {
				ContentGateway.completeRequest(this, currentRequestId);
				Rules.executeSubmissionRules(path,getApplicationContext());
				// The status goes to appMessenger; if no app is bound, the request is still
				// completed silently.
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

}
