/*
 * Builds a one-button alert saying the Iridium service can't be reached. Pressing the button opens
 * the system application-details screen for the service package, then ends the host activity and
 * this app's process.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.belvaren.demo.R;

/**
 * DialogFragment shown when the Iridium service can't be reached; offers to open the service app's settings.
 */
public class CantConnectDialogFragment extends com.actionbarsherlock.app.SherlockDialogFragment {

    /**
     * Takes no arguments, so an instance the system recreates needs no saved state.
     */
    public static CantConnectDialogFragment newInstance() {
        return new CantConnectDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.cant_connect_to_iridium_service_dialog_title);
        builder.setMessage(R.string.cant_connect_to_iridium_service_dialog_message);
        builder.setPositiveButton(R.string.cant_connect_to_iridium_service_dialog_button_open_app, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The "package:" scheme tells the details screen which installed app to show.
                intent.setData(Uri.parse("package:cls.thoriumx.iridiumNomadService"));
                CantConnectDialogFragment.this.startActivity(intent);

                // Close the whole app once the settings screen has been opened
                getActivity().finish();
                // Killing the process after finish() means the app starts from scratch the next
                // time it is opened, rather than resuming from memory.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        AlertDialog dialog = builder.create();

        return dialog;
    }
}
