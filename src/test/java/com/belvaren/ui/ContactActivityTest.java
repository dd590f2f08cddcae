/*
 * Exercises the address book screen. A contact created through its form shows in the list, and its
 * name becomes the stored address when a compose draft is saved. An empty name is refused with a
 * field error. Export writes name and address to the address book file. Update files in the update
 * directory are applied once Home opens mail. Each contact goes through createContact, which
 * drives the real form and menu, and EmailScreens.settle lets loaders deliver between steps.
 */
package com.belvaren.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.belvaren.AppConstants;
import com.belvaren.data.util.ContactDbUtil;
import com.belvaren.util.EmailWhitelist;
import com.belvaren.util.EmailWhitelistUtils;
import com.belvaren.demo.R;

@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

    private ContactActivity contacts;

    @Before
    public void openAddressBook() {
        // The app's CrashReporter ends the process on any uncaught exception; the test JVM keeps its own.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // visible() attaches the window so that clicks, menus and list layout behave as they do on
        // a device. settle then lets the contact list load.
        contacts = Robolectric.buildActivity(ContactActivity.class).setup().visible().get();
        EmailScreens.settle();
    }

    /**
     * Opens the create form from the floating button, fills in the name and first e-mail, and
     * saves from the menu. Whether anything is stored is left to the activity's own checks.
     */
    private void createContact(String name, String email) {
        contacts.findViewById(R.id.fab_create_contact).performClick();
        EmailScreens.settle();
        ((EditText) contacts.findViewById(R.id.edttxt_contact_name)).setText(name);
        ((EditText) contacts.findViewById(R.id.edttxt_contact_first_email)).setText(email);
        EmailScreens.clickMenu(contacts, R.id.menuItem_create_contact_save);
    }

    @Test
    public void createdContactIsListedAndItsNameResolvesInCompose() {
        createContact("Skipper", "skipper@example.com");

        ListView list = (ListView) contacts.findViewById(R.id.listview_contacts_list);
        assertTrue(EmailScreens.listTexts(list).contains("Skipper"));

        // A draft save, not a send, is enough to see how the To field was resolved.
        EmailComposeActivity compose = EmailScreens.compose(new Intent("INTENT_ACTION_EMAIL_COMPOSE_NEW"));
        ((TextView) compose.findViewById(R.id.edttxt_email_compose_to)).setText("Skipper");
        ((TextView) compose.findViewById(R.id.edttxt_email_compose_subject)).setText("Nets");
        EmailScreens.clickMenu(compose, R.id.menuItem_compose_save_draft);

        // The typed name "Skipper" comes back as the contact's address in the stored row.
        assertEquals("skipper@example.com", EmailScreens.column(compose, "Nets", "EMAIL_TO"));
    }

    @Test
    public void emptyNameIsRefused() {
        createContact("", "nobody@example.com");

        EditText name = (EditText) contacts.findViewById(R.id.edttxt_contact_name);
        assertEquals(contacts.getString(R.string.error_contact_name_mandatory), name.getError().toString());
        // The refused contact must not reach the database either.
        assertNull(ContactDbUtil.findByEmail(contacts, "nobody@example.com"));
    }

    @Test
    public void exportWritesTheContactsFile() throws Exception {
        createContact("Skipper", "skipper@example.com");

        EmailScreens.clickMenu(contacts, R.id.menuItem_export_contacts);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String exported = new String(Files.readAllBytes(new File(AppConstants.ADDRESS_BOOK_FILE).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(exported, exported.contains("Skipper;skipper@example.com"));
    }

    @Test
    public void updateFilesFoundWhenMailIsOpenedAddContactsAndWhitelist() throws Exception {
        File updates = new File(AppConstants.ODK_UPDATE_DIR);
        updates.mkdirs();
        // The second line has no address, so only Pilot is expected to become a contact.
        Files.write(new File(updates, "book_update.contacts").toPath(),
                "Pilot;pilot@example.com;+1 555 0100\nnot a contact;;\n".getBytes(StandardCharsets.UTF_8));
        // Besides the address to whitelist, this file carries a command line that turns the
        // whitelist on.
        Files.write(new File(updates, "whitelist_update.contacts").toPath(),
                "pilot@example.com\ncommand=enable_whitelist\n".getBytes(StandardCharsets.UTF_8));

        // This version has run before, so Home starts no first-run asset copy ahead of the updates.
        contacts.getSharedPreferences("shared_preferences", 0).edit().putInt("SHARED_PREF_VERSION",
                contacts.getPackageManager().getPackageInfo(contacts.getPackageName(), 0).versionCode).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.btn_home_email).performClick();
        // Waits for the update file to be gone, which the test takes as the sign that it was
        // processed. The wait is at most 50 settles of about 0.6 s each.
        for (int i = 0; i < 50 && new File(updates, "book_update.contacts").exists(); i++) {
            EmailScreens.settle();
        }

        assertEquals("pilot@example.com", ContactDbUtil.getContactByName(home, "Pilot").getEmail());
        assertTrue(EmailWhitelistUtils.isWhitelistEnabled(home));
        assertTrue(EmailWhitelist.getInstance(home).isWhitelisted("pilot@example.com"));
    }
}
