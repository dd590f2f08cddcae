/*
 * Asks the user to confirm an email refresh and offers a "don't show again" checkbox. Send calls
 * onRefreshConfirmed on the host activity, and Cancel only closes the dialog. On every dismissal,
 * if the box is ticked, the SHARED_PREF_KEY_HIDE_REFRESH_MAIL_DIALOG preference is set to true.
 * onCreateDialog must bind the checkbox before onDismiss reads it.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.belvaren.AppConstants;
import com.belvaren.demo.R;

public class RefreshMailDialogFragment extends android.support.v4.app.DialogFragment {
	
	public static interface RefreshMailListener {
		void onRefreshConfirmed();
	}
	
	public static RefreshMailDialogFragment newInstance() {
		RefreshMailDialogFragment f = new RefreshMailDialogFragment();
		return f;
	}
	
	private CheckBox dontShowAgainCheckBox;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// getActivity() must return an object implementing RefreshMailListener, or this cast throws
		// ClassCastException.
		final RefreshMailListener listener = (RefreshMailListener) getActivity();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// The checkbox comes from this inflated layout; the title and message are set through the
		// builder.
		View dialogView = inflater.inflate(R.layout.dialog_no_zone_displayed, null);
		
		dontShowAgainCheckBox = (CheckBox) dialogView.findViewById(R.id.checkbox_dont_show_again);
		builder.setTitle(R.string.refresh_email_dialog_title);
		builder.setMessage(R.string.refresh_email_dialog_message);
		builder.setView(dialogView);
		builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				listener.onRefreshConfirmed();
			}
		});
		// A null listener means Cancel just closes the dialog.
		builder.setNegativeButton(R.string.cancel, null);
		
		return builder.create();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Checked on every dismissal (Send, Cancel or back), so the choice is saved whichever way
		// the dialog closes.
		if(dontShowAgainCheckBox.isChecked()) {
			SharedPreferences prefs = getActivity().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
			// apply() writes asynchronously, so this does not block the UI thread.
			prefs.edit().putBoolean("SHARED_PREF_KEY_HIDE_REFRESH_MAIL_DIALOG", true).apply();
		}
	}
}
