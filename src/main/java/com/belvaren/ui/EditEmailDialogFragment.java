/*
 * Edits an email address split at its first dot. The part before the dot goes into an editable
 * prefix field, and the rest, dot included, goes into a text view. Saving joins the two parts and
 * removes line breaks. If the address is unchanged the dialog just closes; otherwise the address
 * is checked against a fixed pattern, the prefix is stored in shared preferences and the full
 * address is reported to the host activity. The host must implement EmailEditListener, which
 * onAttach checks. wrapSuffixLine breaks the suffix after its @ only while it is too wide for its
 * view; it runs after each prefix edit and once, posted, on resume.
 */
package com.belvaren.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.belvaren.AppConstants;
import com.belvaren.demo.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditEmailDialogFragment extends SherlockDialogFragment {

    /**
     * Bundle key for the address passed to newInstance; onCreateDialog reads the address back from
     * the fragment arguments under it.
     */
    public static final String EDITED_EMAIL_KEY = "state_edited_email";
    /**
     * Address the dialog opened with; the save handler compares the joined text against it to tell
     * whether anything changed.
     */
    private String editedEmail;
    private EditText prefixField;
    private TextView suffixField;
    /**
     * Set in onAttach from the host activity and called once for each accepted save.
     */
    private EmailEditListener emailListener;
    
    /**
     * Only afterTextChanged does any work: once the prefix text has changed, the suffix line break
     * is checked again.
     */
    private TextWatcher prefixWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            wrapSuffixLine();
        }
    };

    /**
     * Callback the host activity implements; it receives the whole joined address, not only the
     * prefix.
     */
    public interface EmailEditListener {
        public void onEmailEdited(String newEmail);
    }

    /**
     * The address goes into the arguments bundle rather than a field, so onCreateDialog can still
     * read it when the framework recreates the fragment.
     */
    public static EditEmailDialogFragment newInstance(String email) {
        Bundle args = new Bundle();
        args.putString(EDITED_EMAIL_KEY, email);
        EditEmailDialogFragment dialog = new EditEmailDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        editedEmail = getArguments().getString(EDITED_EMAIL_KEY);
        // The address must be non-null and contain a dot; with no dot indexOf returns -1 and
        // substring(0, -1) throws. For "abc.123456@tracker-eu.example" the split index is 3,
        // giving the prefix "abc" and the suffix ".123456@tracker-eu.example".
        int separation = editedEmail.indexOf(".");
        // first is the prefix
        String firstPart = editedEmail.substring(0, separation);
        // second is the suffix
        String secondPart = editedEmail.substring(separation, editedEmail.length());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View contentView = inflater.inflate(R.layout.fragment_edit_unit_email, null);
        prefixField = (EditText) contentView.findViewById(R.id.txt_pref_email_prefix);
        suffixField = (TextView) contentView.findViewById(R.id.txt_pref_email_suffix);
        prefixField.setText(firstPart);
        // The watcher is added after setText, so filling in the starting prefix does not call it.
        prefixField.addTextChangedListener(prefixWatcher);
        suffixField.setText(secondPart);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.edit_unit_email_dialog);
        builder.setView(contentView);
        // Both buttons get null listeners because a builder listener closes the dialog after every
        // click. The save click is wired directly on the button in onShow instead, so a rejected
        // address keeps the dialog open. Cancel keeps the default behaviour of closing the dialog.
        builder.setPositiveButton(R.string.save, null);
        builder.setNegativeButton(R.string.cancel, null);
        final AlertDialog dialog = builder.create();
        // getButton only returns the button once the dialog exists on screen, so the save handler
        // is attached in the show callback.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface di) {
                Button saveButton = ((AlertDialog) di).getButton(Dialog.BUTTON_POSITIVE);
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An empty prefix is rejected before any joining, with the same error text
                        // that the pattern check uses.
                        if (TextUtils.isEmpty(prefixField.getText().toString())) {
                            prefixField.setError(getString(R.string.error_profileUpdate_prefix_length));
                            prefixField.requestFocus();
                        } else {
                            String newEmail = prefixField.getText().toString()
                                    + suffixField.getText().toString();
                            // Delete possible new line character
                            newEmail = newEmail.replace("\n", "");

                            // The comparison uses the text with line breaks removed, so a suffix
                            // wrapped by wrapSuffixLine still counts as equal to the starting
                            // address.
                            if (newEmail.equals(editedEmail)) {
                                // Nothing changed, just dismiss
                                dismiss();
                            } else {
                                // The address needs 1 to 20 letters or digits, a dot, exactly six
                                // digits, then @ and one of the two hosts. "abc.12345@..." fails
                                // with only five digits. A failing address leaves the dialog open
                                // without saving and shows an error on the prefix field.
                                String emailPattern = "^[a-zA-Z0-9]{1,20}\\.[0-9]{6}@(tracker-eu.example|tracker-us.example)$";
                                Pattern pattern = Pattern.compile(emailPattern);
                                Matcher matcher = pattern.matcher(newEmail);
                                if (matcher.matches()) {
                                    // Only the prefix text is stored here; the listener below
                                    // receives the full address.
                                    SharedPreferences prefs = getActivity()
                                            .getSharedPreferences("shared_preferences",
                                                    AppConstants.SDK_FLAGS);
                                    prefs.edit()
                                            .putString("SHARED_PREF_KEY_EMAIL_ADDRESS_PREFIX",
                                                    prefixField.getText().toString())
                                            .apply();
                                    emailListener.onEmailEdited(newEmail);
                                    Toast.makeText(getActivity(), R.string.unit_email_updated,
                                            Toast.LENGTH_LONG).show();
                                    dismiss();
                                } else {
                                    prefixField.setError(getString(R.string.error_profileUpdate_prefix_length));
                                    prefixField.requestFocus();
                                }
                            }
                        }
                    }
                });
            }
        });
        return dialog;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // While the view has not been measured its width is 0 and wrapSuffixLine does nothing, so
        // the check is posted to run on a later pass of the UI thread instead of inside onResume.
        suffixField.post(new Runnable() {
            
            @Override
            public void run() {
                wrapSuffixLine();
            }
        });
    }
    
    private void wrapSuffixLine() {
        String content = suffixField.getText().toString();
        if (suffixField.getWidth() != 0) {
            if (!content.contains("\n")
                    && (suffixField.getPaint().measureText(content) > suffixField.getWidth())) {
                String newContent = content.replaceFirst("@t", "@\nt");
                suffixField.setText(newContent);
            } else if (content.contains("\n")
                    && (suffixField.getPaint().measureText(content.replace("@\n", "@")) < suffixField
                            .getWidth())) {
                String newContent = content.replaceFirst("@\nt", "@t");
                suffixField.setText(newContent);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        super.onAttach(activity);
        try {
            // The cast fails unless the host activity implements EmailEditListener; the
            // ClassCastException is thrown again with the activity's name in its message.
            emailListener = (EmailEditListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement EditUnitEmailDialogFragment.OnUserActionListener");
        }
    }
}
