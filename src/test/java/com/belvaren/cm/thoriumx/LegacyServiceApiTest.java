package com.belvaren.cm.thoriumx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

import cls.thoriumx.IridiumServiceAPI.MessageSendingState;
import cls.thoriumx.IridiumServiceAPI.MoMessageType;
import cls.thoriumx.IridiumServiceAPI.MtMessageType;
import cls.thoriumx.iridiumNomadService.IridiumNomadServiceCore;
import com.obvavik.utils.Logger;
import fr.mellaren.thorium.exception.ThoriumException;
import fr.mellaren.thorium.message.MailMessage;
import fr.mellaren.thorium.protocol.Constellation;
import fr.mellaren.thorium.protocol.MessageType;
import fr.mellaren.thorium.protocol.Payload;
import fr.mellaren.thorium.protocol.ReceivedMessage;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LegacyServiceApiTest {

    private IridiumNomadServiceCore iridium;
    private LegacyServiceApi api;

    @Before
    public void bindToTheIridiumService() {
        Application app = RuntimeEnvironment.getApplication();
        // as CMService does at start
        Logger.setLogFilePath(new File(app.getFilesDir(), "ErrorLog_CM.log").getPath());
        iridium = Robolectric.setupService(IridiumNomadServiceCore.class);
        shadowOf(app).setComponentNameAndServiceForBindService(IridiumNomadServiceCore.COMPONENT, iridium.onBind(null));
        api = new LegacyServiceApi(app);
        assertTrue(api.execute());
        // The bind result reaches the client on the main looper, so isConnected is true only after
        // idling it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(api.isConnected());
    }

    /**
     * The subject goes into the MailMessage body and the text into its footer, the same way the
     * service side maps mail.
     */
    private static MailMessage mail(String subject, String body) {
        MailMessage mail = new MailMessage(Constellation.THORIUMX, null);
        mail.setRecipient("skipper@boat.example");
        mail.setSender("office@shore.example");
        mail.setBody(subject);
        mail.setFooter(body);
        return mail;
    }

    @Test
    public void anEmailIsQueuedAsAnEmailMoMessage() throws Exception {
        MailMessage mail = mail("Catch", "Two tons of tuna");

        assertTrue(api.sendMessage((ReceivedMessage) mail));

        List<IridiumNomadServiceCore.MoMessage> outbox = iridium.getOutbox();
        assertEquals(1, outbox.size());
        assertEquals(MoMessageType.MO_EMAIL_MESSAGE_TYPE, outbox.get(0).type);
        // The raw bytes of the mail are queued unchanged as the MO message payload.
        assertArrayEquals(mail.getRawBytes(), outbox.get(0).data);
    }

    @Test
    public void anAnnouncedMailIsDownloadedOnceAndReleased() throws Exception {
        iridium.receive(MtMessageType.MT_EMAIL_MESSAGE_TYPE, mail("Weather", "Gale tonight").getRawBytes());
        // The free-form message is there to show that reading mail leaves other types in place.
        iridium.receive(MtMessageType.MT_FFORM_MESSAGE_TYPE, "not a mail".getBytes("US-ASCII"));

        List<Payload> mails = api.getMessages(MessageType.MAIL);

        assertEquals(1, mails.size());
        assertEquals("Weather", ((MailMessage) mails.get(0)).getBody());
        assertEquals("Gale tonight", ((MailMessage) mails.get(0)).getFooter());
        // A second read comes back empty, so the mail is downloaded only once and then released by
        // the service.
        assertTrue(api.getMessages(MessageType.MAIL).isEmpty());
        assertEquals(1, api.getMessages(MessageType.FREEFORM).size());
    }

    @Test
    public void theSendingStateFollowsTheOneQueuedMessage() throws Exception {
        api.sendMessage((ReceivedMessage) mail("a", "b"));
        assertTrue(api.hasPendingMessages());
        // Until the service has transmitted, the state is null.
        assertNull(api.getMessageSendingState());

        iridium.transmit(MessageSendingState.MSG_SENDING_STATUS_SENT_OK);

        assertEquals(MessageSendingState.MSG_SENDING_STATUS_SENT_OK, api.getMessageSendingState());
        api.deleteSendingMessage();
        assertTrue(iridium.getOutbox().isEmpty());
    }

    @Test
    public void severalQueuedMessagesAreAllDeleted() throws Exception {
        api.sendMessage((ReceivedMessage) mail("a", "b"));
        api.sendMessage((ReceivedMessage) mail("c", "d"));

        // With two messages queued, no pending message is reported and the outbox is emptied.
        assertFalse(api.hasPendingMessages());
        assertTrue(iridium.getOutbox().isEmpty());
    }

    @Test
    public void callsCrossAProcessBoundaryAsParcels() throws Exception {
        // the service app runs in its own process on a device: the client gets a Proxy, not the Stub
        final IBinder stub = iridium.onBind(null);
        Application app = RuntimeEnvironment.getApplication();
        // A plain Binder has no attached local interface, so the client has to wrap it in a proxy,
        // and each call is marshalled into parcels and forwarded through transact to the real
        // stub.
        shadowOf(app).setComponentNameAndServiceForBindService(IridiumNomadServiceCore.COMPONENT, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        });
        api = new LegacyServiceApi(app);
        api.execute();
        shadowOf(Looper.getMainLooper()).idle();

        api.sendMessage((ReceivedMessage) mail("a", "b"));
        iridium.transmit(MessageSendingState.MSG_SENDING_STATUS_SENT_OK);
        assertEquals(MessageSendingState.MSG_SENDING_STATUS_SENT_OK, api.getMessageSendingState());
        iridium.receive(MtMessageType.MT_EMAIL_MESSAGE_TYPE, mail("Weather", "Gale tonight").getRawBytes());
        List<Payload> mails = api.getMessages(MessageType.MAIL);
        assertEquals("Gale tonight", ((MailMessage) mails.get(0)).getFooter());
    }

    @Test(expected = ThoriumException.class)
    public void nothingIsSentWithoutTheService() throws Exception {
        // No execute was called, so there is no binding, and the send throws ThoriumException.
        new LegacyServiceApi(RuntimeEnvironment.getApplication()).sendMessage((ReceivedMessage) mail("a", "b"));
    }

    @Test
    public void afterDisconnectNoMessageIsReadAndExecuteBindsAgain() throws Exception {
        api.disconnect();
        assertFalse(api.isConnected());
        // After disconnect a read throws ThoriumException; the empty catch is the expected path.
        try {
            api.getMessages(MessageType.MAIL);
            fail("read without the service");
        } catch (ThoriumException expected) {
        }

        // execute binds again on the same instance, and idling delivers the connection.
        assertTrue(api.execute());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(api.isConnected());
    }
}
