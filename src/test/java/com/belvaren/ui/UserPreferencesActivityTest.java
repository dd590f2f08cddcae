package com.belvaren.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.belvaren.AppConstants;
import com.belvaren.demo.R;

@RunWith(RobolectricTestRunner.class)
public class UserPreferencesActivityTest {

    @Test
    public void chosenSpeedUnitAndPositionFormatAreStored() {
        UserPreferencesActivity preferences = Robolectric.buildActivity(UserPreferencesActivity.class).setup().get();
        // Knots and degrees-minutes are the defaults.
        assertTrue(((RadioButton) preferences.findViewById(R.id.radioKnotsOption)).isChecked());

        preferences.findViewById(R.id.radioKmOption).performClick();
        preferences.findViewById(R.id.radioLocationPrefthree).performClick();

        SharedPreferences prefs = preferences.getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
        assertEquals(3, prefs.getInt("speed_unit_preference", -1));
        assertEquals(3, prefs.getInt("settings_location_user_preference", -1));
    }
}
