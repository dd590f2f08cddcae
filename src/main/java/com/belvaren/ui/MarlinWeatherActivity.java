/*
 * Shows a three-tab weather screen (wave, pressure, typhoon) and feeds each tab's fragment the
 * vessel position, taken either from a session client's location reports or from the phone's GPS.
 * onCreate builds the tabs, registers a broadcast receiver and creates the CmClient session.
 * onResume binds the session or, if it is already connected, requests location, comm log and
 * status; onPause disconnects it and stops GPS. The CmCallback methods drive the flow: onReady
 * requests location and status, onOperatingStatus may switch to GPS, and onLocationReport pushes
 * each report to all three fragments and schedules the next location request. The pendingSelect
 * flag carries a report request across a disconnected session until onReady.
 */
package com.belvaren.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.text.format.DateFormat;

import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.obvavik.utils.Logger;
import com.belvaren.AppConstants;
import com.belvaren.cm.callback.CmCallback;
import com.belvaren.cm.callback.CmClient;
import com.belvaren.cm.command.message.EmailMessage;
import com.belvaren.cm.database.ContentGateway;
import com.belvaren.data.util.SubmissionStore;
import com.belvaren.demo.R;
import com.belvaren.ui.fragment.MarlinWeatherPressureFragment;
import com.belvaren.ui.fragment.MarlinWeatherWaveFragment;
import com.belvaren.ui.fragment.TyphoonFragment;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Users can view weather and navigation related information
 */
public class MarlinWeatherActivity extends WeatherBaseActivity implements LocationListener, CmCallback {

	private static final String TAG = MarlinWeatherActivity.class.getSimpleName();

	// Update interval in milliseconds
	private static final int UPDATE_INTERVAL = 120000;

	/**
	 * Read in onCreate and onNewIntent. Its int value picks TAB_WAVE, TAB_PRESSURE or TAB_TYPHOON.
	 * Any other value, including the -1 default, leaves the tab selection unchanged.
	 */
	public static final String TAB_TO_SELECT_EXTRA = "EXTRA_TAB_TO_SELECT";
	public static final int TAB_WAVE = 1;
	public static final int TAB_PRESSURE = 2;
	public static final int TAB_TYPHOON = 3;

	/**
	 * Set to this activity in onCreate. It is used to build the new-report dialog and to look up
	 * the notification manager in onResume.
	 */
	private Context context;
	/**
	 * Opened in onCreate and opened again in onResume, both times on the same "shared_preferences"
	 * file.
	 */
	private SharedPreferences prefs;

	private ActionBar.Tab waveTab;
	private ActionBar.Tab pressureTab;
	private ActionBar.Tab typhoonTab;
	/**
	 * Registered in onCreate and unregistered and nulled in onDestroy, so it receives broadcasts
	 * for the whole life of the activity, including while it is paused.
	 */
	private BroadcastReceiver notificationReceiver;
	/**
	 * Created in onCreate with this activity as its callback, and released and nulled in
	 * onDestroy. onNewIntent and the delayed location runnable check it for null. onResume and
	 * onPause use it without a check.
	 */
	private CmClient sessionController;
	/**
	 * Each fragment is created once, in onCreate. The tab listeners add and remove these same
	 * instances, and the location callbacks update them even when their tab is not shown.
	 */
	private MarlinWeatherWaveFragment waveFragment;
	private MarlinWeatherPressureFragment pressureFragment;
	private TyphoonFragment typhoonFragment;
	/**
	 * Created with the activity, so posted runnables run on the thread that created it.
	 * onLocationReport uses it to repeat location requests every UPDATE_INTERVAL.
	 */
	private Handler handler = new Handler();
	/**
	 * Set when a report is wanted while the session is down, and cleared by onReady. The
	 * object is also the lock for that check-and-set.
	 */
	private AtomicBoolean pendingSelect;

	/**
	 * Bundle key under which the selected tab index is saved and restored: 0 wave, 1 pressure, 2
	 * typhoon, in the order the tabs are added.
	 */
	private static final String SELECTED_NAVIGATION_ITEM_KEY = "selected_navigation_item";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		setupActionBar();
		setContentView(R.layout.activity_marlinweather);

		waveFragment = new MarlinWeatherWaveFragment();
		pressureFragment = new MarlinWeatherPressureFragment();
		typhoonFragment = new TyphoonFragment();
		ActionBar actionBar = getSupportActionBar();
		// Tab navigation mode is needed for the tabs added below to show in the action bar.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		waveTab = actionBar.newTab().setText(getString(R.string.wave));
		Drawable waveTabIcon = getResources().getDrawable(R.drawable.icn_wave);
		// The 5 pixel right inset separates the icon from the tab text. The same inset is used for
		// all three tabs.
		waveTab.setIcon(new InsetDrawable(waveTabIcon, 0, 0, /*right*/5, 0));
		waveTab.setTabListener(new TabFragmentListener(waveFragment));

		pressureTab = actionBar.newTab().setText(getString(R.string.pressure));
		Drawable pressureTabIcon = getResources().getDrawable(
				R.drawable.icn_pressure);
		pressureTab.setIcon(new InsetDrawable(pressureTabIcon, 0, 0, /*right*/5, 0));
		pressureTab.setTabListener(new TabFragmentListener(pressureFragment));

		typhoonTab = actionBar.newTab().setText(getString(R.string.typhoon));
		Drawable typhoonTabIcon = getResources().getDrawable(
				R.drawable.icn_typhoon);
		typhoonTab.setIcon(new InsetDrawable(typhoonTabIcon, 0, 0, /*right*/5, 0));
		typhoonTab.setTabListener(new TabFragmentListener(typhoonFragment));
		// The first tab added becomes the selected one, so its listener adds waveFragment unless a
		// tab is selected later from the extra or from saved state.
		actionBar.addTab(waveTab);
		actionBar.addTab(pressureTab);
		actionBar.addTab(typhoonTab);

		prefs = getApplicationContext().getSharedPreferences(
				"shared_preferences", AppConstants.SDK_FLAGS);
		SharedPreferences.Editor editor = prefs.edit();
		// Writes 0 under this key each time the activity is created. commit writes synchronously
		// before onCreate continues.
		editor.putInt("SHARED_PREF_KEY_MARLIN_WEATHER", 0);
		editor.commit();

		// -1 stands for an absent extra. For example, 3 selects the typhoon tab and also stores 1
		// under weather_tab_to_open, while 5 matches no case and changes nothing.
		if (getIntent() != null && getIntent().getExtras() != null
				&& getIntent().getExtras().getInt(TAB_TO_SELECT_EXTRA, -1) != -1) {
			switch (getIntent().getExtras().getInt(TAB_TO_SELECT_EXTRA, -1)) {
				case TAB_WAVE:
					actionBar.selectTab(waveTab);
					break;
				case TAB_PRESSURE:
					actionBar.selectTab(pressureTab);
					break;
				case TAB_TYPHOON:
					actionBar.selectTab(typhoonTab);
					editor = prefs.edit();
					editor.putInt("weather_tab_to_open", 1);
					editor.commit();
					break;
			}
		}

		notificationReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Every broadcast that matches the "action_notification" filter opens a new
				// dialog, so two broadcasts show two dialogs.
				showNewReportDialog(intent);
			}
		};
		registerReceiver(notificationReceiver, new IntentFilter(
				"action_notification"));
		// The session is only constructed here. onResume starts it with bindService, and onReady
		// follows once it is up.
		sessionController = new CmClient(this, 32, this);
		// Must exist before onResume starts the session, because onReady and
		// requestReportOrDefer lock on it and would fail on null.
		pendingSelect = new AtomicBoolean(false);
	}

	@Override
	public void onNewIntent(Intent intent) { 
		// Runs when an existing instance is brought to the front with this extra. It refreshes the
		// comm log only if the session is connected. Unlike onCreate, it writes no preference for
		// the typhoon tab. getIntent still returns the creating intent, because setIntent is not
		// called here.
		if (intent != null && intent.hasExtra(TAB_TO_SELECT_EXTRA)) {

			if (sessionController != null && sessionController.isConnectedToService()) {
				sessionController.requestCommLogInfo();
			}
			switch (intent.getIntExtra(TAB_TO_SELECT_EXTRA, -1)) {
			case TAB_WAVE:
				getSupportActionBar().selectTab(waveTab);
				break;
			case TAB_PRESSURE:
				getSupportActionBar().selectTab(pressureTab);
				break;
			case TAB_TYPHOON:
				getSupportActionBar().selectTab(typhoonTab);
				break;
			}
		}
	}

	private void showNewReportDialog(Intent intent) {

		if (intent.getAction().equalsIgnoreCase(
				"action_notification")) {

			Logger.debug(TAG, "onReceive: ACTION_CATCH_NOTIFICATION");

			Logger.debug(TAG, "Got Notification");

			// The dialog cannot be cancelled, so Ok is the only way out. Ok finishes the activity
			// and starts it again with the original intent, which rebuilds the tabs and the
			// session from scratch.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Weather");
			builder.setMessage("New weather report received.")
					.setCancelable(false)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									/*
									 * Restart the activity
									 */
									Intent intent = getIntent();
									// finish current activity
									finish();
									// start a new activity
									startActivity(intent);
								}
							});

			AlertDialog alert = builder.create();
			alert.show();
		}

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restore the previously selected tab

		if (savedInstanceState.containsKey(SELECTED_NAVIGATION_ITEM_KEY)) {
			// This runs after onCreate, so a saved index replaces any tab chosen from the intent
			// extra.
			getSupportActionBar().setSelectedNavigationItem(savedInstanceState
					.getInt(SELECTED_NAVIGATION_ITEM_KEY));
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Serialize the currently selected tab

		outState.putInt(SELECTED_NAVIGATION_ITEM_KEY, getSupportActionBar().getSelectedNavigationIndex());
	}

	@Override
	public void onResume() {
		super.onResume();
		// cancel old notifications
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the notification with id 2 on every resume.
		manager.cancel(2);

		prefs = getApplicationContext().getSharedPreferences(
				"shared_preferences", AppConstants.SDK_FLAGS);

		// Start the session, or refresh it if it is already connected
		if (!sessionController.isConnectedToService())
			sessionController.bindService();
		else {
			sessionController.requestLocation();
			sessionController.requestCommLogInfo();
			sessionController.requestStatus();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (notificationReceiver != null) {
			unregisterReceiver(notificationReceiver);
			notificationReceiver = null;
		}

		if (sessionController != null) {
			sessionController.release();
			sessionController = null;
		}
	}

	/**
	 * GPS updates are removed here and not restarted by onResume. They come back only through
	 * startLocationUpdates, from onOperatingStatus or onLocationReport.
	 */
	@Override
	public void onPause() {

		// The session is only disconnected here, not released, so onResume can bind it again.
		if (sessionController.isConnectedToService())
			sessionController.disconnect();

		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Removes every GPS request registered with this activity as the listener, whether
		// startLocationUpdates ran once or several times.
		lm.removeUpdates(this);
		super.onPause();
	}

	public void setupActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
		switch (mi.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				return true;
			default:
				return super.onOptionsItemSelected(mi);
		}
	}

	/**
	 * Start the location updates for position information
	 */
	public void startLocationUpdates() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (lm != null) {
			// A last known GPS fix, if there is one, goes to the fragments at once instead of
			// waiting for the first update. Updates then come every 120000 ms with no minimum
			// distance.
			Location loc = lm
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (loc != null) {
				onLocationChanged(loc);
			}
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					UPDATE_INTERVAL, 0, this);
		}
	}

	//************************************************************
	//	CmCallback methods
	//************************************************************
	@Override
	public void onReady() {
		// Both requests are sent on every onReady. Their answers arrive through onLocationReport
		// and onOperatingStatus.
		sessionController.requestLocation();
		sessionController.requestStatus();
		
		/*
		 * Request the latest report if a request was deferred
		 */
		synchronized (pendingSelect) {
			// getAndSet reads and clears the flag in one step, so a deferred request is sent once,
			// on the first onReady after it was set.
			if (pendingSelect.getAndSet(false)) {
				sessionController.requestCommLogInfo();
			}
		}
	}

	@Override
	public void onCmDisconnected() {
	}

	@Override
	public void onDeviceConnected(int flags, BluetoothDevice connectedDevice) {
	}

	@Override
	public void onServiceStatus(int battery, int signal) {
		// Every service status report triggers one more location request.
		sessionController.requestLocation();

	}

	@Override
	public void onOperatingStatus(int status, int availableBytes, BluetoothDevice connectedDevice) {
		// Status 0 with bytes available asks for the CM status. Any other case starts GPS: for
		// example status 0 with availableBytes 0, or status 1 with 100 bytes.
		if (status == 0
				&& availableBytes > 0) {
			sessionController.requestCmStatus();
		}
		else
			startLocationUpdates();
	}

	@Override
	public void onLocationReport(boolean positionValid, String latitude,
			String longitude, int type, float course, Date messageDate,
			int messageLen, boolean statDetail) {
		final String date, time;
		// Without a message date, the fragments receive null for both the date and the time
		// strings.
		if (messageDate != null) {
			date = DateFormat.format("yyyy-MM-dd", messageDate).toString();
			time = DateFormat.format("kk:mm:ss", messageDate).toString();
		}
		else {
			date = null;
			time = null;
		}
		// A valid position from the session stops GPS. An invalid one starts GPS, so the fragments
		// get phone positions until the next valid report.
		if (positionValid)
			((LocationManager) getSystemService(Context.LOCATION_SERVICE))
					.removeUpdates(this);
		else
			startLocationUpdates();
		Logger.debug(TAG, "thoriumLocationReport");
		// All three fragments receive the same report whichever tab is selected. Each is skipped
		// only if it is null.
		if (pressureFragment != null)
			pressureFragment.onVesselUpdate(
					positionValid, date, time, latitude, longitude, course,
					type);
		if (waveFragment != null) {
			waveFragment.updateShipInfo(
					positionValid, date, time, latitude, longitude, course, type);
		}
		if (typhoonFragment != null) {
			typhoonFragment.updateVesselStatus(
					positionValid, date, time, latitude, longitude, course, type);
		}
		// Each report schedules one request 120000 ms later, so while the session stays connected
		// reports keep coming. The null check is needed because onDestroy nulls the session while
		// a posted request may still be pending.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (sessionController != null) {
					if (sessionController.isConnectedToService())
						sessionController.requestLocation();
				}
			}
		}, UPDATE_INTERVAL);
	}

	@Override
	public void onMessage(int displayMode, String message) {
	}

	@Override
	public void onRequestUpdated(final long submissionId, final long requestId, int transferType, int status,
			String message, int code) {
		
		// Only transferType 2 can show a dialog, and only when the message is not the size-limit
		// text and the code is 6, 7, 8 or 9. For example, code 7 with any other message shows the
		// dialog, while code 5 or transferType 1 shows nothing.
		if (transferType == 2) {
			if (!"Eform size over 2kb".equals(message)) {
				if (code == 6
						|| code == 8
						|| code == 7
						|| code == 9) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.form_submission_failure_dialog_title);
					builder.setMessage(message)
							.setCancelable(false)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setNegativeButton(
									R.string.form_submission_failure_dialog_negative,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									})
							.setPositiveButton(
									R.string.form_submission_failure_dialog_positive,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// The request is queued again before its submission
											// record is updated; the negative button changes neither.
											ContentGateway
													.requeueRequest(getApplicationContext(),
															requestId);
											// Marks the submission with request id requestId and
											// result 0 after the request has been queued again.
											SubmissionStore.updateSubmissionResult(
													MarlinWeatherActivity.this,
													submissionId, Long.valueOf(requestId), 0, null);
											dialog.dismiss();
										}
									});
					AlertDialog alert = builder.create();
					// An exception thrown by show is caught and ignored, so in that case no dialog
					// appears.
					try {
						alert.show();
					} catch (Exception e) {
					}
				}
			}

		}

		
	}

	@Override
	public void onResponse(EmailMessage arg0) {
	}

	@Override
	public void onWeatherForecastReceived(long arg0, String arg1) {
	}


	@Override
	public void onTransferActivity(int mode) {
		
	}

	@Override
	public void onMarlinWeatherReceived(int error) {
		
	}

	@Override
	public void onUpdateFileReceived(String error) {
		
	}

	@Override
	public void onMailboxCheckStatus(IrdSvcReturnCode error) {
		
	}

	@Override
	public void onRepeatedPdrSetupStatus(IrdSvcReturnCode error) {
		
	}

	@Override
	public void onRepeatedPdrStatus(boolean deviceFound, int state) {
		
	}

	//************************************************************
	//	LocationListener methods
	//************************************************************

	/**
	 * Update the fragments when the user location changes
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Called by the location manager and also directly by startLocationUpdates with the last
		// known fix. Each non-null fragment receives the same Location.
		if (pressureFragment != null)
			pressureFragment.onLocationUpdate(location);
		if (waveFragment != null)
			waveFragment.onLocationChanged(location);
		if (typhoonFragment != null)
			typhoonFragment.updateLocation(location);
	}

	@Override
	public void onProviderDisabled(String arg0) {
	}

	@Override
	public void onProviderEnabled(String arg0) {
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}

	@Override
	protected void handleWeatherAlert(Intent intent) {
		// If the selected tab is typhoonTab, the alert only requests a report, now or once the
		// session is ready. Otherwise the base class handles it.
		if (getSupportActionBar().getSelectedTab() == typhoonTab) {
			requestReportOrDefer();
		}
		else {
			super.handleWeatherAlert(intent);
		}
	}

	/**
	 * If the session is connected, the comm log request is sent at once. Otherwise onReady sends
	 * it later through pendingSelect.
	 */
	public void requestReportOrDefer() {
		/*
		 * Request the report now if the session is connected, otherwise
		 * remember to request it once the session is ready
		 */
		synchronized (pendingSelect) {
			// Holds the same lock as onReady, so setting the flag and consuming it never
			// interleave.
			if (sessionController != null && sessionController.isConnectedToService())
				sessionController.requestCommLogInfo();
			else
				pendingSelect.set(true);
		}
	}

	/**
	 * Adds its fragment to fragment_container when its tab is selected and removes it when the tab
	 * is unselected. Reselecting a tab does nothing, so tapping the shown tab keeps the current
	 * fragment. Since each listener holds one fragment instance, that instance's fields survive
	 * tab switches.
	 */
	private class TabFragmentListener implements
			ActionBar.TabListener {
		private Fragment fragment;

		public TabFragmentListener(Fragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			ft.add(R.id.fragment_container, fragment);
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			ft.remove(fragment);
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

		}
	}

}
