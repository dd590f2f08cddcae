/*
 * Shows the email whitelist kept as a string set in shared preferences and lets the user add, edit
 * or delete addresses through AlertDialogs. The addresses sit in an in-memory LinkedList behind a
 * sorting adapter; each change writes the whole list back through saveEmails, and onResume
 * rebuilds it through loadEmails. At most one dialog is tracked at a time in dialog and
 * dialogType, and dismissListener resets them. onSaveInstanceState records which dialog is open
 * and its text so that restoreState can reopen it when the view is rebuilt. Menu selections are
 * passed to the hosting activity, which must implement OnUserActionListener.
 */
package com.belvaren.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvaren.AppConstants;
import com.belvaren.demo.R;
import com.belvaren.data.contact.Contact;
import com.github.clans.fab.FloatingActionButton;

import java.text.Collator;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A fragment to allow the user to edit the email recipients whitelist.
 */
public class EditWhitelistFragment extends com.actionbarsherlock.app.SherlockFragment {

	private static final String TAG = EditWhitelistFragment.class.getSimpleName();

	/**
	 * Bundle keys used by onSaveInstanceState and read back by restoreState; each save runs only
	 * the branch for the dialog currently open.
	 */
	private static final String ADD_DIALOG_KEY = "STATE_ADD_DIAL";
	private static final String EDITED_MAIL_KEY = "STATE_EDIT_DIALOG_EDITED_MAIL";
	private static final String NEW_MAIL_STATE_KEY = "STATE_EDIT_DIALOG_NEW_MAIL";
	private static final String NEW_MAIL_KEY = "STATE_EDIT_DIALOG_NEW_MAIL";
	private static final String WHICH_DIALOG_KEY = "WHICH_DIALOG_SHOWN";

	private ArrayAdapter<String> adapter;
	private AlertDialog dialog;
	/**
	 * Tracks the dialog that is open now; NONE means nothing needs to be saved or restored.
	 */
	private DialogType dialogType = DialogType.NONE;
	private ListView listView;
	/**
	 * Original address of the row being edited, kept so that an open edit dialog can be rebuilt
	 * after recreation.
	 */
	private String editedEmail = "";
	private OnUserActionListener actionListener;
	/**
	 * Backing list shared with the adapter; it is mutated in place, so the adapter must be
	 * notified after every change.
	 */
	LinkedList<String> emails;
	private SharedPreferences preferences;
	/**
	 * Address shown in an open delete dialog, saved so that the confirmation can be reopened.
	 */
	private String deletedEmail = "";

	public interface OnUserActionListener {
		void onCancelFilters();
		void onToggleEnabled();
	}

	/**
	 * Represents which dialog is displayed at a given moment.
	 *
	 */
	private enum DialogType implements Parcelable {

		/**
		 * Each constant carries a tag that toString returns; parcelling uses name(), not this tag.
		 */
		EDIT_DIALOG("edit_dialog_tag"),
		DELETE_DIALOG("delete_dialog_tag"),
		ADD_DIALOG("add_dialog_tag"),
		NONE("no_dialog_tag");

		private String label;

		DialogType(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return this.label;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The creator restores the constant by its name
			dest.writeString(this.name());
		}

        public static final Parcelable.Creator<DialogType> CREATOR = new Parcelable.Creator<DialogType>() {

            @Override
            public DialogType createFromParcel(Parcel parcel) {
                return fromParcel(parcel);
            }

            @Override
            public DialogType[] newArray(int size) {
                return arrayOf(size);
            }

            public DialogType fromParcel(Parcel parcel) {
                // Reads back the string written by writeToParcel and maps it to the constant of
                // that name.
                return DialogType.valueOf(parcel.readString());
            }

            public DialogType[] arrayOf(int size) {
                return new DialogType[size];
            }

        };

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is rebuilt rather than retained, so any open dialog has to come back from
		// the saved bundle.
		this.setRetainInstance(false);
		this.setHasOptionsMenu(true);
		preferences = this.getSherlockActivity().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
	}

	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_edit_whitelist, menu);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails here, at attach time, rather than
			// later on a menu click.
			actionListener = (OnUserActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement EditWhiteListFragment.OnUserActionListener");
		}
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {

		// Handled items return true to consume the event; anything else goes to the superclass.
		switch (item.getItemId()) {
		case R.id.menuItem_export_whitelist:
			actionListener.onCancelFilters();
			break;
		case R.id.menuItem_enable_disable_whitelist:
			actionListener.onToggleEnabled();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void updateTitle() {
		getSherlockActivity().getSupportActionBar().setTitle(getString(R.string.title_activity_whitelist));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		updateTitle();
		View view = inflater.inflate(R.layout.fragment_edit_whitelist, null);
		// A fresh empty list is created for each view; it is filled in onResume, which runs after
		// this method.
		emails = new LinkedList<String>();
		adapter = new WhitelistAdapter(getSherlockActivity(), R.layout.item_edit_whitelist, emails);
		listView = (ListView) view.findViewById(R.id.listview_whitelist_email);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);

		// Configure empty view
		((TextView) view.findViewById(R.id.emptyText)).setText(R.string.outgoing_email_whitelist_empty);
		listView.setEmptyView(view.findViewById(R.id.emptyViewRoot));

		FloatingActionButton addEmailButton = (FloatingActionButton) view.findViewById(R.id.fab_add_email);
		addEmailButton.setOnClickListener(addClickListener);
		// Reopens a dialog that was open before recreation; a null bundle on first creation does
		// nothing.
		restoreState(savedInstanceState);
		return view;
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The dialog's current text is read straight from its EditText, so any half-typed input
		// survives rotation.
		if (dialogType == DialogType.ADD_DIALOG) {
			EditText e = (EditText) dialog.findViewById(R.id.txt_email);
			if (e != null) {
				outState.putString(ADD_DIALOG_KEY, e.getText().toString());
			}

		} else if (dialogType == DialogType.EDIT_DIALOG) {
			EditText e = (EditText) dialog.findViewById(R.id.txt_email);
			if (e != null) {
				outState.putString(NEW_MAIL_STATE_KEY, e.getText().toString());
				outState.putString(EDITED_MAIL_KEY, editedEmail);
			}

		} else if (dialogType == DialogType.DELETE_DIALOG) {
			outState.putString(NEW_MAIL_KEY, deletedEmail);
		}
		// The type is always stored, including NONE, so restoreState can tell whether a dialog
		// needs reopening.
		outState.putParcelable(WHICH_DIALOG_KEY, dialogType);
	}

	@Override
	public void onResume() {
		super.onResume();
		loadEmails();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Dismissing here also fires dismissListener, which resets the tracked dialog to NONE.
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onDestroyView();
	}

	private void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			DialogType type = savedInstanceState.getParcelable(WHICH_DIALOG_KEY);
			if (DialogType.ADD_DIALOG == type) {
				showAddDialog(savedInstanceState.getString(ADD_DIALOG_KEY));

			} else if (DialogType.EDIT_DIALOG == type) {
				String email = savedInstanceState.getString(EDITED_MAIL_KEY);
				// An edit dialog is reopened only when the original address was saved, since the
				// edit needs it to know which entry to replace.
				if (!TextUtils.isEmpty(email)) {
					showEditDialog(email, savedInstanceState.getString(NEW_MAIL_STATE_KEY));
				}

			} else if (DialogType.DELETE_DIALOG == type) {
				String email = savedInstanceState.getString(NEW_MAIL_KEY);
				if (!TextUtils.isEmpty(email)) {
					showDeleteDialog(email);
				}

			}
		}
	}

	private View.OnClickListener addClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showAddDialog(null);
		}

	};

	private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			// Clears tracking for every dismissal path, whether from Cancel, a successful save or
			// onDestroyView.
			setDialog(null, DialogType.NONE);
		}

	};

	private void setDialog(AlertDialog dial, DialogType type) {
		dialogType = type;
		dialog = dial;
	}

	private void showAddDialog(String prefillText) {
		AlertDialog.Builder addDialogBuilder = new AlertDialog.Builder(getSherlockActivity());
		View addDialogView = getSherlockActivity().getLayoutInflater().inflate(R.layout.dialog_edit_email, null);
		addDialogBuilder.setTitle(R.string.add_email);
		addDialogBuilder.setView(addDialogView);
		addDialogBuilder.setIcon(R.drawable.ic_add_circle_white_24dp);
		// A null listener is passed here and the real one is attached in onShow, so that invalid
		// input leaves the dialog open instead of closing it automatically.
		addDialogBuilder.setPositiveButton(R.string.add, null);
		addDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		final AlertDialog alertDialog = addDialogBuilder.create();
		final EditText input = (EditText) addDialogView.findViewById(R.id.txt_email);
		if (!TextUtils.isEmpty(prefillText)) {
			input.setText(prefillText);
		}
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				final AlertDialog shownDialog = (AlertDialog) dialog;
				alertDialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String path = input.getText().toString();
						// On failure validateEmail puts an error on the field and the dialog stays
						// open for correction.
						if (validateEmail(input)) {
							shownDialog.dismiss();
							// The trimmed address is appended, then notifyDataSetChanged sorts the
							// list, so the position is looked up only after sorting.
							emails.addLast(path.trim());
							saveEmails();
							adapter.notifyDataSetChanged();
							int position = adapter.getPosition(path);
							listView.smoothScrollToPosition(position);
						}
					}

				});
			}

		});
		alertDialog.setOnDismissListener(dismissListener);
		setDialog(alertDialog, DialogType.ADD_DIALOG);
		alertDialog.show();
	}

	private boolean validateEmail(EditText emailText) {
		String path = emailText.getText().toString();
		// Rejects text that Contact.isValidEmail refuses, then any exact match already in the
		// list; e.g. adding an address already listed sets the duplicate error and returns false.
		if (!Contact.isValidEmail(path)) {
			emailText.setError(getString(R.string.error_validation_invalidEmail));
		} else if (emails.contains(path)) {
			emailText.setError(getString(R.string.error_email_already_exist));
		} else {
			return true;
		}
		return false;
	}

	private class WhitelistAdapter extends ArrayAdapter<String> {
		List<String> items;

		public WhitelistAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
			items = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each call inflates a new row and attaches the shared deleteClickListener to its
			// delete button.
			View rowView = inflater.inflate(R.layout.item_edit_whitelist, parent, false);

			TextView emailView = (TextView) rowView.findViewById(R.id.txt_item_whitelist_email);
			emailView.setText(items.get(position));

			Button deleteBtn = (Button) rowView.findViewById(R.id.btn_item_whitelist_delete);
			deleteBtn.setOnClickListener(deleteClickListener);
			return rowView;
		}

		@Override
		public void notifyDataSetChanged() {
			// Sorting in place with a locale Collator before every refresh keeps the list
			// alphabetical, whatever order additions and the unordered stored set arrive in.
			Collections.sort(items, Collator.getInstance());
			super.notifyDataSetChanged();
		}

	}

	private void showEditDialog(final String email, String newText) {
		editedEmail = email;
		AlertDialog.Builder editDialogBuilder = new AlertDialog.Builder(getSherlockActivity());
		View addDialogView = getSherlockActivity().getLayoutInflater().inflate(R.layout.dialog_edit_email, null);
		final EditText input = (EditText) addDialogView.findViewById(R.id.txt_email);
		// Restored text from a saved state wins; otherwise the field starts with the address being
		// edited.
		if (!TextUtils.isEmpty(newText)) {
			input.setText(newText);
		} else {
			input.setText(email);
		}
		editDialogBuilder.setTitle(R.string.edit_email);
		editDialogBuilder.setIcon(R.drawable.ic_mode_edit_white_24dp);
		editDialogBuilder.setView(addDialogView);
		editDialogBuilder.setPositiveButton(R.string.save, null);
		editDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				final AlertDialog alertDialog = (AlertDialog) dialog;
				alertDialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String newEmail = input.getText().toString();
						// Saving unchanged text only closes the dialog; otherwise the duplicate
						// check would reject the address as already existing.
						if (email.equals(newEmail)) {
							alertDialog.dismiss();
						} else if (validateEmail(input)) {
							alertDialog.dismiss();
							// The old entry is removed before the new one is added, then the whole
							// list is saved and re-sorted.
							emails.remove(email);
							emails.addLast(newEmail.trim());
							saveEmails();
							adapter.notifyDataSetChanged();
							int position = adapter.getPosition(newEmail);
							listView.smoothScrollToPosition(position);
						}
					}

				});
			}

		};
		final AlertDialog alertDialog = editDialogBuilder.create();
		alertDialog.setOnShowListener(showListener);
		alertDialog.setOnDismissListener(dismissListener);
		setDialog(alertDialog, DialogType.EDIT_DIALOG);
		alertDialog.show();
	}

	private void saveEmails() {
		// Stored as a set, so order is not kept and duplicates collapse; order comes back from the
		// adapter's sort on load.
		Set<String> emailsSet = new HashSet<String>(emails);
		preferences.edit().putStringSet("SHARED_PREF_KEY_WHITELIST_EMAILS", emailsSet).commit();
	}

	private void loadEmails() {
		Set<String> emailsSet = new HashSet<String>();
		// The list is cleared first so that reloading on each resume replaces entries instead of
		// appending them.
		emails.clear();
		// The empty set is the default when nothing has been stored yet, giving an empty list and
		// the empty view.
		Set<String> allEmails = preferences.getStringSet("SHARED_PREF_KEY_WHITELIST_EMAILS", emailsSet);
		emails.addAll(allEmails);
		adapter.notifyDataSetChanged();
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			// The address is taken from the row's text view, not from the position, before opening
			// the edit dialog.
			TextView clickedView = (TextView) view.findViewById(R.id.txt_item_whitelist_email);
			String email = clickedView.getText().toString();
			showEditDialog(email, null);
		}
	};

	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			TextView clickedView = (TextView) view.findViewById(R.id.txt_item_whitelist_email);
			String email = clickedView.getText().toString();
			showDeleteDialog(email);
			// Returning true consumes the long press so that it does not also trigger the item
			// click.
			return true;
		}

	};

	View.OnClickListener deleteClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// The delete button does not know its row, so the address is read from the text view
			// found through the button's parent.
			TextView clickedView = (TextView) ((View)view.getParent()).findViewById(R.id.txt_item_whitelist_email);
			String email = clickedView.getText().toString();
			showDeleteDialog(email);
		}
	};

	private void showDeleteDialog(final String email) {
		// Recorded before the dialog is shown so that onSaveInstanceState can store it while the
		// dialog is open.
		deletedEmail = email;
		AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
		builder.setTitle(String.format(getString(R.string.delete_email), email));
		builder.setIcon(R.drawable.ic_delete_white_24dp);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// Removes the first matching entry, writes the list back, then refreshes the
				// sorted view.
				emails.remove(email);
				saveEmails();
				adapter.notifyDataSetChanged();
			}
		});

		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(dismissListener);
		setDialog(dialog, DialogType.DELETE_DIALOG);
		dialog.show();
	}

}
