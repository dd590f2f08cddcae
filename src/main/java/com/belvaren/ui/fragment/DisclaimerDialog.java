/*
 * Shows the disclaimer title and the user agreement text in an AlertDialog that has a single OK
 * button and nothing else.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.belvaren.demo.R;

public class DisclaimerDialog extends com.actionbarsherlock.app.SherlockDialogFragment {

    public static DisclaimerDialog newInstance() {
        return new DisclaimerDialog();
    }

    public DisclaimerDialog() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(R.string.clsa_disclaimer);
        b.setMessage(R.string.user_agreement);
        // With a null listener the OK button only closes the dialog, because AlertDialog buttons
        // dismiss it on their own.
        b.setPositiveButton(R.string.ok_cammelcase, null);

        return b.create();
    }
}
