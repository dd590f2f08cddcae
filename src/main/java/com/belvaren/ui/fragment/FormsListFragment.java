/*
 * Shows the device's blank forms and saved templates on swipeable pages and lets the user open or
 * delete them. A background FormsLoadingTask waits for signalFormsReady and then queries the forms
 * provider. It drops rows hidden by rule evaluation, by region preferences, or by the section and
 * title lists in formconfig.properties, then hands a category-to-forms map to the expandable list
 * on the first page. Templates come from a CursorLoader over the instances provider, filtered by
 * the Regions entries of the same config. Clicks check isFormUpToDate before starting an edit
 * activity, and long clicks store selectedFormId for the delete dialogs.
 */
package com.belvaren.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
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
import com.belvaren.AppConstants;
import com.belvaren.ConfigPropertyReader;
import com.belvaren.data.contact.FormSubmission;
import com.belvaren.data.contact.Section;
import com.belvaren.demo.R;
import com.belvaren.ui.adapter.BlankFormsAdapter;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.util.DeviceInfoUtil;
import com.belvaren.util.FormFileUtils;
import com.obvavik.utils.Logger;
import net.grandcentrix.tray.AppPreferences;
import com.viewpagerindicator.TabPageIndicator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
 * Serves as loader callback for the template cursor and as click handler for both lists;
 * signalFormsReady must be called from outside before any load gets past its wait.
 */
public class FormsListFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ExpandableListView.OnChildClickListener {

    //tag for log messages
    private static final String LOG_TAG_PREFIX = "BlankFormsFrag_";
    private static final String LOG_TAG = FormsListFragment.class.getSimpleName();
    /**
     * Both delete dialogs are shown under this one tag, whichever of them opens.
     */
    private static final String DELETE_FORM_DIALOG_TAG = DeleteFormDialogFragment.class.getSimpleName();

    public static final int REQUEST_CODE = 100;

    /**
     * Opened in onCreateView and passed to hideForm rule evaluation inside the background task.
     */
    private SharedPreferences sharedPreferences;
    private ConfigPropertyReader formConfigLoader;
    /**
     * Holds per-region flags under SHARED_PREF_KEY_REGION_PREFIX plus the region name; both the
     * blank-form filter and the template query read them, with false as default.
     */
    private AppPreferences trayPreferences;

    /**
     * Implemented by the host activity; notified when the forms loading task starts.
     */
    public interface FormLoadingListener {
        /**
         * Called from doInBackground, on the background thread, at the start of each load after
         * the ready wait, so implementations must not touch views directly.
         */
        void onCancelFilters();
    }

    private LocationUpdateReceiver locationUpdateReceiver;
    /**
     * Set only once registration succeeds in onResume; onPause unregisters only when it is true.
     */
    private boolean receiverRegistered = false;
    /**
     * Rebuilt by each load; insertion order follows the cursor's sort, so categories appear in the
     * query's category order.
     */
    private LinkedHashMap<String, ArrayList<FormSubmission>> formsByCategory;
    private FormLoadingListener formLoadingListener;
    private DeleteInstanceDialogFragment deleteInstanceDialog;
    private DeleteFormDialogFragment deleteFormDialog;
    private VersionMismatchDialogFragment versionMismatchDialog;
    /**
     * Kept as a field so the background loop and the close after it share one cursor.
     */
    private Cursor formsCursor;
    private DiskSyncTask diskSyncTask;

    public FormsListFragment() {
    }

    @SuppressWarnings("waning")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The dialogs, receiver and tray preferences are created on each attach because the dialog
        // constructors read their strings from the activity's resources.
        deleteFormDialog = new DeleteFormDialogFragment(activity);
        deleteInstanceDialog = new DeleteInstanceDialogFragment(activity);
        versionMismatchDialog = new VersionMismatchDialogFragment();
        locationUpdateReceiver = new LocationUpdateReceiver();
        trayPreferences = new AppPreferences(activity);

        // The cast fails fast with a readable message when the host activity does not implement
        // FormLoadingListener.
        try {
            formLoadingListener = (FormLoadingListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FormLoadingListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a load that runs after detach skips the onCancelFilters call.
        formLoadingListener = null;
    }

    @Override
    public void onPause() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is logged rather than allowed to end the pause.
        if (receiverRegistered) {
            try {
                getActivity().unregisterReceiver(locationUpdateReceiver);
            } catch (IllegalArgumentException e) {
                Logger.errorWithStackTrace(LOG_TAG, e.getMessage(), e);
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

    /**
     * Any broadcast it receives starts a fresh load; the filter built in onResume limits it to the
     * location update action.
     */
    private class LocationUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            new FormsLoadingTask().execute(new Void[0]);
        }
    }

    private class FormsPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // The templates page exists only when the Template property is not hidden; position 0
            // is always the blank forms page.
            return showTemplatesTab? 2 : 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions other than 0 and 1 give a null title.
            String msg = null;
            switch (position) {
                case 0:
                    msg = getString(R.string.forms_allforms_title);
                    break;
                case 1:
                    msg = getString(R.string.forms_mytemplates_title);
                    break;
            }
            return msg;
        }

        @Override
        public void destroyItem(View container, int position, Object obj) {
            ((ViewPager)container).removeView((TextView)obj);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page's key object is its root view, so equality of view and key identifies the
            // page.
            return view.equals(o);
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) { }

        /**
         * Pages hold no state to save; instantiateItem inflates them again.
         */
        @Override
        public Parcelable saveState() { return null; }

        @Override
        public void startUpdate(View arg0) {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Positions outside 0 and 1 return null without adding a view.
            View view = null;
            switch (position) {
                case 0:
                    // Page 0 stores its list, progress and empty views in fragment fields that
                    // showForms uses directly, so this page must be instantiated before a load
                    // reaches onPostExecute.
                    view = getSherlockActivity().getLayoutInflater().inflate(R.layout.page_viewpager_blankforms, null);
                    blankFormsList = (ExpandableListView) view.findViewById(R.id.explistview_formsForms_blankForms);
                    blankFormsProgress = view.findViewById(R.id.progress_blank_forms);
                    blankFormsEmptyView = view.findViewById(R.id.emptyViewRoot);
                    StyleableTextView emptyText= (StyleableTextView) view.findViewById(R.id.emptyText);
                    emptyText.setText(R.string.blankForms_empty);
                    ((ViewPager)container).addView(view,0);
                    break;
                case 1:
                    // Page 1 binds the templates adapter created in onCreateView, which the loader
                    // fills through swapCursor.
                    view = getSherlockActivity().getLayoutInflater().inflate(R.layout.page_viewpager_templates, null);
                    templatesList = (ListView) view.findViewById(R.id.listview_templates);
                    templatesList.setAdapter(templatesAdapter);
                    templatesList.setEmptyView(view.findViewById(R.id.emptyViewRoot));
                    StyleableTextView emptyText_= (StyleableTextView) view.findViewById(R.id.emptyText);
                    emptyText_.setText(R.string.userTemplateForms_empty);

                    // Only template rows get item click and long click listeners here; blank form
                    // rows are opened through onChildClick.
                    templatesList.setOnItemClickListener(FormsListFragment.this);
                    templatesList.setOnItemLongClickListener(FormsListFragment.this);
                    ((ViewPager) container).addView(view, 0);
                    break;
            }
            return view;
        }

    }

    private View rootView;
    private ViewPager viewPager;
    private FormsPagerAdapter pagerAdapter;
    private TabPageIndicator tabIndicator;

    private ExpandableListView blankFormsList;
    private View blankFormsProgress;
    private View blankFormsEmptyView;
    private BlankFormsAdapter blankFormsAdapter;

    private ListView templatesList;
    private SimpleCursorAdapter templatesAdapter;

    /**
     * Defaults to true and is overwritten in onCreateView from the Template property before the
     * pager adapter is created.
     */
    private boolean showTemplatesTab = true;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_blankforms_and_usertemplates, null);
        this.viewPager = (ViewPager)rootView.findViewById(R.id.viewPager_formsForms);
        this.tabIndicator = (TabPageIndicator)rootView.findViewById(R.id.viewPagerIndicator_formsForms);

        // The config is read here only for the Template flag; the loading task and the loader each
        // read the same file again.
        this.formConfigLoader = new ConfigPropertyReader(getActivity());
        Properties props = formConfigLoader.loadFromFile("formconfig.properties");

        String templateProp = props.getProperty("Template");
        // Example: Template=hidden gives one page; a missing property or any other value, such as
        // Hidden with a capital H, gives two, since equals is case-sensitive.
        this.showTemplatesTab = templateProp == null ? true : !templateProp.equals("hidden");

        this.pagerAdapter = new FormsPagerAdapter();
        this.viewPager.setAdapter(pagerAdapter);
        this.tabIndicator.setViewPager(viewPager);

        // Starts with a null cursor; onLoadFinished swaps in the template rows. Both columns are
        // mapped so the binder below is called for both views.
        this.templatesAdapter = new SimpleCursorAdapter(getActivity(), R.layout.item_list_formdrafts,
                null,
                new String[] {InstanceProviderAPI.InstanceColumns.DISPLAY_NAME, "saveAsName"},
                new int[] {R.id.txt_item_list_formdrafts_header, R.id.txt_item_list_formdrafts_subheader},
                0);

        // Binds both views from the same row, so a template with a save-as name shows that name as
        // header and the display name beneath it.
        this.templatesAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int colIdx) {
                // Example: saveAsName Visit 2 with display name Intake gives header Visit 2 and a
                // visible subheader Intake; a null or empty saveAsName gives header Intake and
                // hides the subheader.
                boolean handled = true;
                String fname = cursor.getString(cursor.getColumnIndex("saveAsName"));
                String dname = cursor.getString(cursor.getColumnIndex(InstanceProviderAPI.InstanceColumns.DISPLAY_NAME));
                switch (view.getId()) {
                    case R.id.txt_item_list_formdrafts_header:
                        TextView header = (TextView)view;
                        if (fname != null && fname.length() > 0) {
                            header.setText(fname);
                        } else {
                            header.setText(dname);
                        }
                        break;
                    case R.id.txt_item_list_formdrafts_subheader:
                        TextView subheader = (TextView)view;
                        if (fname != null && fname.length() > 0) {
                            subheader.setText(dname);
                            subheader.setVisibility(View.VISIBLE);
                        } else {
                            subheader.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        // Returning false for any other view lets the adapter fall back to its
                        // default binding.
                        handled = false;
                        break;
                }
                return handled;
            }
        });

        this.sharedPreferences = getActivity().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
        // initLoader with id 0 reuses an existing loader if there is one and otherwise calls
        // onCreateLoader.
        getSherlockActivity().getSupportLoaderManager().initLoader(0, null, this);
        return rootView;
    }

    @Override
    public void onStop() {
        // Only the task stored in formsLoadingTask is cancelled; cancel(true) interrupts its
        // thread, and a cancelled AsyncTask skips onPostExecute, so the list is not touched after
        // stop.
        if (formsLoadingTask != null) {
            formsLoadingTask.cancel(true);
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a new load, so returning from an edit activity refreshes the list.
        formsLoadingTask = new FormsLoadingTask();
        formsLoadingTask.execute(new Void[0]);
        try {
            // The receiver is registered only while resumed; onPause unregisters it.
            IntentFilter intentfilter = new IntentFilter();
            intentfilter.addAction("com.belvaren.demo.action.location_update");
            getActivity().registerReceiver(locationUpdateReceiver, intentfilter);
            receiverRegistered = true;
        } catch (Exception e) {
            Logger.errorWithStackTrace(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Shared by both delete dialogs: a template row id for the instance dialog, or a child index
     * for the form dialog. It is set in onItemLongClick before either dialog shows.
     */
    private long selectedFormId;

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        boolean handled = true;
        // Template rows pass their row id directly; blank-form rows are accepted only when the id
        // decodes as a packed child position, and anything else is reported as unhandled.
        if (parent == templatesList) {
            Logger.debug(LOG_TAG, "Deleteing template form:" + id);
            this.selectedFormId = id;
            deleteInstanceDialog.show(getSherlockActivity().getSupportFragmentManager(), DELETE_FORM_DIALOG_TAG);
        } else if (parent == blankFormsList && ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            this.selectedFormId = ExpandableListView.getPackedPositionChild(id);
            deleteFormDialog.show(getSherlockActivity().getSupportFragmentManager(), DELETE_FORM_DIALOG_TAG);
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Reads its strings once from the attaching activity; the positive button deletes the blank
     * form with id selectedFormId.
     */
    @SuppressLint("ValidFragment")
    private class DeleteFormDialogFragment extends DialogFragment
            implements DialogInterface.OnClickListener, DeleteFormsListener {

        private String message;
        private String confirmText;
        private String cancelText;
        private Context context;

        public DeleteFormDialogFragment(Context cxt) {
            this.context = cxt;
            message = this.context.getResources().getString(R.string.dialog_deleteBlankForm_confirm);
            confirmText = this.context.getResources().getString(R.string.confirmDelete);
            cancelText = this.context.getResources().getString(R.string.cancel);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(message)
                    .setPositiveButton(confirmText, this)
                    .setNegativeButton(cancelText, this)
                    .setCancelable(true);
            return builder.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // deleteFormById gets this dialog as its DeleteFormsListener; the dialog
                    // dismisses at once without waiting for the delete.
                    FormFileUtils.deleteFormById(getSherlockActivity(), selectedFormId, this);
                    dismiss();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dismiss();
                    break;
            }
        }

        @Override
        public void deleteComplete(int deletedForms) {
            // Rescans storage with a DiskSyncTask and starts a new forms load, so the deleted form
            // leaves the list.
            diskSyncTask = new DiskSyncTask(getSherlockActivity());
            diskSyncTask.execute();
            formsLoadingTask = new FormsLoadingTask();
            formsLoadingTask.execute(new Void[0]);
        }
    }

    @SuppressLint("ValidFragment")
    private class DeleteInstanceDialogFragment extends DialogFragment
            implements DialogInterface.OnClickListener, DeleteInstancesListener {
        private String message;
        private String confirmText;
        private String cancelText;
        private Context context;

        public DeleteInstanceDialogFragment(Context cxt) {
            this.context = cxt;
            // The instance dialog shows the same confirmation strings as the blank form dialog.
            message = this.context.getResources().getString(R.string.dialog_deleteBlankForm_confirm);
            confirmText = this.context.getResources().getString(R.string.confirmDelete);
            cancelText = this.context.getResources().getString(R.string.cancel);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(message)
                    .setPositiveButton(confirmText, this)
                    .setNegativeButton(cancelText, this)
                    .setCancelable(true);
            return builder.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Here selectedFormId holds the row id taken from the templates list.
                    FormFileUtils.removeInstanceById(getSherlockActivity(), selectedFormId, this);
                    dismiss();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dismiss();
                    break;
            }
        }

        @Override
        public void deleteComplete(int deletedInstances) {
        }
    }

    @SuppressLint("ValidFragment")
    public static class VersionMismatchDialogFragment extends DialogFragment {

        public VersionMismatchDialogFragment() {

        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The OK button has no listener, so pressing it only closes the dialog.
            builder.setMessage(getActivity().getString(R.string.error_form_version_mismatch))
                    .setPositiveButton(getActivity().getString(R.string.ok),
                            null);
            return builder.create();
        }
    }


    /**
     * The most recent load started by onResume or by a form deletion; onStop cancels only this
     * one.
     */
    private FormsLoadingTask formsLoadingTask;

    /**
     * Raw AsyncTask: doInBackground builds the map off the main thread and onPostExecute applies
     * it to the list.
     */
    public class FormsLoadingTask extends AsyncTask {

        /**
         * Read afresh for every task instance when it is constructed, so each load sees the config
         * as of its start.
         */
        final Properties formConfig = formConfigLoader.loadFromFile("formconfig.properties");

        @Override
        protected Object doInBackground(Object[] params) {
            return loadForms((Void[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showForms((HashMap<String, ArrayList<FormSubmission>>) result);
        }

        private ArrayList<String> getTitles() {
            ArrayList<String> titles = new ArrayList<String>();
            // Scans title1 through title99; gaps are allowed, so title1 and title5 alone give a
            // two-item list in key order.
            for(int i=1;i<100;i++){
                String title=formConfig.getProperty("title"+i);
                 if(title!=null) {
                     titles.add(title);
                 }

            }
            titles.trimToSize();
            return titles;
        }

        private List<Section> loadCategories() {
            List<Section> sections = new ArrayList<Section>();
            int sectionIndex = 0;
            // Scans category1 through category99 in order, skipping missing keys and lines that
            // fail hasSectionFormat; each parseSections call returns the index passed to the next,
            // so indices continue across lines.
            for (int i = 1; i < 100; i++) {
                String sectionLine = formConfig.getProperty("category" + i);
                if (sectionLine != null) {
                    if (Section.hasSectionFormat(sectionLine)) {
                        sectionIndex = Section.parseSections(sectionLine, sectionIndex, formConfig, sections);
                    }
                }
            }
            return sections;
        }

        protected HashMap<String, ArrayList<FormSubmission>> loadForms(Void... params) {
            // Blocks until signalFormsReady has been called at least once; no query runs before
            // that.
            awaitFormsReady();
            if (formLoadingListener != null) {
                formLoadingListener.onCancelFilters();
            }
            try {
                // A detached fragment skips the query and returns whatever map the previous load
                // left, possibly null.
                if (getSherlockActivity() != null) {
                    Logger.debug(LOG_TAG, "Forms Loading task starting...");
                    // Only rows with soft_delete 0 are read, sorted by category and then display
                    // name; column order matters because the file check below reads index 5,
                    // formFilePath.
                    formsCursor = getSherlockActivity().getContentResolver().query(FormsProviderAPI.FormsColumns.CONTENT_URI,
                            new String[] { "clsaversion", "clsaCategory", "displayName", "jrVersion", "_id",
                                    "formFilePath", "region", "show_in", "show_out", "rule_file", "jrFormId" },
                            "soft_delete = ?",
                            new String[] { String.valueOf(0) }, "clsaCategory, displayName ASC");
                    // Moves the cursor before the first row, where the moveToNext loop below
                    // expects it; when the call returns false, a new empty map replaces the
                    // previous load's result.
                    if (formsCursor.moveToPosition(-1)) {
                        return null;
                    } else {
                        formsByCategory = new LinkedHashMap<String, ArrayList<FormSubmission>>();
                    }
                    ArrayList<String> titles = new ArrayList<String>();
                    List<Section> sections = loadCategories();
                    // When at least one category line parsed, sections drive the filter and the
                    // title list stays empty; otherwise the flat title list is used.
                    boolean hasSection = !sections.isEmpty();
                    if (hasSection) {
                        sections = loadCategories();
                    } else {
                        titles = getTitles();
                    }
                    while (formsCursor.moveToNext()) {
                        String jrFormId = formsCursor.getString(formsCursor
                                .getColumnIndex(FormsProviderAPI.FormsColumns.JR_FORM_ID));
                        String ruleFile = formsCursor
                                .getString(formsCursor.getColumnIndex("rule_file"));
                        // A rule file name with no registered rules gives null, and the form is
                        // then treated as having one non-acting result.
                        FormRules rules = Rules.getInstance().getRule(ruleFile);
                        String region;
                        List<EvaluationResult> eval = null;
                        if (rules != null) {
                            try {
                                // Rule evaluation needs the activity's content resolver, so it is
                                // skipped once the fragment has lost its activity; eval then stays
                                // null and rules hide nothing.
                                if (getSherlockActivity() != null && FormsListFragment.this.isAdded()) {
                                    eval = rules.evaluateForm("hideForm", getSherlockActivity().getContentResolver(),
                                            sharedPreferences, jrFormId);
                                } else {
                                    Logger.debug(LOG_TAG,
                                            "getSherlockActivity null, fragment added " + FormsListFragment.this.isAdded());
                                }
                            } catch (ConditionException e) {
                                // A rule that fails to evaluate counts as one non-acting result,
                                // so rules do not hide the form.
                                Log.e(LOG_TAG, Log.getStackTraceString(e));
                                eval = new ArrayList<EvaluationResult>();
                                eval.add(new EvaluationResult(false));
                            }
                        } else {
                            eval = new ArrayList<EvaluationResult>();
                            eval.add(new EvaluationResult(false));
                        }
                        // hide ends true if any result both acts and has type hideForm, because
                        // the loop stops at the first such result; results [hideForm acting] hide
                        // the form, [hideForm not acting] do not.
                        boolean hide = false;
                        if (eval != null) {
                            for (EvaluationResult result : eval) {
                                if (result.shouldAct() && result.getType().equals("hideForm")) {
                                    hide = true;
                                } else {
                                    hide = false;
                                }
                                if (hide) {
                                    break;
                                }
                            }
                        }
                        region = formsCursor.getString(formsCursor.getColumnIndex("region"));

                        // A null region becomes empty, and an empty region always passes the
                        // region check below.
                        if (region == null) {
                            region = "";
                        }
                        boolean showIn = Boolean.parseBoolean(formsCursor.getString(formsCursor
                                .getColumnIndex("show_in")));
                        boolean showOut = Boolean.parseBoolean(formsCursor.getString(formsCursor
                                .getColumnIndex("show_out")));

                        // isIn is the user's stored flag for this form's region, false when never
                        // set.
                        boolean isIn = trayPreferences.getBoolean("SHARED_PREF_KEY_REGION_PREFIX" + region, false);

                        // Example: a form in region North with show_in true and show_out false is
                        // shown only when the North flag is true; with the flag false it needs
                        // show_out true. parseBoolean gives true only for the text true, ignoring
                        // case.
                        if (!((isIn && showIn) || (!isIn && showOut) || region.equals(""))) {
                            hide = true;
                        }

                        if (!hide) {
                            String clsaversion = formsCursor.getString(formsCursor
                                    .getColumnIndex("clsaversion"));

                            String category = formsCursor.getString(formsCursor
                                    .getColumnIndex("clsaCategory"));
                            // Rows in the category named deleted are left out entirely.
                            if (category.equals("deleted")) {
                                // skip
                            } else {
                                String title = formsCursor
                                        .getString(formsCursor
                                                .getColumnIndex(FormsProviderAPI.FormsColumns.DISPLAY_NAME));
                                // The _id column is read as text and parsed to a Long.
                                Long formId = Long.parseLong(formsCursor.getString(formsCursor
                                        .getColumnIndex(FormsProviderAPI.FormsColumns._ID)));
                                FormSubmission submission = new FormSubmission(formId, title, ruleFile, jrFormId);
                                ArrayList<FormSubmission> categoryForms = null;
                                // An existing list for the category is extended in place, so the
                                // category keeps the map position where it first appeared.
                                if (formsByCategory.containsKey(category)) {
                                    categoryForms = formsByCategory.get(category);
                                } else {
                                    categoryForms = new ArrayList<FormSubmission>();
                                }
                                // check to see if the form exists:
                                File form = new File(formsCursor.getString(5));
                                // A row is kept only when its form file exists on disk and its
                                // category and title pass isInSelection.
                                if (form.exists() && isInSelection(sections, category, title, titles, hasSection)) {
                                    categoryForms.add(submission);
                                }
                                // Empty lists are not stored, so a category appears only once it
                                // has at least one kept form.
                                if (!categoryForms.isEmpty()) {
                                    formsByCategory.put(category, categoryForms);
                                }
                            }
                        }
                    }
                    formsCursor.close();

                }
            } catch (SQLiteDiskIOException e) {
                Logger.errorWithStackTrace(LOG_TAG, e.getMessage(), e);
            }
            Logger.debug(LOG_TAG, "Forms Loading Task completed");
            return formsByCategory;
        }

        /**
         * With sections, the category must match a section name and the title one of that
         * section's titles, both ignoring case; without sections, only the title is compared
         * against the flat list. No match, null titles or an empty list give false, so with no
         * category or title keys every form is excluded.
         */
        public boolean isInSelection(List<Section> sections, String category, String title, List<String> titles,
                boolean isSectionInput) {
            if (isSectionInput) {
                for (Section sec : sections) {
                    if (sec.getName().toUpperCase().equals(category.toUpperCase())) {
                        if (sec.getTitles() != null) {
                            for (String secTitle : sec.getTitles()) {
                                if (secTitle.equalsIgnoreCase(title)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (titles != null) {
                    for (String secTitle : titles) {
                        if (secTitle.equalsIgnoreCase(title)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        protected void showForms(HashMap<String, ArrayList<FormSubmission>> allForms) {
            // The progress view is hidden and the empty view attached before any adapter change,
            // so the spinner stops even when the load returned null.
            blankFormsList.setVisibility(View.VISIBLE);
            blankFormsList.setEmptyView(blankFormsEmptyView);
            blankFormsProgress.setVisibility(View.GONE);

            if (allForms == null) {
                Logger.error(LOG_TAG, "Error creating expandable list view forms adapter");
            } else {
                HashMap<String, ArrayList<FormSubmission>> currentForms = null;
                if (blankFormsAdapter != null) {
                    currentForms = blankFormsAdapter.getFormsByCategory();
                }
                // A new adapter is built when none exists, when the map differs from the one the
                // current adapter holds, or when the list has no adapter; an equal map leaves the
                // current adapter in place.
                if (blankFormsAdapter == null || ((currentForms != null && allForms != null && !currentForms
                        .equals(allForms)) || currentForms == null || blankFormsList.getAdapter() == null)) {
                    if (getSherlockActivity() != null) {
                        blankFormsAdapter = new BlankFormsAdapter(getSherlockActivity(), allForms);
                        if (blankFormsList != null) {
                            blankFormsList.setAdapter(blankFormsAdapter);
                        }
                        blankFormsList.setOnChildClickListener(FormsListFragment.this);
                    }
                }
            }
        }
    }

    /**
     * Serves both as the ready flag and as the monitor awaitFormsReady waits on; nothing here ever
     * sets it back to false.
     */
    private volatile AtomicBoolean formsReady = new AtomicBoolean(false);

    /**
     * Sets the flag while holding the monitor, so a waiter cannot miss it between its check and
     * its wait.
     */
    public void signalFormsReady() {
        synchronized (formsReady) {
            formsReady.set(true);
            formsReady.notify();
        }
    }

    /**
     * Returns at once when the flag is already set and otherwise waits on the monitor; an
     * interrupt, such as cancel(true) from onStop, ends the wait and the caller carries on.
     */
    public void awaitFormsReady() {
        synchronized (formsReady) {
            if( !formsReady.get() ) {
                try {
                    formsReady.wait();
                } catch (InterruptedException e) {}
            }
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        // The child id serves as the forms provider row id for both the version check and the edit
        // URI; a mismatch shows the version error dialog instead of opening the form.
        if(isFormUpToDate(id, false)) {

            // The row view's tag must hold the FormSubmission for that form; its values pick and
            // feed the newForm rules.
            FormSubmission sub = (FormSubmission) v.getTag();
            String ruleFile = sub.getProcessedFilePath();
            FormRules rules = Rules.getInstance().getRule(ruleFile);
            List<EvaluationResult> eval = null;
            if (rules != null) {
                try {
                    eval = rules.evaluateForm("newForm", getSherlockActivity().getContentResolver(),
                            getActivity().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS),
                            sub.getTertiaryText());
                } catch (ConditionException e) {
                    Log.e(LOG_TAG, Log.getStackTraceString(e));
                    eval = new ArrayList<EvaluationResult>();
                    eval.add(new EvaluationResult(false));
                }
            } else {
                eval = new ArrayList<EvaluationResult>();
                eval.add(new EvaluationResult(false));
            }
            // Creation is blocked when any result of type newForm has shouldAct false; results of
            // another or a null type do not affect it.
            boolean isAvailable = true;
            for (EvaluationResult result : eval) {
                if (result.getType() != null && result.getType().equals("newForm")) {
                    if (!result.shouldAct()) {
                        isAvailable = false;
                    }
                }
            }
            if (!isAvailable) {
                Toast.makeText(getActivity(), R.string.forms_cannot_create_new_message, Toast.LENGTH_SHORT).show();
            } else {

                // Opens the form for editing through the forms provider URI for this id, using
                // request code 1 on the host activity.
                Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(FormsProviderAPI.FormsColumns.CONTENT_URI
                        + "/" + String.valueOf(id)));
                getActivity().startActivityForResult(intent, 1);

            }
        } else {
            Logger.debug(LOG_TAG, "onChildClick Else");
            if( versionMismatchDialog != null ) {
                versionMismatchDialog.show( getActivity().getSupportFragmentManager(), "ERROR");
            }
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // Template rows are instances, so the version check and the edit URI both use the
        // instances provider.
        if(isFormUpToDate(id, true)) {

            Intent intent = new Intent(Intent.ACTION_EDIT,
                    Uri.parse(InstanceProviderAPI.InstanceColumns.CONTENT_URI + "/" + String.valueOf(id)));
            getActivity().startActivityForResult(intent, 1);
        } else {
            Logger.debug(LOG_TAG, "onItemClick Else");
            if( versionMismatchDialog != null ) {
                versionMismatchDialog.show( getActivity().getSupportFragmentManager(), "ERROR");
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        // Builds the template query from Regions1, Regions2 and so on in the config, stopping at
        // the first missing index.
        Properties props = (new ConfigPropertyReader(this.getActivity())).loadFromFile("formconfig.properties");

        List<String> regions = new ArrayList<String>();
        String where = "status = ? AND (";
        int regionIdx = 1;
        String regionQuery = props.getProperty("Regions" + regionIdx);
        while (regionQuery!= null) {

            regions.add(regionQuery);
            String showIn = "";
            String showOut = "";
            // The region flag picks which of show_in or show_out must be true: 1 = 1 enables a
            // branch and 1 = 0 disables it, so each region adds three placeholders whatever the
            // flag.
            boolean isIn = trayPreferences.getBoolean("SHARED_PREF_KEY_REGION_PREFIX" + regionQuery, false);
            if (isIn) {
                showIn = "1 = 1";
                showOut = "1 = 0";
            } else {
                showIn = "1 = 0";
                showOut = "1 = 1";
            }
            where += "(region = ? AND ((show_in = ? AND " + showIn + ") OR (show_out = ? AND " + showOut + "))) OR ";
            regionIdx++;
            regionQuery = props.getProperty("Regions" + regionIdx);
        }
        String[] whereArgs;
        // Example with regions A and B: the clause ends in OR region = ?), and the args are
        // template, A, true, true, B, true, true and an empty string, three per region plus two;
        // the last arg admits rows with an empty region.
        if (where.lastIndexOf(" OR ") > 0) {
            where += "region = ?)";
            whereArgs = new String[regions.size() * 3 + 2];
            whereArgs[0] = "template";
            whereArgs[whereArgs.length - 1] = "";
            // a grows by two per region while i grows by one, so region i lands at index 3i+1,
            // followed by its two true values.
            for (int i = 0, a = 1; i < regions.size(); i++) {
                whereArgs[i+a] = regions.get(i);
                whereArgs[i+(++a)] = "true";
                whereArgs[i+(++a)] = "true";
            }
        } else {
            where = "status = ?";
            whereArgs = new String[] { "template" };
        }
        return new CursorLoader(getActivity(), InstanceProviderAPI.InstanceColumns.CONTENT_URI, null, where, whereArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor returns the old cursor without closing it, leaving that to the loader that
        // owns it.
        templatesAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        templatesAdapter.swapCursor(null);
    }

    /**
     * Compares the version stored on the row with the text between the first <version> and
     * </version> in its processing file under Collect.FORMS_PATH; an equal comparison means up to
     * date.
     */
    private boolean isFormUpToDate(long id, boolean isInstance) {
        String formVersionString = null;
        String processingFile = null;
        String processingVersionString = null;
        if (isInstance) {
            Cursor cursor = getActivity().getContentResolver().query(
                    InstanceProviderAPI.InstanceColumns.CONTENT_URI,
                    new String[]{ "clsaversion", "clsaProcessingFile" },
                    InstanceProviderAPI.InstanceColumns._ID + " = ?",
                    new String[]{String.valueOf(id)}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    formVersionString = cursor.getString(0);
                    processingFile = cursor.getString(1);
                }
                cursor.close();
            }
        } else {
            Cursor cursor = getActivity().getContentResolver().query(
                    FormsProviderAPI.FormsColumns.CONTENT_URI,
                    new String[]{ "clsaversion", "clsaProcessingFile" },
                    FormsProviderAPI.FormsColumns._ID + " = ?",
                    new String[]{String.valueOf(id)}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    formVersionString = cursor.getString(0);
                    processingFile = cursor.getString(1);
                }
                cursor.close();
            }
        }
        // A row with no processing file, including an id that matches no row, counts as up to
        // date.
        if ((processingFile == null)||(processingFile.trim().isEmpty())) {
            return true;
        }

        File instanceToUpdate = new File(Collect.FORMS_PATH, processingFile);
        // A processing file that is named but missing from disk counts as out of date.
        if (!instanceToUpdate.exists()) {
            return false;
        }

        try {
            // The whole file is read into one string using the platform's default charset.
            byte[] data = new byte[(int) instanceToUpdate.length()];
            BufferedInputStream br = new BufferedInputStream(new FileInputStream(instanceToUpdate));
            br.read(data);
            br.close();
            String version = new String(data);
            int versionStartIndex = version.indexOf("<version>");
            int versionEndIndex = version.indexOf("</version>");
            // Example: <version>2.1</version> gives 2.1; a missing tag or an empty element such as
            // <version></version> leaves the version null.
            if (versionStartIndex != -1 && versionEndIndex != -1) {
                int versionIndexStart = versionStartIndex + "<version>".length();
                if (versionIndexStart < versionEndIndex){

                    processingVersionString = version.substring(versionIndexStart, versionEndIndex);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Logger.debug(LOG_TAG, "formVersionString " + formVersionString);
        Logger.debug(LOG_TAG, "processingVersionString " + processingVersionString);

        // A read failure also leaves the processing version null before the comparison.
        return DeviceInfoUtil.compareVersions(formVersionString, processingVersionString) == 0;
    }

    /**
     * Returns the file path of the first form whose display name matches exactly, or an empty
     * string when none matches or the query gives no cursor.
     */
    public String getFormFilePath(String displayName) {

        Logger.debug(LOG_TAG, "displayname " + displayName);
        Cursor cursor = null;
        String path = "";
        cursor = getActivity().getContentResolver().query(FormsProviderAPI.FormsColumns.CONTENT_URI,
                new String[]{ FormsProviderAPI.FormsColumns.FORM_FILE_PATH, FormsProviderAPI.FormsColumns.DISPLAY_NAME, FormsProviderAPI.FormsColumns._ID },
                FormsProviderAPI.FormsColumns.DISPLAY_NAME + "=?",
                new String[] { displayName }, null);

        if (cursor != null) {
            Logger.debug(LOG_TAG, "form cursor count " + cursor.getCount());
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(FormsProviderAPI.FormsColumns.FORM_FILE_PATH));
                Logger.debug(LOG_TAG, "File Path " + path);
            }
            cursor.close();
        }
        return path;
    }
}
