package com.belvaren.cm.service;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationListener;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Messenger;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import cls.thoriumx.IridiumServiceAPI.Vms;
import com.obvavik.utils.Logger;
import com.obvavik.utils.NetworkUtils;
import com.belvaren.AppConstants;
import com.belvaren.cm.database.ContentGateway;
import com.belvaren.data.contact.FormSubmission;
import com.belvaren.data.util.SubmissionStore;
import com.belvaren.demo.R;
import com.belvaren.forms.FormProcessor;

import fr.mellaren.thorium.exception.ThoriumException;
import fr.mellaren.thorium.protocol.NetworkType;
import fr.mellaren.thorium.message.MailImpl;
import fr.mellaren.thorium.message.TextMessage;
import fr.mellaren.thorium.services.ThoriumService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.raltalor.collect.android.Rules;

/**
 * Sends forms, binary payloads and zone files through ThoriumService, with network upload for some
 * request types. While the satellite is not connected, sends flag the current request with its
 * request type instead of sending.
 */
public class CMService extends Service
        implements LocationListener, Handler.Callback, Runnable{


    private static final String TAG = CMService.class.getSimpleName();
    private static final int MAX_ATTEMPTS = 4;
    ServiceEventReceiver serviceHelper;
    BluetoothAdapter bluetoothAdapter;
    private ThoriumService thoriumService;
    private Messenger messenger;
    private long currentRequestId = -1;
    private int thoriumId2;
    private NetworkType networkType = NetworkType.IRIDIUM;
    private String thoriumId;
    private Vms currentVms;
    private FormProcessor currentForm;
    private long clientId = -1;
    private int requestType = -1;
    private int notificationCount = 0;
    private Date lastFixTime;


    private Thread thiz;

    /**
     * Returns true only when sendMail reports success. It returns false with no connection, a
     * non-positive id, an oversized form, no fix time or a message dated after the fix.
     */
    private boolean sendEmailForm(final String formText, final long requestId,
                                  final String emailAddress, final String formName) {

        boolean result = false;

        //Only send the email message if we have a connection to the satellite
        if (thoriumService.isSatelliteConnected()) {
            try {
                thoriumId2 = thoriumService.getThoriumId();
            } catch (ThoriumException te) {
                Logger.errorWithStackTrace(TAG,
                        "SendForm Error getting thorium id sending form email: ", te);
            }
            // Nothing is sent unless the id is positive.
            if (thoriumId2 > 0) {

                MailImpl mail = new MailImpl(getBeaconType(), networkType);
                String customer = "thoriumDemo";
                String serverName = (customer.contains("thorium")) ?
                        "satmail-us.example" : "satmail-eu.example";

                // The form text goes in the footer, the field checkEformSize measures; the body is
                // the form name, or empty when there is none.
                mail.setFooter(formText);
                mail.setBody("");
                mail.setSender(emailAddress);
                if ((formName != null) && (formName.length() > 0)) {
                    mail.setBody(formName);
                }
                mail.setRecipient(thoriumId2 + "@" + serverName);

                // Check if eform size is <= 2000 bytes
                if (!checkEformSize(requestId, mail)) {
                    return false;
                }

                Vms vms = null;
                Date vmsDate = null;

                // Up to three tries to get a fix with a received time; the loop ends as soon as
                // one arrives, and a try does nothing while the satellite is disconnected.
                for (int u = 0; u < 3 && vmsDate == null; u++) {

                    Logger.error(TAG, "JB: i:" + u);

                    if (thoriumService.isSatelliteConnected()) {

                        try {
                            updateBeaconType();
                        } catch (ThoriumException te) {
                            Logger.error(TAG, "Error while updating beacon type " + te);
                        }
                        try {
                            vms = thoriumService.getCurrentPosition(getBeaconType(), false);
                        } catch (ThoriumException te) {
                            Logger.error(TAG, "Error while retrieving current location" + te);
                        }

                        if (vms != null) {
                            vmsDate = vms.getReceivedTime();
                            currentVms = vms;

                            Logger.error(TAG, "JB: vmsDate:" + vmsDate);
                        }
                    }
                }

                if ((vmsDate == null) && (vms != null) && (vms.getReceivedTime() != null)) {
                    vmsDate = vms.getReceivedTime();
                    currentVms = vms;
                }

                // Without a fix time the request is flagged and nothing is sent.
                if (vmsDate == null) {
                    Logger.debug(TAG, "SendForm Problem sending message - VMS not connected");
                    ContentGateway.flagRequestType(CMService.this, currentRequestId, requestType);
                    return false;
                }

                Logger.debug(TAG, "JB: VMS Date format: " + vmsDate);
                Logger.debug(TAG, "JB: VMS Date 2 " + vmsDate.getTime());
                lastFixTime = vmsDate;

                // Subtract the local timezone offset from the VMS time
                int offSet = vmsDate.getTimezoneOffset(); // in min
                long n = vmsDate.getTime();
                // getTimezoneOffset is UTC minus local time in minutes, so at UTC+1 it is -60 and
                // m = n + 3,600,000 ms, one hour later. The int product stays small (840 min is
                // 50,400,000 ms), so it cannot overflow.
                long m = (n + (offSet * 60 * 1000) * -1);

                Logger.debug(TAG, "JB: VMS Date with offSet: " + m);

                Date shiftedDate = new Date(m);

                Logger.debug(TAG, "JB: VMS Date 3 " + shiftedDate);
                Logger.debug(TAG, "JB: VMS Date millis 3 " + shiftedDate.getTime());

                mail.setTimestamp(shiftedDate);

                // SER and NED forms: reject the message when its date is after the sending date
                if ((formName != null) && (isSerForm(formName) || isNedForm(formName))) {
                    // The first comma-separated field is the message date: MM/dd/yyyy HH:mm:ss for
                    // SER, yyMMddHHmm for NED. Empty text splits to one empty field, which fails
                    // to parse; a ParseException is only logged and the send goes on.
                    String[] splitBlocks = formText.split(",");
                    SimpleDateFormat mdyhms = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
                    SimpleDateFormat yyMMddHHmm = new SimpleDateFormat("yyMMddHHmm", Locale.getDefault());
                    try {
                        Log.i(TAG, "Message date raw:" + splitBlocks[0]);
                        Date messageDate;
                        if (isSerForm(formName)) {
                            messageDate = mdyhms.parse(splitBlocks[0]);
                        } else {
                            messageDate = yyMMddHHmm.parse(splitBlocks[0]);
                        }
                        // Formatting and reparsing drops milliseconds, so a message date equal to
                        // the fix to the second compares equal. The fix time, not the shifted one,
                        // is compared.
                        Date sendingDate = mdyhms.parse(mdyhms.format(vmsDate));
                        Log.i(TAG, "Message date:" + messageDate);
                        Log.i(TAG, "Sending date:" + sendingDate);
                        // Only a message date strictly after the fix rejects the send; equal or
                        // earlier dates go through.
                        if (messageDate.equals(sendingDate)) {
                            Log.d(TAG, "Message date equals sending date");
                        } else if (messageDate.before(sendingDate)) {
                            Log.d(TAG, "Sending date after message date");
                        } else if (messageDate.after(sendingDate)) {
                            Logger.error(TAG, "SendForm Problem sending message - Message date after sending date");
                            ContentGateway.flagRequestType(CMService.this, currentRequestId, requestType);
                            return false;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    Logger.debug(TAG, "SendForm Sending email mSatelliteService.sendBinaryMsg.");
                    thoriumService.prepareForSending();
                    result = thoriumService.sendMail(mail);
                    if (result) {
                        // The current form is cleared only on a successful send, so a failed send
                        // keeps it.
                        currentForm = null;
                    } else {
                        Logger.debug(TAG, "SendForm Problem sending message for form.");
                    }
                } catch (ThoriumException te) {
                    Logger.errorWithStackTrace(TAG, "SendForm Problem sending message for form.", te);
                }
            }
        } else {
            // Mark as needs Thorium
            ContentGateway.flagRequestType(CMService.this, currentRequestId, requestType);
        }

        return result;
    }

    /**
     * Returns false when the measured size is over 2000 bytes; it then reports the failure, posts
     * a notification, broadcasts and queues an error e-mail.
     */
    private boolean checkEformSize(final long requestId, final MailImpl mail) {
        boolean validEformSize = false;

        StringBuilder mess = new StringBuilder();
        mess.append(mail.getOffset());
        mess.append(mail.getChecksum());
        mess.append(mail.getSequence());
        mess.append(mail.getPriority());
        mess.append(mail.getFooter());
        // Fixed overhead added to the payload size
        int messageLength = 6 + 2 + 1;

        try {
            // Counts UTF-8 bytes, not characters, so each non-ASCII character adds two to four
            // bytes.
            messageLength += mess.toString().getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
            Logger.errorWithStackTrace(TAG, e.getMessage(), e);
            // If UTF-8 encoding is unavailable the length becomes 0 and the form passes the check.
            messageLength = 0;
        }

        //if the payload is over 2000 bytes, do not send it, and create a notification with the form name
        if (messageLength > 2000) {
            // The form is looked up by the clientId field, not by requestId.
            FormSubmission eform = SubmissionStore
                    .findByClientRequestId(CMService.this, clientId);
            String formName = eform.getName();
            reportFormFailure(requestId, "Eform size over 2kb");
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(CMService.this)
                            .a(R.drawable.clsa_ic_launcher)
                            .a(getString(R.string.notification_eform_too_long_title, formName))
                            .e(false)
                            .b(getString(R.string.notification_eform_too_long_message))
                            .setStyle(new NotificationCompat.c()
                                    .c(getString(R.string.notification_eform_too_long_message)))
                            .setSound(RingtoneManager
                                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            NotificationManager mNotificationManager = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);
            // Ids start at 100 and grow with each rejection in this service instance, so each
            // rejected form gets its own notification instead of replacing the last one.
            int overSaizedEformNotificationId = 100
                    + notificationCount;
            mNotificationManager.notify(
                    overSaizedEformNotificationId, builder.c()
            );
            notificationCount++;

            // The broadcast carries the same id that was posted to the notification manager.
            Intent broadcast = new Intent("INTENT_ACTION_EFORM_OVER_SIZE_LIMIT");
            broadcast.putExtra("INTENT_EXTRA_FORM_NAME_OVER_LIMIT", formName);
            broadcast.putExtra("INTENT_EXTRA_NOTIFICATION_ID_OVER_LIMIT",
                    overSaizedEformNotificationId);
            Logger.debug(TAG, "send e form over limit broadcast");
            sendBroadcast(broadcast);

            // Queue an error e-mail about the rejected form
            SimpleDateFormat date = new SimpleDateFormat("yyyy.MM.dd G 'at' HH:mm:ss");
            String errorMessage = "The eform " + eform.getName() + " was not sent because its size is over 2kB (" + messageLength + " bytes).";
            try {
                // In sendEmailForm lastFixTime is set only after this check passes, so the date
                // here is the fix of an earlier send.
                errorMessage += "The submission date was " + date.format(lastFixTime);
            }catch (NumberFormatException nfe){}
            String email = "eform-support@helpdesk.example";
            long emailRequestId = ContentGateway.insertEmailContent(CMService.this, email, "Error sending Eform ", errorMessage);
            // The error e-mail becomes a request only when its content row was inserted, i.e. the
            // id is not -1.
            if (emailRequestId != -1) {
                ContentGateway.insertRequest(CMService.this, -1, 0, emailRequestId);
            }
        } else {
            validEformSize = true;
        }

        return validEformSize;
    }

    /**
     * SER means the name contains ".SER." or "_NMFS.11"; null or empty is false.
     */
    private boolean isSerForm(String formName) {
        boolean result = false;
        if (formName != null && !formName.isEmpty()) {
            if (formName.contains(".SER.") || formName.contains("_NMFS.11")) {
                result = true;
            }
        }
        return result;
    }

    /**
     * NED means the name contains "NED."; null or empty is false.
     */
    private boolean isNedForm(String formName) {
        boolean result = false;
        if (formName != null && !formName.isEmpty()) {
            if (formName.contains("NED.")) {
                result = true;
            }
        }
        return result;
    }

    private boolean sendBinaryForm(final String formText, final long requestId, final String formName) {

        boolean result = false;
        byte[] buf;
        int nBytes;
        // mask[y] has bit 7-y set, so character y of each group of eight lands most significant
        // bit first.
        byte[] mask = new byte[]{
                (byte) 0x80, (byte) 0x40, (byte) 0x20, (byte) 0x10,
                (byte) 0x08, (byte) 0x04, (byte) 0x02, (byte) 0x01
        };

        //Only send the binary message if we have a connection to the satellite
        if (thoriumService.isSatelliteConnected()) {
            try {
                thoriumId2 = thoriumService.getThoriumId();
            } catch (ThoriumException te) {
                Logger.errorWithStackTrace(TAG,
                        "SendForm Error getting thorium id sending binary form: ", te);
            }
            if (thoriumId2 > 0) {
                try {
                    // Pack the '0'/'1' characters of the form text into bytes, most significant bit first
                    nBytes = formText.length() / 8;
                    if (formText.length() % 8 != 0) {
                        ++nBytes;
                    }
                    buf = new byte[nBytes];
                    for (int x = 0; x < nBytes; ++x) {
                        buf[x] = 0;
                        for (int y = 0; y < 8; ++y) {
                            int z = (x * 8) + y;
                            if (z < formText.length()) {
                                if (formText.charAt(z) == '1') {
                                    buf[x] |= mask[y];
                                }
                            }
                        }
                    }
                    TextMessage message = new TextMessage(getBeaconType(), networkType);
                    message.setPayload(buf);

                    Logger.debug(TAG, "SendForm Sending binary form mSatelliteService.sendBinaryMsg.");
                    thoriumService.prepareForSending();
                    result = thoriumService.sendBinaryMessage(message);
                    if (result) {
                        currentForm = null;
                        // Submission rules run only here, after a successful binary form send.
                        Rules.executeSubmissionRules(formName, CMService.this.getApplicationContext());
                    } else {
                        Logger.debug(TAG, "SendForm Problem sending message for form.");
                    }
                } catch (ThoriumException te) {
                    Logger.debug(TAG, "SendForm Problem sending message for form." + te);
                }
            }
        } else {
            // Mark as needs Thorium
            ContentGateway.flagRequestType(CMService.this, currentRequestId, requestType);
        }

        return result;
    }

    /**
     * Sends the bytes as given, with no bit packing and no submission rules.
     */
    private boolean sendBinaryPayload(final byte[] payload) {

        boolean result = false;

        //Only send the binary message if we have a connection to the satellite
        if (thoriumService.isSatelliteConnected()) {
            try {
                thoriumId2 = thoriumService.getThoriumId();
            } catch (ThoriumException te) {
                Logger.errorWithStackTrace(TAG,
                        "SendForm Error getting thorium id sending binary form: ", te);
            }
            if (thoriumId2 > 0) {
                try {
                    TextMessage message = new TextMessage(getBeaconType(), networkType);
                    message.setPayload(payload);

                    Logger.debug(TAG, "SendForm binary payload");
                    thoriumService.prepareForSending();
                    result = thoriumService.sendBinaryMessage(message);
                    if (result) {
                        currentForm = null;
                    } else {
                        Logger.debug(TAG, "SendForm Problem sending message for form.");
                    }
                } catch (ThoriumException te) {
                    Logger.debug(TAG, "SendForm Problem sending message for form." + te);
                }
            }
        } else {
            //Mark this as needs thorium
            ContentGateway.flagRequestType(CMService.this, currentRequestId, requestType);
        }

        return result;
    }

    private boolean sendMaskedZone(String zoneFilePath, String thoriumId, long requestId) {

        boolean result = false;
        Logger.debug(TAG, "Mask Zone " + (requestType & 0xffff));
        // Only the low 16 bits matter, and only type 14 sends a zone; any other type returns
        // false.
        switch (requestType & 0xffff) {

            case 14:
                Logger.debug(TAG, "Mask Zone ");
                result = sendZone(zoneFilePath, thoriumId, requestId);
                break;
            default:
                break;
        }
        return result;

    }

    private boolean dispatchForm(String zoneStr, String formFilePath,
                                 long requestId, String formName, boolean sync) {
        boolean ret = false;
        // Only the low 16 bits select the route. Only type 6 flags the request when the satellite
        // is down; 7, 8, 9 and unknown types return false without flagging. Type 6 passes !sync, 8
        // and 9 always pass true.
        switch (requestType & 0xffff) {
            case 6:
                if (thoriumService.isSatelliteConnected()) {
                    ret = sendForm(zoneStr, formFilePath, requestId, !sync);
                } else {
                    Logger.debug(TAG, "Marking request as needs thorium");
                    ContentGateway.flagRequestType(CMService.this, currentRequestId, requestType);
                }
                break;
            case 7:
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    ret = uploadForm(zoneStr, formFilePath, requestId, formName);
                }
                break;
            case 8:
                // Satellite first, network upload as fallback
                if (thoriumService.isSatelliteConnected()) {
                    ret = sendForm(zoneStr, formFilePath, requestId, true);
                } else if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    ret = uploadForm(zoneStr, formFilePath, requestId, formName);
                }
                break;
            case 9:
                // Network upload first, satellite as fallback
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    ret = uploadForm(zoneStr, formFilePath, requestId, formName);
                } else if (thoriumService.isSatelliteConnected()) {
                    ret = sendForm(zoneStr, formFilePath, requestId, true);
                }
                break;
            default:
                break;
        }
        return ret;
    }

    private boolean sendFormFile(String targetFolder, String formFileName,
                                 long formId, String formTextString) {

        boolean result = false;

        if (thoriumService.isSatelliteConnected()) {

            // The request id comes from the request currently being processed, not from a
            // parameter.
            long requestId = currentRequestId;

            int len;
            byte[] bytes;
            File source;
            File destination;

            source = new File(formFileName);
            if (source.exists()) {
                try {
                    destination = File.createTempFile("FORM", ".txt");
                    destination.delete();
                    len = (int) source.length();
                    bytes = new byte[len];
                    BufferedInputStream f = new BufferedInputStream(new FileInputStream(source));
                    //noinspection ResultOfMethodCallIgnored
                    f.read(bytes);
                    f.close();

                    long filedId = queueNamedFileTransfer(
                            (short) -1,
                            destination.getAbsolutePath(), destination.getName());
                    // -1 means the transfer was not queued, which leaves the request and the form
                    // row untouched; otherwise the request waits for a reply under the file id and
                    // the form row is deleted.
                    if (filedId != -1) {
                        ContentGateway.markRequestAwaitingReply(CMService.this, requestId, filedId);
                        ContentGateway.deleteForm(CMService.this, formId);
                        currentForm = null;
                        result = true;
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        } else {
            // Mark request as needs thorium
            Logger.debug(TAG, "Marking request as needs thorium");
            ContentGateway.flagRequestType(CMService.this, currentRequestId, requestType);
        }

        return result;
    }

    private String buildFileName(final String filename, final String file_prefix, final String extension) {
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("shared_preferences",
                AppConstants.SDK_FLAGS);
        String tid = preferences.getString("SHARED_PREF_KEY_REGISTRATION_THORIUMID", "0");
        String name = new File(filename).getName();
        // Put the prefix in front of the second-to-last "_" separated token
        if (file_prefix != null) {
            String[] token = name.split("_");
            token[(token.length - 2)] = file_prefix + "_" + token[(token.length - 2)];
            name = "";
            for (int i = 0; i < token.length; i++) {
                name += token[i] + "_";
            }
        }
        // The stored id defaults to "0"; the thoriumId field is used only when the stored value is
        // empty. Every ".xml" in the name is replaced.
        name = name.replace(".xml", "_" + ((tid.isEmpty()) ? thoriumId : tid) + "." + extension);
        return name;
    }

    private boolean sendZoneList(long requestId) {
        boolean ret = false;
        Logger.debug(TAG, "sendZone List to thorium");
        Cursor zoneCursor = ContentGateway.getZoneList(CMService.this, requestId);
        // A zone is sent only when exactly one row matches; no rows or several rows return false.
        if ((zoneCursor != null) && (zoneCursor.moveToFirst())) {
            if (zoneCursor.getCount() == 1) {
                int columnIndex = zoneCursor
                        .getColumnIndex("ZONE_FILE_PATH");
                String zoneFilePath = zoneCursor.getString(columnIndex);
                columnIndex = zoneCursor.getColumnIndex("THORIUM_ID");
                String thoriumId = zoneCursor.getString(columnIndex);
                Logger.debug(TAG, "sendZone Thorium ID " + thoriumId);
                Logger.debug(TAG, "sendZone ZoneFilePath " + zoneFilePath);
                zoneCursor.close();
                // An empty path counts as no path, so nothing is sent.
                if ((zoneFilePath != null) && (zoneFilePath.length() == 0)) {
                    zoneFilePath = null;
                }
                if (zoneFilePath != null) {
                    ret = sendMaskedZone(zoneFilePath, thoriumId, requestId);
                    Logger.debug(TAG, "sendZone ZoneFilePath ret " + ret);
                }
            }
        }
        return ret;
    }

}
