/*
 * Shows a forecast grid positioned relative to the vessel, with a rotated ship arrow and typhoon
 * tracks placed over it in pixels computed from the grid's first cell. onCreateView fills the grid
 * with placeholder points built from the cached or last-known position and starts the report
 * loader. When reports load, onLoadFinished replaces the grid contents and starts the alert
 * loader, whose rows are drawn by drawTyphoons. onVesselUpdate and onLocationUpdate store the
 * position shifted into a 0–360 longitude and latitude-plus-90 frame, cache it and the shown
 * strings in SharedPreferences, and redraw the ship. Both drawing methods share waveItems,
 * showingPlaceholder and scaleSteps to turn degrees into pixel offsets.
 */
package com.belvaren.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.obvavik.utils.Logger;
import com.belvaren.AppConstants;
import com.belvaren.cm.database.ContentGateway;
import com.belvaren.data.contact.ForecastPoint;
import com.belvaren.data.contact.TyphoonAlert;
import com.belvaren.demo.R;
import com.belvaren.ui.adapter.MarlinGridAdapter;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.util.DisplayUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MarlinWeatherPressureFragment extends com.actionbarsherlock.app.SherlockFragment
		implements LoaderManager.LoaderCallbacks<Cursor>, OnItemClickListener {

	private View rootView;
	private Context context;
	private static final String logTag = MarlinWeatherPressureFragment.class.getSimpleName();
	/**
	 * Loader IDs that let onCreateLoader and onLoadFinished tell the report cursor from the alert
	 * cursor.
	 */
	private static final int reportsLoaderId = 311;
	private static final int alertsLoaderId = 321;
	private static final DateFormat dateFormat = SimpleDateFormat.getDateInstance(
			DateFormat.SHORT, Locale.getDefault());
	private static final DateFormat timeFormat = SimpleDateFormat.getTimeInstance(
			DateFormat.MEDIUM, Locale.getDefault());
	GridView wavesGrid;
	List<ForecastPoint> waveItems;
	List<TyphoonAlert> alertItems;
	Cursor reportCursor;
	private TextView windSpeedText;
	double speedValue;
	private TextView dateText;
	private TextView hourText;
	private RelativeLayout typhoonContainer;
	/**
	 * Hold the three points of the alert being drawn: index 0 is the current position and indexes
	 * 1 and 2 the forecast points. drawTyphoons loops over these fields directly.
	 */
	ArrayList<Double> typhoonLatitudes;
	ArrayList<Double> typhoonLongitudes;
	private ImageView shipIcon;
	double lastLatitude, lastLongitude;
	int windSpeedUnit;

	/**
	 * Stored in a shifted frame: latitude plus 90, and negative longitudes plus 360. For example
	 * -33.9, -70.5 becomes 56.1, 289.5. A stored 0,0 is treated as no position by
	 * drawShipPosition.
	 */
	double vesselLatitude;
	double vesselLongitude;
	float vesselCourse;
	SharedPreferences prefs;
	double lastSpeed;
	/**
	 * Degrees per grid step, taken from scaleSteps using the first item's resolution parsed as
	 * base 2.
	 */
	double gridScale;

	/**
	 * Mirrors the display_pressure_check preference, which onItemClick toggles between 1 and 2.
	 */
	int displayPressureMode;
	private StyleableTextView longitudeText;
	private StyleableTextView latitudeText;
	private StyleableTextView gpsDateText;
	private StyleableTextView gpsTimeText;
	private StyleableTextView sogText;
	private StyleableTextView cogText;
	/**
	 * Selects the coordinate format in setLatLonText: 1 gives degrees, 2 minutes and 3 seconds. It
	 * is reread from preferences before each formatting so setting changes take effect.
	 */
	int locationMode;

	/**
	 * Indexed by the resolution value parsed as binary. The grid spans 4 × step degrees across the
	 * view. For example, "0111" is 7, which picks 1.0, so the view covers 4 degrees. A value of 12
	 * or more is outside the array; it throws inside the drawing methods' try blocks.
	 */
	double[] scaleSteps = { 0.01, 0.03, 0.05, 0.1, 0.125, 0.25, 0.5, 1.0, 1.5, 2.5, 5.0, 10.0 };


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// context is set here as well as in onAttach. Both give the hosting activity.
		context = getSherlockActivity();
		setHasOptionsMenu(true);
		getLoaderManager();
		// Because the instance is retained, fields such as the vessel position survive activity
		// recreation. onCreateView still runs again and replaces the lists and views.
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
		rootView = inflater.inflate(R.layout.fragment_marlin_pressure, null);

		// The same preferences file holds the course, the shifted position, the cached display
		// strings and the pressure-display toggle.
		prefs = getActivity().getApplicationContext().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
		// Restoring the course lets the ship arrow point the last known way before any new fix
		// arrives.
		vesselCourse = prefs.getFloat("shared_pref_key_vessel_course", 0);

		shipIcon = (ImageView) rootView.findViewById(R.id.ship);
		dateText = (TextView) rootView.findViewById(R.id.txt_title_date_time_day);
		hourText = (TextView) rootView.findViewById(R.id.txt_title_date_time_hour);
		typhoonContainer = (RelativeLayout) rootView.findViewById(R.id.typhoon_container);
		typhoonLatitudes = new ArrayList<Double>();
		typhoonLongitudes = new ArrayList<Double>();

		// A value of 1 appends the km/h unit and 2 appends knots. Any other value leaves only the
		// label and the Beaufort text.
		windSpeedUnit = prefs.getInt("settings_windspeed_user_preference", 1);
		windSpeedText = (TextView) rootView.findViewById(R.id.windspeed);

		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(getString(R.string.wind_speed_label));
		// The blue span is applied before anything else is appended. EXCLUSIVE_EXCLUSIVE keeps
		// later text out of it, so only the label is blue.
		sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.marlin_text_blue)),
				0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		sb.append(" ");
		// len marks where the unit text starts; from there to the end is coloured white below.
		int len = sb.length();
		if (windSpeedUnit == 1) {
			sb.append(getString(R.string.kmh_unit));

		} else if (windSpeedUnit == 2) {
			sb.append(getString(R.string.knots_unit));
		}
		
		sb.append(" ");
		sb.append(getString(R.string.beaufort));
		sb.setSpan(new ForegroundColorSpan(Color.WHITE), len, sb.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		windSpeedText.setText(sb);

		wavesGrid = (GridView) rootView.findViewById(R.id.wavesGridView);
		wavesGrid.setOnItemClickListener(this);
		waveItems = new ArrayList<ForecastPoint>();
		alertItems = new ArrayList<TyphoonAlert>();

		locationMode = prefs.getInt("settings_location_user_preference", 2);
		gpsDateText = (StyleableTextView) rootView.findViewById(R.id.txt_home_gpsDate);
		gpsTimeText = (StyleableTextView) rootView.findViewById(R.id.txt_home_gpsTime);
		latitudeText = (StyleableTextView) rootView.findViewById(R.id.txt_home_lat);
		longitudeText = (StyleableTextView) rootView.findViewById(R.id.txt_home_long);
		sogText = (StyleableTextView) rootView.findViewById(R.id.txt_home_sog);
		cogText = (StyleableTextView) rootView.findViewById(R.id.txt_home_cog);
		// Restores the strings cached by the position callbacks. Missing keys show the
		// not-available text.
		gpsDateText.setText(prefs.getString("txt_gpsDate",getString(R.string.not_available_long)));
		gpsTimeText.setText(prefs.getString("txt_gpsTime",getString(R.string.not_available_long)));
		sogText.setText(prefs.getString("txt_sog",getString(R.string.not_available_long)));
		cogText.setText(prefs.getString("txt_cog",getString(R.string.not_available_long)));
		longitudeText.setText(prefs.getString("txt_long",getString(R.string.not_available_long)));
		latitudeText.setText(prefs.getString("txt_lat",getString(R.string.not_available_long)));

		// Starts in placeholder mode, so the drawing methods read the grid coordinates as decimal
		// until a report loads.
		showingPlaceholder = true;
		dateText.setText(R.string.no_weather_report);
		hourText.setVisibility(View.GONE);

			try {
				// The cached position is already in the shifted frame, so it is used as is. Only
				// the GPS fallback applies the +360 and +90 shift.
				String strLatitude = prefs.getString("shared_pref_key_vessel_latitude", null);
				String strLongitude = prefs.getString("shared_pref_key_vessel_longitude", null);
				if(strLatitude != null && strLongitude != null)
				{
					vesselLatitude = Double.parseDouble(strLatitude);
					vesselLongitude = Double.parseDouble(strLongitude);
				}else{

					Location location;
					LocationManager locationManager = ((LocationManager) getActivity().getSystemService(
							Context.LOCATION_SERVICE));
					// With no last GPS fix this returns null. The resulting NullPointerException
					// is caught, which leaves the position fields unchanged (0,0 on first
					// creation). drawShipPosition then draws nothing.
					location = locationManager
							.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					vesselLatitude = location.getLatitude();
					vesselLongitude = location.getLongitude();
					if(vesselLongitude < 0)
					{
						vesselLongitude = vesselLongitude+360.0;
					}
					vesselLatitude = vesselLatitude+90;
				}

			} catch (NullPointerException e) {

				Logger.debug(logTag,"Pressure Zero Case NullPointerException ");

			} catch (IllegalStateException ex) {
				Logger.debug(logTag, Log.getStackTraceString(ex));
			}


		// Must run before the adapter is set, because the adapter is given waveItems as filled
		// here.
		populateWaveGrid();
		wavesGrid.setAdapter(new MarlinGridAdapter(context, waveItems, true));
		// The 300 ms delay gives the grid time to be measured. Before layout, getMeasuredWidth and
		// getMeasuredHeight are 0, and every offset would collapse to the origin.
		wavesGrid.postDelayed(new Runnable() {
            @Override
            public void run() {
                drawShipPosition();
            }
        }, 300L);


		// Destroying the loader before init forces a new loader, so onLoadFinished runs again for
		// this newly inflated view.
		getSherlockActivity().getSupportLoaderManager().destroyLoader(reportsLoaderId);
		getSherlockActivity().getSupportLoaderManager().initLoader(reportsLoaderId, null, this);

		return rootView;
	}

	/**
	 * True while waveItems hold populateWaveGrid's decimal-string points. False once report rows,
	 * whose coordinates are parsed as base 2, have been loaded.
	 */
	boolean showingPlaceholder = true;

	/**
	 * Appends 16 identical points, each at the rounded shifted position minus 2 in latitude and
	 * minus 1 in longitude, scaled by 10000 as decimal strings. For example, 56.1, 151.2 gives
	 * "540000" and "1500000". It does not clear the list, so callers pass an empty one. The first
	 * point becomes the drawing origin.
	 */
	private void populateWaveGrid() {
		int lat =(int)Math.round(vesselLatitude)-2;
		int lon =(int)Math.round(vesselLongitude)-1;

		for (int index = 0; index < 16; ++index) {
			ForecastPoint point = new ForecastPoint();
			point.setLatitude(lat*10000+"");
			point.setLongitude(lon*10000+"");
			// "0111" parses in base 2 to 7, selecting scaleSteps[7] = 1.0.
			point.setResolution("0111");
			waveItems.add(point);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle arg1) {
		// Both loaders query the whole table, with no projection, selection or sort. Any other ID
		// returns null.
		if (loaderId == reportsLoaderId) {
			return new CursorLoader(getActivity(),
					ContentGateway.marlinWeatherReportTableUri, null, null,
					null, null);
		} else if (loaderId == alertsLoaderId) {
			return new CursorLoader(getActivity(),
					ContentGateway.marlinWeatherAlertTableUri, null, null, null,
					null);
		}
		return null;
	}

	/**
	 * Formats the given latitude and longitude according to the location
	 * format preference and shows them.
	 */
	private void setLatLonText(String latitude, String longitude) {

		StringBuilder outputBuilder;
		int precision, precisionDifference;
		int format = 0;

		// Mode 1 uses Location.FORMAT_DEGREES with 4 decimals, mode 2 FORMAT_MINUTES with 3, and
		// mode 3 FORMAT_SECONDS with 2. Any other value falls back to degrees with 4 decimals.
		switch (locationMode)
		{
			case 1:
				precision = 4;
				format = 0;

				break;

			case 2:
				precision = 3;
				format = 1;

				break;

			case 3:
				precision = 2;
				format = 2;

				break;

			default:
				precision = 4;
				break;
		}

		// Inputs are decimal-degree strings; null shows the not-available text instead.
		if (latitude != null) {

			outputBuilder = new StringBuilder(Location.convert(
					Double.parseDouble(latitude), format));

			// Cuts or pads the digits after the point to exactly precision. Extra digits are
			// truncated, not rounded. For example, "12:20.74068" in minutes mode has 5 digits, so
			// the last 2 are deleted, giving "12:20.740".
			int pointIndex = outputBuilder.indexOf(".");

			if (pointIndex != -1) {

				precisionDifference = outputBuilder.length() - 1 - pointIndex;

				if (precisionDifference > precision) {

					outputBuilder.delete(outputBuilder.length()
							- (precisionDifference - precision),
							outputBuilder.length());

				} else if (precisionDifference < precision) {

					for (int counter = 0; counter < precision
							- precisionDifference; counter++) {

						outputBuilder.append('0');
					}
				}
			}

			// The sign becomes a hemisphere suffix: "-12:20.740" becomes "12:20.740 S".
			if (outputBuilder.charAt(0) == '-') {

				outputBuilder.deleteCharAt(0);
				outputBuilder.append(" S");

			} else {

				outputBuilder.append(" N");
			}

			// In minutes or seconds format, a single-digit field after the first colon is
			// zero-padded. In "12:5.123 N", colonIndex is 3 and the character at 4 is '.', so "0"
			// is inserted, giving "12:05.123 N". Only that first field is checked.
			if (format != 0) {

				int colonIndex = outputBuilder.indexOf(":") + 1;
				String conversionOutput = Character.toString(outputBuilder
						.charAt(colonIndex+1));
				if (conversionOutput.equals(".")
						|| conversionOutput.equals(":")) {

					outputBuilder.insert(colonIndex, "0");
				}
			}

			outputBuilder.trimToSize();
			String latitudeAsString = outputBuilder.toString();
			latitudeText.setText(latitudeAsString);
			outputBuilder.setLength(0);

		} else {

			latitudeText.setText(getString(R.string.not_available_long));
		}

		// Same truncation, padding and colon handling as latitude, with W or E as the suffix.
		if (longitude != null) {

			outputBuilder = new StringBuilder(Location.convert(
					Double.parseDouble(longitude), format));

			int pointIndex = outputBuilder.indexOf(".");

			if (pointIndex != -1) {

				precisionDifference = outputBuilder.length() - 1 - pointIndex;

				if (precisionDifference > precision) {

					outputBuilder.delete(outputBuilder.length()
							- (precisionDifference - precision),
							outputBuilder.length());

				} else if (precisionDifference < precision) {

					for (int counter = 0; counter < precision
							- precisionDifference; counter++) {

						outputBuilder.append('0');
					}
				}
			}

			if (outputBuilder.charAt(0) == '-') {

				outputBuilder.deleteCharAt(0);
				outputBuilder.append(" W");

			} else {

				outputBuilder.append(" E");
			}

			if (format != 0) {

				int colonIndex = outputBuilder.indexOf(":") + 1;
				String conversionOutput = Character.toString(outputBuilder
						.charAt(colonIndex+1));
				if (conversionOutput.equals(".")
						|| conversionOutput.equals(":")) {

					outputBuilder.insert(colonIndex, "0");
				}
			}

			outputBuilder.trimToSize();
			String longitudeAsString = outputBuilder.toString();
			longitudeText.setText(longitudeAsString);
			outputBuilder.setLength(0);

		} else {

			longitudeText.setText(getString(R.string.not_available_long));
		}

	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		// Rebuilds the grid from all report rows. The last row is also the one whose day and hour
		// fill the header.
		if (arg0.getId() == reportsLoaderId) {
			Logger.debug(logTag, "REPORTS_LOADER_ID count is " + cursor.getCount());
			ForecastPoint point = new ForecastPoint();
			waveItems.clear();
			while (cursor.moveToNext()) {
				point = ForecastPoint.fromCursor(cursor);
				waveItems.add(point);
			}

			// Year and month come from the device clock now; only the day comes from the report.
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			month += 1;

			// With no rows, the grid falls back to placeholder points around the last GPS fix.
			// This path does not read the cached preference position.
			if (waveItems.size() == 0) {
				showingPlaceholder = true;
				dateText.setText(R.string.no_weather_report);
				hourText.setVisibility(View.GONE);


					try {
						Location location;
						LocationManager locationManager = ((LocationManager) getActivity().getSystemService(
								Context.LOCATION_SERVICE));
						location = locationManager
								.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						vesselLatitude = location.getLatitude();
						vesselLongitude = location.getLongitude();
						if(vesselLongitude < 0)
						{
							vesselLongitude = vesselLongitude+360.0;
						}
						vesselLatitude = vesselLatitude+90;
					} catch (NullPointerException e) {

						Logger.debug(logTag,"Pressure Zero Case NullPointerException ");

					}

				// waveItems was cleared above, so this yields exactly the 16 placeholder points.
				populateWaveGrid();
				wavesGrid.setAdapter(new MarlinGridAdapter(context, waveItems, true));
				drawShipPosition();
			} else {

				// Zero-pads to two digits, so month 3 becomes "03" and day 7 becomes "07".
				String strMonth = String.valueOf(month);
				if(strMonth.length()!=2){
					strMonth="0"+strMonth;
				}

				String strDay = String.valueOf(point.getDay());
				if(strDay.length()!=2){
					strDay="0"+strDay;
				}

				dateText.setText(Html.fromHtml(year+"-"+strMonth+"-"+strDay));


				// Parses the report hour as GMT and formats it back with a padded hour, for
				// example "5:00" becomes "05:00".
				SimpleDateFormat inputTime = new SimpleDateFormat("HH:'00'", Locale.ENGLISH);
				inputTime.setTimeZone(TimeZone.getTimeZone("GMT"));

				Date pasTime = null;

					try {
						pasTime = inputTime.parse(point.getHour()+":00");
					} catch (ParseException e) {
						e.printStackTrace();
					}
				inputTime.setTimeZone(TimeZone.getTimeZone("GMT"));
				hourText.setText(inputTime.format(pasTime));

				hourText.setVisibility(View.VISIBLE);

				Logger.debug(logTag, "Resolution " + point.getResolution());

				// From here the drawing methods read the first item's coordinates as base-2
				// strings.
				showingPlaceholder = false;
				wavesGrid.setAdapter(new MarlinGridAdapter(context, waveItems, false));
				drawShipPosition();
			}
			// The alert loader is started only after reports are processed, so typhoons are placed
			// against the report origin and resolution. A NullPointerException here, such as when
			// the fragment is detached, is swallowed.
			try{
			getSherlockActivity().getSupportLoaderManager().destroyLoader(alertsLoaderId);
			getSherlockActivity().getSupportLoaderManager().initLoader(alertsLoaderId, null, this);
			}catch (NullPointerException e) {

			}
		}

		if (arg0.getId() == alertsLoaderId) {

			// Any exception while reading or drawing alerts is swallowed silently, and the
			// remaining alerts are not drawn.
			try{

			Logger.debug(logTag, "ALERT_LOADER_ID count is " + cursor.getCount());
			TyphoonAlert alertItem = new TyphoonAlert();
			alertItems.clear();
			// Clears earlier typhoon overlays once per load. All alerts in this cursor then
			// accumulate in the container.
			typhoonContainer.removeAllViews();
			while (cursor.moveToNext()) {
				alertItem = TyphoonAlert.fromCursor(cursor);
				alertItems.add(alertItem);
			}

				for (int i = 0; i < alertItems.size(); i++) {
					// Reset for each alert, so drawTyphoons receives exactly three points.
					typhoonLatitudes.clear();
					typhoonLongitudes.clear();

					// Coordinates are binary strings scaled by 10000. For example,
					// "10011100010000" is 10000, giving 1.0.
					double lat = Integer.parseInt(alertItems.get(i).getLatitude(), 2) / 10000.0;
					double lon = Integer.parseInt(alertItems.get(i).getLongitude(), 2) / 10000.0;

					double latPoint1 = Integer.parseInt(alertItems.get(i).getPointOneLatitude(), 2) / 10000.0;
					double lonPoint1 = Integer.parseInt(alertItems.get(i).getPointOneLongitude(), 2) / 10000.0;

					double latPoint2 = Integer.parseInt(alertItems.get(i).getPointTwoLatitude(), 2) / 10000.0;
					double lonPoint2 = Integer.parseInt(alertItems.get(i).getPointTwoLongitude(), 2) / 10000.0;

					// Scale is 1 plus the binary value over 10, capped at 7.2. For example, "101"
					// gives 1.5, and "1111111" (127) would give 13.7, so it is capped. It sizes
					// the current-position icon through DisplayUtils.getScaledBitmap.
					double intensity = 1 + Integer.parseInt(alertItems.get(i).getTyphoonIntensity(), 2) / 10.0;
					Logger.debug(logTag, "drawAlertsShip typhoon intensity "+intensity);
					if(intensity>7.2){
						intensity = 7.2;
					}

					typhoonLatitudes.add(lat);
					typhoonLatitudes.add(latPoint1);
					typhoonLatitudes.add(latPoint2);
					typhoonLongitudes.add(lon);
					typhoonLongitudes.add(lonPoint1);
					typhoonLongitudes.add(lonPoint2);

					// Hours shown as "+Nh" labels. Index 0 is never shown, since only points after
					// the first get a label.
					int[] deltaHoursArray = {0, alertItems.get(i).getPointOneDeltaTime(), alertItems.get(i).getPointTwoDeltaTime()};

					// The wind direction is doubled into the arrow's rotation in degrees. For
					// example, 45 rotates the arrow by 90.
					float actualAngle = alertItems.get(i).getWindDirection() * 2;

					drawTyphoons(typhoonLatitudes, typhoonLongitudes, intensity, deltaHoursArray, actualAngle);

				}

			}catch (Exception e)
			{

			}

		}

	}

	/**
	 * Draws one line between two points given in its own coordinates. drawTyphoons sizes it to the
	 * box around two icons. The one-argument constructor sets a 4 px fill stroke; the
	 * five-argument one sets only the colour, keeping Paint's default hairline width.
	 */
	public class DrawView extends View {
		Paint paint = new Paint();
		int startX, startY, endX, endY;

		public DrawView(Context context) {
			super(context);
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(4);
		}

		public DrawView(Context context, int startx, int starty, int endx,
										int endy) {
			super(context);
			startX = startx;
			startY = starty;
			endX = endx;
			endY = endy;
			paint.setColor(Color.WHITE);
		}

		@Override
		public void onDraw(Canvas canvas) {
			canvas.drawLine(startX, startY, endX, endY, paint);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		if (arg0.getId() == reportsLoaderId) {

		}

	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean result = true;

		// Home navigates up to the activity's declared parent. Other items go to the superclass.
		switch (item.getItemId()) {
			case android.R.id.home:

				android.support.v4.app.NavUtils.navigateUpFromSameTask(getSherlockActivity());
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
									 long id) {

		// A tap on any cell toggles display_pressure_check: a missing pref or 1 becomes 2, and
		// anything else becomes 1. The report loader is then restarted so onLoadFinished rebuilds
		// the grid.
		if (parent.getId() == R.id.wavesGridView && parent.getId() == R.id.wavesGridView) {

			displayPressureMode = prefs.getInt("display_pressure_check", 1);
			
			if (displayPressureMode == 1) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("display_pressure_check", 2);
				editor.commit();
				getSherlockActivity().getSupportLoaderManager().restartLoader(reportsLoaderId, null, this);
			} else {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("display_pressure_check", 1);
				editor.commit();
				getSherlockActivity().getSupportLoaderManager().restartLoader(reportsLoaderId, null, this);
			}
		}

	}

	/**
	 * May be called from any thread. Work is posted to the UI thread and skipped while detached.
	 * Calls with hasPosition false change nothing. When hasPosition is true, latitude and
	 * longitude must parse as doubles.
	 */
	public void onVesselUpdate(final boolean hasPosition, final String gpsDate, final String gpsTime,
							   final String latitude, final String longitude, final float speed, final int course) {

		if(getActivity() != null){

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (hasPosition) {

					if (gpsDate != null) {
						gpsDateText.setText(gpsDate);
						}

					if (gpsTime != null) {
						gpsTimeText.setText(gpsTime);
					}

					vesselLatitude = Double.parseDouble(latitude);
					vesselLongitude = Double.parseDouble(longitude);

					if (vesselLongitude < 0) {
						vesselLongitude = vesselLongitude + 360.0;
					}
					// Shifts into the same frame used by the grid origin and drawShipPosition.
					vesselLatitude = vesselLatitude + 90;
					
					vesselCourse = course;

					if(prefs !=null){
						SharedPreferences.Editor editor = prefs.edit();
						// The chained commit saves the course at once; the position keys are saved
						// by the second commit.
						editor.putFloat("shared_pref_key_vessel_course", vesselCourse).commit();
						editor.putString("shared_pref_key_vessel_latitude", String.valueOf(vesselLatitude));
						editor.putString("shared_pref_key_vessel_longitude", String.valueOf(vesselLongitude));
						editor.commit();

					}

					// After the shift, 0,0 here means a raw latitude of -90 at longitude 0 or 360,
					// which drawShipPosition also skips.
					if (vesselLatitude != 0 || vesselLongitude != 0) {
						drawShipPosition();
					}

						Logger.debug(logTag,"Home Activity lat"+Location.convert(Double.parseDouble(latitude), Location.FORMAT_DEGREES));
						Logger.debug(logTag,"Home Activity long"+Location.convert(Double.parseDouble(longitude), Location.FORMAT_DEGREES));
						Logger.debug(logTag,"Home Activity sog"+String.valueOf(speed));
						Logger.debug(logTag,"Home Activity cog"+String.valueOf(course));


					// Reread so a changed coordinate format applies to this fix.
					locationMode = prefs.getInt("settings_location_user_preference", 2);
					setLatLonText(latitude, longitude);
					String formattedsog = DisplayUtils.formatKnots(context, speed);
					sogText.setText(formattedsog);
					String formattedcog = DisplayUtils.formatDegrees(course);
					cogText.setText(formattedcog);
					// The shown strings are cached so onCreateView and onResume() can restore them.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("txt_gpsDate", gpsDateText.getText().toString());
					editor.putString("txt_gpsTime", gpsTimeText.getText().toString());
					editor.putString("txt_sog", sogText.getText().toString());
					editor.putString("txt_cog", cogText.getText().toString());
					editor.putString("txt_lat", latitudeText.getText().toString());
					editor.putString("txt_long", longitudeText.getText().toString());
					editor.apply();
				}
			}
		});

	}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Shows the strings cached by the position callbacks, so returning to the screen shows the
		// last fix even before a new one arrives.
		gpsDateText.setText(prefs.getString("txt_gpsDate",getString(R.string.not_available_long)));
		gpsTimeText.setText(prefs.getString("txt_gpsTime",getString(R.string.not_available_long)));
		sogText.setText(prefs.getString("txt_sog",getString(R.string.not_available_long)));
		cogText.setText(prefs.getString("txt_cog",getString(R.string.not_available_long)));
		latitudeText.setText(prefs.getString("txt_lat",getString(R.string.not_available_long)));
		longitudeText.setText(prefs.getString("txt_long",getString(R.string.not_available_long)));
	}

	/**
	 * Clears only the views. The cached strings stay, so onResume shows the old values again.
	 */
	private void clearPositionText() {
		if(getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					latitudeText.setText(getString(R.string.not_available_long));
					longitudeText.setText(getString(R.string.not_available_long));
					sogText.setText(getString(R.string.not_available_long));
					cogText.setText(getString(R.string.not_available_long));
					gpsDateText.setText(getString(R.string.not_available_long));
					gpsTimeText.setText(getString(R.string.not_available_long));
				}
			});
		}
	}
	
	public void onLocationUpdate(final Location location) {

		// A fix with time 0 or less is treated as no fix and blanks the position texts.
		if (location.getTime() > 0) {

			if(getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {

					public void run() {

						// getting format mode
						locationMode = prefs.getInt("settings_location_user_preference", 2);

						// Formats the raw coordinates before the fields are shifted below.
						setLatLonText(location.getLatitude() + "","" + location.getLongitude());

						vesselLatitude = location.getLatitude();
						vesselLongitude = location.getLongitude();


						if(vesselLongitude < 0)
						{
							vesselLongitude = vesselLongitude+360.0;
						}

						vesselLatitude = vesselLatitude+90;

						// The bearing is stored as the course and persisted, so onCreateView can
						// restore the arrow direction.
						vesselCourse = location.getBearing();

						if(prefs !=null){
							SharedPreferences.Editor editor = prefs.edit();
							editor.putFloat("shared_pref_key_vessel_course", vesselCourse);
							editor.putString("shared_pref_key_vessel_latitude", String.valueOf(vesselLatitude));
							editor.putString("shared_pref_key_vessel_longitude", String.valueOf(vesselLongitude));
							// apply writes asynchronously, unlike the commit calls in
							// onVesselUpdate.
							editor.apply();
						}

						if (vesselLatitude != 0 || vesselLongitude != 0) {
							drawShipPosition();
						}

						Date positionTime;
						positionTime = new Date(location.getTime());
						String gpsDate = DisplayUtils.formatDateWithOptions(getActivity(),positionTime, true, true);
						String gpsTime = DisplayUtils.formatTime(positionTime, true);

						gpsDateText.setText(gpsDate);
						gpsTimeText.setText(gpsTime);

						String formattedsog = DisplayUtils.formatSpeed(context, location);
						String formattedcog = DisplayUtils.formatBearing(location);
						sogText.setText(formattedsog);
						cogText.setText(formattedcog);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("txt_gpsDate", gpsDateText.getText().toString());
						editor.putString("txt_gpsTime", gpsTimeText.getText().toString());
						editor.putString("txt_sog", sogText.getText().toString());
						editor.putString("txt_cog", cogText.getText().toString());
						editor.putString("txt_lat", latitudeText.getText().toString());
						editor.putString("txt_long", longitudeText.getText().toString());
						editor.apply();
					}
				});
			}
		} else {

			clearPositionText();
		}

	}

	/**
	 * Places each point's icon in typhoonContainer as pixel margins from the grid origin. A line
	 * and a "+Nh" label join each point to the previous one. Nothing is drawn unless both lists
	 * are non-empty and equal in size and waveItems has a first item.
	 */
	private void drawTyphoons(List<Double> lats, List<Double> lons,
							  double intensity, int[] deltaHoursArray, float actualAngle) {
		// Draw Typhoons
		if (!(lats == null || lats.isEmpty() || lons == null || lons.isEmpty()
				|| waveItems == null || waveItems.isEmpty() || waveItems.get(0) == null)) {

			if (lons.size() != lats.size()) {
				return;
			}

			try {
				float width = wavesGrid.getMeasuredWidth();
				float height = wavesGrid.getMeasuredHeight();
				double originLat, originLon;
				try {
					// Report values arrive as base-2 strings, but the placeholder points from
					// populateWaveGrid are decimal. Placeholder points are read in base 10; report
					// points try base 2 first and fall back to base 10.
					originLat = Integer.parseInt(waveItems.get(0).getLatitude(), showingPlaceholder ? 10 : 2) / 10000.0;
					originLon = Integer.parseInt(waveItems.get(0).getLongitude(), showingPlaceholder ? 10 : 2) / 10000.0;
				} catch (NumberFormatException e) {
					originLat = Integer.parseInt(waveItems.get(0).getLatitude(), 10) / 10000.0;
					originLon = Integer.parseInt(waveItems.get(0).getLongitude(), 10) / 10000.0;
				}
				// The resolution is a binary string indexing scaleSteps. Out-of-range values throw
				// and are logged by the outer catch.
				int temp = Integer.valueOf(waveItems.get(0).getResolution(), 2);
				gridScale = scaleSteps[temp];

				double gridHeight = 4 * gridScale;
				double gridWidth = 4 * gridScale;

				List<View> typhoonViews = new ArrayList<View>();
				int lastWidth = 0, lastHeight = 0, lastX = 0, lastY = 0;

				for (int i = 0; i < typhoonLatitudes.size(); i++) {

					double lat = typhoonLatitudes.get(i), lon = typhoonLongitudes
							.get(i);
					// Only the first point uses the scaled typhoon icon and gets a wind arrow.
					// Later points use the forecast circle.
					boolean estimated = (i == 0) ? false : true;

					Bitmap estimatedBitmap, actualBitmap;
					Bitmap typhoonImageView;

					if (estimated) {
						estimatedBitmap = BitmapFactory.decodeResource(
								context.getResources(),
								R.drawable.img_future_typhoon_circle);
						typhoonImageView = estimatedBitmap;
					} else {
						actualBitmap = DisplayUtils.getScaledBitmap(R.drawable.icn_typhoon_n, intensity, getResources());
						typhoonImageView = actualBitmap;
					}

					// drawing typhoon image to XY coordinate
					LayoutParams typhoonParams = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					// For example, with origin 150, point 151, a 4-degree span and a 400 px grid,
					// the icon centre sits 100 px right.
					int posX = (int) ((lon - originLon) / gridWidth * width - typhoonImageView.getWidth() / 2);
					// Handles the 0/360 seam. For origin 359 and point 1, the difference of 358
					// exceeds 180. leftX and rightX are then both 1, so the distance counted is 2
					// degrees.
					if (Math.abs(lon - originLon) > 180) {
						double leftX = (originLon > 180) ? (360.0 - originLon) : originLon;
						double rightX = (lon > 180) ? (360.0 - lon) : lon;
						posX = (int) ((leftX + rightX) / gridWidth * width - typhoonImageView.getWidth() / 2);
					}
					// Y grows downward as latitude falls. A point 1 degree below the origin in a
					// 4-degree span lands a quarter of the height down.
					int posY = (int) ((originLat - lat) / gridHeight * height - typhoonImageView.getHeight() / 2);
					typhoonParams.setMargins(Math.abs(posX), posY, 0, 0);


					if (!estimated) {

						Bitmap windArrow = BitmapFactory
								.decodeResource(context.getResources(),R.drawable.typhoon_windarrow);
						ImageView pivot = new ImageView(context);
						pivot.setImageBitmap(windArrow);
						LayoutParams pivotParams = new RelativeLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						// The pivot is at the arrow's bottom centre. The margins place that point
						// on the icon centre, so the rotation turns the arrow around the typhoon.
						pivot.setPivotX(windArrow.getWidth() / 2);
						pivot.setPivotY(windArrow.getHeight());
						pivotParams.setMargins(posX + typhoonImageView.getWidth() / 2	- windArrow.getWidth() / 2,
								posY + typhoonImageView.getHeight() / 2	- windArrow.getHeight(), 0, 0);
						pivot.setRotation(actualAngle);
						typhoonContainer.addView(pivot, pivotParams);

					}

					// Builds a box covering this icon and the previous one. The line runs from
					// this icon's centre to the previous centre, in coordinates relative to the
					// box's top-left corner.
					if (i != 0) {
						int left, top, width_, height_, otherLeft, otherTop;
						width_ = (lastX + lastWidth - posX);
						height_ = (lastY + lastHeight - posY);
						left = (posX > lastX) ? ((lastX)) : posX;
						top = (posY > lastY) ? ((lastY)) : posY;
						width_ = (posX > lastX) ? (typhoonImageView.getWidth() + posX - lastX) : width_;
						height_ = (posY > lastY) ? (typhoonImageView.getHeight() + posY - lastY) : height_;
						otherLeft = left;
						otherTop = top;
						left = (posX > lastX) ? (lastX) : left;
						top = (posY > lastY) ? (lastY) : top;

						int posXStart, posYStart, posXEnd, posYEnd;
						posXStart = posX + (typhoonImageView.getWidth()) / 2 - (left);
						posYStart = posY + (typhoonImageView.getHeight()) / 2 - (top);
						posXEnd = lastX + (lastWidth) / 2 - (left);
						posYEnd = lastY + (lastHeight) / 2 - (top);

						View connectionLineView = new DrawView(context, posXStart,
								posYStart, posXEnd, posYEnd);
						LayoutParams lineParams = new RelativeLayout.LayoutParams(
								width_, height_);
						lineParams.setMargins(otherLeft, otherTop, 0, 0);
						typhoonContainer.addView(connectionLineView, lineParams);
						// add event timestamp
						TextView estimationTimeView = new TextView(context);
						// The label sits 6 dp to the right of the icon, raised by a quarter of its
						// height.
						estimationTimeView.setText("+" + deltaHoursArray[i] + "h");
						estimationTimeView.setTextColor(getResources().getColor(R.color.waves_tab_text));
						estimationTimeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSize_verySmall));
						estimationTimeView.setTypeface(Typeface.createFromAsset(getResources().getAssets(), "fonts/Roboto-Bold.ttf"));
						LayoutParams textParam = new RelativeLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						textParam.setMargins((int) (posX + typhoonImageView.getWidth() + 6 * getResources().getDisplayMetrics().density),
								posY - typhoonImageView.getHeight() / 4, 0, 0);
						typhoonContainer.addView(estimationTimeView, textParam);
					}

					// Keeps this icon's size and position so the next point can draw its
					// connecting segment.
					lastWidth = typhoonImageView.getWidth();
					lastHeight = typhoonImageView.getHeight();
					ImageView typhoonView = new ImageView(context);
					typhoonView.setImageBitmap(typhoonImageView);
					typhoonContainer.addView(typhoonView, typhoonParams);
					typhoonViews.add(typhoonView);

					lastX = posX;
					lastY = posY;
				}

				// Icons are raised above lines and arrows. Tapping one selects the action bar tab
				// at index 2.
				for (View view : typhoonViews) {

					view.bringToFront();
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {

							getActivity().getActionBar().selectTab(getActivity().getActionBar().getTabAt(2));
						}
					});
				}
				typhoonContainer.requestLayout();
				typhoonContainer.invalidate();

			} catch (Exception ex) {
				Logger.debug(logTag, Log.getStackTraceString(ex));
			}
		}
	}

	/**
	 * Skips drawing when the position is 0,0, meaning no position is known. Otherwise it places
	 * and rotates the arrow using the same origin, scale and seam handling as drawTyphoons.
	 */
	private void drawShipPosition() {
		if (vesselLatitude == 0 && vesselLongitude == 0) {
			return;
		}
		try {
			float width = wavesGrid.getMeasuredWidth();
			float height = wavesGrid.getMeasuredHeight();
			double originLat, originLon;
			try {
				originLat = Integer.parseInt(waveItems.get(0).getLatitude(), showingPlaceholder ? 10 : 2) / 10000.0;
				originLon = Integer.parseInt(waveItems.get(0).getLongitude(), showingPlaceholder ? 10 : 2) / 10000.0;
			} catch (NumberFormatException e) {
				originLat = Integer.parseInt(waveItems.get(0).getLatitude(), 10) / 10000.0;
				originLon = Integer.parseInt(waveItems.get(0).getLongitude(), 10) / 10000.0;
			}

			int temp = Integer.valueOf(waveItems.get(0).getResolution(), 2);
			gridScale = scaleSteps[temp];
			double gridHeight = 4 * gridScale;
			double gridWidth = 4 * gridScale;

			// drawing centered Ship
			Bitmap actualBitmap = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.img_direction_arrow);

			LayoutParams shipParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			int shipLeft = (int) ((vesselLongitude - originLon) / gridWidth * width
					- actualBitmap.getWidth() / 2);
			if (Math.abs(vesselLongitude - originLon) > 180) {
				double leftX = (originLon > 180) ? (360.0 - originLon)
						: originLon;
				double rightX = (vesselLongitude > 180) ? (360.0 - vesselLongitude)
						: vesselLongitude;
				shipLeft = (int) ((leftX + rightX) / gridWidth * width - actualBitmap
						.getWidth() / 2);
			}

			int shipTop = (int) ((originLat - vesselLatitude) / gridHeight * height - actualBitmap
					.getHeight() / 2);

			// The left margin uses the absolute value of the offset; the top margin keeps its
			// sign.
			shipParams.setMargins(Math.abs(shipLeft), shipTop, 0, 0);
			shipIcon.setVisibility(View.VISIBLE);
			shipIcon.setLayoutParams(shipParams);

			// Rotates the arrow bitmap by the course in degrees. A new bitmap is created on every
			// call.
			Matrix matrix = new Matrix();
			matrix.postRotate((float) vesselCourse);
			Logger.debug(logTag, "course degree is " + vesselCourse);
			Bitmap shipImage = Bitmap.createBitmap(actualBitmap, 0, 0,
					actualBitmap.getWidth(), actualBitmap.getHeight(), matrix,
					true);
			shipIcon.setImageBitmap(shipImage);

		} catch (Exception ex) {
			Log.e(logTag, Log.getStackTraceString(ex));
		}
	}
}
