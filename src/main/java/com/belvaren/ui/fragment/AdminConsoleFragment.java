/*
 * Runs an administrator console screen: an expandable list of settings whose child taps are
 * dispatched by each row's view tag to admin activities, system settings screens, confirmation
 * dialogs or background tasks. A CmClient bound in onCreateView and released in onDestroy is
 * shared by the stop-beacon dialog, the submission-deletion task and the communication-logging
 * task, and each reads the field when it uses it. Kiosk mode is switched on directly but switched
 * off only after an authentication dialog, except in demo builds, where it is switched off at
 * once. The class also listens for request updates and offers to requeue failed form submissions.
 * A static method exports the app's databases and preferences to a timestamped metadata folder.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;

import com.obvavik.utils.Logger;
import com.obvavik.utils.NetworkUtils;
import com.belvaren.AppConstants;
import com.belvaren.cm.callback.CmCallback;
import com.belvaren.cm.callback.CmClient;
import com.belvaren.cm.command.message.EmailMessage;
import com.belvaren.cm.database.ContentGateway;
import com.belvaren.data.util.SubmissionStore;
import com.belvaren.demo.R;
import com.belvaren.kiosk.DeviceOwnerUtil;
import com.belvaren.mm.MMCallback;
import com.belvaren.task.CacheCleaner;
import com.belvaren.task.VersionChecker;
import com.belvaren.ui.AdminErrorLogActivity;
import com.belvaren.ui.AdminGenerateDatabaseReportActivity;
import com.belvaren.ui.AdminRunDiagnosticsActivity;
import com.belvaren.ui.AdminShowFileActivity;
import com.belvaren.ui.AdminUploadCrashReportsActivity;
import com.belvaren.ui.AdminUploadDatabasesActivity;
import com.belvaren.ui.AdminUploadFileActivity;
import com.belvaren.ui.ThoriumLogActivity;
import com.belvaren.ui.TimingsActivity;
import com.belvaren.ui.adapter.AdminSettingsAdapter;
import com.belvaren.util.DeviceInfoUtil;
import com.belvaren.util.KioskUtils;
import com.belvaren.util.SampleData;

import fr.mellaren.thorium.protocol.Constellation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.jraf.android.backport.switchwidget.Switch;
import org.raltalor.collect.android.Collect;

/**
 * The fragment is the listener for its own confirmation dialog, for list child clicks, for the
 * adapter's switch callbacks and for the authentication dialog, so most events arrive through the
 * overrides below rather than through anonymous listeners.
 */
public class AdminConsoleFragment extends com.actionbarsherlock.app.SherlockFragment implements DialogInterface.OnClickListener,
        ExpandableListView.OnChildClickListener, CmCallback, MMCallback,
        AdminSettingsAdapter.AdminSettingsListener, AdminConsoleAuthDialog.AuthenticatedListener {

    private static final String LOG_TAG = AdminConsoleFragment.class.getSimpleName();

    /**
     * Hosting activity captured in onCreate and used for toasts, resources and preferences,
     * including from the background tasks; unlike getActivity(), it keeps its value after the
     * fragment detaches.
     */
    private Context context;

    /**
     * Built once in onCreate and shown again each time the clear-submissions item is tapped; its
     * button presses reach onClick below, which starts the deletion task.
     */
    private ConfirmDialogFragment confirmDialog;

    /**
     * Kept so the kiosk item can refresh the list after kiosk mode has been switched on.
     */
    private AdminSettingsAdapter adminAdapter;

    private View rootView;

    /**
     * Package-private and read directly by the inner tasks and the dialog listeners; it is null
     * before onCreateView and after onDestroy.
     */
    CmClient client;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getSherlockActivity();
        confirmDialog = new ConfirmDialogFragment(getString(R.string.dialog_deleteAllSubmittedForms_confirm), getString(R.string.delete), this, getString(R.string.weather_strategy_dialog_title), android.R.drawable.ic_dialog_alert);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout parameters of the root element in the XML are
        // not taken from any container.
        rootView = inflater.inflate(R.layout.fragment_adminconsole, null);
        // The client is bound when the view is created and released in onDestroy. After that it is null,
        // so later tasks must check for null before using it.
        this.client = new CmClient(getSherlockActivity(), 8, this);
        client.bindService();
        ExpandableListView expListView = (ExpandableListView) rootView.findViewById(R.id.expandableListView);
        // This fragment is passed as the adapter's listener, so switch changes in the list come
        // back through the listener overrides in this class.
        adminAdapter = new AdminSettingsAdapter(context, this);
        expListView.setAdapter(adminAdapter);
        expListView.setOnChildClickListener(this);
        expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Only the checklist category is intercepted: tapping it replaces this screen with
                // the checklist fragment and returns true, so the group does not expand; any other
                // group returns false and expands or collapses as usual.
                boolean handled = false;
                if (((TextView)v.findViewById(R.id.txt_item_expList_parent_adminConsole_categoryName)).getText().equals(getString(R.string.admin_category_checklist))) {
                    DeviceInfoUtil.replaceFragment(getFragmentManager(), new AdminChecklistFragment(), getString(R.string.admin_category_checklist));
                    handled = true;
                }
                return handled;
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        // The null check keeps this from failing when onCreateView never ran and no client was
        // bound.
        if (client != null) {
            client.disconnect();
            client = null;
        }
        super.onDestroy();
    }

    /**
     * Copies every regular file from the app's private databases directory into a new timestamped
     * folder under Collect.METADATA_PATH, then writes all entries of the shared_preferences file
     * beside them as externalPreferences.xml, and returns that folder's path. A failure on a
     * single file is printed and skipped, so a returned path does not mean every copy succeeded.
     * For package com.belvaren.demo the folder is METADATA_PATH/com.belvaren.demo followed by the
     * _yyyyMMdd-HHmmss suffix.
     */
    public static String exportDatabasesAndPreferences(Context context) {
        String time = "";
        String packageName = context.getPackageName();
        File sd = Environment.getDataDirectory();
        // Built from the data directory plus /data/<package>/databases, the default place Android
        // keeps an app's named databases.
        final String SRC_DIR_PATH = sd + "/data" + File.separator + packageName + File.separator + "databases";

        Calendar cal = Calendar.getInstance();
        // The underscore is literal, so the folder name reads package_yyyyMMdd-HHmmss;
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale.
        String timeFormat = "_yyyyMMdd-HHmmss";
        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, Locale.ENGLISH);

        Logger.info(LOG_TAG, "Copying Databases from " + packageName + " to SD card");

        File destDir = new File(Collect.METADATA_PATH + File.separator + packageName + sdf.format(cal.getTime()));

        if (!destDir.exists())
            destDir.mkdirs();

        // The returned path is formatted again from the same Calendar instant, so it names the
        // same folder that was created above.
        time = Collect.METADATA_PATH + File.separator + packageName + sdf.format(cal.getTime());

        File dir = new File(SRC_DIR_PATH);
        File[] files = dir.listFiles();
        if (files != null) {
            // Subdirectories are skipped; only files directly inside databases are copied.
            for (File src : files) {
                if (src.isFile()) {
                    Logger.debug(LOG_TAG, "Copying " + src.getName());
                    File srcFile = new File(SRC_DIR_PATH, src.getName());
                    // Every copy gets .db appended, even when the name already ends in it:
                    // forms.db is written as forms.db.db and forms.db-journal as
                    // forms.db-journal.db.
                    File destFile = new File(destDir, src.getName() + ".db");

                    FileChannel srcChannel = null;
                    FileChannel dstChannel = null;
                    try {
                        srcChannel = new FileInputStream(srcFile).getChannel();
                        dstChannel = new FileOutputStream(destFile).getChannel();
                        // transferFrom copies up to size bytes into the fresh output file starting
                        // at position 0; the size is read once, so bytes written to the database
                        // after this point are not included.
                        dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
                        srcChannel.close();
                        dstChannel.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Runs whether or not the copy failed; closing a channel that was already
                        // closed above has no effect, and a null channel from a failed open is
                        // ignored.
                        closeChannel(srcChannel);
                        closeChannel(dstChannel);
                    }
                }
            }

            // Shown whenever the databases directory could be listed, even if it held no files or
            // some copies failed.
            Toast.makeText(context, "Database export successful! See odk/metadata folder", Toast.LENGTH_LONG).show();

        }

        // Saving the shared preferences.

        SharedPreferences sP = context.getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
        // getAll returns every key with its stored type; toString below flattens booleans, numbers
        // and string sets to text, so the XML keeps the values but not their types.
        Map<String, ?> prefsMap = sP.getAll();
        Properties properties = new Properties();
        for(Map.Entry<String, ?> entry : prefsMap.entrySet()) {
            String key = entry.getKey();
            String val = entry.getValue().toString();
            if (key != null && val != null) {
                properties.setProperty(key, val);
            }
        }
        FileOutputStream xmlOutputStream = null;
        try {
            // Written into the same timestamped folder, even when the databases directory could
            // not be listed.
            File propertyFile = new File(destDir, "externalPreferences.xml");
            xmlOutputStream = new FileOutputStream(propertyFile);
            // storeToXML writes UTF-8 XML with the given comment line; a failure here is printed
            // and the folder path is still returned.
            properties.storeToXML(xmlOutputStream, "External Preferences");
            xmlOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (xmlOutputStream != null) {
                try {
                    xmlOutputStream.flush();
                    xmlOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return time;
    }

    /**
     * Helper for the finally block of the copy loop: it tolerates null and swallows close errors,
     * so a failure on one channel does not stop the other from being closed.
     */
    private static void closeChannel(FileChannel channel) {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1222 is recognised, and that result is only logged; resultCode and
        // data are ignored.
        switch(requestCode) {
            case 1222:
                Log.d(LOG_TAG,"Email Sent");
                break;
        }
    }

    /**
     * Shows a confirmation dialog for stopping the beacon, but only while the client exists and
     * reports a service connection; otherwise it toasts that the device is not connected.
     */
    private void showStopBeaconDialog() {
        if(this.client != null && this.client.isConnectedToService()) {
            //Setting up dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
            Constellation type = Constellation.fromName(getActivity().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS).getString(
                    "settings_beacon_type_user_preference", "LEO")); //Default to leo if not selected
            final EditText securityCode = new EditText(getSherlockActivity());
            // Every type except TRITON gets a labelled security code field; for TRITON the
            // EditText is created but never added to the dialog, so OK sends whatever text that
            // unattached field holds, which the user cannot edit.
            if (type != Constellation.TRITON) {
                LinearLayout linearLayout = new LinearLayout(getSherlockActivity());
                LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setLayoutParams(linearLayoutParams);
                linearLayout.setGravity(Gravity.CLIP_VERTICAL);
                linearLayout.setPadding(2, 2, 2, 2);

                TextView tv = new TextView(getSherlockActivity());
                tv.setText("Security Code");
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.bottomMargin = 5;
                linearLayout.addView(tv, layoutParams);

                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                linearLayout.addView(securityCode, layoutParams);
                builder.setView(linearLayout);
            }
            builder.setTitle("Stop Beacon");
            builder.setMessage("Are you sure you want to stop the beacon?")
                    .setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel(); //Close dialog
                        }
                    }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The request goes through the client field as it is at tap time, not through
                    // the value that was checked when the dialog was built.
                    client.requestSecurityStop(securityCode.getText().toString());
                }
            });
            AlertDialog dialog = builder.create();
            // A failure to show the dialog is only logged.
            try {
                dialog.show();
            } catch (Exception e) {
                Log.d(LOG_TAG, "Dialog Exception " + e);
            }
        } else {
            Log.d(LOG_TAG, "Client null");
            Toast.makeText(context, "You are not connected", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The callbacks from here down to onServiceStatus are empty: this screen takes no action on
     * messages, transfers, disconnection, weather, device or service status, and the stubs only
     * satisfy the callback interfaces.
     */
    @Override
    public void onMessage(int code, String message) {
    }

    @Override
    public void onTransferActivity(int status) {
    }

    @Override
    public void onCmDisconnected() {
    }

    @Override
    public void onMarlinWeatherReceived(int errorCode) {
    }

    @Override
    public void onUpdateFileReceived(String errorMessage) {
    }

    @Override
    public void onMailboxCheckStatus(IrdSvcReturnCode returnCode) {
    }

    @Override
    public void onRepeatedPdrSetupStatus(IrdSvcReturnCode returnCode) {
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onOperatingStatus(int type, int state, BluetoothDevice device) {
    }

    @Override
    public void onDeviceConnected(int state, BluetoothDevice device) {
    }

    @Override
    public void onWeatherForecastReceived(long fileId, String fileName) {
    }

    @Override
    public void onResult(int code, String key, String value) {
    }

    @Override
    public void onServiceStatus(int signal, int quality) {
    }

    /**
     * Reacts only to updates with cmType 2. For result code 6 the failure dialog appears unless
     * the message is exactly "Eform size over 2kb"; for codes 7, 8 and 9 it always appears; any
     * other code is ignored. For example, cmType 2 with resultCode 8 and message "timeout" shows a
     * dialog with the submission-failure title and the text "timeout".
     */
    @Override
    public void onRequestUpdated(final long submissionId, final long requestId, int cmType, int status, String resultMessage, int resultCode) {
        //Show dialog in case of failures
        if(cmType == 2) {
            boolean showDialog = false;

            switch (resultCode) {
                case 6:
                    showDialog = !"Eform size over 2kb".equals(resultMessage);
                    break;
                case 7:
                case 8:
                case 9:
                    showDialog = true;
                    break;
            }

            // The dialog needs an attached activity; when the fragment is detached, the update is
            // dropped without any notice.
            if (getActivity() != null && showDialog) {
                //Setting up dialog
                String message = resultMessage;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.form_submission_failure_dialog_title);
                builder.setMessage(message)
                            .setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
                            .setNegativeButton(R.string.form_submission_failure_dialog_negative, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel(); //Close dialog
                                }
                            }).setPositiveButton(R.string.form_submission_failure_dialog_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The retry puts the request back in the queue by its id, then resets the
                        // submission's stored result for that request to code 0 with no message.
                        ContentGateway.requeueRequest(getActivity().getApplicationContext(), requestId);
                        SubmissionStore.updateSubmissionResult(getActivity(), submissionId, requestId, 0, null);
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                // Any exception from show() is swallowed without logging.
                try {
                    dialog.show();
                } catch (Exception ex) {

                }
            }


        }
    }

    @Override
    public void onLocationReport(boolean success, String title, String text, int code, float value, Date date, int type, boolean flag) {
    }

    /**
     * Receives button presses from the confirmDialog built in onCreate; only the positive button
     * acts, starting DeleteFormsTask2 off the UI thread.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch(which) {
            case DialogInterface.BUTTON_POSITIVE:
                new DeleteFormsTask2().execute();
                break;
        }
    }

    /**
     * Enabling is immediate: the app is made the default home and default settings handler before
     * kiosk mode is set. Disabling needs authentication through showKioskAuthDialog, except in
     * demo builds, where onAuthenticated3 runs at once.
     */
    @Override
    public void onKioskModeToggled(boolean toBeEnabled) {
        boolean currentKioskModeStatus = toBeEnabled;
        if (!currentKioskModeStatus) {
            if (!SampleData.isDemoBuild()) {
                showKioskAuthDialog();
            } else {
                onAuthenticated3();
            }
        } else {
            DeviceOwnerUtil.setDefaultHome(context);
            DeviceOwnerUtil.setDefaultSettings(context);
            KioskUtils.setKioskMode(context, true);
        }
    }

    @Override
    public void onThoriumLoggingToggled(Switch toggleView, boolean toBeEnabled) {
        new ThoriumLogToggleTask(toggleView).execute(toBeEnabled);
    }

    /**
     * Flips the current kiosk state rather than setting a fixed value; on the disabling path kiosk
     * mode is on, so the flip turns it off.
     */
    @Override
    public void onAuthenticated3() {
        boolean currentKioskModeStatus = KioskUtils.isKioskModeEnabled(context);
        KioskUtils.setKioskMode(context, !currentKioskModeStatus);
    }

    private void showKioskAuthDialog() {
        // Any dialog already registered under kioskDialog is removed in the same transaction, so
        // repeated taps leave only one, and adding the transaction to the back stack lets Back
        // undo it.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        String tag = "kioskDialog";
        Fragment prev = getFragmentManager().findFragmentByTag(tag);
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);

        // The dialog is given the last GPS date string stored in preferences, together with its
        // title.
        AdminConsoleAuthDialog dialogFragment = AdminConsoleAuthDialog.newInstance(getGpsDate(), getString(R.string.title_dialog_adminConsoleAuthentication));
        dialogFragment.show(transaction, tag);
    }

    /**
     * Returns the txt_gpsDate preference, or an empty string when it is unset or the fragment is
     * detached.
     */
    private String getGpsDate() {
        if (getActivity() != null) {
            SharedPreferences prefs = getActivity().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
            return prefs.getString("txt_gpsDate", "");
        }
        return "";
    }

    /**
     * Dispatches on the tapped row's tag by comparing its string form with admin string resources
     * in order, and the first match wins. It returns true for every child, matched or not, so the
     * list never applies its own child handling.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                int childPosition, long id) {
        boolean handled = true;

        String tag = v.getTag().toString();
        if (tag.equals(context.getResources().getString(R.string.admin_timings))) {
            Intent intent = new Intent(context, TimingsActivity.class);
            startActivity(intent);
        }

        else if (tag.equals(context.getResources().getString(R.string.admin_stop_beacon))) {
            showStopBeaconDialog();
        } else if (tag.equals(context.getResources().getString(R.string.admin_tcpip))) {
            Intent intent = new Intent(context, AdminShowFileActivity.class);
            // The file viewer receives a full path under Collect.FORMS_PATH and an upper-cased
            // title, here TCPIPCONFIG.
            intent.putExtra("FILENAME", Collect.FORMS_PATH + File.separator + "tcpipconfig.properties");
            intent.putExtra("TITLE", "tcpipconfig".toUpperCase());
            startActivity(intent);
        } else if (tag.equals(context.getResources().getString(R.string.admin_formsconfig))) {
            Intent intent = new Intent(context, AdminShowFileActivity.class);
            intent.putExtra("FILENAME", Collect.FORMS_PATH + File.separator + "formconfig.properties");
            intent.putExtra("TITLE", "formconfig".toUpperCase());
            startActivity(intent);
        } else if (tag.equals(context.getResources().getString(R.string.admin_db_report))) {
            Intent intent = new Intent(context, AdminGenerateDatabaseReportActivity.class);
            startActivity(intent);
        } else if (tag.equals(context.getResources().getString(R.string.admin_download_db))) {
            // Runs the export on the UI thread and discards the returned path; the export's own
            // toast is the only feedback.
            exportDatabasesAndPreferences(context);
        } else if (tag.equals(context.getResources().getString(R.string.admin_upload_db))) {
            Intent intent = new Intent(context, AdminUploadDatabasesActivity.class);
            startActivity(intent);
        } else if (tag.equals(context.getResources().getString(R.string.admin_clear_forms_submissions))) {
            // Reuses the single confirmDialog instance, whose positive button leads to onClick and
            // then to the deletion task.
            DeviceInfoUtil.replaceFragment(getActivity().getSupportFragmentManager(), confirmDialog, ConfirmDialogFragment.TAG);
        } else if (tag.equals(context.getResources().getString(R.string.admin_clear_forms_cache_folder))) {
            clearFormsCache();
        } else if (tag.equals(context.getResources().getString(R.string.admin_kiosk_mode))) {
            // Requests the opposite of the current state. The list is refreshed here only when
            // kiosk mode was off and has just been enabled synchronously; turning it off may still
            // be waiting on the authentication dialog.
            boolean currentKioskModeStatus = KioskUtils.isKioskModeEnabled(context);
            onKioskModeToggled(!currentKioskModeStatus);
            if (!currentKioskModeStatus) {
                adminAdapter.notifyDataSetChanged();
            }
        } else if (tag.equals(context.getResources().getString(R.string.admin_logs))) {
            Intent intent = new Intent(getSherlockActivity(), ThoriumLogActivity.class);
            startActivity(intent);
        } else if (tag.equals(context.getResources().getString(R.string.admin_error))) {
            Intent intent = new Intent(context, AdminErrorLogActivity.class);
            startActivity(intent);
        } else if(tag.equals(context.getResources().getString(R.string.admin_download_map))) {
            DeviceInfoUtil.replaceFragment(getSherlockActivity().getSupportFragmentManager(), new MapDownloadFragment(), MapDownloadFragment.FULL_CLASS_NAME);
        }
        //Whitelisting
        else if (tag.equals(context.getResources().getString(R.string.settings_location))) {
            if (getActivity() != null) {
                // The whitelist is enabled before each system settings screen is launched, and the
                // result returns to the hosting activity under request code 1 rather than through
                // this fragment.
                KioskUtils.enableWhiteList(getActivity());
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                getActivity().startActivityForResult(intent, 1);
            }
        } else if (tag.equals(context.getResources().getString(R.string.admin_accounts))) {
            if (getActivity() != null) {
                KioskUtils.enableWhiteList(getActivity());
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_SYNC_SETTINGS);
                getActivity().startActivityForResult(intent, 1);
            }
        } else if (tag.equals(context.getResources().getString(R.string.admin_applications))) {
            if (getActivity() != null) {
                KioskUtils.enableWhiteList(getActivity());
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                getActivity().startActivityForResult(intent, 1);
            }
        } else if (tag.equals(context.getResources().getString(R.string.admin_datetime))) {
            if (getActivity() != null) {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_DATE_SETTINGS);
                // The date settings screen uses the combined whitelist helper instead of a
                // separate enableWhiteList call.
                KioskUtils.startActivityWithWhiteList(getActivity(), intent);
            }
        } else if (tag.equals(context.getResources().getString(R.string.admin_system_update))) {
            checkSystemUpdate();
        } else if (tag.equals(context.getResources().getString(R.string.admin_app_update))) {
            checkForAppUpdate();

        } else if (tag.equals(context.getResources().getString(R.string.admin_upload_file))) {
            Intent intent = new Intent(context, AdminUploadFileActivity.class);
            startActivity(intent);

        } else if (tag.equals(context.getResources().getString(R.string.admin_upload_diagnostic))) {
            Intent intent = new Intent(context, AdminRunDiagnosticsActivity.class);
            startActivity(intent);

        } else if (tag.equals(context.getResources().getString(R.string.admin_beacon_type))) {
            BeaconTypeDialogFragment frag = new BeaconTypeDialogFragment();
            DeviceInfoUtil.replaceFragment(getActivity().getSupportFragmentManager(), frag, "admin_beacon_type_selection");

        }
        else if (tag.equals(context.getResources().getString(R.string.admin_upload_crash_report))) {
            Intent intent = new Intent(context, AdminUploadCrashReportsActivity.class);
            startActivity(intent);
        }

        return handled;
    }

    /**
     * Checks for a network first; VersionChecker then runs asynchronously and reports through the
     * listener. An available update and a check error both send the user to the store page, and
     * only an up-to-date result shows a toast. Nothing happens when the fragment is detached.
     */
    private void checkForAppUpdate() {
        if (getActivity() != null) {
            final boolean isConnectedInternet = NetworkUtils.isNetworkAvailable(getActivity());
            if (isConnectedInternet) {
                VersionChecker.VersionListener listener = new VersionChecker.VersionListener() {
                    @Override
                    public void onUpdateAvailable(int version) {
                        openAppStorePage();
                    }

                    @Override
                    public void onError(Exception ex) {
                        //Open the google play page
                        openAppStorePage();
                    }

                    @Override
                    public void onUpToDate() {
                        Toast.makeText(context, getString(R.string.toast_version_up_to_date), Toast.LENGTH_LONG).show();
                    }
                };
                VersionChecker checker = new VersionChecker(listener);
                checker.execute();
            } else {
                Toast.makeText(getActivity(), R.string.toast_not_connected_internet, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Launches the system update settings screen through the whitelist helper, but only when a
     * network is available; the action string is given literally.
     */
    private void checkSystemUpdate() {
        if (getActivity() != null) {
            final boolean isConnectedInternet = NetworkUtils.isNetworkAvailable(getActivity());
            if (isConnectedInternet) {
                Intent intent = new Intent("android.settings.SYSTEM_UPDATE_SETTINGS");
                KioskUtils.startActivityWithWhiteList(getActivity(), intent);
            } else {
                Toast.makeText(getActivity(), R.string.toast_not_connected_internet, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Has three outcomes: a missing cache folder gives one toast, a folder that lists as empty
     * gives another, and anything else, including a folder that cannot be listed, asks for
     * confirmation before CacheCleaner runs.
     */
    private void clearFormsCache() {

        File cacheFolder = new File(Collect.CACHE_PATH);
        if (!cacheFolder.exists()) {
            Toast.makeText(context, R.string.toast_cache_not_found, Toast.LENGTH_LONG).show();
        } else if (cacheFolder.listFiles() != null && cacheFolder.listFiles().length == 0) {
            Toast.makeText(context, R.string.toast_cache_empty, Toast.LENGTH_LONG).show();
        } else {
            //Dialog listener
            DialogInterface.OnClickListener dialogOkButtonListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // CacheCleaner reports back through CleanListener, and each outcome only
                        // shows a short toast using the stored context.
                        CacheCleaner cleaner = new CacheCleaner( new CacheCleaner.CleanListener() {
                            @Override
                            public void onCleanSuccess() {
                                Toast.makeText(context, R.string.toast_cache_clear_success, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onCleanFailure() {
                                Toast.makeText(context, R.string.toast_cache_clear_failure, Toast.LENGTH_SHORT).show();
                            }
                        });
                        cleaner.execute();
                    }
                }
            };

            // A new dialog is built on each tap and shown under the same ConfirmDialogFragment.TAG
            // as the delete-submissions dialog.
            ConfirmDialogFragment confirmClearCacheDialog = new ConfirmDialogFragment(
                    getString(R.string.dialog_clear_forms_cache_confirm),
                    getString(R.string.clear),
                    dialogOkButtonListener,
                    getString(R.string.weather_strategy_dialog_title),
                    android.R.drawable.ic_dialog_alert
            );

            DeviceInfoUtil.replaceFragment(getFragmentManager(), confirmClearCacheDialog, ConfirmDialogFragment.TAG);
        }
    }

    /**
     * Opens the market URI for the com.belvaren.demo package through the whitelist helper; it is
     * skipped when the fragment is detached.
     */
    private void openAppStorePage() {
        if (getActivity() != null) {
            Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "market://details?id=com.belvaren.demo"));
            KioskUtils.startActivityWithWhiteList(getActivity(), playStoreIntent);
        }
    }

    /**
     * Runs deleteAllSubmittedForms on a worker thread, then shows the resulting count on the UI
     * thread.
     */
    private class DeleteFormsTask2 extends AsyncTask<Void,Void,Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            return deleteAllSubmittedForms(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showDeletedCount(result);
        }

        /**
         * Walks every row returned by SubmissionStore.querySubmissions, reading its _id and
         * cancelling that submission through SubmissionStore. The count rises once per row
         * whatever cancelSubmission does, so it counts the rows visited. The cursor is closed in
         * finally even if a cancel throws, and a null cursor yields 0.
         */
        protected Integer deleteAllSubmittedForms(Void... params) {
            Integer numDeleted = 0;

            long submissionId;

            Cursor submissionCursor = SubmissionStore.querySubmissions(context);
            if (submissionCursor != null) {
                try {
                    while (submissionCursor.moveToNext()) {
                        submissionId = submissionCursor.getLong(submissionCursor.getColumnIndex("_id"));
                        // Each row is cancelled through the current client, which is null once onDestroy
                        // has run.
                        SubmissionStore.cancelSubmission(context, submissionId, client);
                        numDeleted++;
                    }

                } finally {
                    submissionCursor.close();
                }
            }

            return numDeleted;
        }

        /**
         * Nothing is shown for zero rows or when the fragment has detached; for 3 rows the toast
         * reads "3 form(s) deleted".
         */
        protected void showDeletedCount(Integer numDeleted) {
            if (numDeleted > 0 && getActivity() != null) {
                final Toast toast = Toast.makeText(getActivity(), numDeleted + " form(s) deleted", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Applies a communication-logging switch change off the UI thread; the switch is disabled
     * while the task runs, re-enabled afterwards and flipped back on failure.
     */
    private class ThoriumLogToggleTask extends AsyncTask<Boolean, Void, Boolean> {
        Switch switchView;

        public ThoriumLogToggleTask(Switch switchView) {
            super();
            this.switchView = switchView;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            return updateThoriumLogSetting(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            applyToggleResult(result);
        }

        @Override
        protected void onPreExecute() {
            switchView.setEnabled(false);
        }

        /**
         * Reads the client once into a local, so the null check and the call see the same value.
         * The SHARED_PREF_KEY_LOG_THORIUM_ISENABLED preference is written in every branch: to the
         * requested state on success and to the opposite state on failure, which matches the
         * switch once it is flipped back. For example, asking to disable while the client is null
         * stores true and returns false.
         */
        protected Boolean updateThoriumLogSetting(Boolean...params) {
            boolean toBeEnabled = params[0];
            boolean success = false;
            CmClient currentClient = client;
            SharedPreferences sharedPrefs = context.getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (toBeEnabled) {
                if (currentClient != null && currentClient.startCommLogging()) {
                    editor.putBoolean("SHARED_PREF_KEY_LOG_THORIUM_ISENABLED", true);
                    editor.commit();
                    success = true;
                } else {
                    editor.putBoolean("SHARED_PREF_KEY_LOG_THORIUM_ISENABLED", false);
                    editor.commit();
                    success = false;
                }
            } else if (currentClient != null && currentClient.stopCommLogging()) {
                editor.putBoolean("SHARED_PREF_KEY_LOG_THORIUM_ISENABLED", false);
                editor.commit();
                success = true;
            } else {
                //revert the toggling
                editor.putBoolean("SHARED_PREF_KEY_LOG_THORIUM_ISENABLED", true);
                editor.commit();
                success = false;
            }
            return success;
        }

        /**
         * Runs on the UI thread. On failure toggle() undoes the user's change, and the toast is
         * skipped if the fragment has detached.
         */
        protected void applyToggleResult(Boolean success) {
            switchView.setEnabled(true);
            if (!success) {
                switchView.toggle();
                if (getSherlockActivity() != null) {
                    Toast.makeText(getSherlockActivity(), R.string.toast_communicationSettings_thoriumLog_toggleFail, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Empty: repeated PDR status updates are not used on this screen.
     */
    @Override
    public void onRepeatedPdrStatus(boolean wifiAbleToBeScanned, int resultCode) {

    }

    /**
     * Empty: email responses are not used on this screen.
     */
    @Override
    public void onResponse(EmailMessage msg) {

    }
}
