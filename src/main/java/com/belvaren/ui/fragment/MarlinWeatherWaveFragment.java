package com.belvaren.ui.fragment;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.belvaren.AppConstants;
import com.belvaren.cm.database.ContentGateway;
import com.belvaren.data.contact.ForecastPoint;
import com.belvaren.demo.R;
import com.belvaren.ui.adapter.PositionGridAdapter;
import com.belvaren.util.DisplayUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;


/**
 * Wave tab of the Marlin weather screen: the 4 by 4 wave grid of the last Marlin weather report
 * around the vessel, and the vessel's GPS readout. Without a report the grid shows empty tiles
 * around the vessel's position. Sibling of MarlinWeatherPressureFragment.
 */
public class MarlinWeatherWaveFragment extends com.actionbarsherlock.app.SherlockFragment
		implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final int reportsLoaderId = 310;

	private GridView wavesGrid;
	private TextView dateText;
	private TextView gpsDateText;
	private TextView gpsTimeText;
	private TextView latitudeText;
	private TextView longitudeText;
	private TextView sogText;
	private TextView cogText;
	private SharedPreferences prefs;
	private List<ForecastPoint> waveItems = new ArrayList<ForecastPoint>();

	/** Vessel position with latitude plus 90 and longitude in 0..360, as the grids use it. */
	double vesselLatitude, vesselLongitude;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_marlin_wave, null);
		prefs = getActivity().getApplicationContext().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
		wavesGrid = (GridView) rootView.findViewById(R.id.wavesGridView);
		dateText = (TextView) rootView.findViewById(R.id.txt_title_date_time_day);
		gpsDateText = (TextView) rootView.findViewById(R.id.txt_home_gpsDate);
		gpsTimeText = (TextView) rootView.findViewById(R.id.txt_home_gpsTime);
		latitudeText = (TextView) rootView.findViewById(R.id.txt_home_lat);
		longitudeText = (TextView) rootView.findViewById(R.id.txt_home_long);
		sogText = (TextView) rootView.findViewById(R.id.txt_home_sog);
		cogText = (TextView) rootView.findViewById(R.id.txt_home_cog);
		// The pressure tab saves the vessel position already shifted.
		String strLatitude = prefs.getString("shared_pref_key_vessel_latitude", null);
		String strLongitude = prefs.getString("shared_pref_key_vessel_longitude", null);
		if (strLatitude != null && strLongitude != null) {
			vesselLatitude = Double.parseDouble(strLatitude);
			vesselLongitude = Double.parseDouble(strLongitude);
		}
		getSherlockActivity().getSupportLoaderManager().restartLoader(reportsLoaderId, null, this);
		return rootView;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(getActivity(), ContentGateway.marlinWeatherReportTableUri, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		waveItems.clear();
		while (cursor != null && cursor.moveToNext()) {
			waveItems.add(ForecastPoint.fromCursor(cursor));
		}
		showGrid();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Report points fill the grid; with none, 16 empty tiles are placed from the vessel position,
	 * stored as decimal degrees times 10000 as PositionGridAdapter's empty mode reads them.
	 */
	private void showGrid() {
		if (wavesGrid == null || getActivity() == null) {
			return;
		}
		boolean empty = waveItems.isEmpty() || waveItems.get(0).getResolution() == null;
		if (empty) {
			waveItems.clear();
			for (int index = 0; index < 16; ++index) {
				ForecastPoint point = new ForecastPoint();
				point.setLatitude(((int) Math.round(vesselLatitude) - 2) * 10000 + "");
				point.setLongitude(((int) Math.round(vesselLongitude) - 1) * 10000 + "");
				waveItems.add(point);
			}
			dateText.setText(R.string.no_weather_report);
		} else {
			// As on the pressure tab: the report gives day and hour, the device clock year and month.
			Calendar now = Calendar.getInstance();
			dateText.setText(String.format(Locale.ENGLISH, "%d-%02d-%02d  %02d:00", now.get(Calendar.YEAR),
					now.get(Calendar.MONTH) + 1, waveItems.get(0).getDay(), waveItems.get(0).getHour()));
		}
		wavesGrid.setAdapter(new PositionGridAdapter(getActivity(), waveItems, empty));
	}

	/**
	 * Vessel report from the beacon. Only a valid position changes the readout; coordinates are
	 * signed decimal degrees.
	 */
	public void updateShipInfo(boolean hasPosition, String gpsDate, String gpsTime, String latitude,
			String longitude, float speed, int course) {
		if (!hasPosition || latitudeText == null || getActivity() == null) {
			return;
		}
		if (gpsDate != null) {
			gpsDateText.setText(gpsDate);
		}
		if (gpsTime != null) {
			gpsTimeText.setText(gpsTime);
		}
		sogText.setText(DisplayUtils.formatKnots(getActivity(), speed));
		cogText.setText(DisplayUtils.formatDegrees(course));
		showPosition(Double.parseDouble(latitude), Double.parseDouble(longitude));
	}

	/**
	 * GPS fix of the tablet. A fix time of 0 is no fix.
	 */
	public void onLocationChanged(Location location) {
		if (location.getTime() > 0 && latitudeText != null && getActivity() != null) {
			showPosition(location.getLatitude(), location.getLongitude());
		}
	}

	private void showPosition(double latitude, double longitude) {
		int format = prefs.getInt("settings_location_user_preference", 2);
		latitudeText.setText(DisplayUtils.formatLatitude(String.valueOf(latitude), format));
		longitudeText.setText(DisplayUtils.formatLongitude(String.valueOf(longitude), format));
		vesselLatitude = latitude + 90;
		vesselLongitude = longitude < 0 ? longitude + 360.0 : longitude;
		boolean placeholders = !waveItems.isEmpty() && waveItems.get(0).getResolution() == null;
		if (waveItems.isEmpty() || placeholders) {
			waveItems.clear();
			showGrid();
		}
	}
}
