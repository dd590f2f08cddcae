/*
 * Warns that a named form exceeds the size limit and, when the dialog is dismissed, cancels the
 * notification whose id it was given. newInstance stores the form name and id in the arguments,
 * onCreate reads them into fields, and onCreateDialog and onDismiss then use them.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.obvavik.utils.Logger;
import com.belvaren.demo.R;

/**
 * A modal dialog telling the user that a form exceeds the size limit.
 * Dismissing it cancels the related notification.
 *
 */
public class OverSizeDialogFragment extends com.actionbarsherlock.app.SherlockDialogFragment {

	private static String TAG = OverSizeDialogFragment.class.getSimpleName();
	private String formName = "";
	private int notificationId;


	/**
	 * The values go into the arguments bundle rather than fields, so they survive the fragment
	 * being recreated. They are read back in onCreate(Bundle).
	 */
	public static OverSizeDialogFragment newInstance(String formName, int notificationId) {
		OverSizeDialogFragment newInstance = new OverSizeDialogFragment();
		Bundle arguments = new Bundle();
		arguments.putString("form_name", formName);
		arguments.putInt("notification_id", notificationId);
		newInstance.setArguments(arguments);
		return newInstance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read from the arguments on every creation, so the values are there again after the
		// fragment is recreated.
		this.formName = this.getArguments().getString("form_name");
		this.notificationId = this.getArguments().getInt("notification_id");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		// The fragment is made non-cancelable as well as the builder, so back presses and outside
		// taps do not close it and only OK dismisses it.
		this.setCancelable(false);
		builder.setTitle(R.string.weather_strategy_dialog_title)
		        .setCancelable(false)
		        .setMessage(getString(R.string.eform_over_size_dialog_message, formName))
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setPositiveButton(android.R.string.ok, null);
		return builder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Dismissal can occur after the fragment has left its activity, when no context is
		// available to reach the notification service.
		if (this.getActivity() != null) {
			NotificationManager notificationManager =  (NotificationManager) this.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				notificationManager.cancel(notificationId);
				Logger.info(TAG, "Dismiss eform over limit notification. Notification id is " + notificationId);
			}
		}
	}
}
