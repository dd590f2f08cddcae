/*
 * Edits an existing contact whose name arrives in the fragment arguments, reusing the form fields
 * of ContactDetailsFragment. onCreate loads the original contact by name, onCreateView fills the
 * fields from it once, and the menu items save, delete or discard. Changes are found by comparing
 * a Contact built from the fields with the original, and the outcome of each action goes to the
 * hosting activity through EditContactActionListener. When leaving with unsaved changes, a
 * SaveDiscardDialogFragment targeted at this fragment asks the user and calls back onSave,
 * onDiscard or onCancel.
 */
package com.belvaren.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.obvavik.utils.Logger;
import com.belvaren.data.contact.Contact;
import com.belvaren.data.util.ContactDbUtil;
import com.belvaren.data.util.exception.ContactDbUtilException;
import com.belvaren.demo.R;

public class EditContactFragment extends ContactDetailsFragment implements SaveDiscardDialogFragment.SaveDiscardListener {
    
    /**
     * The hosting activity must implement this; onAttach enforces it.
     */
    public interface EditContactActionListener {
        void onContactSaved();
        void onEditDiscarded();
        void onContactDeleted();
    }
    
    private static final String TAG3 = ContactDetailsFragment.class.getSimpleName();
    public static final String CONTACT_NAME_KEY = "contact_name_to_edit";
    
    /**
     * Guards populateFields so the fields are filled from originalContact only once per fragment
     * instance; later calls leave whatever the user typed.
     */
    private boolean populated;
    private Contact originalContact;
    private EditContactActionListener listener;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The edit paths below read originalContact, so they need a non-empty name here that
        // matches a stored contact.
        final String existingContactName = getArguments().getString(CONTACT_NAME_KEY);
        if (!TextUtils.isEmpty(existingContactName)) {
            originalContact = ContactDbUtil.getContactByName(getSherlockActivity(), existingContactName);
        }
    }
    
    @Override
    protected void setupActionBar() {
        super.setupActionBar();
        getSherlockActivity().getSupportActionBar().setTitle(R.string.title_fragment_edit_contact);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // populateFields reads nameField, emailContainer and phoneField, so it runs only after the
        // parent has built the view.
        View linearLayout = super.onCreateView(inflater, container, savedInstanceState);
        populateFields();
        return linearLayout;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try { 
            listener = (EditContactActionListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the interface the activity lacks.
            throw new ClassCastException(activity.toString() + " must implement EditContactFragment.OnUserActionListener");
        }
    }
    
    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_edit_contact, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.menuItem_edit_contact_save:
                saveOrDiscard();
                handled = true;
                break;
            case R.id.menuItem_edit_contact_delete:
                showDeleteConfirmation();
                handled = true;
                break;
            case R.id.menuItem_edit_contact_discard_changes:
                listener.onEditDiscarded();
                handled = true;
                break;
            default:
                break;
        }
        
        // Items not handled above go to the superclass.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
    private void showDeleteConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
        builder.setMessage(R.string.contact_confirm_deletion);
        builder.setPositiveButton(R.string.ok_cammelcase, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteContact();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }
    
    private void populateFields() {
        
        if (populated) return;
        
        nameField.setText(originalContact.getName());
        
        // The first email goes into the layout's existing first email field and each further one
        // gets a new field from addEmailField, so a contact with three emails ends with three
        // fields.
        boolean first = true;
        for (String e : originalContact.getEmails()) {
            if (!first) {
                addEmailField(e);
            } else {
                EditText editText = (EditText)emailContainer.findViewById(R.id.edttxt_contact_first_email);
                editText.setText(e);
                first = false;
            }
        }
        
        phoneField.setText(originalContact.getPhone());
        populated = true;
    }
    
    private void saveContact() {
        
        // Nothing is stored when validation fails, and the editor stays open.
        if (validateFields(originalContact.getName()))   {
            Contact c = new Contact(nameField.getText().toString(), joinEmails(), phoneField.getText().toString());
            try {
                // The record is looked up by the original name, since the name field may have been
                // changed.
                ContactDbUtil.updateContact(getSherlockActivity(), originalContact.getName(), c);
                Toast.makeText(getSherlockActivity(), R.string.toast_contact_updated, Toast.LENGTH_LONG).show();
                listener.onContactSaved();
            } catch (ContactDbUtilException e) {
                // A failed update is logged and shown to the user; the listener is not called, so the
                // editor stays open.
                Logger.errorWithStackTrace(TAG3, e.getMessage(), e);
                Toast.makeText(getSherlockActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }
    
    private void deleteContact() {
        
        if (originalContact != null) {
            try {
                ContactDbUtil.deleteContact(getSherlockActivity(), originalContact);
                Toast.makeText(getSherlockActivity(), R.string.toast_contact_deleted, Toast.LENGTH_LONG).show();
            } catch (ContactDbUtilException e) {
                Logger.errorWithStackTrace(TAG3, "Error while deleting contact " + originalContact, e);
                Toast.makeText(getSherlockActivity(), R.string.error_contact_deleted, Toast.LENGTH_LONG).show();
            }
        }
        
        else {
            Toast.makeText(getSherlockActivity(), R.string.error_contact_deleted, Toast.LENGTH_LONG).show();
        }
        
        // The activity hears onContactDeleted after every confirmed delete, whether deletion
        // succeeded, failed or had no contact.
        listener.onContactDeleted();
    }
    
    private void showExitDialog() {
        android.support.v4.app.FragmentTransaction fttrans = getActivity().getSupportFragmentManager().beginTransaction();
        // A dialog still registered under this tag is removed in the same transaction, so at most
        // one exit dialog is shown.
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("edit_contact_exit_dialog");
        if (prev != null) {
            fttrans.remove(prev);
        }
        
        SaveDiscardDialogFragment saveDiscardDialogFragment = SaveDiscardDialogFragment.newInstance();
        // The target fragment lets the dialog call onSave, onDiscard or onCancel on this fragment.
        saveDiscardDialogFragment.setTargetFragment(this, 0);
        saveDiscardDialogFragment.show(fttrans, "edit_contact_exit_dialog");
    }

    // asks whether to save when there are unsaved changes, otherwise leaves the editor
    @Override
    public void onComplete() {
        if (hasUnsavedChanges()) {
            showExitDialog();
        } else {
            listener.onEditDiscarded();
        }
    }

    @Override
    public void refresh() {
        // Behaves the same as onComplete.
        if (hasUnsavedChanges()) {
            showExitDialog();
        } else {
            listener.onEditDiscarded();
        }
    }
    
    private void saveOrDiscard() {
        // With no changes there is nothing to store, so the edit counts as discarded.
        if (hasUnsavedChanges()) {
            saveContact(); 
        } else {
            listener.onEditDiscarded();
        }
    }
    
    @Override
    public void onSave(int buttonType) {
        // Saves only if changes remain; a failed validation keeps the user in the editor.
        saveOrDiscard();
    }

    @Override
    public void onDiscard(int buttonType) {
        listener.onEditDiscarded();
    }

    @Override
    public void onCancel(int buttonType) {
        // cancelling keeps the user on this screen
    }
    
    
    private boolean hasUnsavedChanges() {
        
        Contact c = new Contact(nameField.getText().toString(), joinEmails(), phoneField.getText().toString());
        // Relies on Contact.equals to compare the name, emails and phone as built here.
        return !originalContact.equals(c);
    }

}
