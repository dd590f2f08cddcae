/*
 * Robolectric tests that drive UserPreferencesActivity's controls and check its views and the
 * "shared_preferences" file. They cover the unit and position-format radio choices, the editable
 * prefix of the unit email address, the position-reporting switch when the modem call returns an
 * error, and the release of the service binding when the screen closes. Tests that need stored
 * state commit it before building the activity, so the screen reads it during setup. Two tests set
 * the build model with ShadowBuild before the screen is built.
 */
package com.belvaren.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;

import com.belvaren.AppConstants;
import com.belvaren.demo.R;

@RunWith(RobolectricTestRunner.class)
public class UserPreferencesActivityTest {

    @Test
    public void chosenSpeedUnitAndPositionFormatAreStored() {
        UserPreferencesActivity preferences = Robolectric.buildActivity(UserPreferencesActivity.class).setup().get();
        // Knots and degrees-minutes are the defaults.
        assertTrue(((RadioButton) preferences.findViewById(R.id.radioKnotsOption)).isChecked());

        // No save step follows these clicks, so the test expects each choice to be written as soon
        // as it is made.
        preferences.findViewById(R.id.radioKmOption).performClick();
        preferences.findViewById(R.id.radioLocationPrefthree).performClick();

        SharedPreferences prefs = preferences.getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
        // Both choices are stored as the int 3; reading with -1 as the fallback makes a missing
        // key fail instead of matching a default.
        assertEquals(3, prefs.getInt("speed_unit_preference", -1));
        assertEquals(3, prefs.getInt("settings_location_user_preference", -1));
    }

    @Test
    public void aNewUnitEmailPrefixIsSavedAndShown() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
        // The id is committed before the activity is built, so the address composed during setup
        // already contains it.
        prefs.edit().putString("SHARED_PREF_KEY_REGISTRATION_THORIUMID", "307120").commit();
        UserPreferencesActivity preferences = Robolectric.buildActivity(UserPreferencesActivity.class).setup().get();
        TextView unit = (TextView) preferences.findViewById(R.id.txt_pref_unit_email_marquee);
        assertEquals("captain.307120@tracker-us.example", unit.getText().toString());

        preferences.findViewById(R.id.btn_edit_unit_email).performClick();
        // The click posts the dialog to the main looper; idling it lets getLatestAlertDialog
        // return that dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.txt_pref_email_prefix)).setText("skipperjo");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Only the part before the dot changes, while the id and domain stay; the preference holds
        // the bare prefix, not the whole address.
        assertEquals("skipperjo.307120@tracker-us.example", unit.getText().toString());
        assertEquals("skipperjo", prefs.getString("SHARED_PREF_KEY_EMAIL_ADDRESS_PREFIX", null));
    }

    @Test
    public void positionReportsTheModemFailsToStopStayOn() {
        ShadowBuild.setModel("iX101");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
        prefs.edit().putBoolean("SHARED_PREF_KEY_REGULAR_POSITION_REPORTING", true).commit();
        UserPreferencesActivity preferences = Robolectric.buildActivity(UserPreferencesActivity.class).setup().get();
        Switch reporting = (Switch) preferences.findViewById(R.id.switch_regular_position_reporting);

        // The click tries to turn reporting off. The callback is then fed an error return code as
        // the modem's answer, so the switch and the stored flag must both end up on again.
        reporting.performClick();
        preferences.onRepeatedPdrSetupStatus(IrdSvcReturnCode.IRID_SVC_RET_INVALID_PARAMETER);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(reporting.isChecked());
        assertTrue(prefs.getBoolean("SHARED_PREF_KEY_REGULAR_POSITION_REPORTING", false));
    }

    @Test
    public void closingTheScreenReleasesItsBindingToTheMessenger() {
        ShadowBuild.setModel("iX101");
        ActivityController<UserPreferencesActivity> screen = Robolectric.buildActivity(UserPreferencesActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // After setup and one idle, exactly one service connection is bound; tearing the screen
        // down through destroy must leave none.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());

        screen.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }
}
