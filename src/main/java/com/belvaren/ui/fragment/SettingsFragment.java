/*
 * Shows the settings list and turns a tapped row into the matching screen, system settings page or
 * password dialog. onCreateView picks the list's string array by device type, attaches a
 * SettingsListAdapter and registers this fragment as click listener; onItemClick then matches the
 * tapped row's text against string resources. Kiosk mode changes only through onAuthenticated3,
 * which flips the stored state and is reached either from the admin password dialog shown by
 * showKioskDialog or directly on a demo build. onResume redraws the rows so they reflect changes
 * made while the fragment was hidden.
 */
package com.belvaren.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belvaren.AppConstants;
import com.belvaren.demo.R;
import com.belvaren.ui.AboutActivity;
import com.belvaren.ui.AdminConsoleActivity;
import com.belvaren.ui.CommunicationSettingsActivity;
import com.belvaren.ui.EmailComposeActivity;
import com.belvaren.ui.UpdateUserDetailsActivity;
import com.belvaren.ui.UserPreferencesActivity;
import com.belvaren.ui.WhiteListActivity;
import com.belvaren.ui.adapter.AdminSettingsAdapter;
import com.belvaren.ui.adapter.SettingsListAdapter;
import com.belvaren.util.DeviceInfoUtil;
import com.belvaren.util.KioskUtils;
import com.belvaren.util.SampleData;

import org.jraf.android.backport.switchwidget.Switch;

/**
 * Settings menu fragment.
 */
public class SettingsFragment extends SherlockFragment implements AdapterView.OnItemClickListener,
        AdminSettingsAdapter.AdminSettingsListener, AdminConsoleAuthDialog.AuthenticatedListener
{

    /**
     * Fragment manager tags for the password dialogs shown before the admin console and whitelist
     * screens.
     */
    private static final String ADMIN_AUTH_TAG = "ADMINCONSOLE_AUTHENTICATION_DIALOG_TAG";

    private static final String WHITELIST_AUTH_TAG = "WHITELIST_AUTHENTICATION_DIALOG_TAG";

    /**
     * Set in onCreateView, which runs before onResume uses it to redraw the rows.
     */
    private ListView settingsList;

    @SuppressWarnings("unused")
    private static final String TAG = SettingsFragment.class.getSimpleName();

    private SettingsListAdapter adapter;
    
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = getSherlockActivity();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = layoutInflater.inflate(R.layout.fragment_settings, null);

        settingsList = (ListView) view.findViewById(R.id.listview_settings_settingsList);

        // TODO refactor into class?
        String[] items = null;
        // Device type decides which set of row labels is shown; since onItemClick matches rows by
        // these labels, an action whose label is missing from the array cannot be reached.
        if (DeviceInfoUtil.isIxDevice())
        {
            items = getResources().getStringArray(R.array.array_settings_settingslist_thoriumx);
        }
        else
        {
            items = getResources().getStringArray(R.array.array_settings_settingslist_thorium_mpro);
        }
        
        SettingsListAdapter listAdapter;
    	if ("thorium".equals("marlin"))
    	{
    		listAdapter = new SettingsListAdapter(getSherlockActivity(),
                    R.layout.item_list_settings, items, this);
    	}
    	else 
    	{
    		listAdapter = new SettingsListAdapter(getSherlockActivity(),
                    R.layout.item_list_settings, items);
    	}

        settingsList.setAdapter(listAdapter);
        settingsList.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parentView, View listItem, int position, long id)
    {
        // Rows are identified by their displayed text, not by position, so the two arrays may
        // order rows differently; a row without this text view, or whose text matches none of the
        // strings below, does nothing.
        TextView itemText = (TextView) listItem.findViewById(R.id.txt_item_list_settings_item);

        if (itemText != null)
        {
            // Kinda fragile, but it'll work for now
            String text = itemText.getText().toString();
            if (text.equals(getString(R.string.admin_kiosk_mode)))
            {
                showKioskDialog();
            }
            else if (text.equals(getString(R.string.settings_communication)))
            {
                startActivity(new Intent(getActivity(), CommunicationSettingsActivity.class));
            }
            else if (text.equals(getString(R.string.settings_admin)))
            {
                // Development builds, flagged by the isDevelopment resource, open the admin
                // console without asking for the password.
                if (getSherlockActivity().getResources().getBoolean(R.bool.isDevelopment))
                {
                    // If it's a development build, don't bother with the password
                    startActivity(new Intent(getActivity(), AdminConsoleActivity.class));
                }
                else
                {
                    AdminConsoleAuthenticationFragment
                            .newInstance()
                            .show(getSherlockActivity().getSupportFragmentManager(), ADMIN_AUTH_TAG);
                }
            }
            else if (text.equals(getString(R.string.settings_profile)))
            {
               
            
                startActivity(new Intent(getActivity(), UpdateUserDetailsActivity.class));
            }
            else if (text.equals(getString(R.string.settings_user_preferences)))
            {
                startActivity(new Intent(getActivity(), UserPreferencesActivity.class));
            }
            else if (text.equals(getString(R.string.settings_bluetooth)))
            {
                if (getActivity() != null)
                {
                    // The whitelist is enabled before the system Bluetooth settings open; they are
                    // started for a result with request code 1 on the activity, so the activity's
                    // onActivityResult receives it, not this fragment's.
                    KioskUtils.enableWhiteList(getActivity());
                    Intent i = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                    getActivity().startActivityForResult(i, 1);
                }
            }
            else if (text.equals(getString(R.string.title_activity_whitelist)))
            {
                if (getSherlockActivity().getResources().getBoolean(R.bool.isDevelopment))
                {
                    startActivity(new Intent(getSherlockActivity(), WhiteListActivity.class));
                }
                else
                {
                    EditWhitelistAuthenticationDialogFragment
                            .newInstance()
                            .show(getSherlockActivity().getSupportFragmentManager(), WHITELIST_AUTH_TAG);
                }
            }
            else if (text.equals(getString(R.string.settings_support)))
            {
                // The customer support compose screen is opened with an action string and no data
                // URI.
                startActivity(new Intent("INTENT_ACTION_EMAIL_COMPOSE_CUSTOMER_SUPPORT", null, getActivity(),
                        EmailComposeActivity.class));
            }
            else if (text.equals(getString(R.string.settings_about)))
            {
                startActivity(new Intent(getActivity(), AboutActivity.class));
            }
        }
    }

    @Override
    public void onResume()
    {
        // Forces each visible row to be rebuilt, so rows show state changed on other screens.
        settingsList.invalidateViews();
        super.onResume();
    }

    /**
     * Called by the adapter when the kiosk switch changes; outside demo builds the change waits
     * for the admin password, while on demo builds it is applied at once.
     */
    @Override
    public void onKioskModeToggled(boolean enable)
    {
        // Show the admin password dialog
        if (!SampleData.isDemoBuild())
        {
            showKioskDialog();
        }
        else
        {
            onAuthenticated3();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAuthenticated3()
    {
        // Toggles rather than sets, so each call inverts the current kiosk state and two
        // successful calls leave it unchanged.
        KioskUtils.setKioskMode(context, !KioskUtils.isKioskModeEnabled(context));
        
        
    }

    /**
     * Displays a dialog that requests the admin to enter the admin password.
     */
    private void showKioskDialog()
    {
        // Any earlier dialog under the same tag is removed in this transaction, so repeated taps
        // leave one dialog; addToBackStack lets Back dismiss it.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("kioskDialog");

        if (prev != null)
        {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // The dialog receives the stored txt_gpsDate preference, or an empty string when that key
        // is absent, along with its title; show then commits the transaction.
        DialogFragment newFragment = AdminConsoleAuthDialog.newInstance(
                context.getSharedPreferences(
                        "shared_preferences",
                        AppConstants.SDK_FLAGS).getString(
                        "txt_gpsDate", ""),
                getString(R.string.title_dialog_adminConsoleAuthentication));
        newFragment.show(ft, "kioskDialog");
    }

    /**
     * The logging switch has no effect in this fragment.
     */
    @Override
    public void onThoriumLoggingToggled(Switch loggingSwitch, boolean isChecked)
    {

    }
}
