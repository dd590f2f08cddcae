/*
 * Shows a dialog to change the local part of an email address while its domain part stays fixed.
 * The address from the arguments is split at its first dot into an editable prefix and a read-only
 * suffix; Save joins them, checks the result against a fixed pattern, stores the prefix in shared
 * preferences and reports the full address to the hosting activity. The suffix view gets a line
 * break after the @ whenever it is too wide, and this is checked again after layout and after
 * every prefix edit.
 */
package com.belvaren.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.AppConstants;
import com.belvaren.demo.R;

import java.util.regex.Pattern;

public class EditEmailDialogFragment extends com.actionbarsherlock.app.SherlockDialogFragment {

  public static final String STATE_EDITED_EMAIL_KEY = "state_edited_email";

  private EditText prefixField;
  private TextView suffixField;
  private String originalEmail;
  private EditEmailActionListener listener;

  public static EditEmailDialogFragment newInstance(String email) {
    Bundle b = new Bundle();
    b.putString(STATE_EDITED_EMAIL_KEY, email);
    EditEmailDialogFragment f = new EditEmailDialogFragment();
    f.setArguments(b);
    return f;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    setRetainInstance(true);
    originalEmail = getArguments().getString(STATE_EDITED_EMAIL_KEY);
    final int domain = originalEmail.indexOf(".");
    String prefix = originalEmail.substring(0, domain);
    String suffix = originalEmail.substring(domain, originalEmail.length());

    View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_edit_unit_email, null);

    prefixField = (EditText) v.findViewById(R.id.txt_pref_email_prefix);
    suffixField = (TextView) v.findViewById(R.id.txt_pref_email_suffix);

    // show prefix
    prefixField.setText(prefix);
    prefixField.addTextChangedListener(emailWatcher);

    // show suffix
    suffixField.setText(suffix);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.edit_unit_email_dialog);
    builder.setView(v);
    // The builder gets null listeners and the positive button's listener is replaced in onShow;
    // AlertDialog closes itself only through builder listeners, so a failed check keeps the dialog
    // open.
    builder.setPositiveButton(R.string.save, null);
    builder.setNegativeButton(R.string.cancel, null);

    final AlertDialog editDialog = builder.create();
    editDialog.setOnShowListener(new DialogInterface.OnShowListener() {

      @Override
      public void onShow(DialogInterface dialog) {

        // getButton returns the button only once the dialog is shown, which is why the listener is
        // attached here.
        Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View view) {

            if (TextUtils.isEmpty(prefixField.getText().toString())) {
              prefixField.setError(EditEmailDialogFragment.this.getString(R.string.error_profileUpdate_prefix_length));
              prefixField.requestFocus();
            } else {
              // Line breaks are stripped because wrapSuffixAtDomain may have put one into the
              // suffix text.
              String email = (prefixField.getText().toString() + suffixField.getText().toString());

              // remove line breaks
              email = email.replace("\n", "");
              // validate the pattern
              if (email.equals(originalEmail)) {
                // An unchanged address closes the dialog without storing or notifying anything.
                dismiss();
              } else {
                // The prefix must be 1 to 20 letters or digits, followed by a dot, six digits, @
                // and one of two domains. A non-matching address stores nothing and shows an
                // error on the prefix field.
                Pattern pattern = Pattern.compile("^[a-zA-Z0-9]{1,20}\\.[0-9]{6}@(tracking.example|tracking-us.example)$");
                if (pattern.matcher(email).matches()) {
                  // Only the prefix is stored; the listener receives the whole address.
                  getActivity().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS)
                               .edit()
                               .putString("SHARED_PREF_KEY_EMAIL_ADDRESS_PREFIX", prefixField.getText().toString())
                               .apply();
                  // report the new address
                  listener.onEmailChanged(email);
                  Toast.makeText(getActivity(), R.string.unit_email_updated, Toast.LENGTH_LONG).show();
                  dismiss();
                } else {
                  prefixField.setError(EditEmailDialogFragment.this.getString(R.string.error_profileUpdate_prefix_length));
                  prefixField.requestFocus();
                }

              }

            }

          }
        });

      }
    });
    return editDialog;
  }

  private TextWatcher emailWatcher = new TextWatcher() {

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

      // The suffix wrap is checked again after each prefix edit.
      wrapSuffixAtDomain();

    }
  };

  @Override
  public void onResume() {

    super.onResume();

    // Posted so it runs after layout, when getWidth no longer returns 0.
    suffixField.post(new Runnable() {

      @Override
      public void run() {

        wrapSuffixAtDomain();
      }
    });

  }

  private void wrapSuffixAtDomain() {

    String text = suffixField.getText().toString();
    float viewWidth = suffixField.getWidth();

    // The width is 0 before layout, so the check waits until a later call.
    if (viewWidth == 0) return;
    // Determine whether we have a line wrap.
    // if we don't, then see if we need one and add it.
    // if we do, then see if we still need one and remove it.
    if (!text.contains("\n")) {
      if (suffixField.getPaint().measureText(text) > viewWidth) {
        String newText = text.replaceFirst("@t", "@\nt");
        suffixField.setText(newText);
      }
    } else {
      String potentialText = text.replace("@\n", "@");
      // Measures the text without the break, and the break is removed only if that joined text
      // fits.
      if (suffixField.getPaint().measureText(potentialText) < viewWidth) {
        String newText = text.replaceFirst("@\nt", "@t");
        suffixField.setText(newText);
      }
    }
  }

  @Override
  public void onAttach(Activity activity) {

    super.onAttach(activity);
    super.onAttach(activity);
    try {
      // The hosting activity must implement EditEmailActionListener to receive the new address.
      listener = (EditEmailActionListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement EditUnitEmailDialogFragment.OnUserActionListener");
    }
  }

  public interface EditEmailActionListener {

    public void onEmailChanged(String newprefix);
  }
}
