/*
 * Kiosk-mode helpers: a lock flag kept in shared preferences, a check for whether this app runs in
 * a foreground process or the screen is off, a process restart, a lookup of the default home
 * launcher, requests to KioskService that turn its activity white list on or off, and a four-digit
 * date encoding. encodeDate parses its input with the pattern that DisplayUtils.createDateFormat
 * saved under "home_date_format" in "shared_preferences". When nothing is saved, it falls back to
 * DisplayUtils' normalized short pattern.
 */
package com.belvaren.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.obvavik.utils.Logger;
import com.belvaren.AppConstants;
import com.belvaren.KioskService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class KioskUtils {
	private static final String TAG = KioskUtils.class.getSimpleName();
    public static final boolean DEBUG = false;
    /**
     * Same value as Toast.LENGTH_LONG.
     */
    public static final int TOAST_LENGTH_LONG = 1;
    /**
     * Extra key carrying the boolean that enableWhiteList and disableWhiteList send to
     * KioskService.
     */
    public static final String WHITE_LIST_KEY = "white_list";
    /**
     * Returned by encodeDate in place of digits when the input is too short or fails to parse.
     */
    private static final String ERROR_VALUE = "Sw0rdfish";
    /**
     * Is kiosk mode enabled
     */
    public static boolean isKioskModeEnabled(final Context context) {
        boolean kioskMode = false;
        final SharedPreferences prefs = context.getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
        // On a build where DeviceInfoUtil.isMarlinBuild() is true and neither key is stored yet,
        // false is written and returned; after that the key exists, so later calls read the stored
        // value, which also defaults to false.
        if (DeviceInfoUtil.isMarlinBuild() && !prefs.contains("SHARED_PREF_VERSION") && !prefs.contains("SHARED_PREF_KEY_KIOSK_MODE")) {
            // First install on this build: start with kiosk mode off
        	prefs.edit().putBoolean("SHARED_PREF_KEY_KIOSK_MODE", false).apply();
        	Log.d(TAG, "1st install, Kiosk Mode deactivated");
        } else {
        	kioskMode = prefs.getBoolean("SHARED_PREF_KEY_KIOSK_MODE", false);
        }
        return kioskMode;
    }

    /**
     * Enable/disable Kiosk mode
     */
    public static void setKioskMode(final Context context, boolean kioskMode) {
        // commit() writes synchronously, so the new flag is on disk before the toast appears.
        context.getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS).edit()
                .putBoolean("SHARED_PREF_KEY_KIOSK_MODE", kioskMode).commit();
            Toast.makeText(context, "Thorium is locked: "+kioskMode, KioskUtils.TOAST_LENGTH_LONG).show();
            Log.d(TAG, "Kiosk Mode status:" + kioskMode);
        
    }
    /**
     * Tells whether Thorium is in the foreground, or in the background while the screen is off
     * @param context the application context
     */
    public static boolean isAppForeground(final Context context) {
        boolean isForeground = false;
        // A null context returns false.
        if (context != null) {
            final ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            final List<ActivityManager.RunningAppProcessInfo> runningApps = 
            										activityManager.getRunningAppProcesses();
            List<String> foregroundPackages = new ArrayList<String>();
            // Gathers every package of processes marked IMPORTANCE_FOREGROUND; a process can host
            // several packages, so pkgList is added whole.
            for (ActivityManager.RunningAppProcessInfo info : runningApps) {
                if (info != null && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    foregroundPackages.addAll(Arrays.asList(info.pkgList));
                }
            } 
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            // The home launcher package is only resolved for the log and does not affect the
            // result.
            String HOME = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
            Log.d(TAG, "HOME:" + HOME);
            for (String packageName: foregroundPackages) {
                // A substring match, so any foreground package name containing this app's package
                // name also counts.
                if (packageName != null && packageName.contains(context.getApplicationContext().getPackageName())) {
                    isForeground = true;
                    break;
                }
            }
            if (!isForeground) {
            	Log.d(TAG, "Thorium in background");
                final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                boolean isAwake;
				// isInteractive exists from API 20; older releases use isScreenOn.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    isAwake = powerManager.isInteractive();
                } else {
                    isAwake = powerManager.isScreenOn();
                }
				if (!isAwake) {
					Log.d(TAG, "Thorium in SLEEP Mode");
					
				}
				// When not in the foreground, the result is true exactly when the screen is not
				// interactive, so a screen-off state counts as foreground.
				isForeground = !isAwake;
            }
        }
        return isForeground;
    }
    
    /**
     * Restart a specific activity
     * @param appContext
     * @param clz
     */
    public static void restartApp(Context appContext, Class<?> clz) {
    	Log.d(TAG, "App restarting "+clz.getName());
    	Intent i = new Intent(appContext, clz);
    	// CLEAR_TOP drops activities above an existing instance, and NEW_TASK is needed to start
    	// from a non-activity context.
    	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    	appContext.startActivity(i);
    	// Ends the process right after handing the start request to the system, so only the newly
    	// started activity runs in a fresh process.
    	System.exit(0);
    }
    
    /**
     * Finds the default launcher Home package name
     * @param context
     * @return
     */
    public static String getHomePackage(final Context context) {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Asks PackageManager for the default activity handling MAIN/HOME and returns its package.
        final String HOME = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
        Log.d(TAG, "HOME:" + HOME);
        return HOME;
    }
    
    /**
     * Enable the Activity White list in {@link KioskService}
     * @param context
     */
    public static void enableWhiteList(final Context context) {
    	final Intent intent = new Intent(context, KioskService.class);
    	intent.putExtra(WHITE_LIST_KEY, true);
        // startService delivers the extra to KioskService, starting it if it is not running.
        context.startService(intent);
    }
    
    /**
     * Disable the Activity White list in {@link KioskService}
     * @param context
     */
    public static void disableWhiteList(final Context context) {
    	final Intent intent = new Intent(context, KioskService.class);
    	intent.putExtra(WHITE_LIST_KEY, false);
        context.startService(intent);
    }

    /**
     * Retrieve the saved date pattern, or the default short date pattern
     * @param context
     * @return
     */
    private static String getSavedDatePattern(Context context) {
    	String defPattern = "";
    	// A null context gives an empty pattern.
    	if (context == null)  return defPattern; 
		SharedPreferences sp = context.getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
        // Prefers the pattern saved by DisplayUtils.createDateFormat with saveFormat set.
        if (sp.contains("home_date_format")) {    
        	defPattern = sp.getString("home_date_format", "");
        } else {
			Logger.debug(TAG, "No date pattern defined");
			defPattern = "";
			try {
        	    // Falls back to the normalized short pattern without saving it; if the format is
        	    // not a SimpleDateFormat, the pattern stays empty.
        	    SimpleDateFormat dateFormat = (SimpleDateFormat)DisplayUtils.getDateFormat(context);
        	    defPattern = dateFormat.toPattern();
        	} catch (ClassCastException ccex) {
        	}
		}
        
        return defPattern;
    }
    
	/**
	 * Encode a date using Month & Day
	 * @param context
	 * @param dateString
	 * @return
	 */
	public static String encodeDateMonthDay(Context context, String dateString) {
		return encodeDate(context, dateString, "MMdd");
	}
	/**
	 * Encode a date using Year & Month
	 * @param context
	 * @param dateString
	 * @return
	 */
	public static String encodeDateYearMonth(Context context, String dateString) {
		return encodeDate(context, dateString, "yyMM");
	}
	
	/**
	 * Encode a date using the given format
	 * @param context
	 * @param dateString
	 * @param format
	 * @return
	 */
	public static String encodeDate(Context context, String dateString, String format) {
		StringBuilder encodedDate = new StringBuilder();
		String datePattern = KioskUtils.getSavedDatePattern(context);
		// The input is parsed with the saved pattern and rewritten in the requested format, whose
		// first four characters are encoded.
		SimpleDateFormat stringToDate = new SimpleDateFormat(datePattern, Locale.getDefault());
		SimpleDateFormat customDate = new SimpleDateFormat(format, Locale.getDefault());
		Logger.debug(TAG, "Date Format: " + datePattern);
		// min check for date string (ex: 5/2/2015)
		if (dateString.length() > 7) {
			Date date = null;
			try {
				// Any string that does not match the saved pattern returns the error value instead
				// of digits.
				date = stringToDate.parse(dateString);
			} catch (ParseException pex) {							    
				Logger.error(TAG, "Exception parsing date " + dateString + " to format " + datePattern );
				return ERROR_VALUE;
			}
			String strValue = customDate.format(date);
			try {
				for (int c = 0; c < 4; c++) {
					// Each digit is shifted by its position plus one, modulo 10: with pattern
					// "MM-dd-yyyy", "05-02-2015" as "MMdd" gives "0502", encoded as 1, 7, 3, 6
					// ("1736"); as "yyMM" it gives "1505", encoded as "2739".
					encodedDate.append((strValue.charAt(c) - 0x30 + c + 1) % 10);
				}
			} catch (NumberFormatException e) {
				return ERROR_VALUE;
			}
		} else {
			return ERROR_VALUE;
		}		
		return encodedDate.toString();
	}
	/**
	 * Start an activity while enabling the activity white-list
	 * @param activity
	 * @param intent
	 */
	public static void startActivityWithWhiteList(Activity activity, Intent intent) {
		// enable the activity white list, then launch the activity
		if (activity != null) {
			// The white list request is sent before the launch; a null activity does nothing, and
			// the result arrives under request code 1.
			KioskUtils.enableWhiteList(activity);
			activity.startActivityForResult(intent, 1);
		}
	}
}
