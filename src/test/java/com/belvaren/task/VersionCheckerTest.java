/*
 * Serves a version.txt through WebServiceStandIn, points VersionChecker at it through a system
 * property, and records which listener callback fires. The checker reads the "thorium : 172" line
 * and reports 172 as an available update.
 */
package com.belvaren.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import webservice.WebServiceStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VersionCheckerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WebServiceStandIn web;

    @After
    public void stopWebService() {
        // Clearing the property keeps the URL from reaching later tests that run in the same JVM.
        System.clearProperty("thorium.version.url");
        web.stop();
    }

    @Test
    public void aNewerPublishedVersionIsReportedAsAnUpdate() throws Exception {
        web = new WebServiceStandIn(tmp.newFolder("web"), 0);
        web.start();
        File www = web.getFolder("www");
        www.mkdirs();
        // Only the second line holds the version; the first line is text that the checker must
        // skip over.
        Files.write(new File(www, "version.txt").toPath(),
                "release notes\nthorium : 172\n".getBytes(StandardCharsets.UTF_8));
        System.setProperty("thorium.version.url", web.getBaseUrl() + "version.txt");

        // 0 means no callback ran, and -1 and -2 mark the up-to-date and error paths, so a failure
        // shows which path was taken.
        final int[] update = {0};
        VersionChecker checker = new VersionChecker(new VersionChecker.VersionListener() {
            @Override
            public void onUpToDate() {
                update[0] = -1;
            }

            @Override
            public void onUpdateAvailable(int lastVersionNumber) {
                update[0] = lastVersionNumber;
            }

            @Override
            public void onError(Exception e) {
                update[0] = -2;
            }
        });
        checker.execute();
        // get() blocks until the background check finishes; idling the main looper then runs the
        // completion work posted there before the result is checked.
        checker.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(172, update[0]);
    }
}
