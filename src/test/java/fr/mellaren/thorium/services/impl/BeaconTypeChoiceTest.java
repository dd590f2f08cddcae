/*
 * Each test writes a beacon type string into settings_beacon_type_user_preference, creates
 * CMService through Robolectric, reads its private thoriumService field by reflection and destroys
 * the service. It then compares that field's class: "TRITON" gives TritonThoriumService and "TST"
 * gives TstLeoThoriumService.
 */
package fr.mellaren.thorium.services.impl;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.belvaren.cm.service.CMService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * CMService picks the beacon service the beacon type preference names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BeaconTypeChoiceTest {

    private Class<?> serviceFor(String beaconType) {
        // commit() writes synchronously, so the value is stored before the service is created on
        // the next line.
        RuntimeEnvironment.getApplication().getSharedPreferences("shared_preferences", Context.MODE_PRIVATE)
                .edit().putString("settings_beacon_type_user_preference", beaconType).commit();
        ServiceController<CMService> controller = Robolectric.buildService(CMService.class).create();
        // The field is read right after create(), so the choice must already be made once onCreate
        // has returned.
        Object service = ReflectionHelpers.getField(controller.get(), "thoriumService");
        // Only the class of the chosen object is needed afterwards, so the service can be
        // destroyed first.
        controller.destroy();
        return service.getClass();
    }

    @Test
    public void tritonPreferencePicksTheTritonService() {
        assertEquals(TritonThoriumService.class, serviceFor("TRITON"));
    }

    @Test
    public void tstPreferencePicksTheTstLeoService() {
        assertEquals(TstLeoThoriumService.class, serviceFor("TST"));
    }
}
