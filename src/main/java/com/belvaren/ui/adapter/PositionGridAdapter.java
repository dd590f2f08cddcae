/*
 * Builds one grid tile per ForecastPoint. getView draws either a live tile, with wind speed text,
 * a wind arrow and a background colour chosen from the wave height through douglasScale, or, in
 * empty mode, a plain tile. Both modes offset the point's coordinates in a four-by-four layout for
 * the first sixteen positions, and show latitude on the left column and longitude on the top row.
 * Wind unit and coordinate notation are read from shared preferences once in the constructor; the
 * wave display setting is reread on each getView call. The tile step lives in the degreeOffset
 * field, so it carries over between calls.
 */
package com.belvaren.ui.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvavik.utils.Logger;
import com.belvaren.AppConstants;
import com.belvaren.data.contact.ForecastPoint;
import com.belvaren.demo.R;
import com.belvaren.util.DisplayUtils;

import java.util.List;

public class PositionGridAdapter extends BaseAdapter {
	
	private static final String LOG_TAG = PositionGridAdapter.class.getName();
	
	private Context context;
	/**
	 * Backing list, read directly by getCount, getItem and getView. In live mode getView also
	 * reads index 0 for the resolution that sets the step for every tile. It must be non-null,
	 * because the constructor logs its size.
	 */
	private List<ForecastPoint> forecasts;
	
	String[] labels;
	int waveDisplayMode;
	
	private LayoutInflater inflater = null;
	int pendingIndex;
	
	/**
	 * Spacing in degrees between neighbouring tiles. Because it is a field and not a local, a
	 * value set by one getView call (a POSITION_OFFSETS entry, or 1 in empty mode) stays until a
	 * later call replaces it. It starts at 0, which puts every tile on the base point.
	 */
	double degreeOffset = 0;
	
	// grid spacing in degrees, indexed by the forecast resolution
	private static final double[] POSITION_OFFSETS = {
		0.01,
		0.03,
		0.05,
		0.1,
		0.125,
		0.25,
		0.5,
		1.0,
		1.5,
		2.5,
		5.0,
		10.0
	};
	
	//wave heights in metres
	private static final double[] BEAUFORT_THRESHOLDS = {
		0.1,
		0.5,
		1.25,
		2.5,
		4.0,
		6.0,
		9.0,
		14.0
	};

	/**
	 * Wind unit preference, default 1, read once in the constructor. 1 shows km/h, 2 shows the
	 * stored value unconverted, and any other value writes no speed text.
	 */
	int windUnit;
	/**
	 * Coordinate notation preference, default 2. getView maps 1 to decimal degrees, 2 to degrees
	 * and minutes, 3 to degrees, minutes and seconds, and any other value to decimal degrees.
	 */
	int locationFormat;
	
	SharedPreferences prefs;

	boolean emptyMode;
	/**
	 * Both preferences are read here, so changes made to them while this adapter exists are not
	 * picked up until a new adapter is built.
	 */
	public PositionGridAdapter(Context context, List<ForecastPoint> forecasts, boolean emptyMode) {
		this.context = context;
	    this.forecasts = forecasts;
	    this.emptyMode = emptyMode;
	    
	    Logger.debug(LOG_TAG, "size is " + this.forecasts.size());
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		prefs = context.getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);	
		windUnit = prefs.getInt("settings_windspeed_user_preference", 1);
		locationFormat = prefs.getInt("settings_location_user_preference", 2);

	}
	
	/**
	 * ViewHolder pattern implemented for view recycling.
	 */
	private class ViewHolder {
		private TextView latitudeView;
		private TextView longitudeView;
		private TextView windSpeedView;
		private TextView beaufortView;
		private ImageView arrowView;
	}

	/**
	 * The count is the list size, but getView only shifts coordinates for positions 0 to 15. Any
	 * later position keeps the unshifted base coordinate.
	 */
	@Override
	public int getCount() {
		return forecasts.size();
	}

	@Override
	public Object getItem(int position) {
		return forecasts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Every tile reports itself as enabled, so all of them can be selected.
	 */
	@Override
	public boolean areAllItemsEnabled()
    {
        return true;
    }
	
	@Override
	public boolean isEnabled(int position)
    {
        return true;
    }

	/**
	 * Binds one tile. A new view is inflated and its child views are cached in a ViewHolder tag. A
	 * recycled view has its texts and arrow cleared first, so values from its previous position do
	 * not remain when this position writes fewer fields.
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		ForecastPoint forecast = forecasts.get(position);
		
		ViewHolder holder;

		if (view == null) {
			view = inflater.inflate(R.layout.item_marlin_grid_view, parent, false);
			holder = new ViewHolder();
			holder.latitudeView = (TextView) view.findViewById(R.id.latitude_tile);
			holder.longitudeView = (TextView) view.findViewById(R.id.longitude_tile);
			holder.windSpeedView = (TextView) view.findViewById(R.id.windspeed_tile);
			holder.beaufortView = (TextView) view.findViewById(R.id.windspeed_tile_beaufort);
			holder.arrowView = (ImageView) view.findViewById(R.id.arrow_tile);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
			holder.latitudeView.setText("");
			holder.longitudeView.setText("");
			holder.windSpeedView.setText("");
			holder.beaufortView.setText("");
			holder.arrowView.setImageDrawable(null);
		}
		
		if (!emptyMode) {
				
			try {
				// The resolution is a base-2 string on the first point and applies to all tiles.
				// Values above 11 are clamped to the last table index: "1101" is 13, becomes 11
				// and gives 10.0 degrees. Only a NullPointerException is caught; in that case
				// degreeOffset keeps whatever an earlier call left.
				int resolution = Integer.valueOf(forecasts.get(0).getResolution(), 2);
				if (resolution > 11) {
					resolution = 11;
				}
				degreeOffset = POSITION_OFFSETS[resolution];
			} catch (NullPointerException e) {
							
			}
				
			// Reread on every call, unlike the wind unit. A value of 2 suppresses the wind speed
			// and force text.
			waveDisplayMode = prefs.getInt("display_waves_check", 1);

			//wind speed is shown in the selected unit unless the wave display mode is active
			if (waveDisplayMode != 2) {

				// Example: a stored speed of 10 gives 18.52 km/h, shown as 19. The force in
				// brackets is always computed from the unconverted value, and the non-breaking
				// space keeps it joined to the speed.
				if (windUnit == 1) {
					holder.windSpeedView.setText("" + (int) Math.round(knotsToKmh(forecast.getWindSpeed())));
					holder.beaufortView.setText("\u00A0(" + DisplayUtils.windForceFromSpeed(forecast.getWindSpeed()) + ")");
				} else if (windUnit == 2){
					holder.windSpeedView.setText("" + forecast.getWindSpeed());
					holder.beaufortView.setText("\u00A0(" + DisplayUtils.windForceFromSpeed(forecast.getWindSpeed()) + ")");
				} 
			}
				
			// Stored coordinates are base-2 strings holding degrees times 10000. A null coordinate
			// leaves 0.
			double plat = 0;
			if (forecast.getLatitude() != null) {
				 plat = (double) Integer.parseInt(forecast.getLatitude(), 2) / 10000;	
			}
			
			double plon = 0;
			if (forecast.getLongitude() != null) {
				plon = (double) Integer.parseInt(forecast.getLongitude(), 2) / 10000;
			}
			
			// Rows of four: positions 4-7 sit one step lower in latitude than row 0, 8-11 two
			// steps and 12-15 three. Columns add to longitude, from one step for column 0 to four
			// steps for column 3. Example with a step of 0.5: position 6 (row 1, column 2) gets
			// latitude minus 0.5 and longitude plus 1.5.
			if (position == 0 || position == 1 || position == 2 || position == 3) {
			
			} else if (position == 4 || position == 5 || position == 6 || position == 7) {
				plat = plat - (1 * degreeOffset);
			} else if (position == 8 || position == 9 || position == 10 || position == 11) {
				plat = plat - (2 * degreeOffset);
			} else if (position == 12 || position == 13 || position == 14 || position == 15) {
				plat = plat - (3 * degreeOffset);
			}
			
			
			if (position == 0 || position == 4 || position == 8 || position == 12) {
				plon = plon + 1 * degreeOffset;
			} else if (position == 1 || position == 5 || position == 9 || position == 13) {
				plon = plon + 2 * degreeOffset;
			} else if (position == 2 || position == 6 || position == 10 || position == 14) {
				plon = plon + 3 * degreeOffset;
			} else if (position == 3 || position == 7 || position == 11 || position == 15) {
				plon = plon + 4 * degreeOffset;
			}
						
			Logger.debug(LOG_TAG, "plat " + plat);
			Logger.debug(LOG_TAG, "plon " + plon);
			
			//shift latitude by 90 degrees and wrap longitude into -180..180
			double klat = plat - 90;
			
			// Latitude is lowered by 90, so 135 becomes 45. Longitude is wrapped once, so 190
			// becomes -170. A single wrap only brings back values within 360 of the range.
			if (plon > 180) plon = plon - 360;
			else if (plon < -180) plon = plon + 360;
			Logger.debug(LOG_TAG, "klat " + klat);
			Logger.debug(LOG_TAG, "klon " + plon);
			
			String latString = String.valueOf(klat);
			String lonString = String.valueOf(plon);		
			
			Logger.debug(LOG_TAG, "position " + position + "latString " + latString);
			Logger.debug(LOG_TAG, "position " + position + "lonString " + lonString);
			
			int pendingIndex;
			int format;
			// Picks the android.location.Location notation and how many digits to keep after the
			// '.': 4 for degrees, 3 for minutes, 2 for seconds.
			switch (locationFormat) {
			case 1:
				format = Location.FORMAT_DEGREES;
				pendingIndex = 4;
				break;
			case 2:
				format = Location.FORMAT_MINUTES;
				pendingIndex = 3;
				break;
			case 3:
				format = Location.FORMAT_SECONDS;
				pendingIndex = 2;
				break;
			default:
				format = Location.FORMAT_DEGREES;
				pendingIndex = 4;
				break;
			}
					
			if (latString != null) {
				
				// Location.convert gives strings such as "12.34567", "12:20.74" or "12:20:44.6".
				// Digits after the '.' are cut or zero-padded to pendingIndex. In minutes notation
				// "12:20.74" has 2 decimals, so one '0' is added, giving "12:20.740". A string
				// with no '.' is left unchanged.
				StringBuilder strb = new StringBuilder(Location.convert(Double.parseDouble(latString),format));
				
				int commaIndex = strb.indexOf(".") ;			
				if (commaIndex != -1) {
					
					final int decimalLength = strb.length() - 1 - commaIndex; // -1 is character '.' itself
					if (decimalLength > pendingIndex) {
						strb.delete(strb.length() - (decimalLength - pendingIndex), strb.length());
					} else if (decimalLength < pendingIndex) {
						for (int i = 0; i < pendingIndex - decimalLength; i++) {
							strb.append('0');
						}
					}

				}
				
				// The sign is replaced by a hemisphere suffix, so "-12.5000" becomes "12.5000 S".
				if (strb.charAt(0) == '-') {
					strb.deleteCharAt(0);
					strb.append(" S");
				} else {
					strb.append(" N");
				}
				
				// Pads a one-digit minutes field. The character two places after the first colon
				// is '.' or ':' only when a single digit follows that colon, so "5:7.123 N"
				// becomes "5:07.123 N". In seconds notation the seconds field itself is not
				// padded.
				if (format != Location.FORMAT_DEGREES) {
				
					int colonIndex = strb.indexOf(":");
					String curChar = Character.toString(strb.charAt(colonIndex + 2));
					if (curChar.equals(".") || curChar.equals(":")) {
						strb.insert(colonIndex + 1, "0");
					}
				}
						
				strb.trimToSize();
								
				// Only the left column (positions 0, 4, 8, 12) shows latitude, although the string
				// is built for every tile.
				if (position == 0 || position == 4 || position == 8 || position == 12) {
					holder.latitudeView.setText(strb.toString());
				}
				strb.setLength(0); // clear string buffer
				}
				
			if (lonString != null) {
				
				// format the location string as the user selected in the preferences
				StringBuilder strb = new StringBuilder(Location.convert(Double.parseDouble(lonString),format));
				
				int commaIndex = strb.indexOf(".") ;			
				if (commaIndex != -1) {
					
					final int decimalLength = strb.length() - 1 - commaIndex; // -1 is character '.' itself
					if (decimalLength > pendingIndex) {
						strb.delete(strb.length() - (decimalLength - pendingIndex), strb.length());
					} else if (decimalLength < pendingIndex) {
						for (int i = 0; i < pendingIndex - decimalLength; i++) {
							strb.append('0');
						}
					}

				}

				// Same digit handling as for latitude. Negative longitude is labelled W, and zero
				// or positive longitude is labelled E.
				if (strb.charAt(0) == '-') {
					strb.deleteCharAt(0);
					strb.append(" W");
				} else {
					strb.append(" E");
				}
				
				if (format != Location.FORMAT_DEGREES) {
				
						int colonIndex = strb.indexOf(":");
						String curChar = Character.toString(strb.charAt(colonIndex + 2));
						if (curChar.equals(".") || curChar.equals(":")) {
							strb.insert(colonIndex + 1, "0");
						}
				}
						
				strb.trimToSize();
				
				// Only the top row (positions 0 to 3) shows longitude.
				if (position == 0 || position == 1 || position == 2 || position == 3) {
					holder.longitudeView.setText(strb.toString());
				}
				strb.setLength(0); // clear string buffer
				}		
			
			Logger.debug(LOG_TAG, "position:  " + position + "::" + forecasts.get(position).getWindDirection());
			Logger.debug(LOG_TAG, "position wavespeed:  " + position + "::" + forecasts.get(position).getWindSpeed());
			Logger.debug(LOG_TAG, "position waveheight:  " + position + "::" + (double) forecasts.get(position).getWaveHeight()/10);
			
			// the stored direction is doubled to get degrees
			float degree = Float.valueOf(forecasts.get(position).getWindDirection() * 2);
			
			// Wave height is stored in tenths of a metre. A value of 35 gives 3.5 m, which is
			// above the 2.5 threshold, so the scale is 5.
			int scaleValue = douglasScale((double) forecasts.get(position).getWaveHeight()/10);
			
			Logger.debug(LOG_TAG, "position:" + position + "::mts is " + (double) forecasts.get(position).getWaveHeight()/10 + "douglas is " + scaleValue);
			
			// Every value douglasScale can return (0 and 2 to 9) has a branch, so a recycled view
			// always receives a new background. Example: scale 5 gives background_4.
			if (scaleValue < 3) {
				view.setBackgroundResource(R.color.background_1);
			} else if (scaleValue == 3) {
				view.setBackgroundResource(R.color.background_2);
			} else if (scaleValue == 4) {
				view.setBackgroundResource(R.color.background_3);
			} else if (scaleValue == 5) {
				view.setBackgroundResource(R.color.background_4);
			} else if (scaleValue == 6 || scaleValue == 7) {
				view.setBackgroundResource(R.color.background_5);
			} else if (scaleValue == 8 || scaleValue == 9) {
				view.setBackgroundResource(R.color.background_6);
			}
			
			Logger.debug(LOG_TAG, "degree is " + degree);
			
			// The bitmap is chosen from the speed, and the view is rotated by the doubled
			// direction. If no bitmap is returned, a recycled tile keeps the empty image set
			// during the reset above.
			Bitmap arrow = DisplayUtils.getWindArrowBitmap(forecasts.get(position).getWindSpeed(), degree, context.getResources());
			if(arrow!=null) {
			holder.arrowView.setRotation(degree);
			holder.arrowView.setImageBitmap(arrow);
			}
		
		} else {
			// Empty mode uses a fixed background, shows no wind or arrow, and uses a step of
			// exactly one degree. That step is written to the shared field, so it is still there
			// for later calls.
			view.setBackgroundResource(R.color.marlin_background);
			degreeOffset = 1;
			
			double lat = 0;
			if (forecast.getLatitude() != null) {
				// Unlike live mode, coordinates here are parsed as decimal strings, and latitude
				// is raised by 4 before the same grid offsets. Example: "500000" gives 50.0, so
				// row 0 is at 54.0 before the 90-degree shift.
				lat = (double) Integer.parseInt(forecast.getLatitude()) / 10000;
			}
			
			double lon = 0;
			if (forecast.getLongitude() != null) {
				lon = (double) Integer.parseInt(forecast.getLongitude()) / 10000;
			}
			
			Logger.debug(LOG_TAG, "empty lat " + lat);
			Logger.debug(LOG_TAG, "empty lon " + lon);
			
			double plat = lat + 4;
			
			if (position == 0 || position == 1 || position == 2 || position == 3) {
				
			} else if (position == 4 || position == 5 || position == 6 || position == 7) {
				plat = plat - (1 * degreeOffset);
			} else if (position == 8 || position == 9 || position == 10 || position == 11) {
				plat = plat - (2 * degreeOffset);
			} else if (position == 12 || position == 13 || position == 14 || position == 15) {
				plat = plat - (3 * degreeOffset);
			}
						
			if (position == 0 || position == 4 || position == 8 || position == 12) {
				lon = lon + 1 * degreeOffset;
			} else if (position == 1 || position == 5 || position == 9 || position == 13) {
				lon = lon + 2 * degreeOffset;
			} else if (position == 2 || position == 6 || position == 10 || position == 14) {
				lon = lon + 3 * degreeOffset;
			} else if (position == 3 || position == 7 || position == 11 || position == 15) {
				lon = lon + 4 * degreeOffset;
			}
			
			Logger.debug(LOG_TAG, "plat " + plat);
			Logger.debug(LOG_TAG, "plon " + lon);
			
			//shift latitude by 90 degrees and wrap longitude into -180..180
			double klat = plat - 90;
			
			if (lon > 180) lon = lon - 360;
			else if (lon < -180) lon = lon + 360;
			Logger.debug(LOG_TAG, "klat " + klat);
			Logger.debug(LOG_TAG, "klon " + lon);
			
			String latString = String.valueOf(klat);
			String lonString = String.valueOf(lon);		
			
			Logger.debug(LOG_TAG, "position " + position + "latString " + latString);
			Logger.debug(LOG_TAG, "position " + position + "lonString " + lonString);
			
			int pendingIndex;
			int format;
			switch (locationFormat) {
			case 1:
				format = Location.FORMAT_DEGREES;
				pendingIndex = 4;
				break;
			case 2:
				format = Location.FORMAT_MINUTES;
				pendingIndex = 3;
				break;
			case 3:
				format = Location.FORMAT_SECONDS;
				pendingIndex = 2;
				break;
			default:
				format = Location.FORMAT_DEGREES;
				pendingIndex = 4;
				break;
			}
					
			if (latString != null) {
				
				StringBuilder strb = new StringBuilder(Location.convert(Double.parseDouble(latString),format));
				
				int commaIndex = strb.indexOf(".") ;			
				if (commaIndex != -1) {
					
					final int decimalLength = strb.length() - 1 - commaIndex; // -1 is character '.' itself
					if (decimalLength > pendingIndex) {
						strb.delete(strb.length() - (decimalLength - pendingIndex), strb.length());
					} else if (decimalLength < pendingIndex) {
						for (int i = 0; i < pendingIndex - decimalLength; i++) {
							strb.append('0');
						}
					}

				}
				
				if (strb.charAt(0) == '-') {
					strb.deleteCharAt(0);
					strb.append(" S");
				} else {
					strb.append(" N");
				}
				
				if (format != Location.FORMAT_DEGREES) {
				
					int colonIndex = strb.indexOf(":");
					String curChar = Character.toString(strb.charAt(colonIndex + 2));
					if (curChar.equals(".") || curChar.equals(":")) {
						strb.insert(colonIndex + 1, "0");
					}
				}
						
				strb.trimToSize();
								
				// Same left-column and top-row labelling as in live mode.
				if (position == 0 || position == 4 || position == 8 || position == 12) {
					holder.latitudeView.setText(strb.toString());
				}
				strb.setLength(0); // clear string buffer
				}
				
			if (lonString != null) {
				
				// format the location string as the user selected in the preferences
				StringBuilder strb = new StringBuilder(Location.convert(Double.parseDouble(lonString),format));
				
				int commaIndex = strb.indexOf(".") ;			
				if (commaIndex != -1) {
					
					final int decimalLength = strb.length() - 1 - commaIndex; // -1 is character '.' itself
					if (decimalLength > pendingIndex) {
						strb.delete(strb.length() - (decimalLength - pendingIndex), strb.length());
					} else if (decimalLength < pendingIndex) {
						for (int i = 0; i < pendingIndex - decimalLength; i++) {
							strb.append('0');
						}
					}

				}

				if (strb.charAt(0) == '-') {
					strb.deleteCharAt(0);
					strb.append(" W");
				} else {
					strb.append(" E");
				}
				
				if (format != Location.FORMAT_DEGREES) {
				
						int colonIndex = strb.indexOf(":");
						String curChar = Character.toString(strb.charAt(colonIndex + 2));
						if (curChar.equals(".") || curChar.equals(":")) {
							strb.insert(colonIndex + 1, "0");
						}
				}
						
				strb.trimToSize();
				
				if (position == 0 || position == 1 || position == 2 || position == 3) {
					holder.longitudeView.setText(strb.toString());
				}
				strb.setLength(0); // clear string buffer
				}		
			
			}
		return view;
	}

	/**
	 * Uses 1.852 km/h per knot, so 20 knots gives 37.04.
	 */
	public double knotsToKmh(int knots) {
		final double kmh = 1.852 * knots;
		return kmh;
	}
	
	/**
	 * Maps a wave height in metres to 0 or to 2 through 9.
	 */
	public int douglasScale(double waveHeight) {
		
		int numberOfLevels = BEAUFORT_THRESHOLDS.length-1;
		int douglasSea = 0;

		// Scans from the highest threshold down and stops at the first one exceeded; threshold
		// index i yields i + 2. Examples: 3.0 m exceeds 2.5 (index 3) and gives 5. 0.3 m exceeds
		// only 0.1 and gives 2. 0.1 m or less, or NaN, exceeds none and gives 0.
		for (int i = numberOfLevels; i >= 0; i--) {
			if (waveHeight > BEAUFORT_THRESHOLDS[i]) {
				douglasSea = i + 2;
				
				if (douglasSea > 9) douglasSea = 9;
				break;
			}
		}
		
		return douglasSea;
	}

}
