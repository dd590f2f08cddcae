/*
 * A download dialog where the user picks a map region. Pressing the button starts two
 * MapDownloadService downloads, one for that region's map tiles and one for the zones, and both
 * report through one ResultCallbackReceiver. Each result arrives in onResult, which moves the
 * step-by-step log forward, shows an error or updates the progress bar. Reaching the zone-loading
 * step starts ZoneFileLoader, and its onFinished call marks the whole run complete. The fragment
 * retains its instance, so the downloading and downloadComplete flags survive recreation; they
 * decide whether the one button starts, cancels or closes, and whether the dialog can be
 * cancelled.
 */
package com.belvaren.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obvavik.utils.Logger;
import com.obvavik.utils.NetworkUtils;
import com.belvaren.ConfigPropertyReader;
import com.belvaren.demo.R;
import com.belvaren.map.receiver.ReceiverHolder;
import com.belvaren.map.receiver.ResultCallbackReceiver;
import com.belvaren.map.service.MapDownloadService;
import com.belvaren.map.zone2.MapConstants;
import com.belvaren.map.zone2.ZoneFileLoader;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Properties;

import org.raltalor.collect.android.Collect;

public class MapDownloadFragment extends android.support.v4.app.DialogFragment implements View.OnClickListener,
        ResultCallbackReceiver.ResultListener, ZoneFileLoader.ZoneLoadListener {

    /**
     * Step numbers of the download sequence, in ascending order. updateLogs compares the current
     * step against each of them with >=, and advanceStep reaches the next step by adding one, so
     * this order decides which log lines appear.
     */
    private static final int STEP_TILES_DOWNLOAD = 1;
    private static final int STEP_TILES_UNZIP = 2;
    private static final int STEP_ZONES_DOWNLOADED = 3;
    private static final int STEP_ZONES_UNZIPPED = 4;
    private static final int STEP_ZONES_LOADING = 5;
    private static final int STEP_COMPLETE = 6;
    /**
     * Keys for the saved instance state. onSaveInstanceState writes them, and onCreateView and
     * updateViewsForState read them back.
     */
    private static final String KEY_RECEIVER = "RECEIVER";
    private static final String KEY_DOWNLOAD_LOGS = "DOWNLOAD_LOGS";
    private static final String KEY_NB_ZONES_UNZIPPED = "NB_ZONES_UNZIPPED";
    private static final String TAG = MapDownloadFragment.class.getSimpleName();
    public static final String FULL_CLASS_NAME = MapDownloadFragment.class.getName();
    /**
     * Shared by the tiles and zones downloads and kept across recreation. It passes results to
     * onResult once onResume has set this fragment as its listener.
     */
    private ResultCallbackReceiver downloadReceiver;
    private ProgressBar progressBar;
    private TextView progressStatus;
    private TextView logsView;
    private Button downloadButton;
    /**
     * Because the instance is retained, these flags survive a configuration change. Together they
     * choose the button label and whether the dialog can be cancelled.
     */
    private boolean downloading = false;
    private boolean downloadComplete = false;
    private RadioGroup radioGroup;
    /**
     * Filled in onAttach, either from the properties file in the forms directory or from the copy
     * in the app assets.
     */
    private Properties serverConfig;
    /**
     * The count shown in the zones-unzipped log line. It stays 1 until a result carries NB_FILES
     * or a saved state restores it.
     */
    private int nbZonesUnzipped = 1;

    public MapDownloadFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@android.support.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(1, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
        // Retaining the instance keeps every field above, including both download flags, when the
        // Activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Reads logsView, so it relies on the view having been created. The log text and zone
        // count are saved next to the receiver so a recreated view can show them again.
        outState.putParcelable(KEY_RECEIVER, downloadReceiver);
        outState.putString(KEY_DOWNLOAD_LOGS, logsView.getText().toString());
        outState.putInt(KEY_NB_ZONES_UNZIPPED, nbZonesUnzipped);
        super.onSaveInstanceState(outState);
    }

    @Override
    @android.support.annotation.NonNull public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the dialog's content view is set, so it is called here
        // and not in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreateView " + savedInstanceState);
        // The receiver comes from saved state first. If that Parcelable is not a
        // ResultCallbackReceiver, the one held by ReceiverHolder is used instead.
        if (savedInstanceState != null) {
            try {
                downloadReceiver = savedInstanceState.getParcelable(KEY_RECEIVER);
            } catch (ClassCastException e) {
                Logger.errorWithStackTrace(TAG, "Error when retrieving DownloadReceiver", e);
                downloadReceiver = ReceiverHolder.getInstance().getReceiver();
            }
        }
        // With no saved or held receiver, a new one is created. Its Handler is bound to the
        // calling thread, which here is the main thread.
        if (downloadReceiver == null) {
            downloadReceiver = new ResultCallbackReceiver(new Handler());
        }
        // Storing the receiver in ReceiverHolder makes the latest one available to the fallback
        // above on a later recreation.
        ReceiverHolder.getInstance().setReceiver(downloadReceiver);
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_map_download, container, false);
    }

    @Override
    public void onViewCreated(View view, @android.support.annotation.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView availableSpaceView = (TextView)
                view.findViewById(R.id.map_download_availableSpace_text);
        availableSpaceView.setText(getAvailableSpaceText());
        progressBar = (ProgressBar) view.findViewById(R.id.map_download_progressBar);
        progressStatus = (TextView) view.findViewById(R.id.map_download_progressStatus);
        logsView = (TextView) view.findViewById(R.id.map_download_logs);
        downloadButton = (Button) view.findViewById(R.id.btn_map_download);
        // Must run after progressBar, progressStatus, logsView and downloadButton are looked up,
        // because it sets all four. It does not touch radioGroup, which is found afterwards.
        updateViewsForState(savedInstanceState);
        radioGroup = (RadioGroup) view.findViewById(R.id.map_download_radioGroup);
        downloadButton.setOnClickListener(this);
    }

    private String getAvailableSpaceText() {
        StringBuilder buffer = new StringBuilder();
        // File.length() returns 0 for a missing file. The existing-file line is appended only when
        // a regular file is actually there.
        File file = new File(MapConstants.MBTILES_DIR, "cmap_cache.mbtiles");
        String fileSizeAsText = formatSize(file.length());
        // Free space is measured on the external storage root.
        String availableSpace = formatSize(
                new File(Environment.getExternalStorageDirectory()
                        .getAbsolutePath()).getFreeSpace());
        buffer.append(getString(R.string.map_download_available_space, new Object[]{availableSpace}));
        if (file.exists() && file.isDirectory() == false) {

          buffer.append(getString(R.string.map_download_file_exists, new Object[]{fileSizeAsText}));
        }
        return buffer.toString();
    }

    private void updateViewsForState(Bundle savedInstanceState) {
        // This branch covers recreation during a download, where the retained flag is still true.
        // The progress views are shown again, and the log text and zone count come back from the
        // bundle.
        if (savedInstanceState != null && downloading) {
            progressBar.setVisibility(View.VISIBLE);
            progressStatus.setVisibility(View.VISIBLE);
            logsView.setVisibility(View.VISIBLE);
            logsView.setText(savedInstanceState.getString(KEY_DOWNLOAD_LOGS));
            nbZonesUnzipped = savedInstanceState.getInt(KEY_NB_ZONES_UNZIPPED);
            downloadButton.setText(R.string.map_download_cancel);
        } else {
            progressBar.setVisibility(View.GONE);
            progressStatus.setVisibility(View.GONE);
            logsView.setVisibility(View.GONE);
            // If a download is running the label is cancel. Otherwise a finished download gets the
            // end label and every other case gets the start label.
            downloadButton.setText(
                    !downloading ?
                            downloadComplete ?
                                    R.string.map_download_end
                                    : R.string.map_download_btn
                            : R.string.map_download_cancel);
            // A null bundle forces downloading to false; this comes from a fresh creation or from
            // the calls in onClick and resetDownloadState. When a bundle is present, the retained
            // value is kept.
            if (savedInstanceState == null) {
                downloading = false;
            }
        }
        // The dialog can be cancelled only while no download is running.
        getDialog().setCancelable(!downloading);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        loadConfig(activity);
    }

    private void loadConfig(Activity activity) {
        ConfigPropertyReader reader = new ConfigPropertyReader(activity);
        File configFile = new File(Collect.FORMS_PATH, "tcpipconfig" + ".properties");
        // A properties file in the forms directory wins over the copy bundled in the assets under
        // Config.
        if (configFile.exists()) {
            serverConfig = reader.loadFromFile("tcpipconfig" + ".properties");
        } else {
            try {
                serverConfig = reader.loadFromStream(activity.getAssets()
                        .open("Config" + File.separator + "tcpipconfig" + ".properties"));
                Logger.debug(TAG, "tcipconfig loaded from assets");
            } catch (IOException e) {
                Logger.errorWithStackTrace(TAG, "Cannot open tcipconfig from assets", e);
            }
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private String formatSize(long size) {
        DecimalFormat df = new DecimalFormat("#.##");
        // Sizes above 10^9 bytes are shown in GB and all others in MB, both on a 1024 base with at
        // most two decimals. For example, 2,000,000,000 / 1,073,741,824 gives "1.86 GB", and
        // 500,000,000 / 1,048,576 gives "476.84 MB".
        if (size > Math.pow(10, 9)) return df.format(size / Math.pow(1024, 3)) + " GB";
        return df.format(size / Math.pow(1024, 2)) + " MB";
    }

    @Override
    public void onResume() {
        super.onResume();
        if (downloadReceiver != null) {
            // Attached here and cleared in onDestroy().
            downloadReceiver.setListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (downloadReceiver != null) {
            // This is paired with setListener in onResume. Because the instance is retained,
            // onDestroy runs only when the fragment is really removed, not on each rotation.
            downloadReceiver.clearListener();
        }
        super.onDestroy();
    }

    @Override
    public void onFinished(ZoneFileLoader loader) {
        // Called by ZoneFileLoader when ingestion ends. It marks the run complete so the next
        // button press dismisses the dialog, fills the bar to 100, and clears the screen-on flag.
        Logger.debug(TAG, "Zones DB ingestion Done");
        downloadComplete = true;
        updateLogs(STEP_COMPLETE);
        updateProgress(100);
        downloadButton.setText(R.string.map_download_end);
        resetDownloadState(false);
    }

    @Override
    public void onProgress(int progress) {
        updateProgress(progress);
    }

    public void resetDownloadState(boolean setText) {
        // With setText true, the progress views are hidden and the button goes back to the start
        // label. With false, only the downloading flag and the screen and cancel settings change.
        if (setText) {
            updateViewsForState(null);
            downloadButton.setText(R.string.map_download_btn);
        }
        downloading = false;
        allowScreenOff();
    }

    @Override
    public void onDestroyView() {
        // Clear the dismiss message of a retained dialog before its view is destroyed
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // The order of these checks matters. A running download is cancelled, a finished one calls
        // dismiss(), and only otherwise is a new download started.
        if (downloading) {
            // cancelDownload clears downloading first, so updateViewsForState(null) then hides the
            // progress views and shows the start label.
            cancelDownload();
            updateViewsForState(null);
            return;
        }
        if (downloadComplete) {
            dismiss();
            return;
        }
        if (!isNetworkAvailable()) {
            Toast.makeText(getActivity(), getString(R.string.toast_not_connected_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        // This is the checked button's position among the group's children. With nothing checked,
        // the id lookup finds no view and the index is -1, so the click does nothing.
        int radioId = radioGroup.indexOfChild(
                radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()));
        if (radioId > -1) {
            String url = getUrlForRegion(radioId);
            if (url != null) {
                // Both downloads start together and report through the same receiver, and the log
                // begins at step 1.
                progressBar.setVisibility(View.VISIBLE);
                progressStatus.setVisibility(View.VISIBLE);
                logsView.setVisibility(View.VISIBLE);
                keepScreenOn();
                downloadButton.setText(R.string.map_download_cancel);
                updateLogs(STEP_TILES_DOWNLOAD);
                // cancelDownload pauses the service downloads, and this call comes before the new
                // start requests.
                MapDownloadService.resumeDownloads();
                startTilesDownload(url);
                startZonesDownload();
            } else {
                Toast.makeText(getActivity(), R.string.map_download_url_error_message,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    private boolean isNetworkAvailable() {
        // Returns false when no Activity is attached, without calling NetworkUtils.
        return getActivity() != null && NetworkUtils.isNetworkAvailable(getActivity());
    }

    /**
     * region is the checked child index: 0, 1 and 2 read the east, west and full properties. Any
     * other index, or a missing property, gives null.
     */
    private String getUrlForRegion(int region) {
        String url = null;
        switch (region) {
            case 0: url = serverConfig.getProperty("east");
                break;
            case 1: url = serverConfig.getProperty("west");
                break;
            case 2: url = serverConfig.getProperty("full");
                break;
            default:
                break;
        }
        return url;
    }

    private String getZonesUrl() {
        // Null when the zones key is absent; startZonesDownload reports that case in the log.
        return serverConfig.getProperty("zones");
    }

    private void keepScreenOn() {
        // While a download runs, the dialog cannot be cancelled and the Activity window stays
        // awake. allowScreenOff undoes both.
        getDialog().setCancelable(false);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void cancelDownload() {
        allowScreenOff();
        downloading = false;
        // Pauses rather than stops the service downloads. The log text is left in place.
        MapDownloadService.pauseDownloads();
    }

    private void allowScreenOff() {
        getDialog().setCancelable(true);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void startTilesDownload(String url) {
        // Marks the download as running before handing the URL to the service. Results come back
        // on downloadReceiver.
        downloading = true;
        if (url != null) {
            MapDownloadService.startDownload(getActivity(), "com.belvaren.map.service.action.MAP",
                    url, downloadReceiver);
        } else {
            Logger.error(TAG, "Server URL of the tiles cannot be found in tcpipconfig");
            appendLog("Server URL of the tiles cannot be found in tcpipconfig");
        }
    }

    private void startZonesDownload() {
        String url = getZonesUrl();
        if (url != null) {
            // Runs separately from the tiles download. A missing zones URL is logged and appended
            // to the log view, while the tiles request already sent is left running.
            MapDownloadService.startDownload(getActivity(), "com.belvaren.map.service.action.ZONES",
                    url, downloadReceiver);
        } else {
            Logger.error(TAG, "Server URL of the zones cannot be found in tcpipconfig");
            appendLog("Server URL of the zones cannot be found in " +
                    "tcpipconfig");
        }
    }

    @Override
    public void onResult(int resultCode, Bundle result) {
        // Every result carries a step and a status. The file, progress and file-count entries are
        // optional extras.
        int step = result.getInt("STEP");
        int status = result.getInt("STATUS");
        String fileUrl = result.getString("FILE");
        // -1 marks a result without PROGRESS, and updateProgress ignores it.
        int progress = -1;
        if (result.containsKey("PROGRESS")) {
            progress = result.getInt("PROGRESS");
            // A debug line is written only for multiples of 10 that differ from the bar's value.
            // For example, 40 with the bar at 35 is logged, but 45 is not.
            if (progress % 10 == 0) {
                if (progress != progressBar.getProgress()) {
                    Logger.debug(TAG, "onReceiveResult " + progress + "% " + fileUrl + " status = " + status);
                }
            }
        }
        if (result.containsKey("NB_FILES")) {
            // NB_FILES replaces the count used in the zones-unzipped log line.
            nbZonesUnzipped = result.getInt("NB_FILES");
        }
        // Status 2 moves to the next step, status 3 reports an error, and any other status only
        // updates the progress bar.
        switch (status) {
            case 2:
                advanceStep(step, progress);
                break;
            case 3:
                String errorMessage = result.getString("ERROR_MESSAGE", "");
                showError(step, errorMessage);
                break;
            default:
                updateProgress(progress);
                break;
        }
    }

    private void showError(int step, String errorMessage) {
        // Ends the run: the service is paused, the screen and cancel settings are restored and the
        // start label comes back. The log is kept so the error appears under it.
        cancelDownload();
        resetDownloadState(false);
        downloadButton.setText(R.string.map_download_btn);
        // With step 2, the formatted step message for 2 comes first, then a newline and the
        // service's text. A step of 0 or less shows only the service's text, which may be empty.
        if (step > 0) {
            errorMessage =  getString(R.string.map_download_error_message, new Object[]{step})
                    + "\n" + errorMessage;
        }
        appendLog(errorMessage);

    }

    private void resumeStep(int step) {
        if (step == STEP_TILES_DOWNLOAD) {
            int radioId = radioGroup.indexOfChild(
                    radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()));
            String url = getUrlForRegion(radioId);
            if (radioId > -1 && !TextUtils.isEmpty(url)) {
                startTilesDownload(url);
            }
        } else if (step <= STEP_ZONES_UNZIPPED) {
            startZonesDownload();
        }
    }

    /**
     * step is the one the service just reported as finished. For example, a result for step 4
     * rebuilds the log for step 5 and starts zone ingestion. A progress of 0 or -1 leaves the bar
     * alone.
     */
    private void advanceStep(int step, int progress) {
        if (progress > 0) updateProgress(progress);
        step += 1;
        updateLogs(step);
        if (step == STEP_ZONES_LOADING) startZonesIngestion();
    }

    private void startZonesIngestion() {
        Logger.debug(TAG, "Starting Zones DB ingestion");
        // The loader reports back to onProgress and onFinished with this fragment as its listener.
        ZoneFileLoader loader = new ZoneFileLoader();
        loader.setListener(this);
        loader.execute();
    }

    private void updateProgress(final int progress) {
        // Values of 0 or less are ignored, as is any call while getActivity() is null.
        if (progress > 0 && getActivity() != null) {
            // runOnUiThread runs the update at once on the UI thread, or posts it there from
            // another thread, so callers on any thread can use this method.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress(progress);
                    progressStatus.setText("" + progress + "%");
                }
            });
        }
    }

    private String updateLogs(int step) {
        Logger.debug(TAG, "Step #" + step + " Updating logs");
        String tilesDownloadDone;
        String tilesUnzipDone;
        String zonesDownloadDone;
        String zonesUnzipDone;
        String zoneLoadDone;
        String tilesDownloadRunning = "";
        String tilesUnzipRunning = "";
        String zonesDownloadRunning = "";
        String zonesUnzipRunning = "";
        String zoneLoadRunning = "";
        // Rebuilds the whole log from the step number. Each stage shows its running text once
        // reached and its done text once the next step is reached. For step 3, for example, the
        // log is tiles download done, tiles unzip done, then zones download running, and the later
        // parts stay empty.
        if (step >= STEP_TILES_DOWNLOAD) {
            tilesDownloadRunning = getString(R.string.map_download_tiles_download_running);
        }
        if (step >= STEP_TILES_UNZIP) {
            tilesUnzipRunning = getString(R.string.map_download_tiles_unzip_running);
            tilesDownloadDone = getString(R.string.map_download_tiles_download_done) + "\n";
        } else { tilesDownloadDone = tilesDownloadRunning; }
        if (step >= STEP_ZONES_DOWNLOADED) {
            zonesDownloadRunning = getString(R.string.map_download_zones_download_running);
            tilesUnzipDone = getString(R.string.map_download_tiles_unzip_done) + "\n";
        } else { tilesUnzipDone = tilesUnzipRunning; }
        if (step >= STEP_ZONES_UNZIPPED) {
            zonesUnzipRunning = getString(R.string.map_download_zones_unzip_running);
            zonesDownloadDone = getString(R.string.map_download_zones_download_done) + "\n";
        } else { zonesDownloadDone = zonesDownloadRunning; }
        if (step >= STEP_ZONES_LOADING) {
            zoneLoadRunning = getString(R.string.map_download_zones_load_running);
            // At step 5 the unzip-done line includes nbZonesUnzipped.
            zonesUnzipDone = getString(R.string.map_download_zones_unzip_done, new Object[]{nbZonesUnzipped}) + "\n";
        }else { zonesUnzipDone = zonesUnzipRunning; }
        if (step >= STEP_COMPLETE) {
            zoneLoadDone = getString(R.string.map_download_zones_load_done) + "\n";
            zoneLoadDone += getString(R.string.map_download_end);
        } else { zoneLoadDone = zoneLoadRunning; }
        // Running texts carry no newline and done texts end with one, so the last line is the
        // stage in progress; at step 6 the end text follows the load-done line.
        String logs = tilesDownloadDone +
                tilesUnzipDone +
                zonesDownloadDone +
                zonesUnzipDone +
                zoneLoadDone;
        logsView.setText(logs);
        return logs;
    }

    private void appendLog(String message) {
        // Adds the message on a new line after the current log text, so it stays visible under the
        // step lines.
        StringBuilder buffer = new StringBuilder(logsView.getText());
        buffer.append("\n").append(message);
        logsView.setText(buffer.toString());
    }

}
