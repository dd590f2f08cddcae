package com.belvaren.map.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belvaren.AppConstants;
import com.belvaren.demo.R;
import com.belvaren.map.activities.SetDisplayedZoneActivity;
import com.belvaren.ui.WeatherBaseActivity;
import com.belvaren.ui.fragment.DisclaimerDialog;
import com.belvaren.util.DeviceInfoUtil;

/**
 * Settings screen for the map. Clicks on the disclaimer and displayed-zone entries are handled
 * here, and list choices are copied as an int into the "shared_preferences" file.
 */
public class MapSettingsFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private final static String TAG = MapSettingsFragment.class.getSimpleName();

    private static final int REQUEST_CODE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.map_settings_prefs);

        // retrieving and populating location user pref set values is a specific case
        ListPreference locationPreference = (ListPreference) findPreference("settings_location_user_preference");
        // The stored value is a 1-based position in the preference's entries. The default 2
        // selects the second entry.
        int locationPrefValue = getActivity().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS)
                .getInt("settings_location_user_preference",
                        2);
        // The stored value is converted to a 0-based index, so a stored 3 shows entries[2]. The
        // stored value must stay between 1 and the entry count.
        locationPreference.setSummary(locationPreference.getEntries()[locationPrefValue - 1]);

        Preference disclaimerPref = findPreference("clsa_disclaimer");
        disclaimerPref.setOnPreferenceClickListener(this);
        Preference setDisplayedZonesPref = findPreference("settings_set_displayed_zone");
        setDisplayedZonesPref.setOnPreferenceClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v != null) {
            ListView lv = (ListView) v.findViewById(android.R.id.list);
            // Removes the list's default padding so the rows reach the edges.
            lv.setPadding(0, 0, 0, 0);
        }
        return v;
    }

    @Override
    public void onResume() {
        // The listener is registered in onResume and removed in onPause, so changes are only
        // handled while the screen is in the foreground.
        super.onResume();
        // Set up a listener whenever a key changes
        registerPrefListener(getActivity(), this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unset the listener whenever a key changes
        unregisterPrefListener(getActivity(), this);
    }

    /**
     * Implementation of the OnSharedPreferenceChangeListener callback
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // returns the preference with this key
        Preference pref = findPreference(key);

        // Specific preference for ListPreference (This is not a prefset or a map as a lot more options
        // available under this category.
        if (pref instanceof ListPreference) {
            // Every ListPreference on this screen reaches this branch, and its value is written
            // under the location key.
            ListPreference listPref = (ListPreference) pref;

            // Sets the summary to be the user-described value
            pref.setSummary(listPref.getEntry());

            saveLocationPreference(listPref.getValue());
        }
    }

    /**
     * Convenience method for setting a {@link SharedPreferences.OnSharedPreferenceChangeListener}
     *
     * @param context  of the {@link android.app.Activity}
     * @param listener which will listen for preference changes
     */
    private void registerPrefListener(Context context,
                                      SharedPreferences.OnSharedPreferenceChangeListener listener) {

        PreferenceManager.getDefaultSharedPreferences(context)
                .registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Convenience method for unsetting a {@link SharedPreferences.OnSharedPreferenceChangeListener}
     *
     * @param context  of the {@link android.app.Activity}
     * @param listener to be unset
     */
    private void unregisterPrefListener(Context context,
                                        SharedPreferences.OnSharedPreferenceChangeListener listener) {

        PreferenceManager.getDefaultSharedPreferences(context)
                .unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean clickHandled = false;

        if (preference.getKey().equals("settings_set_displayed_zone")) {
            startActivity(new Intent(getActivity(), com.belvaren.map.activities.SetDisplayedZoneActivity.class));
            clickHandled = true;
        } else if (preference.getKey().equals("clsa_disclaimer")) {
            DisclaimerDialog dlg = DisclaimerDialog.newInstance();
           // The host activity must be a WeatherBaseActivity, or this cast throws.
           DeviceInfoUtil.replaceFragment(((WeatherBaseActivity) getActivity()).getSupportFragmentManager(), dlg, "mapping_settings_disclaimer_dialog");
            clickHandled = true;
        }

        // Returning false for other keys leaves their default click handling in place.
        return clickHandled;
    }

    private void saveLocationPreference(String locationPrefValue)
    {
        if(getActivity() != null) {
            SharedPreferences prefs = getActivity().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
            SharedPreferences.Editor editor = prefs.edit();
            // A value that doesn't parse as an int is dropped, and the previously stored int is
            // kept.
            try {
                editor.putInt("settings_location_user_preference", Integer.valueOf(locationPrefValue));
                editor.apply();
            } catch (NumberFormatException e) {
            }
        }
    }

}
