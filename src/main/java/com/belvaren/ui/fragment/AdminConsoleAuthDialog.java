package com.belvaren.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.demo.R;
import com.belvaren.ui.widget.StyleableButton;
import com.belvaren.ui.widget.StyleableEditText;
import com.belvaren.util.KioskUtils;

/**
 * Password prompt for the admin console. On a correct entry it calls onAuthenticated3 on the
 * attached Activity and then calls dismiss().
 */
public class AdminConsoleAuthDialog extends com.actionbarsherlock.app.SherlockDialogFragment implements View.OnClickListener, TextView.OnEditorActionListener {

    private static final String ARG_TABLET_DATE = "tabletDate";
    private static final String ARG_DIALOG_TITLE = "dialogTitle";
    private String tabletDate= "";
    private String dialogTitle = "";
    private StyleableEditText passwordField;
    private AuthenticatedListener listener;

    /**
     * Both values go into the argument Bundle and are read back in onCreate(Bundle). The tablet date is
     * also the input the expected password is derived from.
     */
    public static AdminConsoleAuthDialog newInstance(String tabletDate, String dialogTitle) {
        AdminConsoleAuthDialog fragment = new AdminConsoleAuthDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TABLET_DATE, tabletDate);
        args.putString(ARG_DIALOG_TITLE, dialogTitle);
        fragment.setArguments(args);
        return fragment;
    }

    public AdminConsoleAuthDialog() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tabletDate = getArguments().getString(ARG_TABLET_DATE, "");
            // The tablet date is appended to the title. For example, "Admin" and "0412" give
            // "Admin 0412". A missing key reads as "", so neither field is ever null.
            dialogTitle = getArguments().getString(ARG_DIALOG_TITLE, "") + " " + tabletDate;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.dialog_adminconsole_authentication, container);

        passwordField = (StyleableEditText) layout.findViewById(R.id.edttxt_adminConsoleAuthentication_password);
        StyleableButton doneBtn = (StyleableButton) layout.findViewById(R.id.btn_adminConsoleAuthentication_done);
        doneBtn.setOnClickListener(this);

        // dialogTitle was already built in onCreate(Bundle), which runs before this view is created.
        getDialog().setTitle(dialogTitle);

        // Focusing the field and requesting SOFT_INPUT_STATE_VISIBLE opens the keyboard, so the
        // password can be typed without a tap.
        passwordField.requestFocus();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        passwordField.setOnEditorActionListener(this);

        return layout;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (AuthenticatedListener) activity;
        } catch (ClassCastException e) {
            // A host without the interface fails here, when the dialog attaches, rather than later
            // when a password is entered.
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared in onDetach(), so attemptAuthentication checks for null before using it.
        listener = null;
    }

    @Override
    public boolean onEditorAction(TextView textView, int id, KeyEvent event) {
        // Only the Done action is consumed. Returning false leaves other editor actions to their
        // default handling.
        if (EditorInfo.IME_ACTION_DONE == id) {
            attemptAuthentication();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_adminConsoleAuthentication_done: {
                attemptAuthentication();
                break;
            }
            default: break;
        }
    }

    /**
     * Returns true only when the text equals KioskUtils.encodeDateMonthDay for tabletDate. An
     * empty field gets an inline error and a wrong value gets a toast. In both cases focus stays
     * on the field.
     */
    private boolean isPasswordValid() {
        boolean valid = false;
        // The development flag is read but grants no bypass.
        if (getActivity().getResources().getBoolean(R.bool.isDevelopment)) {
        }
        if(passwordField.getText().toString().length() == 0){
            passwordField.setError(getActivity().getString(R.string.error_validation_fieldCannotBeEmpty));
            passwordField.requestFocus();
        }
        else if (!passwordField.getText().toString().equals(KioskUtils.encodeDateMonthDay(getActivity(), tabletDate))) {
            Toast.makeText(getActivity(), R.string.toast_adminConsoleAuthenticationDialog_incorrectPassword, Toast.LENGTH_SHORT).show();
            passwordField.requestFocus();
        }
        else {
            valid = true;
        }

        return valid;

    }

    /**
     * The listener is notified before dismiss() runs. A failed check leaves the dialog open and calls
     * nothing.
     */
    private void attemptAuthentication() {
        if (isPasswordValid()) {
            if (listener != null) {
                listener.onAuthenticated3();
            }

            dismiss();
        }
    }


    /**
     * The Activity this dialog attaches to must implement this interface.
     */
    public interface AuthenticatedListener {
        public void onAuthenticated3();
    }

}
