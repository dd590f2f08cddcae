package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.belvaren.AppConstants;
import com.belvaren.demo.R;

/**
 * Asks the user to wait for a response. Both buttons finish the hosting activity.
 */
public class WaitMessageFragment extends android.support.v4.app.DialogFragment {


    /**
     * Creates the alert dialog which asks the user to wait for the response
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getActivity().getString(R.string.weather_wait_dialog_title));
        builder.setMessage(getActivity().getString(R.string.weather_wait_dialog_message));

        builder.setCancelable(false);
        setCancelable(false);

        builder.setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Simply end the activity on click
                getActivity().finish();
            }
        });
        builder.setNegativeButton(getActivity().getString(R.string.weather_dont_show_again), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // File name, mode and key must match showIfNeeded, or the saved choice is never
                // read.
                SharedPreferences prefs = getActivity().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("SHOW_WAIT_MESSAGE", false);
                // commit() writes synchronously, so the flag is stored before the activity
                // finishes.
                editor.commit();
                getActivity().finish();
            }
        });

        return builder.create();
    }

    /**
     * Checks if the message should be displayed and displays it if needed
     * @param context Useful for accessing shared preferences
     * @param fm The fragment manager to be used for the creation of the dialog
     * @param tag Tag key for the fragment
     * @return Returns true if the message has been displayed, false if it has not been displayed
     */
    public boolean showIfNeeded(Context context, FragmentManager fm, String tag) {
        // Defaults to true, so the message shows until the user picks don't-show-again.
        SharedPreferences prefs = context.getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
        boolean show = prefs.getBoolean("SHOW_WAIT_MESSAGE", true);

        // A fragment already under this tag is not shown a second time.
        if(show && fm.findFragmentByTag(tag) == null) {
            show(fm, tag);
        } else {
            // Returns false both when the user opted out and when the dialog is already present.
            show = false;
        }

        return show;
    }
}
