/*
 * Shows the registration details stored in the "shared_preferences" file, along with the device
 * account email. When attached to a RegistrationActivity, the fragment registers itself there, so
 * that activity can later call populateSummary. onCreate opens the preferences and resets
 * SHARED_PREF_VERSION to 0. onCreateView binds the text views and Bluetooth rows that
 * populateSummary later fills on the UI thread. A missing preference key is shown as the "not
 * available" string.
 */
package com.belvaren.ui.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;

import com.belvaren.AppConstants;
import com.belvaren.demo.R;
import com.belvaren.ui.RegistrationActivity;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.util.DeviceInfoUtil;

/**
 * Shows the stored registration details. populateSummary fills the views and needs them bound by
 * onCreateView first.
 */
public class RegistrationSummaryFragment extends com.actionbarsherlock.app.SherlockFragment {
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;

	/**
	 * Holds MODE_ONE or MODE_TWO; the constructors never store any other value.
	 */
	private int mode;
	private SharedPreferences prefs;
	private View rootView;
	private StyleableTextView dateView;
	private StyleableTextView timeView;
	private StyleableTextView userNameView;
	private StyleableTextView thoriumIdView;
	private StyleableTextView unitEmailView;
	private StyleableTextView bluetoothNameView;
	private StyleableTextView bluetoothMacView;
	private TableRow bluetoothNameRow;
	private TableRow bluetoothMacRow;

	/**
	 * The framework uses this constructor when it recreates the fragment, so mode then becomes
	 * MODE_TWO.
	 */
	public RegistrationSummaryFragment() {
		this.mode = MODE_TWO;
	}

	public RegistrationSummaryFragment(int mode) {
		// Any value other than MODE_ONE maps to MODE_TWO; for example, a mode of 5 stores 2.
		switch(mode) {
		case MODE_ONE:
			this.mode = MODE_ONE;
			break;
		case MODE_TWO:
			this.mode = MODE_TWO;
			break;
		default:
			this.mode = MODE_TWO;
			break;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registration happens only when the host is a RegistrationActivity; any other host gets
		// no callback hook.
		if (RegistrationActivity.class.isInstance(activity)) {
			((RegistrationActivity) activity).setConfirmationFragment(this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSherlockActivity().getSharedPreferences("shared_preferences",
				AppConstants.SDK_FLAGS);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("SHARED_PREF_VERSION", 0);
		// commit() writes synchronously, and every onCreate overwrites SHARED_PREF_VERSION with 0.
		editor.commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// These view references are read later by populateSummary, so that method must not run
		// before this one.
		rootView = inflater.inflate(R.layout.fragment_registration_summary, null);
		dateView = (StyleableTextView) rootView.findViewById(R.id.txt_registrationSummary_date);
		timeView = (StyleableTextView) rootView.findViewById(R.id.txt_registrationSummary_time);
		userNameView = (StyleableTextView) rootView.findViewById(R.id.txt_registrationSummary_userName);
		thoriumIdView = (StyleableTextView) rootView.findViewById(R.id.txt_registrationSummary_thoriumId);
		unitEmailView = (StyleableTextView) rootView.findViewById(R.id.txt_registrationSummary_unit_email);
		bluetoothNameRow = (TableRow) rootView.findViewById(R.id.tableRow_registrationSummary_bluetoothDeviceName);
		bluetoothMacRow = (TableRow) rootView.findViewById(R.id.tableRow_registrationSummary_bluetoothMacAddress);
		bluetoothNameView = (StyleableTextView) rootView.findViewById(R.id.txt_registrationSummary_bluetoothName);
		bluetoothMacView = (StyleableTextView) rootView.findViewById(R.id.txt_registrationSummary_bluetoothMacAddress);
		return rootView;
	}

	/**
	 * Does nothing when getSherlockActivity() is null. The work is posted to the UI thread, so this may be called
	 * from a background thread.
	 */
	public void populateSummary() {
		if(getSherlockActivity() != null) {
			getSherlockActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// This fallback text appears for each key missing from the preferences.
					String unAvail = getString(R.string.not_available_long);
					dateView.setText(prefs.getString("SHARED_PREF_KEY_REGISTRATION_DATE", unAvail));
					timeView.setText(prefs.getString("SHARED_PREF_KEY_REGISTRATION_TIME", unAvail));
					userNameView.setText(prefs.getString("SHARED_PREF_KEY_REGISTRATION_USERNAME", unAvail));
					// The email comes from DeviceInfoUtil rather than the preferences, so it gets
					// no fallback text.
					final String unitEmailAddress = DeviceInfoUtil.getAccountEmailAddress(getSherlockActivity());
					unitEmailView.setText(unitEmailAddress);
					thoriumIdView.setText(prefs.getString("SHARED_PREF_KEY_REGISTRATION_THORIUMID", unAvail));
					// When isIxDevice() is true, both Bluetooth rows are removed from the layout;
					// otherwise they show the stored name and MAC with the fallback.
					if(DeviceInfoUtil.isIxDevice()) {
						bluetoothNameRow.setVisibility(View.GONE);
						bluetoothMacRow.setVisibility(View.GONE);
					} else {
						bluetoothNameView.setText(prefs.getString("SHARED_PREF_KEY_REGISTRATION_BLUETOOTHNAME", unAvail));
						bluetoothMacView.setText(prefs.getString("SHARED_PREF_KEY_REGISTRATION_BLUETOOTHMAC", unAvail));
					}
				}
			});
		}
	}
}
