/*
 * Hosts two weather pages behind an action bar dropdown and reacts to events from a CmClient. The
 * client is created in onCreate with this activity as its CmCallback, bound in onStart and
 * disconnected in onStop. When the client reports ready, ids of pending requests from
 * WeatherDbUtil are sent, followed by a status request. Each later request update is turned into a
 * status number and stored with the weather report, and some failures offer a retry dialog.
 * Received forecasts are stored through WeatherDbUtil, and a saved dropdown position is applied
 * once after recreation.
 */
package com.belvaren.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;

import com.actionbarsherlock.view.MenuItem;
import com.obvavik.utils.Logger;
import com.belvaren.AppConstants;
import com.belvaren.cm.callback.CmCallback;
import com.belvaren.cm.callback.CmClient;
import com.belvaren.cm.command.message.EmailMessage;
import com.belvaren.cm.database.ContentGateway;
import com.belvaren.data.util.SubmissionStore;
import com.belvaren.data.util.WeatherDbUtil;
import com.belvaren.demo.R;
import com.belvaren.ui.fragment.WeatherReportsFragment;
import com.belvaren.ui.fragment.WeatherRequestsFragment;

import java.util.ArrayList;
import java.util.Date;

public class WeatherActivity extends WeatherBaseActivity implements com.actionbarsherlock.app.ActionBar.OnNavigationListener, CmCallback {

    private static final String TAG = WeatherActivity.class.getSimpleName();
    /**
     * Holds the creation bundle until onPostResume has used it; it is null on a fresh start and
     * after that first use.
     */
    private Bundle savedState;
    /**
     * Both page fragments are created once per activity instance and reused on every dropdown
     * switch.
     */
    private WeatherReportsFragment forecastFragment;
    private WeatherRequestsFragment reportFragment;
    private CmClient requestManager;
    private Context context;
    // keys for saved-instance-storage
    private static final String NAVIGATION_STATE_KEY = "selected_navigation_item";
    private static final String COUNTER_PREFS_NAME = AppConstants.COUNTER_PREFS_NAME;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setContentView(R.layout.activity_weather);
        forecastFragment = new WeatherReportsFragment();
        reportFragment = new WeatherRequestsFragment();
        // This activity is passed twice: once as the owning activity and once as the CmCallback
        // that receives the client's events.
        requestManager = new CmClient(this, 4, this);
        // Kept so that onPostResume() can restore the dropdown position once navigation is set up.
        savedState = savedInstanceState;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds only when the client reports no live connection, so a start with a connection
        // already in place leaves it alone.
        if (requestManager != null && !requestManager.isConnectedToService()) {
            requestManager.bindService();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // Mirrors onStart: a live connection is dropped when the activity stops, and an absent one
        // is left alone.
        if (requestManager != null && requestManager.isConnectedToService()) {
            requestManager.disconnect();
        }
        super.onStop();
    }

    public void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setNavigationMode(1);
        // Array order fixes the positions used in onNavigationItemSelected: item 0 shows forecastFragment and
        // item 1 shows reportFragment. Reordering the array swaps the pages.
        SpinnerAdapter mSpinnerAdapter = new ArrayAdapter<String>(this, R.layout.clsa_spinner_item,
                android.R.id.text1, getResources().getStringArray(R.array.array_weather_navList));
        // Passing this activity as the listener sends each dropdown choice to
        // onNavigationItemSelected.
        getSupportActionBar().setListNavigationCallbacks(mSpinnerAdapter, this);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // Applied once: savedState is cleared afterwards, so later resumes of the same instance
        // keep whatever page the user picked.
        if (savedState != null && savedState.containsKey(NAVIGATION_STATE_KEY)) {
            getSupportActionBar().setSelectedNavigationItem(savedState.getInt(NAVIGATION_STATE_KEY));
            savedState = null;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Serialize the current dropdown position.
        outState.putInt(NAVIGATION_STATE_KEY, getSupportActionBar().getSelectedNavigationIndex());
    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        this.getSupportMenuInflater().inflate(R.menu.activity_home, menu);
        // The settings and email refresh items from the shared menu are hidden here; the counter
        // item is shown only while the counter preference is on.
        menu.findItem(R.id.menuItem_home_settings)
                .setVisible(false);
        menu.findItem(R.id.menuItem_refresh_email)
                .setVisible(false);
        menu.findItem(R.id.menu_counter)
                .setVisible(isCounterEnabled());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up returns to the parent activity declared for this one in the manifest.
                NavUtils.navigateUpFromSameTask(this);
                break;
            case R.id.menu_counter:
                Intent counter = new Intent(this, CounterActivity.class);
                startActivity(counter);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Returns true only for positions 0 and 1. For any other position the transaction that was
        // begun is never committed, so the page on screen stays the same.
        boolean handled = false;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

        switch (itemPosition) {
            case 0:
                // replace removes whatever fragment is in the container before adding this one, so
                // only one page shows at a time.
                fragmentTransaction.replace(R.id.root_activity_weather, forecastFragment);
                fragmentTransaction.commit();
                handled = true;
                break;
            case 1:
                fragmentTransaction.replace(R.id.root_activity_weather, reportFragment);
                fragmentTransaction.commit();

                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }

    @Override
    public void onReady() {
        // Runs when the client reports ready. Ids are sent only when at least one pending request
        // exists, so a null or empty list skips that call. The status request is made in every
        // case.
        ArrayList<Long> ids = WeatherDbUtil.getPendingCmRequestIds(this);
        if (ids != null && ids.size() > 0) {
            requestManager.requestEmailIds(ids);
        }
        requestManager.requestCmStatus();
    }

    @Override
    public void onCmDisconnected() {
    }

    @Override
    public void onDeviceConnected(int deviceID, BluetoothDevice device) {
    }

    @Override
    public void onServiceStatus(int barCount, int rssi) {
    }

    @Override
    public void onRepeatedPdrStatus(boolean inService, int registrationState) {
    }

    @Override
    public void onOperatingStatus(int state, int errorCode, BluetoothDevice device) {
    }

    @Override
    public void onRepeatedPdrSetupStatus(IrdSvcReturnCode failureCode) {
    }

    @Override
    public void onLocationReport(boolean sendCompleted, String emailAddress, String connectionInfo, int requestId,
            float temperature,
            Date timeStamp, int status, boolean canceled) {
    }

    @Override
    public void onMessage(int command, String message) {
        // Do nothing for a light weight service
    }

    @Override
    public void onRequestUpdated(final long clientRequestId, final long requestId, int currentState,
            int terminalState, String errorMessage, int errorCode) {
        Logger.debug(TAG, "Status for request: " + requestId
                + " client id: " + clientRequestId + " status: " + currentState);
        // The starting value is kept for every state not matched below. State 1 gives 102. State 4
        // gives 107. State 2 gives 106, unless the error code is 6, 7, 8 or 9 and the message is
        // not the form-size text; then a retry dialog is shown and 101 is kept. For example, state
        // 2 with code 7 and message "timeout" shows the dialog and stores 101, while state 2 with
        // code 3 stores 106.
        int weatherRequestStatus = 101;
        if (currentState == 1) {
            weatherRequestStatus = 102;
        } else if (currentState == 2 && !"Eform size over 2kb".equals(errorMessage)) {
            switch (errorCode) {
                case 6:
                case 8:
                case 7:
                case 9:
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.form_submission_failure_dialog_title);
                    // Not cancelable, so back or an outside touch does not close it; the user has
                    // to pick one of its two buttons.
                    builder.setMessage(errorMessage)
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setNegativeButton(R.string.form_submission_failure_dialog_negative,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                @SuppressWarnings("unused") int id) {
                                            dialog.cancel();
                                        }
                                    })
                            .setPositiveButton(R.string.form_submission_failure_dialog_positive,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                @SuppressWarnings("unused") int id) {
                                            // Retry puts the request back in the queue and resets
                                            // the stored submission result to 0 with no message.
                                            // This runs only when the user taps the button, which
                                            // is after the report below has already been written
                                            // with 101.
                                            ContentGateway.requeueRequest(getApplicationContext(), requestId);
                                            SubmissionStore.updateSubmissionResult(WeatherActivity.this,
                                                    clientRequestId, requestId, 0, null);
                                            dialog.dismiss();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    // Any exception from show is swallowed, so the status write at the end of the
                    // method still happens.
                    try {
                        alert.show();
                    } catch (Exception e) {
                        // Do Nothing
                    }
                    weatherRequestStatus = 101;
                    break;
                default:
                    weatherRequestStatus = 106;
                    break;
            }
        } else if (currentState == 2) {
            weatherRequestStatus = 106;
        } else if (currentState == 4) {
            weatherRequestStatus = 107;
        }

        // Every update ends here, including those that showed the retry dialog.
        WeatherDbUtil.updateWeatherReport(this, clientRequestId, requestId, weatherRequestStatus, null);
    }

    private boolean isCounterEnabled() {
        boolean enabled = false;
        SharedPreferences userSettings = getSharedPreferences(COUNTER_PREFS_NAME, 0);
        try {
            // A value stored under this key with another type makes getBoolean throw
            // ClassCastException. That case is logged and the counter is treated as off, the same
            // as when the key is absent.
            enabled = userSettings.getBoolean("settings_counter_user_preference", false);
        } catch (ClassCastException e) {
            Logger.errorWithStackTrace(TAG, "Counter Preference is not a boolean", e);
        }
        return enabled;
    }

    @Override
    public void onUpdateFileReceived(String message) {
        // Do nothing for light weight scenario
    }

    @Override
    public void onMarlinWeatherReceived(int errorCode) {
        // Do nothing for light weight scenario
    }

    @Override
    public void onTransferActivity(int status) {
        // Do nothing for light weight scenario
    }

    @Override
    public void onWeatherForecastReceived(long requestId, String filePath) {
        WeatherDbUtil.storeForecast(getApplicationContext(), requestId, filePath);
        Logger.debug(TAG, "Added forecast for client request: " + requestId);
    }

    @Override
    public void onResponse(EmailMessage response) {

    }

    @Override
    public void onMailboxCheckStatus(IrdSvcReturnCode errorCode) {

    }
}
