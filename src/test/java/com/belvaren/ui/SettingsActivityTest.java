/*
 * Tests the password gate in front of the admin console. The test first stores a GPS date in
 * shared preferences, since the password is derived from that date. It opens the settings list,
 * finds the admin row by its label, and clicks it to show the authentication dialog. It then
 * enters a wrong password and the derived one, checking the toast and that the console opens with
 * its categories.
 */
package com.belvaren.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.belvaren.AppConstants;
import com.belvaren.demo.R;
import com.belvaren.util.DisplayUtils;
import com.belvaren.util.KioskUtils;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SettingsActivity settings;

    private View openAdminPasswordDialog() {
        // Assigns the settings field used later in the test, so this helper must run before
        // settings is used.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = (ListView) settings.findViewById(R.id.listview_settings_settingsList);
        String admin = settings.getString(R.string.settings_admin);
        int position = 0;
        // Items are compared with equals against the label string, so the adapter must hold the
        // labels themselves; the loop stops at the first match.
        while (!admin.equals(list.getAdapter().getItem(position))) {
            position++;
        }
        // Clicks the row with a freshly made view, using the position as the row id too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return settings.getSupportFragmentManager()
                .findFragmentByTag("ADMINCONSOLE_AUTHENTICATION_DIALOG_TAG").getView();
    }

    private void enter(View dialog, String password) {
        ((EditText) dialog.findViewById(R.id.edttxt_adminConsoleAuthentication_password)).setText(password);
        dialog.findViewById(R.id.btn_adminConsoleAuthentication_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wrongAdminPasswordKeepsTheConsoleClosedAndTheRightOneOpensIt() {
        // The home screen keeps the GPS date it shows; the password is derived from that date.
        Context app = RuntimeEnvironment.getApplication();
        // Today's date, formatted the same way the home screen formats the GPS date it keeps.
        String gpsDate = DisplayUtils.getDateFormat(app).format(new Date());
        app.getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS).edit()
                .putString("txt_gpsDate", gpsDate).commit();
        View dialog = openAdminPasswordDialog();
        // Derived from the same stored date the dialog checks against.
        String password = KioskUtils.encodeDateYearMonth(settings, gpsDate);
        // Adding 5000 modulo 10000 always changes a value in 0..9999: 2408 becomes 7408, and 7408
        // becomes 2408. The password must parse as an integer.
        String wrong = String.valueOf((Integer.parseInt(password) + 5000) % 10000);

        enter(dialog, wrong);
        assertEquals(settings.getString(R.string.toast_adminConsoleAuthenticationDialog_incorrectPassword),
                ShadowToast.getTextOfLatestToast());
        // A wrong password must start no activity.
        assertNull(shadowOf(settings).getNextStartedActivity());

        enter(dialog, password);
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(AdminConsoleActivity.class.getName(), started.getComponent().getClassName());
        // The console is built from the intent that was actually started, with its extras.
        AdminConsoleActivity console = Robolectric.buildActivity(AdminConsoleActivity.class, started).setup().get();
        ExpandableListView categories = (ExpandableListView) console.findViewById(R.id.expandableListView);
        // The console lists 5 category groups.
        assertEquals(5, categories.getExpandableListAdapter().getGroupCount());
    }
}
