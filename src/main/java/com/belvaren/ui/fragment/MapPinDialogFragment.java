package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;

import com.obvavik.utils.Logger;
import com.belvaren.AppConstants;
import com.belvaren.demo.R;
import com.belvaren.ui.EmailComposeActivity;
import com.belvaren.util.DisplayUtils;

import org.osmdroid.util.GeoPoint;

/**
 * Dialog for a map pin. Shows the pin location and offers to send it by email or to delete the pin.
 */
public class MapPinDialogFragment extends com.actionbarsherlock.app.SherlockDialogFragment {
	
	/**
	 * The key "mPinLocation" must match the one read back in onCreate(Bundle); the point is added
	 * after the Bundle is handed to setArguments.
	 */
	public static MapPinDialogFragment newInstance(GeoPoint point) {
		MapPinDialogFragment f = new MapPinDialogFragment();
		Bundle args = new Bundle();
		f.setArguments(args);
		
		args.putParcelable("mPinLocation", point);
		
		return f;
	}
	
	public static interface PinDeleteListener {
		void onDeletePin(GeoPoint markerLocation);
	}
	
	private GeoPoint mPinLocation;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// mPinLocation is set only when getArguments() is non-null; onCreateDialog(Bundle) reads it without a null check.
		if(getArguments() != null) {
			mPinLocation = getArguments().getParcelable("mPinLocation");
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// getActivity() must return an object implementing PinDeleteListener, or this cast throws
		// ClassCastException.
		final PinDeleteListener callback = (PinDeleteListener) getActivity();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// model picks the coordinate format for both format calls and falls back to 2 when the
		// preference is unset.
		int model = getActivity().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS).getInt("settings_location_user_preference",
				2);
		
		// These are final so the email listener can capture them, and the email carries the same
		// formatted text the dialog shows.
		final String latString = DisplayUtils.formatLatitude(String.valueOf(mPinLocation.getLatitude()), model);
		final String longString = DisplayUtils.formatLongitude(String.valueOf(mPinLocation.getLongitude()), model);
		builder.setMessage(getString(R.string.latitude) + " " + latString + "    " + getString(R.string.longitude) + " "+ longString);
		
		builder.setPositiveButton(R.string.pin_send_email, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				Logger.logMapping(Logger.LogCategory.MARKER, "Send email");
				Intent emailActivity = new Intent("INTENT_ACTION_EMAIL_MAP_PIN", null, getActivity(), EmailComposeActivity.class);
				emailActivity.putExtra("PIN_LATITUDE", latString);
				emailActivity.putExtra("PIN_LONGITUDE", longString);
				startActivity(emailActivity);
			}
		});
		builder.setNegativeButton(R.string.pin_delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				callback.onDeletePin(mPinLocation);
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		return dialog;
	}
}
