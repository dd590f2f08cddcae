/*
 * Sends messages to Android logcat and, for errors, also appends them to a text file whose path is
 * held statically. setLogFilePath must be called first, because the error methods and clearLogFile
 * open that path. Error entries are written by the synchronized writeToFile, which is the only
 * user of the shared timestamp formatter. appendLogLine writes to dated files in a separate log
 * folder, and logMapping labels logcat tags with a LogCategory.
 */
package com.obvavik.utils;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.belvaren.AppConstants;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class Logger {

	private static final String TAG = Logger.class.getSimpleName();
	/**
	 * Shared by all file-writing error calls and by clearLogFile; it stays null until
	 * setLogFilePath runs.
	 */
	private static String logFilePath; 
	private static Date lastWriteTime;
	/**
	 * 12-hour clock with an AM/PM marker; SimpleDateFormat is not thread-safe, and it is used only
	 * inside the synchronized writeToFile.
	 */
	private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a");
	
	public static void setLogFilePath(String filePath) {
		Logger.logFilePath = filePath;
		
		File logFile = new File(logFilePath);
		if(!logFile.exists()) {
			try {
				// Creates the file only when it is missing; a failure is printed and not thrown,
				// so the path is stored anyway.
				logFile.createNewFile();
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public static String getLogFilePath() {
		return logFilePath;
	}
	
	public static void error(String tag, String message) {
		Log.e(tag,  message);
		writeToFile(tag, message);
	}
	
	public static void errorWithStackTrace(String tag, String message, Throwable t) {
		Log.e(tag, message, t);
		// Appends the full stack trace on a new line, so the file gets the message followed by the
		// trace.
		String newMessage = message + SystemUtils.LINE_SEPARATOR + ExceptionUtils.getStackTrace(t);
		writeToFile(tag, newMessage);
	}
	
	
	/**
	 * The info, verbose, warn and debug methods write only to logcat, never to the file.
	 */
	public static void info(String tag, String message) {
		Log.i(tag, message);
	}

	public static void verbose(String tag, String message) {
		Log.v(tag, message);
	}
	
	public static void warn(String tag, String message) {
		Log.w(tag, message);
	}
	
	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}
	
	private synchronized static void writeToFile(String tag, String message) {
		try {
			lastWriteTime = new Date(System.currentTimeMillis());
			String timestamp = timestampFormat.format(lastWriteTime.getTime());
			// The true flag opens in append mode, so earlier entries are kept.
			BufferedWriter bw = new BufferedWriter(new FileWriter(logFilePath, true));
			try {
				// Each entry is three lines: the timestamp followed by " UTC ", then "tag:
				// message", then a blank line.
				bw.append(timestamp + " UTC ");
				bw.newLine();
				bw.append(tag + ": " + message);
				bw.newLine();
				bw.newLine();
			}
			finally {
				// The finally block closes the writer even when an append fails.
				bw.close();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	public static void clearLogFile() {
		try {
			//erase all contents of the log file
			File file = new File(logFilePath);
			// Clearing is done by deleting the file and creating an empty one at the same path.
			if(file.exists()) 
				file.delete();
			
			file.createNewFile();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	public static void logDaily(String tag,String message,boolean showLog) {
		
		if("Demo".contains("Logging") && showLog) {
			SimpleDateFormat dateFormatForFileName = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			Date currentDate = new Date(System.currentTimeMillis());
			// The yyyy-MM-dd part gives one log file per calendar day.
			String logFileName = "LonglinerLogs_"+dateFormatForFileName.format(currentDate)+".log";
			appendLogLine(logFileName, message, tag);
		}
		// Runs whatever showLog is, so the message always reaches logcat.
		debug(tag,message);
		
	}
	
	/**
	 * Appends one line: a "yy-MM-dd HH:mm:ss " timestamp, a tab-separated tag, then the marker,
	 * into the named file inside AppConstants.THORIUM_LOG_DIR, creating the folder when it is
	 * missing.
	 */
	public synchronized static void appendLogLine(String logFileName, String logMarker, String tag){
	    try {

	    	SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss ", Locale.getDefault());
	    	File logFolder = new File(AppConstants.THORIUM_LOG_DIR);
	    	
	    	if(!logFolder.exists()) {
	    		logFolder.mkdirs();
			}
	    		
	    	  
	    	File logFile = new File(logFolder,logFileName );
	        //BufferedWriter for performance, true to set append to file flag
	        BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
	        buf.write(dateFormat.format(new Date(System.currentTimeMillis())) +" \t "+ tag + " \t " + logMarker + "\n");
	        buf.close();
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }
	}

	public static void logMapping(LogCategory category, String message) {
		// LogCategory.toString returns its label, so ZONE gives the tag "MAPPING Zone".
		Logger.info("MAPPING "+category,message);
		SimpleDateFormat dateFormatForFileName = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		Date currentDate = new Date(System.currentTimeMillis());
		String logFileName = "mapping_"+dateFormatForFileName.format(currentDate)+".log";
	}
	
	public enum LogCategory{
		USAGE("Usage"),
		ZONE("Zone"),
		LOCATION("Location"),
		MARKER("Marker");
		
		private String label;
		
		
		LogCategory(String label){
			this.label = label;
		}
		
		@Override
		public String toString() {
			return label;
		}
	}
}
