/*
 * Runs the database report and diagnostics admin screens against a CM instance that is bound but
 * never started, with the web service configured as CM's endpoint. runRequestOf finds the service
 * Intent the screen started, runs that service itself, and waits for the result text.
 * uploadedResponses collects everything the web service received, so each report is checked on
 * screen and as uploaded.
 */
package com.belvaren.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.Collect;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.belvaren.cm.service.CMService;
import com.belvaren.data.contact.Message2;
import com.belvaren.data.util.EmailDao;
import com.belvaren.demo.R;

import webservice.WebServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class AdminReportsTest {

    private Application app;
    private WebServiceStandIn web;
    private ServiceController<CMService> cm;

    @Before
    public void startWebServiceAndCm() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Rooted in the app's cache folder, so the web service's files live with the app's other
        // data.
        web = new WebServiceStandIn(new File(app.getCacheDir(), "web"), 0);
        web.start();
        web.configure(new File(Collect.FORMS_PATH, "tcpipconfig.properties"));
        // Only created, not started, so CM runs no polling of its own; it just serves the binding
        // below.
        cm = Robolectric.buildService(CMService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CMService.class),
                cm.get().onBind(new Intent(app, CMService.class)));
    }

    @After
    public void stopWebServiceAndCm() {
        cm.destroy();
        web.stop();
    }

    /** Runs the MM request the screen started, and waits until the screen shows its result. */
    @SuppressWarnings("unchecked")
    private String runRequestOf(Activity screen, String action, int resultView) throws Exception {
        Intent request;
        // Started services are consumed in order until one matches the action. If none matches,
        // getNextStartedService runs out and request.getAction() throws.
        do {
            request = shadowOf(app).getNextStartedService();
        } while (!action.equals(request.getAction()));
        // The matched service class is built by name with the original Intent and started, because
        // Robolectric records started services without running them.
        Robolectric.buildService((Class<? extends Service>) Class.forName(request.getComponent().getClassName()), request)
                .create().startCommand(0, 1);
        TextView result = (TextView) screen.findViewById(resultView);
        // Polls every 100 ms, at most 300 times (about 30 s), until the result view shows text.
        for (int i = 0; i < 300 && result.getText().length() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.getText().toString();
    }

    private String uploadedResponses() throws Exception {
        StringBuilder all = new StringBuilder();
        File[] responses = web.getFolder("responses").listFiles();
        // The null check covers a responses folder that was never created.
        for (int i = 0; responses != null && i < responses.length; i++) {
            all.append(FileUtils.readFileToString(responses[i], "UTF-8"));
        }
        return all.toString();
    }

    @Test
    public void databaseReportCountsTheEmailsTheAppHolds() throws Exception {
        ArrayList<String> to = new ArrayList<String>();
        to.add("skipper@vessel.example");
        EmailDao.insertEmail(app, new Message2(to, null, "catch", "two boxes", 1, new Date()));
        Cursor emails = app.getContentResolver().query(EmailDao.contentUri, null, null, null, null);
        // The expected counts are queried at test time, so emails already in the database are
        // counted as well; status "1" is what the report counts as drafts.
        Cursor drafts = app.getContentResolver().query(EmailDao.contentUri, null, "EMAIL_STATUS = ?",
                new String[] { "1" }, null);
        Activity screen = Robolectric.buildActivity(AdminGenerateDatabaseReportActivity.class).setup().get();

        String report = runRequestOf(screen, "action_mm_run_db_report", R.id.txt_generateDatabaseReport_result);

        assertTrue(report, report.contains("Total Emails: " + emails.getCount() + "\n"));
        assertTrue(report, report.contains("Drafts: " + drafts.getCount() + "\n"));
        assertTrue(uploadedResponses().contains("Total Emails: " + emails.getCount()));
    }

    @Test
    public void diagnosticsWritesItsReportAndHandsItToCm() throws Exception {
        Activity screen = Robolectric.buildActivity(AdminRunDiagnosticsActivity.class).setup().get();

        String shown = runRequestOf(screen, "action_mm_run_diags", R.id.txt_runDiagnostics_result);

        // Exactly one file is expected in the app's external output folder, and its name must
        // start with RunDiagnostics.
        File[] reports = app.getExternalFilesDir("output").listFiles();
        assertTrue(reports.length == 1 && reports[0].getName().startsWith("RunDiagnostics"));
        String written = FileUtils.readFileToString(reports[0], "UTF-8");
        assertTrue(written, written.contains("App Version: 2.1.1_demo 171"));
        assertTrue(shown, shown.contains("App Version: 2.1.1_demo 171"));
        assertTrue(uploadedResponses().contains("App Version"));
    }
}
