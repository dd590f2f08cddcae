/*
 * Shows a single-choice list of beacon types and stores the chosen entry's text in shared
 * preferences when the dialog is dismissed. The first checked row comes from the stored
 * preference, parsed through Constellation, or from the saved instance state after recreation.
 * Each tap only updates selectedIndex, and onDismiss performs the write. The fragment is retained
 * across configuration changes, and onDestroyView stops the teardown of a retained view from
 * running that write early.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.belvaren.AppConstants;
import com.belvaren.demo.R;

import fr.mellaren.thorium.protocol.Constellation;

public class BeaconTypeDialogFragment extends android.support.v4.app.DialogFragment implements DialogInterface.OnClickListener {
    
    private static final String TAG = BeaconTypeDialogFragment.class.getSimpleName();
    private static final String CHECKED_ITEM_KEY = "CHECKED_ITEM_INDEX";
    
    /**
     * Assigned in onCreateDialog on both paths, directly or through loadSavedBeaconIndex, because
     * onDismiss writes through it.
     */
    private SharedPreferences preferences;
    /**
     * Row position in the beacon list: changed by taps, kept in the saved state, and read by
     * onDismiss to pick the text to store.
     */
    private int selectedIndex;
    
    public BeaconTypeDialogFragment() {
        
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "OnCreate");
        // Keeps selectedIndex and preferences on the same instance across rotation; onDestroyView
        // depends on this flag.
        setRetainInstance(true);
    }
    
    @Override @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        if (savedInstanceState != null) {
            // Restores the row that was tapped but not yet stored, so a recreated dialog shows the
            // same choice.
            selectedIndex = savedInstanceState.getInt(CHECKED_ITEM_KEY);
            preferences = getActivity().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
        } else {
            // The list position is the stored constellation's code minus one, so a code of 1
            // checks the first row.
            selectedIndex = loadSavedBeaconIndex() - 1;
        }
        
        Log.d(TAG, "OnCreateDialog " + selectedIndex);
        Dialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.admin_beacon_type)
                               .setIcon(R.drawable.icn_settings_beacon)
                               .setSingleChoiceItems(R.array.entries_beacon_prefs, selectedIndex, this)
                               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                       BeaconTypeDialogFragment.this.dismiss();
                                   }
                               })
                               .create();
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CHECKED_ITEM_KEY, selectedIndex);
    }

    // ******************************************************************************************************************
    // Methods
    // ******************************************************************************************************************

    private int loadSavedBeaconIndex() {
        preferences = getActivity().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
        Constellation constellation = Constellation.fromName(preferences
                .getString("settings_beacon_type_user_preference", "LEO"));
        int index = constellation.getCode();
        return index;
    }
    
    // ******************************************************************************************************************
    // Listeners
    // ******************************************************************************************************************
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the tapped row's position; nothing is persisted until the dialog is dismissed.
        selectedIndex = which;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ListView listView = ((AlertDialog) dialog).getListView();
        if (listView != null) {
            ListAdapter adapter = listView.getAdapter();
            // Stores the entry's text rather than its index, so loadSavedBeaconIndex has to be
            // able to parse it back with Constellation.fromName.
            String beaconName = adapter.getItem(selectedIndex).toString();
            Log.d(TAG, "Beacon: " + beaconName);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("settings_beacon_type_user_preference", beaconName);
            // commit writes synchronously and reports success. The confirmation toast appears only
            // on success and only while the fragment is still attached.
            boolean commit = editor.commit();
            if (commit && getActivity() != null) {
                Toast.makeText(getActivity(), R.string.beacon_preference, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (getActivity() != null) {
                // No list view means there is no row to read, so nothing is stored and an error
                // toast is shown instead.
                Toast.makeText(getActivity(), R.string.error_occured, Toast.LENGTH_LONG).show();
            }
        }
        // Called after the write so the framework's own dismissal handling runs last.
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // A retained dialog is dismissed when its view is torn down, for example on rotation.
            // Clearing the dismiss message keeps that dismissal from reaching onDismiss and
            // storing the choice in the middle of a configuration change.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
