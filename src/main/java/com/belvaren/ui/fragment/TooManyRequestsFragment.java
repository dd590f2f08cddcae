/*
 * Shows a non-cancelable alert, built from string resources, whose OK button only closes it.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.belvaren.demo.R;

public class TooManyRequestsFragment extends android.support.v4.app.DialogFragment {

    /**
     * Creates the alert dialog which prompts the user when there are too many requests
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getActivity().getString(R.string.weather_too_many_dialog_title));
        builder.setMessage(getActivity().getString(R.string.weather_too_many_dialog_message));

        builder.setCancelable(false);
        // DialogFragment applies its own cancelable flag to the hosted dialog, so this call is
        // what stops back presses and outside taps from closing it.
        setCancelable(false);

        builder.setPositiveButton(getActivity().getString(R.string.ok), null);

        return builder.create();
    }

}
