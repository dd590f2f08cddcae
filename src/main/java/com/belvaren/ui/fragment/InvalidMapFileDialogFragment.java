/*
 * Builds an alert that reports an invalid map file and cannot be cancelled, with one OK button
 * that simply closes it. newInstance returns a new fragment that has no arguments.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.belvaren.demo.R;

public class InvalidMapFileDialogFragment extends com.actionbarsherlock.app.SherlockDialogFragment {

    private CheckBox dontShowAgainBox;

    public static InvalidMapFileDialogFragment newInstance() {
        InvalidMapFileDialogFragment instance = new InvalidMapFileDialogFragment();
        return instance;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_no_zone_displayed, null);
        dontShowAgainBox = (CheckBox) view.findViewById(R.id.checkbox_dont_show_again);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Back presses and outside taps are ignored, so OK is the only way to close the dialog.
        setCancelable(false);
        builder.setTitle(R.string.invalid_map_file_dialog_title);
        builder.setMessage(R.string.invalid_map_file_dialog_message);
        // With a null listener, OK closes the dialog and takes no other action.
        builder.setPositiveButton(R.string.ok_cammelcase, null);

        return builder.create();
    }

}
