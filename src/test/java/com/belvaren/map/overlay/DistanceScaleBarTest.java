/*
 * Checks DistanceScaleBar's label text for scale lengths, once in its default metric units and
 * once after switching to nautical miles.
 */
package com.belvaren.map.overlay;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DistanceScaleBarTest {

    @Test
    public void lengthsBetweenTheThresholdsKeepOneDecimal() {
        Context context = RuntimeEnvironment.getApplication();
        DistanceScaleBar bar = new DistanceScaleBar(new MapView(context), context);
        // 300 m gives "0.3 km", one decimal place.
        assertEquals("0.3 km", bar.scaleBarLengthText(300));

        bar.setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.nautical);
        // A nautical mile is 1852 m, so 926 m is exactly half of one: "0.5 nm".
        assertEquals("0.5 nm", bar.scaleBarLengthText(926));
    }
}
