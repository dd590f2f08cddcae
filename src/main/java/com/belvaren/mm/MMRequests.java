/*
 * Builds and starts service requests, keeping each caller's callback in a static map keyed by
 * request ID so that getCallback can return it later in the same process. Each request method
 * registers the callback and then sends an Intent aimed at serviceClass. The Intent's action
 * selects the task, and its extras carry the request ID and any options. switchToCmmmService
 * changes the target class for every later request. Most methods take the ID from the caller;
 * sendFile draws one from an incrementing counter. Helpers read a form's version from the forms
 * provider, read a version from a file, zip databases, instance files and crash reports, and pick
 * the newest file in a directory.
 */
package com.belvaren.mm;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import com.obvavik.utils.Logger;
import com.belvaren.AppConstants;
import com.belvaren.util.DeviceInfoUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.raltalor.collect.android.Collect;
import org.raltalor.collect.android.provider.FormsProviderAPI;

/**
 * The API for the Android Java client. Supports storing and retrieving
 * callbacks from within the same process. This gets around Intent casting
 * limitations.
 */
public class MMRequests {

	/**
	 * Incrementing counter for request IDs.
	 */
	private static volatile int requestCounter = 1;

	/**
	 * TreeMap of requestID / MMCallback associations.
	 */
	private static volatile TreeMap<Integer, MMCallback> callbacks = new TreeMap<Integer, MMCallback>();
	
	/**
	 * This is read each time an Intent is built, so changing it affects only requests sent
	 * afterwards.
	 */
	private static Class serviceClass = MMService.class;

	//=====================================================================================================================
	public static void switchToCmmmService() {
		// Requests already started keep the class they were built with, and no method here
		// switches back to MMService.
		serviceClass = CMMMService.class;
	}

	private static final String TAG = MMRequests.class.getName();
	
	//=====================================================================================================================
	/**
	 * Request a database report.
	 */
	public static void requestDbReport(Context context, MMCallback callback, int requestId) {
		// A null callback is not stored, but the Intent is still sent with the given ID.
		registerCallback(callback, requestId);
		// The null data URI and the explicit class make the action the only routing key, delivered
		// directly to serviceClass.
		Intent i = new Intent(MMIntentKeys.ACTION_RUN_DB_REPORT, null, context.getApplicationContext(), serviceClass);
		i.putExtra(MMIntentKeys.EXTRA_REQUEST_ID, requestId);		
		context.startService(i);
	}

	/**
	 * Request a database report to be emailed to us.
	 */
	public static void requestDbReportByEmail(Context context, MMCallback callback, int requestId) {
		registerCallback(callback, requestId);
		Intent i = new Intent(MMIntentKeys.ACTION_RUN_DB_REPORT, null, context.getApplicationContext(), serviceClass);
		i.putExtra(MMIntentKeys.EXTRA_REQUEST_ID, requestId);
		// This extra is the only difference from requestDbReport.
		i.putExtra(MMIntentKeys.EXTRA_SEND_EMAIL, true);
		context.startService(i);
	}

	/**
	 * Request a diagnostic report.
	 */
	public static void requestDiagnostics(Context context, MMCallback callback, int requestId, boolean includeForms) {
		registerCallback(callback, requestId);
		Intent i = new Intent(MMIntentKeys.ACTION_RUN_DIAGS, null, context.getApplicationContext(), serviceClass);
		i.putExtra(MMIntentKeys.EXTRA_REQUEST_ID, requestId);
		i.putExtra(MMIntentKeys.EXTRA_INCLUDE_FORMS, includeForms);
		context.startService(i);
	}

	/**
	 * Request a diagnostic report to be emailed to us.
	 */
	public static void requestDiagnosticsByEmail(Context context, MMCallback callback, int requestId) {
		registerCallback(callback, requestId);
		Intent i = new Intent(MMIntentKeys.ACTION_RUN_DIAGS, null, context.getApplicationContext(), serviceClass);
		// Unlike requestDiagnostics, no EXTRA_INCLUDE_FORMS extra is put here.
		i.putExtra(MMIntentKeys.EXTRA_SEND_EMAIL, true);
		i.putExtra(MMIntentKeys.EXTRA_REQUEST_ID, requestId);
		context.startService(i);
	}

	/**
	 * Send a crash report.
	 */
	public static void sendCrashReport(Context context, String destinationUrl, MMCallback callback, int requestId) {
		registerCallback(callback, requestId);		
		Intent i = new Intent(MMIntentKeys.ACTION_SEND_CRASH_REPORT, null, context.getApplicationContext(), serviceClass);
		// The URL is stored under EXTRA_SOURCE_FILE, not EXTRA_DEST_URL as sendFile uses, so the
		// receiving side must read that key.
		i.putExtra(MMIntentKeys.EXTRA_SOURCE_FILE, destinationUrl);
		i.putExtra(MMIntentKeys.EXTRA_REQUEST_ID, requestId);
		context.startService(i);
	}

	/**
	 * Send Database Files for TCP-IP
	 */
	public static void sendDatabaseFiles(Context context, MMCallback callback, int requestId){
		Log.d(TAG, "sendDatabaseFiles called");
		registerCallback(callback, requestId);
		Intent i = new Intent(MMIntentKeys.ACTION_SEND_DATABASE_FILES, null,  context.getApplicationContext(), serviceClass);
		i.putExtra(MMIntentKeys.EXTRA_REQUEST_ID, requestId);
		context.startService(i);
	}

	/**
	 * Send Communication Logs for TCP-IP
	 */
	public static void sendCommunicationLogs(Context context, MMCallback callback, int requestId){
		Log.d(TAG, "sendCommunicationLogs called");
		registerCallback(callback, requestId);
		Intent i = new Intent(MMIntentKeys.ACTION_SEND_COMMUNICATION_LOGS, null,  context.getApplicationContext(), serviceClass);
		i.putExtra(MMIntentKeys.EXTRA_REQUEST_ID, requestId);
		context.startService(i);
	}
	/**
	 * Send a file.
	 */
	public static void sendFile(Context context, String filePath, String destinationUrl, MMCallback callback) {
		// The ID comes from the counter, not the caller: the counter starts at 1 and is
		// pre-incremented, so the first ID is 2. With a null callback, registerCallback returns -1
		// and -1 is the ID sent.
		int id = registerCallback(callback, nextRequestId());
		Intent i = new Intent(MMIntentKeys.ACTION_SEND_FILE, null, context.getApplicationContext(), serviceClass);
		i.putExtra(MMIntentKeys.EXTRA_REQUEST_ID, id);
		i.putExtra(MMIntentKeys.EXTRA_SOURCE_FILE, filePath);
		i.putExtra(MMIntentKeys.EXTRA_DEST_URL, destinationUrl);
		context.startService(i);	
	}
	
	// Request the TCP/IP configuration file
	public static void getTcpipConfigFile(final Context context, MMCallback callback, int requestId){
		// id is -1 when callback is null, but the Intent carries requestId, so the logged id and
		// the sent extra can differ.
		int id = registerCallback(callback, requestId);
		Log.d(TAG, "getTCPIPConfigFileByIP called + id is  "+id);
		Intent i = new Intent(MMIntentKeys.ACTION_GET_TCPIP_FILE, null, context.getApplicationContext(), serviceClass);
		i.putExtra(MMIntentKeys.EXTRA_REQUEST_ID, requestId);
		context.startService(i);
	}
	
	public static void getFormConfigFile(final Context context, MMCallback callback, int requestId){
		Log.d(TAG, "getFormConfigFileByIP called");
		registerCallback(callback, requestId);	
		Intent i = new Intent(MMIntentKeys.ACTION_GET_CONFIG_FILE, null, context.getApplicationContext(), serviceClass);
		i.putExtra(MMIntentKeys.EXTRA_REQUEST_ID, requestId);
		context.startService(i);
	}
	
	// TCP-IP Clear Outgoing Messages
	public static void clearOutgoingMessages(final Context context, MMCallback callback, int requestId){
		Logger.debug(TAG, "clearOutgoingMessages");
		// sendRequest performs the same register-then-start steps that the other request methods
		// spell out inline.
		sendRequest(context, MMIntentKeys.ACTION_CLEAR_OUTGOING_MESSAGES, callback, requestId);
	}
	
	/**
	 * Send a Intent Request to the Service
	 */
	private static void sendRequest(final Context context, String actionKey, MMCallback callback, int requestId){
		registerCallback(callback, requestId);	
		Intent i = new Intent(actionKey, null, context.getApplicationContext(), serviceClass);
		i.putExtra(MMIntentKeys.EXTRA_REQUEST_ID, requestId);
		context.startService(i);
	}
	
	//=====================================================================================================================
	/**
	 * Retrieve a stored callback.
	 */
	public static MMCallback getCallback(int requestId) {
		// Returns null when nothing was registered under this ID or it was removed. Lookup does
		// not remove the entry.
		return callbacks.get(requestId);
	}

	/**
	 * Remove a stored callback.
	 */
	public static void removeCallback(MMCallback callback) {
		// Entries are matched by identity, and only the first key holding this instance is
		// removed, even if the same callback was registered under several IDs.
		if(callbacks != null  &&  callbacks.containsValue(callback)) {
			
			for(Integer key : callbacks.keySet()) {
				if(callbacks.get(key) == callback) {
					// Returning right after the removal stops the key loop before it continues
					// over the changed map, which would throw ConcurrentModificationException.
					callbacks.remove(key);
					return;
				}
			}
		}
	}

	/**
	 * Return the Form version
	 */
	public static String getFormVersion(final Context context, String name){

		// The empty string is returned when the cursor is null or no form matches the name.
		String version = "";

		Logger.debug(TAG,"name is::  "+name );

		String selectionSql = "displayName" + " = ?";

		String[] mSelectionArgs = {name};

		// The name is passed as a selection argument, not spliced into the WHERE text.
		Cursor cursor = context.getContentResolver().query(
				FormsProviderAPI.FormsColumns.CONTENT_URI,
				new String[] { "jrVersion", "displayName" }, selectionSql, mSelectionArgs, null);	

		// The cursor is closed on every path, including when reading the column throws.
		try {
			if (cursor != null) {
				// Only the first matching row is read. If several forms share the display name,
				// which one is first depends on the provider's default order, since no sort order
				// is given.
				if (cursor.moveToFirst()) {

					version = cursor.getString(cursor.getColumnIndex("jrVersion"));
					Logger.debug(TAG, "version is::  " + version);

				}
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}

		}	

		return version;
	}

	/**
	 * Register a callback so it can be stored.
	 *
	 * @return the request ID, or -1 when no callback is given
	 */
	private static int registerCallback(MMCallback callback, int requestId) {
		// Registering an ID that is already present replaces the earlier callback for it.
		if(callback != null) {
			callbacks.put(requestId, callback);
			return requestId;
		}
		return -1;
	}

	/**
	 * Return next request ID.
	 */
	private static int nextRequestId() {
		// Each call returns a new value, and the first call returns 2.
		return ++requestCounter;
	}

	// Read File Contents (File must contain Version No.)
	public static String readFileContents(final String path) {
		final File file = new File(path);
		String fileStatus = "";
		// A missing path and a directory both lead to "n/a, no file".
		if(!file.isDirectory() && file.exists())
		{
			try {
				fileStatus = DeviceInfoUtil.extractVersionFromFile(file);
				// Three results can reach callers: the extracted version, "n/a" when extraction
				// returns null, and "n/a, no file" when the file is missing, is a directory or
				// cannot be opened.
				if(fileStatus == null)
				{
					fileStatus = "n/a";
				}
			}
			catch (FileNotFoundException e) {
				Log.e(MMService.TAG, "no File error in diagnostic report");
				e.printStackTrace();
				fileStatus = "n/a, no file";
			}
		}
		else
		{
			Log.e(MMService.TAG, "no File error in diagnostic report");
			fileStatus = "n/a, no file";
		}
		return fileStatus;
	}

	// TCP-IP Send Transfer Logs
	public static File createTransferLogsArchive(final Context context) throws IOException
	{
		ZipOutputStream zipOutFile = null;
		File fileZip = null;
		// createTempFile gives a unique name starting with TransferLogs and ending in .zip, so
		// repeated calls keep earlier archives in the output folder.
		File dir = new File(context.getExternalFilesDir(null), "output");
		dir.mkdirs();
		fileZip = File.createTempFile("TransferLogs", ".zip", dir);
		zipOutFile = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(fileZip)));
		// Closing in finally finishes the zip stream even if adding a file throws.
		try {
		Log.d(TAG, "Adding Thorium Database files");
		// Each named database is added only if it exists. getParent supplies the directory that
		// addFileToZip joins back with the name.
		if (context.getDatabasePath("EMAIL_DB").exists()){
			addFileToZip(zipOutFile, context.getDatabasePath("EMAIL_DB").getParent(), "EMAIL_DB", "databases");
		}
		if (context.getDatabasePath("FORMS_DB").exists()){
			addFileToZip(zipOutFile, context.getDatabasePath("FORMS_DB").getParent(), "FORMS_DB", "databases");
		}
		if (context.getDatabasePath("WEATHER_DB").exists()){
			addFileToZip(zipOutFile, context.getDatabasePath("WEATHER_DB").getParent(), "WEATHER_DB", "databases");
		}
		Log.d(TAG, "Adding ODK Database files");
		File file = new File(Collect.METADATA_PATH);
		String[] fileList = file.list();
		// A null listing, as for a missing or unreadable directory, is treated as empty.
		for(String fileName : fileList != null ? fileList : new String[0]){
			File singleFile = new File(fileName);
			// Any name ending in "db" qualifies, for example forms.db.
			if(!singleFile.isDirectory() && fileName.endsWith("db")){
				addFileToZip(zipOutFile, Collect.METADATA_PATH, fileName, "databases");
			}
		}
		Log.d(TAG, "Adding Instances files");
		File instances = new File(Collect.INSTANCES_PATH);
		File[] instancefileList = instances.listFiles();
		// Only one level is walked: the entries of each subfolder of INSTANCES_PATH are added, and
		// plain files directly in INSTANCES_PATH are skipped.
		for(File instance : instancefileList != null ? instancefileList : new File[0]){
			if(instance.isDirectory()){
				String[] resultList = instance.list();
				for(String result : resultList != null ? resultList : new String[0]){
					// Entries are named instances/<name> without the subfolder. A name that
					// repeats across subfolders makes putNextEntry throw, and addFileToZip catches
					// and prints that, so the file is left out.
					addFileToZip(zipOutFile, instance.getPath(), result, "instances");
				}
			}							
		}
		Log.d(TAG, "Adding unhandled crash reports");
		// Crash reports come from an "unhandled" folder at the root of external storage and are
		// stored under "unhandled/".
		File unhandledDir = new File(Environment.getExternalStorageDirectory(), "unhandled");
		String[] crashResultList = unhandledDir.list();
		for(String crashResult : crashResultList != null ? crashResultList : new String[0]){
			addFileToZip(zipOutFile, unhandledDir.getPath(), crashResult, "unhandled");
		}
		} finally {
			zipOutFile.close();
		}
		return fileZip;
	}


	/** 
	 * Method for Adding File to the Zip
	 * Adds Entry to Zip under zipFolder
	 * Reads Bytes and Writes to output
	 * Closes Zip Entry & Source File
	 */
	public static void addFileToZip(final ZipOutputStream zipOutFile, final String path, final String file, final String zipFolder)
	{
				
		try {
			int len;
			byte[] buffer = new byte[1024];

			String pathAndFile = "";
			Log.d("LT","Path:" + path + " File:" + file);
			// With a null path, file is opened exactly as given.
			if(path != null)
			{
				pathAndFile = path + File.separator + file;
			}
			else
			{
				pathAndFile = file;		
			}

			// The source is opened before putNextEntry, so a file that cannot be opened adds no
			// entry at all.
			FileInputStream fileToAdd = new FileInputStream(pathAndFile);
			try {
				// Adds the entry inside zipFolder
				zipOutFile.putNextEntry(new ZipEntry(zipFolder + "/" + file));
				while ((len = fileToAdd.read(buffer)) > 0)
				{
					zipOutFile.write(buffer, 0, len);
				}
				zipOutFile.closeEntry();
			} finally {
				fileToAdd.close();
			}
		
		} catch (IOException e) {
			// Read and write failures are printed and swallowed, so the caller still gets an
			// archive, just without this file.
			e.printStackTrace();
		}
	}
	
	/**
	 * Method to find the newest file in the unhandled folder if more than one saved
	 */
	public static File findNewestFile(){
		// Returns null when the directory is missing, is not a directory, or is empty.
		File newestFile = null;
		long newestDate = -1L;
		File dir = new File(AppConstants.UNHANDLED_DIR);
		if(dir.exists() && dir.isDirectory()){
			// Subdirectories are compared as well. Because the initial value is -1, even a file
			// whose lastModified is 0 replaces it. On equal times the file listed first is kept,
			// since the test is strictly greater.
			for(File file: dir.listFiles())
			{
				if(file.lastModified() > newestDate){
					newestDate = file.lastModified();
					newestFile = file;
				}
			}
		}
		return newestFile;
	}
}
