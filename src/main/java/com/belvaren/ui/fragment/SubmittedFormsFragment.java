/*
 * Lists form submissions, newest first, from a CursorLoader over SubmissionStore.submissionsUri. A
 * ViewBinder turns each row's raw columns into a formatted date and time, a status icon and an
 * optional declaration code. Tapping a row looks up the submission and opens its form instance
 * through InstanceProviderAPI. Long-pressing a row records selectedId and shows a
 * ConfirmDialogFragment unless the "Delete" property in formconfig.properties is "hidden". The
 * dialog reports back to this fragment's onClick, which discards that submission.
 */
package com.belvaren.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.belvaren.ConfigPropertyReader;
import com.belvaren.data.contact.FormSubmission;
import com.belvaren.data.util.SubmissionStore;
import com.belvaren.demo.R;
import com.belvaren.ui.widget.StyleableTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.raltalor.collect.android.provider.InstanceProviderAPI;

public class SubmittedFormsFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener {
	@SuppressWarnings("unused")
	private static final String TAG = SubmittedFormsFragment.class.getSimpleName();

	private View rootView;
	private StyleableTextView emptyText;
	private ListView listView;
	private SimpleCursorAdapter adapter;
	/**
	 * A boxed Long, null until the first long press; onClick checks it before discarding.
	 */
	private Long selectedId;
	/**
	 * Created once in onCreate with this fragment as its click listener.
	 */
	private ConfirmDialogFragment deleteDialog;
	/**
	 * The host activity captured in onCreate; the binder uses it for the 24-hour-clock check.
	 */
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getSherlockActivity();
		// Runs in onCreate, so the activity and its support action bar must already exist.
		configureActionBar();
		setHasOptionsMenu(true);

		deleteDialog = new ConfirmDialogFragment(getString(R.string.dialog_deleteSubmittedForm_confirm),
				getString(R.string.delete), this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds no items; setHasOptionsMenu(true) is still needed so that Up presses reach
		// onOptionsItemSelected.
		super.onCreateOptionsMenu(menu, inflater);
	}

	public void configureActionBar() {
		getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the view from XML
		rootView = inflater.inflate(R.layout.fragment_submittedforms, null);

		emptyText = (StyleableTextView) rootView.findViewById(R.id.emptyText);
		emptyText.setText(R.string.submittedForms_empty);

		listView = (ListView)rootView.findViewById(R.id.listview_forms_submitted);

		// Maps four columns to four views by position. The date goes to right_container, whose two
		// child text views the binder fills, and PROCESSED_STRING goes to the declaration code
		// view.
		String[] projection = {"SUBMISSIONS_SUBMISSION_DATE", "SUBMISSIONS_NAME", "SUBMISSIONS_STATUS", "PROCESSED_STRING"};
		int[] layout = {R.id.right_container,
				R.id.txt_item_list_formssubmissions_formName,
				R.id.forms_status,
				R.id.txt_item_list_formssubmissions_formDeclarationCode};

		adapter = new SimpleCursorAdapter(getActivity(), R.layout.item_list_formsubmissions, null,
				projection, layout, 0);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// Compares the bound column with each named column's index to pick a branch.
				if (columnIndex == cursor.getColumnIndex("SUBMISSIONS_SUBMISSION_DATE")) {
					StyleableTextView tv = (StyleableTextView) view.findViewById(R.id.txt_item_list_formssubmissions_formSubmissionDate);
					final Date date = new Date(cursor.getLong(columnIndex));
					DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
					// Only a SimpleDateFormat exposes a pattern to rewrite; any other format is
					// used as returned.
					if((dateFormat instanceof SimpleDateFormat)) {
						SimpleDateFormat formatter = (SimpleDateFormat)dateFormat;
						// Widens the locale's short pattern to a four-digit year and two-digit day
						// and month; for example, "M/d/yy" becomes "M/d/yyyy", then "M/dd/yyyy",
						// then "MM/dd/yyyy".
						String patternDate = formatter.toPattern().replaceAll("y+", "yyyy");//regex only 4 digit for yyyy
						// The contains checks stop a pattern that already has "dd" or "MM" from
						// being doubled again.
						if(!patternDate.contains("dd")) {
							patternDate = patternDate.replace("d", "dd");
						}
						if(!patternDate.contains("MM")) {
							patternDate = patternDate.replace("M", "MM");
						}
						formatter.applyPattern(patternDate);
					}
					tv.setText(dateFormat.format(date));

					tv = (StyleableTextView) view.findViewById(R.id.txt_item_list_formssubmissions_formSubmissionTime);
					SimpleDateFormat sdf;
					// The device setting picks the time pattern: kk gives hours 01–24, hh gives
					// 01–12 with AM/PM.
					boolean is24Hour = android.text.format.DateFormat.is24HourFormat(context);
					if (is24Hour) {
						sdf = new SimpleDateFormat("kk:mm zzz");
					} else {
						sdf = new SimpleDateFormat("hh:mm a zzz");
					}
					// The time is formatted in UTC, and zzz appends the zone name.
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
					String formatTime = sdf.format(date);
					tv.setText(formatTime);
					// Returning true skips the adapter's default text binding for the container.
					return true;
				} else if (columnIndex == cursor.getColumnIndex("PROCESSED_STRING")) {
					TextView tv = (TextView) view;
					String formDeclarationCode = cursor.getString(columnIndex);
					// The code's visibility depends on both this row's status and its
					// DISPLAY_ARCHIVE column, which the loader's null projection includes.
					int status = cursor.getInt(cursor.getColumnIndex("SUBMISSIONS_STATUS"));
					// The code is only shown for submitted forms (status 1) that are flagged for display
					if ((formDeclarationCode != null) && (status == 1) && (formDeclarationCode.isEmpty() == false)) {
						if(cursor.getInt(cursor.getColumnIndex("DISPLAY_ARCHIVE")) == 0) {
							view.setVisibility(View.GONE);
						} else {
							tv.setText(formDeclarationCode);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						// An empty code is logged and a null one is not; both are hidden.
						if((formDeclarationCode != null) && (formDeclarationCode.isEmpty() == true)) {
							Log.d("LT text", "Code empty");
						}
						view.setVisibility(View.GONE);
					}
					return true;
				} else if (columnIndex == cursor.getColumnIndex("SUBMISSIONS_STATUS")) {
					ProgressBar pb = (ProgressBar) view.findViewById(R.id.progressBar_item_list_formssubmissions_formSubmitting);
					ImageView iv_success = (ImageView) view.findViewById(R.id.img_item_list_formssubmissions_formSubmitted);
					ImageView iv_delete = (ImageView) view.findViewById(R.id.img_item_list_formssubmissions_formSubmissionFailed);

					// 1: submitted, 2: submission failed, 4: grey clear icon, anything else: still submitting
					int status = cursor.getInt(columnIndex);
					if (status == 1) {
						iv_success.setVisibility(View.VISIBLE);
						iv_delete.setVisibility(View.GONE);
						pb.setVisibility(View.GONE);
					}
					else if (status == 2) {
						iv_success.setVisibility(View.GONE);
						// The tag holds the original failed icon, saved by the status 4 branch;
						// restoring it here matters because a recycled row may still show the grey
						// icon.
						Object failedIcon = iv_delete.getTag(R.id.img_item_list_formssubmissions_formSubmissionFailed);
						if (failedIcon != null) {
							iv_delete.setImageDrawable((Drawable) failedIcon);
						}
						iv_delete.setVisibility(View.VISIBLE);
						pb.setVisibility(View.GONE);
					}
					else if (status == 4) {
						iv_success.setVisibility(View.GONE);
						// The original drawable is saved only once, so later status 4 bindings
						// never overwrite it with the grey icon.
						if (iv_delete.getTag(R.id.img_item_list_formssubmissions_formSubmissionFailed) == null) {
							iv_delete.setTag(R.id.img_item_list_formssubmissions_formSubmissionFailed, iv_delete.getDrawable());
						}
						iv_delete.setImageResource(R.drawable.ic_clear_grey_24dp);
						iv_delete.setVisibility(View.VISIBLE);
						pb.setVisibility(View.GONE);
					}
					else {
						iv_success.setVisibility(View.GONE);
						iv_delete.setVisibility(View.GONE);
						pb.setVisibility(View.VISIBLE);
					}
					return true;
				} else {
					// Any other column, here SUBMISSIONS_NAME, falls back to the adapter's default
					// text binding.
					return false;
				}
			}
		});

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

        // The config file is read on every onCreateView, and only its "Delete" property is used.
        String mFormPermissions = new ConfigPropertyReader(getSherlockActivity()).loadFromFile("formconfig.properties").getProperty("Delete");
        // A missing property or any value other than "hidden" enables long-press delete.
        if(mFormPermissions == null || !mFormPermissions.equals("hidden")) {
            listView.setOnItemLongClickListener(this);
        }

		listView.setEmptyView(rootView.findViewById(R.id.emptyViewRoot));

		// The id 202 is passed to onCreateLoader, which ignores it.
		getLoaderManager().initLoader(202, null, this);
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(getSherlockActivity());
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Looks up the submission by its row id
		FormSubmission submission = SubmissionStore.getSubmission(getActivity(), id);
		if (submission != null) {
			Uri.Builder uriBuilder = InstanceProviderAPI.InstanceColumns.CONTENT_URI.buildUpon();
			// The path uses the submission's form id, not the list row id.
			uriBuilder.appendPath(String.valueOf(submission.getFormId()));
			Intent intent = new Intent(Intent.ACTION_VIEW, uriBuilder.build());
			// Open the form instance and receive a result back when the activity is completed
			getActivity().startActivityForResult(intent, 1);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		selectedId = id;
		// selectedId is set before show(), so the positive button acts on this row.
		deleteDialog.show(getSherlockActivity().getSupportFragmentManager(), ConfirmDialogFragment.TAG);
		return true;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Returns every column, sorted newest first by submission date.
		return new CursorLoader(getActivity(),
				SubmissionStore.submissionsUri,
				null,
				null,
				null,
				"SUBMISSIONS_SUBMISSION_DATE DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button acts here; any other button leaves the submission in place.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			if (selectedId != null) {
				SubmissionStore.discardSubmission(getActivity(), selectedId);
			}
			break;
		}
	}
}
