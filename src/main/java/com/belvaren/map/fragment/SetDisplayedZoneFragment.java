/*
 * Lets the user search the zone list, narrow it by saved filters, expand rows to read details and
 * hand the adapter's zones to the host activity. onCreateView builds the view once and wires the
 * listeners, then onViewCreated starts ZoneLoadTask, which reads ZoneDbUtil.getAllZones off the
 * main thread and gives the result to the adapter along with the filters stored in
 * "shared_preferences" and the current search text. Each text edit reruns the adapter's filter, a
 * FiltersChangedEvent from EventBus replaces the filters, and a DataSetObserver refreshes the
 * result count. The bus and the observer are hooked up only between onResume and onPause, and the
 * host activity must implement OnZoneSelectedListener, which onAttach enforces.
 */
package com.belvaren.map.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belvaren.AppConstants;
import com.belvaren.data.util.ZoneDbUtil;
import com.belvaren.demo.R;
import com.belvaren.map.adapter.ZoneSearchAdapter;
import com.belvaren.map.zone.ZoneInfo;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SetDisplayedZoneFragment extends SherlockFragment {

    /**
     * Held across onCreateView calls so the layout is inflated only while this is null;
     * onDestroyView clears it, so a recreated view gets a fresh layout and fresh listeners.
     */
    private View rootView;

    private EditText searchView;

    private ListView resultsList;

    private TextView dashText;
    private TextView resultsCountText;
    private TextView filtersCountText;
    private ProgressBar progressBar;

    private Button filtersButton;

    private ZoneSearchAdapter zoneAdapter;

    /**
     * The "shared_preferences" file, set in onCreate; getActiveFilters reads it, so it needs
     * onCreate to have run first.
     */
    SharedPreferences prefs;

    /**
     * The host activity, cast in onAttach; the filters button reports the adapter's zones to it.
     */
    private OnZoneSelectedListener listener;

    /**
     * Each onViewCreated replaces this with a new task, and onDestroy cancels only the latest one.
     */
    ZoneLoadTask loadTask;


    /**
     * Delivered through EventBus to onEvent; the size of the map becomes the filter count shown,
     * and a null map is ignored.
     */
    public static class FiltersChangedEvent {
        public HashMap<String, String> filters;
    }


    public interface OnZoneSelectedListener {
      void onZoneSelected(List<ZoneInfo> displayedZoneList);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance and its fields across configuration changes, which is why rootView
        // is cleared in onDestroyView rather than left pointing at an old window.
        setRetainInstance(true);
        getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSherlockActivity().getSupportActionBar().setTitle(getString(R.string.title_fragment_set_displayed_zones));
        prefs = getSherlockActivity().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
       setHasOptionsMenu(true);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated whenever none is held. Listeners, the adapter and the initial filter
        // count are set up along with it.
        if (rootView == null) {
            // Inflated without a parent, so it is not attached here; the framework adds the
            // returned view to the container.
            rootView = inflater.inflate(R.layout.fragment_set_displayed_zone, null);
            searchView = (EditText)rootView.findViewById(R.id.zone_search_view);
            searchView.addTextChangedListener(searchWatcher);
            // On key-down, Enter or D-pad center hides the keyboard and clears the text, which
            // through searchWatcher refilters with an empty query; key-up and other keys return
            // false so they are handled normally.
            searchView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    if (event.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        switch (keyCode)
                        {
                            case KeyEvent.KEYCODE_DPAD_CENTER:
                            case KeyEvent.KEYCODE_ENTER:
                                hideKeyboard(getActivity(), v);
                                searchView.setText("");
                                return true;
                            default:
                                break;
                        }
                    }
                    return false;
                }
            });

            resultsList = (ListView)rootView.findViewById(R.id.listview_zone_search_results);
            zoneAdapter = new ZoneSearchAdapter();
            resultsList.setAdapter(zoneAdapter);
            resultsList.setOnItemClickListener(itemClickListener);
            // Any change of scroll state, including returning to idle, hides the keyboard so it
            // does not cover the results.
            resultsList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    hideKeyboard(getActivity(), view);
                }
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });

            filtersCountText = (TextView) rootView.findViewById(R.id.txt_nb_filters_applied);
            filtersButton = (Button) rootView.findViewById(R.id.btn_set_filters);
            filtersButton.setOnClickListener(applyClickListener);
            resultsCountText = (TextView) rootView.findViewById(R.id.txt_nb_results);
            dashText = (TextView) rootView.findViewById(R.id.txt_dash);


            progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar_zone_loading);

            // The filter label reflects the stored filters before the zones finish loading.
            updateFilterCount(getActiveFilters().size());
        }
        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The zones are read again whenever a view is created, since zoneAdapter is replaced
        // whenever rootView is rebuilt.
        loadTask = new ZoneLoadTask();
        loadTask.execute();
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // Paired with the removals in onPause, so the count and filter callbacks touch the views
        // only while the fragment is resumed; events posted while paused are not delivered here.
        zoneAdapter.registerDataSetObserver(adapterObserver);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        zoneAdapter.unregisterDataSetObserver(adapterObserver);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Other view fields keep pointing at the old views until onCreateView inflates again.
        rootView = null;
    }


    /**
     * EventBus finds this method by its onEvent name and parameter type. A null map leaves both
     * the adapter and the label unchanged.
     */
    public void onEvent(FiltersChangedEvent event) {

        if (event.filters != null) {
            applyFilters(event.filters);
        }
    }

    /**
     * Builds the expanded text for one row: description only when non-empty, then region, family
     * and type on separate lines, then contact only when non-empty, each after a bold blue header.
     * The search text is trimmed and split on spaces, so "north coast" highlights both "north" and
     * "coast" in every value.
     */
    private CharSequence buildZoneDetails(ZoneInfo zone) {
        int matchColor = getSherlockActivity().getResources().getColor(R.color.solid_white);
        List<String> searchTerms = Arrays.asList(searchView.getText().toString().trim().split(" "));
        CharSequence text = "";
        if (!TextUtils.isEmpty(zone.getDescription())) {
            SpannableString description = ZoneSearchAdapter.highlightAllMatches(new SpannableString(zone.getDescription()), matchColor, searchTerms);
            text = TextUtils.concat(text, boldHeader(getString(R.string.description)), " ", description, "\n");
        }
        SpannableString region = ZoneSearchAdapter.highlightAllMatches(new SpannableString(zone.getRegion()), matchColor, searchTerms);
        text = TextUtils.concat(text, boldHeader(getString(R.string.region)), " ", region, "\n");
        SpannableString family = ZoneSearchAdapter.highlightAllMatches(new SpannableString(zone.getFamily()), matchColor, searchTerms);
        text = TextUtils.concat(text, boldHeader(getString(R.string.family)), " ", family, "\n");
        SpannableString type = ZoneSearchAdapter.highlightAllMatches(new SpannableString(zone.getType()), matchColor, searchTerms);
        text = TextUtils.concat(text, boldHeader(getString(R.string.type)), " ", type);
        if (!TextUtils.isEmpty(zone.getContact())) {
            SpannableString user_notice = ZoneSearchAdapter.highlightAllMatches(new SpannableString(zone.getContact()), matchColor, searchTerms);
            text = TextUtils.concat(text, "\n", boldHeader(getString(R.string.point_of_contact)), " ", user_notice);
        }
        return text;
    }

    /**
     * Both spans cover the whole header, from 0 to its length.
     */
    private SpannableString boldHeader(String headerText) {
        SpannableString text = new SpannableString(headerText);
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, headerText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.clsa_user_pref_blue)), 0, headerText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return text;
    }




    /**
     * HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the interface fails here at attach time rather than
            // later, when the filters button is pressed.
            listener = (OnZoneSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SetDisplayedZoneFragment.OnUserActionListener");
        }
    }

    /*

        Listeners


     */

    // Search view listener
    private TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The whole current text is used each time, not just the changed range.
            zoneAdapter.getFilter().filter(s);
        }
    };

    // data set change observer - used to update results count text
    private DataSetObserver adapterObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            // The null checks cover changes that arrive before the views exist. The dash separates
            // the two labels, so it is shown only when the filter label is visible too. The
            // visible count picks the plural form and fills it in, so 1 takes the singular form
            // and 5 the plural.
            if ((resultsCountText != null) && (zoneAdapter != null)) {
                resultsCountText.setVisibility(View.VISIBLE);

                if (filtersCountText.getVisibility() == View.VISIBLE) {
                    dashText.setVisibility(View.VISIBLE);
                }

                String resultsCountString = getResources().getQuantityString(R.plurals.numbers_of_results,
                        zoneAdapter.getVisibleCount(), zoneAdapter.getVisibleCount());
                resultsCountText.setText(resultsCountString);
            }
        }

        @Override
        public void onInvalidated() {
            // Only the results label and dash are hidden; the filter label keeps its state.
            if (resultsCountText != null) {
                resultsCountText.setVisibility(View.GONE);
                dashText.setVisibility(View.GONE);
            }
        }

    };

    // Search result list item click action
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> listView, View view, int position, long id) {

            // A row toggles between its reduced and expanded text. The expanded text is built only
            // when opening, from the ZoneInfo in the row's R.id.TAG_ZONE tag; with no tag, a
            // collapsed row stays as it is.
            TextView detailsExpanded = (TextView) view.findViewById(R.id.txt_zone_details_expanded);
            TextView detailsReduced = (TextView)view.findViewById(R.id.txt_zone_details_reduced);
            ImageView expandImage = (ImageView) view.findViewById(R.id.img_expand_details);

            if (detailsReduced.getVisibility() == View.VISIBLE) {
                ZoneInfo selectedZone = (ZoneInfo) view.getTag(R.id.TAG_ZONE);
                if (selectedZone != null) {
                    detailsExpanded.setText(buildZoneDetails(selectedZone));
                    detailsExpanded.setVisibility(View.VISIBLE);
                    detailsReduced.setVisibility(View.GONE);
                    expandImage.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_expand_less_white_24dp, null));
                }
            } else {
                detailsReduced.setVisibility(View.VISIBLE);
                detailsExpanded.setVisibility(View.GONE);
                expandImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_more_white_24dp, null));
            }
        }
    };

    // filter button click listerner
    private View.OnClickListener applyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The keyboard is hidden using the focused view's window token; with nothing focused
            // there is no token, so the step is skipped.
            if (getActivity().getCurrentFocus() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }

            listener.onZoneSelected(zoneAdapter.getAllZones());
        }
    };

    /*

        UI updaters


     */
    private void applyFilters(HashMap<String, String> filters) {

        // Filters that arrive before the adapter exists are dropped, and the label keeps its old
        // count.
        if (zoneAdapter != null) {
            updateFilterCount(filters.size());

            zoneAdapter.applyFilters(filters);
       }
    }

    private void updateFilterCount(int nbFilters) {

        // Zero filters hides the label and the dash. Otherwise the dash appears only if the
        // results label is also visible, matching the observer, so whichever label shows second
        // brings up the dash.
        if (filtersCountText != null) {
            if (nbFilters == 0) {
                filtersCountText.setVisibility(View.GONE);
                dashText.setVisibility(View.GONE);
            } else {
                String filtersCountString = getSherlockActivity().getResources().getQuantityString(R.plurals.numbers_of_filters_applied, nbFilters,
                        nbFilters);
                filtersCountText.setText(filtersCountString);
                filtersCountText.setVisibility(View.VISIBLE);
                if (resultsCountText.getVisibility() == View.VISIBLE) {
                    dashText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The map keys are the same as the preference keys. "0" means no filter for region, family and
     * type, and displayed is kept only when it is 1 or 2. For example, region "3", family "0",
     * type "0" and displayed 2 give two entries, for region and displayed, so the label reads two
     * filters.
     */
    private HashMap<String, String> getActiveFilters() {
        HashMap<String, String> map = new HashMap<String, String>();

        String region = prefs.getString("SHARED_PREF_KEY_FILTER_REGION", "0");
        String family = prefs.getString("SHARED_PREF_KEY_FILTER_FAMILY", "0");
        String type = prefs.getString("SHARED_PREF_KEY_FILTER_TYPE", "0");
        int displayed = prefs.getInt("SHARED_PREF_KEY_FILTER_DISPLAYED", 0);

        if (!region.equals("0")) {
            map.put("SHARED_PREF_KEY_FILTER_REGION", region);
        }
        if (!family.equals("0")) {
            map.put("SHARED_PREF_KEY_FILTER_FAMILY", family);
        }
        if (!type.equals("0")) {
            map.put("SHARED_PREF_KEY_FILTER_TYPE", type);
        }

        switch (displayed) {
            case 1:
                map.put("SHARED_PREF_KEY_FILTER_DISPLAYED","1");
                break;
            case 2:
                map.put("SHARED_PREF_KEY_FILTER_DISPLAYED","2");
                break;
        }

        return map;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cancel(true) may interrupt the background read, and a cancelled AsyncTask calls
        // onCancelled instead of onPostExecute, so onZonesLoaded does not run after this.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    /**
     * An inner class, so it reads the fragment's fields: the database read runs in doInBackground
     * and the result is applied on the main thread in onPostExecute.
     */
    private class ZoneLoadTask extends AsyncTask<Void, Void, List<ZoneInfo>> {

        @Override
        protected List<ZoneInfo> doInBackground(Void... params) {
            return loadZones();
        }

        @Override
        protected void onPostExecute(List<ZoneInfo> zonesList) {
            onZonesLoaded(zonesList);
        }

        protected List<ZoneInfo> loadZones() {
            List<ZoneInfo> zoneList = null;

            zoneList = ZoneDbUtil.getAllZones();

            return  zoneList;
        }

        protected void onZonesLoaded(List<ZoneInfo> zoneList) {

            // The zones are set together with the saved filters, then the search text is applied
            // again, so text typed while loading still narrows the list.
            if (zoneAdapter != null) {
                zoneAdapter.setZones(zoneList, getActiveFilters());
                zoneAdapter.getFilter().filter(searchView.getText());
            }

            // The empty view is attached only after loading, so the "no matches" text is not shown
            // while the spinner is still running.
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);

                TextView emptyText = (TextView) rootView.findViewById(R.id.emptyText);
                emptyText.setText(R.string.search_zone_no_matches);
                emptyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSize_standard));
                resultsList.setEmptyView(rootView.findViewById(R.id.emptyViewRoot));
            }
        }
    }

}
