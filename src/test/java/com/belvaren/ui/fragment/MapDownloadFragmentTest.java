/*
 * Robolectric tests of map downloads served by a local WebServiceStandIn. One test fetches a tiles
 * zip and a zone zip through MapDownloadFragment and MapDownloadService, then checks that they
 * were unpacked and loaded; the other checks that a zip entry with a parent-directory path is
 * rejected. Each test gets a fresh server in a temporary folder, configured through
 * tcpipconfig.properties, and serveZip writes one-entry zips into its www folder.
 * runStartedServices replays the intents queued by startService on one service instance, because
 * Robolectric only records started services.
 */
package com.belvaren.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.belvaren.AppConstants;
import com.belvaren.data.util.ZoneDbUtil;
import com.belvaren.demo.R;
import com.belvaren.map.receiver.ResultCallbackReceiver;
import com.belvaren.map.service.MapDownloadService;
import com.belvaren.map.zone2.MapConstants;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.Collect;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import webservice.WebServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class MapDownloadFragmentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WebServiceStandIn web;

    @Before
    public void startWebService() throws Exception {
        web = new WebServiceStandIn(tmp.newFolder("web"), 0);
        web.start();
        web.configure(new File(Collect.FORMS_PATH, "tcpipconfig.properties"));
        // The www folder must exist before serveZip writes files into it.
        web.getFolder("www").mkdirs();
    }

    @After
    public void stopWebService() {
        web.stop();
    }

    private void serveZip(String name, String entry, String content) throws Exception {
        // Writes a single entry holding the UTF-8 content; closing the stream completes the zip
        // file.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(web.getFolder("www"), name)))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }

    /** One service instance takes the queued intents in turn, as an IntentService does. */
    private static void runStartedServices() {
        // The service is built and created once, so state held by the instance carries over
        // between intents.
        MapDownloadService service = Robolectric.buildIntentService(MapDownloadService.class).create().get();
        Intent started;
        // getNextStartedService removes each intent it returns, so the loop ends when the queue is
        // empty, including any intents started while earlier ones were handled.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // onHandleIntent is protected, so it is called by reflection; idling afterwards
            // delivers any results posted to the main looper.
            ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, started));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadUnpacksTheTilesAndLoadsTheZones() throws Exception {
        // With this executor, AsyncTasks run on the calling thread when executed, so the
        // fragment's background work finishes within the click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        serveZip("east.zip", "tiles.mbtiles", "tiles");
        // The zone zip carries the text of the zone file that ZoneFileLoaderTest.writeZoneFile
        // produces for Z7 with SQUARE.
        serveZip("zones.zip", "Z7.zone", FileUtils.readFileToString(
                com.belvaren.map.zone2.ZoneFileLoaderTest.writeZoneFile("Z7", com.belvaren.map.zone2.ZoneFileLoaderTest.SQUARE),
                StandardCharsets.UTF_8));
        // Deleting any Z7.zone already present means the getZone check below depends on this
        // download.
        new File(AppConstants.ODK_UPDATE_DIR, "Z7.zone").delete();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MapDownloadFragment fragment = new MapDownloadFragment();
        fragment.show(activity.getSupportFragmentManager(), "download");
        shadowOf(Looper.getMainLooper()).idle();

        // Choosing the east region and pressing download queues the service intents; afterwards
        // the tiles.mbtiles entry of east.zip must appear as cmap_cache.mbtiles, and zone Z7 must
        // load.
        fragment.getDialog().findViewById(R.id.map_download_region_east).performClick();
        fragment.getDialog().findViewById(R.id.btn_map_download).performClick();
        runStartedServices();

        assertEquals("tiles", FileUtils.readFileToString(new File(MapConstants.MBTILES_DIR, "cmap_cache.mbtiles"),
                StandardCharsets.UTF_8));
        assertNotNull(ZoneDbUtil.getZone("Z7"));
    }

    @Test
    public void zipEntryOutsideTheTargetFolderIsRefused() throws Exception {
        serveZip("zones.zip", "../escaped.zone", "{}");
        // A one-element array lets the anonymous listener store the status that the test reads
        // after the services have run.
        final int[] status = {0};
        ResultCallbackReceiver receiver = new ResultCallbackReceiver(new Handler(Looper.getMainLooper()));
        receiver.setListener(new ResultCallbackReceiver.ResultListener() {
            @Override
            public void onResult(int resultCode, Bundle resultData) {
                status[0] = resultData.getInt(MapDownloadService.EXTRA_STATUS);
            }
        });
        // Only the zones action is started here; the receiver gets its result through a handler on
        // the main looper.
        MapDownloadService.startDownload(RuntimeEnvironment.getApplication(), MapDownloadService.ACTION_ZONES,
                web.getBaseUrl() + "zones.zip", receiver);
        runStartedServices();

        assertEquals(MapDownloadService.STATUS_ERROR, status[0]);
        // The entry "../escaped.zone" would land in the parent of ODK_UPDATE_DIR; the error status
        // and the missing file together show it was not written.
        assertFalse(new File(new File(AppConstants.ODK_UPDATE_DIR).getParentFile(), "escaped.zone").exists());
    }
}
