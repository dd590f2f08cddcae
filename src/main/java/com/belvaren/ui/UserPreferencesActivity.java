/*
 * Settings screen for location format, speed unit, counter, form instructions and unit email, plus
 * regular position reporting on Ix devices. Radio groups save to shared preferences as soon as the
 * user changes them, with a toast for each. On Ix devices a CmClient is bound in onCreate and
 * released in onDestroy. Reporting changes are only sent as requests; the switch and the stored
 * values are then updated from onRepeatedPdrSetupStatus and onRepeatedPdrStatus. onReady and
 * onResume ask for the current status so the switch follows the service.
 */
package com.belvaren.ui;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;

import com.actionbarsherlock.view.MenuItem;
import com.obvavik.utils.Logger;
import com.belvaren.AppConstants;
import com.belvaren.cm.callback.CmCallback;
import com.belvaren.cm.callback.CmClient;
import com.belvaren.cm.command.message.EmailMessage;
import com.belvaren.demo.R;
import com.belvaren.util.DeviceInfoUtil;

import java.util.Date;

import org.jraf.android.backport.switchwidget.Switch;
import org.raltalor.collect.android.utilities.FormUtils;

public class UserPreferencesActivity extends WeatherBaseActivity implements CmCallback,
		EditFrequencyDialogFragment.FrequencyEditListener,
		EditEmailDialogFragment.EmailEditListener {

	/** Setup Variables */
	private static final String TAG = UserPreferencesActivity.class.getSimpleName();
	public static Menu optionsMenu;
	private RadioButton locationButtonOne;
	private RadioButton locationButtonTwo;
	private RadioButton locationButtonThree;
	private RadioButton counterActiveButton;
	private RadioButton counterDeactiveButton;
	private RadioButton mphButton;
	private RadioButton knotsButton;
	private RadioButton kmButton;
	private SharedPreferences counterPrefs;
	private Context context;

	private RelativeLayout containerLayout;
	private TextView unitEmailText;
	private Button unitEmailButton;

	private Switch regularPositionSwitch;
	private TextView regularFrequencyText;
	private Button editFrequencyButton;

	/**
	 * The "shared_preferences" file also holds the location, speed unit and reporting settings
	 * used below.
	 */
	SharedPreferences prefs;

	/**
	 * Created only on Ix devices and null otherwise, so every use sits behind an Ix check, an
	 * Ix-only view, or a callback from the client.
	 */
	private CmClient positionReporter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCancelFilters();
		setContentView(R.layout.activity_userpreferences);
		context = this;

		// Initalize the radioGroup
		RadioGroup locationRadioGroup = (RadioGroup) findViewById(R.id.radioLocation);
		RadioGroup counterRadioGroup = (RadioGroup) findViewById(R.id.radioCounter);
		RadioGroup speedUnitRadioGroup = (RadioGroup) findViewById(R.id.radioSpeedUnit);

		findViews();

		unitEmailText = (TextView)findViewById(R.id.txt_pref_unit_email_marquee);
		unitEmailText.setText(DeviceInfoUtil.getAccountEmailAddress(this));

		// Initialize SharedPreferences
		prefs = this.getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);

        // If upgrading from an old version, put prefs in the new place
        int oldPreference = prefs.getInt("settings_user_preference", -19);
        // -19 marks the old key as absent. After the value is copied, the old key is reset to -19
        // so the migration runs only once.
        if(oldPreference != -19){
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("settings_location_user_preference", oldPreference);
            editor.putInt("settings_user_preference", -19);
            editor.apply();
        }

		// If there are preferences, set the radiobutton checked
		int locationValue = prefs.getInt("settings_location_user_preference", 2);
		int speedUnitLocalValue = prefs. getInt("speed_unit_preference", 2);
		// Buttons are checked before the listeners are attached further down, so these initial
		// checks neither save nor show a toast.
		setRadioChecked(locationValue, false);
		setRadioChecked(speedUnitLocalValue, true);

		// Initialize SharedPreferences for the Counter
		int counterDefaultValue = 0;
		counterPrefs = this.getSharedPreferences("counter_shared_preferences", 0);
		// The default works out to false, so the counter starts deactivated.
		boolean counterValue = counterPrefs.getBoolean("settings_counter_user_preference", counterDefaultValue != 0);
		// Checks the preferences
		if(counterValue){
			counterActiveButton.setChecked(true);
			counterDeactiveButton.setChecked(false);
		} else{
			counterActiveButton.setChecked(false);
			counterDeactiveButton.setChecked(true);
		}
		// Saves preferences
		locationRadioGroup.setOnCheckedChangeListener(locationListener);
		counterRadioGroup.setOnCheckedChangeListener(counterListener);
		speedUnitRadioGroup.setOnCheckedChangeListener(speedUnitListener);

		Button editEmailButton = (Button) findViewById(R.id.btn_edit_unit_email);
		editEmailButton.setOnClickListener(unitEmailClickListener);
		setUnitEmail(DeviceInfoUtil.getAccountEmailAddress(this));

		android.widget.Switch formInstructionsSwitch =
				(android.widget.Switch) findViewById(R.id.switch_form_instructions);

		boolean skipInstructions = FormUtils.skipInstructionScreen(this);
		// Set before the listener is attached so that the initial state shows no toast.
		formInstructionsSwitch.setChecked(skipInstructions);
		formInstructionsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				FormUtils.setSkipFormInstructions(getApplicationContext(), b);
				Toast.makeText(UserPreferencesActivity.this,
						getString(R.string.form_preference),
						Toast.LENGTH_SHORT).show();
			}
		});

		if (DeviceInfoUtil.isIxDevice()) {
			setupRegularReporting();

			positionReporter = new CmClient(this, 0, this);
			positionReporter.bindService();

		} else {
			// The reporting controls are hidden on other devices, and positionReporter stays null
			// there.
			LinearLayout container = (LinearLayout) findViewById(R.id.container_regular_position_reporting);
			container.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the binding made in onCreate, whether or not CM has answered yet.
		if (positionReporter != null) {
			positionReporter.disconnect();
		}
		super.onDestroy();
	}

	private void findViews() {
		// Location Radio Button
		locationButtonOne = (RadioButton) findViewById(R.id.radioLocationPrefone);
		locationButtonTwo = (RadioButton) findViewById(R.id.radioLocationPreftwo);
		locationButtonThree = (RadioButton) findViewById(R.id.radioLocationPrefthree);

		// Counter Radio Button
		counterActiveButton = (RadioButton) findViewById(R.id.radioCounterActive);
		counterDeactiveButton = (RadioButton) findViewById(R.id.radioCounterDeactive);

		//Speed Unit Radio Button
		knotsButton=(RadioButton)findViewById(R.id.radioKnotsOption);
		mphButton=(RadioButton) findViewById(R.id.radioMPHOption);
		kmButton=(RadioButton)findViewById(R.id.radioKmOption);
	}

	/**
	 * Values 1 to 3 map to the first, second and third option; for speed that is mph, knots and
	 * km. Any other value leaves all three unchecked.
	 */
	private void setRadioChecked (int checkedValue, boolean setSpeedUnits){
		if (setSpeedUnits) {
			mphButton.setChecked(checkedValue == 1);
			knotsButton.setChecked(checkedValue == 2);
			kmButton.setChecked(checkedValue == 3);
		} else {
			locationButtonOne.setChecked((checkedValue == 1));
			locationButtonTwo.setChecked((checkedValue == 2));
			locationButtonThree.setChecked((checkedValue == 3));
		}
	}
	/**
	 * Turns a checked view id into 1 to 3 from its child position. Position p gives p+1, then 3
	 * becomes 2 and 5 becomes 3. With buttons at child positions 0, 2 and 4 this yields 1, 2 and
	 * 3, matching setRadioChecked; the speed group relies on the same mapping.
	 */
	private int getLocationValue(RadioGroup rg, int id){
		int checkedId = rg.indexOfChild(rg.findViewById(id)) + 1;
		if (checkedId == 3) {
			checkedId--;
		} else if (checkedId == 5) {
			checkedId -= 2;
		}
		return checkedId;
	}
	/** Change Preferences Based Upon User */
	// Location Radio Option Was Selected
	private RadioGroup.OnCheckedChangeListener locationListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			saveLocationPreference(getLocationValue(group, checkedId));
		}
	};

	private RadioGroup.OnCheckedChangeListener speedUnitListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			saveSpeedUnitPreference(getLocationValue(group, checkedId));
		}
	};
	// Counter Radio Option Was Selected
	private RadioGroup.OnCheckedChangeListener counterListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {

			// Stays false if neither button is checked.
			Boolean state = false;
			// Checks to see which button is selected
			if(counterActiveButton.isChecked()){
				Toast.makeText(UserPreferencesActivity.this, getString(R.string.toast_counter_activated), Toast.LENGTH_SHORT).show();
				state = true;
			}
			else if (counterDeactiveButton.isChecked()){
				Toast.makeText(UserPreferencesActivity.this, getString(R.string.toast_counter_deactivated), Toast.LENGTH_SHORT).show();
				state = false;
			}
			// Save Counter Preference
			SharedPreferences.Editor editor = counterPrefs.edit();
			editor.putBoolean("settings_counter_user_preference", state);
			editor.apply();
		}
	};

	private View.OnClickListener unitEmailClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Opens the dialog prefilled with the displayed email; the edited value comes back
			// through onEmailEdited.
			DeviceInfoUtil.replaceFragment(
					getSupportFragmentManager(),
					EditEmailDialogFragment.newInstance(unitEmailText.getText().toString()),
					"edit_unit_email_fragment");
		}
	};

	// save the Location Preferences
	private void saveLocationPreference(int locationValue) {
		// Save preferences
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("settings_location_user_preference", locationValue);
		editor.apply();
		// Show a toast to give feedback to the user
		Toast.makeText(context, R.string.location_preference, Toast.LENGTH_SHORT).show();
	}
	private void saveSpeedUnitPreference(int locationValue) {
		// Save preferences
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("speed_unit_preference", locationValue);
		editor.apply();
		// Show a toast to give feedback to the user
		Toast.makeText(context, R.string.speed_units_preference, Toast.LENGTH_SHORT).show();
	}

	/** Handling the Home and Back Click */
	public void onCancelFilters()
	{
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			// Respond to the action bar's Back/Up button
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onEmailEdited(String email) {
		// Only the displayed text changes here.
		setUnitEmail(email);
	}

	private void setUnitEmail(String email) {
		unitEmailText.setText(email);
	}

	private View.OnClickListener regularFrequencyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The frequency is stored as a string of minutes, with "30" when unset.
			String oldFrequency = prefs.getString(
					"SHARED_PREF_KEY_REGULAR_POSITION_REPORTING_FREQUENCY",
					"30");
			DeviceInfoUtil.replaceFragment(
					getSupportFragmentManager(),
					EditFrequencyDialogFragment.newInstance(oldFrequency),
					"edit_frequency_dialog"
			);
		}
	};

	private CompoundButton.OnCheckedChangeListener regularReportingListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
			// Integer.parseInt throws if the stored string is not a number.
			int frequency = Integer.parseInt(prefs.getString(
					"SHARED_PREF_KEY_REGULAR_POSITION_REPORTING_FREQUENCY",
					"30"));
			// This only sends the request. The preference is written once the result arrives in
			// onRepeatedPdrSetupStatus.
			positionReporter.setRepeatedPdr(b, frequency);
		}
	};

	private void setupRegularReporting() {
		regularPositionSwitch =
				(Switch) findViewById(R.id.switch_regular_position_reporting);
		// The switch starts from the last confirmed state until a status arrives. The listener is
		// attached afterwards, so this setChecked sends no request.
		regularPositionSwitch.setChecked(prefs.getBoolean("SHARED_PREF_KEY_REGULAR_POSITION_REPORTING", false));
		regularPositionSwitch.setOnCheckedChangeListener(regularReportingListener);


		regularFrequencyText =
				(TextView) findViewById(R.id.txt_display_regular_position_frequency);
		showRegularFrequency(
				prefs.getString("SHARED_PREF_KEY_REGULAR_POSITION_REPORTING_FREQUENCY",
						"30"));

		editFrequencyButton = (Button) findViewById(R.id.btn_edit_regular_position_reporting_frequency);
		editFrequencyButton.setOnClickListener(regularFrequencyClickListener);
	}

	@Override
	public void onFrequencyEdited(String frequency) {
		// regularFrequencyText is set only in setupRegularReporting, so on non-Ix devices an edit
		// is ignored.
		if (regularFrequencyText != null) {
			if (regularPositionSwitch.isChecked()) {
				// Nothing is stored here; the saved frequency changes only when
				// onRepeatedPdrStatus reports an active setup.
				positionReporter.setRepeatedPdr(true, Integer.parseInt(frequency));
			}
			showRegularFrequency(frequency);
		}
	}

	private void showRegularFrequency(String frequency) {
		String freqString = getString(R.string.regular_position_frequency) +
				" " + frequency + " " + getString(R.string.minutes);
		regularFrequencyText.setText(freqString);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (DeviceInfoUtil.isIxDevice()) {
			// Skipped until connected; the first status then comes through onReady.
			if (positionReporter.isConnectedToService()) {
				positionReporter.requestPdrStatus();
			}
		}
	}

	@Override
	public void onReady() {
		// Asks for the current reporting state as soon as the service is usable.
		positionReporter.requestPdrStatus();
	}

	/**
	 * This and the other empty callbacks are not used by this screen, which reacts only to
	 * readiness and reporting status.
	 */
	@Override
	public void onCmDisconnected() {

	}

	@Override
	public void onTransferActivity(int i) {

	}

	@Override
	public void onMarlinWeatherReceived(int i) {

	}

	@Override
	public void onUpdateFileReceived(String s) {

	}

	@Override
	public void onDeviceConnected(int i, BluetoothDevice bluetoothDevice) {

	}

	@Override
	public void onOperatingStatus(int i, int i1, BluetoothDevice bluetoothDevice) {

	}

	@Override
	public void onLocationReport(boolean b, String s, String s1, int i, float v, Date date, int i1, boolean b1) {

	}

	@Override
	public void onRequestUpdated(long l, long l1, int i, int i1, String s, int i2) {

	}

	@Override
	public void onMessage(int i, String s) {

	}

	@Override
	public void onResponse(EmailMessage emailMessage) {

	}

	@Override
	public void onWeatherForecastReceived(long l, String s) {

	}

	@Override
	public void onServiceStatus(int i, int i1) {

	}

	/**
	 * Result of a setRepeatedPdr request. When the switch is on, success saves true and failure
	 * flips the switch back on the UI thread. When the switch is off, success saves false and
	 * failure flips the switch back on the UI thread.
	 */
	@Override
	public void onRepeatedPdrSetupStatus(IrdSvcReturnCode status) {
		// The user has already toggled the switch, so its current state is taken as the state that
		// was requested.
		boolean requestedStatus = regularPositionSwitch.isChecked();
		Logger.debug(TAG, "status setup PDR " + status);
		if (requestedStatus && status == IrdSvcReturnCode.IRID_SVC_RET_OK) {
			prefs.edit().putBoolean("SHARED_PREF_KEY_REGULAR_POSITION_REPORTING", true).apply();
		} else if (requestedStatus) {

			Toast.makeText(this, getString(R.string.error_enabling_repeated_PDR), Toast.LENGTH_LONG).show();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The listener is detached so that reverting the switch does not send a new
					// request.
					regularPositionSwitch.setOnCheckedChangeListener(null);
					regularPositionSwitch.setChecked(false);
					regularPositionSwitch.setOnCheckedChangeListener(regularReportingListener);
				}
			});
		} else if (status == IrdSvcReturnCode.IRID_SVC_RET_OK) {
			prefs.edit().putBoolean("SHARED_PREF_KEY_REGULAR_POSITION_REPORTING", false).apply();
		} else if (!requestedStatus) {
			Toast.makeText(this, getString(R.string.error_disabling_repeated_PDR), Toast.LENGTH_LONG).show();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					regularPositionSwitch.setOnCheckedChangeListener(null);
					regularPositionSwitch.setChecked(true);
					regularPositionSwitch.setOnCheckedChangeListener(regularReportingListener);
				}
			});
		}
	}

	@Override
	public void onMailboxCheckStatus(IrdSvcReturnCode status) {

	}

	@Override
	public void onRepeatedPdrStatus(boolean success, int frequencyInMinutes) {
		Logger.debug(TAG, "repeatedPDRStatus activated :" + success + " , frequency : " + frequencyInMinutes);
		// Syncs the switch with the service without sending a request. For example, a status of
		// true and 15 turns the switch on, stores "15" and shows 15 minutes. The on/off preference
		// is not written here.
		if (regularPositionSwitch.isChecked() != success) {
			regularPositionSwitch.setOnCheckedChangeListener(null);
			regularPositionSwitch.setChecked(success);
			regularPositionSwitch.setOnCheckedChangeListener(regularReportingListener);
		}
		if (success) {
			final String frequency = Integer.toString(frequencyInMinutes);
			prefs.edit().putString("SHARED_PREF_KEY_REGULAR_POSITION_REPORTING_FREQUENCY", frequency)
					.apply();
			// The text update is posted to the UI thread, while the switch change above runs on
			// the calling thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showRegularFrequency(frequency);
				}
			});
		}
	}
}
