package com.belvaren.map.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.obvavik.utils.Logger;
import com.obvavik.utils.NetworkUtils;
import com.belvaren.AppConstants;
import com.belvaren.map.receiver.ResultCallbackReceiver;
import com.belvaren.map.zone2.MapConstants;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

/**
 * IntentService handles one start request at a time on a single worker thread. Downloads queued
 * with startDownload therefore never overlap, and resultReceiver and step hold the values of the
 * request being handled.
 */
public class MapDownloadService extends IntentService {

    // actions
    public static final String ACTION_MAP = "com.belvaren.map.service.action.MAP";
    public static final String ACTION_ZONES = "com.belvaren.map.service.action.ZONES";

    // result fields
    public static final String EXTRA_STATUS = "STATUS";
    public static final String EXTRA_FILE = "FILE";
    public static final String EXTRA_PROGRESS = "PROGRESS";
    public static final String EXTRA_NB_FILES = "NB_FILES";
    public static final String EXTRA_STEP = "STEP";
    public static final String EXTRA_ERROR_MESSAGE = "ERROR_MESSAGE";

    // result status
    public static final int STATUS_IN_PROGRESS = 1;
    public static final int STATUS_COMPLETED = 2;
    public static final int STATUS_ERROR = 3;
    public static final int STATUS_STOPPED = 4;

    // result codes
    public static final int RESULT_PROGRESS = 1811;
    public static final int RESULT_UNZIP_COMPLETED = 1812;

    public static final String EXTRA_URL = "URL";
    // Result Receiver to handle the callback from the service
    public static final String EXTRA_RECEIVER = "RECEIVER";

    private static final String TAG = MapDownloadService.class.getSimpleName();

    /**
     * Static and volatile so a pause from another thread is seen by the worker loops at their next
     * chunk. It starts true and is never reset by a new start request, so after pauseDownloads
     * every later download stops at once until resumeDownloads.
     */
    private static volatile boolean sRunning = true;

    private ResultReceiver resultReceiver;
    /**
     * Incremented twice in each downloadAndUnzip call and attached to every result bundle. It is
     * not reset per intent, so with the same instance the first request reports 1 and 2, the next
     * 3 and 4.
     */
    private int step = 0;

    public MapDownloadService() {
        super(MapDownloadService.class.getSimpleName());
    }

    /**
     * Starts this service to perform a download
     * @param context Application context
     * @param action {@link #ACTION_MAP} or {@link #ACTION_ZONES}
     * @param url url of the file to download
     * @param resultReceiver receiver for callback
     */
    public static void startDownload(Context context, String action, String url, ResultCallbackReceiver resultReceiver) {
        Intent intent = new Intent(context, MapDownloadService.class);
        intent.setAction(action);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_RECEIVER, resultReceiver);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and empty URLs are ignored and send no result.
        if (intent != null) {
            final String action = intent.getAction();
            String url = intent.getStringExtra(EXTRA_URL);
            resultReceiver = intent.getParcelableExtra(EXTRA_RECEIVER);
            if (!TextUtils.isEmpty(url)) {
                // A partial wake lock keeps the CPU running with the screen off through the
                // download and unzip. An unknown action just takes and releases the lock.
                PowerManager.WakeLock wakeLock = acquireWakeLock();

                if (ACTION_MAP.equals(action)) {
                    downloadMap(url);
                } else if (ACTION_ZONES.equals(action)) {
                    downloadZones(url);
                }
                wakeLock.release();
            }
        }
    }

    /**
     * Prevent this service from being killed while we're downloading the map
     *
     * @return the wakelock
     */
    private PowerManager.WakeLock acquireWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        wakeLock.acquire();
        return wakeLock;
    }

    private void downloadMap(String url) {
        // download into a temporary dir
        File tempDir = new File(MapConstants.MBTILES_DIR);
        downloadAndUnzip(url, tempDir, "cmap_cache.mbtiles.zip", "cmap_cache.mbtiles");
    }

    private void downloadZones(String url) {
        File tempDir = new File(AppConstants.ODK_UPDATE_DIR);
        downloadAndUnzip(url, tempDir, "Zones.zip", null);
    }

    private void notifyDownloadError(Exception e, String url) {
        Logger.errorWithStackTrace(TAG, "Exception downloading map " + url, e);
        Bundle resultData = new Bundle();
        resultData.putInt(EXTRA_STATUS, STATUS_ERROR);
        resultData.putString(EXTRA_ERROR_MESSAGE, e.getMessage());
        sendResult(RESULT_PROGRESS, resultData);
    }

    private void sendProgress(String filename, int progress, int status) {
        // Send some result to UI
        Bundle resultData = new Bundle();
        resultData.putInt(EXTRA_STATUS, status);
        resultData.putInt(EXTRA_PROGRESS, progress);
        resultData.putString(EXTRA_FILE, filename);
        sendResult(RESULT_PROGRESS, resultData);
    }

    private void notifyDownloadCompleted(String filename) {
        Logger.debug(TAG, "notifyDownloadCompleted " + filename);
        // Progress is always 100 here. The status depends on sRunning at this moment, so a
        // download cut short by a pause is reported as STATUS_STOPPED, not COMPLETED.
        sendProgress(filename, 100, sRunning ? STATUS_COMPLETED : STATUS_STOPPED);
    }

    private void notifyUnzipCompleted(String filename, int nbFiles) {
        Logger.debug(TAG, "notifyUnzipCompleted " + filename + " " + nbFiles + "files");
        // Send some result to UI
        Bundle resultData = new Bundle();
        resultData.putString(EXTRA_FILE, filename);
        resultData.putInt(EXTRA_STATUS, sRunning ? STATUS_COMPLETED : STATUS_STOPPED);
        resultData.putInt(EXTRA_NB_FILES, nbFiles);
        sendResult(RESULT_UNZIP_COMPLETED, resultData);
    }

    /**
     * Every result carries the current step. Results are dropped when the intent had no receiver.
     */
    private void sendResult(int resultCode, Bundle resultData) {
        resultData.putInt(EXTRA_STEP, step);
        if (resultReceiver != null) {
            resultReceiver.send(resultCode, resultData);
        }
    }

    /**
     * Downloads a zip file from the given url, then unzip it
     * @param url url of the zip file
     * @param tempDir directory to download the zip into
     * @param zipFilename filename of the zip to download
     * @param destFilename destination filename if there's only one file to unzip (set it to null if
     *                     several files if the zip file)
     */
    private void downloadAndUnzip(final String url, File tempDir, String zipFilename, String destFilename) {
        try {
            // The mkdirs result is ignored. A directory that cannot be created shows up later as
            // an IOException from opening the output file.
            tempDir.mkdirs();
            step++;
            File downloadedZip = downloadFile(url, new File(tempDir, zipFilename));
            step++;
            // A zip downloaded while a pause was requested is not unzipped but is still deleted.
            // Any exception from download or unzip skips the delete and becomes a STATUS_ERROR
            // result.
            if (sRunning) {
                unzip(downloadedZip, tempDir, destFilename);
            }
            downloadedZip.delete();
        } catch (Exception e) {
            notifyDownloadError(e, url);
        }
    }

    /**
     * Downloads the file at the given URL and stores it in destinationFile
     * (file will be deleted first if it exists).
     * The download stops early when downloads are paused.
     */
    private File downloadFile(String urlPath, File destinationFile) throws IOException, SocketTimeoutException {
        String fileName;
        if (destinationFile != null) {
            if (destinationFile.exists()) {
                destinationFile.delete();
            }
            fileName = destinationFile.getName();
        } else {
            fileName = urlPath.substring(urlPath.lastIndexOf("/") + 1);
        }

        Logger.debug(TAG, "Downloading " + fileName + " from " + urlPath);
        long start = System.currentTimeMillis();

        // Checked before opening the connection so an offline device fails at once instead of
        // waiting out the 15 s connect timeout.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            throw new IOException("Network connection unavailable");
        }

        URL url = new URL(urlPath);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // Both timeouts are in milliseconds. A gap of more than 10 s between received chunks
        // throws SocketTimeoutException.
        urlConnection.setConnectTimeout(15000);
        urlConnection.setReadTimeout(10000);

        // getContentLength returns -1 when the length is unknown or above Integer.MAX_VALUE.
        // Parsing the header as a long keeps sizes over 2 GB usable.
        long lengthOfFile = urlConnection.getContentLength();
        String contentLength = urlConnection.getHeaderField("Content-Length");
        if (lengthOfFile == -1 && contentLength != null) {
            // fall back to the Content-Length header
            try {
                lengthOfFile = Long.parseLong(contentLength);
            } catch (NumberFormatException e) {
                urlConnection.disconnect();
                throw e;
            }
        }
        //connect
        urlConnection.connect();

        int responseCode = urlConnection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            urlConnection.disconnect();
            throw new IOException("Server returned HTTP code " + responseCode);
        }

        // this will be used to write the downloaded data into the file we created
        FileOutputStream fileOutputStream = new FileOutputStream(destinationFile.getPath());
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);

        try {
            InputStream inputStream = urlConnection.getInputStream();

            int len = 0;
            long total = 0;
            byte data[] = new byte[16384];

            // Pause is checked before each read, so it takes effect within one 16 KB chunk. The
            // multiply is done on long before the int cast: 8,192,000 of 16,384,000 bytes gives
            // 50.
            while (sRunning && (len = inputStream.read(data)) > 0) {
                total += len;
                int progress = lengthOfFile > 0 ? (int) (total * 100 / lengthOfFile) : 0;
                sendProgress(fileName, progress, STATUS_IN_PROGRESS);
                bufferedOutputStream.write(data, 0, len);
            }
            if (!sRunning) {
                Logger.debug(TAG, "Download stopped");
                // stopSelf() without a start id stops the service even with start requests still
                // queued. The partial file is still returned and reported below.
                stopSelf();
            }
            notifyDownloadCompleted(fileName);
            bufferedOutputStream.flush();
            return destinationFile;
        } finally {
            // On success the buffer was flushed above, so sync covers the whole file. Closing the
            // buffered stream also closes fileOutputStream.
            try {
                fileOutputStream.getFD().sync();
            } finally {
                bufferedOutputStream.close();
                urlConnection.disconnect();
                Logger.debug(TAG, "Download duration: " + (System.currentTimeMillis() - start) + "ms");
            }
        }
    }

    /**
     * Unzip the given zip file into the given destination folder.
     * If filename is specified, source file will be renamed to this name,
     * otherwise the filename will be kept.
     * Unzipping stops early when downloads are paused.
     */
    private void unzip(File zipFile, File dstFolder, String filename) throws IOException, ArchiveException {
        long start = System.currentTimeMillis();
        FileInputStream fis = new FileInputStream(zipFile);
        ArchiveStreamFactory factory = new ArchiveStreamFactory();
        // Entries are read in sequence: each entry's bytes come from ais until -1 before
        // getNextEntry moves to the next one.
        ArchiveInputStream ais = factory.createArchiveInputStream(ArchiveStreamFactory.ZIP, fis);
        ZipArchiveEntry nextEntry;
        dstFolder.mkdirs();

        Logger.debug(TAG, "Unzipping " + zipFile.getName() + " to " + dstFolder.getAbsolutePath());
        int nbFiles = 0;
        try {
        while (null != (nextEntry = (ZipArchiveEntry) ais.getNextEntry())) {

            int len;
            byte[] buffer = new byte[8192];
            String outputFilename = nextEntry.getName();
            // With a filename given, every entry is written to that one name, so it suits only
            // single-entry archives.
            if (filename != null) {
                outputFilename = filename;
            }
            // Throws for entry names that resolve outside dstFolder, such as "../x", which aborts
            // the whole unzip.
            FileOutputStream fileOutputStream = new FileOutputStream(resolveEntryFile(dstFolder, outputFilename));
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            try {
                // we unzip to the file's output stream directly
                while (sRunning && (len = ais.read(buffer)) != -1) {
                    bufferedOutputStream.write(buffer, 0, len);
                }
                if (!sRunning) {
                    Logger.debug(TAG, "Unzip stopped");
                    stopSelf();
                }

                bufferedOutputStream.flush();
                // Counts every entry opened for writing, including ones cut short by a pause.
                nbFiles++;
                Logger.debug(TAG, "Unzipped " + nextEntry.getName());
            } finally {
                try {
                    fileOutputStream.getFD().sync();
                } finally {
                    bufferedOutputStream.close();
                }
                // must not close ais here or the effect is that only the first file is ever unzipped
            }
        }
        } finally {
            // Also closes fis.
            ais.close();
        }
        Logger.debug(TAG, "Unzip duration: " + (System.currentTimeMillis() - start) + "ms");
        // Reports the zip's name, not the names of the extracted files.
        notifyUnzipCompleted(zipFile.getName(), nbFiles);
    }

    /**
     * Resolves the output file of a zip entry, making sure it lies inside the destination folder.
     */
    private static File resolveEntryFile(File dstFolder, String entryName) throws IOException {
        // Canonical paths resolve ".." and symbolic links before the prefix test.
        File outputFile = new File(dstFolder, entryName);
        String folderPath = dstFolder.getCanonicalPath();
        // Without the trailing separator, a sibling such as "/data/maps2/x" would pass as being
        // inside "/data/maps".
        if (!folderPath.endsWith(File.separator)) {
            folderPath += File.separator;
        }
        if (!outputFile.getCanonicalPath().startsWith(folderPath)) {
            throw new IOException("Zip entry is outside of the destination folder: " + entryName);
        }
        return outputFile;
    }

    /**
     * Affects every running and later download until resumeDownloads is called.
     */
    public static synchronized void pauseDownloads() {
        sRunning = false;
    }

    public static synchronized void resumeDownloads() {
        sRunning = true;
    }
}
