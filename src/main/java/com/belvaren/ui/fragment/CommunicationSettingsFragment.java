/*
 * Shows a Bluetooth on/off switch, a list of nearby, connected and previously saved Bluetooth
 * devices, and a status row with a signal-bar icon fed by a connection-manager client. System
 * Bluetooth broadcasts go through bluetoothReceiver, which updates the switch, the scan spinner
 * and the device list. CmClient callbacks, which may arrive off the UI thread, write the volatile
 * fields connectedDevice, thoriumStatus and signalBars and then redraw through runOnUiThread.
 * onOperatingStatus stores the status before requesting weather, and onLocationReport then
 * refreshes the icon and either rescans or rebuilds the list. Tapping a row connects or
 * disconnects that device, and shared preferences hold the registration flag, the last device's
 * name and MAC and an id taken from positive error codes.
 */
package com.belvaren.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;

import com.obvavik.utils.Logger;
import com.belvaren.AppConstants;
import com.belvaren.cm.callback.CmCallback;
import com.belvaren.cm.callback.CmClient;
import com.belvaren.cm.command.message.EmailMessage;
import com.belvaren.cm.database.ContentGateway;
import com.belvaren.data.util.SubmissionStore;
import com.belvaren.demo.R;
import com.belvaren.ui.RegistrationActivity;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.util.DeviceInfoUtil;

import fr.mellaren.thorium.services.impl.BluetoothBeaconConnection;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.jraf.android.backport.switchwidget.Switch;

public class CommunicationSettingsFragment extends com.actionbarsherlock.app.SherlockFragment implements DialogInterface.OnClickListener,
		View.OnClickListener, CompoundButton.OnCheckedChangeListener, CmCallback {
	/**
	 * Registration states pick the separator drawable and text colour in onCreateView and
	 * populateDeviceList; registrationState is set once in onCreate from the preferences flag.
	 */
	public static final int STATE_UNREGISTERED = 1;
	public static final int STATE_REGISTERED = 2;
	private static final String LOG_TAG = CommunicationSettingsFragment.class.getSimpleName();
	private Activity activity;
	/**
	 * Status icons are loaded in onCreateView, and updateThoriumIcon picks one from thoriumStatus
	 * and signalBars.
	 */
	private Drawable iconNoSignalDisabled;
	private Drawable iconNoSignal;
	private Drawable iconSignal0Bars;
	private Drawable iconSignal1Bar;
	private Drawable iconSignal2Bars;
	private Drawable iconSignal3Bars;
	private Drawable iconSignal4Bars;
	private Drawable iconSignal5Bars;

	private Drawable separatorPrimary;
	private Drawable separatorSettings;
	/**
	 * Shown when onServiceStatus reports 3 or updateDeviceStatus gets status 4; confirmShown stops
	 * a second copy until a dialog button resets it.
	 */
	private ConfirmDialogFragment keepTryingDialog;
	private com.actionbarsherlock.view.Menu optionsMenu;
	/**
	 * Filled by ACTION_FOUND during discovery; a new list is made only when discovery starts while
	 * none was running.
	 */
	private ArrayList<BluetoothDevice> discoveredDevices;
	private ColorStateList primaryTextColor;
	private ColorStateList settingsTextColor;
	private int registrationState;
	private ThoriumConnectedListener thoriumListener;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * True from onStart until onSaveInstanceState, so the dialog transaction in updateDeviceStatus
	 * is only tried before the state is saved.
	 */
	private boolean isResumed;
	private LinearLayout bluetoothListLayout;
	private CmClient connectionManager;
	/**
	 * Set by connectDevice and cleared by disconnectDevice and by switching Bluetooth off.
	 */
	private BluetoothDevice selectedDevice;
	// Bluetooth and Thorium status may be updated from background threads
	private volatile BluetoothDevice connectedDevice;
	/**
	 * 0 shows the connected text with a signal icon and 1 shows the disconnected icon;
	 * updateThoriumIcon leaves the row unchanged for any other value.
	 */
	private volatile int thoriumStatus;
	/**
	 * -1 selects the no-signal icon and 0 to 5 select the matching bar icon; it is copied from the
	 * error code of a received location report.
	 */
	private volatile int signalBars;

	// variables to cache initialized items
	private View deviceItemView;
	/**
	 * Reassigned for every row in populateDeviceList, so after the loop these refer to the last
	 * row built.
	 */
	private ImageView deviceSeparatorView;
	private ArrayList<BluetoothDevice> bluetoothDevices;
	private Switch bluetoothSwitch;
	private BluetoothAdapter bluetoothAdapter;
	private StyleableTextView bluetoothListStatusText;
	private StyleableTextView deviceNameText;
	private StyleableTextView deviceStatusText;
	private StyleableTextView deviceMacText;
	private StyleableTextView thoriumStatusText;

	/**
	 * 2 is set on onStart (when already bound) and onReady, and 1 is set by requestThoriumScan and
	 * by service statuses 1 to 3. onLocationReport rescans when it is 1, or when it is 2 and
	 * thoriumStatus is not 0.
	 */
	private int thoriumConnectionState = 0;
	private boolean isDiscovering = false;
	/**
	 * Volatile because service callbacks and the UI thread both read and set it.
	 */
	private volatile boolean confirmShown = false;

	/**
	 * The host activity must implement this, since onActivityCreated and onResume cast it
	 * directly; onCancelFilters is called when the operating status is 0.
	 */
	public interface ThoriumConnectedListener {
		public void onCancelFilters();
	}

	/**
	 * One receiver handles the adapter state, discovery start and finish, and device-found
	 * actions.
	 */
	private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				Logger.debug(LOG_TAG, "onReceive: ACTION_STATE_CHANGED");
				// A missing extra yields 0, which matches no case, so nothing happens.
				switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
				case BluetoothAdapter.STATE_OFF: 
					Logger.debug(LOG_TAG, "onReceive: ACTION_STATE_OFF");
					// activity is null before onAttach, so the menu refresh is skipped then.
					if (activity != null) {
						activity.invalidateOptionsMenu();
					}
					// setBluetoothSwitchState(enabled, checked): with the adapter fully off the
					// switch is usable again and unchecked.
					setBluetoothSwitchState(true, false);
					break;
				case BluetoothAdapter.STATE_ON:
					Logger.debug(LOG_TAG, "onReceive: ACTION_STATE_ON");
					setBluetoothSwitchState(true, true);
					// Turning Bluetooth on starts a device scan with no user action.
					startBluetoothScan();
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					Logger.debug(LOG_TAG, "onReceive: ACTION_STATE_TURNING_OFF");
					setBluetoothSwitchState(false, false);
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					Logger.debug(LOG_TAG, "onReceive: ACTION_STATE_TURNING_ON");
					setBluetoothSwitchState(false, true);
					break;
				}
			} else if (intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
				Logger.debug(LOG_TAG, "onReceive: ACTION_DISCOVERY_STARTED");
				setScanRefreshing(true);
				// A repeated start while discovering keeps the current list, so found devices keep
				// accumulating.
				if (!isDiscovering) {
					discoveredDevices = new ArrayList<BluetoothDevice>();
				}
				isDiscovering = true;
			} else if (intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
				Logger.debug(LOG_TAG, "onReceive: ACTION_DISCOVERY_FINISHED");
				setScanRefreshing(false);
				isDiscovering = false;
			} else if (intent.getAction().equalsIgnoreCase(BluetoothDevice.ACTION_FOUND)) {
				Logger.debug(LOG_TAG, "onReceive: ACTION_FOUND " + ((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).toString());
				// Devices reported outside discovery are not stored, but the list is still
				// redrawn.
				if (isDiscovering) {
					if (discoveredDevices == null) {
						discoveredDevices = new ArrayList<BluetoothDevice>();
					}
					discoveredDevices.add((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
				}
				// populateDeviceList removes duplicate addresses from this same list in place.
				populateDeviceList(discoveredDevices);
			}
		}

	};

	@Override
	public void onAttach(Activity activity) {
		this.activity = activity;
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		thoriumListener = (ThoriumConnectedListener) getSherlockActivity();

		// Receivers are registered only when an adapter exists; onPause's single
		// unregisterReceiver removes this receiver for all four filters.
		if (bluetoothAdapter != null) {
			getSherlockActivity().registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
			getSherlockActivity().registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
			getSherlockActivity().registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
			getSherlockActivity().registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		}
	}

	/**
	 * Set up variables and instances bound for lifecycle of the program
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The adapter is null on hardware without Bluetooth, which is why most methods check it.
		bluetoothAdapter = BluetoothBeaconConnection.getBluetoothAdapter(getSherlockActivity().getApplicationContext());
		connectionManager = new CmClient(getSherlockActivity(), 16, this);
		setHasOptionsMenu(true);
		prefs = getSherlockActivity().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
		prefsEditor = prefs.edit();
		// The registration flag decides whether the action bar gets an up button and which colours
		// the list uses.
		if (prefs.getBoolean("SHARED_PREF_KEY_REGISTRATION_ISREGISTRATIONCOMPLETE", false)) {
			registrationState = STATE_REGISTERED;
		} else {
			registrationState = STATE_UNREGISTERED;
		}
		// Must run after registrationState is set, because it reads that field.
		updateActionBar();
	}

	@Override
	public void onPause() {
		if (bluetoothAdapter != null) {
			try {
				// If the receiver is not currently registered, the IllegalArgumentException is
				// swallowed.
				getSherlockActivity().unregisterReceiver(bluetoothReceiver);
			} catch (IllegalArgumentException e) {
				// do nothing
			}

		}
		// Discovery is a system-wide operation, so it is stopped when the fragment leaves the
		// foreground.
		if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		thoriumListener = (ThoriumConnectedListener) getSherlockActivity();
		if (bluetoothAdapter != null) {
			getSherlockActivity().registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
			getSherlockActivity().registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
			getSherlockActivity().registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
			getSherlockActivity().registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		}
	}

	/**
	 * Update the action bar's home button based on registration status
	 */

	public void updateActionBar() {
		// Only registered users get the up button; in the unregistered state the action bar is
		// left as it is.
		if (registrationState == STATE_REGISTERED) {
			getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Create options menu
	 */

	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater menuInflater) {
		optionsMenu = menu;
		// The scan item is inflated only when an adapter exists, so setScanRefreshing finds no
		// item otherwise.
		if (bluetoothAdapter != null) {
			menuInflater.inflate(R.menu.activity_communicationsettings, menu);
			// Restores the spinner if discovery was already running when the menu was rebuilt.
			if (bluetoothAdapter.isDiscovering()) {
				setScanRefreshing(true);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {

		case android.R.id.home: 
			NavUtils.navigateUpFromSameTask(getSherlockActivity());
			break;

		case R.id.menuItem_communicationSettings_scanBluetoothDevices: 
			// The scan item exists only when the adapter is non-null, since the menu is inflated
			// only in that case.
			if (bluetoothAdapter.isEnabled()) {
				setScanRefreshing(true);
				startBluetoothScan();
			}
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Set the refresh indicator spinner on bluetooth scan
	 * 
	 * @param enabled
	 */

	public void setScanRefreshing(boolean enabled) {
		// optionsMenu is null until onCreateOptionsMenu runs; the spinner is shown by swapping in
		// a progress action view.
		if (optionsMenu != null) {
			com.actionbarsherlock.view.MenuItem menuItem = optionsMenu.findItem(R.id.menuItem_communicationSettings_scanBluetoothDevices);
			if (menuItem != null) {
				if (enabled) {
					menuItem.setActionView(R.layout.menuitem_refresh);
				} else {
					menuItem.setActionView((View) null);
				}
			}
		}
	}

	/**
	 * Changes the bluetooth list layout accordingly (configure top separator color)
	 * Initialize widgets used in fragment
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_communicationsettings, null);
		LinearLayout scrollContainer = (LinearLayout) view.findViewById(R.id.linearLayout_communicationSettings_scrollContainer);
		bluetoothSwitch = (Switch) view.findViewById(R.id.switch_communicationSettings_bluetooth);
		// The listener is attached before setChecked, so a state change here calls
		// onCheckedChanged; because the switch matches the adapter, that call does not toggle
		// Bluetooth.
		bluetoothSwitch.setOnCheckedChangeListener(this);
		if (bluetoothAdapter != null) {
			bluetoothSwitch.setChecked(bluetoothAdapter.isEnabled());
		} else {
			bluetoothSwitch.setChecked(false);
		}
		bluetoothListStatusText = (StyleableTextView) view.findViewById(R.id.txt_communicationSettings_bluetoothListStatus);
		bluetoothListLayout = (LinearLayout) view.findViewById(R.id.linearLayout_communicationSettings_bluetoothList);
		thoriumStatusText = (StyleableTextView) view.findViewById(R.id.txt_communicationSettings_thoriumStatus_value);
		iconNoSignalDisabled = getSherlockActivity().getResources().getDrawable(R.drawable.thorium_no_signal_disabled);
		iconNoSignal = getSherlockActivity().getResources().getDrawable(R.drawable.thorium_no_signal);
		iconSignal0Bars = getSherlockActivity().getResources().getDrawable(R.drawable.thorium_signal_0_bars);
		iconSignal1Bar = getSherlockActivity().getResources().getDrawable(R.drawable.thorium_signal_1_bar);
		iconSignal2Bars = getSherlockActivity().getResources().getDrawable(R.drawable.thorium_signal_2_bars);
		iconSignal3Bars = getSherlockActivity().getResources().getDrawable(R.drawable.thorium_signal_3_bars);
		iconSignal4Bars = getSherlockActivity().getResources().getDrawable(R.drawable.thorium_signal_4_bars);
		iconSignal5Bars = getSherlockActivity().getResources().getDrawable(R.drawable.thorium_signal_5_bars);
		separatorPrimary = getSherlockActivity().getResources().getDrawable(R.drawable.clsa_listseparator_primary);
		separatorSettings = getSherlockActivity().getResources().getDrawable(R.drawable.clsa_listseparator_settings);
		// Recreated with every view, with this fragment as its button listener.
		keepTryingDialog = new ConfirmDialogFragment(getActivity().getString(R.string.comm_confirm_keep_trying), getActivity().getString(R.string.ok), this);

		// Assign variables to UI elements
		ImageView bluetoothListHeaderSeparator = (ImageView) view.findViewById(R.id.img_communicationSettings_bluetoothListHeaderSeparator);
		ImageView thoriumHeaderSeparator = (ImageView) view.findViewById(R.id.img_communicationSettings_thoriumHeaderSeparator);

		// Assign variables to color resources
		primaryTextColor = getResources().getColorStateList(R.color.clsa_textcolor_primary_text);
		settingsTextColor = getResources().getColorStateList(R.color.clsa_textcolor_settings_text);

		// Unregistered users get the primary separators and registered users the settings
		// separators, matching the row styling in populateDeviceList.
		switch (registrationState) {
		case CommunicationSettingsFragment.STATE_UNREGISTERED:
			Drawable drawable = getSherlockActivity().getResources().getDrawable(R.drawable.clsa_listseparator_primary);
			bluetoothListHeaderSeparator.setImageDrawable(drawable);
			thoriumHeaderSeparator.setImageDrawable(drawable);
			break;
		case CommunicationSettingsFragment.STATE_REGISTERED:
			drawable = getSherlockActivity().getResources().getDrawable(R.drawable.clsa_listseparator_settings);
			bluetoothListHeaderSeparator.setImageDrawable(drawable);
			thoriumHeaderSeparator.setImageDrawable(drawable);
			break;
		}

		return view;
	}

	@Override
	/**
	 * Bind to the connection service, or request the transfer status if already bound.
	 */
	public void onStart() {
		super.onStart();

		// If the service is not bound yet, onReady later does the status request; if it is already
		// bound, the request is made here with the same state 2.
		if (!connectionManager.isConnectedToService()) {
			connectionManager.bindService();
		} else {
			if (bluetoothListStatusText != null) {
				bluetoothListStatusText.setText(R.string.text_communicationSettings_bluetoothDevicesList_checking_status);
			}
			thoriumConnectionState = 2;
			connectionManager.requestTransferStatus();
		}


		// Overrides the checking-status text whenever Bluetooth is missing or off.
		if ((bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) && bluetoothListStatusText != null) {
			bluetoothListStatusText.setText(R.string.text_communicationSettings_bluetoothDevicesList_bluetoothOff);
		}
		isResumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		isResumed = false;
	}

	@Override
	public void onStop() {
		// Unbinds on every stop; onStart binds again when the fragment returns.
		if (connectionManager.isConnectedToService()) {
			connectionManager.disconnect();
		}
		if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Released once, and the field is nulled so it is not released twice.
		if (connectionManager != null) {
			connectionManager.release();
			connectionManager = null;
		}
		super.onDestroy();
	};

	@Override
	/**
	 * Actions once Bluetooth Switch has been flipped
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Retries fetching the adapter, and on failure unchecks the switch. That re-enters this
		// method with false, and the next setChecked(false) changes nothing and fires no listener,
		// so the calls stop there.
		if (bluetoothAdapter == null) {
			bluetoothAdapter = BluetoothBeaconConnection.getBluetoothAdapter(getSherlockActivity().getApplicationContext());
			if (bluetoothAdapter == null) {
				Logger.error(LOG_TAG, "Unable to get bluetooth adapter!");
				bluetoothSwitch.setChecked(false);
				return;
			}
		}
		switch (buttonView.getId()) {
		case R.id.switch_communicationSettings_bluetooth: 

			// Stays true when the adapter already matches the switch, so no failure toast appears.
			Boolean result = true;

			if (isChecked && !bluetoothAdapter.isEnabled()) {
				// enable and disable only start the change; the final state comes back through
				// bluetoothReceiver.
				result = bluetoothAdapter.enable();
			} else if (!isChecked && bluetoothAdapter.isEnabled()) {
				result = bluetoothAdapter.disable();
			}
			if (!result) {
				Toast.makeText(getSherlockActivity(), R.string.toast_communicationSettings_bluetoothToggleFailed, Toast.LENGTH_LONG).show();
			}
			// Switching off clears the list and status at once without waiting for the broadcast.
			// It resets signalBars to -1 and thoriumStatus to 1 so updateThoriumIcon shows the
			// disabled icon.
			if (!isChecked) {
				bluetoothListStatusText.setText(R.string.text_communicationSettings_bluetoothDevicesList_bluetoothOff);
				// hide remaining devices
				bluetoothListLayout.removeAllViews();
				bluetoothListLayout.setVisibility(ViewGroup.GONE); 
				bluetoothListLayout.setEnabled(true);
				bluetoothListStatusText.setVisibility(ViewGroup.VISIBLE); 
				selectedDevice = null;
				connectedDevice = null;
				signalBars = -1;
				thoriumStatus = 1;
				updateThoriumIcon();
			}

			break;
		default: 

		}
	}

	public void setBluetoothSwitchState(boolean enabled, boolean checked) {
		// Calls from other threads are dropped; registered broadcasts are delivered on the main
		// thread, so receiver calls get through.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			bluetoothSwitch.setEnabled(enabled);
			// This can fire onCheckedChanged; for example STATE_OFF with the switch checked leads
			// to onCheckedChanged(false), which finds the adapter already off and only clears the
			// list.
			bluetoothSwitch.setChecked(checked);
		}
	}

	/**
	 * Requests the transfer status from the connection service
	 * @return true if the request was submitted, false otherwise
	 */
	public boolean requestThoriumScan() {
		boolean requested = false;
		if (bluetoothAdapter.isEnabled() && connectionManager != null && connectionManager.isConnectedToService()) {
			// State 1 makes the next location report start a Bluetooth rescan.
			thoriumConnectionState = 1;
			requested = connectionManager.requestTransferStatus();
		}
		return requested;

	}

	/**
	 * Prepares adapter for bluetooth scan and commands adapter to scan.  Also removes controls from view.
	 * @return true if the adapter is enabled and discovery was requested, false otherwise
	 */
	public boolean startBluetoothScan() {
		Logger.debug(LOG_TAG, "startBluetoothScan");
		boolean result = true;
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			Logger.debug(LOG_TAG, "startBluetoothScan: isEnabled");
			// Any running discovery is cancelled first so the scan restarts from the beginning.
			if (bluetoothAdapter.isDiscovering()) {
				bluetoothAdapter.cancelDiscovery();
			}
			bluetoothAdapter.startDiscovery();
			Logger.debug(LOG_TAG, "startBluetoothScan: starting Discovery");
			if (bluetoothDevices != null) {
				// This list may be the same object as discoveredDevices, since populateDeviceList
				// keeps the caller's list, so clearing it empties that list too.
				bluetoothDevices.clear();
				Logger.debug(LOG_TAG, "startBluetoothScan: clear bluetoothDevicesList");
			}
			// hide remaining devices
			bluetoothListLayout.removeAllViews();
			bluetoothListLayout.setVisibility(ViewGroup.GONE);
			bluetoothListLayout.setEnabled(true);
			bluetoothListStatusText.setText(R.string.text_communicationSettings_bluetoothDevicesList_scanning);
			bluetoothListStatusText.setVisibility(ViewGroup.VISIBLE);

		} else {
			// With no adapter, or Bluetooth off, the method returns false and leaves the UI
			// untouched.
			result = false;
		}

		return result;
	}

	/**
	 * Commands adapter to stop bluetooth scanning
	 */
	public void cancelDiscovery() {
		if (bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}
	}

	/**
	 * Procedure to populate a scrollable list of devices from given or default parameter
	 * @param devices - devices to add to the scrollable list.  The connected device and the saved device are added as well
	 */
	public void populateDeviceList(ArrayList<BluetoothDevice> devices) {
		// Keeps the caller's list itself and deduplicates it by address in place; for example [A,
		// B, A] becomes [A, B].
		bluetoothDevices = devices;
		HashMap<String, Boolean> addresses = new HashMap<String, Boolean>();
		if (bluetoothDevices == null) {
			bluetoothDevices = new ArrayList<BluetoothDevice>();
		} else {
			Iterator<BluetoothDevice> iterator = bluetoothDevices.iterator();
			while (iterator.hasNext()) {
				BluetoothDevice nextDevice = iterator.next();
				if (addresses.containsKey(nextDevice.getAddress())) {
					iterator.remove();
				} else {
					addresses.put(nextDevice.getAddress(), true);
				}
			}
		}
		// The connected device is appended when discovery did not report it, so it always has a
		// row.
		if (connectedDevice != null && !addresses.containsKey(connectedDevice.getAddress())) {
			bluetoothDevices.add(connectedDevice);
		}
		// The saved MAC is written by onDeviceConnected.
		String savedDeviceMac = prefs.getString("SHARED_PREF_KEY_REGISTRATION_BLUETOOTHMAC", "");
		// The saved device is added only if the address is non-empty, differs from the connected
		// device and is not already listed. A saved MAC equal to the connected one therefore gives
		// a single row.
		if (savedDeviceMac != null && savedDeviceMac.length() > 0 && ( connectedDevice == null || connectedDevice != null && !savedDeviceMac.equals(connectedDevice.getAddress())) && !addresses.containsKey(savedDeviceMac)) {
			BluetoothDevice device;
			try {
				if (bluetoothAdapter != null) {
					// getRemoteDevice throws IllegalArgumentException for a malformed address; it
					// is logged and no row is added.
					device = bluetoothAdapter.getRemoteDevice(savedDeviceMac);
					bluetoothDevices.add(device);
					Logger.debug(LOG_TAG, "Added device " + savedDeviceMac);
				}
			} catch (IllegalArgumentException iae) {
				Logger.errorWithStackTrace(LOG_TAG, "Bad device MAC address: " + savedDeviceMac, iae);
			}
		}

		if (bluetoothDevices == null) {
			bluetoothListStatusText.setVisibility(ViewGroup.VISIBLE);
			bluetoothListLayout.setVisibility(ViewGroup.INVISIBLE);
			bluetoothListStatusText.setText(R.string.text_communicationSettings_bluetoothDevicesList_empty);
		} else if (bluetoothDevices.size() == 0) {
			bluetoothListStatusText.setVisibility(ViewGroup.VISIBLE);
			bluetoothListLayout.setVisibility(ViewGroup.INVISIBLE);
			bluetoothListStatusText.setText(R.string.text_communicationSettings_bluetoothDevicesList_empty);
		} else if (bluetoothDevices.size() > 0) { // Display remaining devices
			// Every call rebuilds all rows from scratch.
			bluetoothListLayout.removeAllViews();
			for (int i = 0; i < bluetoothDevices.size(); i++) { // For each device found, display it in layout
				try {
					BluetoothDevice device = bluetoothDevices.get(i);
					deviceItemView = null;
					deviceItemView = getSherlockActivity().getLayoutInflater().inflate(R.layout.item_list_communicationsettings_bluetoothdevices, bluetoothListLayout, false);
					deviceSeparatorView = (ImageView) deviceItemView.findViewById(R.id.img_item_list_communicationSettings_bluetoothdevices_listSeparator); // top separator
					deviceNameText = (StyleableTextView) deviceItemView.findViewById(R.id.txt_item_list_communicationsettings_bluetoothdevices_deviceName); // device name
					deviceStatusText = (StyleableTextView) deviceItemView.findViewById(R.id.txt_item_list_communicationsettings_bluetoothdevices_deviceStatus); // device status
					deviceMacText = (StyleableTextView) deviceItemView.findViewById(R.id.txt_item_list_communicationsettings_bluetoothdevices_deviceMacAddress); // device MAC Address
					// The address tag is how onClick and updateDeviceStatus map a row back to its
					// device.
					deviceItemView.setTag(device.getAddress());
					deviceNameText.setText(device.getName());
					deviceMacText.setText(device.getAddress());

					// A connected device shows "connected" in place of its bond state.
					if (connectedDevice != null && connectedDevice.getAddress().equals(device.getAddress())) {
						deviceStatusText.setText(R.string.text_communicationSettings_bluetoothDevice_statusConnected);
					} else {
						switch (device.getBondState()) {
						case BluetoothDevice.BOND_BONDED: // 12
							deviceStatusText.setText(R.string.text_communicationSettings_bluetoothDevice_statusBonded);
							break;
						case BluetoothDevice.BOND_BONDING: // 11
							deviceStatusText.setText(R.string.text_communicationSettings_bluetoothDevice_statusBonding);
							break;
						case BluetoothDevice.BOND_NONE: // 10
							deviceStatusText.setText(R.string.text_communicationSettings_bluetoothDevice_statusNone);
							break;
						default:
						}
					}
				} catch (NullPointerException npe) {
					// A NullPointerException while filling a row is logged rather than ending the
					// loop.
					Logger.errorWithStackTrace(LOG_TAG, npe.getMessage(), npe);
				}

				// Colours and separator follow the registration state, as the header separators do
				// in onCreateView.
				switch (registrationState) {
				case STATE_UNREGISTERED:
					deviceSeparatorView.setImageDrawable(separatorPrimary);
					deviceMacText.setTextColor(primaryTextColor);
					deviceNameText.setTextColor(primaryTextColor);
					deviceStatusText.setTextColor(primaryTextColor);
					break;
				case STATE_REGISTERED:
					deviceSeparatorView.setImageDrawable(separatorSettings);
					deviceMacText.setTextColor(settingsTextColor);
					deviceNameText.setTextColor(settingsTextColor);
					deviceStatusText.setTextColor(settingsTextColor);
					break;
				}
				// Row taps go to onClick(View), which connects or disconnects the tapped device.
				deviceItemView.setOnClickListener(this);
				bluetoothListLayout.addView(deviceItemView);
			}
			// Once rows exist, the status text is hidden and the list shown.
			bluetoothListStatusText.setVisibility(ViewGroup.GONE);
			bluetoothListLayout.setVisibility(ViewGroup.VISIBLE);

		}
	}

	/**
	 * Called from onDeviceConnected; the work runs on the UI thread and only for a device already
	 * in the list. Status 0 marks it connected, 1 and 2 show failure toasts, 3 and 4 fall through
	 * to the bond-state text, 4 also shows the dialog, and other codes return.
	 */
	public void updateDeviceStatus(BluetoothDevice device, int status) {
		if (device != null) {
			Logger.debug(LOG_TAG, "Updating for device: " + device);
			if (bluetoothDevices != null && bluetoothDevices.contains(device)) {
				Logger.debug(LOG_TAG, "Found device in list.");
				getSherlockActivity().runOnUiThread(new Runnable() {
					public void run() {
						// Re-enables the list that connectDevice or disconnectDevice disabled, so
						// taps work again.
						bluetoothListLayout.setEnabled(true);
						View view = bluetoothListLayout.findViewWithTag(device.getAddress());
						if (view != null) {
							Logger.debug(LOG_TAG, "Updateing " + view + " with status " + status);
							StyleableTextView statusView = (StyleableTextView) view.findViewById(R.id.txt_item_list_communicationsettings_bluetoothdevices_deviceStatus);
							switch (status) {
							case 0:
								statusView.setText(R.string.text_communicationSettings_bluetoothDevice_statusConnected);
								thoriumStatusText.setText(R.string.text_communicationSettings_thoriumStatus_connecting);
								return;
							case 1:
								statusView.setText(R.string.text_communicationSettings_bluetoothDevice_statusNone);
								Toast.makeText(getSherlockActivity(),
										R.string.toast_communicationSettings_bluetoothConnectionFailed_noBluetoothAdapter,
										Toast.LENGTH_LONG).show();
								return;
							case 2:
								statusView.setText(R.string.text_communicationSettings_bluetoothDevice_statusNone);
								Toast.makeText(getSherlockActivity(),
										R.string.toast_communicationSettings_bluetoothConnectionFailed_incorrectDevice,
										Toast.LENGTH_LONG).show();
								return;
							case 3:
								break;
							case 4:
								// Shown once per dismissal, and only before the state is saved.
								if (!confirmShown && isResumed) {
									FragmentManager fm = getSherlockActivity().getSupportFragmentManager();
									FragmentTransaction ft = fm.beginTransaction();
									// Any earlier fragment with the same tag is removed so only
									// one confirm dialog stays in the stack.
									Fragment prev = fm.findFragmentByTag("comm_confirm");
									if (prev != null) {
										ft.remove(prev);
									}
									ft.addToBackStack(null);
									keepTryingDialog.showInTransaction(ft, "comm_confirm", true);
									confirmShown = true;
								}

								break;
							default: 
								return;
							}
							// Only statuses 3 and 4 reach here, and the row then shows its current
							// bond state.
							switch (device.getBondState()) {
							case BluetoothDevice.BOND_BONDED:
								statusView.setText(R.string.text_communicationSettings_bluetoothDevice_statusBonded);
								break;
							case BluetoothDevice.BOND_BONDING:
								statusView.setText(R.string.text_communicationSettings_bluetoothDevice_statusBonding);
								break;
							case BluetoothDevice.BOND_NONE:
								statusView.setText(R.string.text_communicationSettings_bluetoothDevice_statusNone);
								break;
							default:

							}

						} else { // Can't find view to reflect updates
							Logger.debug(LOG_TAG, "Can't find view! " + device + "(" + device.hashCode() + ")");
						}
					}
				});
			}
		} else {
			Logger.debug(LOG_TAG, "updateBluetoothDevice null device!");
		}
	}

	/**
	 * Reuses the bounds of the text view's current left compound drawable, so one must be set; a
	 * zero-width result falls back to 40 by 40 pixels.
	 */
	private void updateThoriumIcon() {
		Rect bounds = thoriumStatusText.getCompoundDrawables()[0].getBounds();
		if (bounds.width() == 0) {
			Logger.debug(LOG_TAG, "Zero width bounds?");
			bounds = new Rect(0, 0, 40, 40);
		}
		switch (thoriumStatus) {
		// Connected: marks registration complete and sets the 0-bar icon, then replaces it by
		// signalBars. For example 3 gives the 3-bar icon, while a value outside -1 to 5 keeps the
		// 0-bar icon.
		case 0:
			thoriumStatusText.setText(R.string.text_communicationSettings_thoriumStatus_connected);
			RegistrationActivity.registrationCompleted = true;
			iconSignal0Bars.setBounds(bounds);
			thoriumStatusText.setCompoundDrawables( iconSignal0Bars , null , null , null );
			switch (signalBars) {
			case -1:
				iconNoSignal.setBounds(bounds);
				thoriumStatusText.setCompoundDrawables(iconNoSignal, null, null, null);
				break;
			case 0:
				iconSignal0Bars.setBounds(bounds);
				thoriumStatusText.setCompoundDrawables(iconSignal0Bars, null, null, null);
				break;
			case 1:
				iconSignal1Bar.setBounds(bounds);
				thoriumStatusText.setCompoundDrawables(iconSignal1Bar, null, null, null);
				break;
			case 2:
				iconSignal2Bars.setBounds(bounds);
				thoriumStatusText.setCompoundDrawables(iconSignal2Bars, null, null, null);
				break;
			case 3:
				iconSignal3Bars.setBounds(bounds);
				thoriumStatusText.setCompoundDrawables(iconSignal3Bars, null, null, null);
				break;
			case 4: 
				iconSignal4Bars.setBounds(bounds);
				thoriumStatusText.setCompoundDrawables(iconSignal4Bars, null, null, null);
				break;
			case 5: 
				iconSignal5Bars.setBounds(bounds);
				thoriumStatusText.setCompoundDrawables(iconSignal5Bars, null, null, null);
				break;
			default:
				break;
			}
			break;

		// Disconnected shows the disabled icon; statuses other than 0 and 1 leave the text and
		// icon as they were.
		case 1:
			thoriumStatusText.setText(R.string.text_communicationSettings_thoriumStatus_disconnected);
			iconNoSignalDisabled.setBounds(bounds);
			thoriumStatusText.setCompoundDrawables(iconNoSignalDisabled, null, null, null);
			break;
		}
	}

	/**
	 * Disables the list so onClick ignores taps until updateDeviceStatus re-enables it.
	 */
	public void connectDevice(BluetoothDevice device) {
		selectedDevice = device;
		connectionManager.connectToDevice(device);
		bluetoothListLayout.setEnabled(false);
	}

	public void disconnectDevice(BluetoothDevice device) {
		selectedDevice = null;
		connectionManager.disconnectDevice();
		bluetoothListLayout.setEnabled(false);
	}

	@Override
	public void onClick(View v) {

		// Taps are ignored while the list is empty or disabled during a pending connect or
		// disconnect.
		if (bluetoothDevices != null && !bluetoothDevices.isEmpty() && bluetoothListLayout.isEnabled()) {
			for (int i = 0; i < bluetoothDevices.size(); i++) {
				BluetoothDevice bluetoothDevice = bluetoothDevices.get(i);
				if (v.getTag() != null && v.getTag().equals(bluetoothDevice.getAddress())) {
					Logger.debug(LOG_TAG, "Device: " + bluetoothDevice.getAddress() + " Reported: "+(connectedDevice != null ? connectedDevice.getAddress() : "None"));
					// Tapping the connected device disconnects it, and tapping any other device
					// connects to it; the row text shows the pending action.
					if (connectedDevice != null && bluetoothDevice.getAddress().equals(connectedDevice.getAddress())) {
						disconnectDevice(bluetoothDevice);
						((StyleableTextView)v.findViewById(R.id.txt_item_list_communicationsettings_bluetoothdevices_deviceStatus)).setText(R.string.text_communicationSettings_bluetoothDevice_statusDisconnecting);
					} else {
						connectDevice(bluetoothDevice);
						((StyleableTextView)v.findViewById(R.id.txt_item_list_communicationsettings_bluetoothdevices_deviceStatus)).setText(R.string.text_communicationSettings_bluetoothDevice_statusConnecting);
					}
					break;
				}
			}
		} else {
			return;
		}

	}

	/**
	 * Service binding callback: sets state 2 and requests the transfer status, as onStart does
	 * when already bound.
	 */
	@Override
	public void onReady() {
		thoriumConnectionState = 2;
		if (bluetoothListStatusText != null && bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			bluetoothListStatusText.setText(R.string.text_communicationSettings_bluetoothDevicesList_checking_status);
		}
		connectionManager.requestTransferStatus();
		Logger.debug(LOG_TAG, "cmConnected");
	}

	@Override
	public void onCmDisconnected() {
		Logger.debug(LOG_TAG, "cmDisconnected");
	}

	@Override
	public void onMessage(int typeCode, String message) {
		Logger.debug(LOG_TAG, "thoriumError");
	}

	@Override
	public void onRepeatedPdrSetupStatus(IrdSvcReturnCode rc) {
	}

	@Override
	public void onOperatingStatus(int status, int errorCode, BluetoothDevice device) {
		Logger.debug(LOG_TAG, "thoriumStatusReport");
		Logger.debug(LOG_TAG, "Status: " + status);
		if (device != null) {
			Logger.debug(LOG_TAG, "Device: " + device.getAddress());
		}
		// A positive error code is saved as a string id; for example 1234 is stored as "1234".
		if (errorCode > 0) {
			prefsEditor.putString("SHARED_PREF_KEY_REGISTRATION_THORIUMID", String.valueOf(errorCode));
			prefsEditor.commit();
		}
		// Status 0 records the reporting device as connected and tells the host to cancel its
		// filters; any other status clears it.
		if (status == 0) {
			thoriumListener.onCancelFilters();
			connectedDevice = device;
		} else {
			connectedDevice = null;
		}
		// thoriumStatus is set before the weather request, so the UI refresh in onLocationReport
		// sees the new status.
		thoriumStatus = status;
		connectionManager.requestMarlinWeather();
	}

	@Override
	public void onServiceStatus(int status, int errorCode) {
		Logger.debug(LOG_TAG, "thoriumConnectionUpdated");
		// Statuses 1, 2 and 3 set state 1, so the next location report rescans; any other status
		// sets 0.
		if (status == 2 || status == 1 || status == 3) {
			thoriumConnectionState = 1;
		} else {
			thoriumConnectionState = 0;
		}
		// Status 3 shows the keep-trying dialog unless one is already up.
		if (status == 3 && !confirmShown) {
			DeviceInfoUtil.replaceFragment(getSherlockActivity().getSupportFragmentManager(), keepTryingDialog, keepTryingDialog.getTag());
			confirmShown = true;
		}
		// Every service status update triggers a new transfer-status request.
		connectionManager.requestTransferStatus();
		if (errorCode > 0) {
			prefsEditor.putString("SHARED_PREF_KEY_REGISTRATION_THORIUMID", String.valueOf(errorCode));
			prefsEditor.commit();
		}
	}

	@Override
	public void onRequestUpdated(long submissionId, long requestId, int transferState, int progress, String msg,
			int errorCode) {
		Logger.debug(LOG_TAG, "onRequestUpdated");
		// The failure dialog appears only for transfer state 2 with error code 6 to 9, and not for
		// the message about form size.
		if (transferState == 2
				&& !"Eform size over 2kb".equals(msg)
				&& (errorCode == 6 || errorCode == 8 || errorCode == 7 || errorCode == 9)) {
			// getActivity is null once detached, and then no dialog is built.
			if (getActivity() != null) {
				final long id = submissionId;
				final long rid = requestId;
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				builder.setTitle(R.string.form_submission_failure_dialog_title);
				builder.setMessage(msg)
				.setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setNegativeButton(R.string.form_submission_failure_dialog_negative,
						new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.cancel();
					}
				})
				.setPositiveButton(R.string.form_submission_failure_dialog_positive,
						new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						// Retry requeues the request and resets the stored submission result to 0
						// with no message.
						ContentGateway.requeueRequest(getActivity()
								.getApplicationContext(), rid);
						SubmissionStore.updateSubmissionResult(getActivity(), id, rid, 0, null);
						dialog.dismiss();
					}
				});

				AlertDialog alert = builder.create();
				// Any exception from show is ignored.
				try {
					alert.show();
				} catch (final Exception e) {
					// ignore
				}
			}
		}
	}

	@Override
	public void onResponse(EmailMessage msg) {
	}

	@Override
	public void onMailboxCheckStatus(IrdSvcReturnCode rc) {
	}

	@Override
	public void onLocationReport(boolean received, String dominantSatId, String providerName, int dominantSignalStr,
			float snr, Date date, int errorCode, boolean isMarlinSearchInProgress) {
		Logger.debug(LOG_TAG, "thoriumLocationReport");
		if (received) {
			// A received report copies its error code into signalBars; a missed report sets -1,
			// the no-signal icon.
			signalBars = errorCode;
		} else {
			signalBars = -1;
		}
		getSherlockActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateThoriumIcon();
				// State 1, or state 2 without a connected status, starts a new scan. Otherwise the
				// list is rebuilt from an empty list, which still shows the connected and saved
				// devices.
				if (thoriumConnectionState == 1 || (thoriumConnectionState == 2 && thoriumStatus != 0)) {
					startBluetoothScan();
				} else {
					populateDeviceList(new ArrayList<BluetoothDevice>());									
				}
			}
		});
	}

	@Override
	public void onWeatherForecastReceived(long transId, String path) {
	}

	@Override
	public void onDeviceConnected(int status, BluetoothDevice device) {
		// The name and MAC are saved for every non-null device whatever the status, so later list
		// builds add it as the saved device.
		if (device != null) {
			Logger.debug(LOG_TAG, "bluetoothConnectionUpdated: device = " + device.getName() + " status = " + status);
			updateDeviceStatus(device, status);
			prefsEditor.putString("SHARED_PREF_KEY_REGISTRATION_BLUETOOTHNAME", device.getName());
			prefsEditor.putString("SHARED_PREF_KEY_REGISTRATION_BLUETOOTHMAC", device.getAddress());
			prefsEditor.commit();
		} else {
			Logger.debug(LOG_TAG, "Null pointer returned in bluetoothConnectionUpdated.  Status: " + status);
		}
	}

	@Override
	public void onTransferActivity(int statusCode) {
	}

	@Override
	public void onRepeatedPdrStatus(boolean thoriumConnected, int marlinStatus) {
	}

	@Override
	/**
	 * Dialog event listener
	 */
	public void onClick(DialogInterface dialogInterface, int which) {
		// Only the keep-trying dialog is handled; any button other than positive disconnects the
		// device. Resetting confirmShown lets the dialog appear again.
		if (dialogInterface == keepTryingDialog.getDialog()) {
			if (which != DialogInterface.BUTTON_POSITIVE) {
				connectionManager.disconnectDevice();
			}
			keepTryingDialog.dismiss();
			confirmShown = false;
		}
	}

	@Override
	public void onMarlinWeatherReceived(int errorCode) {

	}

	@Override
	public void onUpdateFileReceived(String error) {

	}
}
