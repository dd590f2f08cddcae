/*
 * Tells the user that no zone is displayed. The positive button opens SetDisplayedZoneActivity,
 * and the neutral button just closes the dialog. When the dialog is dismissed with the
 * don't-show-again box checked, a hide flag is stored in the MapPrefs preferences.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.belvaren.AppConstants;
import com.belvaren.demo.R;
import com.belvaren.map.activities.SetDisplayedZoneActivity;

public class NoZoneDisplayedDialog extends com.actionbarsherlock.app.SherlockDialogFragment {

    private CheckBox dontShowAgainBox;

    public static NoZoneDisplayedDialog newInstance() {
        return new NoZoneDisplayedDialog();
    }

    public NoZoneDisplayedDialog() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_no_zone_displayed, null);
        // The checkbox is kept in a field so onDismiss can still read it after the dialog closes.
        dontShowAgainBox = (CheckBox) dialogView.findViewById(R.id.checkbox_dont_show_again);

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        // Making the fragment non-cancelable blocks the back key and outside touches, so only the
        // buttons close the dialog.
        setCancelable(false);
        b.setTitle(R.string.no_zone_displayed_dialog_title);
        b.setView(dialogView);
        b.setIcon(R.drawable.ic_info_white_36dp);
        b.setMessage(R.string.no_zone_displayed_details_dialog);
        b.setPositiveButton(R.string.no_zone_displayed_positive_button_dialog, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // AlertDialog dismisses itself after this handler runs, which also triggers
                // onDismiss.
                Intent intent = new Intent(getActivity(), SetDisplayedZoneActivity.class);
                startActivity(intent);
            }
        });
        b.setNeutralButton(R.string.ok, null);

        return b.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The flag is written only when the box is checked; an unchecked box leaves any earlier
        // true value unchanged. apply() saves it asynchronously.
        if (dontShowAgainBox.isChecked()) {
            SharedPreferences preferences = getActivity().getSharedPreferences("MapPrefs",
                    AppConstants.SDK_FLAGS);
            preferences.edit()
                    .putBoolean("SHARED_PREF_KEY_HIDE_NO_ZONE_DISPLAYED_DIALOG", true)
                    .apply();
        }
    }
}
