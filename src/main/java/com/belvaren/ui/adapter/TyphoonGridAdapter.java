/*
 * Builds grid tiles that label one ForecastPoint each with its own coordinates, without any
 * per-position offset. In normal mode the base-2 coordinate strings are scaled by 10000, latitude
 * is lowered by 90, longitude is wrapped once, and both are formatted with Location.convert using
 * the location preference read in the constructor. Only the left column gets latitude text and
 * only the top row gets longitude text. Placeholder mode only sets a background colour.
 */
package com.belvaren.ui.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvavik.utils.Logger;
import com.belvaren.AppConstants;
import com.belvaren.data.contact.ForecastPoint;
import com.belvaren.demo.R;

import java.util.List;

public class TyphoonGridAdapter extends BaseAdapter {

	private static final String TAG = TyphoonGridAdapter.class.getName();

	private Context context;
	private LayoutInflater inflater = null;

	private List<ForecastPoint> items;

	SharedPreferences prefs;
	String[] labels;
	int tileHeight;
	int columnCount;
	int locationFormat;

	/**
	 * When true, getView leaves the tile text untouched and only applies the marlin background.
	 */
	boolean showPlaceholder = false;

	int windspeedUnit;
	
	/**
	 * tileHeight is applied to each newly inflated tile's layout params; recycled tiles keep the
	 * height they were given. The list must be non-null because its size is logged here.
	 */
	public TyphoonGridAdapter(Context context, List<ForecastPoint> items, boolean showPlaceholder, int tileHeight) {
		super();
		this.context = context;
		this.items = items;
		this.showPlaceholder = showPlaceholder;
		this.tileHeight = tileHeight;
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
	 * Normal mode writes both text views on every call, so recycled tiles never keep stale
	 * coordinates. Placeholder mode changes only the background.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ForecastPoint item = items.get(position);
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.item_typhoon_grid_item, parent, false);
			// Inflating with the parent but without attaching gives the view layout params from
			// the parent, which this line needs in order to override the height.
			convertView.getLayoutParams().height = tileHeight;
			TileHolder tileHolder = new TileHolder();
			tileHolder.latitudeView = (TextView) convertView.findViewById(R.id.latitude_tile);

			tileHolder.longitudeView = (TextView) convertView.findViewById(R.id.longitude_tile);
			convertView.setTag(tileHolder);
		}


		TileHolder holder = (TileHolder) convertView.getTag();
		double latitude=0.;
		double longitude=0.;
		if(!showPlaceholder) {

			// Coordinates are base-2 strings scaled by 10000, so a parsed 1300000 gives 130.0 and
			// then 40.0 after the shift below. A null string leaves the value at 0, which still
			// goes through the shift, giving −90 for latitude.
			if(item.getLatitude()!=null)
				latitude = Integer.parseInt(item.getLatitude(), 2) / 10000.0;
			if(item.getLongitude()!=null)
				longitude = Integer.parseInt(item.getLongitude(), 2) / 10000.0;

			Logger.debug(TAG, "plat "+latitude);
			Logger.debug(TAG, "plon "+longitude);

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
			// degrees:minutes with 3, and 3 uses degrees:minutes:seconds with 2.
			switch (locationFormat) {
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

			if (latString != null) {
				StringBuilder latStringBuilder = new StringBuilder(Location.convert(Double.parseDouble(latString), formatType));

				int i=latStringBuilder.indexOf(".");
				if(i !=-1)  //found
				{

					// The digits after the point are forced to decimalCount, for example "40.5" in
					// degrees mode becomes "40.5000". Unlike the marlin tiles, minute fields are
					// not zero-padded here.
					int trailingDigitCount=(latStringBuilder.length()-1)-i;
					if(trailingDigitCount>decimalCount)
						latStringBuilder.delete(latStringBuilder.length()-(trailingDigitCount-decimalCount), latStringBuilder.length());
					else if(trailingDigitCount<decimalCount)
					{
						for(int x=0; x<decimalCount-trailingDigitCount;x++)
							latStringBuilder.append('0');
					}
				}

				// The '-' from Location.convert is swapped for a hemisphere letter, so −40.5 shows
				// as "40.5000 S".
				if(latStringBuilder.charAt(0)=='-') {
					latStringBuilder.deleteCharAt(0);
					latStringBuilder.append(" S");
				}
				else latStringBuilder.append(" N");

				latStringBuilder.trimToSize();
				// Tiles outside the first column show no latitude text.
				if( position == 0 || position == 4 || position == 8 || position == 12)
					holder.latitudeView.setText(latStringBuilder.toString());
				else
					holder.latitudeView.setText("");
				latStringBuilder.setLength(0);
			}
			if (lonString != null) {
				StringBuilder lonStringBuilder = new StringBuilder(Location.convert(Double.parseDouble(lonString), formatType));

				int i=lonStringBuilder.indexOf(".");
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

				// Negative longitude loses its sign and gains " W", and zero or positive values
				// gain " E".
				if(lonStringBuilder.charAt(0)=='-') {
					lonStringBuilder.deleteCharAt(0);
					lonStringBuilder.append(" W");
				}
				else lonStringBuilder.append(" E");

				lonStringBuilder.trimToSize();
				// Tiles outside the first row show no longitude text.
				if( position == 0 || position == 1 || position == 2 || position == 3)
					holder.longitudeView.setText(lonStringBuilder.toString());
				else
					holder.longitudeView.setText("");
				lonStringBuilder.setLength(0);
			}
		} else {	
			
			convertView.setBackgroundResource(R.color.marlin_background);
		
			
		}
		return convertView;
	}





	/**
	 * Holds the two label views, found once per inflated tile and reused on every rebind.
	 */
	private class TileHolder {
		private TextView latitudeView;
		private TextView longitudeView;
	}
}
