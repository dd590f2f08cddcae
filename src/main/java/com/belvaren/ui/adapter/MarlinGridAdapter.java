/*
 * Builds grid tiles from a list of ForecastPoint values. In detailed mode each tile shows wind
 * speed with a bracketed wind force, a rotated wind arrow and a background colour chosen from
 * pressure; simple mode shows only coordinate labels on a fixed background. Coordinates arrive as
 * strings scaled by 10000 (base 2 in detailed mode, base 10 in simple mode). Each tile's
 * coordinates are shifted by its row and column in a four-wide layout, latitude is lowered by 90,
 * longitude is wrapped once, and both are formatted with Location.convert. The constructor reads
 * the unit and format preferences once, while getView re-reads the pressure setting on every call.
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

public class MarlinGridAdapter extends BaseAdapter {

	private static final String TAG = MarlinGridAdapter.class.getName();

	private Context context;
	private LayoutInflater inflater = null;

	private List<ForecastPoint> items;
	SharedPreferences prefs;
	String[] labels;
	int columnCount;
	int pressureUnit;
	int locationFormat;

	/**
	 * Cell size in degrees, shared across getView calls. Detailed mode sets it from the first
	 * point's resolution, simple mode overwrites it with 1.0, and it keeps its last value whenever
	 * the lookup below is skipped.
	 */
	double scale = 0.00;
	boolean simpleMode = false;
	
	// grid cell size in degrees, indexed by the resolution of the first point
	private static final double[] SCALE_STEPS = {0.010,0.030,0.050,0.10,0.125,0.25,0.5,1.0,1.5,2.5,5.0,10.0};
	int windspeedUnit;

	/**
	 * The list must be non-null because its size is logged at once. The wind speed unit and
	 * location format are read only here, so later preference changes show up only in a new
	 * adapter.
	 */
	public MarlinGridAdapter(Context context, List<ForecastPoint> items, boolean simpleMode) {
		super();
		this.context = context;
		this.items = items;
		this.simpleMode = simpleMode;
		Logger.debug(TAG, "size is "+this.items.size());
		inflater = (LayoutInflater)context.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		prefs = context.getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
		windspeedUnit = prefs.getInt("settings_windspeed_user_preference", 1);
		this.locationFormat = prefs.getInt("settings_location_user_preference", 2);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}	

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Rebinds a recycled or new tile for the given position. Every visible field is written on
	 * each call in detailed mode, so stale text from a reused tile is replaced, except the wind
	 * text when the pressure setting is 2.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ForecastPoint item = items.get(position);
		Logger.debug(TAG, "dana is "+position);
		// Views are looked up only once per inflated tile and kept in a TileHolder tag, so
		// recycled tiles skip the findViewById calls.
		if (convertView == null) {
			
			convertView = inflater.inflate(R.layout.item_marlin_grid_view, parent, false);
			
			TileHolder tileHolder = new TileHolder();
			tileHolder.latitudeView = (TextView) convertView.findViewById(R.id.latitude_tile);

			tileHolder.longitudeView = (TextView) convertView.findViewById(R.id.longitude_tile);
			tileHolder.windspeedView = (TextView) convertView.findViewById(R.id.windspeed_tile);
			tileHolder.beaufortView = (TextView) convertView.findViewById(R.id.windspeed_tile_beaufort);
			tileHolder.arrowView = (ImageView) convertView.findViewById(R.id.arrow_tile);
			convertView.setTag(tileHolder);
		}


		TileHolder holder = (TileHolder) convertView.getTag();
		
		if(!simpleMode) {
			double latitude=0.;
			double longitude=0.;
			
			try {
				// The resolution of item 0 sets the cell size for every tile, not just the first.
				// The string is read in base 2 and indexes SCALE_STEPS, for example 5 gives 0.25
				// degrees. Values above 11 are clamped to the last entry.
				int res = Integer.valueOf(this.items.get(0).getResolution(), 2);
				Logger.debug(TAG, "kres is  "+res);
				if(res>11)
					res=11;
				scale= SCALE_STEPS[res];
			} catch (NullPointerException ex) {
				
			}

			pressureUnit = prefs.getInt("display_pressure_check", 1);
			// A pressure setting of 2 skips writing wind text entirely. Wind speed unit 1 converts
			// to km/h, unit 2 shows the stored value as is, and any other unit leaves the views
			// untouched.
			if (pressureUnit != 2) {
			if(windspeedUnit ==	1) {
				// The value is converted and rounded, for example 10 knots gives 18.52 and then
				// 19.
				holder.windspeedView.setText(""+(int)Math.round(knotsToKmh(item.getWindSpeed())));
				holder.beaufortView.setText("\u00A0" + "(" + DisplayUtils.windForceFromSpeed(item.getWindSpeed()) + ")");
			} else if (windspeedUnit == 2) {
				holder.windspeedView.setText(""+item.getWindSpeed());
				holder.beaufortView.setText("\u00A0" + "(" + DisplayUtils.windForceFromSpeed(item.getWindSpeed()) + ")");
			}
			}
			// Coordinates are base-2 strings scaled by 10000, so a parsed 1300000 becomes 130.0
			// before the shifts below. A null string leaves the value at 0.
			if(item.getLatitude()!=null)
				latitude = Integer.parseInt(item.getLatitude(), 2) / 10000.0;
			if(item.getLongitude()!=null)
			longitude = Integer.parseInt(item.getLongitude(), 2) / 10000.0;
			


			// The sixteen positions form a 4×4 layout. Row index (position / 4) lowers latitude by
			// that many cells, and column index (position % 4) raises longitude by column+1 cells.
			// For example, position 5 with scale 0.25 gives latitude −0.25 and longitude +0.5.
			if( position == 4 || position == 5 || position == 6 || position == 7)
				latitude =  latitude - scale;
			else if( position == 8 || position == 9 || position == 10 || position == 11)
				latitude =  latitude - (2 * scale);
			else if( position == 12 || position == 13 || position == 14 || position == 15)
				latitude =  latitude - (3 * scale);


			//add lon

			if(position == 0 || position == 4 || position == 8 || position == 12)
				longitude =  longitude + scale;
			else if(position == 1 || position == 5 || position == 9 || position == 13)
				longitude = longitude + (2 * scale);
			else if(position == 2 || position == 6 || position == 10 || position == 14)
				longitude = longitude + (3 * scale);
			else if(position == 3 || position == 7 || position == 11 || position == 15)
				longitude = longitude + (4 * scale);

			// Latitude is stored 90 higher than the signed value, so 130.0 − 0.25 becomes 39.75
			// here. Longitude is wrapped only once, which is enough for a single overshoot: 179.5
			// + 4.0 = 183.5 becomes −176.5.
			latitude = latitude - 90;
			if(longitude > 180) {
				longitude = longitude - 360;
			} else if (longitude < -180) {
				longitude = longitude + 360;
			}


			Logger.debug(TAG, "klat "+latitude);
			Logger.debug(TAG, "klon "+longitude);

			String latString = String.valueOf(latitude);
			String lonString = String.valueOf(longitude);

			Logger.debug(TAG, "position "+position+"latString " + latString);

			Logger.debug(TAG, "position "+position+"lonString " + lonString);
			
			int formatType;
			int decimalCount;
			
			// Preference 1 or any unknown value uses decimal degrees with 4 decimals, 2 uses
			// degrees:minutes with 3, and 3 uses degrees:minutes:seconds with 2. The formatType
			// values match Location's FORMAT_DEGREES, FORMAT_MINUTES and FORMAT_SECONDS.
			switch(locationFormat) {
				case 1: {
					formatType = 0;
					decimalCount = 4;
					break;
				}
				case 2: {
					formatType = 1;
					decimalCount = 3;
					break;
				}
				case 3: {
					formatType = 2;
					decimalCount = 2;
					
					break;
				}
				default: {
					formatType = 0;
					decimalCount = 4;
					break;
				}
			}

			if(latString!=null) {
				// The double is round-tripped through its string form. Location.convert then emits
				// the sign as a leading '-', which is replaced by a hemisphere letter below.
				StringBuilder latStringBuilder = new StringBuilder(Location.convert(Double.parseDouble(latString), formatType)	);

				int i = latStringBuilder.indexOf(".");
				if(i !=-1)  //found
				{
					
					// Digits after the point are trimmed or zero-padded to exactly decimalCount,
					// for example "12:7.5" with 3 decimals becomes "12:7.500". Text with no point
					// is left as is.
					int trailingDigitCount=(latStringBuilder.length()-1)-i;
					if(trailingDigitCount>decimalCount)
						latStringBuilder.delete(latStringBuilder.length()-(trailingDigitCount-decimalCount), latStringBuilder.length());
					else if(trailingDigitCount<decimalCount)
					{
						for(int x=0; x<decimalCount-trailingDigitCount;x++)
							latStringBuilder.append('0');
					}
				}
					
					// The hemisphere letter goes on the end after padding, so it never counts as a
					// decimal digit.
					if(latStringBuilder.charAt(0)=='-') {
						latStringBuilder.deleteCharAt(0);
						latStringBuilder.append(" S");
					}
					else latStringBuilder.append(" N");

					// pad single-digit minutes/seconds with a leading zero
					if(formatType != 0) {
						// The check looks two characters past the first colon, so "12:07.500 N"
						// stays as is, while "12:7.500 N" sees '.' there and becomes "12:07.500
						// N".
						String letter = Character.toString(latStringBuilder.charAt(latStringBuilder.indexOf(":") + 2));

						if(letter.equals(".") || letter.equals(":")) {
							latStringBuilder.insert((latStringBuilder.indexOf(":") + 1), "0");
						}
					}

				latStringBuilder.trimToSize();
				// Tiles outside the first column get empty latitude text.
				if( position == 0 || position == 4 || position == 8 || position == 12)
				holder.latitudeView.setText(latStringBuilder.toString());
				else
				holder.latitudeView.setText("");
				latStringBuilder.setLength(0);
			}
			if(lonString!=null) {
				StringBuilder lonStringBuilder = new StringBuilder(Location.convert(Double.parseDouble(lonString), formatType)	);

				int i = lonStringBuilder.indexOf(".");
				if(i !=-1)  //found
				{
					int trailingDigitCount=(lonStringBuilder.length()-1)-i;
					if(trailingDigitCount>decimalCount)
						lonStringBuilder.delete(lonStringBuilder.length()-(trailingDigitCount-decimalCount), lonStringBuilder.length());
					else if(trailingDigitCount<decimalCount)
					{
						for(int x=0; x<decimalCount-trailingDigitCount;x++)
							lonStringBuilder.append('0');
					}
				}
					if(lonStringBuilder.charAt(0)=='-') {
						lonStringBuilder.deleteCharAt(0);
						lonStringBuilder.append(" W");
					}
					else lonStringBuilder.append(" E");

					if(formatType != 0) {
						String letter = Character.toString(lonStringBuilder.charAt(lonStringBuilder.indexOf(":") + 2));

						if(letter.equals(".") || letter.equals(":")) {
							lonStringBuilder.insert((lonStringBuilder.indexOf(":") + 1), "0");
						}
					}

				lonStringBuilder.trimToSize();
				// Tiles outside the first row get empty longitude text.
				if( position == 0 || position == 1 || position == 2 || position == 3)
				holder.longitudeView.setText(lonStringBuilder.toString());
				else
				holder.longitudeView.setText("");
				lonStringBuilder.setLength(0);
			}
			Logger.debug(TAG, "position:  "+position + "::"+ item.getWindDirection());
			Logger.debug(TAG, "position wavespeed:  "+position + "::"+ item.getWindSpeed());
			Logger.debug(TAG, "position waveheight:  "+position + "::"+ (item.getWaveHeight()/10.0));


			// The stored direction is doubled to give degrees, so 45 rotates the arrow by 90. The
			// same angle goes to both the bitmap helper and the view rotation.
			float rotationAngle = Float.valueOf(item.getWindDirection() * 2);
			int pressure = item.getPressure();
			Logger.debug(TAG, "pressure is "+pressure + "::position:"+ position);
			// pressure is stored as an offset from 847
			int pp = pressure + 847;


			// Bands are checked on the restored pressure. For example, a stored 160 gives 1007,
			// which falls in 981–1015 and picks background_4. Values at or below 965 use
			// background_6 and values above 1040 use background_1.
			if(pp <= 965) {

				convertView.setBackgroundResource(R.color.background_6);
			} else if (pp > 965 && pp <= 980) {

				convertView.setBackgroundResource(R.color.background_5);
			}
			else if (pp > 980 && pp <= 1015) {

				convertView.setBackgroundResource(R.color.background_4);
			}
			else if (pp > 1015 && pp <= 1035) {

				convertView.setBackgroundResource(R.color.background_3);
			}
			else if (pp > 1035 && pp <= 1040) {

				convertView.setBackgroundResource(R.color.background_2);
			}
			else if (pp > 1040) {

				convertView.setBackgroundResource(R.color.background_1);
			}

			Bitmap rawBitmap = null;
			// The rotation and image are applied only when a bitmap comes back, so a null result
			// leaves a recycled tile's previous arrow in place.
			rawBitmap = DisplayUtils.getWindArrowBitmap(item.getWindSpeed(),rotationAngle, this.context.getResources());

			if(rawBitmap!=null){
					
					holder.arrowView.setRotation(rotationAngle);
					holder.arrowView.setImageBitmap(rawBitmap);
			} 
		}
		else {	
			// Simple mode skips wind, arrow and pressure colouring. It fixes the cell size at one
			// degree and writes it into the shared scale field, which later detailed-mode calls
			// see if their resolution lookup is skipped.
			convertView.setBackgroundResource(R.color.marlin_background);
			
			double latitude=0.;
			double longitude=0.;
			scale = 1.00;
			// Unlike detailed mode, these strings are parsed as base-10 integers, then scaled by
			// 10000. The latitude is raised by four cells before the row offsets, so row 0 sits
			// four degrees higher.
			if(item.getLatitude()!=null)
				latitude = Integer.parseInt(item.getLatitude()) / 10000.0;
			if(item.getLongitude()!=null)
			longitude = Integer.parseInt(item.getLongitude()) / 10000.0;
			

			//adding top

			latitude =  latitude + 4;

			// Same 4×4 row and column offsets as detailed mode, here with a fixed one-degree cell.
			if( position == 4 || position == 5 || position == 6 || position == 7)
				latitude =  latitude - scale;
			else if( position == 8 || position == 9 || position == 10 || position == 11)
				latitude =  latitude - (2 * scale);
			else if( position == 12 || position == 13 || position == 14 || position == 15)
				latitude =  latitude - (3 * scale);


			//add lon

			if(position == 0 || position == 4 || position == 8 || position == 12)
				longitude =  longitude + scale;
			else if(position == 1 || position == 5 || position == 9 || position == 13)
				longitude = longitude + (2 * scale);
			else if(position == 2 || position == 6 || position == 10 || position == 14)
				longitude = longitude + (3 * scale);
			else if(position == 3 || position == 7 || position == 11 || position == 15)
				longitude = longitude + (4 * scale);


			Logger.debug(TAG, "plat "+latitude);
			Logger.debug(TAG, "plon "+longitude);

			// Same conversion as detailed mode: the 90-degree latitude shift and a single wrap of
			// longitude into −180..180.
			latitude = latitude - 90;
			if(longitude > 180) {
				longitude = longitude - 360;
			} else if (longitude < -180) {
				longitude = longitude + 360;
			}


			Logger.debug(TAG, "klat "+latitude);
			Logger.debug(TAG, "klon "+longitude);

			String latString = String.valueOf(latitude);

			String lonString = String.valueOf(longitude);

			Logger.debug(TAG, "position "+position+"latString " + latString);

			Logger.debug(TAG, "position "+position+"lonString " + lonString);
			
			
			int formatType;
			int decimalCount;
			
			switch(locationFormat) {
				case 1: {
					formatType = 0;
					decimalCount = 4;
					break;
				}
				case 2: {
					formatType = 1;
					decimalCount = 3;
					break;
				}
				case 3: {
					formatType = 2;
					decimalCount = 2;
					
					break;
				}
				default: {
					formatType = 0;
					decimalCount = 4;
					break;
				}
			}

			// Formatting matches detailed mode: decimals are fixed, the sign is turned into N/S or
			// E/W, and a single-digit field after the first colon gets a leading zero. Only the
			// left column and top row receive text.
			if(latString!=null) {
				StringBuilder latStringBuilder = new StringBuilder(Location.convert(Double.parseDouble(latString), formatType)	);
				
					int i = latStringBuilder.indexOf(".");
					if(i !=-1)  //found
					{
						
						int trailingDigitCount=(latStringBuilder.length()-1)-i;
						if(trailingDigitCount>decimalCount)
							latStringBuilder.delete(latStringBuilder.length()-(trailingDigitCount-decimalCount), latStringBuilder.length());
						else if(trailingDigitCount<decimalCount)
						{
							for(int x=0; x<decimalCount-trailingDigitCount;x++)
								latStringBuilder.append('0');}
					}

					if(latStringBuilder.charAt(0)=='-') {
						latStringBuilder.deleteCharAt(0);
						latStringBuilder.append(" S");
					}
					else latStringBuilder.append(" N");

					if(formatType != 0) {
						String letter = Character.toString(latStringBuilder.charAt(latStringBuilder.indexOf(":") + 2));

						if(letter.equals(".") || letter.equals(":")) {
							latStringBuilder.insert((latStringBuilder.indexOf(":") + 1), "0");
						}
					}

				latStringBuilder.trimToSize();
				if( position == 0 || position == 4 || position == 8 || position == 12)
				holder.latitudeView.setText(latStringBuilder.toString());
				else
				holder.latitudeView.setText("");
				latStringBuilder.setLength(0);
			}
			if(lonString!=null) {
				StringBuilder lonStringBuilder = new StringBuilder(Location.convert(Double.parseDouble(lonString), formatType)	);

					int i = lonStringBuilder.indexOf(".");
					if(i !=-1)  //found
					{
						
						int trailingDigitCount=(lonStringBuilder.length()-1)-i;
						if(trailingDigitCount>decimalCount)
							lonStringBuilder.delete(lonStringBuilder.length()-(trailingDigitCount-decimalCount), lonStringBuilder.length());
						else if(trailingDigitCount<decimalCount)
						{
							for(int x=0; x<decimalCount-trailingDigitCount;x++)
								lonStringBuilder.append('0');}
					}

					if(lonStringBuilder.charAt(0)=='-') {
						lonStringBuilder.deleteCharAt(0);
						lonStringBuilder.append(" W");
					}
					else lonStringBuilder.append(" E");

					if(formatType != 0) {
						String letter = Character.toString(lonStringBuilder.charAt(lonStringBuilder.indexOf(":") + 2));

						if(letter.equals(".") || letter.equals(":")) {
							lonStringBuilder.insert((lonStringBuilder.indexOf(":") + 1), "0");
						}
					}

				lonStringBuilder.trimToSize();
				if( position == 0 || position == 1 || position == 2 || position == 3)
				holder.longitudeView.setText(lonStringBuilder.toString());
				else
				holder.longitudeView.setText("");
				lonStringBuilder.setLength(0);
			}
		}

		
		
		// The same tile view is returned whether it was inflated or recycled, and the holder stays
		// attached for reuse.
		return convertView;
	}



	/**
	 * One knot is 1.852 km/h, so 20 knots gives 37.04.
	 */
	public double knotsToKmh(int knots)
	{
		return knots * 1.852;
	}
	
	/**
	 * Holds the tile's child views, found once when the tile is inflated and reused on every
	 * rebind.
	 */
	private class TileHolder {
		private TextView latitudeView;
		private TextView longitudeView;
		private ImageView arrowView;
		private TextView windspeedView;
		private TextView beaufortView;
	}
}
