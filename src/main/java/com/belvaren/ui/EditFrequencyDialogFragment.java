/*
 * Edits the regular position reporting frequency in a dialog that accepts whole numbers from 5 to
 * 1440. The starting value comes in through newInstance and is shown in a text field. On save the
 * text is parsed and range-checked. A valid entry is stored as typed in shared preferences, passed
 * to the host's FrequencyEditListener and confirmed with a toast. An invalid entry leaves the
 * dialog open with an error on the field.
 */
package com.belvaren.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.belvaren.AppConstants;
import com.belvaren.demo.R;

public class EditFrequencyDialogFragment extends SherlockDialogFragment {

    /**
     * Arguments key under which newInstance stores the starting value and onCreateDialog reads it
     * back.
     */
    public static final String EDITED_EMAIL_KEY = "state_edited_email";
    private String editedValue;
    private TextView frequencyField;
    private FrequencyEditListener frequencyListener;

    public interface FrequencyEditListener {
        public void onFrequencyEdited(String frequency);
    }

    public static EditFrequencyDialogFragment newInstance(String email) {
        Bundle args = new Bundle();
        args.putString(EDITED_EMAIL_KEY, email);
        EditFrequencyDialogFragment dialog = new EditFrequencyDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        editedValue = getArguments().getString(EDITED_EMAIL_KEY);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View contentView = inflater.inflate(R.layout.fragment_edit_reporting_frequency, null);
        frequencyField = (EditText) contentView.findViewById(R.id.txt_edit_frequency);
        frequencyField.setText(editedValue);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.edit_reporting_frequency_title);
        builder.setView(contentView);
        // The save click is wired on the button in onShow instead of here, because a builder
        // listener would close the dialog even when the value is rejected.
        builder.setPositiveButton(R.string.save, null);
        builder.setNegativeButton(R.string.cancel, null);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface di) {
                Button saveButton = ((AlertDialog) di).getButton(Dialog.BUTTON_POSITIVE);
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 0 stays in place when parsing fails, and 0 is outside the accepted
                        // range. So "abc", an empty field, or " 30" with a leading space all end
                        // up rejected.
                        int frequencyValue = 0;
                        try {
                            frequencyValue = Integer.parseInt(frequencyField.getText().toString());
                        } catch (NumberFormatException e) {
                            // Invalid input is rejected by the range check below
                        }

                        // Both ends are inclusive: 5 and 1440 pass, 4 and 1441 fail. The raw field
                        // text is what gets stored, so "007" parses to 7, passes, and is saved as
                        // "007".
                        if (frequencyValue >= 5
                                && frequencyValue <= 1440) {
                            SharedPreferences prefs = getActivity().getSharedPreferences(
                                    "shared_preferences", AppConstants.SDK_FLAGS);
                            prefs.edit()
                                    .putString("SHARED_PREF_KEY_REGULAR_POSITION_REPORTING_FREQUENCY",
                                            frequencyField.getText().toString())
                                    .apply();
                            frequencyListener.onFrequencyEdited(frequencyField.getText().toString());
                            Toast.makeText(getActivity(), R.string.reporting_frequency_updated,
                                    Toast.LENGTH_SHORT).show();
                            dismiss();
                        } else {
                            frequencyField
                                    .setError(getString(R.string.reporting_frequency_interval));
                            frequencyField.requestFocus();
                        }
                    }
                });
            }
        });
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        super.onAttach(activity);
        try {
            // The host activity must implement FrequencyEditListener, otherwise attaching throws
            // ClassCastException.
            frequencyListener = (FrequencyEditListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement EditUnitEmailDialogFragment.OnUserActionListener");
        }
    }

}
