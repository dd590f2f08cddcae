/*
 * Builds and sends one weather forecast request of one of four kinds: typed coordinates, a high
 * seas area from a string array, a forecast zone picked through area, subarea and zone spinners,
 * or an offshore zone picked through area and zone spinners. Zone choices come from cursor loaders
 * over the forecast zone tables. Those loaders stay off until ParseZonesTask has imported any
 * updated zone files that onCreate found. The send menu item validates the form, then
 * SubmitRequestTask saves a Notice to the inbox and hands a WeatherRequest to CmClient. CmCallback
 * methods feed back satellite status and request progress, and one shared ProgressDialog serves
 * location lookup, submission and zone import.
 */
package com.belvaren.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;

import com.obvavik.utils.Logger;
import com.obvavik.utils.NetworkUtils;
import com.belvaren.AppConstants;
import com.belvaren.ArrayMapHelper;
import com.belvaren.cm.callback.CmCallback;
import com.belvaren.cm.callback.CmClient;
import com.belvaren.cm.command.message.EmailMessage;
import com.belvaren.cm.command.message.WeatherRequest;
import com.belvaren.cm.database.ContentGateway;
import com.belvaren.data.contact.Notice;
import com.belvaren.data.util.SubmissionStore;
import com.belvaren.data.util.WeatherDbUtil;
import com.belvaren.demo.R;
import com.belvaren.ui.adapter.ZoneCursorAdapter;
import com.belvaren.ui.widget.StyleableEditText;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.util.DeviceInfoUtil;
import com.belvaren.util.ForecastZoneLoader;
import com.localytics.android.Localytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as its own listener for dialogs, spinners, the GPS icon, the long press on the sun image,
 * the cursor loaders and the CmClient callbacks, so all user and service events meet in this one
 * object and share its fields.
 */
public class WeatherNewRequestFragment extends com.actionbarsherlock.app.SherlockFragment
implements 
	DialogInterface.OnCancelListener, 
	DialogInterface.OnClickListener, 
	android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor>, 
	View.OnClickListener, 
	View.OnLongClickListener, 
	AdapterView.OnItemSelectedListener, 
	CmCallback {
	
	private static final String TAG = "WeatherNewRequestFragment";

	/**
	 * One full counter-clockwise turn of the sun image, played on a long press.
	 */
	private static final float ROTATE_FROM_DEGREES = 0f;
	private static final float ROTATE_TO_DEGREES = -360f;
	
	/**
	 * Loader ids. Each one picks a query in onCreateLoader and decides in onLoadFinished and
	 * onLoaderReset which adapters get the cursor and which are cleared. The offshore ids share
	 * the area and zone adapters with the other zone ids.
	 */
	private static final int LOADER_AREA_NAMES = 201;
	private static final int LOADER_SUBAREA_NAMES = 202;
	private static final int LOADER_ZONES = 203;
	private static final int LOADER_OFFSHORE_AREA_NAMES = 204;
	private static final int LOADER_OFFSHORE_ZONES = 205;
	/**
	 * Bundle keys that carry the selected area and subarea names from onItemSelected into
	 * onCreateLoader.
	 */
	private static final String  KEY_AREA = "FORECAST_BUNDLE_KEY_AREA";
	private static final String  KEY_SUBAREA = "FORECAST_BUNDLE_KEY_SUBAREA";
	
	/**
	 * Wait between location polls while the location progress dialog is showing.
	 */
	private static final int LOCATION_RETRY_DELAY_MS = 5000;
	
	private static final String GPS_DIALOG_TAG = "GPS_DIALOG_TAG";
	
	private RotateAnimation rotateAnimation;
	private ImageView sunnyImage;	
	
	/**
	 * Shared by location lookup, request submission and zone import; each sets its own message and
	 * cancelable flag before showing it. Only the location lookup makes it cancelable, so only
	 * that lookup can be cancelled by the user.
	 */
	private ProgressDialog progressDialog;
	private CmClient cmClient;
	
	private String strategy;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private ConfirmDialogFragment gpsDialog;
	private WaitMessageFragment waitHelper;
	/**
	 * Parallel by index to the high seas area names, so the selected position in the area spinner
	 * picks the code sent in the request.
	 */
	private String[] areaCodes;
	private StyleableTextView zoneLabel;

	private StyleableEditText latitudeField;
	private StyleableEditText longitudeField;
	private android.support.v4.widget.SimpleCursorAdapter offshoreAreaAdapter;
	private android.support.v4.widget.SimpleCursorAdapter subAreaAdapter;
	private ZoneCursorAdapter zoneAdapter;
	private ArrayAdapter<String> highSeasAreaAdapter;
	
	/**
	 * Set in onAttach and used by ParseZonesTask to reach the loader manager after the import
	 * finishes.
	 */
	private android.support.v4.app.FragmentActivity activity;
	private Spinner typeSpinner;
	private Spinner latSpinner;
	private Spinner longSpinner;
	private Spinner areaSpinner;
	private Spinner subAreaSpinner;
	private Spinner zoneSpinner;
	
	private LinearLayout coordinatesContainer;
	private LinearLayout localeContainer;
	
	private StyleableTextView subAreaLabel;
	
	/**
	 * False while ParseZonesTask is importing updated zone files; until it turns true
	 * onCreateLoader returns no loader and restoreOffshoreSelections does nothing.
	 */
	private Boolean zonesLoaded = false;
	
	/**
	 * Id of the request being sent, taken fresh in doInBackground and reused by the Yes button of
	 * the strategy dialog.
	 */
	private long requestIdValue = 0;
	/**
	 * 0 sends by satellite, 1 by internet; the strategy spinner maps position 0 to 0 and any other
	 * position to 1.
	 */
	private int strategyValue = 0;
	/**
	 * Label satellite or internet sent with the analytics event.
	 */
	private String requestType;
	private boolean submitted = false;
	/**
	 * True only when doInBackground actually called sendWeatherRequest, so handleResult shows the
	 * failure toast for a real send but not for the strategy dialog path.
	 */
	private boolean submitAttempted = false;
	/**
	 * Set on a successful send; the next onRequestUpdated shows the queued toast once and clears
	 * it.
	 */
	private boolean queuedToastPending = false;
	/**
	 * Set by onOperatingStatus; until the first status arrives it stays false, so a satellite send
	 * goes to the unavailable dialog.
	 */
	private boolean satelliteAvailable = false;
	
	private Handler handler = new Handler();
	/**
	 * Polls CmClient for a position, preferring the message coordinates over GPS. While both are
	 * null and the progress dialog still shows, it reposts itself every LOCATION_RETRY_DELAY_MS.
	 * Once a position arrives it fills the form and dismisses the dialog. Cancelling the dialog or
	 * pausing the fragment removes the pending post, which ends the loop.
	 */
	private final Runnable locationRetryTask = new Runnable() {

		@Override
		public void run() {
			if (cmClient != null) {
				double thoriumLocation[] = null;
				double gpsLocation[] = null;
				
				thoriumLocation = cmClient.getMessageCoordinates();
				gpsLocation = cmClient.getGpsCoordinates();
				
				// A retry is scheduled only while the dialog shows; after the user cancels it,
				// polling stops with this run.
				if (thoriumLocation == null && gpsLocation == null) {
					if (progressDialog != null && progressDialog.isShowing()) {
						Logger.debug(TAG, "populateLocation: Location still null, RETRYING");
						handler.postDelayed(locationRetryTask, LOCATION_RETRY_DELAY_MS);
					}					
				}
				
				if (thoriumLocation != null) {
					Logger.debug(TAG, "populateLocation: Thorium location not null");
					populateCoordinates(thoriumLocation);
				} else if (gpsLocation != null) {
					Logger.debug(TAG, "populateLocation: GPS location not null");
					populateCoordinates(gpsLocation);
				} else {
					// No position yet; the dialog stays up for the retry posted above.
					return;
				}
				
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}

		// Writes each coordinate as its absolute value and records the sign in the hemisphere
		// spinners, since the form keeps the text unsigned. For example -33.8688197 gives latitude
		// text 33.8688 with South selected.
		private void populateCoordinates(double[] coordinates) {
			if (latitudeField != null && longitudeField != null) {
				String coordinate = String.valueOf(Math.abs(coordinates[0]));
				// Text longer than 8 characters is cut to its first 7. So 151.2093123 becomes
				// 151.209, while an 8-character text such as 12.34567 stays whole.
				if (coordinate.length() > 8) {
					coordinate = coordinate.substring(0, 7);
				}
				latitudeField.setText(coordinate);
				latitudeField.setError(null);
				
				coordinate = String.valueOf(Math.abs(coordinates[1]));
				if (coordinate.length() > 8) {
					coordinate = coordinate.substring(0, 7);
				}
				longitudeField.setText(coordinate);
				longitudeField.setError(null);
				
				// Position 1 is South or West and 0 is North or East; doInBackground reads the
				// same positions to restore the sign.
				if (latSpinner != null) {
					if (coordinates[0] < 0) {
						latSpinner.setSelection(1, true);	// South
					} else {
						latSpinner.setSelection(0, true);	// North
					}
				}
				
				if (longSpinner != null) {
					if (coordinates[1] < 0) {
						longSpinner.setSelection(1, true);	// West
					} else {
						longSpinner.setSelection(0, true);	// East
					}
				}
			}
		}
	};
	
	/**
	 * The zone import starts before any loader exists. The first area loader is initialised here
	 * only when there was nothing to import; otherwise ParseZonesTask restarts it when done.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		ArrayList<String> fileList = ForecastZoneLoader.getUpdatedForecastFiles(getSherlockActivity());
		
		// Any updated zone file means the tables are rebuilt before they are queried.
		if (fileList != null && fileList.size() > 0) {
			zonesLoaded = false;
			new ParseZonesTask().execute(fileList);
		} else {
			zonesLoaded = true;
		}
		
		// Same preference file that handleResult reads the registration id from; the editor is
		// kept for the save methods.
		prefs = getSherlockActivity().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
		prefsEditor = prefs.edit();
		
		// Created before any view exists; updateFormVisibility calls stopLocationUpdates on it, so
		// it must be set by then. It is bound only in onStart.
		cmClient = new CmClient(getSherlockActivity(), 0, this);
	
		String[] areaNames = getSherlockActivity().getResources().getStringArray(R.array.array_weather_newRequest_highSeas_areaName);
		areaCodes = getSherlockActivity().getResources().getStringArray(R.array.array_weather_newRequest_highSeas_areaCode);
		
		// The high seas adapter holds a fixed list. The offshore area, subarea and zone adapters
		// start with no cursor and are filled by the loaders.
		highSeasAreaAdapter = new ArrayAdapter<String>(getSherlockActivity(), R.layout.clsa_spinner_item, areaNames);
		highSeasAreaAdapter.setDropDownViewResource(R.layout.clsa_spinner_dropdown_item);
		
		offshoreAreaAdapter = new android.support.v4.widget.SimpleCursorAdapter(getActivity(), R.layout.clsa_spinner_item, null, new String[]{"NOAAFORECASTZONE_AREA_NAME"}, new int[]{android.R.id.text1}, 0);
		offshoreAreaAdapter.setDropDownViewResource(R.layout.clsa_smaller_dropdown_item);
		
		subAreaAdapter = new android.support.v4.widget.SimpleCursorAdapter(getActivity(), R.layout.clsa_spinner_item, null, new String[]{"NOAAFORECASTZONE_SUBAREA_NAME"}, new int[]{android.R.id.text1}, 0);
		subAreaAdapter.setDropDownViewResource(R.layout.clsa_spinner_dropdown_item);
		
		zoneAdapter = new ZoneCursorAdapter(getSherlockActivity(), null, 0);
		
		if (zonesLoaded) {
			getSherlockActivity().getSupportLoaderManager().initLoader(LOADER_AREA_NAMES, null, this);
		}
		
		// Used by onRequestUpdated to decide whether the activity stays open.
		waitHelper = new WaitMessageFragment();
	}

	/**
	 * Binds on each start; paired with onStop, which disconnects only while still connected.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		if (cmClient != null) {
			cmClient.bindService();
		}
	}
	
	@Override
	public void onStop() {
		if (cmClient != null && cmClient.isConnectedToService()) {
			cmClient.disconnect();
		}
		
		super.onStop();
	}

	/**
	 * Location updates and the pending poll stop on every pause, so a lookup started from the GPS
	 * icon does not outlive the screen; onResume does not restart it.
	 */
	@Override
	public void onPause() {
		if (cmClient != null) {
			cmClient.stopLocationUpdates();
		}
		
		handler.removeCallbacks(locationRetryTask);
		super.onPause();
	}

	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		inflater.inflate(R.menu.fragment_weather_newrequest, menu);
	}

	/**
	 * Wires every spinner to this fragment and ends with updateFormVisibility, so the containers
	 * match the first request type before the view is shown.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_weather_newrequest, null);
		
		coordinatesContainer = (LinearLayout)rootView.findViewById(R.id.container_weather_newRequest_coordinates);
		
		((ImageView)rootView.findViewById(R.id.img_weather_newRequest_gps)).setOnClickListener(this);
		
		latitudeField = (StyleableEditText)rootView.findViewById(R.id.edttxt_weather_newRequest_latitude);
		longitudeField = (StyleableEditText)rootView.findViewById(R.id.edttxt_weather_newRequest_longitude);
		
		// Pivot at the image centre (0.5 of its own size on each axis); one 4000 ms turn with no
		// repeat.
		rotateAnimation = new RotateAnimation(ROTATE_FROM_DEGREES, ROTATE_TO_DEGREES, 
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(4000L);
		rotateAnimation.setRepeatCount(0);
		sunnyImage = (ImageView)rootView.findViewById(R.id.img_sunny_weatherRequest);
		sunnyImage.setOnLongClickListener(this);
		
		localeContainer = (LinearLayout)rootView.findViewById(R.id.container_weather_newRequest_locale);
		
		typeSpinner = (Spinner)rootView.findViewById(R.id.spinner_weather_newRequest_type);
		typeSpinner.setOnItemSelectedListener(this);
		final ArrayAdapter<?> adapter = new ArrayAdapter<Object>(getSherlockActivity(), R.layout.clsa_spinner_item, 
				getResources().getStringArray(R.array.array_weather_newRequest_type));
        adapter.setDropDownViewResource(R.layout.clsa_spinner_dropdown_item);
		typeSpinner.setAdapter(adapter);
		// Starts on position 0, the coordinate form, without firing an animated change.
		typeSpinner.setSelection(0, false);
		
        final Spinner strategySpinner = (Spinner)rootView.findViewById(R.id.spinner_weather_newRequest_strategy);
        strategySpinner.setOnItemSelectedListener(this);
        final ArrayAdapter<?> strategyAdapter = new ArrayAdapter<Object>(getSherlockActivity(), R.layout.clsa_spinner_item, 
				getResources().getStringArray(R.array.array_weather_newRequest_strategy));
        strategyAdapter.setDropDownViewResource(R.layout.clsa_spinner_dropdown_item);
        strategySpinner.setAdapter(strategyAdapter);
      
        
		latSpinner = (Spinner)rootView.findViewById(R.id.spinner_weather_newRequest_lat);
		longSpinner = (Spinner)rootView.findViewById(R.id.spinner_weather_newRequest_long);
		
		// Starts on the zone-table adapter; updateFormVisibility swaps in the high seas list when
		// that type is chosen.
		areaSpinner = (Spinner)rootView.findViewById(R.id.spinner_weather_newRequest_area);
		areaSpinner.setAdapter(offshoreAreaAdapter);
		areaSpinner.setOnItemSelectedListener(this);
		
		subAreaSpinner = (Spinner)rootView.findViewById(R.id.spinner_weather_newRequest_subArea);
		subAreaSpinner.setAdapter(subAreaAdapter);
		subAreaSpinner.setOnItemSelectedListener(this);
		subAreaLabel = (StyleableTextView)rootView.findViewById(R.id.label_weather_newRequest_subArea);
		
		zoneSpinner = (Spinner)rootView.findViewById(R.id.spinner_weather_newRequest_zone);
		zoneSpinner.setAdapter(zoneAdapter);
		zoneSpinner.setOnItemSelectedListener(this);
		zoneLabel = (StyleableTextView)rootView.findViewById(R.id.label_weather_newRequest_zone);
		
		updateFormVisibility();
		
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			android.support.v4.app.NavUtils.navigateUpFromSameTask(getSherlockActivity());
			break;
		
		// SubmitRequestTask starts only after validateInput passes. Validation problems show as
		// toasts and the form stays open.
		case R.id.menuItem_weather_newRequest_send:
			if (validateInput()) {
				new SubmitRequestTask().execute();
			}
			break;
		
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Kept so ParseZonesTask can reach the loader manager from its completion step.
		this.activity = getSherlockActivity();
	}

	/**
	 * Returns null for every id until zonesLoaded is true, so nothing queries the tables while
	 * they are rebuilt. Weather type 4 splits the table: the plain area and subarea queries
	 * exclude it, and the offshore area and zone queries require it.
	 */
	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		android.support.v4.content.Loader<Cursor> result = null;
		
		if (zonesLoaded) {
			switch (id) {
			case LOADER_AREA_NAMES:
				Uri.Builder areaSelectionBuilder = WeatherDbUtil.noaaForecastZoneDistinctUri.buildUpon();
				areaSelectionBuilder.appendPath("NOAAFORECASTZONE_AREA_NAME");
		        // The IS NULL term keeps rows whose weather type is missing. In SQL a comparison
		        // with NULL is never true, so != alone would drop them.
		        result = new android.support.v4.content.CursorLoader(
						getSherlockActivity(),
						areaSelectionBuilder.build(),
						new String[] {"NOAAFORECASTZONE_AREA_NAME", BaseColumns._ID},
        				"NOAAFORECASTZONE_WEATHER_TYPE != ? OR NOAAFORECASTZONE_WEATHER_TYPE IS NULL",
						new String[] {String.valueOf(4)},	// Excludes offshore areas
						"NOAAFORECASTZONE_AREA_NAME ASC");
		        break;
		        
			case LOADER_SUBAREA_NAMES:
				// The subarea spinner is disabled without args, and a missing or empty area name
				// yields no loader.
				subAreaSpinner.setEnabled(args != null);
				
				String af = null;
				if (args != null) {
					af = args.getString(KEY_AREA);
				}
				
				if (af != null && af.length() > 0) {
					Uri.Builder subAreaSelectionBuilder = WeatherDbUtil.noaaForecastZoneDistinctUri.buildUpon();
					subAreaSelectionBuilder.appendPath("NOAAFORECASTZONE_SUBAREA_NAME");
					result = new android.support.v4.content.CursorLoader(
							getSherlockActivity(),
							subAreaSelectionBuilder.build(),
							new String[] {"NOAAFORECASTZONE_SUBAREA_NAME", BaseColumns._ID},
							"NOAAFORECASTZONE_AREA_NAME = ? AND (NOAAFORECASTZONE_WEATHER_TYPE != 4 OR NOAAFORECASTZONE_WEATHER_TYPE IS NULL)",
							new String[] {af},
							"NOAAFORECASTZONE_SUBAREA_NAME ASC");
				}
				break;
	
			case LOADER_ZONES:
				// Zones are filtered by both the area and subarea names that the subarea selection
				// put in the bundle.
				zoneSpinner.setEnabled(args != null);
				
				String zf = null;
				String saf = null;
			
				if (args != null) {
					zf = args.getString(KEY_AREA);
					saf = args.getString(KEY_SUBAREA);
					
					result = new android.support.v4.content.CursorLoader(
							getSherlockActivity(),
							WeatherDbUtil.noaaForecastZoneUri,
							new String[] {"NOAAFORECASTZONE_ZONE_CODE", "NOAAFORECASTZONE_ZONE_NAME", BaseColumns._ID},
							"NOAAFORECASTZONE_AREA_NAME = ? AND NOAAFORECASTZONE_SUBAREA_NAME = ?",
							new String[] {zf, saf},
							"NOAAFORECASTZONE_SUBAREA_NAME ASC");
				}
				
				break;
				
			case LOADER_OFFSHORE_AREA_NAMES:
				Uri.Builder offshoreAreaSelectionBuilder = WeatherDbUtil.noaaForecastZoneDistinctUri.buildUpon();
				offshoreAreaSelectionBuilder.appendPath("NOAAFORECASTZONE_AREA_NAME");
				result = new android.support.v4.content.CursorLoader(
						getSherlockActivity(),
						offshoreAreaSelectionBuilder.build(),
						new String[] {"NOAAFORECASTZONE_AREA_NAME", BaseColumns._ID},
						"NOAAFORECASTZONE_WEATHER_TYPE = ?",
						new String[] {String.valueOf(4)},	// Offshore Filter
						"NOAAFORECASTZONE_AREA_NAME ASC");
		        break;
			// Offshore zones skip the subarea step and are filtered by area name and offshore type
			// only.
			case LOADER_OFFSHORE_ZONES:
				zoneSpinner.setEnabled(args != null);
				
				String areaf = null;
			
				if (args != null) {
					areaf = args.getString(KEY_AREA);
					
					result = new android.support.v4.content.CursorLoader(
							getSherlockActivity(),
							WeatherDbUtil.noaaForecastZoneUri,
							new String[] {"NOAAFORECASTZONE_ZONE_CODE", "NOAAFORECASTZONE_ZONE_NAME", BaseColumns._ID},
							"NOAAFORECASTZONE_AREA_NAME = ? AND NOAAFORECASTZONE_WEATHER_TYPE = ?",
							new String[] {areaf, String.valueOf(4)},
							"NOAAFORECASTZONE_ZONE_NAME ASC");
				}
				break;
			}
		}
		
		return result;
	}

	/**
	 * A new parent list clears every list below it, so a zone from an earlier area cannot stay
	 * selectable. A new area cursor empties subareas and zones, and a new subarea cursor empties
	 * zones. swapCursor leaves closing the old cursor to the loader manager.
	 */
	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case LOADER_OFFSHORE_AREA_NAMES:
		case LOADER_AREA_NAMES:
			offshoreAreaAdapter.swapCursor(cursor);
			subAreaAdapter.swapCursor(null);
			zoneAdapter.swapCursor(null);
			break;
			
		case LOADER_SUBAREA_NAMES:
			subAreaAdapter.swapCursor(cursor);
			zoneAdapter.swapCursor(null);
			break;
			
		case LOADER_OFFSHORE_ZONES:
		case LOADER_ZONES:
			zoneAdapter.swapCursor(cursor);
			break;
		}
	}

	/**
	 * Drops the same adapters as onLoadFinished, so none keep a cursor the loader is releasing.
	 */
	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
		switch (loader.getId()) {
		case LOADER_OFFSHORE_AREA_NAMES:
		case LOADER_AREA_NAMES:
			offshoreAreaAdapter.swapCursor(null);
			subAreaAdapter.swapCursor(null);
			zoneAdapter.swapCursor(null);
			break;
			
		case LOADER_SUBAREA_NAMES:
			subAreaAdapter.swapCursor(null);
			zoneAdapter.swapCursor(null);
			break;
			
		case LOADER_OFFSHORE_ZONES:
		case LOADER_ZONES:
			zoneAdapter.swapCursor(null);
			break;
		}
	}

/**
 * Shows the inputs of the selected request type: position 0 coordinates, 1 the high seas area
 * only, 2 area, subarea and zone, 3 area and zone. Every non-coordinate type stops location
 * updates, puts back the matching adapters and restores the last saved selections.
 */
private void updateFormVisibility() {
	getSherlockActivity().runOnUiThread(new Runnable() {

		@Override
		public void run() {
			switch (typeSpinner.getSelectedItemPosition()) {
			case 0:
				coordinatesContainer.setVisibility(View.VISIBLE);
				localeContainer.setVisibility(View.GONE);
				break;
				
			case 1: {
				cmClient.stopLocationUpdates();
				
				coordinatesContainer.setVisibility(View.GONE);
				localeContainer.setVisibility(View.VISIBLE);
				subAreaLabel.setVisibility(View.GONE);
				subAreaSpinner.setVisibility(View.GONE);
				zoneLabel.setVisibility(View.GONE);
				zoneSpinner.setVisibility(View.GONE);
				areaSpinner.setVisibility(View.VISIBLE);
				
				// Position in this fixed list indexes areaCodes when the request is built.
				areaSpinner.setAdapter(highSeasAreaAdapter);
				restoreAreaSelection();
				break;
			}
			
			case 2: {
				cmClient.stopLocationUpdates();
				
				coordinatesContainer.setVisibility(View.GONE);
				localeContainer.setVisibility(View.VISIBLE);
				subAreaLabel.setVisibility(View.VISIBLE);
				subAreaSpinner.setVisibility(View.VISIBLE);
				zoneLabel.setVisibility(View.VISIBLE);
				zoneSpinner.setVisibility(View.VISIBLE);
				areaSpinner.setVisibility(View.VISIBLE);
				
				// Reassigned because type 1 may have left the high seas list on the area spinner.
				areaSpinner.setAdapter(offshoreAreaAdapter);
				subAreaSpinner.setAdapter(subAreaAdapter);
				zoneSpinner.setAdapter(zoneAdapter);
		
				restoreOffshoreSelections();
				break;
			}
			
			case 3: {
				cmClient.stopLocationUpdates();
				
				coordinatesContainer.setVisibility(View.GONE);
				localeContainer.setVisibility(View.VISIBLE);
				subAreaLabel.setVisibility(View.GONE);
				subAreaSpinner.setVisibility(View.GONE);
				zoneLabel.setVisibility(View.VISIBLE);
				zoneSpinner.setVisibility(View.VISIBLE);
				areaSpinner.setVisibility(View.VISIBLE);
				
				areaSpinner.setAdapter(offshoreAreaAdapter);
				zoneSpinner.setAdapter(zoneAdapter);
				
				restoreOffshoreSelections();
				break;
			}
			}
		}
		
	});
	
	
}

/**
 * Reselects the saved high seas area, defaulting to 0. A saved position beyond the current list,
 * such as 12 when the list has 10 items, is ignored.
 */
public void restoreAreaSelection() {
	try {
		getSherlockActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				int lastSelectedPosition = prefs.getInt("SHARED_PREF_KEY_WEATHER_NEWREQUEST_HIGHSEAS_AREA_SPINNERLASTSELECTEDPOSITION",0);
				if(lastSelectedPosition<areaSpinner.getCount())
					areaSpinner.setSelection(lastSelectedPosition);
			}
		
		});
	}catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Skipped when the saved version code differs from the running one (0 when nothing was saved) or
 * the zone import has not finished. Each saved position is applied only if its spinner holds more
 * items than that position. A spinner whose cursor has not loaded yet has count 0 and keeps its
 * selection.
 */
public void restoreOffshoreSelections() {
	// Saved positions only apply to the app version they were stored with
	if(DeviceInfoUtil.getVersionCode(getSherlockActivity())!=prefs.getInt("SHARED_PREF_KEY_WEATHER_NEWREQUEST_FORVERSIONCODE",0) || !zonesLoaded){
		return;
	}
	
	try {
		getSherlockActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				int lastSelectedAreaPosition = prefs.getInt("SHARED_PREF_KEY_WEATHER_NEWREQUEST_OFFSHORE_AREA_SPINNERLASTSELECTEDPOSITION",0);
				int lastSelectedSubAreaPosition = prefs.getInt("SHARED_PREF_KEY_WEATHER_NEWREQUEST_OFFSHORE_SUBAREA_SPINNERLASTSELECTEDPOSITION",0);
				int lastSelectedZonePosition = prefs.getInt("SHARED_PREF_KEY_WEATHER_NEWREQUEST_OFFSHORE_ZONE_SPINNERLASTSELECTEDPOSITION",0);

				if(lastSelectedAreaPosition<areaSpinner.getCount())
					areaSpinner.setSelection(lastSelectedAreaPosition);
				if(lastSelectedSubAreaPosition<subAreaSpinner.getCount())
					subAreaSpinner.setSelection(lastSelectedSubAreaPosition);
				if(lastSelectedZonePosition<zoneSpinner.getCount())
					zoneSpinner.setSelection(lastSelectedZonePosition);
			}
		});
	}catch (Exception e) {
		e.printStackTrace();
	}
	
}

/**
 * Called from doInBackground for high seas requests, so commit blocks the background thread rather
 * than the UI.
 */
public void saveAreaSelection() {
	try {	
		prefsEditor.putInt("SHARED_PREF_KEY_WEATHER_NEWREQUEST_HIGHSEAS_AREA_SPINNERLASTSELECTEDPOSITION", areaSpinner.getSelectedItemPosition());
		
		prefsEditor.commit();
	} catch (Exception e) {
		e.printStackTrace();
	}
	
}

/**
 * Zone and offshore requests save under the same keys, and an offshore request also saves the
 * hidden subarea spinner's position. The running version code is stored too, so
 * restoreOffshoreSelections ignores positions saved by another version.
 */
public void saveOffshoreSelections() {
	try {	
		prefsEditor.putInt("SHARED_PREF_KEY_WEATHER_NEWREQUEST_OFFSHORE_AREA_SPINNERLASTSELECTEDPOSITION", areaSpinner.getSelectedItemPosition());
		prefsEditor.putInt("SHARED_PREF_KEY_WEATHER_NEWREQUEST_OFFSHORE_SUBAREA_SPINNERLASTSELECTEDPOSITION", subAreaSpinner.getSelectedItemPosition());
		prefsEditor.putInt("SHARED_PREF_KEY_WEATHER_NEWREQUEST_OFFSHORE_ZONE_SPINNERLASTSELECTEDPOSITION", zoneSpinner.getSelectedItemPosition());
		prefsEditor.putInt("SHARED_PREF_KEY_WEATHER_NEWREQUEST_FORVERSIONCODE",DeviceInfoUtil.getVersionCode(getSherlockActivity()));
		
		prefsEditor.commit();
	} catch (Exception e) {
		e.printStackTrace();
	}
}

	/**
	 * Consumes the long press only on the sun image, and only once onCreateView has built the
	 * animation.
	 */
	@Override
	public boolean onLongClick(View v) {
		boolean result = false;
		
		if (v.getId() == R.id.img_sunny_weatherRequest && rotateAnimation != null) {
			sunnyImage.startAnimation(rotateAnimation);
			result = true;
		}
		
		return result;
	}  
	
	/**
	 * The GPS icon asks CmClient to start location updates and branches on the result code it
	 * returns.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_weather_newRequest_gps:
			switch (cmClient.startLocationUpdates(true)) {
			// A location source is available: show a cancelable wait dialog and poll at once
			// through locationRetryTask.
			case 0: // CMCLIENT_LOCATION_OK
				Logger.debug(TAG, "CMCLIENT STARTLOCATIONUPDATING returned = CMCLIENT_LOCATION_OK");

				if (progressDialog == null) {
					progressDialog = new ProgressDialog(getSherlockActivity());
				}
				progressDialog.setMessage("Obtaining location, Please Wait...");
				progressDialog.setCancelable(true);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(this);
				progressDialog.show();
				
				handler.post(locationRetryTask);
				break;
				
			// Falls through to the next case, so both messages are logged and nothing else
			// happens.
			case 2: // CMCLIENT_LOCATION_NO_THORIUM
				Logger.debug(TAG, "CMCLIENT STARTLOCATIONUPDATING returned = CMCLIENT_LOCATION_NO_THORIUM");
				
			case 1: // CMCLIENT_LOCATION_NO_GPS
				Logger.debug(TAG, "CMCLIENT STARTLOCATIONUPDATING returned = CMCLIENT_LOCATION_NO_GPS");
				
				break;
				
			// No location source: offer to open the system location settings, with the answer
			// coming back in onClick(DialogInterface, int).
			case 3: // CMCLIENT_LOCATION_NO_LOCATION
				Logger.debug(TAG, "CMCLIENT STARTLOCATIONUPDATING returned = CMCLIENT_LOCATION_NO_LOCATION");

				gpsDialog = new ConfirmDialogFragment(getString(R.string.dialog_weather_newRequest_gpsDisabled), 
						getString(R.string.dialog_weather_newRequest_button_showSettings), this);
				gpsDialog.show(getSherlockActivity().getSupportFragmentManager(), GPS_DIALOG_TAG);
				break;
			}
			
			break;

		default:
			break;
		}
	}

	/**
	 * Drives the loader chain. Choosing type 2 restarts the area loader and type 3 the offshore
	 * area loader. An area choice then restarts the subarea loader for type 2 or the offshore zone
	 * loader for type 3, and a subarea choice restarts the zone loader. Row ids from the cursor
	 * adapters are turned back into names through WeatherDbUtil.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.spinner_weather_newRequest_type:
			updateFormVisibility();
			
			if (typeSpinner.getSelectedItemPosition() == 2 || typeSpinner.getSelectedItemPosition() == 3) {
				if (typeSpinner.getSelectedItemPosition() == 2) {
					getSherlockActivity().getSupportLoaderManager().restartLoader(LOADER_AREA_NAMES, null, WeatherNewRequestFragment.this);
				} else {
					getSherlockActivity().getSupportLoaderManager().restartLoader(LOADER_OFFSHORE_AREA_NAMES, null, WeatherNewRequestFragment.this);
				}
			}
			break;
	
		case R.id.spinner_weather_newRequest_area:
			// For type 1 the area spinner holds the fixed list, so no loader runs.
			if (typeSpinner.getSelectedItemPosition() == 2) {
				final String area = WeatherDbUtil.getNoaaZoneAreaName(getActivity(), id);
				if (area != null) {
					final Bundle args = new Bundle();
					args.putString(KEY_AREA, area);
					
					getSherlockActivity().getSupportLoaderManager().restartLoader(LOADER_SUBAREA_NAMES, args, this);
				} else {
					Logger.debug(TAG, "onItemSelected: case R.id.spinner_weather_newRequest_area: NULL Area for selected ID = " + id);
				}
			} else if(typeSpinner.getSelectedItemPosition() == 3) {
				final String area = WeatherDbUtil.getNoaaZoneAreaName(getActivity(), id);
				if (area != null) {
					final Bundle args = new Bundle();
					args.putString(KEY_AREA, area);
					
					getSherlockActivity().getSupportLoaderManager().restartLoader(LOADER_OFFSHORE_ZONES, args, this);
				} else {
					Logger.debug(TAG, "onItemSelected: case R.id.spinner_weather_newRequest_area: NULL Area for selected ID = " + id);
				}
			}
			break;
			
		case R.id.spinner_weather_newRequest_subArea:
			final String area = WeatherDbUtil.getNoaaZoneAreaName(getActivity(), id);
			final String subArea = WeatherDbUtil.getNoaaZoneSubareaName(getActivity(), id);
			if (area != null && subArea != null) {
				final Bundle args = new Bundle();
				args.putString(KEY_AREA, area);
				args.putString(KEY_SUBAREA, subArea);
				
				getSherlockActivity().getSupportLoaderManager().restartLoader(LOADER_ZONES, args, this);
			} else {
				Logger.debug(TAG, "onItemSelected: case R.id.spinner_weather_newRequest_subArea: NULL Sub Area for selected ID = " + id);
			}

			break;
			
		// Falls into default, which only breaks.
		case R.id.spinner_weather_newRequest_strategy:
			Logger.debug(TAG, "position is "+position);
			if(position==0){
				strategyValue=0;
			}
			else{
				strategyValue = 1;
			}
			Logger.debug(TAG, "strategy is "+strategyValue);
			
		default:
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		switch (parent.getId()) {
		// Keeps the visible inputs in step even when the type spinner loses its selection.
		case R.id.spinner_weather_newRequest_type:
			updateFormVisibility();
			break;
		}
	}

	/**
	 * Returns true only when the current type's inputs are usable, showing a toast for each
	 * coordinate problem. Coordinates are entered unsigned with the hemisphere chosen in a
	 * spinner, so negatives are rejected and the ranges are 0 to 90 and 0 to 180. Location.convert
	 * parses the text and throws IllegalArgumentException on text it cannot parse.
	 */
	private boolean validateInput() {
		boolean result = false;

		if (getSherlockActivity().getResources().getBoolean(R.bool.isDevelopment)) {
			// Restrictions not enforced in development deployments
			result = true;
		} else {
			switch (typeSpinner.getSelectedItemPosition()) {
			case 0: // Coordinate
				if (latitudeField.getText().toString().length() == 0) {
					Toast.makeText(getSherlockActivity(),
							R.string.toast_weather_newRequest_validationError_latitudeBlank, Toast.LENGTH_LONG).show();
				} else {
					double latitude = Location.convert(latitudeField.getText().toString());
					if(latitude < 0) {
						Toast.makeText(getSherlockActivity(), R.string.toast_weather_newRequest_validationError_latitudeNegative, Toast.LENGTH_LONG).show();
						// Leaves the switch with result still false.
						break;
					} else if (latitude > 90) {
						Toast.makeText(getSherlockActivity(), R.string.toast_weather_newRequest_validationError_latitudeGreaterThan90, Toast.LENGTH_LONG).show();
						break;
					}
						
					if (longitudeField.getText().toString().length() == 0) {
						Toast.makeText(getSherlockActivity(), R.string.toast_weather_newRequest_validationError_longitudeBlank, Toast.LENGTH_LONG).show();
					} else {
						double longitude = Location.convert(longitudeField.getText().toString());
						if(longitude < 0) {
							Toast.makeText(getSherlockActivity(), R.string.toast_weather_newRequest_validationError_longitudeNegative, Toast.LENGTH_LONG).show();
							break;
						} else if (longitude > 180) {
							Toast.makeText(getSherlockActivity(), R.string.toast_weather_newRequest_validationError_longitudeGreaterThan180, Toast.LENGTH_LONG).show();
							break;
						}
						
						result = true;
					}
				}
				
				break;
		
			// The spinner types need only a selection; -1 is AdapterView.INVALID_POSITION, which a
			// spinner with no items reports.
			case 1: // High Seas area
				if (areaSpinner.getSelectedItemPosition() != -1)
					result = true;
			
				break;
			case 2: // Zone
				if(areaSpinner.getSelectedItemPosition() != -1 && subAreaSpinner.getSelectedItemPosition() != -1 && zoneSpinner.getSelectedItemPosition() != -1)
					result = true;
				break;
				
			case 3: // Offshore zone
				if(areaSpinner.getSelectedItemPosition() != -1 && zoneSpinner.getSelectedItemPosition() != -1)
					result = true;
				break;	
			}
		}
		
		return result;
	}
	
	/**
	 * Sends the request off the UI thread. onPreExecute shows the non-cancelable progress dialog.
	 * doInBackground either sends, or, when the chosen strategy is unavailable, posts a confirm
	 * dialog and returns false. handleResult then reports the outcome.
	 */
	private class SubmitRequestTask extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(getSherlockActivity());
			}
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.progressDialog_weather_newRequest_sendingRequest));
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}
		
		/**
		 * Each run takes a fresh request id. The notice title is the type's label from the same
		 * array the type spinner shows, indexed by the selected position.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			String location = "";
			final Date now = new Date();
			final WeatherRequest request = new WeatherRequest();
			String latString;
			String lonString;
			//Generate a new Requestid
			requestIdValue =  DeviceInfoUtil.incrementClientId(getSherlockActivity());
			request.setId(requestIdValue);
			// Get the selected request type from arrays.xml
			final String[] requestTypes = getActivity().getResources().getStringArray(R.array.array_weather_newRequest_type);
			int selectedRequestType = typeSpinner.getSelectedItemPosition();
			String notificationTitle = requestTypes[selectedRequestType];
			
			// Value kept when a coordinate field is blank; the other types never call setLocation.
			double latitude = 999999999;
			double longitude = 999999999;
			switch (selectedRequestType) {
			// Latitude text 12.5 with South and longitude text 45 with East give
			// setLocation(-12.5, 45.0) and the location text "12.5S, 45E".
			case 0: // Coordinate
				latString = latitudeField.getText().toString();
				lonString = longitudeField.getText().toString();
				if(latString == null || latString.length() == 0){
					latitude = 999999999;
				}else{
					latitude = Double.parseDouble(latString);
				}
				if(latSpinner.getSelectedItemPosition() == 1){ //1 is in south
					latitude = latitude * -1;
					latString = latString + "S";
				}
				else{
					latString = latString + "N";
				}
				if(lonString == null || lonString.length() == 0){
					longitude = 999999999;
				}else{
					longitude = Double.parseDouble(lonString);
				}
				if(longSpinner.getSelectedItemPosition() == 1){ //1 is in west
					longitude = longitude * -1;
					lonString = lonString + "W";
				}
				else{
					lonString = lonString + "E";
				}
				request.setLocation(latitude, longitude);
				request.setType(3);
				location = latString + ", " + lonString;
				break;
			
			case 1: // High Seas
				// The selected position indexes areaCodes, so the area spinner must be showing the
				// high seas list.
				location = areaCodes[areaSpinner.getSelectedItemPosition()];
				request.setZone(location);
				request.setType(1);
				
				// Save the last selection
				saveAreaSelection();
				break;
				
			case 2: // Zone
				// The zone code is looked up from the selected row id of the zone cursor.
				location = WeatherDbUtil.getNoaaZoneCode(getSherlockActivity(), zoneSpinner.getSelectedItemId());
				request.setZone(location);
				request.setType(0);
				
				// Save the last selection
				saveOffshoreSelections();
				break;
				
			case 3: // Offshore zone
				location = WeatherDbUtil.getNoaaZoneCode(getSherlockActivity(), zoneSpinner.getSelectedItemId());
				request.setZone(location);
				request.setType(4);
				
				// Save the last selection
				saveOffshoreSelections();
				break;
			}
			
			
			// The inbox notice carries the same request id as the WeatherRequest, with the type
			// label as title and the location text built above.
			final Notice notice = new Notice(
					notificationTitle,
					now,
					location,
					requestIdValue,
					null
					);
			Logger.debug(TAG, "strategy is "+strategyValue);
			// Satellite needs satelliteAvailable from onOperatingStatus. Internet needs an available
			// network.
			if((strategyValue==0 && satelliteAvailable) || (strategyValue==1 && NetworkUtils.isNetworkAvailable(getSherlockActivity())))
			{
				// The notice is saved before sending, so it is in the inbox even when
				// sendWeatherRequest returns false.
				if(strategyValue==0)
					requestType = "satellite";
				else
					requestType = "internet";
				
				// Add the notification to the inbox
				WeatherDbUtil.saveWeather(getActivity(), notice);
			
				// Send Request to CM		
			strategy = "null";
			Logger.debug(TAG, "weatherfragment apid  "+strategy);
			
				submitted = cmClient.sendWeatherRequest(requestIdValue , request, strategyValue, strategy);
				
				// Marks that a real send happened, so handleResult toasts on a false result.
				submitAttempted = true;
				return submitted;
		}
		else
		{
			// Strategy unavailable: ask whether to send anyway. The dialog is built here but shown
			// through runOnUiThread. The progress dialog stays up until one of its buttons
			// dismisses it.
			Logger.debug(TAG, "Else Condition ");
			String messageText;
			if(strategyValue == 0)
				messageText = getString(R.string.weather_satellite_strategy_not_available);
			else
				messageText = getString(R.string.weather_internet_strategy_not_available);
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
			builder.setTitle(getString(R.string.weather_strategy_dialog_title));
			builder.setMessage(messageText)
			       .setCancelable(false)
			       .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			           // Yes saves the notice and sends with the same id, request and strategy,
			           // then reports on its own with a toast and the analytics event. This task
			           // has already returned false, and handleResult ignores that case.
			           public void onClick(final DialogInterface dialog, final int id) {
			        	WeatherDbUtil.saveWeather(getActivity(), notice);
				
							strategy = "null";
							Logger.debug(TAG, "weatherfragment apid  "+strategy);
							
							if(strategyValue==0)
								requestType = "satellite";
							else
								requestType = "internet";
							
							SharedPreferences sharedpreferences = getSherlockActivity().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
							Logger.debug(TAG, "tid is "+sharedpreferences.getString("SHARED_PREF_KEY_REGISTRATION_THORIUMID", ""));
							submitted = cmClient.sendWeatherRequest(requestIdValue , request, strategyValue, strategy);
							
							if (submitted) {
								if (progressDialog.isShowing()) { progressDialog.dismiss(); }
								Toast.makeText(getSherlockActivity(), R.string.weather_queue, Toast.LENGTH_SHORT).show();
								Localytics.tagEvent("weather_request", ArrayMapHelper.zipToMap(
										new String[] { "weather_request_type", "TID" },
										new String[] { requestType,sharedpreferences.getString("SHARED_PREF_KEY_REGISTRATION_THORIUMID", "")}));
								Localytics.upload();
								} else {
								if (progressDialog.isShowing()) { progressDialog.dismiss(); }
								Toast.makeText(getSherlockActivity(), R.string.weather_submitfail, Toast.LENGTH_LONG).show();
							}
			           }
			           });
			       
			builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			           // No writes nothing, because only the Yes button saves the notice.
			           public void onClick(DialogInterface dialog, int id) {
			            submitted = false;
						if (progressDialog.isShowing()) { progressDialog.dismiss(); }
			            
			            dialog.cancel();
			           }
			       });
			
			getSherlockActivity().runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog strategyNotAvailableDialog = builder.create();
					strategyNotAvailableDialog.show();
				}
			});
			
			Logger.debug(TAG, "status is "+submitted);
			// Keeps handleResult silent on this path, since the dialog buttons give the feedback.
			submitAttempted = false;
			return false;
		}
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			handleResult(result);
		}
		
		protected void handleResult(final Boolean result) {
			// Success keeps the progress dialog up. The queued toast is deferred to the next
			// onRequestUpdated callback, which also dismisses the dialog.
			if (result) {
				queuedToastPending = result;
				SharedPreferences sharedpreferences = getSherlockActivity().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
				Logger.debug(TAG, "tid is "+sharedpreferences.getString("SHARED_PREF_KEY_REGISTRATION_THORIUMID", ""));
				Localytics.tagEvent("weather_request", ArrayMapHelper.zipToMap(
						new String[] { "weather_request_type", "TID" },
						new String[] { requestType,sharedpreferences.getString("SHARED_PREF_KEY_REGISTRATION_THORIUMID", "")}));
				Localytics.upload();
			} else if (submitAttempted) {
				submitAttempted = false;
			
				Toast.makeText(getSherlockActivity(), R.string.weather_submitfail, Toast.LENGTH_LONG).show();
				if (progressDialog.isShowing()) { progressDialog.dismiss(); }
			}
		}
	}

	/* **********
	 * CM Callbacks
	 ************/
	
	@Override
	public void onReady() {
		// Each time the client reports ready, this asks for transfer status and starts location
		// updates, whether or not the GPS icon was pressed.
		cmClient.requestTransferStatus();
		cmClient.startLocationUpdates(true);
	}

	@Override
	public void onCmDisconnected() {
	}
	
	@Override
	public void onDeviceConnected(int seconds, BluetoothDevice device) { }

	@Override
	public void onOperatingStatus(final int status, int thoriumId, BluetoothDevice device) {
		// The satellite strategy counts as usable only when status is exactly 0.
		if (status == 0) {
			satelliteAvailable = true;	
		} else {
			satelliteAvailable = false;	
		}
		
		// Schedules one more transfer status request 120000 ms (two minutes) later, sent only if
		// the client is still connected then.
		handler.postDelayed(new Runnable() { public void run() {
			if (cmClient != null && cmClient.isConnectedToService()) {
				cmClient.requestTransferStatus();
			}
		}}, 120000);
	}

	@Override
	public void onLocationReport(boolean flag, String firstText, String secondText, int firstValue,
			float measurement, Date date, int secondValue, boolean secondFlag) { }

	@Override
	public void onMarlinWeatherReceived(int errorCode) { }

	@Override
	public void onUpdateFileReceived(String errorMessage) { }

	@Override
	public void onMessage(int messageType, String text) { }

	@Override
	public void onMailboxCheckStatus(IrdSvcReturnCode errorCode) { }

	@Override
	public void onRepeatedPdrSetupStatus(IrdSvcReturnCode errorCode) { }

	@Override
	public void onServiceStatus(int status, int thoriumId) { }

	/**
	 * Records progress of a sent request: WeatherDbUtil.updateWeatherReport stores state 1 as 102
	 * and any other state as 101. If waitHelper.showIfNeeded returns false, the activity is
	 * finished. The progress dialog is then dismissed and a pending queued toast is shown once. A
	 * NullPointerException in these steps is logged, for example when progressDialog was never
	 * created, and the state 2 handling below still runs.
	 */
	@Override
	public void onRequestUpdated(final long localNotificationId, final long requestId,
			int state, int progress, String errorMessage, int helpCode) {
		try {
			int localState;
			if(state == 1){
				localState = 102;
				}// Submitting
			else{
				localState = 101;
			}
				
			
			WeatherDbUtil.updateWeatherReport(getSherlockActivity(), localNotificationId, requestId, localState, null);
			
				if (!waitHelper.showIfNeeded(getSherlockActivity(), getFragmentManager(), "wait")) {
					getSherlockActivity().finish();
					}
			if (progressDialog.isShowing()) { progressDialog.dismiss(); }
		
			if (queuedToastPending) {
					Toast.makeText(getSherlockActivity(), R.string.weather_queue, Toast.LENGTH_SHORT).show();
					queuedToastPending = false;
					}
		
			}catch(NullPointerException ne)
			{
				Log.e("VGU", ne.getMessage(),ne);
			}
			// For state 2 with help codes 6 to 9 and an attached activity, unless the message is
			// exactly the form size text, a non-cancelable dialog shows the error. Its positive
			// button requeues the request through ContentGateway and resets the submission result
			// to 0. The negative one just closes it.
			if 	(state == 2)
			{
			if (("Eform size over 2kb").equals(errorMessage)) 
			{ 
			} 
			else  
			{
				if(((helpCode == 6 || helpCode == 8 || helpCode == 7 || helpCode == 9)) && getActivity() != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.form_submission_failure_dialog_title);
				builder.setMessage(errorMessage)
				.setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setNegativeButton(
						R.string.form_submission_failure_dialog_negative,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int id) {
									dialog.cancel();

							}
						})
				.setPositiveButton(
						R.string.form_submission_failure_dialog_positive,
						new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog,
								int id) {
							ContentGateway.requeueRequest(
									getActivity().getApplicationContext(),
									requestId);
							SubmissionStore
							.updateSubmissionResult(
									getActivity(),
									localNotificationId,
									requestId,
									0,
									null);

							dialog.dismiss();
							}
						});

				AlertDialog alert = builder.create();
				// Any exception from show is ignored, leaving the dialog unshown.
				try {
					alert.show(); 
				} catch (Exception exe) {
						// do nothing
				}
			}
			}
			}
	}

	@Override
	public void onResponse(EmailMessage message) { }

	@Override
	public void onWeatherForecastReceived(long callbackId, String path) {	}
	
	/**
	 * Answers only the GPS-disabled dialog. gpsDialog is set just before that dialog is shown, the
	 * one place this fragment is given as a click listener. The positive button opens the location
	 * source settings; any other button stops the location updates started by the GPS icon.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (dialog == gpsDialog.getDialog()) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				final Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				getSherlockActivity().startActivity(settingsIntent);
			} else if (cmClient != null) {
				cmClient.stopLocationUpdates();
			}
		}
	}

	@Override
	public void onTransferActivity(int status) { }

	/**
	 * Only the location wait dialog is cancelable, so this ends a lookup: it stops updates and
	 * removes the pending poll.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		if (dialog == progressDialog && cmClient != null) {
			cmClient.stopLocationUpdates();
			handler.removeCallbacks(locationRetryTask);
		}
	}

	@Override
	public void onRepeatedPdrStatus(boolean thoriumSafeState, int state) { }
	
	/**
	 * Imports each updated forecast zone file, in list order, through ForecastZoneLoader while the
	 * shared progress dialog shows as non-cancelable. The dialog is shown only when it is not
	 * already up.
	 */
	private class ParseZonesTask extends AsyncTask<ArrayList<String>, Void, Void> {

		@Override
		protected void onPreExecute() {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(getSherlockActivity());
			}
			
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.progressDialog_weather_newRequest_parsing));
			progressDialog.setIndeterminate(true);
			
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}
		
		@Override
		protected Void doInBackground(ArrayList<String>... params) {
			ArrayList<String> files = params[0];
			if (files != null && files.size() > 0) {
				for(String file : files) {
					ForecastZoneLoader.loadForecastZones(getSherlockActivity(), file);
				}
			}
			
			return null;
		}
		
		/**
		 * Opens the tables to queries and restarts the area loader unless the fragment is
		 * detached. It then deletes the two zone CSV files, by fixed name, from the update
		 * directory and dismisses the dialog.
		 */
		void onZonesParsed(Void result) {
			zonesLoaded = true;
			if (!isDetached()) {
				// restartLoader rather than initLoader, because onCreate skipped the first init
				// while the import was pending.
				activity.getSupportLoaderManager().restartLoader(LOADER_AREA_NAMES, null, WeatherNewRequestFragment.this);
			}
			
			final File forecastZonesFile = new File(AppConstants.ODK_UPDATE_DIR, "Weather_NOAA_ForecastZones.csv");
			final File ndbcFile = new File(AppConstants.ODK_UPDATE_DIR, "Weather_NDBC_NWS.csv");
			
			forecastZonesFile.delete();
			ndbcFile.delete();
			
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			onZonesParsed(result);
		}
	}
}
