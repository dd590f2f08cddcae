/*
 * Base for contact edit screens, managing name, phone and a growing list of email fields inside
 * emailContainer. Subclasses call validateFields before saving, joinEmails to get the
 * comma-separated list, and hideKeyboard afterwards. Extra email rows outlive state saving:
 * onSaveInstanceState copies them into savedEmails, and restoreEmails rebuilds them from onStart.
 * The container's first child is the bare first email EditText, and every later child is an
 * inflated row whose first child is its EditText.
 */
package com.belvaren.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvaren.data.contact.Contact;
import com.belvaren.data.util.ContactDbUtil;
import com.belvaren.demo.R;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Contact Details Fragment
 *
 */
abstract class ContactDetailsFragment extends com.actionbarsherlock.app.SherlockFragment
                                      implements OnCompleteListener,
                                                 Refreshable {

    private final static String TAG = ContactDetailsFragment.class.getSimpleName();
    private static final String emailStateKey = "EMAIL_STATE";

    protected EditText nameField;
    protected EditText phoneField;
    protected LinearLayout emailContainer;
    protected Button addEmailButton;
    /**
     * Email texts copied out in onSaveInstanceState(outState) and written back by restoreEmails. Index 0 is the
     * first, unwrapped field.
     */
    private List<String> savedEmails = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps savedEmails across configuration changes, since that list
        // lives only in this field and not in the Bundle.
        setRetainInstance(true);
    }

    @Override
    public void onStart() {
        // Runs before super.onStart() so the fields are filled again before that call.
        restoreEmails();
        super.onStart();
    }

    protected void setupActionBar() {
        getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_contact_details, null);

        nameField       = (EditText) rootView.findViewById(R.id.edttxt_contact_name);
        phoneField      = (EditText) rootView.findViewById(R.id.edttxt_contact_phonenumber);
        emailContainer  = (LinearLayout) rootView.findViewById(R.id.linearLayout_contact_details_email_container);

        addEmailButton  = (Button) rootView.findViewById(R.id.btn_add_new_email);
        addEmailButton.setOnClickListener(addEmailClickListener);

        setupActionBar();

        return rootView;
    }

    private void restoreEmails() {
        boolean firstEmail = true;
        for (String email : savedEmails) {
            if (!firstEmail) {
                addEmailField(email);
            } else {
                EditText firstEmailField = (EditText) emailContainer.findViewById(R.id.edttxt_contact_first_email);
                firstEmailField.setText(email);
                firstEmail = false;
            }
        }
    }

    protected View.OnClickListener addEmailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            addEmailField(null);
        }
    };

    /**
     * A null text leaves the new field empty, which is what the add button passes.
     */
    protected void addEmailField(String text) {
        LayoutInflater inflater = (LayoutInflater) getSherlockActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout newEmailLayout = (LinearLayout) inflater.inflate(R.layout.item_contact_email, null);

        TextView emailField = (TextView) newEmailLayout.findViewById(R.id.edttxt_item_contact_email);
        emailField.setText(text);

        Button removeButton = (Button) newEmailLayout.findViewById(R.id.btn_item_contact_email);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The remove button's parent is the row itself, so removing it drops the whole row
                // along with its field.
                LinearLayout emailLayout = (LinearLayout) view.getParent();
                emailContainer.removeView(emailLayout);
            }
        });

        emailContainer.addView(newEmailLayout);
    }

    /**
     * Index 0 returns the container's first child directly, while other indexes unwrap the row's
     * first child. An index at or beyond the child count returns null.
     */
    protected EditText getEmailField(int index) {
        EditText emailView = null;
        // the first email field doesn't have a wrapping layout
        if (index == 0) {
            emailView = (EditText) emailContainer.getChildAt(0);
        } else if (index < emailContainer.getChildCount()) {
            LinearLayout emailLayout = (LinearLayout) emailContainer.getChildAt(index);
            if (emailLayout != null) {
                emailView = (EditText) emailLayout.getChildAt(0);
            }
        }
        return emailView;
    }

    /**
     * oldName is the contact's current name: a name equal to it skips the duplicate check, while
     * null checks every name against the database. Returns true only if no field got an error.
     */
    protected boolean validateFields(String oldName) {
        boolean errorWasSet = false;
        nameField.setError(null); // Reset errors.
        String name = nameField.getText().toString();

        if (TextUtils.isEmpty(name)) {
            showError(nameField, getString(R.string.error_contact_name_mandatory));
            errorWasSet = true;
        } else {
            if (!Contact.isValidName(name)) {
                showError(nameField, getString(R.string.error_contact_name_format));
                errorWasSet = true;
            }
            // The unchanged-name test uses equals, so a change in letter case counts as a new name
            // and is checked for duplicates.
            if (!nameField.getText().toString().equals(oldName) &&
                ContactDbUtil.getContactByName(getActivity(), nameField.getText().toString()) != null) {
                showError(nameField, getString(R.string.error_contact_name_already_used));
                errorWasSet = true;
            }
        }

        List<String> emailList = new ArrayList<>();

        for (EditText emailField : collectEmailFields()) {
            emailField.setError(null); // Reset errors.
            String email = emailField.getText().toString().trim();

            // Blank extra rows are allowed and later skipped by joinEmails; only the first field
            // is mandatory.
            if (TextUtils.isEmpty(email)) {
                if (emailField.getId() == R.id.edttxt_contact_first_email) {
                    showError(emailField, getString(R.string.error_contact_email_mandatory));
                    errorWasSet = true;
                }
            } else if (!Contact.isValidEmail(email) || emailList.contains(email)) {
                showError(emailField, getString(R.string.error_contact_email_format));
                errorWasSet = true;
            } else {
                emailList.add(email);
            }
        }

        phoneField.setError(null); // Reset errors.
        String phone = phoneField.getText().toString();

        // Phone is optional; only a non-empty value is checked.
        if (!TextUtils.isEmpty(phone) && !Contact.isValidPhone(phone)) {
            showError(phoneField, getString(R.string.error_contact_phone_number_format));
            errorWasSet = true;
        }

        return !errorWasSet;
    }

    /**
     * Walks every container child in order, so index 0 is the first field.
     */
    private List<EditText> collectEmailFields() {
        List<EditText> emailFields = new ArrayList<>();
        for (int i = 0; i < emailContainer.getChildCount(); i++) {
            EditText emailForm = getEmailField(i);
            emailFields.add(emailForm);
        }
        return emailFields;
    }

    protected String joinEmails() {
        boolean firstEmail = true;
        StringBuilder emailJoinBuilder = new StringBuilder();
        for (TextView emailField : collectEmailFields()) {
            String emailText = emailField.getText().toString().trim();
            if (!TextUtils.isEmpty(emailText)) {
                if (!firstEmail) {
                    emailJoinBuilder.append(",");
                } else {
                    firstEmail = false;
                }
                emailJoinBuilder.append(emailText);
            }
        }
        return emailJoinBuilder.toString();
    }

    private void showError(EditText view, String error) {
        view.setError(error);
        // Each error moves focus, so when several fields fail, the last failing one in the order
        // name, emails, phone keeps focus.
        view.requestFocus();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Copies the text of every field, blanks included, so the row count is kept.
        savedEmails = new ArrayList<>();
        for (EditText emailField : collectEmailFields()) {
            savedEmails.add(emailField.getText().toString());
        }

        // Removing the extra rows after copying them stops restoreEmails, run on the next onStart,
        // from adding them a second time when the same view is kept. For example, 3 children leave
        // only the first field.
        int emailContainerToRemove = this.emailContainer.getChildCount();
        if (emailContainerToRemove > 1) {
            this.emailContainer.removeViews(1, emailContainerToRemove - 1);
        }
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSherlockActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        // getView() must be non-null, so this only works while the view exists.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }
}
