package com.belvaren.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.demo.R;
import com.belvaren.ui.widget.StyleableButton;
import com.belvaren.ui.widget.StyleableEditText;
import com.belvaren.util.SampleData;

/**
 * A fragment representing a modal dialog displaying a fairly minor authentication
 * challenge before allowing the user to edit the recipient whitelist.
 *
 */
public class EditWhitelistAuthenticationDialogFragment extends com.actionbarsherlock.app.SherlockDialogFragment 
  implements View.OnClickListener, TextView.OnEditorActionListener {

    private StyleableEditText passwordField;
    private OnAuthenticationListener authListener;
    private boolean dismissPending = false;
    
    private static final String EXPECTED_PASSWORD = "Stingray";

    /**
     * The dialog takes no arguments. Its only state is the typed password.
     */
    public static EditWhitelistAuthenticationDialogFragment newInstance() {
        return new EditWhitelistAuthenticationDialogFragment();
    }

    public interface OnAuthenticationListener {
        public void onAuthenticated();
    }

    public EditWhitelistAuthenticationDialogFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_edit_whitelist_authentication, container);
        this.passwordField = (StyleableEditText)
          view.findViewById(R.id.edttxt_edit_whitelist_authentication_password);

        ((TextView) view.findViewById(R.id.txt_edit_whitelist_authentication_label)).setText(getString(R.string.open_whitelist_label));
        ((StyleableButton) view.findViewById(R.id.btn_edit_whitelist_authentication_done)).setOnClickListener(this);

        this.getDialog().setTitle(getString(R.string.open_whitelist_title));
        this.passwordField.requestFocus();
        // This asks for the soft keyboard to appear with the dialog, so the password can be typed
        // immediately.
        this.getDialog().getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        this.passwordField.setOnEditorActionListener(this);

        return view;
    }

    /**
     * Validates the password entered into the password field. If the field is empty,
     * this sets an error on it; if the password is incorrect, this displays a Toast.
     *
     * @return false if any errors were found
     */
    private boolean validatePassword() {
        // In a demo build both checks are skipped, so any input passes, including an empty field.
        if (!SampleData.isDemoBuild() && (this.passwordField.getText().toString() == null || 
          this.passwordField.getText().toString().length() == 0)) {
            this.passwordField.setError(getActivity().getString(R.string.error_validation_fieldCannotBeEmpty));
            this.passwordField.requestFocus();
            return false;
        } else if (!SampleData.isDemoBuild() && (!this.passwordField.getText().toString().equals(EXPECTED_PASSWORD))) {
            Toast.makeText(getActivity(), R.string.toast_adminConsoleAuthenticationDialog_incorrectPassword,
                    Toast.LENGTH_SHORT).show();
            this.passwordField.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Validates the password and, if it is valid, notifies the listener and dismisses the dialog.
     *
     */
    private void submit() {
        if (this.validatePassword()) {
            // The listener is notified before the dialog dismisses itself.
            authListener.onAuthenticated();
            this.dismiss(); //dismiss self
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Return true if the callback consumed the action
        if (EditorInfo.IME_ACTION_DONE == i) {
            this.submit();
            return true;
        }
        // Other IME actions are left to the default handling.
        return false;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            // Only the done button submits. Clicks from any other view are ignored.
            case R.id.btn_edit_whitelist_authentication_done :
                this.submit();
                break;
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Dismiss on resume if a dismissal is pending
        if(this.dismissPending) {
            this.dismiss();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnAuthenticationListener, or attaching fails with a
            // ClassCastException.
            authListener = (OnAuthenticationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() 
              + " must implement EditWhitelistAuthenticationDialogFragment.OnUserActionListener");
        }
    }

}
