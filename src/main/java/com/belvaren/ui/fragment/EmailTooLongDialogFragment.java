package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.belvaren.demo.R;

/**
* Dialog telling the user how many characters the email is over the limit
*/
public class EmailTooLongDialogFragment extends com.actionbarsherlock.app.SherlockDialogFragment {

    private static String charLimitKey = "nb_char_over_limit";

    /**
     * The count travels in the arguments bundle so it is read back when the dialog is built.
     */
    public static EmailTooLongDialogFragment newInstance(int charsOverLimit) {
        EmailTooLongDialogFragment fragment = new EmailTooLongDialogFragment();
        Bundle args = new Bundle();
        args.putInt(charLimitKey, charsOverLimit);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.email_too_long_dialog_title);
        int charsOver = 1; //Displays 1 character too long if getting number fails
        if (getArguments() != null) {
            // Bundle.getInt returns 0 when the key is absent, so the fallback of 1 applies only
            // when there are no arguments at all.
            charsOver = getArguments().getInt(charLimitKey);
        }
        // The count both picks the plural form and fills the message, e.g. 1 versus 12 characters.
        alert.setMessage(getResources().getQuantityString(R.plurals.email_too_long_dialog_message, charsOver, charsOver));

        // Just dismiss the dialog on ok
        alert.setPositiveButton(R.string.ok_cammelcase, null);

        return alert.create();
    }

}
