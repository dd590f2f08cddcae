/*
 * Static helpers that turn raw values into display output: typefaces loaded from assets and cached
 * by name, arrow bitmaps sized from a wind or speed value, coordinate strings with hemisphere
 * letters, date and time strings, and speed labels in the unit stored in shared preferences. Only
 * the typeface cache keeps state between calls, and it is guarded by its own lock.
 * createDateFormat rewrites the locale's short date pattern to two-digit day and month, a
 * four-digit year and '-' separators. It can save that pattern under "home_date_format", where
 * KioskUtils reads it back to parse dates for encodeDate.
 */
package com.belvaren.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvavik.utils.Logger;
import com.belvaren.AppConstants;
import com.belvaren.demo.R;

import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

public class DisplayUtils {

	public static final String TAG = DisplayUtils.class.getSimpleName();
	
	private static final int MODE_ONE = 1;
    private static final int MODE_TWO = 2;
	
    /**
     * Pixels added per knot in getScaledBitmap, e.g. 2 knots adds (int)34.93 = 34 px on each side.
     */
    private static final float ARROW_SCALE_FACTOR = 17.464788F;
    
	/**
	 * Percent of the arrow drawable's size, indexed by the force 0..12 from windForceFromSpeed; 13
	 * entries cover every force it can return, and force 0 maps to 0% so getWindArrowBitmap yields
	 * null.
	 */
	private static final int[] SCALE_PERCENTS;
	
	/**
	 * Lower bounds per force: a speed strictly above entry i gives force i + 1, capped at 12.
	 */
	private static final double[] BEAUFORT_SPEEDS;
	
	/**
	 * Soft references let the garbage collector drop typefaces under memory pressure, after which
	 * loadTypeface reloads them; the table also serves as the lock for loadTypeface.
	 */
	private static final Hashtable<String, SoftReference<Typeface>> TYPEFACE_CACHE;
	

	static {
		
		TYPEFACE_CACHE = new Hashtable<String, SoftReference<Typeface>>();
		
		SCALE_PERCENTS = new int[] {
			0, 15, 22, 29, 36, 
			43, 50, 57, 64, 71, 
			78, 85, 92
		};
		
		BEAUFORT_SPEEDS = new double[] {
			0.0D, 3D, 6D, 10D, 15D, 21D, 27D, 
			33D, 40D, 47D, 55D, 63D, 71D
		};
		
	}
	
	public static void applyFontFromAttributes(final View view, Context context, AttributeSet attributeSet, int[] attr, final int index) {
		 // The font name is read at the given index of attr before the TypedArray is recycled;
		 // applyTypeface's result is ignored, so a missing or empty font simply leaves the view's
		 // typeface as it was.
		 TypedArray a = context.obtainStyledAttributes(attributeSet, attr);
		String font = a.getString(index);
		applyTypeface(view, context, font);
		a.recycle();
	}
	
	private static boolean applyTypeface(final View view, Context context,String font) {
		// A null or empty font name returns false without touching the view.
		if(!TextUtils.isEmpty(font)) {
			try {
				Typeface tf = loadTypeface(context, font);
				if(view instanceof TextView){
					((TextView) view).setTypeface(tf);
				}else{
					((Button)view).setTypeface(tf);
				}
				return true;
			}
			catch (Exception e) {
				// Any exception from reading the font asset or applying the typeface is logged
				// here and the method falls through to return false.
				Logger.errorWithStackTrace(TAG, "Could not get typface  " + font, e);
			}
		}
		return false;
	}
	
	public static Typeface loadTypeface(Context context, String fontName){
		synchronized (TYPEFACE_CACHE) {
			// A hit needs both a cache entry and a referent not yet cleared; otherwise the font is
			// read from the asset path "fonts/<name>" and the entry is replaced.
			if(TYPEFACE_CACHE.get(fontName)!= null && TYPEFACE_CACHE.get(fontName).get() != null){
				return TYPEFACE_CACHE.get(fontName).get();
			}
			else{
				// createFromAsset throws if the asset cannot be read, so nothing is cached and the
				// exception reaches the caller.
				Typeface customFont = Typeface.createFromAsset(context.getAssets(), "fonts/"+fontName);
				TYPEFACE_CACHE.put(fontName, new SoftReference<Typeface>(customFont));
				return customFont;
			}
		}
		
	}
	
	public static Bitmap getWindArrowBitmap(int windBeaufort, float navigationBearing, Resources resources) {
        Bitmap arrow = BitmapFactory.decodeResource(resources, R.drawable.icn_windarrow_portrait);
        // The argument is converted to a force before indexing, e.g. 12 gives force 4 and scale
        // 36%, so a 100x100 arrow becomes 36x36.
        int i  = windForceFromSpeed(windBeaufort);
        int scaleBy = SCALE_PERCENTS[i];
        int widthBy = (arrow.getWidth() * scaleBy) / 100;
        int heightBy = (arrow.getHeight() * scaleBy) / 100;
        // Force 0 (speeds up to 0) or a tiny drawable rounds a side to 0 px; createScaledBitmap
        // rejects that, so null is returned and callers must handle it.
        if (widthBy == 0 || heightBy == 0)
            return null;
        Bitmap scaledArrow = Bitmap.createScaledBitmap(arrow, widthBy, heightBy, false);
        return scaledArrow;
    }
	
	public static Bitmap getScaledBitmap(int resId, double knots, Resources resources) {
		Bitmap origBitmap = BitmapFactory.decodeResource(resources, resId);
		// Both sides get the same size, knots * ARROW_SCALE_FACTOR plus 24 dp, e.g. 2 knots at
		// density 2.0 gives 34 + 48 = 82 px square.
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(origBitmap, 
				((int)(knots*ARROW_SCALE_FACTOR)) + (int)(24*resources.getDisplayMetrics().density), 
				((int)(knots*ARROW_SCALE_FACTOR)) + (int)(24*resources.getDisplayMetrics().density), 
				true);
		return scaledBitmap;
	}
	
	public static int windForceFromSpeed(int windSpeed)
    {
        // Scans from the highest bound down, returning one more than the first bound the speed
        // exceeds: 12 passes 10 at i = 3 and gives 4, 80 passes 71 at i = 12 and is capped to 12,
        // and 0 or a negative speed passes nothing and gives 0.
        for(int i = BEAUFORT_SPEEDS.length - 1; i >= 0; i--)
            if((double)windSpeed > BEAUFORT_SPEEDS[i])
            {
                if(i + 1 > 12)
                    return 12;
                else
                    return i + 1;
            }

        return 0;
    }

    public static String formatLatitude(String latitude, int latitudeFormat) {
        String returnString = "";
        int latitudeRound = 0;
        int latitudeLong = 0;
        // The mode picks the number of fraction digits kept and the Location.convert output type
        // (0 degrees, 1 degrees:minutes, 2 degrees:minutes:seconds); any unknown mode behaves like
        // MODE_ONE.
        switch (latitudeFormat) {
        case MODE_ONE: // 4 decimal places in DD format
        	latitudeRound = 4;
        	latitudeLong = 0;
        	break;
        case MODE_TWO: // 3 decimal places in DDMM format
        	latitudeRound = 3;
        	latitudeLong = 1;
        	break;
        case 3: // 2 decimal places in DDMMSS format
        	latitudeRound = 2;
        	latitudeLong = 2;
        	break;
        default:
        	latitudeRound = 4;
        	latitudeLong = 0;
        	break;
        }
        
        // A null input returns an empty string, while non-numeric text makes Double.parseDouble
        // throw NumberFormatException.
        if (latitude != null) {
            StringBuilder ret = new StringBuilder(Location.convert(Double.parseDouble(latitude), latitudeLong));
            int pointIndex = ret.indexOf(".");

            // The fraction is cut (not rounded) or zero-padded to the kept digit count, e.g.
            // "33.86885" becomes "33.8688" in mode 1; output with no '.' is left as is.
            if(pointIndex != -1) {
                int latitudeLength = ret.length() - 1 - pointIndex;
                if(latitudeLength > latitudeRound)
                    ret.delete(ret.length() - (latitudeLength - latitudeRound), ret.length());
                else
                if(latitudeLength < latitudeRound) {
                    for(int c = 0; c < latitudeRound - latitudeLength; c++)
                        ret.append('0');
                }
            }
            // The sign becomes a hemisphere letter, e.g. "-33.8688" becomes "33.8688 S".
            if(ret.charAt(0) == '-') {
                ret.deleteCharAt(0);
                ret.append(" S");
            } else {
                ret.append(" N");
            }
            ret.trimToSize();
            // Pads single-digit minutes, e.g. "33:5.213 S" becomes "33:05.213 S"; only the first
            // ':' is found, so in seconds mode only the minutes get padded.
            if(latitudeLong != 0) {
            	int secIndex = ret.indexOf(":") + 1;
                String secondString = Character.toString(ret.charAt(secIndex + 1));
                if(secondString.equals(".") || secondString.equals(":"))
                    ret.insert(secIndex, "0");
            }
            returnString = ret.toString();   
        }
        
        
            	

        return returnString;
    }
    
    /**
     * Same steps as formatLatitude but with W/E suffixes, e.g. "-151.2093" in mode 1 gives
     * "151.2093 W".
     */
    public static String formatLongitude(String longitude, int longitudeFormat) {
        String returnString = "";
        int longitudeRound = 0;
        int longitudeLong = 0;
        switch (longitudeFormat) {
        case MODE_ONE: // 4 decimal places in DD format
        	longitudeRound = 4;
        	longitudeLong = 0;
        	break;
        case MODE_TWO: // 3 decimal places in DDMM format
        	longitudeRound = 3;
        	longitudeLong = 1;
        	break;
        case 3: // 2 decimal places in DDMMSS format
        	longitudeRound = 2;
        	longitudeLong = 2;
        	break;
        default:
        	longitudeRound = 4;
        	longitudeLong = 0;
        	break;
        }
        
        
        if (longitude != null) {
            StringBuilder ret = new StringBuilder(Location.convert(Double.parseDouble(longitude), longitudeLong));
            int pointIndex = ret.indexOf(".");

            if(pointIndex != -1) {
                int longitudeLength = ret.length() - 1 - pointIndex;
                if(longitudeLength > longitudeRound)
                    ret.delete(ret.length() - (longitudeLength - longitudeRound), ret.length());
                else
                if(longitudeLength < longitudeRound) {
                    for(int c = 0; c < longitudeRound - longitudeLength; c++)
                        ret.append('0');
                }
            }
            if(ret.charAt(0) == '-') {
                ret.deleteCharAt(0);
                ret.append(" W");
            } else {
                ret.append(" E");
            }
            ret.trimToSize();
            if(longitudeLong != 0) {
            	int secIndex = ret.indexOf(":") + 1;
                String secondString = Character.toString(ret.charAt(secIndex + 1));
                if(secondString.equals(".") || secondString.equals(":"))
                    ret.insert(secIndex, "0");
            }
            returnString = ret.toString();   
        }


        return returnString;
    }

    
    /**
     * The caller's format object is changed: its time zone and pattern stay set after the call,
     * and a DateFormat that is not a SimpleDateFormat fails the cast with ClassCastException.
     */
    public static String formatDateWithZone(final DateFormat format, final long datetime, final TimeZone timeZone) {
    	final Date date = new Date(datetime);
    	format.setTimeZone(timeZone);
		final SimpleDateFormat formatter = (SimpleDateFormat)format;
    	String patternStr = formatter.toPattern();
    	// Example: "M/d/yy" becomes "M/d/yyyy", then "M/dd/yyyy", then "MM/dd/yyyy", and finally
    	// "MM-dd-yyyy".
    	patternStr = patternStr.replaceAll("y+", "yyyy");
    	if(!patternStr.contains("dd")) {
    		patternStr = patternStr.replace("d","dd");
    	}
    	
    	if(!patternStr.contains("MM")){
    		patternStr = patternStr.replace("M","MM");
    	}
    		
    	patternStr = patternStr.replace("/", "-");
    	
    	formatter.applyPattern(patternStr);
    	
    	return formatter.format(date);
    }
    
    public static String formatTime(Date date, boolean isUTC) {
		// A new format is built on each call, so no instance is shared between callers; without
		// isUTC it uses the device's default time zone.
		DateFormat df = createTimeFormat();
        if(isUTC) {
        	df.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        
        return df.format(date);
	}

	public static DateFormat createTimeFormat() {
		return new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
	}
	
	public static boolean isPortrait(@NonNull final Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
    
    public static String formatDate(Context context, Date date) {
    	// Uses the normalized pattern in the device time zone without saving it.
    	DateFormat df = getDateFormat(context);
    	return df.format(date);
    }
    
    public static String formatDateWithOptions(Context context, Date date, boolean isUTC, boolean saveFormat) {
    	
    	// isUTC formats in GMT, and saveFormat also stores the normalized pattern for KioskUtils.
    	DateFormat df = createDateFormat(context, isUTC, saveFormat);
    	return df.format(date);
    }
    
    public static DateFormat getDateFormat(Context context) {
    	return createDateFormat(context, false, false);
	}
    
    private static DateFormat createDateFormat(Context context, boolean isUTC, boolean saveFormat) {
    	// Only a SimpleDateFormat instance is normalized; any other DateFormat is returned with
    	// the locale's own short format and nothing is saved.
    	DateFormat df = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, Locale.getDefault());
    	String patternStr = "";
        if(isUTC) {
        	df.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        
        if (df instanceof SimpleDateFormat) {
        	SimpleDateFormat formatter = (SimpleDateFormat)df;
        	patternStr = formatter.toPattern();
			patternStr = patternStr.replaceAll("y+", "yyyy");
			if (!patternStr.contains("dd")) {
	    		patternStr = patternStr.replace("d","dd");
	    	}
	    	
	    	if (!patternStr.contains("MM")){
	    		patternStr = patternStr.replace("M","MM");
	    	}
	    	patternStr = patternStr.replace("/", "-");
            formatter.applyPattern(patternStr);
            // Stores the normalized pattern, which KioskUtils.getSavedDatePattern prefers over
            // recomputing it; apply() writes asynchronously, but the in-memory preferences already
            // hold the value for the read-back log.
            if (saveFormat) {
            	SharedPreferences sp = context.getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
            	sp.edit().putString("home_date_format", patternStr).apply();
        		Logger.debug(TAG, "Saved Pattern: " + sp.getString("home_date_format", ""));
            }
        }
        
        return df;
    }
    
    public static String formatBearing(final Location location) {
      // intValue truncates the float bearing, e.g. 89.9 becomes 89.
      return DisplayUtils.formatDegrees(Float.valueOf(location.getBearing()).intValue());
    }
    
    public static String formatDegrees(final int bearing) {
        final StringBuilder bearingText = new StringBuilder();
        // Produces "<bearing> (<direction>)", with the direction text taken from
        // DeviceInfoUtil.getCompassDirection.
        bearingText.append(bearing).append(" (");
        final String compassDirection = DeviceInfoUtil.getCompassDirection(bearing);
        bearingText.append(compassDirection).append(")");
        return bearingText.toString();
    }
    
    public static String formatSpeed(final Context context, final Location location) {
      // Converts metres per second to knots with 1.94384 and rounds, e.g. 5 m/s gives 9.72, shown
      // as "10" followed by the knots string.
      return DisplayUtils.formatKnots(context, Math.round(location.getSpeed() * 1.94384F));
    }
    
    public static String formatKnots(final Context context, float speed) {
        final StringBuilder gpsSpeedTextBuilder = new StringBuilder();
        gpsSpeedTextBuilder.append(Math.round(speed)).append(" ").append(context.getString(R.string.knots));
        return gpsSpeedTextBuilder.toString();
      }
    
    /**
     * Pairs the speed as passed in with its text in the unit chosen in preferences.
     */
    public static class SpeedValue {
    	public float value;
    	public String label;
    	public SpeedValue(float value, String label) {
    		this.value = value;
    		this.label = label;
    	}
    }
    
    public static SpeedValue getSpeedWithUnit(final Context context, float speed) {
    	final SharedPreferences sp = context.getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
    	// A missing preference defaults to 2 (knots), 1 means mph, and any other stored value
    	// means km/h, e.g. 10 knots gives "12" mph (11.51) or "19" km/h (18.52).
    	final int speedUnit = sp.getInt("speed_unit_preference", 2);
    	final String speedWithUnit;
    	if (speedUnit == 1) {
    		speedWithUnit = Math.round(speed*1.151) + " " + context.getString(R.string.mph);
    	} else if (speedUnit == 2) {
    		speedWithUnit = Math.round(speed) + " " + context.getString(R.string.knots);
    	} else {
    		speedWithUnit = Math.round(speed*1.852) + " " + context.getString(R.string.km_h);
    	}
    	// value keeps the unconverted input speed; only the label is converted.
    	return new SpeedValue(speed, speedWithUnit);
    }
}
