/*
 * Launch-flow tests that start the app from its launcher intent through StartApp.launch, which
 * returns the activity the launch ends on. The application is created lazily, so storage can be
 * set up and emptied before the app first touches it. Background tasks run on a thread pool, so
 * the tests poll for their results. The cases cover a fresh install, a device without Bluetooth, a
 * registered start showing the form-config modules, and the home signal icon opening the
 * communication settings.
 */
package com.belvaren.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.Collect;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.belvaren.StartApp;
import com.belvaren.demo.R;
import com.belvaren.ui.fragment.CommunicationSettingsFragment;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SplashscreenActivityTest {

    private Application app;

    @Before
    public void createApplication() {
        // A fresh device: shared storage mounted and empty (the sandbox keeps Collect's paths).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // deleteQuietly does not throw when the folder does not exist yet.
        FileUtils.deleteQuietly(new File(Collect.ODK_ROOT));
        // Each test's background tasks on threads of their own: the asset copy then sleeps a minute.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        // This call creates the application, now that storage is mounted and empty.
        app = RuntimeEnvironment.getApplication();
    }

    private Intent launcherIntent() {
        // The same intent the launcher would send, obtained from the package manager for this
        // package.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void freshInstallStartsWithoutTcpipConfigAndEndsOnRegistrationWhoseScanRunsThroughCm() throws Exception {
        // A fresh install starts with no TCP/IP config in the forms folder.
        assertFalse(new File(Collect.FORMS_PATH, "tcpipconfig.properties").exists());

        // An unregistered start ends on the registration wizard.
        assertTrue(StartApp.launch(launcherIntent()) instanceof RegistrationActivity);
        // The wizard asks CMService through its CmClient; CM's answer starts the beacon scan.
        for (int i = 0; i < 100 && !BluetoothAdapter.getDefaultAdapter().isDiscovering(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void aPhoneWithoutBluetoothStartsToo() throws Exception {
        // With Bluetooth reported as unsupported, the launch must still reach the wizard without
        // an adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);

        assertTrue(StartApp.launch(launcherIntent()) instanceof RegistrationActivity);
    }

    @Test
    public void registeredStartEndsOnHomeWithTheModulesOfFormConfig() throws Exception {
        RegistrationActivity registration = (RegistrationActivity) StartApp.launch(launcherIntent());
        // Marks the registration as complete directly, skipping the wizard steps.
        registration.onRegistrationSucceeded();
        assertTrue(StartApp.launch(launcherIntent()) instanceof HomeActivity);

        // The first home screen copies the config assets into the forms folder in the background.
        File formConfig = new File(Collect.FORMS_PATH, "formconfig.properties");
        // The copy runs on a pool thread, so only sleeping is needed; a non-zero length shows
        // writing has begun but not that it has ended.
        for (int i = 0; i < 100 && formConfig.length() == 0; i++) {
            Thread.sleep(100);
        }
        // The extra 200 ms gives the copy time to finish the rest of the file.
        Thread.sleep(200);
        // A second launch builds home from the copied config.
        Activity home = StartApp.launch(launcherIntent());

        // Each of the three module buttons must be visible with the copied config.
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_home_maps).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_home_marlinweather).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_home_email).getVisibility());
    }

    @Test
    public void homeSignalIconOpensTheCommunicationSettings() throws Exception {
        ((RegistrationActivity) StartApp.launch(launcherIntent())).onRegistrationSucceeded();
        Activity home = StartApp.launch(launcherIntent());

        // The click's startActivity is recorded by the shadow, and the next line launches that
        // intent.
        home.findViewById(R.id.img_home_thoriumSignalStrength).performClick();
        Activity settings = StartApp.launch(shadowOf(home).getNextStartedActivity());

        assertTrue(settings instanceof CommunicationSettingsActivity);
        // The settings screen must host the communication settings fragment in its container.
        assertTrue(((CommunicationSettingsActivity) settings).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_communicationsettings) instanceof CommunicationSettingsFragment);
    }
}
