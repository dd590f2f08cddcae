/*
 * Lists stored form submissions and lets the user delete one by long-pressing it. A CursorLoader
 * queries SubmissionStore.submissionsUri, and each result cursor is swapped into a
 * SimpleCursorAdapter that shows the name and submission date columns. A long press copies the row
 * id into a single DeleteBlankFormDialog. That dialog is created in onAttach and reused for every
 * long press. If the user confirms, it passes the id to FormFileUtils.deleteInstanceById and
 * closes.
 */
package com.belvaren.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belvaren.data.util.SubmissionStore;
import com.belvaren.demo.R;
import com.belvaren.util.FormFileUtils;

import org.raltalor.collect.android.listeners.DeleteInstancesListener;

public class DraftFormsFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		AdapterView.OnItemLongClickListener {
	@SuppressWarnings("unused")
	private static final String TAG = DraftFormsFragment.class.getSimpleName();
	private static final String DIALOG_TAG = DeleteBlankFormDialog.class.getSimpleName();

	View rootView;
	private ListView listView;
	private SimpleCursorAdapter adapter;
	private long selectedId;
	/**
	 * One dialog per attach, reused for every long press; its labels are resolved once, when it is
	 * constructed.
	 */
	private DeleteBlankFormDialog deleteDialog;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Built from the attaching activity so the constructor can read the string resources; each
		// new attach replaces the previous instance.
		deleteDialog = new DeleteBlankFormDialog(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_draftforms, null);
		listView = (ListView)rootView.findViewById(R.id.list_submittedForms);

		// Pairs with layout by position: SUBMISSIONS_NAME fills the form name view and
		// SUBMISSIONS_SUBMISSION_DATE fills the date view. With no ViewBinder set, the date is
		// shown as the cursor's string value.
		String[] projection = {"SUBMISSIONS_NAME", "SUBMISSIONS_SUBMISSION_DATE"};
		int[] layout = {R.id.txt_item_list_formssubmissions_formName, R.id.txt_item_list_formssubmissions_formSubmissionDate};
		// Starts with no cursor and flags 0, so the adapter itself registers no observers; cursors
		// arrive only through onLoadFinished.
		adapter = new SimpleCursorAdapter(
				getActivity(),
				R.layout.item_list_formsubmissions,
				null,
				projection,
				layout,
				0);
		listView.setAdapter(adapter);
		// Only long presses are handled; a plain tap does nothing.
		listView.setOnItemLongClickListener(this);

		// The id 0 is passed to onCreateLoader(int, Bundle), which ignores it.
		getLoaderManager().initLoader(0, null, this);

		return rootView;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		selectedId = id;
		// Set directly on the nested dialog's private field before show(), so its onClick deletes
		// the row that was pressed.
		deleteDialog.selectedId = id;
		deleteDialog.show(getSherlockActivity().getSupportFragmentManager(), DIALOG_TAG);
		// Returning true consumes the long press.
		return true;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Null projection, selection and sort: every column and every row, in the provider's
		// order.
		return new CursorLoader(getActivity(),
				SubmissionStore.submissionsUri,
				null,
				null,
				null,
				null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor leaves the old cursor open; it stays owned by the loader.
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader releases its cursor.
		adapter.swapCursor(null);
	}

	/**
	 * Static, so it can be restored; onClick reads its own selectedId, set before it is shown and
	 * kept in its saved state; confirm and cancel both lead to dismiss().
	 */
	public static class DeleteBlankFormDialog extends DialogFragment implements DialogInterface.OnClickListener, DeleteInstancesListener {

		private long selectedId;
		private String confirmMessage;
		private String confirmLabel;
		private String cancelLabel;
		private Context context;

		/**
		 * Used when the framework recreates the dialog; the strings stay null until onCreateDialog
		 * loads them.
		 */
		public DeleteBlankFormDialog() {
		}

		public DeleteBlankFormDialog(Context context) {
			this.context = context;
			confirmMessage = this.context.getResources().getString(R.string.dialog_deleteBlankForm_confirm);
			confirmLabel = this.context.getResources().getString(R.string.confirmDelete);
			cancelLabel = this.context.getResources().getString(R.string.cancel);

		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Restores the id written in onSaveInstanceState under the same key.
			if (savedInstanceState != null) {
				selectedId = savedInstanceState.getLong("selectedId");
			}
			// A null message means the no-arg constructor ran, so all three strings are loaded
			// here together.
			if (confirmMessage == null) {
				confirmMessage = getString(R.string.dialog_deleteBlankForm_confirm);
				confirmLabel = getString(R.string.confirmDelete);
				cancelLabel = getString(R.string.cancel);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// Both buttons call this object's onClick, which switches on which button was pressed.
			builder.setMessage(confirmMessage)
					.setPositiveButton(confirmLabel, this)
					.setNegativeButton(cancelLabel, this)
					.setCancelable(true);
			return builder.create();
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putLong("selectedId", selectedId);
		}

		@Override
		public void deleteComplete(int result) {/* do nothing */}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// The delete is started and the dialog closes at once; the completion result
				// reaches deleteComplete, which does nothing with it.
				FormFileUtils.deleteInstanceById(getActivity(), selectedId, this);
				dismiss();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				dismiss();
				break;
			}
		}
	}
}
