package com.belvaren.cm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import cls.thoriumx.IridiumServiceAPI.MessageSendingState;
import cls.thoriumx.IridiumServiceAPI.MoMessageType;
import cls.thoriumx.IridiumServiceAPI.MtMessageType;
import cls.thoriumx.IridiumServiceAPI.VmsLocation;
import cls.thoriumx.iridiumNomadService.IridiumNomadServiceCore;
import com.belvaren.AppConstants;
import com.belvaren.cm.command.message.EmailMessage;
import com.belvaren.cm.database.ContentGateway;
import com.belvaren.cm.thoriumx.LegacyServiceApi;
import com.belvaren.demo.R;
import com.belvaren.ui.RegistrationActivity;
import fr.mellaren.thorium.message.MailMessage;
import fr.mellaren.thorium.protocol.Constellation;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CMServiceIxTest {

    private Application app;
    private ServiceController<IridiumNomadServiceCore> iridium;
    private ServiceController<CMService> cm;

    @Before
    public void startOnAnIxDevice() {
        // The model is set before CMService is created, so anything CM reads from the build model
        // at creation already sees the iX value.
        ShadowBuild.setModel("iX101");
        app = RuntimeEnvironment.getApplication();
        // the device's notification sound, which CM plays for new mail
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(500, 0));
        // The controller is built but not created here; its binder is registered for the service
        // component now, so CM's bind resolves to it once the service exists.
        iridium = Robolectric.buildService(IridiumNomadServiceCore.class);
        shadowOf(app).setComponentNameAndServiceForBindService(IridiumNomadServiceCore.COMPONENT,
                iridium.get().onBind(null));
        // CM gets start id 1 with no intent flags; the controller is kept so stop() can destroy it
        // after each test.
        cm = Robolectric.buildService(CMService.class).create().startCommand(0, 1);
        // blocks until the worker thread has its handler
        cm.get().onBind(new Intent());
    }

    @After
    public void stop() {
        // Only CM is destroyed; the Iridium controller is rebuilt in the next setup.
        cm.destroy();
    }

    /** Lets the main thread and CM's worker thread run what is due. */
    private void settle() {
        // Reads CM's private "handler" field by name, so renaming that field breaks every test
        // that settles.
        Looper worker = ReflectionHelpers.<Handler>getField(cm.get(), "handler").getLooper();
        // Three rounds let work pass between the two loopers a few times, for example main posting
        // to the worker and the worker posting a reply back to main.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(worker).idle();
        }
    }

    /** The Iridium service app starts and announces itself; CM binds to it. */
    private void startIridiumService() {
        iridium.create();
        settle();
    }

    @Test
    public void cmUsesTheIridiumServiceLink() {
        // CM has picked the Iridium service link before that service exists, but it only reports
        // connected after startIridiumService.
        assertTrue(ReflectionHelpers.getField(cm.get(), "thoriumService") instanceof LegacyServiceApi);
        startIridiumService();
        assertTrue(((LegacyServiceApi) ReflectionHelpers.getField(cm.get(), "thoriumService")).isConnected());
    }

    @Test
    public void aSentMailReachesTheServiceAsAnEmailMoMessage() throws Exception {
        startIridiumService();
        EmailMessage email = new EmailMessage(new ArrayList<>(Arrays.asList("office@shore.example")),
                new ArrayList<String>(), "skipper@boat.example", "Catch", "Two tons of tuna");
        // the request CmClient.sendEmail sends to CM's messenger
        Bundle data = new Bundle();
        data.putLong("key_client_id", 7);
        email.saveToBundle(data);
        Message send = Message.obtain(null, 9);
        send.setData(data);
        new Messenger(cm.get().onBind(new Intent())).send(send);
        // The fix is set after the mail is queued, so the first poll has a fix to fetch before the
        // second poll sends.
        iridium.get().setFix(new VmsLocation("47.6062", "-122.3321", new Date(), 0, 12, 8, 4.5f));

        // the first poll asks the service for a fix, the next one sends
        for (int polls = 0; polls < 2; polls++) {
            // 31 s takes the main clock just past one 30 s poll interval per loop.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            settle();
        }

        List<IridiumNomadServiceCore.MoMessage> outbox = iridium.get().getOutbox();
        assertEquals(1, outbox.size());
        assertEquals(MoMessageType.MO_EMAIL_MESSAGE_TYPE, outbox.get(0).type);
        // The mail subject travels as the MailMessage body and the mail text as its footer, which
        // is why "Catch" is read with getBody.
        MailMessage sent = new MailMessage(Constellation.THORIUMX, null);
        sent.parseBytes(outbox.get(0).data);
        assertEquals("Catch", sent.getBody());
        assertEquals("Two tons of tuna", sent.getFooter());
    }

    /** Lets CM's worker, the CmClient threads and the main thread run for up to 10 s until the condition holds. */
    private boolean waitUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // At most 100 tries of 100 ms, about 10 s, with a settle after each sleep so work posted
        // by other threads gets run.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
            settle();
        }
        // The condition is checked once more after the loop, so a condition with side effects,
        // such as one that polls, runs one extra time.
        return condition.call();
    }

    /** CM's 30 s poll. */
    private void poll() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        settle();
    }

    @Test
    public void theWizardGetsTheTerminalIdAndSendsTheRegistrationToTheService() throws Exception {
        // The terminal id is set before the service is created, so CM can read it once it has
        // connected.
        iridium.get().setTerminalId(300234);
        startIridiumService();
        // Routes the activity's bind to CMService onto the running CM binder, so the wizard talks
        // to the same CM the test drives.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, CMService.class),
                new ComponentName(app, CMService.class), cm.get().onBind(new Intent()));
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        final View next = registration.findViewById(R.id.btn_profileRegistration_next);

        // The next button is expected to become enabled once the terminal id has arrived; by then
        // it is stored as the string "300234".
        assertTrue(waitUntil(() -> next.isEnabled()));
        assertEquals("300234", app.getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS)
                .getString("SHARED_PREF_KEY_REGISTRATION_THORIUMID", null));
        // The first click is handled and settled before the name is typed; the second click then
        // submits the registration.
        next.performClick();
        settle();
        ((EditText) registration.findViewById(R.id.edttxt_profileUpdate_name)).setText("Northern Star");
        next.performClick();
        iridium.get().setFix(new VmsLocation("47.6062", "-122.3321", new Date(), 0, 12, 8, 4.5f));
        // Each check runs a full poll, so every try inside waitUntil also advances CM's clock by
        // 31 s.
        assertTrue(waitUntil(() -> {
            poll();
            return !iridium.get().getReceived().isEmpty();
        }));
        // ISO-8859-1 maps every byte to one character, so the ASCII name shows up unchanged in the
        // decoded payload.
        assertTrue(new String(iridium.get().getReceived().get(0).data, "ISO-8859-1").contains("Northern Star"));
    }

    @Test
    public void mailsSentOneAfterAnotherEachReachTheServiceOnce() throws Exception {
        startIridiumService();
        iridium.get().setFix(new VmsLocation("47.6062", "-122.3321", new Date(), 0, 12, 8, 4.5f));
        Messenger messenger = new Messenger(cm.get().onBind(new Intent()));
        for (int i = 1; i <= 3; i++) {
            EmailMessage email = new EmailMessage(new ArrayList<>(Arrays.asList("office@shore.example")),
                    new ArrayList<String>(), "skipper@boat.example", "Catch " + i, "Two tons of tuna");
            Bundle data = new Bundle();
            // Each mail gets its own client id, 1 to 3, so the three requests stay separate.
            data.putLong("key_client_id", i);
            email.saveToBundle(data);
            Message send = Message.obtain(null, 9);
            send.setData(data);
            messenger.send(send);
        }
        // each poll sends what is queued; the satellite then takes the oldest message
        for (int polls = 0; polls < 8; polls++) {
            poll();
            // SENT_OK completes one transmission, and the satellite takes the oldest queued
            // message.
            iridium.get().transmit(MessageSendingState.MSG_SENDING_STATUS_SENT_OK);
            settle();
        }

        List<String> subjects = new ArrayList<>();
        for (IridiumNomadServiceCore.MoMessage received : iridium.get().getReceived()) {
            MailMessage sent = new MailMessage(Constellation.THORIUMX, null);
            sent.parseBytes(received.data);
            subjects.add(sent.getBody());
        }
        // The exact list checks both the order of the mails and that each one reached the service
        // once.
        assertEquals(Arrays.asList("Catch 1", "Catch 2", "Catch 3"), subjects);
    }

    @Test
    public void anAnnouncedMailIsDownloadedIntoReceivedMail() {
        startIridiumService();
        MailMessage mail = new MailMessage(Constellation.THORIUMX, null);
        mail.setRecipient("office@shore.example");
        mail.setSender("skipper@boat.example");
        mail.setBody("Weather");
        mail.setFooter("Gale tonight");

        // The mail is announced as an MT email; CM has to download it on its own during settle.
        iridium.get().receive(MtMessageType.MT_EMAIL_MESSAGE_TYPE, mail.getRawBytes());
        settle();

        assertEquals(1, ContentGateway.countReceivedOfTypeZero(app));
        try (Cursor emails = ContentGateway.getEmails(app)) {
            assertTrue(emails.moveToFirst());
            // The MailMessage body is stored as SUBJECT and its footer as BODY.
            assertEquals("Weather", emails.getString(emails.getColumnIndex("SUBJECT")));
            assertEquals("Gale tonight", emails.getString(emails.getColumnIndex("BODY")));
        }
    }

    @Test
    public void cantConnectIsBroadcastWhenNoServiceAnswers() {
        // Binding to the Iridium service now fails, so CM's connection attempts never succeed.
        shadowOf(app).declareActionUnbindable("cls.thoriumx.iridiumNomadService.IridiumNomadServiceCore");
        // The service-started broadcast is what makes CM begin its connection checks.
        app.sendBroadcast(new Intent("cls.thoriumx.IridiumServiceAPI.IRIDIUM_SERVICE_STARTED_BEVENT"));
        settle();

        // the code retries every 10 s and gives up on the seventh check, 60 s after the first
        for (int seconds = 10; seconds <= 50; seconds += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            settle();
        }
        assertFalse(sentCantConnect());
        // The sixth step reaches 60 s, where the broadcast is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        settle();
        assertTrue(sentCantConnect());
    }

    private boolean sentCantConnect() {
        // Looks through every broadcast the application has sent since the test began, not only
        // the newest one.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("action.cantConnectToThoriumXService".equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
