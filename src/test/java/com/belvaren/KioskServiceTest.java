/*
 * Tests that the kiosk service, with kiosk mode on, brings the home activity back while another
 * app is in front, holds off for fifteen minutes when started with the white-list extra, and
 * starts nothing once destroyed. Setup fakes a launcher and a foreground process of another
 * package, and installs a security manager that refuses System.exit so the restart path cannot end
 * the test JVM. The service polls on its own thread, so the tests wait with real sleeps, while the
 * white-list delay runs on the main looper and is advanced with idleFor.
 */
package com.belvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.security.Permission;
import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.belvaren.ui.HomeActivity;
import com.belvaren.util.KioskUtils;

@RunWith(RobolectricTestRunner.class)
public class KioskServiceTest {

    private Application app;
    /**
     * Kept so teardown can put back the manager in place before the test.
     */
    private SecurityManager securityManager;
    private ServiceController<KioskService> kiosk;

    @Before
    public void putAnotherAppInFront() {
        app = RuntimeEnvironment.getApplication();
        // The device's launcher, and another app's process in the foreground.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "Launcher";
        // Resolves the home intent to a launcher of another package.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(home, launcher);
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo();
        other.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        other.pkgList = new String[] { "com.example.browser" };
        // The only running process is another package in the foreground, the case in which the
        // first test expects home to be brought back.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(other));
        // KioskUtils.restartApp ends the process after starting the activity; the test JVM stays.
        securityManager = System.getSecurityManager();
        // checkPermission allows everything so installing this manager blocks nothing else; only
        // checkExit refuses.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        // The exit refused above ends the polling thread; no crash report is written for it.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @After
    public void stopKioskAndRestoreExit() throws Exception {
        kiosk.destroy();
        // The polling thread sees the stop after its current 2 s pause.
        Thread.sleep(2500);
        // Restored after the sleep, so an exit the polling thread tries during its last pass is
        // still refused.
        System.setSecurityManager(securityManager);
    }

    private Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void kioskModeBringsHomeBackInFrontOfAnotherApp() throws Exception {
        KioskUtils.setKioskMode(app, true);
        kiosk = Robolectric.buildService(KioskService.class).create().startCommand(0, 1);
        Intent started = null;
        // Waits up to 50 × 100 ms, about 5 s, for the first started activity; if none comes,
        // started stays null and the assertion line throws.
        for (int i = 0; i < 50 && started == null; i++) {
            Thread.sleep(100);
            started = nextStartedActivity();
        }
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void whiteListLetsASystemScreenStayInFrontForFifteenMinutes() throws Exception {
        KioskUtils.setKioskMode(app, true);
        // The white-list extra makes the service leave the foreground app alone for a while.
        kiosk = Robolectric.buildService(KioskService.class, new Intent().putExtra(KioskUtils.WHITE_LIST_KEY, true))
                .create().startCommand(0, 1);
        // 2.5 s covers one 2 s polling pause, so the service has had a chance to act and did not.
        Thread.sleep(2500);
        assertNull(nextStartedActivity());

        // Advances the main looper's clock by fifteen minutes, running the delayed task that ends
        // the white-list time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertEquals(HomeActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aStoppedKioskStartsNothingWhenItsWhiteListTimeEnds() throws Exception {
        KioskUtils.setKioskMode(app, true);
        kiosk = Robolectric.buildService(KioskService.class, new Intent().putExtra(KioskUtils.WHITE_LIST_KEY, true))
                .create().startCommand(0, 1);
        // Destroyed before the white-list time ends; the sleep lets the polling thread see the
        // stop.
        kiosk.destroy();
        Thread.sleep(2500);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        // Nothing is started, so ending the white-list time has no effect once the service is
        // destroyed.
        assertNull(nextStartedActivity());
    }
}
