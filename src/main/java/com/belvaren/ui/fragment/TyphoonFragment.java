/*
 * Loads stored typhoon alerts through a CursorLoader, shows one alert's details next to the
 * vessel's own GPS status, and draws the vessel and every alert on a TyphoonMapLayout. The vessel
 * position is held in shipLatitude and shipLongitude in a shifted form: latitude plus 90, and
 * negative longitudes plus 360. updateVesselStatus(), updateLocation() and the load callback write
 * that shared position and keep copies in SharedPreferences, while onCreateView() and onResume()
 * restore the cached display strings. Each redraw clears the map and its animators, then rebuilds
 * every marker and auto-selects the alert nearest the vessel through selectTyphoon(). The delete
 * button picks an alert name, asks for confirmation and removes it through ContentGateway; a
 * broadcast receiver, live from onStart() to onStop(), reports deletions with a toast.
 */
package com.belvaren.ui.fragment;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Html;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvavik.utils.Logger;
import com.belvaren.AppConstants;
import com.belvaren.cm.database.ContentGateway;
import com.belvaren.data.contact.ForecastPoint;
import com.belvaren.data.contact.TyphoonAlert;
import com.belvaren.demo.R;
import com.belvaren.ui.MarlinWeatherActivity;
import com.belvaren.ui.adapter.TyphoonGridAdapter;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.util.DisplayUtils;
import com.belvaren.util.TyphoonMapLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts as its own loader callback for the alert cursor, its own click listener for the delete
 * button, and its own item listener for the grid.
 */
public class TyphoonFragment extends com.actionbarsherlock.app.SherlockFragment implements
		android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
		AdapterView.OnItemClickListener {

	private static final String TAG = TyphoonFragment.class.getSimpleName();

	private static final DateFormat DATE_FORMAT = SimpleDateFormat
			.getDateInstance(DateFormat.SHORT, Locale.getDefault());
	private static final DateFormat TIME_FORMAT = SimpleDateFormat
			.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault());

	/**
	 * Loader id checked in onCreateLoader(), onLoadFinished() and onLoaderReset(); onCreateView()
	 * destroys and re-creates the loader under this id.
	 */
	private static final int MARLIN_ALERT_LOADER_ID = 320;
	/**
	 * Length of one full -360 degree turn of the selected marker; with a repeat count of -1 the
	 * turn repeats until the animator is cancelled.
	 */
	private static final int ANIMATION_DURATION_MS = 2000;

	private View rootView;

	private Context context;

	private ImageView deleteAlertButton;

	/**
	 * Name handed to ContentGateway.deleteMarlinWeatherAlert(); set in onClick() before the dialog
	 * opens and read later by the dialog's OK listener.
	 */
	private String selectedTyphoonName;

	private TextView titleDayText;

	private TextView titleHourText;

	private TextView typhoonNameText;

	private TextView distanceText;

	private TextView intensityText;

	private TextView speedText;

	private TextView latitudeText;

	private TextView longitudeText;

	private TextView alertInfoText;

	/**
	 * Tag ("typhoon" + index) of the marker the user last tapped; drawTyphoonMap() resets it to
	 * "", and onClick() then falls back to the nearest alert.
	 */
	private String selectedViewTag;

	private StyleableTextView gpsDateText;

	private StyleableTextView gpsTimeText;

	Cursor alertCursor;

	/**
	 * Coordinate format choice read by showCoordinates(): 1 decimal degrees, 2 degrees and
	 * minutes, 3 degrees, minutes and seconds, anything else treated as 1.
	 */
	int locationPref;

	int loaderState;

	int loaderCount;

	/**
	 * Map whose children are placed through MapLayoutParams carrying a longitude, a latitude, a
	 * group and, for forecast points, a height offset.
	 */
	TyphoonMapLayout mapLayout;

	/**
	 * Most recently inflated marker in drawTyphoonMap(); it is reassigned for the vessel, for each
	 * alert and for each forecast point, so it only names the latest one.
	 */
	View currentMarkerView;

	/**
	 * Angle in degrees by which the vessel arrow is rotated; restored from preferences in
	 * onCreateView() and replaced by updateVesselStatus() and updateLocation().
	 */
	float vesselCourse;

	private StyleableTextView homeLatText;

	private StyleableTextView homeLongText;

	private StyleableTextView homeSogText;

	private StyleableTextView homeCogText;

	private RelativeLayout emptyLayout;

	private RelativeLayout bottomLayout;

	private BroadcastReceiver alertDeleteReceiver;

	/**
	 * Display intensity of the first alert: the binary field divided by 10 plus 1, capped at 7.2.
	 */
	double typhoonIntensity;

	double distanceTemp;

	SharedPreferences prefs;

	/**
	 * Read from the same preference key as locationPref, and used for the alert coordinates in the
	 * detail panel.
	 */
	int coordFormat;

	/**
	 * 1 shows wind speed in km/h and 2 shows it in knots; any other value leaves the speed text as
	 * it was.
	 */
	int windSpeedUnit;

	/**
	 * 1 shows distance in km; every other value shows nautical miles.
	 */
	int distanceUnit;

	/**
	 * Animator of the marker that is currently spinning; looked up in animators by tag, so one
	 * animator is reused for each marker.
	 */
	ObjectAnimator rotationAnimator;

	/**
	 * Filled only when there are no alerts, with a 4 x 4 grid of placeholder points.
	 */
	GridView typhoonGridView;

	/**
	 * Rebuilt from the cursor on each load; the index k of an alert here matches the marker tag
	 * "typhoon" + k, and the click handlers parse that index back out of the tag.
	 */
	List<TyphoonAlert> alerts;

	/**
	 * Sixteen points, all at the vessel position, that back the placeholder grid shown when there
	 * are no alerts.
	 */
	List<ForecastPoint> placeholderPoints;

	/**
	 * Index into alerts of the alert nearest the vessel; found by the scan in onClick() and reset
	 * to 0 after a confirmed delete.
	 */
	int nearestIndex = 0;

	/**
	 * Seeded from the first alert on each delete click.
	 */
	double smallestDistance = 0;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hosting activity captured once; the grid adapter, bitmap decoding, DisplayUtils
		// formatting and the delete dialog all use it.
		context = getSherlockActivity();
		setHasOptionsMenu(true);
		getLoaderManager();
		// The fragment instance survives configuration changes, so the alerts list, animators,
		// icon caches and ship position carry over; only the views are rebuilt in onCreateView().
		setRetainInstance(true);
	}

	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu,
			com.actionbarsherlock.view.MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		getSherlockActivity().getSupportMenuInflater();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without a parent, so the root view's layout parameters come from the container
		// only when the fragment manager attaches it.
		rootView = inflater
				.inflate(R.layout.fragment_marlin_typhoon, null);

		// The one preference file this fragment uses for unit settings, the vessel position and
		// course, and the cached status strings.
		prefs = getActivity().getApplicationContext().getSharedPreferences(
				"shared_preferences", AppConstants.SDK_FLAGS);

		// Restores the last saved course, so the vessel arrow is angled correctly before the first
		// new fix arrives.
		vesselCourse = prefs
				.getFloat(
						"shared_pref_key_vessel_course", 0);

		titleDayText = (TextView) rootView
				.findViewById(R.id.txt_title_date_time_day);
		titleHourText = (TextView) rootView
				.findViewById(R.id.txt_title_date_time_hour);
		bottomLayout = (RelativeLayout) rootView
				.findViewById(R.id.bottom_layout);
		emptyLayout = (RelativeLayout) rootView
				.findViewById(R.id.empty_layout);
		windSpeedUnit = prefs
				.getInt("settings_windspeed_user_preference", 1);
		distanceUnit = prefs
				.getInt("settings_distance_user_preference", 1);

		typhoonGridView = (GridView) rootView
				.findViewById(R.id.typhoonGridView);

		typhoonGridView.setOnItemClickListener(this);
		typhoonNameText = (TextView) rootView
				.findViewById(R.id.txt_typhoon_name);
		distanceText = (TextView) rootView.findViewById(R.id.txt_distance);
		intensityText = (TextView) rootView
				.findViewById(R.id.txt_typhoon_intensity);
		speedText = (TextView) rootView.findViewById(R.id.txt_typhoon_speed);
		latitudeText = (TextView) rootView.findViewById(R.id.txt_latitude);
		longitudeText = (TextView) rootView.findViewById(R.id.txt_longitude);
		alertInfoText = (TextView) rootView
				.findViewById(R.id.txt_typhoon_alert_info);
		deleteAlertButton = (ImageView) rootView
				.findViewById(R.id.deletealert);
		deleteAlertButton.setOnClickListener(this);

		// list of alerts
		alerts = new ArrayList<TyphoonAlert>();

		placeholderPoints = new ArrayList<ForecastPoint>();

		mapLayout = (TyphoonMapLayout) rootView
				.findViewById(R.id.typhoon_map);
		// ViewGroups skip their own drawing by default; clearing this flag lets the map layout's
		// onDraw run.
		mapLayout.setWillNotDraw(false);

		// Default 2 means degrees plus decimal minutes.
		locationPref = prefs
				.getInt("settings_location_user_preference", 2);

		gpsDateText = (StyleableTextView) rootView
				.findViewById(R.id.txt_home_gpsDate);
		gpsTimeText = (StyleableTextView) rootView
				.findViewById(R.id.txt_home_gpsTime);
		homeLatText = (StyleableTextView) rootView
				.findViewById(R.id.txt_home_lat);
		homeLongText = (StyleableTextView) rootView
				.findViewById(R.id.txt_home_long);
		homeSogText = (StyleableTextView) rootView
				.findViewById(R.id.txt_home_sog);
		homeCogText = (StyleableTextView) rootView
				.findViewById(R.id.txt_home_cog);

		// Shows the strings last saved by updateVesselStatus() or updateLocation(), or the "not
		// available" text when nothing has been saved yet.
		gpsDateText.setText(prefs.getString("txt_gpsDate",
				getString(R.string.not_available_long)));
		gpsTimeText.setText(prefs
				.getString("txt_gpsTime", getString(R.string.not_available_long)));
		homeSogText
				.setText(prefs.getString(
						"txt_sog",
						getString(R.string.not_available_long)));
		homeCogText
				.setText(prefs.getString(
						"txt_cog",
						getString(R.string.not_available_long)));
		homeLongText.setText(prefs.getString(
				"txt_long", getString(R.string.not_available_long)));
		homeLatText
				.setText(prefs.getString(
						"txt_lat",
						getString(R.string.not_available_long)));
		// Destroying before initialising gives a brand new loader, so onLoadFinished() runs again
		// and fills the views this method has just created, instead of a retained loader's earlier
		// result being reused.
		getSherlockActivity().getSupportLoaderManager().destroyLoader(MARLIN_ALERT_LOADER_ID);
		getSherlockActivity().getSupportLoaderManager().initLoader(MARLIN_ALERT_LOADER_ID, null, this);

		return rootView;
	}

	// Start broadcast receivers
	@Override
	public void onStart() {
		super.onStart();

		// A new receiver is built on each start, because onStop() drops the previous one.
		alertDeleteReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				// Only intents that carry EXTRA_DATA_REMOVED produce a toast; that extra's string
				// fills the placeholder in the weather_alert_delete_msg format.
				if (intent.hasExtra(Intent.EXTRA_DATA_REMOVED)) {

					String alertDeleteMessageFormat = getActivity().getString(
							R.string.weather_alert_delete_msg);
					String messageString = String.format(alertDeleteMessageFormat,
							intent.getStringExtra(Intent.EXTRA_DATA_REMOVED));

					Toast.makeText(getActivity(), messageString, Toast.LENGTH_LONG)
							.show();
				}
			}

		};

		// Paired with the unregister in onStop(), which also nulls the field so a second call does
		// nothing.
		getActivity().registerReceiver(
				alertDeleteReceiver,
				new IntentFilter("com.belvaren.demo.action.marlinweatheralertdelete"));
	}

	// Shutdown all receivers
	@Override
	public void onStop() {

		// The null check keeps a second stop, or a stop with no receiver, from unregistering
		// twice.
		if (alertDeleteReceiver != null) {
			getActivity().unregisterReceiver(alertDeleteReceiver);
			alertDeleteReceiver = null;
		}
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-reads the cached strings, which a vessel or location update may have changed while
		// the fragment was paused.
		gpsDateText.setText(prefs.getString("txt_gpsDate",
				getString(R.string.not_available_long)));
		gpsTimeText.setText(prefs
				.getString("txt_gpsTime", getString(R.string.not_available_long)));
		homeSogText
				.setText(prefs.getString(
						"txt_sog",
						getString(R.string.not_available_long)));
		homeCogText
				.setText(prefs.getString(
						"txt_cog",
						getString(R.string.not_available_long)));
		homeLatText
				.setText(prefs.getString(
						"txt_lat",
						getString(R.string.not_available_long)));
		homeLongText.setText(prefs.getString(
				"txt_long", getString(R.string.not_available_long)));
		SharedPreferences.Editor weatherPreferenceEditor = prefs.edit();
		// Clears the weather-alert flag each time onResume() runs.
		weatherPreferenceEditor.putBoolean("SHARED_PREF_KEY_WEATHER_ALERT",
				false);
		// commit() writes synchronously, so the cleared flag is on disk before the report request
		// below.
		weatherPreferenceEditor.commit();

		if (getActivity() != null) {
			// Asks the hosting activity for a report; a host of any other activity type throws
			// ClassCastException, which is swallowed so the fragment still resumes.
			try {
				((MarlinWeatherActivity) getActivity())
						.requestReportOrDefer();
			} catch (ClassCastException cce) {
				// not hosted by a marlin weather activity
			}
		}
	}

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// Any other id returns null, which gives the loader manager no loader for that id.
		if (id == MARLIN_ALERT_LOADER_ID) {

			// Null projection, selection and sort order: every column of every alert row, in the
			// provider's default order.
			return new android.support.v4.content.CursorLoader(getActivity(),
					ContentGateway.marlinWeatherAlertTableUri, null, null, null,
					null);
		}
		return null;
	}

	/**
	 * Formats a raw (not shifted) vessel position into homeLatText and homeLongText. times100 is
	 * the number of digits kept after the decimal point: 4 for degrees, 3 for minutes, 2 for
	 * seconds. A null argument shows "not available"; a non-numeric one throws
	 * NumberFormatException out of this method.
	 */
	private void showCoordinates(String lat, String lng) {

		int format = Location.FORMAT_DEGREES;
		int times100;
		// Location format preference:
		// 1) decimal degrees 2) degrees + decimal minutes
		// 3) degrees, minutes + seconds

		switch (locationPref) {

		case 1:
			format = Location.FORMAT_DEGREES;
			times100 = 4;
			break;

		case 2:
			format = Location.FORMAT_MINUTES;
			times100 = 3;
			break;

		case 3:
			format = Location.FORMAT_SECONDS;
			times100 = 2;
			break;

		default:
			times100 = 4;
			format = Location.FORMAT_DEGREES;
			break;
		}

		if (lat != null) {
			StringBuilder sb = new StringBuilder(Location.convert(
					Double.parseDouble(lat), format));
			// Truncates, without rounding, or zero-pads the digits after the first '.'. For
			// example, with degrees format and a converted string of "-33.8", currentLength is 1,
			// so three zeros give "-33.8000", and the sign step below turns that into "33.8000 S".
			int index = sb.indexOf(".");
			if (index != -1) {
				int currentLength = (sb.length() - 1) - index;
				if (currentLength > times100)
					sb.delete(sb.length() - (currentLength - times100),
							sb.length());
				else if (currentLength < times100) {
					for (int i = 0; i < times100 - currentLength; i++)
						sb.append('0');
				}
			}

			// The minus sign is removed and replaced by a hemisphere letter, so the text never
			// carries a sign.
			if (sb.charAt(0) == '-') {

				sb.deleteCharAt(0);
				sb.append(" S");
			} else

				sb.append(" N");
			sb.trimToSize();

			// Decimal minutes fix to always show starting zero
			// in degrees when user desired format selected
			if (format != Location.FORMAT_DEGREES) {
				// Location.convert() writes minutes without a leading zero, so "12:5.123 N" has
				// '.' two places after the first colon and becomes "12:05.123 N"; with seconds
				// format, "12:5:30.12" has ':' there and also gets the zero. Only the field after
				// the first colon is padded.
				int minutePos = sb.indexOf(":");
				String test = Character.toString(sb.charAt(minutePos + 2));
				if (test.equals(".") || test.equals(":")) {

					sb.insert(minutePos + 1, "0");
				}

			}
			homeLatText.setText(sb.toString());
			sb.setLength(0);
		} else {
			homeLatText
					.setText(getString(R.string.not_available_long));

		}

		if (lng != null) {

			StringBuilder sb = new StringBuilder(Location.convert(
					Double.parseDouble(lng), format));
			// The same truncate-or-pad, hemisphere and minute-padding steps as for latitude, with
			// W for negative values and E otherwise.
			int index = sb.indexOf(".");
			if (index != -1) {
				int currentLength = (sb.length() - 1) - index;
				if (currentLength > times100)

					sb.delete(sb.length() - (currentLength - times100),
							sb.length());
				else if (currentLength < times100) {
					for (int i = 0; i < times100 - currentLength; i++)
						sb.append('0');
				}
			}

			if (sb.charAt(0) == '-') {

				sb.deleteCharAt(0);
				sb.append(" W");
			}

			else

				sb.append(" E");
			sb.trimToSize();

			// Decimal minutes fix to always show starting zero
			// in degrees when user desired format selected
			if (format != Location.FORMAT_DEGREES) {
				int minutePos = sb.indexOf(":");
				String test = Character.toString(sb.charAt(minutePos + 2));
				if (test.equals(".") || test.equals(":")) {

					sb.insert(minutePos + 1, "0");
				}

			}
			homeLongText.setText(sb.toString());
			sb.setLength(0);
		} else {
			homeLongText
					.setText(getString(R.string.not_available_long));

		}

	}

	/**
	 * Rebuilds alerts from the cursor and redraws the map. With no alerts it shows the placeholder
	 * grid and only the vessel arrow. Otherwise it fills the detail panel from the first alert,
	 * including the title date and time, and then drawTyphoonMap() selects the nearest alert,
	 * whose details replace the first alert's in every field except the title.
	 */
	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {

		if (loader.getId() == MARLIN_ALERT_LOADER_ID) {

			Logger.debug(TAG, "MARLIN_TYPHOON_ALERT_LOADER_ID count is "
					+ cursor.getCount());
			TyphoonAlert marlinalertObject = new TyphoonAlert();
			alerts.clear();
			// Running animators are cancelled before their views are removed, and the map is
			// emptied so that drawTyphoonMap() starts from no children.
			for (ObjectAnimator animator : animators.values())
				animator.cancel();
			animators.clear();
			mapLayout.removeAllViews();
			// A fresh loader cursor is positioned before its first row, so moveToNext() visits
			// every row; the CursorLoader owns the cursor and closes it.
			while (cursor.moveToNext()) {

				marlinalertObject = TyphoonAlert
						.fromCursor(cursor);

				alerts.add(marlinalertObject);

			}
			// Only the year is used: the title date combines the device clock's current year with
			// the alert's month and day.
			final Calendar c = Calendar.getInstance();
			int mYear = c.get(Calendar.YEAR);
			int mMonth = c.get(Calendar.MONTH) + 1;

			// Gives the vessel a position on the first load. The saved strings are already in
			// shifted form; the GPS fallback is shifted here, e.g. latitude 37.8 and longitude
			// -122.4 become 127.8 and 237.6. Only the GPS branch clears needsLocationInit, so
			// while saved strings exist this block runs again on each load.
			if (needsLocationInit && getActivity() != null) {

				try {

					String lastLatitude = prefs.getString(
							"shared_pref_key_vessel_latitude", null);

					String lastLongitude = prefs.getString(
							"shared_pref_key_vessel_longitude", null);

					if (lastLatitude != null && lastLongitude != null) {
						shipLatitude = Double.parseDouble(lastLatitude);
						shipLongitude = Double.parseDouble(lastLongitude);
					} else {

						LocationManager manager = (LocationManager) getActivity()
								.getSystemService(Context.LOCATION_SERVICE);
						Location location = manager
								.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						if (location != null) {
							shipLatitude = location.getLatitude();
							shipLongitude = location.getLongitude();
							if (shipLongitude < 0)
								shipLongitude = shipLongitude + 360;
							else if (shipLongitude > 0) {

							}
							shipLatitude = shipLatitude + 90;
							needsLocationInit = false;
						}
					}
				} catch (IllegalStateException e) {
					Logger.errorWithStackTrace(TAG, e.getMessage(), e);
				}
			}

			// alerts is created in onCreateView() and never set to null, so the size test is what
			// decides the branch.
			if (alerts != null && alerts.size() == 0) {

				titleDayText.setText(R.string.no_weather_alert);
				// create a list of forecastpoints to set up the placeholder map
				placeholderPoints.clear();
				// 16 points laid out in 4 columns form a 4 x 4 grid. Each point holds the shifted
				// vessel position times 10000 as a decimal string, e.g. shipLatitude 127.8 gives
				// "1278000".
				for (int i = 0; i < 16; i++) {

					ForecastPoint point = new ForecastPoint();
					point.setLatitude("" + (int) (shipLatitude * 10000));
					point.setLongitude("" + (int) (shipLongitude * 10000));
					placeholderPoints.add(point);
				}
				typhoonGridView.setNumColumns(4);
				typhoonGridView.setAdapter(new TyphoonGridAdapter(context,
						placeholderPoints, true, 200));
				emptyLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.INVISIBLE);

				// With an empty list this draws only the vessel arrow.
				drawTyphoonMap(alerts);
			} else if (alerts != null)

				try {
					TyphoonAlert marlinalertObject1 = alerts.get(0);
					emptyLayout.setVisibility(View.GONE);
					bottomLayout.setVisibility(View.VISIBLE);

					Logger.debug(TAG, "typhoon name "
							+ marlinalertObject1.getTyphoonName());
					typhoonNameText.setText(marlinalertObject1
							.getTyphoonName());

					// The intensity field is a binary string. For example, "101101" is 45, giving
					// 45 / 10.0 + 1 = 5.5; any raw value of 63 or more gives 7.3 or above and is
					// capped at 7.2.
					int inten = Integer.parseInt(
							marlinalertObject1.getTyphoonIntensity(), 2);
					typhoonIntensity = (inten / 10.0) + 1;
					Logger.debug(TAG, "typhoon intensity " + typhoonIntensity);
					if (typhoonIntensity > 7.2) {
						typhoonIntensity = 7.2;

					}
					intensityText.setText("" + typhoonIntensity);

					// Same position refresh as above, here clearing needsLocationInit before
					// shifting; a NullPointerException from the lookup is logged, and the position
					// in the fields is kept.
					try {
						String lastLatitude = prefs.getString(
								"shared_pref_key_vessel_latitude", null);

						String lastLongitude = prefs.getString(
								"shared_pref_key_vessel_longitude", null);

						if (lastLatitude != null && lastLongitude != null) {
							shipLatitude = Double.parseDouble(lastLatitude);
							shipLongitude = Double.parseDouble(lastLongitude);
						} else {

							LocationManager manager = (LocationManager) getActivity()
									.getSystemService(Context.LOCATION_SERVICE);
							Location location = manager
									.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							if (location != null) {
								shipLatitude = location.getLatitude();
								shipLongitude = location.getLongitude();
								needsLocationInit = false;
								if (shipLongitude < 0)
									shipLongitude = shipLongitude + 360;
								else if (shipLongitude > 0) {

								}
								shipLatitude = shipLatitude + 90;
							}
						}
					} catch (NullPointerException e) {
						Logger.debug(TAG, "Waves Zero Case NullPointerException ");
					}
					// Alert coordinates are binary strings in ten-thousandths of a degree,
					// latitude shifted by +90 and longitude in the 0 to 360 range. For example,
					// 1278000 gives 127.8, then 37.8; 2376000 gives 237.6, then -122.4. A string
					// over 31 bits makes parseInt throw, which the outer catch logs.
					Double kval1 = Integer.parseInt(
							marlinalertObject1.getLatitude(), 2) / 10000.0;
					Double kval2 = Integer.parseInt(
							marlinalertObject1.getLongitude(), 2) / 10000.0;
					Double kval3 = kval1 - 90.0;

					if (kval2 > 180)
						kval2 = kval2 - 360;
					// distanceKm() expects the vessel in shifted form and the alert in plain
					// degrees, which is why the alert is unshifted here but the vessel is not.
					double distanceMaerid = distanceKm(
							(float) shipLatitude, (float) shipLongitude,
							kval3.floatValue(), kval2.floatValue());
					Logger.debug(TAG, "typhoon distance shipLatitude "
							+ shipLatitude);
					Logger.debug(TAG, "typhoon distance shipLongitude"
							+ shipLongitude);
					Logger.debug(TAG, "typhoon distance alertlat" + kval3);
					Logger.debug(TAG, "typhoon distance alertlon "
							+ kval2);
					Logger.debug(TAG, "typhoon distance total "
							+ distanceMaerid);

					// 0.53996 nautical miles per km: 1000 km shows as "540 nmi".
					if (distanceUnit == 1)
						distanceText.setText(Math.round(distanceMaerid)
								+ " km");
					else
						distanceText.setText(Math.round(distanceMaerid
								* 0.53996d)
								+ " nmi");
					// The stored speed is treated as knots; 1.852 km/h per knot, so 10 knots shows
					// "18.52 km/h".
					double spd = marlinalertObject1.getWindSpeed();
					if (windSpeedUnit == 1)
						speedText.setText(String.format("%.2f", spd * 1.852d)
								+ " km/h");
					else if (windSpeedUnit == 2)
						speedText.setText(String.format("%.2f", spd) + " knots");
					coordFormat = prefs
							.getInt("settings_location_user_preference", 2);
					// The cast applies to the parsed int before the division, so this is floating
					// division and gives the same values as kval1 and kval2.
					double alertLatitude = ((double) Integer.parseInt(
							marlinalertObject1.getLatitude(), 2) / 10000);
					double alertLongitude = ((double) Integer.parseInt(
							marlinalertObject1.getLongitude(), 2) / 10000);

					double klat = alertLatitude - 90d;

					double klon = alertLongitude;
					if (klon > 180)
						klon = klon - 360;
					else if (klon < -180)
						klon = klon + 360;
					String lat;
					String lng;
					Logger.debug(TAG, "klat " + klat);
					Logger.debug(TAG, "klon " + klon);
					lat = String.valueOf(klat);
					lng = String.valueOf(klon);

					int times100;
					int format = Location.FORMAT_DEGREES;
					// Location format preference:
					// 1) decimal degrees 2) degrees + decimal minutes
					// 3) degrees, minutes + seconds
					switch (coordFormat) {
					case 1:
						format = Location.FORMAT_DEGREES;
						times100 = 4;
						break;

					case 2:

						format = Location.FORMAT_MINUTES;
						times100 = 3;
						break;

					case 3:
						format = Location.FORMAT_SECONDS;
						times100 = 2;
						break;
					default:
						times100 = 4;
						format = Location.FORMAT_DEGREES;
					}

					if (lat != null) {

						// Same truncate-or-pad, hemisphere and minute-zero steps as
						// showCoordinates(), written to the alert latitude view; here trimToSize()
						// comes after the minute padding, which does not change the text.
						StringBuilder sb = new StringBuilder(
								Location.convert(Double.parseDouble(lat), format));

						int index = sb.indexOf(".");
						if (index != -1) {
							int currentLength = (sb.length() - 1) - index;
							if (currentLength > times100)
								sb.delete(sb.length()
										- (currentLength - times100),
										sb.length());
							else if (currentLength < times100) {
								for (int i = 0; i < times100 - currentLength; i++)
									sb.append('0');
							}
						}

						if (sb.charAt(0) == '-') {

							sb.deleteCharAt(0);
							sb.append(" S");
						}

						else

							sb.append(" N");

						if (format != Location.FORMAT_DEGREES) {
							int minutePos = sb.indexOf(":");
							String test = Character.toString(sb
									.charAt(minutePos + 2));
							if (test.equals(".") || test.equals(":")) {

								sb.insert(minutePos + 1, "0");
							}

						}
						sb.trimToSize();

						latitudeText.setText(sb.toString());

						sb.setLength(0);

					}

					if (lng != null) {

						// Longitude counterpart, using W for negative and E otherwise, written to
						// the alert longitude view.
						StringBuilder sb = new StringBuilder(
								Location.convert(Double.parseDouble(lng), format));

						int index = sb.indexOf(".");
						if (index != -1) {
							int currentLength = (sb.length() - 1) - index;
							if (currentLength > times100)
								sb.delete(sb.length()
										- (currentLength - times100),
										sb.length());
							else if (currentLength < times100) {
								for (int i = 0; i < times100 - currentLength; i++)
									sb.append('0');
							}
						}

						if (sb.charAt(0) == '-') {

							sb.deleteCharAt(0);
							sb.append(" W");
						}

						else

							sb.append(" E");

						if (format != Location.FORMAT_DEGREES) {
							int minutePos = sb.indexOf(":");
							String test = Character.toString(sb
									.charAt(minutePos + 2));
							if (test.equals(".") || test.equals(":")) {

								sb.insert(minutePos + 1, "0");
							}

						}

						sb.trimToSize();

						longitudeText.setText(sb.toString());

						sb.setLength(0);

					}

					// decode the binary alert text, 8 bits per character
					StringBuffer sb1 = new StringBuffer();

					// lextr counts the trailing bits that do not fill a whole byte, and the loop
					// stops before them. For example, a 20-bit field gives lextr 4, so the loop
					// reads bits 0-7 and 8-15 as two characters and drops the last 4.
					int lextr = marlinalertObject1.getVariableField()
							.length() % 8;

					for (int k = 0; k < marlinalertObject1
							.getVariableField().length()
							- lextr; k += 8) {
						// Each 8-bit group becomes one char with a code from 0 to 255.
						char ch = (char) Integer.parseInt(
								marlinalertObject1.getVariableField()
										.substring(k, k + 8), 2);
						sb1.append(ch);

					}

					alertInfoText.setText(sb1.toString().toUpperCase());

					// Pads to two digits with at most one zero: 3 becomes "03", and a value
					// already of two or more digits is left as it is.
					String mon = String.valueOf(marlinalertObject1.getMonth());
					if (mon.length() != 2)
						mon = "0" + mon;
					String day = String.valueOf(marlinalertObject1.getDay());
					if (day.length() != 2)
						day = "0" + day;

					titleDayText.setText(Html.fromHtml(mYear + "-" + mon
							+ "-" + day));

					SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm",
							Locale.ENGLISH);
					// Parsed and formatted in GMT, so the hour and minute are shown as received.
					dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
					// The pattern HH:mm accepts single-digit parts, so hour 7 and minute 5 parse
					// as "7:5" and format as "07:05". SimpleDateFormat is lenient by default, so
					// out-of-range parts roll over instead of failing.
					Date date = dateFormat
							.parse(marlinalertObject1.getHour() + ":"
									+ marlinalertObject1.getMinute());

					titleHourText.setText(dateFormat.format(date));

					Logger.debug(TAG, "marlinalertObjects  size "
							+ alerts.size());
					drawTyphoonMap(alerts);

				} catch (Exception e) {
					// Any exception from decoding or formatting the first alert is logged. If the
					// map has no children yet, the markers are still drawn; a non-empty map means
					// drawTyphoonMap() had already run before the failure.
					Logger.errorWithStackTrace(TAG, e.getMessage(), e);
					if (mapLayout.getChildCount() == 0)
						drawTyphoonMap(alerts);
				}
		}
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
		if (loader.getId() == MARLIN_ALERT_LOADER_ID) {

		}
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		// Up in the action bar returns to the parent activity declared for this task.
		case android.R.id.home:
			// This is called when the Home (Up) button is pressed
			// in the Action Bar.
			android.support.v4.app.NavUtils.navigateUpFromSameTask(getSherlockActivity());
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		if (parent.getId() == R.id.typhoonGridView) {

		}
	}

	// Update UI with vessel status
	public void updateVesselStatus(boolean isFix, String gpsDate,
			String gpsTime, String latitude, String longitude, float bearing,
			int speed) {

		if (getActivity() != null) {
			// Posted with runOnUiThread so this may be called from any thread. Nothing happens
			// while getActivity() is null.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {

					if (isFix) {

						if (gpsDate != null)
							gpsDateText.setText(gpsDate);

						// Update time

						if (gpsTime != null)
							gpsTimeText.setText(gpsTime);

						Logger.debug(TAG, "Marlin Weather  lat"
								+ Location.convert(
										Double.parseDouble(latitude),
										Location.FORMAT_DEGREES));
						Logger.debug(TAG, "Marlin Weather  long"
								+ Location.convert(
										Double.parseDouble(longitude),
										Location.FORMAT_DEGREES));
						Logger.debug(TAG, "Marlin Weather  sog"
								+ String.valueOf(bearing));
						Logger.debug(TAG, "Marlin Weather  cog"
								+ String.valueOf(speed));

						locationPref = prefs
								.getInt("settings_location_user_preference", 2);

						// Shifts the raw fix the same way as the other position sources, so the
						// distance and map code always see one form.
						shipLatitude = Double.parseDouble(latitude);
						shipLongitude = Double.parseDouble(longitude);

						if (shipLongitude < 0)
							shipLongitude = shipLongitude + 360;
						else if (shipLongitude > 0) {

						}
						shipLatitude = shipLatitude + 90;
						needsLocationInit = false;

						vesselCourse = speed;
						// apply() writes the course and shifted position in the background;
						// onLoadFinished() reads these keys back to rebuild the position.
						if (prefs != null) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putFloat(
									"shared_pref_key_vessel_course",
									vesselCourse);
							editor.putString(
									"shared_pref_key_vessel_latitude",
									String.valueOf(shipLatitude));

							editor.putString(
									"shared_pref_key_vessel_longitude",
									String.valueOf(shipLongitude));
							editor.apply();
						}
						// showCoordinates() takes the raw strings, not the shifted fields.
						showCoordinates(latitude, longitude);
						String bearingOptionSetting = DisplayUtils
								.formatKnots(context, bearing);

						homeSogText.setText(bearingOptionSetting);
						String knotOptionsSetting = DisplayUtils
								.formatDegrees(speed);

						homeCogText.setText(knotOptionsSetting);
						// Animators are cancelled and cleared together with the views, so each tag
						// gets a fresh animator bound to the new marker view when the map is
						// redrawn.
						mapLayout.removeAllViews();
						for (ObjectAnimator animator : animators.values())
							animator.cancel();
						animators.clear();

						// Saved after the texts are set, so the cached strings restored in onCreateView() and
						// onResume() are the ones just shown, including the new coordinates.
						SharedPreferences.Editor editor0 = prefs.edit();
						editor0.putString("txt_gpsDate",
								gpsDateText.getText().toString());
						editor0.putString("txt_gpsTime",
								gpsTimeText.getText().toString());
						editor0.putString("txt_sog",
								homeSogText.getText().toString());
						editor0.putString("txt_cog",
								homeCogText.getText().toString());
						editor0.putString("txt_lat",
								homeLatText.getText().toString());
						editor0.putString("txt_long",
								homeLongText.getText().toString());
						editor0.commit();
						drawTyphoonMap(alerts);
					}
				}
			});
		}
	}

	// Update UI with default non vessel info
	public void resetDisplay() {

		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {

					homeLatText
							.setText(getString(R.string.not_available_long));
					homeLongText
							.setText(getString(R.string.not_available_long));
					homeSogText
							.setText(getString(R.string.not_available_long));
					homeCogText
							.setText(getString(R.string.not_available_long));
					gpsDateText
							.setText(getString(R.string.not_available_long));
					gpsTimeText
							.setText(getString(R.string.not_available_long));

				}

			});
		}
	}

	// Update UI with location stats
	public void updateLocation(final Location location) {

		// A fix time of zero or less counts as no fix, and the display is reset instead.
		if (location.getTime() > 0) {
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						locationPref = prefs
								.getInt("settings_location_user_preference", 2);
						showCoordinates(location.getLatitude() + "",
								location.getLongitude() + "");

						// Shifted like the other sources: +360 for a negative longitude, +90 for
						// latitude.
						shipLatitude = location.getLatitude();
						shipLongitude = location.getLongitude();

						if (shipLongitude < 0)
							shipLongitude = shipLongitude + 360;
						else if (shipLongitude > 0) {

						}
						shipLatitude = shipLatitude + 90;
						needsLocationInit = false;

						vesselCourse = location.getBearing();
						if (prefs != null) {
							SharedPreferences.Editor editor = prefs.edit();
							// The chained commit() writes the course at once; the coordinates
							// follow in the second commit below.
							editor.putFloat(
									"shared_pref_key_vessel_course",
									vesselCourse).commit();
							editor.putString(
									"shared_pref_key_vessel_latitude",
									String.valueOf(shipLatitude));

							editor.putString(
									"shared_pref_key_vessel_longitude",
									String.valueOf(shipLongitude));
							editor.commit();
						}
						Date date_last = new Date(location.getTime());

						String date = DisplayUtils.formatDateWithOptions(
								context, date_last, true, true);
						String time = DisplayUtils.formatTime(
								date_last, true);
						String sogVal = DisplayUtils.formatSpeed(context,
								location);
						String cogVal = DisplayUtils.formatBearing(location);

						gpsDateText.setText(date);
						gpsTimeText.setText(time);
						homeSogText.setText(sogVal);
						homeCogText.setText(cogVal);

						// The map is cleared and its animators cancelled before the redraw, as in
						// updateVesselStatus().
						mapLayout.removeAllViews();
						for (ObjectAnimator animator : animators.values())
							animator.cancel();
						animators.clear();
						drawTyphoonMap(alerts);
						Logger.debug(TAG, "cog " + location.getBearing());
						SharedPreferences.Editor editor0 = prefs.edit();
						editor0.putString("txt_gpsDate",
								gpsDateText.getText().toString());
						editor0.putString("txt_gpsTime",
								gpsTimeText.getText().toString());
						editor0.putString("txt_sog",
								homeSogText.getText().toString());
						editor0.putString("txt_cog",
								homeCogText.getText().toString());
						editor0.putString("txt_lat",
								homeLatText.getText().toString());
						editor0.putString("txt_long",
								homeLongText.getText().toString());
						editor0.commit();
					}
				});
			}
		} else
			resetDisplay();
	}

	/**
	 * Fills the detail panel from the alert whose index k gives the tag "typhoon" + k; a tag that
	 * matches no index changes nothing. It uses the same decoding and formatting as the
	 * first-alert path in onLoadFinished(), but leaves the title date and time alone. Nothing here
	 * catches parse errors, so they propagate to the caller.
	 */
	public void selectTyphoon(String tag) {

		for (int k = 0; k < alerts.size(); k++) {

			if (("typhoon" + k).equals(tag)) {

				Logger.debug(TAG, "clicked tag is " + tag);

				TyphoonAlert marlinalertObject = alerts.get(k);

				emptyLayout.setVisibility(View.GONE);
				bottomLayout.setVisibility(View.VISIBLE);

				Logger.debug(TAG, "typhoon name "
						+ marlinalertObject.getTyphoonName());
				typhoonNameText.setText(marlinalertObject.getTyphoonName());

				// Same intensity formula as in onLoadFinished(), kept in a local variable so the
				// typhoonIntensity field keeps the first alert's value.
				int inten = Integer.parseInt(
						marlinalertObject.getTyphoonIntensity(), 2);
				double intensity = (inten / 10.0) + 1;
				Logger.debug(TAG, "typhoon intensity " + intensity);
				if (intensity > 7.2) {
					intensity = 7.2;

				}
				intensityText.setText("" + intensity);
				Double kval1 = Integer.parseInt(
						alerts.get(k).getLatitude(), 2) / 10000.0;
				Double kval2 = Integer.parseInt(
						alerts.get(k).getLongitude(), 2) / 10000.0;
				Double kval3 = kval1 - 90.0;

				if (kval2 > 180)
					kval2 = kval2 - 360;
				// The vessel stays in shifted form and the alert is unshifted first, matching what
				// distanceKm() expects.
				double distanceMaerid = distanceKm(
						(float) shipLatitude, (float) shipLongitude,
						kval3.floatValue(), kval2.floatValue());
				Logger.debug(TAG, "typhoon distance shipLatitude "
						+ shipLatitude);
				Logger.debug(TAG, "typhoon distance shipLongitude"
						+ shipLongitude);
				Logger.debug(TAG, "typhoon distance alertlat" + kval3);
				Logger.debug(TAG, "typhoon distance alertlon "
						+ kval2);
				Logger.debug(TAG, "typhoon distance total "
						+ distanceMaerid);

				if (distanceUnit == 1)
					distanceText.setText(Math.round(distanceMaerid)
							+ " km");
				else
					distanceText.setText(Math.round(distanceMaerid
							* 0.53996d)
							+ " nmi");
				double spd = marlinalertObject.getWindSpeed();
				if (windSpeedUnit == 1)
					speedText.setText(String.format("%.2f", spd * 1.852d)
							+ " km/h");
				else if (windSpeedUnit == 2)
					speedText.setText(String.format("%.2f", spd) + " knots");
				coordFormat = prefs
						.getInt("settings_location_user_preference", 2);
				double alertLatitude = ((double) Integer.parseInt(
						marlinalertObject.getLatitude(), 2) / 10000);
				double alertLongitude = ((double) Integer.parseInt(
						marlinalertObject.getLongitude(), 2) / 10000);

				double klat = alertLatitude - 90d;

				double klon = alertLongitude;
				if (klon > 180)
					klon = klon - 360;
				else if (klon < -180)
					klon = klon + 360;
				String lat;
				String lng;
				Logger.debug(TAG, "klat " + klat);
				Logger.debug(TAG, "klon " + klon);
				lat = String.valueOf(klat);
				lng = String.valueOf(klon);

				int times100;
				int format = Location.FORMAT_DEGREES;
				// Location format preference:
				// 1) decimal degrees 2) degrees + decimal minutes
				// 3) degrees, minutes + seconds
				switch (coordFormat) {
				case 1:
					format = Location.FORMAT_DEGREES;
					times100 = 4;
					break;

				case 2:

					format = Location.FORMAT_MINUTES;
					times100 = 3;
					break;

				case 3:
					format = Location.FORMAT_SECONDS;
					times100 = 2;
					break;
				default:
					times100 = 4;
					format = Location.FORMAT_DEGREES;
				}

				if (lat != null) {

					// Same truncate-or-pad, hemisphere and minute-zero formatting as elsewhere,
					// for the selected alert's latitude.
					StringBuilder sb = new StringBuilder(
							Location.convert(Double.parseDouble(lat), format));

					int index = sb.indexOf(".");
					if (index != -1) {
						int currentLength = (sb.length() - 1) - index;
						if (currentLength > times100)
							sb.delete(sb.length()
									- (currentLength - times100),
									sb.length());
						else if (currentLength < times100) {
							for (int i = 0; i < times100 - currentLength; i++)
								sb.append('0');
						}
					}

					if (sb.charAt(0) == '-') {

						sb.deleteCharAt(0);
						sb.append(" S");
					}

					else

						sb.append(" N");

					if (format != Location.FORMAT_DEGREES) {
						int minutePos = sb.indexOf(":");
						String test = Character.toString(sb
								.charAt(minutePos + 2));
						if (test.equals(".") || test.equals(":")) {

							sb.insert(minutePos + 1, "0");
						}

					}
					sb.trimToSize();

					latitudeText.setText(sb.toString());

					sb.setLength(0);

				}

				if (lng != null) {

					// Longitude counterpart, using W for negative and E otherwise.
					StringBuilder sb = new StringBuilder(
							Location.convert(Double.parseDouble(lng), format));

					int index = sb.indexOf(".");
					if (index != -1) {
						int currentLength = (sb.length() - 1) - index;
						if (currentLength > times100)
							sb.delete(sb.length()
									- (currentLength - times100),
									sb.length());
						else if (currentLength < times100) {
							for (int i = 0; i < times100 - currentLength; i++)
								sb.append('0');
						}
					}

					if (sb.charAt(0) == '-') {

						sb.deleteCharAt(0);
						sb.append(" W");
					}

					else

						sb.append(" E");

					if (format != Location.FORMAT_DEGREES) {
						int minutePos = sb.indexOf(":");
						String test = Character.toString(sb
								.charAt(minutePos + 2));
						if (test.equals(".") || test.equals(":")) {

							sb.insert(minutePos + 1, "0");
						}

					}

					sb.trimToSize();

					longitudeText.setText(sb.toString());

					sb.setLength(0);

				}

				// decode the binary alert text, 8 bits per character
				StringBuffer sb1 = new StringBuffer();

				// Drops the trailing bits that do not fill a whole byte and turns each 8-bit group
				// into one character.
				int lextr = marlinalertObject.getVariableField()
						.length() % 8;

				for (int k1 = 0; k1 < marlinalertObject
						.getVariableField().length()
						- lextr; k1 += 8) {
					char c = (char) Integer.parseInt(
							marlinalertObject.getVariableField()
									.substring(k1, k1 + 8), 2);
					sb1.append(c);

				}

				alertInfoText.setText(sb1.toString().toUpperCase());
				Logger.debug(TAG, "marlinalertObjects  size "
						+ alerts.size());

			}
		}
	}

	/**
	 * method to create the map of the typhoons
	 * uses custom map layout
	 */
	private void drawTyphoonMap(List<TyphoonAlert> marlinalertObjects) {
		Logger.debug(TAG, "determineTyphoonGridView ");

		if (getActivity() != null) {

			// Map positions are given in the shifted system: the vessel fields as stored, and each
			// alert's raw decoded values unchanged (latitude +90, longitude 0 to 360).
			float lonF = (float) shipLongitude;
			float latF = (float) shipLatitude;

			currentMarkerView = getActivity().getLayoutInflater().inflate(
					R.layout.typhoon,
					null);
			// the vessel marker, brought to front once all markers are added
			View vesselMarkerView = currentMarkerView;

			TyphoonMapLayout.MapLayoutParams mapParams = new TyphoonMapLayout.MapLayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, lonF, latF);

			// The vessel uses group 1, and alert k uses k + 2 for its marker and both forecast
			// points, so no alert shares the vessel's group.
			mapParams.group = 1;

			currentMarkerView
					.setBackgroundResource(R.drawable.img_direction_arrow);
			// rotationBy() is relative to the view's current rotation; a freshly inflated view
			// starts at 0, so it ends at vesselCourse degrees.
			currentMarkerView.animate().rotationBy(vesselCourse);
			Logger.debug(TAG, "Course heading in degrees: " + vesselCourse);
			mapLayout.addView(currentMarkerView, mapParams);

			// Reset on each redraw, so onClick() falls back to the nearest alert until a marker is
			// tapped again.
			selectedViewTag = "";

			View selectedView = null;
			double selectedIntensity = 0;

			// Nearest-alert search across the loop; the strict comparison below keeps the first
			// alert when two are equally far.
			float shortestDistance = Float.MAX_VALUE;
			String shortestTag = null;
			for (int k = 0; k < marlinalertObjects.size(); k++) {

				// Any exception while handling one alert skips the rest of that alert, and the
				// loop moves on to the next.
				try {

					TyphoonAlert marlinalertObject = marlinalertObjects
							.get(k);

					Double kval1 = Integer.parseInt(
							marlinalertObjects.get(k).getLatitude(), 2) / 10000.0;
					Double kval2 = Integer.parseInt(
							marlinalertObjects.get(k).getLongitude(), 2) / 10000.0;
					Double kval3 = kval1 - 90.0;

					if (kval2 > 180)
						kval2 = kval2 - 360;
					float distanceMaerid = distanceKm(
							(float) shipLatitude, (float) shipLongitude,
							kval3.floatValue(), kval2.floatValue());

					float lat = (float) (Integer.parseInt(
							marlinalertObjects.get(k).getLatitude(), 2) / 10000.0);

					Logger.debug(TAG,
							"determineTyphoonGridView marlin lat "
									+ lat);

					float p0Lat = (float) (Integer.parseInt(
							marlinalertObjects.get(k)
									.getPointOneLatitude(), 2) / 10000.0);
					Logger.debug(TAG,
							"determineTyphoonGridView marlin pointOnelat "
									+ p0Lat);

					float p1Lat = (float) (Integer.parseInt(
							marlinalertObjects.get(k)
									.getPointTwoLatitude(), 2) / 10000.0);
					Logger.debug(TAG,
							"determineTyphoonGridView marlin pointTwolat "
									+ p1Lat);

					float lon = (float) (Integer.parseInt(
							marlinalertObjects.get(k).getLongitude(), 2) / 10000.0);
					Logger.debug(TAG,
							"determineTyphoonGridView marlin lon "
									+ lon);

					float p0Lon = (float) (Integer.parseInt(
							marlinalertObjects.get(k)
									.getPointOneLongitude(), 2) / 10000.0);
					Logger.debug(TAG,
							"determineTyphoonGridView marlin pointOnelon "
									+ p0Lon);
					float p1Lon = (float) (Integer.parseInt(
							marlinalertObjects.get(k)
									.getPointTwoLongitude(), 2) / 10000.0);
					Logger.debug(TAG,
							"determineTyphoonGridView marlin pointTwolon "
									+ p1Lon);

					currentMarkerView = getActivity().getLayoutInflater()
							.inflate(R.layout.typhoon,
									null);

					mapParams = new TyphoonMapLayout.MapLayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT, lon, lat);

					mapParams.group = k + 2;

					Logger.debug(TAG,
							"Wind direction in degrees: "
									+ marlinalertObject.getWindDirection());
					Logger.debug(TAG,
							"Wind speed is: " + marlinalertObject.getWindSpeed());
					// Double arithmetic gives the same value as the int-based formula in
					// selectTyphoon(), so both produce the same cache keys: raw 45 is key 5.5.
					double inten1 = Integer.parseInt(
							marlinalertObject.getTyphoonIntensity(), 2);
					inten1 = (inten1 / 10) + 1;
					if (inten1 > 7.2) {
						inten1 = 7.2;

					}
					// On a miss in the normal cache, both the normal and the active bitmap for
					// this intensity are scaled and stored. Each cache keeps its 10 most recently
					// used entries on its own.
					Bitmap bitmap = iconCacheNormal.get(inten1);

					if (bitmap == null) {
						bitmap = DisplayUtils.getScaledBitmap(
								R.drawable.icn_typhoon_n,
								inten1,
								getResources());
						Bitmap bitmapActive = DisplayUtils.getScaledBitmap(
								R.drawable.icn_typhoon_active,
								inten1,
								getResources());
						iconCacheNormal.put(inten1,
								bitmap);
						iconCacheActive.put(inten1,
								bitmapActive);

					}

					((ImageView) currentMarkerView).setImageBitmap(bitmap);

					// The tag links the marker to alerts index k; the click handler below and
					// selectTyphoon() both depend on this "typhoon" + index form.
					currentMarkerView.setTag("typhoon" + k);
					currentMarkerView
							.setOnClickListener(new View.OnClickListener() {

								// A tap first resets every other typhoon marker to its normal icon
								// and stops its animator. Wind arrows (tag "arrow"), forecast
								// circles and the vessel arrow have no "typhoon" tag and are
								// skipped. It then fills the detail panel, records the tag for
								// delete, and starts the tapped marker spinning with its active
								// icon if it is not spinning already.
								@Override
								public void onClick(View view) {

									// reset all markers first
									for (int i = 0; i < mapLayout
											.getChildCount(); i++) {
										View markerView = mapLayout
												.getChildAt(i);
										Object tag = markerView.getTag();

										if (tag instanceof String
												&& ((String) tag)
														.startsWith("typhoon")
												&& !markerView
														.getTag()
														.toString()
														.equals(view.getTag()
																.toString())) {
											String myTag = markerView.getTag()
													.toString();
											TyphoonAlert marlinalertObject = alerts
													.get(Integer.parseInt(myTag.substring("typhoon"
															.length())));
											double inten = Integer.parseInt(
													marlinalertObject
															.getTyphoonIntensity(),
													2);
											inten = (inten / 10) + 1;
											if (inten > 7.2) {
												inten = 7.2;

											}

											ObjectAnimator endAnimator = animators.get(myTag);
											if (endAnimator != null)
												endAnimator.cancel();

											((ImageView) markerView)
													.setImageBitmap(iconCacheNormal
															.get(inten));
										}
									}

									// once all markers reset, set clicked
									// marker to rotating
									selectTyphoon(view.getTag().toString());

									selectedViewTag = view.getTag().toString();

									// load animator
									rotationAnimator = (ObjectAnimator) animators
											.get(view.getTag().toString());

									if (rotationAnimator == null) {
										// With a single value, the animator runs from the view's
										// current rotation to -360, and repeats from there.
										rotationAnimator = ObjectAnimator
												.ofFloat(view, "rotation",
														-360f);
										animators.put(view.getTag().toString(),
												rotationAnimator);
									}

									// if animation is not running, start running
									// animation
									if (!rotationAnimator.isRunning()) {

										// refresh bitmap
										String myActiveTag = view.getTag()
												.toString();
										TyphoonAlert marlinalertObject = alerts
												.get(Integer.parseInt(myActiveTag
														.substring("typhoon"
																.length())));
										double inten = Integer.parseInt(
												marlinalertObject
														.getTyphoonIntensity(),
												2);
										inten = (inten / 10) + 1;
										if (inten > 7.2) {
											inten = 7.2;

										}
										((ImageView) view)
												.setImageBitmap(iconCacheActive
														.get(inten));

										// configure the rotation animator
										rotationAnimator
												.setDuration(ANIMATION_DURATION_MS);
										rotationAnimator.setRepeatCount(-1);
										rotationAnimator.setInterpolator(null); // linear

										// start the animation
										rotationAnimator.start();
									}
								}
							});

					// The marker, tag and intensity of the nearest alert so far are kept, so that
					// after the loop it can be selected without searching again.
					if (distanceMaerid < shortestDistance) {
						shortestDistance = distanceMaerid;
						shortestTag = (String) currentMarkerView.getTag();
						Logger.debug(TAG, "shortest selectedViewTag " + shortestTag);
						selectedView = currentMarkerView;
						selectedIntensity = inten1;
						Logger.debug(TAG, "selectedViewTag " + shortestTag);
					}

					View windarrowView = null;
					// The arrow is rotated by twice the alert's wind-direction value about its
					// bottom-centre pivot. It is added before the typhoon marker, so the marker
					// draws over it.
					Bitmap windArrowBitmap = BitmapFactory.decodeResource(
							context.getResources(),
							R.drawable.typhoon_windarrow);
					{

						windarrowView = new ImageView(
								context);
						((ImageView) windarrowView)
								.setImageBitmap(windArrowBitmap);

						TyphoonMapLayout.MapLayoutParams windParams = new TyphoonMapLayout.MapLayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT, 0f, 0f);

						windarrowView.setPivotX(windArrowBitmap.getWidth() / 2);
						windarrowView.setPivotY(windArrowBitmap.getHeight());
						windarrowView.setRotation(marlinalertObject
								.getWindDirection() * 2);
						windarrowView.setTag("arrow");
						mapLayout.addView(windarrowView, windParams);
					}

					mapLayout.addView(
							currentMarkerView,
							mapParams);
					// end icon creation

					if (p0Lon != lon && lat != p0Lat) {
						currentMarkerView = getActivity()
								.getLayoutInflater().inflate(R.layout.typhoon,
										null);

						mapParams = new TyphoonMapLayout.MapLayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT, p0Lon, p0Lat);

						mapParams.group = k + 2;
						mapParams.heightOffset = marlinalertObjects.get(k)
								.getPointOneDeltaTime();

						currentMarkerView
								.setBackgroundResource(R.drawable.img_future_typhoon_circle);

						currentMarkerView
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View view) {
										Logger.debug(TAG,
												"point One Clicked");

									}
								});
						mapLayout.addView(
								currentMarkerView,
								mapParams);
					}

					if (p1Lon != lon && p1Lat != lat && p0Lon != lon
							&& p0Lat != lat) {
						currentMarkerView = getActivity()
								.getLayoutInflater().inflate(R.layout.typhoon,
										null);

						mapParams = new TyphoonMapLayout.MapLayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT, p1Lon, p1Lat);

						mapParams.group = k + 2;
						mapParams.heightOffset = marlinalertObjects.get(k)
								.getPointTwoDeltaTime();
						currentMarkerView
								.setBackgroundResource(R.drawable.img_future_typhoon_circle);

						currentMarkerView
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View view) {
										Logger.debug(TAG,
												"point Two Clicked");

									}
								});
						mapLayout.addView(
								currentMarkerView,
								mapParams);
					}

				} catch (Exception e) {
				}
			}

			// bringToFront() moves the vessel view to the end of the child list, so it draws above
			// every alert marker.
			vesselMarkerView.bringToFront();
			mapLayout.requestLayout();
			mapLayout.invalidate();
			// Automatically selects the nearest alert, as a tap would, but without setting
			// selectedViewTag, so delete still uses the nearest-alert scan.
			if (shortestTag != null) {

				selectTyphoon(shortestTag);

				((ImageView) selectedView)
						.setImageBitmap(iconCacheActive
								.get(selectedIntensity));
				// load animator
				rotationAnimator = (ObjectAnimator) animators
						.get(shortestTag);

				if (rotationAnimator == null) {
					rotationAnimator = ObjectAnimator
							.ofFloat(selectedView, "rotation",
									-360f);
					animators.put(shortestTag,
							rotationAnimator);
				}
				// if animation is not running, start running
				// animation
				if (!rotationAnimator.isRunning()) {

					// configure the rotation animator
					rotationAnimator
							.setDuration(ANIMATION_DURATION_MS);
					rotationAnimator.setRepeatCount(-1);
					rotationAnimator.setInterpolator(null); // linear

					// start the animation
					rotationAnimator.start();

				}
			}
		}
	}

	/**
	 * Handles the delete button. It scans every alert for the one nearest the vessel, then picks
	 * the name to delete: the only alert if there is one, else the tapped marker's alert, else the
	 * nearest. It then asks for confirmation before deleting by that name.
	 */
	@Override
	public void onClick(View view) {

		if (view.getId() == R.id.deletealert)

		{

			for (int i = 0; i < alerts.size(); i++) {

				distanceTemp = distanceKm((float) shipLatitude,
						(float) shipLongitude,
						(float) (Integer.parseInt(alerts.get(i)
								.getLatitude(), 2) / 10000.0),
						(float) (Integer.parseInt(alerts.get(i)
								.getLongitude(), 2) / 10000.0));
				Double kval1 = Integer.parseInt(alerts.get(i).getLatitude(),
						2) / 10000.0;
				Double kval2 = Integer
						.parseInt(alerts.get(i).getLongitude(), 2) / 10000.0;
				Double kval3 = kval1 - 90.0;

				if (kval2 > 180)
					kval2 = kval2 - 360;
				// The alert is unshifted and the vessel left shifted, as distanceKm() expects;
				// this result replaces the value computed just above.
				distanceTemp = distanceKm(
						(float) shipLatitude, (float) shipLongitude,
						kval3.floatValue(), kval2.floatValue());
				Logger.debug(TAG, "temp no::  " + i + "Distance is  "
						+ distanceTemp);

				// The first alert seeds the minimum and the index, so each click searches only
				// the current list.
				if (i == 0) {
					smallestDistance = distanceTemp;
					nearestIndex = 0;
				}

				if (distanceTemp < smallestDistance) {
					smallestDistance = distanceTemp;
					nearestIndex = i;

				}

				Logger.debug(TAG, "smallestdistancetemp:: " + nearestIndex
						+ "smallestdistance is  " + smallestDistance);

			}

			// A single alert is chosen without looking at selectedViewTag or nearestIndex.
			if (alerts.size() == 1)
				selectedTyphoonName = alerts.get(0).getTyphoonName();
			else {
				if (!selectedViewTag.isEmpty()) {

					for (int k = 0; k < alerts.size(); k++) {

						if (("typhoon" + k).equals(selectedViewTag)) {

							TyphoonAlert marlinalertObject = alerts.get(k);

							Logger.debug(TAG, "clicked tag is " + k);

							selectedTyphoonName = marlinalertObject
									.getTyphoonName();
							break;
						}
					}
				} else {
					selectedTyphoonName = alerts.get(nearestIndex)
							.getTyphoonName();

					Logger.debug(TAG, "clicked tag is " + nearestIndex);
				}
			}

			// Display typhoon alert deletion confirmation dialog
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					context);

			// set title
			alertDialogBuilder.setTitle("Typhoon");

			// set dialog message
			alertDialogBuilder
					.setMessage(
							"Are you sure you want to delete "
									+ selectedTyphoonName + "?")
					.setCancelable(false)
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								// setCancelable(false) means only these two buttons close the
								// dialog; Cancel deletes nothing.
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							})
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Deletion is by typhoon name, so every stored row with that
									// name is passed to the gateway; the nearest-alert state is
									// then reset for the next click.
									ContentGateway.deleteMarlinWeatherAlert(
											context,
											selectedTyphoonName);

									smallestDistance = 0;

									nearestIndex = 0;

								}
							});

			AlertDialog alertDialog = alertDialogBuilder.create();

			// show alert
			alertDialog.show();

		}
	}

	// ship coordinates are stored offset by +90 latitude and +360 longitude
	private float distanceKm(float lat1, float lon1, float lat2, float lon2) {
		// Converts the shifted vessel position back to degrees: 237.6 becomes -122.4 and 127.8
		// becomes 37.8. A longitude of 180 or less is taken as already in range. The second point
		// must already be in plain degrees.
		if (lon1 > 180f) {
			lon1 = lon1 - 360f;
		}

		lat1 = lat1 - 90f;

		return haversineKm(lat1, lon1, lat2, lon2);

	}

	/**
	 * This method is used to find the distance between
	 * two points. Generally Haversine method is used for
	 * calculating the distance between two points.
	 */
	private float haversineKm(float lat1, float lon1, float lat2, float lon2) {

		// Differences are taken in degrees and then converted; the cosines below need each
		// latitude in radians as well.
		float dLat = (float) Math.toRadians(lat2 - lat1);
		float dLon = (float) Math.toRadians(lon2 - lon1);

		// a is the squared half-chord between the two points on a unit sphere, in the range 0 to
		// 1.
		float a = (float) (Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math
				.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2))
				* Math.sin(dLon / 2)
				* Math.sin(dLon / 2));
		// c is the central angle in radians. For two points 1 degree of latitude apart, c is about
		// 0.017453.
		float c = (float) (2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
		// Mean Earth radius in km, so the 1-degree example gives about 111.2 km; float precision
		// limits the result to about seven significant digits.
		return (6371 * c);
	}

	// Map animation controls
	private HashMap<String, ObjectAnimator> animators = new HashMap<String, ObjectAnimator>();

	/**
	 * True until a GPS fix or a vessel update sets the position; while it is true,
	 * onLoadFinished() tries to restore the position first.
	 */
	private boolean needsLocationInit = true;

	/**
	 * Normal (not selected) marker icons keyed by display intensity; the default LruCache size
	 * counts entries, so it holds 10 bitmaps.
	 */
	private LruCache<Double, Bitmap> iconCacheNormal = new LruCache<Double, Bitmap>(
			10);

	/**
	 * Selected-marker icons under the same intensity keys, filled together with the normal cache
	 * on a miss.
	 */
	private LruCache<Double, Bitmap> iconCacheActive = new LruCache<Double, Bitmap>(
			10);

	int pendingAlertIndex = 0;

	int pendingAlertCount = 0;

	/**
	 * Shifted latitude, 0 to 180 for valid fixes. Before any position is known both fields are
	 * 0.0, which distanceKm() reads as latitude -90, longitude 0.
	 */
	double shipLatitude = 0.0;

	/**
	 * Positive longitudes are stored as they are and negative ones with 360 added, so valid values
	 * lie from 0 to 360.
	 */
	double shipLongitude = 0.0;

}
