/*
 * Shows the blank "Vessel Declaration" forms in an expandable list grouped by category, and feeds
 * a cursor adapter with template instances filtered by the user's region choices. On every resume,
 * and on each location-update broadcast, a LoadFormsTask waits for signalReady, checks
 * formconfig.properties, queries the forms provider, filters rows by region flags, rule results
 * and file presence, and hands a category-to-forms map to displayForms on the UI thread. A
 * CursorLoader supplies the instance cursor, with a selection that onCreateLoader builds from the
 * configured regions. Opening a form or instance first passes checkFormVersion, which compares the
 * stored version with the one in the processing file. The blank-form delete dialog resyncs and
 * reloads the list when deletion completes.
 */
package com.belvaren.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.obvavik.utils.Logger;
import com.belvaren.AppConstants;
import com.belvaren.ConfigPropertyReader;
import com.belvaren.data.contact.FormSubmission;
import com.belvaren.demo.R;
import com.belvaren.ui.adapter.BlankFormsAdapter;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.util.DeviceInfoUtil;
import com.belvaren.util.FormFileUtils;
import com.viewpagerindicator.TabPageIndicator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.raltalor.collect.android.Collect;
import org.raltalor.collect.android.Rules;
import org.raltalor.collect.android.listeners.DeleteFormsListener;
import org.raltalor.collect.android.listeners.DeleteInstancesListener;
import org.raltalor.collect.android.logic.dynamic.ConditionException;
import org.raltalor.collect.android.logic.dynamic.EvaluationResult;
import org.raltalor.collect.android.logic.dynamic.FormRules;
import org.raltalor.collect.android.provider.FormsProviderAPI;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.raltalor.collect.android.tasks.DiskSyncTask;

/**
 * Acts as its own loader callbacks and click listeners; onItemLongClick tells the two lists apart
 * by comparing the parent view with each list field.
 */
public class VesselDeclarationFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<Cursor>,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		ExpandableListView.OnChildClickListener {
	private final static String TAG = VesselDeclarationFragment.class
			.getSimpleName();
	/**
	 * Serves both as the ready flag and as the monitor for signalReady and awaitReady; it is
	 * created in the constructor so it exists before any load task can wait on it.
	 */
	private volatile AtomicBoolean loaded;
	private SharedPreferences preferences;
	/**
	 * Shared by the load task; it is reassigned on each query and closed in that task's finally
	 * block.
	 */
	private Cursor formsCursor;
	/**
	 * Set once onResume has registered locationReceiver, so onPause only unregisters after a
	 * registration call returned normally.
	 */
	private boolean receiverRegistered = false;

	public VesselDeclarationFragment() {
		super();
		Log.d("Vessel", "In Constructor");
		loaded = new AtomicBoolean(false);
	}

	/**
	 * The dialogs and the receiver are built here, before onResume and onPause use them; the two
	 * delete dialogs take the activity to resolve their string resources.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		deleteFormDialog = new DeleteFormDialog(activity);
		deleteInstanceDialog = new DeleteInstanceDialog(activity);
		versionErrorDialog = new VersionMismatchDialog();
		locationReceiver = new LocationUpdateReceiver();
	}

	@Override
	public void onPause() {
		// Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; it is caught and logged so pause still goes on to dismiss the dialogs.
		if (receiverRegistered) {
			try {
				getActivity().unregisterReceiver(locationReceiver);
			} catch (IllegalArgumentException e) {
				Logger.errorWithStackTrace(TAG, e.getMessage(), e);
			}
		}
		// The delete dialogs are inner classes that the system cannot recreate, so they close
		// here, before the activity's state is saved.
		if (deleteFormDialog.isAdded()) {
			deleteFormDialog.dismiss();
		}
		if (deleteInstanceDialog.isAdded()) {
			deleteInstanceDialog.dismiss();
		}
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the pager then builds its page through FormsPagerAdapter,
		// which binds blankFormsList, progressView and emptyView for displayForms.
		rootView = inflater.inflate(
				R.layout.fragment_blankforms_vessel_declaration, null);

		viewPager = (ViewPager) rootView
				.findViewById(R.id.viewPager_formsForms);
		tabIndicator = (TabPageIndicator) rootView
				.findViewById(R.id.viewPagerIndicator_formsForms);

		pagerAdapter = new FormsPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		tabIndicator.setViewPager(viewPager);

		formConfigLoader = new ConfigPropertyReader(getActivity());

		// Maps each row's displayName column to the header TextView; it starts with no cursor and
		// receives one in onLoadFinished.
		cursorAdapter = new SimpleCursorAdapter(getActivity(),
				R.layout.item_list_formdrafts, null,
				new String[] { "displayName" },
				new int[] { R.id.txt_item_list_formdrafts_header }, 0);

		preferences = getActivity().getSharedPreferences(
				"shared_preferences",
				AppConstants.SDK_FLAGS);

		// Loader 0 is created through onCreateLoader, which reads the region preferences, so
		// preferences must be assigned before this call.
		getSherlockActivity().getSupportLoaderManager().initLoader(0, null, this);
		return rootView;
	}

	/**
	 * Loads on a worker thread and displays on the UI thread; an AsyncTask runs only once, so
	 * onResume, the location receiver and deleteComplete each create a new instance.
	 */
	public class LoadFormsTask extends
			AsyncTask<Void, Integer, HashMap<String, ArrayList<FormSubmission>>> {

		@Override
		protected HashMap<String, ArrayList<FormSubmission>> doInBackground(
				Void... voids) {
			return loadFormsInBackground(voids);
		}

		@Override
		protected void onPostExecute(
				HashMap<String, ArrayList<FormSubmission>> formsByCategory) {
			this.displayForms(formsByCategory);
		}

		/**
		 * Scans keys decla1 through decla9 of formconfig.properties and returns true at the first
		 * value containing "vessel declaration" in any case; for example decla4 = "Vessel
		 * Declaration Form" enables it, while missing keys are skipped.
		 */
		private boolean isVesselDeclarationEnabled() {

			boolean installed = true;
			Properties properties = formConfigLoader
					.loadFromFile("formconfig.properties");
			for (int i = 1; i < 10; i++) {
				String declarationNumber = "decla" + i;

				String declarationName = properties
						.getProperty(declarationNumber);

				if (declarationName != null
						&& declarationName.toLowerCase().contains(
								"vessel declaration")) {
					Logger.debug(TAG, "Vessel Declaration enabled");
					return installed;
				}
			}
			Logger.debug(TAG, "NO Vessel Declaration");
			installed = false;
			return installed;
		}

		/**
		 * Returns an empty map when no row matches; when the feature is off, returns whatever the
		 * formsByCategory field already holds, which is null before the first successful load.
		 */
		protected HashMap<String, ArrayList<FormSubmission>> loadFormsInBackground(
				Void... params) {
			HashMap<String, ArrayList<FormSubmission>> loadedForms = null;

			// Blocks the worker thread until signalReady has run, so the query and rule checks
			// cannot start before then.
			awaitReady();

			if (isVesselDeclarationEnabled()) {
				// fetch records
				try {

					// The activity can be gone while the task runs; then nothing is queried and
					// the existing field value is returned.
					if (getSherlockActivity() != null) {
						formsCursor = getSherlockActivity()
								.getContentResolver()
								.query(FormsProviderAPI.FormsColumns.CONTENT_URI,
										new String[] { "clsaversion",
												"clsaCategory",
												"displayName",
												"jrVersion",
												"_id",
												"formFilePath",
												"region",
												"show_in",
												"show_out", "rule_file",
												"jrFormId" },
										"soft_delete = ? AND displayName LIKE ?",
										new String[] {
												String.valueOf(0),
												"%" + "Vessel Declaration"
														+ "%" },
										"clsaCategory, displayName ASC");
						// This early return yields an empty map, so displayForms replaces the
						// current adapter and the list shows its empty view.
						if (formsCursor.moveToPosition(-1)
								|| formsCursor.getCount() == 0) {
							formsByCategory = new HashMap<String, ArrayList<FormSubmission>>();
							return formsByCategory;
						}
						// The map is rebuilt from scratch here, so categories from an earlier load
						// do not carry over.
						formsByCategory = new HashMap<String, ArrayList<FormSubmission>>();

						while (formsCursor.moveToNext()) {
							String jrFormId = formsCursor.getString(formsCursor
									.getColumnIndex("jrFormId"));
							String ruleFileName = formsCursor.getString(formsCursor.getColumnIndex("rule_file"));
			    		    // Rules are looked up by the row's rule_file name; a row with no
			    		    // matching rules gets the one-element fallback list below.
			    		    FormRules formRules = Rules.getInstance().getRule(ruleFileName);
			    		    List<EvaluationResult> results = null;
			    		    if (formRules != null)
			    		    {
			    		    	try
			    		    	{
	    		    		    	// Rules are evaluated only while the fragment is attached,
	    		    		    	// since they need a ContentResolver; otherwise results stays
	    		    		    	// null and the form is not hidden.
	    		    		    	if (getSherlockActivity() != null && isAdded())
	    		    		    	{
				    		    		ContentResolver contentResolver = getSherlockActivity().getContentResolver(); 
				    		    		results = formRules.evaluateForm("hideForm", contentResolver, preferences, jrFormId);
	    		    		    	}
	    		    		    	else
	    		    		    	{
	    		    		    		results = null;
	    		    		    		Logger.debug(TAG, "getSherlockActivity null");
	    		    		    	}
			    		    	}
			    		    	catch (ConditionException e)
			    		    	{
			    		    		// A rule that fails to evaluate is logged and replaced by one
			    		    		// EvaluationResult built with false, the same list used when
			    		    		// the form has no rules.
			    		    		Log.e(TAG, Log.getStackTraceString(e));
			    		    		results = new ArrayList<EvaluationResult>();
			    		    		results.add(new EvaluationResult(false));
			    		    	}
			    		    }
			    		    else
			    		    {
			    		    	results = new ArrayList<EvaluationResult>();
			    		    	results.add(new EvaluationResult(false));
			    		    }
			    		    
			    		    boolean hideForm = false;
			    		    if (results != null)
			    		    {
			    		    	// hideForm ends true only if some result both asks to act and has
			    		    	// type "hideForm"; the break keeps that value, since later
			    		    	// iterations would overwrite it.
			    		    	for (EvaluationResult result : results)
			    		    	{
			    		    		hideForm = result.shouldAct() && result.getType().equals("hideForm");
			    		    		if (hideForm)
			    		    		{
			    		    			break;
			    		    		}
			    		    	}
			    		    }

							String region = formsCursor.getString(formsCursor
									.getColumnIndex("region"));
							// A null region becomes the empty string, which later makes the row
							// visible regardless of region flags.
							if (region == null)
								region = "";

							// show_in and show_out are stored as text; Boolean.parseBoolean gives
							// true only for "true" in any letter case, so null or any other text
							// counts as false.
							boolean shownIn = Boolean
									.parseBoolean(formsCursor
											.getString(formsCursor
													.getColumnIndex("show_in")));
							boolean shownOut = Boolean
									.parseBoolean(formsCursor
											.getString(formsCursor
													.getColumnIndex("show_out")));
							boolean shouldShow = false;

							boolean selected = preferences.getBoolean(
									"SHARED_PREF_KEY_REGION_PREFIX"
											+ region, false);
							// A row shows when its region is selected and show_in is true, when it
							// is not selected and show_out is true, or when it has no region. For
							// region "North" with its preference true, show_in "true" shows it;
							// with the preference false or absent, only show_out "true" shows it.
							if (selected && shownIn || !selected && shownOut
									|| region.equals("")) {
								shouldShow = true;

								//Will filter further based on next set of fields
							}

							if (shouldShow && !hideForm) {
								String formVersion = formsCursor
										.getString(formsCursor
												.getColumnIndex("clsaversion"));
								String formCategory = formsCursor
										.getString(formsCursor
												.getColumnIndex("clsaCategory"));
								// Rows whose category is exactly "deleted" are left out of the
								// map.
								if (!formCategory.equals("deleted")) {
									String displayName = formsCursor
											.getString(formsCursor
													.getColumnIndex("displayName"));
									// _id is read as a string and parsed to a Long for the
									// FormSubmission.
									Long formId = Long
											.parseLong(formsCursor
													.getString(formsCursor
															.getColumnIndex("_id")));
									Logger.debug(TAG, "Form Category = "
											+ formCategory + " Form Name = "
											+ displayName + " Version :  "
											+ formVersion);
									FormSubmission formSubmission = new FormSubmission(
											formId, displayName, ruleFileName, jrFormId);
									ArrayList<FormSubmission> formsWithinCategory = null;
									if (formsByCategory
											.containsKey(formCategory)) {
										formsWithinCategory = formsByCategory
												.get(formCategory);
										Logger.debug(TAG, "Form Array = "
												+ formCategory + " Form ID = "
												+ formId);
									} else {
										formsWithinCategory = new ArrayList<FormSubmission>();
									}
									// Column 5 of the projection is formFilePath (clsaversion 0,
									// clsaCategory 1, displayName 2, jrVersion 3, _id 4); only
									// forms whose file exists on disk are listed.
									File file = new File(
											formsCursor.getString(5));
									if(file.exists())
									{
										formsWithinCategory.add(formSubmission);
									}
									

									// A category enters the map only once it holds at least one
									// form, so a category whose files are all missing never
									// appears as an empty group.
									if (!formsWithinCategory.isEmpty()) {
										formsByCategory.put(formCategory,
												formsWithinCategory);
									}

								}
							}
						}

						formsCursor.close();
					}

				} catch (SQLiteDiskIOException e) {
					// A disk I/O error is logged, and whatever the field holds at that point is
					// returned.
					Logger.errorWithStackTrace(TAG, e.getMessage(), e);
				} finally {
					if (formsCursor != null && !formsCursor.isClosed()) {
						formsCursor.close();
					}
				}

			}

			// The result is the outer formsByCategory field, so a disabled feature or a missing
			// activity returns the previous load's map.
			loadedForms = formsByCategory;
			return loadedForms;
		}

		/**
		 * Runs on the UI thread from onPostExecute and relies on the page views bound by
		 * FormsPagerAdapter.instantiateItem.
		 */
		protected void displayForms(
				HashMap<String, ArrayList<FormSubmission>> formsByCategory) {

			/* Blank forms section */

			blankFormsList.setVisibility(View.VISIBLE);
			// The list is shown and the progress view hidden even when the load returned null, so
			// the spinner does not stay on screen.
			blankFormsList.setEmptyView(emptyView);
			progressView.setVisibility(View.GONE);

			if (formsByCategory == null) {
				Logger.error(TAG,
						"Error creating expandable list view forms adapter");
			} else {
				HashMap<String, ArrayList<FormSubmission>> formList1 = null;
				if (blankFormsAdapter != null) {
					formList1 = blankFormsAdapter.getFormsByCategory();
				}

				// A new adapter is built when there is none, when it holds no map, when the list
				// has no adapter, or when the new map differs by HashMap.equals; an equal map
				// keeps the current adapter. Element equality rests on FormSubmission.equals.
				if (blankFormsAdapter == null || formList1 != null
						&& formsByCategory != null
						&& !formList1.equals(formsByCategory) || formList1 == null
						|| blankFormsList.getAdapter() == null) {

					blankFormsAdapter = new BlankFormsAdapter(getSherlockActivity(),
							formsByCategory);



					if (blankFormsList != null) {
						blankFormsList.setAdapter(blankFormsAdapter);

					}
					blankFormsList.setOnChildClickListener(VesselDeclarationFragment.this);
				}

			}

		}

	}

	@Override
	public void onDestroy() {

		// Only the task stored in loadFormsTask is cancelled; cancel(true) interrupts its thread,
		// which also ends a wait in awaitReady, and onPostExecute is then skipped.
		if (loadFormsTask != null) {
			loadFormsTask.cancel(true);
		}

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "Vessel execute");
		// A fresh load on every resume picks up forms and region preferences changed while the
		// fragment was not in front.
		loadFormsTask = new LoadFormsTask();
		loadFormsTask.execute();

		try {
			IntentFilter intentFilter = new IntentFilter();
			// Registered here and unregistered in onPause, so location broadcasts reload the list
			// only while the fragment is resumed.
			intentFilter.addAction("com.belvaren.demo.action.location_update");
			getActivity().registerReceiver(locationReceiver, intentFilter);
			receiverRegistered = true;

		} catch (Exception e) {
			Logger.errorWithStackTrace(TAG, e.getMessage(), e);
		}
	}

	private class LocationUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each broadcast starts its own task, so a burst of broadcasts starts several loads,
			// each ending in displayForms.
			new LoadFormsTask().execute();
		}
	}

	/**
	 * Asks before deleting a blank form; the row to delete is read from the outer selectedId when
	 * the positive button is pressed, not when the dialog opens.
	 */
	@SuppressLint("ValidFragment")
	private class DeleteFormDialog extends DialogFragment implements
			DialogInterface.OnClickListener, DeleteFormsListener {

		private Context context;
		private String message;
		private String confirmLabel;
		private String cancelLabel;

		/**
		 * Instantiates a dialog to delete a blank form
		 * 
		 * @param context
		 */
		public DeleteFormDialog(Context context) {
			super();
			this.context = context;
			// The texts are resolved once, when onAttach builds the dialog.
			message = this.context.getResources().getString(
					R.string.dialog_deleteBlankForm_confirm);
			confirmLabel = this.context.getResources().getString(
					R.string.confirmDelete);
			cancelLabel = this.context.getResources()
					.getString(R.string.cancel);
		}

		/**
		 * Creates a dialog
		 * 
		 * @param savedInstanceState
		 * @return the dialog
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(message).setPositiveButton(confirmLabel, this)
					.setNegativeButton(cancelLabel, this).setCancelable(true);
			return builder.create();
		}

		/**
		 * Called back by FormFileUtils.deleteFormById, which receives this dialog as its listener;
		 * blankFormCount is not used.
		 */
		@Override
		public void deleteComplete(int blankFormCount) {
			/**
			 * Run diskSyncTask before loading the forms.
			 */
			diskSyncTask = new DiskSyncTask(VesselDeclarationFragment.this.getSherlockActivity());
			diskSyncTask.execute();
			loadFormsTask = new LoadFormsTask();
			loadFormsTask.execute();
		}

		/**
		 * User either confirms or cancels delete
		 * 
		 * @param dialog
		 * @param which
		 *            (-1 => confirm, -2 => cancel)
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// selectedId holds whatever onItemLongClick stored most recently.
				FormFileUtils.deleteFormById(VesselDeclarationFragment.this.getSherlockActivity(), selectedId, this);
				dismiss();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				dismiss();
				break;
			}
		}
	}

	/**
	 * Runs behaviour to delete an existing saved instance
	 */
	private DeleteInstanceDialog deleteInstanceDialog;

	/**
	 * Same flow as DeleteFormDialog, even with the blank-form confirmation text, but deletes a
	 * saved instance through removeInstanceById and does nothing when deletion completes.
	 */
	@SuppressLint("ValidFragment")
	private class DeleteInstanceDialog extends DialogFragment implements
			DialogInterface.OnClickListener, DeleteInstancesListener {

		private Context context;
		private String message;
		private String confirmLabel;
		private String cancelLabel;

		/**
		 * Instantiates a dialog to delete a saved instance
		 * 
		 * @param context
		 */
		public DeleteInstanceDialog(Context context) {
			super();
			this.context = context;
			message = this.context.getResources().getString(
					R.string.dialog_deleteBlankForm_confirm);
			confirmLabel = this.context.getResources().getString(
					R.string.confirmDelete);
			cancelLabel = this.context.getResources()
					.getString(R.string.cancel);
		}

		/**
		 * Creates a dialog
		 * 
		 * @param savedInstanceState
		 * @return the dialog
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(message).setPositiveButton(confirmLabel, this)
					.setNegativeButton(cancelLabel, this).setCancelable(true);
			return builder.create();
		}

		@Override
		public void deleteComplete(int blankFormCount) {
		}

		/**
		 * User either confirms or cancels delete
		 * 
		 * @param dialog
		 * @param which
		 *            (-1 => confirm, -2 => cancel)
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				com.belvaren.util.FormFileUtils.removeInstanceById(VesselDeclarationFragment.this.getSherlockActivity(),
						selectedId, this);
				dismiss();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				dismiss();
				break;
			}
		}
	}

	/**
	 * Id selected on long click events
	 */
	private long selectedId;

	// View objects
	private View rootView; // inflated view object reference
	private ViewPager viewPager;
	private TabPageIndicator tabIndicator;
	/**
	 * Bound in FormsPagerAdapter.instantiateItem, not in onCreateView, so it stays null until the
	 * pager builds page 0.
	 */
	private ExpandableListView blankFormsList;

	private ListView draftsList;
	private SimpleCursorAdapter cursorAdapter;
	private FormsPagerAdapter pagerAdapter;
	private View progressView;
	private View emptyView;

	// Dialog fragment tag
	private static final String DELETE_FORM_DIALOG_TAG = DeleteFormDialog.class
			.getSimpleName();

	// Behaviours
	private ConfigPropertyReader formConfigLoader;

	private BlankFormsAdapter blankFormsAdapter;
	private DeleteFormDialog deleteFormDialog;

	private LocationUpdateReceiver locationReceiver;
	/**
	 * Holds only the most recent task from onResume or deleteComplete; onDestroy cancels this one.
	 */
	private LoadFormsTask loadFormsTask;
	private DiskSyncTask diskSyncTask;

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returns true to consume the long click only for a drafts row or an expandable-list
		// child; group headers and other views return false so default handling continues.
		boolean retVal = true;

		if (parent == draftsList) {
			Logger.debug(TAG, "Deleteing template form:" + id);
			selectedId = id; // save selection
			// Both delete dialogs are shown under the same fragment tag.
			deleteInstanceDialog.show(getSherlockActivity().getSupportFragmentManager(),
					DELETE_FORM_DIALOG_TAG);

		} else if (parent == blankFormsList
				&& ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			// The long-click id is read as a packed position; for a child, getPackedPositionChild
			// gives its index within the group, so the third form in a category stores 2.
			selectedId = ExpandableListView.getPackedPositionChild(id); // save
																		// selection
			deleteFormDialog.show(getSherlockActivity().getSupportFragmentManager(), DELETE_FORM_DIALOG_TAG);

		} else {
			retVal = false;
		}
		return retVal;

	}

	/**
	 * Sets the flag and wakes one waiting thread inside the same monitor, so a task that has just
	 * checked the flag cannot miss the notify; later tasks see the flag and never wait.
	 */
	public void signalReady() {
		synchronized (loaded) {
			loaded.set(true);
			loaded.notify();
		}
	}

	/**
	 * Returns at once when the flag is set; otherwise waits on the flag object until signalReady
	 * notifies it. An interrupt, such as from cancel(true), ends the wait silently and the caller
	 * proceeds as if ready.
	 */
	public void awaitReady() {
		synchronized (loaded) {
			if (!loaded.get()) {
				try {
					loaded.wait();
				} catch (InterruptedException ignored) {
				}
			}
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View view,
			int groupPosition, int childPosition, long id) {
		// The version check queries the forms table, since id is the clicked form's row id.
		if (checkFormVersion(id, false)) {
			// The row view's tag must be a FormSubmission; its processed file path keys the rules,
			// and its tertiary text goes in the argument slot where loadFormsInBackground passes
			// jrFormId.
			FormSubmission formSubmission = (FormSubmission) view.getTag();
			FormRules formRules = Rules.getInstance().getRule(formSubmission.getProcessedFilePath());
		    List<EvaluationResult> dynamicLoadResults = null;
		    if (formRules != null)
		    {
		    	try
		    	{
		    		dynamicLoadResults = formRules.evaluateForm("newForm", getSherlockActivity().getContentResolver(), getActivity().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS), formSubmission.getTertiaryText());
		    	}
		    	catch (ConditionException e)
		    	{
		    		Log.e(TAG, Log.getStackTraceString(e));
		    		dynamicLoadResults = new ArrayList<EvaluationResult>();
		    		dynamicLoadResults.add(new EvaluationResult(false));
		    	}
		    }
		    else
		    {
		    	dynamicLoadResults = new ArrayList<EvaluationResult>();
		    	dynamicLoadResults.add(new EvaluationResult(false));
		    }
		    
		    // Loading is refused if any result of type "newForm" says it should not act; results
		    // of other types or with a null type are ignored.
		    boolean canLoadForm = true;
		    for (EvaluationResult result : dynamicLoadResults)
		    {
		    	if (result.getType() != null && result.getType().equals("newForm") && !result.shouldAct())
		    	{
			    	canLoadForm = false;
		    	}
		    }
		    
		    if (!canLoadForm)
		    {
				Toast.makeText(getActivity(), R.string.forms_cannot_create_new_message, Toast.LENGTH_SHORT).show();
		    }
		    else
		    {
				// The EDIT intent carries the form's content URI, e.g. CONTENT_URI + "/42"; it is
				// started through the activity with request code 1, so the activity receives the
				// result.
				Intent clickedForm = new Intent("android.intent.action.EDIT");
				Uri formUri = Uri.parse(FormsProviderAPI.FormsColumns.CONTENT_URI + "/" + id);
				clickedForm.setData(formUri);
				getActivity().startActivityForResult(clickedForm, 1);
		    }
		} else {
			Logger.debug(TAG, "onChildClick Else");
			// A failed version check shows VersionMismatchDialog instead of opening the form.
			if (versionErrorDialog != null)
				versionErrorDialog.show(getActivity().getSupportFragmentManager(), "ERROR");
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// checkFormVersion is called with isInstance false, so it looks the id up in the forms
		// table before the instance URI is opened.
		if (checkFormVersion(id, false)) {

			Intent clickedForm = new Intent("android.intent.action.EDIT");
			Uri formUri = Uri.parse(InstanceProviderAPI.InstanceColumns.CONTENT_URI + "/" + id);
			clickedForm.setData(formUri);
			getActivity().startActivityForResult(clickedForm, 1);
		} else {
			Logger.debug(TAG, "onItemClick Else");
			if (versionErrorDialog != null)
				versionErrorDialog.show(getActivity().getSupportFragmentManager(), "ERROR");
		}
	}

	/**
	 * Builds a selection of template instances visible under the current region choices. Each
	 * region from keys Regions1, Regions2 and so on adds a clause for show_in when the region is
	 * selected or show_out when it is not, and a final region = ? clause, bound to the empty
	 * string, keeps rows without a region. The first missing RegionsN key ends the scan.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(
			int id, Bundle args) {
		String selection = null;
		String[] selectionArgsFull;

		ConfigPropertyReader formConfigLoader = new ConfigPropertyReader(getActivity());
		Properties properties = formConfigLoader
				.loadFromFile("formconfig.properties");

		List<String> listRegions = new ArrayList<String>();

		String sepratator = " OR ";
		selection = "status = ? AND (";
		int c = 1;
		while (true) {
			String regionName = properties.getProperty("Regions" + c);
			if (regionName == null) {
				break;
			} else {
				listRegions.add(regionName);
				String whereClause;
				String Whereouttime0;
				// The region flag becomes constant SQL: "1 = 1" enables the show_in branch and "1
				// = 0" disables the show_out branch, or the reverse when the region is not
				// selected.
				if (preferences.getBoolean(
						"SHARED_PREF_KEY_REGION_PREFIX" + regionName,
						false)) {
					whereClause = "1 = 1";
					Whereouttime0 = "1 = 0";
				} else {
					whereClause = "1 = 0";
					Whereouttime0 = "1 = 1";
				}
				// With regions A (selected) and B (not), selection becomes status = ? AND ((region
				// = ? AND ((show_in = ? AND 1 = 1) OR (show_out = ? AND 1 = 0))) OR (region = ?
				// AND ((show_in = ? AND 1 = 0) OR (show_out = ? AND 1 = 1))) OR region = ?).
				selection = selection
						+ String.format("(%s = ? AND "
								+ "((%s = ? AND "
								+ whereClause
								+ ") OR (%s = ? AND "
								+ Whereouttime0
								+ ")))",
								"region",
								"show_in",
								"show_out")
						+ sepratator;
			}
			c++;
		}

		// The separator appears only after a region clause, so lastIndexOf is above zero exactly
		// when regions were found; with none, the open parenthesis is dropped and only status is
		// matched.
		if (selection.lastIndexOf(sepratator) > 0) {
			selection = selection + "region = ?)";

			// Three arguments per region, plus "template" first and the empty region last: two
			// regions give 2 * 3 + 2 = 8 arguments, in the order the ? marks appear.
			String selectionArgs[] = new String[listRegions.size() * 3 + 2];
			int j = 0;
			selectionArgs[j++] = "template";

			for (String region : listRegions) {
				selectionArgs[j++] = region;
				selectionArgs[j++] = "true";
				selectionArgs[j++] = "true";
			}

			selectionArgs[selectionArgs.length - 1] = "";

			selectionArgsFull = selectionArgs;
		} else {
			selection = "status = ?";
			selectionArgsFull = new String[] { "template" };
		}

		// A null projection and sort order return every column in the provider's default order.
		return new CursorLoader(getActivity(),
				InstanceProviderAPI.InstanceColumns.CONTENT_URI, null,
				selection, selectionArgsFull, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader,
			Cursor cursor) {
		// swapCursor hands over the new cursor without closing the old one; the loader owns and
		// closes its cursors.
		cursorAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed. We need to make sure we are no longer
		// using it.
		cursorAdapter.swapCursor(null);
	}

	private VersionMismatchDialog versionErrorDialog;

	/**
	 * Static with no constructor arguments, so the framework can recreate it; its OK button has no
	 * listener and only closes the dialog.
	 */
	@SuppressLint("ValidFragment")
	public static class VersionMismatchDialog extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getActivity().getString(R.string.error_form_version_mismatch))
					.setPositiveButton(getActivity().getString(R.string.ok),
							null);
			return builder.create();
		}
	}

	/**
	 * Reads the row's clsaversion and clsaProcessingFile. No processing file counts as a match and
	 * a named file that is missing counts as a mismatch; otherwise the text between the first
	 * <version> and </version> in that file goes to DeviceInfoUtil.compareVersions, and only a
	 * result of 0 passes.
	 */
	private boolean checkFormVersion(long id, boolean isInstance) {
		String processingVersionString = null;
		boolean checkStatus = true;
		String formVersionString = null;
		String formProcessingFilePath = null;

		if (isInstance) {
			Cursor cursor = getActivity().getContentResolver().query(
					InstanceProviderAPI.InstanceColumns.CONTENT_URI,
					new String[] { "clsaversion",
							"clsaProcessingFile" }, "_id = ?",
					new String[] { String.valueOf(id) }, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					formVersionString = cursor.getString(0);
					formProcessingFilePath = cursor.getString(1);
				}
				cursor.close();
			}
		} else {
			Cursor cursor = getActivity().getContentResolver().query(
					FormsProviderAPI.FormsColumns.CONTENT_URI,
					new String[] { "clsaversion",
							"clsaProcessingFile" }, "_id = ?",
					new String[] { String.valueOf(id) }, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					formVersionString = cursor.getString(0);
					formProcessingFilePath = cursor.getString(1);
				}
				cursor.close();
			}
		}

		if (formProcessingFilePath == null
				|| formProcessingFilePath.trim().isEmpty()) {
			return true;
		}
		File ff = new File(Collect.FORMS_PATH, formProcessingFilePath);
		if (ff.exists()) {
			byte bytes[] = new byte[(int) ff.length()];
			BufferedInputStream reader;
			try {
				reader = new BufferedInputStream(new FileInputStream(ff));
				reader.read(bytes);
				reader.close();
				String str = new String(bytes);
				int versionBegin = str.indexOf("<version>");
				int versionEndTag = str.indexOf("</version>");

				if (versionBegin != -1 && versionEndTag != -1) {
					// 9 is the length of "<version>"; for "<version>2.1</version>" at offset 0,
					// versionStart is 9, versionEndTag is 12, and the substring is "2.1". An empty
					// element gives 9 and 9 and leaves processingVersionString null.
					int versionStart = versionBegin + 9;
					if (versionStart < versionEndTag) {
						processingVersionString = str.substring(versionStart,
								versionEndTag);
					}
				}

			} catch (IOException e) {
				// A read error leaves processingVersionString null, and that null still goes to
				// compareVersions.
				e.printStackTrace();
			}

			Logger.debug(TAG, "formVersionString " + formVersionString);
			Logger.debug(TAG, "processingVersionString "
					+ processingVersionString);
			if (DeviceInfoUtil.compareVersions(formVersionString,
					processingVersionString) == 0) {
				checkStatus = true;
			} else {
				checkStatus = false;
			}
		} else {
			checkStatus = false;
		}

		return checkStatus;
	}

	/**
	 * Returns formFilePath of the first form whose displayName matches exactly, or the empty
	 * string when nothing matches or the query returns null.
	 */
	public String getFormFilePath(String displayName) {
		Logger.debug(TAG, "displayname " + displayName);
		String filepath = "";
		String[] selectionArgs = new String[] { displayName };
		Cursor cr = getActivity().getContentResolver().query(
				FormsProviderAPI.FormsColumns.CONTENT_URI,
				new String[] { "formFilePath",
						"displayName", "_id" },
				"displayName=?", selectionArgs, null);
		if (cr != null) {
			Logger.debug(TAG, "form cursor count " + cr.getCount());
			if (cr.moveToFirst()) {
				filepath = cr.getString(cr
						.getColumnIndex("formFilePath"));
				Logger.debug(TAG, "File Path " + filepath);
			}
			cr.close();
		}
		return filepath;
	}

	/**
	 * Written by LoadFormsTask on its worker thread and returned to onPostExecute; it keeps the
	 * last map when a later load returns early.
	 */
	private HashMap<String, ArrayList<FormSubmission>> formsByCategory;

	/**
	 * Builds the blank-forms page at position 0 and binds the fragment's list, progress and empty
	 * views from it.
	 */
	private class FormsPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// return the number of visible tabs.
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// return the label of the tab given its position.
			String tabLabel = null;
			switch (position) {
			case 0:
				tabLabel = VesselDeclarationFragment.this.getString(R.string.forms_allforms_title);
				break;
			}
			return tabLabel;
		}

		@Override
		public void finishUpdate(View container) {
			// no op
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			// no op
		}

		@Override
		public Parcelable saveState() {
			// no op
			return null;
		}

		@Override
		public void startUpdate(View container) {
			// no op
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// inflate the view for the given position and bind the widgets to
			// listeners.
			View view = null;
			switch (position) {
			case 0:
				// Inflating this page is what sets blankFormsList, progressView and emptyView,
				// which displayForms uses.
				view = getSherlockActivity().getLayoutInflater().inflate(
						R.layout.page_viewpager_blankforms, null);
				blankFormsList = (ExpandableListView) view
						.findViewById(R.id.explistview_formsForms_blankForms);
				progressView = view.findViewById(R.id.progress_blank_forms);

				// emptyView is handed to the list in displayForms and shows the blank-forms empty
				// text.
				emptyView = view.findViewById(R.id.emptyViewRoot);
				((StyleableTextView) view.findViewById(R.id.emptyText))
						.setText(R.string.blankForms_empty);

				((ViewPager) container).addView(view, 0);
				break;
			}
			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			TextView view = (TextView) object;
			((ViewPager) container).removeView(view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are matched by the view object that instantiateItem returned.
			return view.equals(object);
		}
	}
}
