package com.belvaren.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.belvaren.AppConstants;

/**
 * Utility class for handling timing issues
 *
 */
public class TimingUtils {

    /**
     * Wait for the time in milliseconds stored in the timing preferences
     * @param context
     * @param preferenceKey
     * @param defaultValue
     */
    public static void pauseFromPreference(Context context, String preferenceKey, int defaultValue) {
    	SharedPreferences prefs = context.getSharedPreferences("timing_shared_pref", 
				AppConstants.SDK_FLAGS | Context.MODE_MULTI_PROCESS);
    	// The delay is stored as int milliseconds. MODE_MULTI_PROCESS lets a value written by
    	// another process be reread, and an interrupt ends the wait early without error.
    	long wait = prefs.getInt(preferenceKey, defaultValue);
        try {
			Thread.sleep(wait);
		} catch (InterruptedException | NullPointerException e) {
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
		}
    }
	
}
