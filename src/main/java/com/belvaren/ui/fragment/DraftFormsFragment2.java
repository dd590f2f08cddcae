/*
 * Lists saved form instances that are neither submitted nor templates, filtered by per-region
 * settings, and lets the user open one for editing or delete it. A CursorLoader started in
 * onCreateView queries the instance provider with a selection built from formconfig.properties and
 * per-region preferences, and its cursor is swapped into a SimpleCursorAdapter. While binding,
 * setViewValue tags each row's text views with the form id and rule file, which onItemClick reads
 * to run the form's "modifyForm" rules before it launches an edit. A long press hands the row id
 * to one DeleteFormDialogFragment created in onAttach, which performs the deletion.
 */
package com.belvaren.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.belvaren.AppConstants;
import com.belvaren.ConfigPropertyReader;
import com.belvaren.demo.R;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.util.FormFileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.raltalor.collect.android.Rules;
import org.raltalor.collect.android.listeners.DeleteInstancesListener;
import org.raltalor.collect.android.logic.dynamic.ConditionException;
import org.raltalor.collect.android.logic.dynamic.EvaluationResult;
import org.raltalor.collect.android.logic.dynamic.FormRules;
import org.raltalor.collect.android.provider.InstanceProviderAPI;

public class DraftFormsFragment2 extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>,
    SimpleCursorAdapter.ViewBinder, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

  private static final String TAG = DraftFormsFragment2.class.getSimpleName();
  private static final String DELETE_TAG = DeleteFormDialogFragment.class.getSimpleName();
  View rootView;
  private SimpleCursorAdapter adapter;
  private StyleableTextView emptyTextView;
  private ListView listView;
  private long selectedInstanceId;
  /**
   * Created once per attach and reused for every long press; each press replaces its arguments.
   */
  private DeleteFormDialogFragment deleteDialog;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    deleteDialog = new DeleteFormDialogFragment(activity);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_draftforms, null);
    emptyTextView = (StyleableTextView) rootView.findViewById(R.id.emptyText);
    emptyTextView.setText(R.string.draftForms_empty);

    listView = (ListView) rootView.findViewById(R.id.list_draftForms);
    listView.setOnItemClickListener(this);
    listView.setOnItemLongClickListener(this);
    // The adapter starts with no cursor and onLoadFinished swaps in the query result. Both columns
    // are mapped, but setViewValue decides what each view shows, so the mapping mainly selects
    // which views get bound.
    adapter =
        new SimpleCursorAdapter(getActivity(), R.layout.item_list_formdrafts, null, new String[] { "displayName",
                                                                                               "saveAsName" }, new int[] {
                                                                                                                          R.id.txt_item_list_formdrafts_header,
                                                                                                                          R.id.txt_item_list_formdrafts_subheader },
                                        0);
    adapter.setViewBinder(this);
    listView.setAdapter(adapter);
    listView.setEmptyView(rootView.findViewById(R.id.emptyViewRoot));

    // initLoader reuses an existing loader with id 201 instead of starting a new query, so the
    // list keeps its data when the view is recreated.
    getLoaderManager().initLoader(201, null, this);
    return rootView;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // bindRowTag set this tag on the header view during binding; it carries the form id and rule
    // file name of this row.
    View keyTxt = view.findViewById(R.id.txt_item_list_formdrafts_header);
    FormDraftTag tag = (FormDraftTag) keyTxt.getTag();

    List<EvaluationResult> textEvals;
    // When there is no rule or evaluation throws ConditionException, a one-element list holding
    // EvaluationResult(false) becomes the evaluation outcome.
    FormRules rule = Rules.getInstance().getRule(tag.ruleFile);
    if (rule != null) {
      try {
        textEvals =
            rule.evaluateForm("modifyForm", getSherlockActivity().getContentResolver(),
                              getActivity().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS), tag.formId);
      } catch (ConditionException e) {
        Log.e(TAG, Log.getStackTraceString(e));
        textEvals = new ArrayList<EvaluationResult>();
        textEvals.add(new EvaluationResult(false));
      }
    } else {
      textEvals = new ArrayList<EvaluationResult>();
      textEvals.add(new EvaluationResult(false));
    }

    boolean modifyForm = true;
    // Editing is blocked if any result has type "modifyForm" and shouldAct() is false; results of
    // another or null type leave the flag as it is. For example, results [modifyForm acting,
    // modifyForm not acting] end with modifyForm false.
    for (EvaluationResult e : textEvals) {
      modifyForm =
          (e.getType() != null && e.getType()
                                            .equals("modifyForm"))
                      && !e.shouldAct() ? false : modifyForm;
    }
    if (!modifyForm) {
      Toast.makeText(getActivity(), R.string.forms_cannot_modify_message, Toast.LENGTH_SHORT)
           .show();
    } else {
      Intent intent = new Intent(Intent.ACTION_EDIT);
      // The row id comes from the cursor's _id column, which SimpleCursorAdapter requires, so the
      // URI addresses this row's instance, e.g. CONTENT_URI/42.
      Uri instanceUri = Uri.parse(InstanceProviderAPI.InstanceColumns.CONTENT_URI + "/" + String.valueOf(id));
      intent.setData(instanceUri);
      // Started on the activity with request code 1, so the result goes to the activity's
      // onActivityResult, not to this fragment.
      getActivity().startActivityForResult(intent, 1);
    }
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    // Passed to the dialog in its arguments, because its positive button deletes this id.
    selectedInstanceId = id;
    Bundle args = new Bundle();
    args.putLong("instanceId", id);
    deleteDialog.setArguments(args);

		deleteDialog.show(getSherlockActivity().getSupportFragmentManager(), DELETE_TAG);
		return true;
  }

  /*****************************************************************************************
   * Functionality relevant to LoaderManager.LoaderCallbacks methods
   */
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {

    getActivity().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);

    ConfigPropertyReader formConfigReader = new ConfigPropertyReader(getActivity());
    Properties formConfigProperties = formConfigReader.loadFromFile("formconfig.properties");

    // Builds one clause per property Regions1, Regions2 and so on, stopping at the first missing
    // number; each clause takes three placeholders: region, show_in and show_out.
    int i = 1;
    String selection = "status NOT IN (?, ?) AND (";
    List<String> regions = new ArrayList<String>();
    String userRegion;
    while ((userRegion = formConfigProperties.getProperty("Regions" + i)) != null) {
      regions.add(userRegion);
      String regionUnknownExpr;
      String regionKnownExpr;
      net.grandcentrix.tray.AppPreferences pref2 = new net.grandcentrix.tray.AppPreferences(getActivity());
      // The stored flag for the region picks which column counts: with the flag set, rows with
      // show_in match; otherwise rows with show_out match. The constant expressions 1 = 1 and 1 =
      // 0 switch each branch on or off inside the SQL text.
      if (pref2.getBoolean("SHARED_PREF_KEY_REGION_PREFIX" + userRegion, false)) {
        regionKnownExpr = "1 = 1";
        regionUnknownExpr = "1 = 0";
      } else {
        regionKnownExpr = "1 = 0";
        regionUnknownExpr = "1 = 1";
      }
      selection +=
          "(region = ? AND (" + "(show_in = ? AND "
              + regionKnownExpr + ") OR " + "(show_out = ? AND "
              + regionUnknownExpr + ")" + ")" + ") OR ";
      i++;
    }
    String[] selectionArgs;
    // Each region clause leaves a trailing " OR " that must be closed; with no regions only the
    // status filter is used.
    if (selection.lastIndexOf(" OR ") > 0) {

      // The closing placeholder is bound to the empty string, so rows whose region equals "" are
      // also listed.
      selection += "region = ?)";

      int regionSelectionSize = 3;

      // Two status args, three per region, one closing arg. With one flagged region A the
      // selection is status NOT IN (?, ?) AND ((region = ? AND ((show_in = ? AND 1 = 1) OR
      // (show_out = ? AND 1 = 0))) OR region = ?) with args submitted, template, A, true, true and
      // "".
      selectionArgs = new String[2 + (regions.size() * regionSelectionSize) + 1];
      selectionArgs[0] = "submitted";
      selectionArgs[1] = "template";
      selectionArgs[selectionArgs.length - 1] = "";
      int j = 2;
      // j grows by 2 while k grows by 1, so region k starts at index 2 + 3k: k = 0 fills 2 to 4, k
      // = 1 fills 5 to 7. String.valueOf(true) is "true", so show_in and show_out are matched
      // against that text.
      for (int k = 0; k < regions.size(); k++) {

        selectionArgs[j + k] = regions.get(k);
        selectionArgs[(j + 1) + k] = String.valueOf(true);
        selectionArgs[(j + 2) + k] = String.valueOf(true);
        j += 2;
      }
    } else {
      selection = "status NOT IN (?, ?)";
      selectionArgs = new String[] { "submitted", "template" };
    }

    // submitted instances and templates are left out
    return new CursorLoader(getActivity(), InstanceProviderAPI.InstanceColumns.CONTENT_URI, null, selection, selectionArgs, "date DESC");

  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // swapCursor does not close the previous cursor; the loader owns and closes the cursors it
    // delivers.
    adapter.swapCursor(cursor);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // Drops the adapter's reference before the loader closes the cursor, so the list never reads a
    // closed cursor.
    adapter.swapCursor(null);
  }

  /*************************** ViewBinder Methods ****************************************/
  public boolean bindRowTag(View view, Cursor cursor) {
    // Runs for every bound view, so both header and subheader get a fresh tag; onItemClick reads
    // the header's. It needs the jrFormId and rule_file columns, which the loader's query returns
    // because it selects all columns.
    String formId = cursor.getString(cursor.getColumnIndex("jrFormId"));
    String ruleFile = cursor.getString(cursor.getColumnIndex("rule_file"));

    FormDraftTag tag = new FormDraftTag();
    tag.formId = formId;
    tag.ruleFile = ruleFile;

    view.setTag(tag);
    return true;
  }

  @Override
  public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
    String bindToValue = null;
    String altBindToValue = null;
    boolean rowBound = false;

    // map row tag
    rowBound = bindRowTag(view, cursor);

    // map row contents
    bindToValue = cursor.getString(cursor.getColumnIndex("saveAsName"));
    altBindToValue = cursor.getString(cursor.getColumnIndex("displayName"));
    // The header shows saveAsName when it is non-empty, else displayName; the subheader then shows
    // displayName beneath it and is hidden when there is no saveAsName. Example: saveAsName "Site
    // 4" and displayName "Survey" give header Site 4 and subheader Survey; an empty saveAsName
    // gives header Survey alone.
    switch (view.getId()) {
      case R.id.txt_item_list_formdrafts_header: {
        TextView txtView = (TextView) view;

        if ((bindToValue != null) && (bindToValue.length() > 0)) {
          txtView.setText(bindToValue);
        } else {
          txtView.setText(altBindToValue);
        }

        rowBound = true;
        break;
      }
      case R.id.txt_item_list_formdrafts_subheader: {
        TextView txtView = (TextView) view;

        if ((bindToValue != null) && (bindToValue.length() > 0)) {
          txtView.setText(altBindToValue);
          txtView.setVisibility(View.VISIBLE);
        } else {
          txtView.setVisibility(View.GONE);
        }

        rowBound = true;
        break;
      }
      // Returning false lets SimpleCursorAdapter bind any other view in its default way.
      default:
        rowBound = false;
        break;
    }

    return rowBound;
  }

  private static class FormDraftTag {

    String formId;
    String ruleFile;
  }
  
  /**
   * Deletes the instance whose id onItemLongClick passed in the "instanceId" argument; the negative
   * button deletes nothing.
   */
  public static class DeleteFormDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, DeleteInstancesListener {

		private Context context;
		private String deleteMessage;
		private String confirmLabel;
		private String cancelLabel;

		/**
		 * The framework recreates fragments through this no-argument constructor; the strings are
		 * then loaded in onCreateDialog.
		 */
		public DeleteFormDialogFragment() {
		}

		public DeleteFormDialogFragment(Context context) {
			this.context = context;
			deleteMessage = this.context.getResources().getString(
					R.string.dialog_deleteBlankForm_confirm);
			confirmLabel = this.context.getResources().getString(
					R.string.confirmDelete);
			cancelLabel = this.context.getResources().getString(R.string.cancel);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Read again from the attached activity, so the strings are set even when the fragment
			// was built with the no-argument constructor.
			deleteMessage = getActivity().getString(R.string.dialog_deleteBlankForm_confirm);
			confirmLabel = getActivity().getString(R.string.confirmDelete);
			cancelLabel = getActivity().getString(R.string.cancel);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setMessage(deleteMessage)
					.setPositiveButton(confirmLabel, this)
					.setNegativeButton(cancelLabel, this).setCancelable(true);
			return builder.create();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// Reads the id that onItemLongClick put into the arguments; this fragment is
				// passed as the listener for the completion callback, whose deleteComplete does
				// nothing here.
				FormFileUtils.deleteInstanceById(getActivity(), getArguments().getLong("instanceId"), this);
				dismiss();
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				dismiss();
				break;

			default:
				break;
			}
		}

		@Override
		public void deleteComplete(int deletedForms) {
		}

	}
  
 

}
