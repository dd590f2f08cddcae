/*
 * Shows a password dialog that guards an admin console and tells the hosting activity when the
 * password is accepted. The host activity must implement the listener interface, which onAttach
 * casts and stores. The Done button and the keyboard's Done action both call submitPassword.
 * submitPassword validates the input and, if it passes, notifies the listener and dismisses the
 * dialog. The expected code comes from KioskUtils, which encodes a GPS date read from shared
 * preferences; the same date is shown in the dialog title.
 */
package com.belvaren.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.belvaren.AppConstants;
import com.belvaren.demo.R;
import com.belvaren.ui.widget.StyleableButton;
import com.belvaren.ui.widget.StyleableEditText;
import com.belvaren.util.KioskUtils;

import org.apache.commons.lang3.math.NumberUtils;

public class AdminConsoleAuthenticationFragment extends SherlockDialogFragment implements OnClickListener, OnEditorActionListener {

	private static final String TAG = AdminConsoleAuthenticationFragment.class.getSimpleName();

	private static final String PASSWORD = "ADMIN_PASSWORD_PLACEHOLDER";

	/**
	 * Set in onAttach; submitPassword calls it with no null check, so input must only be submitted
	 * while the fragment is attached.
	 */
	OnUserActionListener	listener;
	private StyleableEditText	passwordField;

	public interface OnUserActionListener {
		public void onAuthenticated2();
	}

	public static AdminConsoleAuthenticationFragment newInstance() {
		return new AdminConsoleAuthenticationFragment();
	}

	// Builds the dialog's content view
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_adminconsole_authentication, container);

		passwordField = (StyleableEditText) view.findViewById(R.id.edttxt_adminConsoleAuthentication_password);

		StyleableButton done = (StyleableButton) view.findViewById(R.id.btn_adminConsoleAuthentication_done);
		done.setOnClickListener(this);

		// The title ends with the stored GPS date, or with an empty string when no date is stored.
		getDialog().setTitle(getString(R.string.title_dialog_adminConsoleAuthentication) + " " + getGpsDate());

		// Auto-open keyboard
		passwordField.requestFocus();
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		passwordField.setOnEditorActionListener(this);

		return view;
	}

	private boolean validateInput() {
		boolean valid = true;

		// When the isDevelopment resource is true, this check is skipped and every input passes,
		// including empty input.
		if (!getActivity().getResources().getBoolean(R.bool.isDevelopment)) {
			if ((passwordField.getText().toString() != null) && (passwordField.getText().toString().length() != 0)) {
				if (!verifyPassword(passwordField.getText().toString())) {
					Toast.makeText(getActivity(), R.string.toast_adminConsoleAuthenticationDialog_incorrectPassword, Toast.LENGTH_SHORT).show();
					passwordField.requestFocus();
					valid = false;
				}
			} else {
				// Empty input shows an error on the field instead of a toast and never reaches
				// verifyPassword.
				passwordField.setError(getActivity().getString(R.string.error_validation_fieldCannotBeEmpty));
				passwordField.requestFocus();
				valid = false;
			}
		}
		return valid;
	}

	private void submitPassword() {
		boolean valid = validateInput();
		if (valid) {
			// The listener is notified before dismiss, while the fragment is still attached.
			listener.onAuthenticated2();
			dismiss();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// Other IME actions return false, so the system handles them as usual.
		if (EditorInfo.IME_ACTION_DONE == actionId) {
			submitPassword();
			handled = true;
		}
		return handled;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_adminConsoleAuthentication_done:
			submitPassword();
			break;

		}
	}

	/**
	 * Returns an empty string when detached, or when nothing is stored under txt_gpsDate.
	 */
	private String getGpsDate() {
		if (getActivity() == null)
			return "";

		return getActivity().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS).getString("txt_gpsDate", "");
	}

	// Accepts a numeric code within 1 of the date-derived value, or the fixed password when no numeric value is available
	private boolean verifyPassword(String input) {
		boolean verified = false;

		String encoded = KioskUtils.encodeDateYearMonth(getActivity(), getGpsDate());
		if (NumberUtils.isNumber(encoded)) {
			try {
				int actual = Integer.parseInt(input);
				int expected = Integer.parseInt(encoded);
				// A difference under 2 allows one either way: with an expected value of 1203,
				// inputs 1202 to 1204 pass and 1205 fails.
				verified = Math.abs(actual - expected) < 2;
			} catch (NumberFormatException e) {
				// Reached when the input is not an integer, or when the encoded value passes
				// isNumber but is not an int, such as a decimal.
				return false;
			}
		} else {
			// Without a numeric code, the input is accepted only if it and the encoded value both
			// equal the fixed password.
			verified = encoded.equals(PASSWORD) && input.equals(PASSWORD);
		}

		return verified;
	}

	// Called when the fragment is attached to its activity
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// If the host does not implement the interface, the exception is rethrown with a
			// message naming the required interface.
			listener = (OnUserActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement AdminConsoleAuthenticationFragment.OnUserActionListener");
		}
	}
}
