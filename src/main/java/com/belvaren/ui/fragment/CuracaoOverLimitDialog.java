package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.belvaren.demo.R;

/**
 * A modal dialog telling the user that a value entered in the form was over the limit its field
 * can carry (FormProcessor's INTENT_ACTION_CURACAO_OVER_LIMIT broadcast).
 */
public class CuracaoOverLimitDialog extends com.actionbarsherlock.app.SherlockDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.curacao_over_limit_dialog_title)
                .setMessage(R.string.curacao_over_limit_dialog_message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }
}
