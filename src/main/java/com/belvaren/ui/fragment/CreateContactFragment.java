/*
 * Create-contact screen built on ContactDetailsFragment. The save menu item validates and inserts
 * a new Contact. The discard item, onComplete and refresh either go straight to the host's
 * onDiscardRequested or, if anything was typed, open a SaveDiscardDialogFragment whose callbacks
 * return to onSave, onCancel and onDiscard. onAttach requires the host activity to implement
 * CreateContactListener.
 */
package com.belvaren.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belvaren.data.contact.Contact;
import com.belvaren.data.util.ContactDbUtil;
import com.belvaren.demo.R;

/**
 *
 * Create Contact fragment.
 *
 */
public class CreateContactFragment extends ContactDetailsFragment
        implements SaveDiscardDialogFragment.SaveDiscardListener {

    private CreateContactListener createContactListener;

    public interface CreateContactListener {
        /**
         * Called after a successful insert.
         */
        void onContactSaved2();
        void onDiscardRequested();
    }

    @Override
    public void onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    protected void setupActionBar() {
        super.setupActionBar();
        getSherlockActivity().getSupportActionBar().setTitle(getString(R.string.title_fragment_create_contact));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_create_contact, menu);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menuItem_create_contact_save:
                saveContact();
                return true;
            case R.id.menuItem_create_contact_discard_changes:
                createContactListener.onDiscardRequested();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            createContactListener = (CreateContactListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement CreateContact.OnUserActionListener");
        }
    }

    /*
     * Private methods.
     */

    private void saveContact() {
        // Passing null as the old name makes validation reject any name already in the database.
        if (validateFields(null)) {
            // The second lookup by name means nothing is inserted if a contact with that name
            // exists by now, and then no toast or listener call follows.
            Contact contactToInsert = ContactDbUtil.getContactByName(getActivity(), nameField.getText().toString());

            if (contactToInsert == null) {
                // Emails are stored as the trimmed, comma-joined list from joinEmails.
                contactToInsert = new Contact(nameField.getText().toString(), joinEmails(), phoneField.getText().toString());
                ContactDbUtil.insertContact(getActivity(), contactToInsert);
                Toast.makeText(getActivity(), getResources().getText(R.string.toast_contact_saved), Toast.LENGTH_LONG).show();
                hideKeyboard();

                createContactListener.onContactSaved2();
            }
        }
    }

  private void showExitDialog() {
      // Create and show the dialog.
      android.support.v4.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
      // Removing an earlier dialog with the same tag in the same transaction keeps only one exit
      // dialog on screen.
      Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("create_contact_exit_dialog");
      if (prev != null) {
          transaction.remove(prev);
      }

      SaveDiscardDialogFragment dialog = SaveDiscardDialogFragment.newInstance();
      // Setting this fragment as target lets the dialog find it through getTargetFragment.
      dialog.setTargetFragment(this, 0);
      dialog.show(transaction, "create_contact_exit_dialog");
    }

  @Override
    public void onComplete() {

        // Same decision as refresh: leaving with typed data asks first, and leaving an empty form
        // discards at once.
        if (hasUnsavedData()) {
            showExitDialog();
        } else {
            createContactListener.onDiscardRequested();
        }
    }

  @Override
    public void refresh() {

        if (hasUnsavedData()) {
            showExitDialog();
        } else {
            createContactListener.onDiscardRequested();
        }
    }

  @Override
    public void onSave(final int which) {
        // If validation fails, the errors are shown and the form stays open with no listener call.
        saveContact();
    }

  /**
   * Closing the dialog this way leaves the form exactly as it was.
   */
  @Override
    public void onCancel(final int which) {
        // Nothing
    }

  @Override
    public void onDiscard(final int which) {
        createContactListener.onDiscardRequested();
    }

    private boolean hasUnsavedData() {
        // Name and phone lengths count untrimmed, but emails go through joinEmails, so blank email
        // rows don't count while a single space in the name does.
        return nameField.getText().length() +
               phoneField.getText().length() +
               joinEmails().length() > 0;
    }


}
