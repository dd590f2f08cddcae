package com.obvavik.crash;

import android.content.Context;
import android.widget.Toast;

import com.obvavik.utils.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes the stack trace of an uncaught exception to a timestamped file, then hands the exception
 * to the handler that was the default when this one was built.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = CrashHandler.class.getSimpleName();   // Debug Tag
	private Context context;
	private SimpleDateFormat dateFormat;
	private boolean enabled = true;
	Thread.UncaughtExceptionHandler defaultHandler;

	/**
	 * Constructor
	 * 
	 * @param context  The Application's Context
	 */
	public CrashHandler(Context context, Boolean enableHandler) {
		// Captured at construction, so this must run before this instance is installed as the
		// default handler, or it would delegate to itself.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		this.context = context;
		// This pattern has no slashes or colons, so the result can be used inside a file name.
		dateFormat = new SimpleDateFormat("yyyy.MM.dd_HH-mm-ss");
		this.enabled = enableHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (!enabled) {
			defaultHandler.uncaughtException(thread, ex);
			return;
		}
		//initializations: time, file path, file name
		Date dt = new Date(System.currentTimeMillis()); 
		String time = dateFormat.format(dt);
		String directory = "change to valid path";
		
		//if there is an error with the app folder...
		if (directory == null || directory.length() == 0)
			//notify the user with a toast
			Toast.makeText(context, "Couldn't locate app folder.", Toast.LENGTH_SHORT).show();
		else
		{
			String path = "change to valid path" + "/Unhandled";
			String fileName = path + "/Ex." + time + ".txt";  //create the full path
			
			
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			ex.printStackTrace(printWriter);
			String stacktrace = stringWriter.toString();
			printWriter.close();
			
			
			//and write the next file
			try { 
				File dir = new File(path);
				if(!dir.exists()) {
					if(!dir.mkdirs()) {
						Logger.error(TAG, "Can't create log folder");
					}
				}

				// An IOException is swallowed, so that delegation to the previous handler still
				// happens.
				BufferedWriter bos = new BufferedWriter(new FileWriter(fileName)); 
				bos.write(stacktrace); 
				bos.flush(); 
				bos.close(); 
			} 
			catch (IOException e) {}
			
			//pass the exception on to the previous default handler
			defaultHandler.uncaughtException(thread, ex);   
		}  
		
	}

}
