/*
 * Shows a non-cancelable yes/no alert, and this fragment is the click listener for both buttons.
 * The positive button opens MarlinWeatherActivity with tab extra 3, and the negative button just
 * closes the dialog. setFinishOnClose, called before the user answers, decides whether either
 * choice also finishes the hosting activity.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.belvaren.demo.R;
import com.belvaren.ui.MarlinWeatherActivity;

public class WeatherAlertFragment extends com.actionbarsherlock.app.SherlockDialogFragment implements DialogInterface.OnClickListener {

    public static final String TAG = WeatherAlertFragment.class.getSimpleName();

    /**
     * Stays false unless setFinishOnClose is called, so by default the hosting activity remains
     * open after the dialog closes.
     */
    private boolean finishOnClose = false;

    public static WeatherAlertFragment newInstance() {
        return new WeatherAlertFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        setCancelable(false);
        builder.setPositiveButton(R.string.weather_alert_dialog_positive, this);
        builder.setNegativeButton(R.string.weather_alert_dialog_negative, this);
        builder.setMessage(R.string.weather_alert_dialog);
        return builder.create();
    }

    public void setFinishOnClose(boolean finish) {
        finishOnClose = finish;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_NEGATIVE) {
            dismiss();
            if(finishOnClose) {
                getActivity().finish();
            }
        } else if(which == DialogInterface.BUTTON_POSITIVE) {
            Intent i = new Intent(getActivity(), MarlinWeatherActivity.class);
            i.putExtra("EXTRA_TAB_TO_SELECT", 3);
            // With SINGLE_TOP, an instance of MarlinWeatherActivity already at the top of the task
            // receives this intent instead of a new instance being stacked.
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            dismiss();
            getActivity().startActivity(i);
            if(finishOnClose) {
                getActivity().finish();
            }
        }
    }

}
