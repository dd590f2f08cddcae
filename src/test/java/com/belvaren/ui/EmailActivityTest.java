package com.belvaren.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.belvaren.cm.database.ContentGateway;
import com.belvaren.data.util.EmailDao;
import com.belvaren.demo.R;
import com.belvaren.ui.fragment.ConfirmDialogFragment;

import fr.mellaren.thorium.message.MailMessage;
import fr.mellaren.thorium.protocol.Constellation;
import fr.mellaren.thorium.protocol.MessageType;
import fr.mellaren.thorium.protocol.NetworkType;

@RunWith(RobolectricTestRunner.class)
public class EmailActivityTest {

    /**
     * The application under test, used for the content resolver and for starting CM.
     */
    private Application app;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // The app's CrashReporter ends the process on any uncaught exception; the test JVM keeps its own.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * Opens a fresh compose screen and fills in To, subject and body without sending.
     */
    private EmailComposeActivity write(String to, String subject, String body) {
        EmailComposeActivity compose = EmailScreens.compose(new Intent("INTENT_ACTION_EMAIL_COMPOSE_NEW"));
        ((TextView) compose.findViewById(R.id.edttxt_email_compose_to)).setText(to);
        ((TextView) compose.findViewById(R.id.edttxt_email_compose_subject)).setText(subject);
        ((TextView) compose.findViewById(R.id.edttxt_email_compose_body)).setText(body);
        return compose;
    }

    private void store(String subject, int status) {
        ContentValues row = new ContentValues();
        row.put("EMAIL_SUBJECT", subject);
        row.put("EMAIL_TO", "mate@example.com");
        row.put("EMAIL_DATE", System.currentTimeMillis());
        row.put("EMAIL_STATUS", status);
        app.getContentResolver().insert(EmailDao.contentUri, row);
    }

    @Test
    public void theSecondOutboxListsMailStillSendingBesideSentMail() {
        store("Sending", 2);
        store("Sent", 3);
        EmailActivity mailbox = Robolectric.buildActivity(EmailActivity.class).setup().visible().get();
        // Selects navigation entry 3, the outbox view that this test expects to hold both
        // statuses.
        mailbox.onNavigationItemSelected(3, 3);
        EmailScreens.settle();

        List<String> rows = EmailScreens.listTexts((ListView) mailbox.findViewById(R.id.listview_email_outbox));
        // The row stored with status 2 and the row stored with status 3 must both be listed. On
        // failure, the message shows the rows.
        assertTrue(rows.toString(), rows.contains("Sending") && rows.contains("Sent"));
    }

    @Test
    public void aDeleteDialogTheSystemRestoresClosesInsteadOfShowingEmpty() {
        store("Berth", 0);
        ActivityController<EmailActivity> mailbox = Robolectric.buildActivity(EmailActivity.class).setup().visible();
        EmailScreens.settle();
        ListView inbox = (ListView) mailbox.get().findViewById(R.id.listview_email_inbox);
        // The listener is called directly with a null view. A long press on the first row should
        // open the delete confirmation.
        inbox.getOnItemLongClickListener().onItemLongClick(inbox, null, 0, inbox.getAdapter().getItemId(0));
        EmailScreens.settle();
        assertNotNull(mailbox.get().getSupportFragmentManager().findFragmentByTag(ConfirmDialogFragment.TAG));

        // Recreating rebuilds the activity and restores its fragments as the system does after a
        // configuration change. The confirmation must not come back.
        mailbox.recreate();
        EmailScreens.settle();
        assertNull(mailbox.get().getSupportFragmentManager().findFragmentByTag(ConfirmDialogFragment.TAG));
    }

    @Test
    public void mailToTwoRecipientsIsStoredAndFramedToTheBeacon() throws Exception {
        EmailScreens.Cm realCm = EmailScreens.Cm.start(app);
        try {
            // The recipients are typed with a space after the comma.
            EmailComposeActivity compose = write("mate@example.com, owner@example.org", "Catch", "Tuna, 40 kg");
            EmailScreens.clickMenu(compose, R.id.menuItem_compose_send);

            // They are stored comma-separated, with the space dropped.
            assertEquals("mate@example.com,owner@example.org", EmailScreens.column(compose, "Catch", "EMAIL_TO"));
            // queued by CM: status 2 under the client id the send was given
            assertEquals("2", EmailScreens.column(compose, "Catch", "EMAIL_STATUS"));
            // firstFrame polls until the beacon has received something, so this checks what
            // actually went over the paired link.
            String frame = realCm.firstFrame();
            assertTrue(frame, frame.contains("mate@example.com") && frame.contains("owner@example.org")
                    && frame.contains("Tuna, 40 kg"));
        } finally {
            realCm.stop();
        }
    }

    @Test
    public void supportMailFromSettingsIsQueuedToTheBeaconAndABadAddressIsRefused() throws Exception {
        EmailScreens.Cm realCm = EmailScreens.Cm.start(app);
        try {
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            ListView list = (ListView) settings.findViewById(R.id.listview_settings_settingsList);
            int position = 0;
            // Finds the support entry by its label. If the label is never listed, the loop fails
            // with an exception.
            while (!settings.getString(R.string.settings_support).equals(list.getAdapter().getItem(position))) {
                position++;
            }
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
            // The settings screen starts compose itself. That intent is replayed into a real
            // compose activity so that its prefilled recipient is used.
            EmailComposeActivity compose = EmailScreens.compose(shadowOf(settings).getNextStartedActivity());
            ((TextView) compose.findViewById(R.id.edttxt_email_compose_body)).setText("Screen stays dark");
            EmailScreens.clickMenu(compose, R.id.menuItem_compose_send);

            String frame = realCm.firstFrame();
            // Only the body is typed, so the support address in the frame must come from the
            // settings intent.
            assertTrue(frame, frame.contains("support@vendor-na.example") && frame.contains("Screen stays dark"));
        } finally {
            realCm.stop();
        }
        // Runs after CM is stopped. These sends must be refused before anything is stored.
        for (String bad : Arrays.asList("skipper@@x.com", "ben@")) {
            EmailComposeActivity compose = write(bad, "Bad " + bad, "Hello");
            EmailScreens.clickMenu(compose, R.id.menuItem_compose_send);
            assertEquals(compose.getString(R.string.error_validation_invalidEmail_list),
                    String.valueOf(((TextView) compose.findViewById(R.id.edttxt_email_compose_to)).getError()));
            assertNull(EmailScreens.column(compose, "Bad " + bad, "EMAIL_TO"));
        }
    }

    @Test
    public void overLongBodyShowsTheTooLongDialogAndSendsNothing() {
        // The body is 2100 characters long, which the compose screen must treat as too long.
        char[] body = new char[2100];
        Arrays.fill(body, 'x');
        EmailComposeActivity compose = write("mate@example.com", "Long", new String(body));
        EmailScreens.clickMenu(compose, R.id.menuItem_compose_send);

        assertNotNull(compose.getSupportFragmentManager().findFragmentByTag("email_too_long_fragment_tag"));
        assertNull(EmailScreens.column(compose, "Long", "EMAIL_TO"));
    }

    @Test
    public void recipientOutsideAnEnabledWhitelistIsRefused() {
        WhiteListActivity whitelist = Robolectric.buildActivity(WhiteListActivity.class).setup().visible().get();
        EmailScreens.settle();
        whitelist.findViewById(R.id.fab_add_email).performClick();
        EmailScreens.settle();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.txt_email)).setText("mate@example.com");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EmailScreens.clickMenu(whitelist, R.id.menuItem_enable_disable_whitelist);
        whitelist.findViewById(R.id.switch_whitelist_state).performClick();

        EmailComposeActivity compose = write("mate@example.com, stranger@example.com", "Quota", "Hello");
        EmailScreens.clickMenu(compose, R.id.menuItem_compose_send);

        String refusal = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The refusal must name the address outside the whitelist and must not mention the
        // whitelisted one.
        assertTrue(refusal, refusal.contains("stranger@example.com") && !refusal.contains("mate@"));
        assertNull(EmailScreens.column(compose, "Quota", "EMAIL_TO"));
    }

    @Test
    public void receivedMailShowsInTheInboxOpensAndIsAnswered() throws Exception {
        EmailScreens.Cm realCm = EmailScreens.Cm.start(app);
        MailMessage held = new MailMessage(Constellation.TST, NetworkType.IRIDIUM);
        held.setRecipient("harbour@example.net");
        held.setSender("captain@example.com");
        held.setBody("Berth 4");
        held.setFooter("Your berth is 4.");
        // The mail is queued on the beacon as raw bytes, so CM has to fetch and store it through
        // its own polling.
        realCm.beacon.queueMessage(MessageType.MAIL, held.getRawBytes());

        // Runs up to 5 polls, each advancing the clock 31 s, and stops as soon as one received
        // item is counted.
        for (int i = 0; i < 5 && ContentGateway.countReceivedOfTypeZero(app) == 0; i++) {
            realCm.poll();
        }
        EmailActivity mailbox = Robolectric.buildActivity(EmailActivity.class).setup().visible().get();
        EmailScreens.settle();
        realCm.stop();
        ListView inbox = (ListView) mailbox.findViewById(R.id.listview_email_inbox);
        // listTexts flattens every TextView of every row, and this line assumes three per row. The
        // text's index divided by 3 is therefore its row: index 4, for instance, gives row 1.
        int row = EmailScreens.listTexts(inbox).indexOf("Berth 4") / 3;
        inbox.performItemClick(null, row, inbox.getAdapter().getItemId(row));

        // Clicking the row starts the detail screen. Its intent is taken from the shadow and built
        // into a real activity.
        Intent open = shadowOf(mailbox).getNextStartedActivity();
        EmailDetailActivity detail = Robolectric.buildActivity(EmailDetailActivity.class, open).setup().visible().get();
        // The detail body shows the footer text set on the received message.
        assertEquals("Your berth is 4.", ((TextView) detail.findViewById(R.id.txt_email_detail_body)).getText().toString());

        EmailScreens.clickMenu(detail, R.id.menuItem_email_detail_reply);
        EmailComposeActivity reply = EmailScreens.compose(shadowOf(detail).getNextStartedActivity());
        assertEquals("harbour@example.net", ((TextView) reply.findViewById(R.id.edttxt_email_compose_to)).getText().toString());
        assertEquals("Re: Berth 4",
                ((TextView) reply.findViewById(R.id.edttxt_email_compose_subject)).getText().toString());
    }
}
