package com.belvaren.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belvaren.data.util.SubmissionStore;
import com.belvaren.demo.R;
import com.belvaren.util.FormFileUtils;

import org.raltalor.collect.android.listeners.DeleteInstancesListener;

/**
 * Lists every row from submissionsUri, with no selection and the provider's default order. A long
 * press offers deletion.
 */
public class DraftFormsFragment extends com.actionbarsherlock.a.e implements android.support.v4.app.ac.a_2<Cursor>,
		AdapterView.OnItemLongClickListener {
	@SuppressWarnings("unused")
	private static final String TAG = DraftFormsFragment.class.getSimpleName();
	private static final String DIALOG_TAG = DeleteBlankFormDialog.class.getSimpleName();

	View rootView;
	private ListView listView;
	private android.support.v4.widget.y adapter;
	/**
	 * Starts at 0; the dialog that reads it is shown only after a long press sets it.
	 */
	private long selectedId;
	private DeleteBlankFormDialog deleteDialog;

	@Override
	public void a(Activity activity) {
		super.a(activity);
		// Built per attach with the activity, so the dialog's strings are resolved here, before it
		// is shown.
		deleteDialog = new DeleteBlankFormDialog(activity);
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_draftforms, null);
		listView = (ListView)rootView.findViewById(R.id.list_submittedForms);

		String[] projection = {"SUBMISSIONS_NAME", "SUBMISSIONS_SUBMISSION_DATE"};
		int[] layout = {R.id.txt_item_list_formssubmissions_formName, R.id.txt_item_list_formssubmissions_formSubmissionDate};
		adapter = new android.support.v4.widget.y(
				q(),
				R.layout.item_list_formsubmissions,
				null,
				projection,
				layout,
				0);
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(this);

		// The id 0 is passed to a(int, Bundle), which ignores it.
		G().a(0, null, this);

		return rootView;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		selectedId = id;
		deleteDialog.a(e_().i(), DIALOG_TAG);
		return true;
	}

	@Override
	public android.support.v4.c.m<Cursor> a(int id, Bundle args) {
		return new android.support.v4.c.h(q(),
				SubmissionStore.submissionsUri,
				null,
				null,
				null,
				null);
	}

	@Override
	public void a(android.support.v4.c.m<Cursor> loader, Cursor cursor) {
		adapter.b(cursor);
	}

	@Override
	public void a(android.support.v4.c.m<Cursor> loader) {
		adapter.b(null);
	}

	/**
	 * Non-static, so onClick reads the outer selectedId at click time; confirm and cancel both
	 * lead to a().
	 */
	private class DeleteBlankFormDialog extends android.support.v4.app.p implements DialogInterface.OnClickListener, DeleteInstancesListener {

		private String confirmMessage;
		private String confirmLabel;
		private String cancelLabel;
		private Context context;

		public DeleteBlankFormDialog(Context context) {
			this.context = context;
			confirmMessage = this.context.getResources().getString(R.string.dialog_deleteBlankForm_confirm);
			confirmLabel = this.context.getResources().getString(R.string.confirmDelete);
			cancelLabel = this.context.getResources().getString(R.string.cancel);

		}

		@Override
		public Dialog c(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(q());
			builder.setMessage(confirmMessage)
					.setPositiveButton(confirmLabel, this)
					.setNegativeButton(cancelLabel, this)
					.setCancelable(true);
			return builder.create();
		}

		@Override
		public void deleteComplete(int result) {/* do nothing */}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				FormFileUtils.deleteInstanceById(DraftFormsFragment.this.e_(), selectedId, this);
				a();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				a();
				break;
			}
		}
	}
}
