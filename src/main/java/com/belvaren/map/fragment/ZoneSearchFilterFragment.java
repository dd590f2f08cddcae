/*
 * Builds a filter screen with four spinners (region, family, type and a fixed displayed choice)
 * over a list of zones, and persists the chosen filter in shared preferences. In onResume the
 * zones come from the host activity or, if that list is null or empty, from a background
 * ZoneLoadTask; restoreFilters then fills the three dependent adapters, selects the stored titles
 * and only afterwards attaches itemSelectedListener. From then on, each pick in one spinner
 * narrows the option lists of the others. Saving writes the choices to the preferences and hands
 * them to the host through OnUserActionListener. Leaving by cancel, or through onComplete with no
 * changes, writes nothing; if onComplete finds changes it first shows a save/discard dialog.
 */
package com.belvaren.map.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.belvaren.AppConstants;
import com.belvaren.data.util.ZoneDbUtil;
import com.belvaren.demo.R;
import com.belvaren.map.activities.SetDisplayedZoneActivity;
import com.belvaren.map.zone.ZoneInfo;
import com.belvaren.ui.fragment.OnCompleteListener;
import com.belvaren.ui.fragment.SaveDiscardDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;

public class ZoneSearchFilterFragment extends SherlockFragment implements OnCompleteListener, SaveDiscardDialogFragment.SaveDiscardListener {

    /**
     * Set in onAttach(Activity) and used by every path that leaves the screen.
     */
    private OnUserActionListener actionListener;

    /**
     * Bundle keys for spinner positions across a configuration change; they are separate from the
     * preference keys that hold the saved filter.
     */
    private static final String REGION_SPINNER_KEY = "region_spinner_selection";
    private static final String FAMILY_SPINNER_KEY = "family_spinner_selection";
    private static final String TYPE_SPINNER_KEY = "type_spinner_selection";
    private static final String DISPLAYED_SPINNER_KEY = "displayed_spinner_selection";

    /**
    * Callback interface that will notify a user of events that occur in the spinner, which the containing
    * Activity must implement.
    */
    public interface OnUserActionListener {

        /**
         * Called when a user has chosen to save filter settings.
         *
         * @param filters
         */
        void onFiltersSaved(HashMap<String, String> filters);

        /**
         * Called when a user has chosen to cancel filter settings.
         */
        void onCancelFilters();
    }

    /**
     * Created once in onCreate and kept across view rebuilds because the instance is retained;
     * after fillAdapter, position 0 of each of the first three always holds noSelectionLabel.
     */
    private ArrayAdapter<String> regionAdapter;
    private ArrayAdapter<String> familyAdapter;
    private ArrayAdapter<String> typeAdapter;
    private ArrayAdapter<String> displayedAdapter;

    /*
     * View references
     */
    private Spinner regionSpinner;
    private Spinner familySpinner;
    private Spinner typeSpinner;
    private Spinner displayedSpinner;

    /**
     * Holds the saved filter: region, family and type as title strings, and displayed as an int
     * spinner position.
     */
    private SharedPreferences prefs;

    /**
     * Source of every option set; replaced in onResume and again when ZoneLoadTask finishes.
     */
    private List<ZoneInfo> zones;
    /**
     * First entry of every adapter; a selection equal to it means no filter on that field.
     */
    private String noSelectionLabel;

    /**
     * True between onViewCreated with a saved Bundle and the next onPause; it tells restoreFilters
     * to keep the Bundle positions instead of reloading the preferences.
     */
    private boolean restoredFromState = false;
    
    /**
     * Kept so onDestroy can cancel a load that is still running.
     */
    ZoneLoadTask zoneLoadTask;
    
    /**
     * Attached only to the region, family and type spinners. When one of them changes, it rebuilds
     * the lists of the other two from the current selections, so a choice narrows what the others
     * offer.
     */
    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            if (parent == null) {
                return;
            }

            // All three current selections are read before any refresh, because refreshSpinner can
            // move a selection back to position 0.
            Spinner spinner = (Spinner) parent;
            String currentRegion = (String) regionSpinner.getSelectedItem();
            String currentFamily = (String) familySpinner.getSelectedItem();
            String currentType = (String) typeSpinner.getSelectedItem();

            Set<String> options;

            // The spinner that fired is skipped, so its list does not change while the user is
            // picking from it.
            if (spinner.getId() != regionSpinner.getId()) {

                // Both branches produce every region in zones, so region options are never
                // narrowed.
                if ((TextUtils.isEmpty(currentFamily)) && (TextUtils.isEmpty(currentType))) {
                    options = getRegions();
                } else {
                    options = getRegions();
                }

                refreshSpinner(regionSpinner, options);
            }

            if (spinner.getId() != familySpinner.getId()) {

                // Selections normally hold noSelectionLabel rather than an empty string, so the
                // else branch usually runs; getFamiliesForRegion treats noSelectionLabel as all
                // regions.
                if ((TextUtils.isEmpty(currentRegion)) && (TextUtils.isEmpty(currentType))) {
                    options = getFamilies();
                } else {
                    options = getFamiliesForRegion(currentRegion);
                }

                refreshSpinner(familySpinner, options);
            }

            if (spinner.getId() != typeSpinner.getId()) {

                // Types are narrowed by region, by family or by both; see getTypesFor.
                if ((TextUtils.isEmpty(currentRegion)) && (TextUtils.isEmpty(currentFamily))) {
                    options = getTypes();
                } else {
                    options = getTypesFor(currentRegion, currentFamily);
                }

                refreshSpinner(typeSpinner, options);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps the adapters, zones and prefs across rotation; onCreate
        // runs once, and only the views are rebuilt and bound to the same adapters.
        setRetainInstance(true);
        this.setHasOptionsMenu(true);

        // Must be set before createAdapters, which seeds every adapter with this label.
        noSelectionLabel = getString(R.string.no_selection);

        // create the adapters for the filters - these will have the "No Selection" string as the list of elements
        // these should be filled when the zones are restored asynchronously
        createAdapters();

        // Opened with the mode flags from AppConstants.SDK_FLAGS; the same handle is used for
        // reading and writing filters.
        prefs = getSherlockActivity().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
        // Empty placeholder until onResume supplies the real list.
        zones = new ArrayList<>();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Positions are saved, not titles. onViewCreated(View, Bundle) reads them back under the same keys.
        outState.putInt(DISPLAYED_SPINNER_KEY, displayedSpinner.getSelectedItemPosition());
        outState.putInt(REGION_SPINNER_KEY, regionSpinner.getSelectedItemPosition());
        outState.putInt(FAMILY_SPINNER_KEY, familySpinner.getSelectedItemPosition());
        outState.putInt(TYPE_SPINNER_KEY, typeSpinner.getSelectedItemPosition());

        super.onSaveInstanceState(outState);
    }

    /**
     * Runs on every view creation, so the up arrow and title are set again after rotation.
     */
    private void setupActionBar() {
        getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSherlockActivity().getSupportActionBar().setTitle(getString(R.string.title_fragment_zone_search_filter));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setupActionBar();

        // Inflated without a parent, so the layout's root layout_* attributes are not applied.
        View view = inflater.inflate(R.layout.fragment_zone_search_filter, null);

        regionSpinner = (Spinner) view.findViewById(R.id.spinner_region_filter);
        // Reusing the retained adapter means the rebuilt spinner shows the same list it had before
        // rotation.
        regionSpinner.setAdapter(regionAdapter);

        familySpinner = (Spinner) view.findViewById(R.id.spinner_family_filter);
        familySpinner.setAdapter(familyAdapter);

        typeSpinner = (Spinner) view.findViewById(R.id.spinner_type_filter);
        typeSpinner.setAdapter(typeAdapter);

        displayedSpinner = (Spinner) view.findViewById(R.id.spinner_displayed_filter);
        displayedSpinner.setAdapter(displayedAdapter);

        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel_filters);
        btnCancel.setOnClickListener(cancelClickListener);

        Button btnSave = (Button) view.findViewById(R.id.btn_save_filters);
        btnSave.setOnClickListener(saveClickListener);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These positions index the retained adapters, whose contents did not change, so they
        // point at the same titles as before.
        if (savedInstanceState != null) {

            displayedSpinner.setSelection(savedInstanceState.getInt(DISPLAYED_SPINNER_KEY));
            regionSpinner.setSelection(savedInstanceState.getInt(REGION_SPINNER_KEY));
            familySpinner.setSelection(savedInstanceState.getInt(FAMILY_SPINNER_KEY));
            typeSpinner.setSelection(savedInstanceState.getInt(TYPE_SPINNER_KEY));
            restoredFromState = true;
        }
    }

    /**
     * The three dependent lists are ArrayList copies because fillAdapter clears and adds to them,
     * and the fixed-size list from Arrays.asList would throw on those calls.
     */
    private void createAdapters() {

        List<String> regions = new ArrayList<>(Arrays.asList(noSelectionLabel));
        regionAdapter = new FilterSpinnerAdapter(getSherlockActivity().getApplicationContext(), R.layout.clsa_spinner_item, regions);
        regionAdapter.setDropDownViewResource(R.layout.spinner_mapping_zone_dropdown_item);

        List<String> families = new ArrayList<>(Arrays.asList(noSelectionLabel));
        familyAdapter = new FilterSpinnerAdapter(getSherlockActivity().getApplicationContext(), R.layout.clsa_spinner_item, families);
        familyAdapter.setDropDownViewResource(R.layout.spinner_mapping_zone_dropdown_item);

        List<String> types = new ArrayList<>(Arrays.asList(noSelectionLabel));
        typeAdapter = new FilterSpinnerAdapter(getSherlockActivity().getApplicationContext(), R.layout.clsa_spinner_item, types);
        typeAdapter.setDropDownViewResource(R.layout.spinner_mapping_zone_dropdown_item);

        // The displayed list is never refilled, so its fixed size is fine: position 0 means no
        // filter, 1 is yes and 2 is no, and that position is what gets saved.
        List<String> displayed = Arrays.asList(noSelectionLabel, getString(R.string.yes), getString(R.string.no));
        displayedAdapter = new FilterSpinnerAdapter(getSherlockActivity().getApplicationContext(), R.layout.clsa_spinner_item, displayed);
        displayedAdapter.setDropDownViewResource(R.layout.spinner_mapping_zone_dropdown_item);
    }

    /**
     * Pass in the spinner that needs to have its contents updated. The options passed in will be treated as the
     * new contents of the spinner.
     *
     * @param spinner
     * @param options
     */
    private void refreshSpinner(Spinner spinner, Set<String> options) {

        // Read before fillAdapter, because clearing the adapter loses the current selection.
        String selectedItem = (String) spinner.getSelectedItem();
        fillAdapter((ArrayAdapter<String>) spinner.getAdapter(), options);

        if (selectedItem.equals(noSelectionLabel)) {
            spinner.setSelection(0);
            return;
        }

        // Keeps the user's pick if it is still offered, or falls back to no selection. For
        // example, with type A selected and new options {A, B}, getPosition finds A at 1 because
        // noSelectionLabel sits at 0; with options {B, C} the spinner goes to 0.
        if (options.contains(selectedItem)) {

            spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition(selectedItem));
        } else {
            spinner.setSelection(0);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_zone_search_filter, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_clear_all_filters:

                // Only the selections change here; nothing is written until the user saves.
                clearAllFilters();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Restore the previously selected filter values.
     */
    private void restoreFilters() {

        // don't try to restore from shared prefs if it's just a screen orientation
        if (restoredFromState) {
            // After a rotation the adapters and positions are already in place, so only the
            // listeners are attached.
            regionSpinner.setOnItemSelectedListener(itemSelectedListener);
            familySpinner.setOnItemSelectedListener(itemSelectedListener);
            typeSpinner.setOnItemSelectedListener(itemSelectedListener);
            return;
        }

        // Missing keys default to noSelectionLabel, which findPosition will not find in the
        // zone-derived sets, so those spinners keep position 0.
        String regionTitle = prefs.getString("SHARED_PREF_KEY_FILTER_REGION", noSelectionLabel);
        String familyTitle = prefs.getString("SHARED_PREF_KEY_FILTER_FAMILY", noSelectionLabel);
        String typeTitle = prefs.getString("SHARED_PREF_KEY_FILTER_TYPE", noSelectionLabel);

        Set<String> regions = getRegions();
        fillAdapter(regionAdapter, regions);
        // findPosition indexes the sorted set in the order addAll put it into the adapter, and +1
        // skips noSelectionLabel. For example, regions {East, North, West} with North stored gives
        // pos 1 and spinner position 2.
        int pos = findPosition(regions, regionTitle);
        if (pos != -1) {
            regionSpinner.setSelection(pos + 1);
        }

        Set<String> families = getFamilies();
        fillAdapter(familyAdapter, families);
        pos = findPosition(families, familyTitle);
        if (pos != -1) {
            familySpinner.setSelection(pos + 1);
        }

        Set<String> types = getTypes();
        fillAdapter(typeAdapter, types);
        pos = findPosition(types, typeTitle);
        if (pos != -1) {
            typeSpinner.setSelection(pos + 1);
        }

        // Attached only after all three lists are filled and selected, so the stored selections
        // are not refreshed against half-built lists.
        regionSpinner.setOnItemSelectedListener(itemSelectedListener);
        familySpinner.setOnItemSelectedListener(itemSelectedListener);
        typeSpinner.setOnItemSelectedListener(itemSelectedListener);

        // Stored as a spinner position; a missing key gives 0, which means no filter.
        int position = prefs.getInt("SHARED_PREF_KEY_FILTER_DISPLAYED", 0);
        if (position != -1) {
            displayedSpinner.setSelection(position);
        }
    }

    /**
     * Linear search over a copy of the set in its iteration order; returns -1 when the title is
     * absent.
     */
    private int findPosition(Set<String> set, String title) {

        List<String> list = new ArrayList<>(set);

        for (int i = 0; i < set.size(); i++) {

            if (list.get(i).equals(title)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * First clears the elements that were already in the adapter. Adds the "No Selection", then adds the
     * passed in data below that.
     */
    private void fillAdapter(ArrayAdapter<String> adapter, Set<String> data) {

        // Clearing and re-adding keeps noSelectionLabel at position 0, with the data after it in
        // set order.
        adapter.clear();
        adapter.add(noSelectionLabel);
        adapter.addAll(data);
        adapter.notifyDataSetChanged();
    }

    /**
     * Retrieves all the distinct families for the given region.
     */
    private Set<String> getFamiliesForRegion(String region) {

        Set<String> results;

        // noSelectionLabel means every family; otherwise only zones with exactly this region
        // count. The TreeSet removes duplicates and sorts the result.
        if (noSelectionLabel.equals(region)) {

            results = getFamilies();
        } else {

            results = new TreeSet<>();

            for (ZoneInfo zone : zones) {

                if (zone.getRegion().equals(region)) {
                    results.add(zone.getFamily());
                }
            }
        }

        return results;
    }

    private Set<String> getTypesFor(String region, String family) {

        // Three cases select a zone's type. For example, region North with no family gives the
        // types of zones in North. No region with family F gives the types of zones in F. Both set
        // requires both to match.
        boolean allRegions = noSelectionLabel.equals(region);
        boolean allFamilies = noSelectionLabel.equals(family);

        Set<String> result;

        if (allRegions && allFamilies) {
            result = getTypes();
        } else {

            result = new TreeSet<>();

            for (ZoneInfo zone : zones) {

                if ((zone.getFamily().equals(family) && zone.getRegion().equals(region)) ||
                        (allRegions && zone.getFamily().equals(family)) ||
                        (allFamilies && zone.getRegion().equals(region))) {
                    result.add(zone.getType());
                }
            }
        }

        return result;
    }

    /**
     * Distinct, sorted regions of all zones; getFamilies and getTypes do the same for their
     * fields.
     */
    private Set<String> getRegions() {

        Set<String> results = new TreeSet<>();

        for (ZoneInfo zone : zones) {

            results.add(zone.getRegion());
        }

        return results;
    }

    private Set<String> getFamilies() {

        Set<String> results = new TreeSet<>();

        for (ZoneInfo zone : zones) {

            results.add(zone.getFamily());
        }

        return results;
    }

    private Set<String> getTypes() {

        Set<String> results = new TreeSet<>();

        for (ZoneInfo zone : zones) {

            results.add(zone.getType());
        }

        return results;
    }

    private void clearAllFilters() {

        // Each setSelection can fire itemSelectedListener, which rebuilds the other lists from the
        // cleared state.
        displayedSpinner.setSelection(0);
        regionSpinner.setSelection(0);
        familySpinner.setSelection(0);
        typeSpinner.setSelection(0);

        Toast.makeText(getSherlockActivity(), R.string.toast_clear_all_filters, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity has to implement the callback; if it doesn't, this rethrows with a
            // message that names the missing interface.
            actionListener = (OnUserActionListener) activity;
        } catch (ClassCastException activityDoesNotImplementOnUserActionListener) {

            throw new ClassCastException(activity.toString() +
                    " must implement ZoneSearchFilterFragment.OnUserActionListener");
        }
    }

    @Override
    public void onComplete() {

        if (hasUnsavedChanges()) {
            showExitDialog();
        } else {
            actionListener.onCancelFilters();
        }
    }

    /**
     * Show a dialog that asks the user to either discard or save changes
     */
    private void showExitDialog() {

        // Any dialog already shown under the same tag is removed in the same transaction that
        // shows the new one, so only one stays up.
        android.support.v4.app.FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("set_filter_exit_dialog");
        if (prev != null) {
            ft.remove(prev);
        }

        // Create and show the dialog.
        SaveDiscardDialogFragment newFragment = SaveDiscardDialogFragment.newInstance();
        newFragment.setTitleRes(R.string.unsaved_filters);
        newFragment.setSaveRes(R.string.apply_filters);
        // Targets this fragment, which implements SaveDiscardListener through onSave, onDiscard
        // and onCancel.
        newFragment.setTargetFragment(this, 0);
        newFragment.show(ft, "set_filter_exit_dialog");
    }

    /**
     * Indicates whether the selected filters differ from the ones previously stored.
     */
    private boolean hasUnsavedChanges() {

        // Uses the same defaults as restoreFilters, so a removed key matches a spinner at no
        // selection. With nothing saved and every spinner at 0, no change is reported.
        String previousRegion = prefs.getString("SHARED_PREF_KEY_FILTER_REGION", noSelectionLabel);
        String previousFamily = prefs.getString("SHARED_PREF_KEY_FILTER_FAMILY", noSelectionLabel);
        String previousType = prefs.getString("SHARED_PREF_KEY_FILTER_TYPE", noSelectionLabel);
        int previousDisplayed = prefs.getInt("SHARED_PREF_KEY_FILTER_DISPLAYED", 0);

        // The adapter item at the selected position is the title shown, so it compares directly
        // with the stored title.
        String currentRegion = regionAdapter.getItem(regionSpinner.getSelectedItemPosition());
        String currentFamily = familyAdapter.getItem(familySpinner.getSelectedItemPosition());
        String currentType = typeAdapter.getItem(typeSpinner.getSelectedItemPosition());
        int currentDisplayed = displayedSpinner.getSelectedItemPosition();

        boolean isUnsavedChanged = !previousRegion.equals(currentRegion) ||
                !previousFamily.equals(currentFamily) ||
                !previousType.equals(currentType) ||
                previousDisplayed != currentDisplayed;

        return isUnsavedChanged;
    }

    /**
     * Stores the selected filter parameters in the shared preferences and returns them.
     */
    private HashMap<String, String> saveFilters() {

        // Position 0 means no filter: the key is removed from the preferences and left out of the
        // map. Any other choice is stored under the same key in both. Displayed is stored as an
        // int in the preferences and as a string in the map; choosing yes at position 1 gives the
        // int 1 and the string "1".
        int selectedIndex;
        HashMap<String, String> filters = new HashMap<>();

        String regionTitle = regionAdapter.getItem(regionSpinner.getSelectedItemPosition());
        String familyTitle = familyAdapter.getItem(familySpinner.getSelectedItemPosition());
        String typeTitle = typeAdapter.getItem(typeSpinner.getSelectedItemPosition());
        selectedIndex = displayedSpinner.getSelectedItemPosition();
        String displayedTitle = String.valueOf(selectedIndex);

        if (regionSpinner.getSelectedItemPosition() != 0) {

            filters.put("SHARED_PREF_KEY_FILTER_REGION", regionTitle);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a later hasUnsavedChanges call already sees the new values.
            prefs.edit().putString("SHARED_PREF_KEY_FILTER_REGION", regionTitle).apply();
        } else {
            prefs.edit().remove("SHARED_PREF_KEY_FILTER_REGION").apply();
        }

        if (familySpinner.getSelectedItemPosition() != 0) {

            filters.put("SHARED_PREF_KEY_FILTER_FAMILY", familyTitle);
            prefs.edit().putString("SHARED_PREF_KEY_FILTER_FAMILY", familyTitle).apply();
        } else {
            prefs.edit().remove("SHARED_PREF_KEY_FILTER_FAMILY").apply();
        }

        if (typeSpinner.getSelectedItemPosition() != 0) {

            filters.put("SHARED_PREF_KEY_FILTER_TYPE", typeTitle);
            prefs.edit().putString("SHARED_PREF_KEY_FILTER_TYPE", typeTitle).apply();
        } else {
            prefs.edit().remove("SHARED_PREF_KEY_FILTER_TYPE").apply();
        }

        if (displayedSpinner.getSelectedItemPosition() != 0) {

            filters.put("SHARED_PREF_KEY_FILTER_DISPLAYED", displayedTitle);

            SharedPreferences.Editor editor = prefs.edit().putInt("SHARED_PREF_KEY_FILTER_DISPLAYED", selectedIndex);
            editor.apply();
        } else {
            prefs.edit().remove("SHARED_PREF_KEY_FILTER_DISPLAYED").apply();
        }

        return filters;
    }

    // Click listeners
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {

        // Leaves without writing the preferences, so the stored filter stays as it was.
        @Override
        public void onClick(View v) {

            Toast.makeText(getSherlockActivity(), R.string.cancel_filter_selection, Toast.LENGTH_SHORT).show();
            actionListener.onCancelFilters();
        }
    };

    // Click listeners
    private View.OnClickListener saveClickListener = new View.OnClickListener() {

        // The returned map holds only the fields that have a filter set.
        @Override
        public void onClick(View v) {

            Toast.makeText(getSherlockActivity(), getString(R.string.filters_saved), Toast.LENGTH_SHORT).show();
            actionListener.onFiltersSaved(saveFilters());
        }
    };

    @Override
    public void onSave(int dialogId) {

        Toast.makeText(getSherlockActivity(), getString(R.string.filters_saved), Toast.LENGTH_SHORT).show();
        actionListener.onFiltersSaved(saveFilters());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the soft keyboard, if a view has focus, before showing the spinners.
        if (getSherlockActivity().getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getSherlockActivity().getCurrentFocus().getWindowToken(), 0);
        }

        // getActivity() must return a SetDisplayedZoneActivity. An empty or null zone list triggers a
        // background database load, and restoreFilters runs once it completes.
        zones = ((SetDisplayedZoneActivity) getActivity()).getSearchFilterZones();

        // True for a null or an empty list; either one starts a database load.
        if (CollectionUtils.isEmpty(zones)) {
            zoneLoadTask = new ZoneLoadTask();
            zoneLoadTask.execute();
        } else {
            // restore the filter selections from previous screen
            restoreFilters();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // A later resume that brings no saved Bundle, such as coming back from the background,
        // then reloads the selections from the preferences.
        restoredFromState = false;
    }

    @Override
    public void onCancel(int dialogId) {
    }

    @Override
    public void onDiscard(int dialogId) {

        Toast.makeText(getSherlockActivity(), R.string.cancel_filter_selection, Toast.LENGTH_SHORT).show();
        actionListener.onCancelFilters();
    }

    /**
     * Loads every zone on a worker thread, then on the UI thread replaces zones and runs
     * restoreFilters.
     */
    private class ZoneLoadTask extends AsyncTask<Void, Void, List<ZoneInfo>> {

        @Override
        protected List<ZoneInfo> doInBackground(Void... arg0) {

            return loadZones(arg0);
        }

        @Override
        protected void onPostExecute(List<ZoneInfo> result) {

            onZonesLoaded(result);
        }

        protected List<ZoneInfo> loadZones(Void... params) {

            // Runs in doInBackground, off the UI thread.
            return ZoneDbUtil.getAllZones();
        }
        
        protected void onZonesLoaded(List<ZoneInfo> zoneData) {
            
            // Replaces the list that onResume found null or empty.
            zones = zoneData;

            // restore the filter selections
            restoreFilters();
        }
    }

    @Override
    public void onDestroy() {
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so restoreFilters
        // does not run on a destroyed fragment.
        super.onDestroy();

        // cancel the outstanding DB task
        if (zoneLoadTask != null) {
            zoneLoadTask.cancel(true);
        }
    }

    /**
     * We extended the <tt>ArrayAdapter</tt> here so that we can treat the "No Selection"
     * differently in the view display of the adapter.
     */
    private class FilterSpinnerAdapter extends ArrayAdapter<String> {

        /**
         * The data list is used directly as the adapter's backing list, so it must allow clear and
         * add for fillAdapter to work.
         */
        public FilterSpinnerAdapter(Context context, int layoutResourceId, List<String> data) {

            super(context, layoutResourceId, data);
        }

        /**
         * Lets long titles wrap in the dropdown; the change is posted, so it runs after this
         * method returns.
         */
        @Override
        public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
            final CheckedTextView checkedView = (CheckedTextView) super.getDropDownView(position, convertView, parent);

            checkedView.post(new Runnable() {

                @Override
                public void run() {

                    checkedView.setSingleLine(false);
                }
            });

            return checkedView;
        }

        /**
         * Shows noSelectionLabel in the collapsed spinner in dark gray, so an unset filter looks
         * different from a chosen one.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = super.getView(position, convertView, parent);

            if (row instanceof TextView) {

                TextView tv = (TextView) row;
                String value = tv.getText().toString();

                if (noSelectionLabel.equals(value)) {
                    tv.setTextColor(getResources().getColor(R.color.solid_gray_dark));
                }
            }

            return row;
        }
    }
}
