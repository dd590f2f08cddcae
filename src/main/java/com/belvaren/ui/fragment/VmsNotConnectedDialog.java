/*
 * Warns that the VMS unit is not connected. The positive button opens
 * CommunicationSettingsActivity and closes the dialog, and the neutral button just closes it.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.belvaren.demo.R;
import com.belvaren.ui.CommunicationSettingsActivity;

public class VmsNotConnectedDialog extends com.actionbarsherlock.app.SherlockDialogFragment {

    public static VmsNotConnectedDialog newInstance() {
        return new VmsNotConnectedDialog();
    }

    public VmsNotConnectedDialog() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(R.string.vms_unit_not_connected_dialog_title);
        b.setMessage(R.string.vms_unit_not_connected_dialog_message);
        b.setPositiveButton(R.string.vms_unit_not_connected_dialog_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // Started through the Activity rather than the fragment, so the result goes to the
                // Activity's onActivityResult with request code 1.
                getActivity().startActivityForResult(new Intent(getActivity(), CommunicationSettingsActivity.class), 1);
                d.dismiss();
            }
        });
        b.setNeutralButton(R.string.dismiss, null);

        return b.create();
    }
}
