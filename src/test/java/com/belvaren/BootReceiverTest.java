/*
 * Checks that a boot-completed broadcast makes the app's receiver start the splash screen as a new
 * task.
 */
package com.belvaren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.belvaren.ui.SplashscreenActivity;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @Test
    public void bootStartsTheSplashScreenInANewTask() {
        Application app = RuntimeEnvironment.getApplication();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Calls the first receiver registered for the boot intent directly, as the system would
        // after boot.
        shadowOf(app).getReceiversForIntent(boot).get(0).onReceive(app, boot);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashscreenActivity.class.getName(), started.getComponent().getClassName());
        // The mask checks only the new-task bit, which Android requires when an activity is
        // started from outside an activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
