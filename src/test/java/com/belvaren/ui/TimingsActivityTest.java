/*
 * Robolectric tests that type values into TimingsActivity's timing fields, pause the activity, and
 * then read the "timing_shared_pref" file to see what was stored. The first test also times
 * TimingUtils.pauseFromPreference against the value just saved. Each test builds its own activity
 * and asserts only after controller.pause().
 */
package com.belvaren.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.belvaren.demo.R;
import com.belvaren.util.TimingUtils;

@RunWith(RobolectricTestRunner.class)
public class TimingsActivityTest {

    @Test
    public void typedTimingsAreStoredAndTimingUtilsWaitsForThem() {
        ActivityController<TimingsActivity> controller = Robolectric.buildActivity(TimingsActivity.class).setup();
        TimingsActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.edttxt_timings_cmservice)).setText("30");
        // An emptied field drops its key, so readers fall back to their own default.
        ((EditText) activity.findViewById(R.id.edttxt_timings_bt_init)).setText("");
        // Pausing is the step these tests rely on to write the typed fields out, so reading the
        // preferences before it would not see this test's input.
        controller.pause();

        SharedPreferences timings = activity.getSharedPreferences("timing_shared_pref", Context.MODE_PRIVATE);
        assertEquals(30, timings.getInt("timing_cmservice_key", -1));
        assertFalse(timings.contains("timing_bt_init_key"));

        long start = System.nanoTime();
        // The stored 30 ms must be used rather than the 5000 ms fallback: the wait has to be at
        // least 30 ms and under 2000 ms, which the default would exceed.
        TimingUtils.pauseFromPreference(activity, "timing_cmservice_key", 5000);
        // The nanoTime difference divided by 1,000,000 gives whole milliseconds.
        long waitedMs = (System.nanoTime() - start) / 1000000;
        assertTrue("waited " + waitedMs + " ms", waitedMs >= 30 && waitedMs < 2000);
    }

    @Test
    public void aTimingThatIsNotAnIntFallsBackToItsDefaultAndTheOthersAreStored() {
        ActivityController<TimingsActivity> controller = Robolectric.buildActivity(TimingsActivity.class).setup();
        TimingsActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.edttxt_timings_cmservice)).setText("3000000000");
        ((EditText) activity.findViewById(R.id.edttxt_timings_bt_init)).setText("-");
        ((EditText) activity.findViewById(R.id.edttxt_timings_bt_status)).setText("40");
        controller.pause();

        SharedPreferences timings = activity.getSharedPreferences("timing_shared_pref", Context.MODE_PRIVATE);
        // "3000000000" is larger than Integer.MAX_VALUE (2147483647) and "-" has no digits, so
        // neither parses as an int and both keys stay absent, while the valid 40 in the third
        // field is still saved.
        assertFalse(timings.contains("timing_cmservice_key") || timings.contains("timing_bt_init_key"));
        assertEquals(40, timings.getInt("timing_bt_status_key", -1));
    }
}
