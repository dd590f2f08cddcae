package com.belvaren.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.obvavik.utils.Logger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.Collect;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import webservice.WebServiceStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebServiceUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WebServiceStandIn web;
    private File config;
    private Context context;

    @Before
    public void startWebService() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // as the application does at start
        Logger.setLogFilePath(new File(context.getFilesDir(), "ErrorLog.log").getPath());
        web = new WebServiceStandIn(tmp.newFolder("web"), 0);
        web.start();
        config = new File(Collect.FORMS_PATH, "tcpipconfig.properties");
        web.configure(config);
    }

    @After
    public void stopWebService() {
        web.stop();
    }

    @Test
    public void diagnosticResponseReachesTheServiceAsTheJsonTheCodeBuilds() throws Exception {
        // The arguments map into the JSON as follows: (short) 12 becomes RequestId, 1 becomes
        // CommandType, 4242 becomes ThoriumId, the address becomes Email and "ping ok" becomes
        // ResponseData. The file name is not among the checked fields.
        assertTrue(WebServiceUtil.sendDiagnosticResponse(context, (short) 12, 1, 4242,
                "skipper@boat.example", "RunDiagnostics.txt", "ping ok"));

        File[] stored = web.getFolder("responses").listFiles();
        assertEquals(1, stored.length);
        JSONObject sent = new JSONObject(new String(Files.readAllBytes(stored[0].toPath()), StandardCharsets.UTF_8));
        assertEquals(1, sent.getInt("CommandType"));
        assertEquals(12, sent.getInt("RequestId"));
        assertEquals(4242, sent.getLong("ThoriumId"));
        assertEquals("skipper@boat.example", sent.getString("Email"));
        assertEquals("ping ok", sent.getString("ResponseData"));
        // The date must have the "/Date(digits-0400)/" form, with the fixed -0400 offset.
        assertTrue(sent.getString("Date").matches("/Date\\(\\d+-0400\\)/"));
    }

    @Test
    public void anHttpErrorStatusIsReportedAsAFailedSend() throws Exception {
        Properties props = new Properties();
        props.setProperty("url", web.getBaseUrl() + "nowhere/");
        try (FileOutputStream out = new FileOutputStream(config)) {
            props.store(out, null);
        }

        assertFalse(WebServiceUtil.sendDiagnosticResponse(context, (short) 12, 1, 4242,
                "skipper@boat.example", "RunDiagnostics.txt", "ping ok"));
        // File.listFiles gives null when the folder does not exist, so no response was stored.
        assertEquals(null, web.getFolder("responses").listFiles());
    }

    @Test
    public void uploadedFileArrivesWhole() throws Exception {
        File report = tmp.newFile("CLSA_crash.txt");
        // The content is 70000 bytes, more than 64 KiB, and its values change from byte to byte,
        // so a cut or altered upload fails the comparison.
        byte[] content = new byte[70000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 31);
        }
        Files.write(report.toPath(), content);

        assertTrue(WebServiceUtil.uploadFileCommand(context, "4242", null, report, 11));

        // The copy is expected under a folder named by the first argument, "4242", and it keeps
        // the uploaded file's own name.
        assertArrayEquals(content, Files.readAllBytes(new File(web.getFolder("files"), "4242/CLSA_crash.txt").toPath()));
    }
}
