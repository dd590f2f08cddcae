/*
 * Checks that counters survive reopening the screen. A counter's value is read back by a fresh
 * activity. A counter added after the static id seed is reset to zero must not replace or change
 * the one already stored. External storage is reported mounted before each test.
 */
package com.belvaren.ui;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvaren.demo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Counters: one added and counted up is there again when the screen is opened anew.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CounterActivityTest {

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void countedValueIsKept() {
        CounterActivity counters = Robolectric.buildActivity(CounterActivity.class).setup().get();
        // The content view's first child is the layout root, and the root's first child is the add
        // button.
        ViewGroup root = (ViewGroup) ((ViewGroup) counters.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(0).performClick(); // Add counter
        ViewGroup counter = (ViewGroup) ((ViewGroup) counters.findViewById(R.id.counterContainer)).getChildAt(0);
        counter.getChildAt(1).performClick(); // +
        counter.getChildAt(1).performClick();
        counter.getChildAt(3).performClick(); // -
        counter.getChildAt(1).performClick();
        // Three presses of + and one of - move the value 1, 2, 1, 2.
        assertEquals("2", ((TextView) counter.findViewById(R.id.counterView)).getText().toString());

        // A second activity instance has none of the first one's views, so this value can only
        // come from what was saved.
        CounterActivity again = Robolectric.buildActivity(CounterActivity.class).setup().get();
        ViewGroup shown = (ViewGroup) ((ViewGroup) again.findViewById(R.id.counterContainer)).getChildAt(0);
        assertEquals("2", ((TextView) shown.findViewById(R.id.counterView)).getText().toString());
    }

    @Test
    public void aCounterAddedAfterARestartLeavesTheStoredOneAlone() {
        CounterActivity counters = Robolectric.buildActivity(CounterActivity.class).setup().get();
        ((ViewGroup) ((ViewGroup) counters.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        ViewGroup counter = (ViewGroup) ((ViewGroup) counters.findViewById(R.id.counterContainer)).getChildAt(0);
        counter.getChildAt(1).performClick();
        counter.getChildAt(1).performClick();

        // Resetting the static seed makes the next counter take its id the way a freshly started
        // process would.
        CounterActivity.counterIdSeed = 0.0; // a new process
        CounterActivity restarted = Robolectric.buildActivity(CounterActivity.class).setup().get();
        ((ViewGroup) ((ViewGroup) restarted.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();

        // A third instance shows what is stored after both screens added a counter.
        ViewGroup shown = (ViewGroup) Robolectric.buildActivity(CounterActivity.class).setup().get()
                .findViewById(R.id.counterContainer);
        assertEquals(2, shown.getChildCount());
        ((ViewGroup) shown.getChildAt(0)).getChildAt(1).performClick(); // + on the stored one
        // The stored counter was at 2, so one + gives 3. The counter added after the restart was
        // never pressed and stays at 0.
        assertEquals("3", ((TextView) shown.getChildAt(0).findViewById(R.id.counterView)).getText().toString());
        assertEquals("0", ((TextView) shown.getChildAt(1).findViewById(R.id.counterView)).getText().toString());
    }
}
