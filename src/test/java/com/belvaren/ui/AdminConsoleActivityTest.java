/*
 * Drives the admin console's expandable list with tap, which expands a group and clicks one child
 * row, and checks the effect of three rows. The rows cover kiosk mode, the stored beacon type and
 * stopping the beacon through a CM session from EmailScreens. stopBeacon finds its row by its
 * label rather than by position, fills the code dialog's field and waits for CM's toast.
 */
package com.belvaren.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.belvaren.AppConstants;
import com.belvaren.demo.R;
import com.belvaren.util.KioskUtils;

@RunWith(RobolectricTestRunner.class)
public class AdminConsoleActivityTest {

    private AdminConsoleActivity console;

    private void tap(ExpandableListView list, int group, int child) {
        // The group must be expanded first, otherwise the child has no flat list position to
        // click.
        list.expandGroup(group);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(list.getExpandableListAdapter().getChildView(group, child, false, null, list), flat, 0);
        // Runs whatever the click posted to the main looper, so dialogs and toasts exist when the
        // caller checks for them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ExpandableListView openConsole() {
        console = Robolectric.buildActivity(AdminConsoleActivity.class).setup().get();
        return (ExpandableListView) console.findViewById(R.id.expandableListView);
    }

    @Test
    public void kioskModeRowTurnsKioskModeOnAndOffWithoutDeviceOwnership() {
        ExpandableListView list = openConsole();
        // Row (3, 0) must be the kiosk row, otherwise the taps below would test a different
        // setting.
        assertEquals(console.getString(R.string.admin_kiosk_mode), list.getExpandableListAdapter().getChild(3, 0));

        tap(list, 3, 0);
        assertTrue(KioskUtils.isKioskModeEnabled(console));
        // The app is no device admin here, so Home and Settings stay the system's.
        assertTrue(ShadowToast.showedToast("This app is not a device admin!"));

        // A demo build turns it off again without the admin password.
        tap(list, 3, 0);
        assertFalse(KioskUtils.isKioskModeEnabled(console));
    }

    @Test
    public void chosenBeaconTypeIsStoredForCm() {
        ExpandableListView list = openConsole();
        assertEquals(console.getString(R.string.admin_beacon_type), list.getExpandableListAdapter().getChild(0, 1));

        tap(list, 0, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // LEO (code 1) is preselected when nothing is stored.
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        // Picking item 1 and confirming stores "TST", as the assertion below expects.
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("TST", console.getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS)
                .getString("settings_beacon_type_user_preference", null));
    }

    /** Taps Stop beacon and confirms with the code; returns the toast CM shows for the beacon's answer. */
    private String stopBeacon(ExpandableListView list, String code) throws Exception {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Every row with the stop-beacon label is tapped, so the dialog opened by the last match
        // is the one used.
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                if (console.getString(R.string.admin_stop_beacon).equals(adapter.getChild(group, child))) {
                    tap(list, group, child);
                }
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's code field is taken as the second child of its custom view.
        EditText field = (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1);
        field.setText(code);
        // Clears earlier toasts so the loop below waits for the beacon's answer alone.
        ShadowToast.reset();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Up to 50 settle rounds, ending at the first toast; if none comes, the toast text
        // returned is null.
        for (int i = 0; i < 50 && ShadowToast.getLatestToast() == null; i++) {
            EmailScreens.settle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void stopBeaconWithAWrongCodeIsRefusedAndWithTheRightOneStopsTheBeacon() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EmailScreens.Cm cm = EmailScreens.Cm.start(app);
        try {
            // The same code is set in both sessions, so only the code typed into the dialog
            // differs.
            cm.beacon.setSecurityCode("731955");
            assertEquals("Result NG", stopBeacon(openConsole(), "123456"));
            assertFalse(cm.beacon.isStopped());
        } finally {
            cm.stop();
        }
        // The app closed that link after the answer; the next pairing gets a new socket.
        ShadowBluetoothDevice.reset();
        cm = EmailScreens.Cm.start(app);
        try {
            cm.beacon.setSecurityCode("731955");
            assertEquals("Result OK", stopBeacon(openConsole(), "731955"));
            assertTrue(cm.beacon.isStopped());
            // After a successful stop, CM also reports that it is no longer connected.
            assertFalse(cm.pairing.isConnectedToThorium());
        } finally {
            cm.stop();
        }
    }
}
