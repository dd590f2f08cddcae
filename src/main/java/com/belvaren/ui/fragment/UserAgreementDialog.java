/*
 * Shows the user agreement with a don't-show-again checkbox and only an Accept button. When
 * dismissed, it stores a hide flag in MapPrefs if the box is checked, and then always calls
 * onCancelFilters on the attached Activity. It reuses the no-zone layout to get the checkbox.
 */
package com.belvaren.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.belvaren.AppConstants;
import com.belvaren.demo.R;

public class UserAgreementDialog extends com.actionbarsherlock.app.SherlockDialogFragment {

    private DismissListener listener;
    private CheckBox dontShowAgainBox;

    public interface DismissListener {
        void onCancelFilters();
    }

    public static UserAgreementDialog newInstance() {
        return new UserAgreementDialog();
    }

    public UserAgreementDialog() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_no_zone_displayed, null);
        dontShowAgainBox = (CheckBox) dialogView.findViewById(R.id.checkbox_dont_show_again);
        b.setTitle(R.string.clsa_disclaimer);
        b.setMessage(R.string.user_agreement);
        b.setView(dialogView);
        // Non-cancelable, so the Accept button is the only way to close the dialog.
        setCancelable(false);
        b.setPositiveButton(R.string.agreement_dialog_accept, null);

        return b.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (dontShowAgainBox.isChecked()) {
            SharedPreferences preferences = getActivity().getSharedPreferences("MapPrefs",
                    AppConstants.SDK_FLAGS);
            preferences.edit()
                    .putBoolean("SHARED_PREF_KEY_HIDE_DISCLAIMER_DIALOG", true)
                    .apply();
        }

        // Called on every dismiss, whether or not the box is checked, so the listener must already
        // be set from onAttach.
        listener.onCancelFilters();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The attaching Activity must implement DismissListener; otherwise this cast throws
        // ClassCastException.
        listener = (DismissListener) activity;
    }

}
