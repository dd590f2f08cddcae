/*
 * Maps email records between the Message2 model and a content provider's EMAIL_TABLE, using static
 * methods that each get a ContentResolver from the given Context. Two URIs are built once at class
 * load. The table URI serves loads, inserts, updates and deletes, with a row id appended for
 * single-row calls, and the report URI is queried for per-status counts. toContentValues is the
 * shared write path for insertEmail and updateEmail. Status changes are conditional updates on
 * EMAIL_STATUS, so each returns the number of rows it actually changed, and query methods close
 * their cursor in a finally block even when parsing throws.
 */
package com.belvaren.data.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.belvaren.data.contact.Message2;

import java.util.ArrayList;
import java.util.Date;

public class EmailDao {

    /**
     * Base table URI, built in the static block below before any method can run; single-row calls
     * append the row id to a copy made with buildUpon, so those calls do not modify this value.
     */
    public static Uri contentUri;
    static {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("content");
        uriBuilder.authority("com.belvaren.demo.data.provider.email");
        uriBuilder.path("EMAIL_TABLE");
        contentUri = uriBuilder.build();
    }

    /**
     * Same authority with the path EMAIL_TABLE/report; buildReport expects each row from it to
     * hold a status code and a count.
     */
    public static Uri reportUri;
    static {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("content");
        uriBuilder.authority("com.belvaren.demo.data.provider.email");
        uriBuilder.path("EMAIL_TABLE/report");
        reportUri = uriBuilder.build();
    }

    /**
     * Reads only the first row that the given uri returns; the parameter shadows the static
     * contentUri, so the caller chooses which row or query is used. Returns null when the query
     * yields no cursor or no rows.
     */
    public static Message2 loadEmail(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(contentUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                Message2 msg = new Message2();
                msg.setSubject(cursor.getString(cursor.getColumnIndex("EMAIL_SUBJECT")));
                msg.setBody(cursor.getString(cursor.getColumnIndex("EMAIL_BODY")));
                msg.setTitle(cursor.getString(cursor.getColumnIndex("EMAIL_FROM")));

                // CLIENT_ID and CM_ID are read as strings so that null or blank cells leave the
                // ids unset instead of becoming 0; a non-numeric value makes Long.parseLong throw
                // NumberFormatException, and the finally block still closes the cursor.
                String email_date = cursor.getString(cursor.getColumnIndex("CLIENT_ID"));
                if (email_date != null && email_date.trim().length() > 0) {
                    msg.setServerId(Long.parseLong(email_date));
                }

                email_date = cursor.getString(cursor.getColumnIndex("CM_ID"));
                if (email_date != null && email_date.trim().length() > 0) {
                    msg.setRemoteId(Long.parseLong(email_date));
                }

                msg.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                msg.setType(cursor.getInt(cursor.getColumnIndex("EMAIL_STATUS")));
                msg.setRecipientsText(cursor.getString(cursor.getColumnIndex("EMAIL_TO")));
                msg.setAttachmentsText(cursor.getString(cursor.getColumnIndex("EMAIL_CC")));

                // EMAIL_DATE holds epoch milliseconds, the same form toContentValues writes with
                // getTime().
                Date date = new Date(cursor.getLong(cursor.getColumnIndex("EMAIL_DATE")));
                msg.setDate(date);
                return msg;
            }

            return null;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static Uri insertEmail(Context context, Message2 email) {
        ContentValues values = toContentValues(email);
        ContentResolver resolver = context.getContentResolver();
        return resolver.insert(contentUri, values);
    }

    /**
     * Example: emailId 42 targets EMAIL_TABLE/42 under the same authority; the result is the
     * number of rows the provider deleted, 0 if none matched.
     */
    public static int deleteEmail(Context context, long emailId) {
        Uri.Builder uriBuilder = contentUri.buildUpon();
        uriBuilder.appendPath(String.valueOf(emailId));
        ContentResolver resolver = context.getContentResolver();
        return resolver.delete(uriBuilder.build(), null, null);
    }

    /**
     * Without an id there is no row URI to target, so nothing is sent and 0 is returned; only
     * non-null fields of the message are written, as built by toContentValues.
     */
    public static int updateEmail(Context context, Message2 email) {
        int updated = 0;
        if (email.getId() != null) {
            ContentValues values = toContentValues(email);

            Uri.Builder uriBuilder = contentUri.buildUpon();
            uriBuilder.appendPath(email.getId().toString());

            ContentResolver resolver = context.getContentResolver();
            updated = resolver.update(uriBuilder.build(), values, null, null);
        }
        return updated;
    }

    /**
     * Unconditional status change for every row whose CLIENT_ID matches, whatever its current
     * status; CM_ID is written only when cmId is non-null, so passing null keeps any stored value.
     */
    public static int updateStatusByClient(Context context, long clientId, Long cmId, int status) {
        ContentValues values = new ContentValues();
        values.put("EMAIL_STATUS", status);
        if (cmId != null) {
            values.put("CM_ID", cmId);
        }

        ContentResolver resolver = context.getContentResolver();
        return resolver.update(contentUri, values, "CLIENT_ID = ?", new String[]{String.valueOf(clientId)});
    }

    /**
     * Moves one row from status 1 to status 2 and records the client id in the same update; the
     * status condition acts as a compare-and-set, so a row in any other status is left alone and 0
     * is returned.
     */
    public static int assignClient(Context context, long emailId, long clientId) {
        ContentValues values = new ContentValues();
        values.put("CLIENT_ID", clientId);
        values.put("EMAIL_STATUS", 2);

        ContentResolver resolver = context.getContentResolver();
        return resolver.update(contentUri, values, "_id = ? AND EMAIL_STATUS = ?",
                new String[]{ String.valueOf(emailId),
                        String.valueOf(1) });
    }

    /**
     * Moves every row of this client from status 2 to 3 and leaves rows in other statuses
     * untouched. Example: a client with two rows in status 2 and one in status 4 gets a result of
     * 2.
     */
    public static int markDelivered(Context context, long clientId) {
        ContentValues values = new ContentValues();
        values.put("EMAIL_STATUS", 3);

        ContentResolver resolver = context.getContentResolver();
        return resolver.update(contentUri, values, "CLIENT_ID = ? AND EMAIL_STATUS = ?",
                new String[]{ String.valueOf(clientId),
                              String.valueOf(2) });
    }

    /**
     * Sets status 4 on the single row addressed by id, but only while that row's status is 0; the
     * result is 1 on success and 0 if the row is missing or no longer in status 0.
     */
    public static int cancelEmail(Context context, long emailId) {
        ContentValues values = new ContentValues();
        values.put("EMAIL_STATUS", 4);

        Uri.Builder uriBuilder = contentUri.buildUpon();
        uriBuilder.appendPath(String.valueOf(emailId));

        ContentResolver resolver = context.getContentResolver();
        return resolver.update(uriBuilder.build(), values, "EMAIL_STATUS = ?",
            new String[]{ String.valueOf(0) });
    }

    /**
     * Collects the CM_ID values of all rows in status 2. Returns null, not an empty list, when no
     * row matches; null or blank ids are skipped, so the list can be shorter than the row count.
     */
    public static ArrayList<Long> getPendingCmIds(Context context) {
        ArrayList<Long> result = null;
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(contentUri, new String[]{ "CM_ID" }, "EMAIL_STATUS = ?", new String[]{ String.valueOf(2) }, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = new ArrayList<>();
                while (!cursor.isAfterLast()) {
                    String cmIdStr = cursor.getString(0);
                    if (cmIdStr != null && cmIdStr.trim().length() > 0) {
                        result.add(Long.parseLong(cmIdStr));
                    }
                    cursor.moveToNext();
                }
            }

            return result;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * EMAIL_STATUS is always put, while every other field is put only when non-null, so an update
     * built from a partly filled message leaves those columns out of the values.
     */
    public static ContentValues toContentValues(Message2 email) {
        ContentValues values = new ContentValues();
        values.put("EMAIL_STATUS", email.getType());
        if (email.getBody() != null) {
            values.put("EMAIL_BODY", email.getBody());
        }
        if (email.getSubject() != null) {
            values.put("EMAIL_SUBJECT", email.getSubject());
        }
        if (email.getTitle() != null) {
            values.put("EMAIL_FROM", email.getTitle());
        }
        // Joins entries with commas and no spaces, appending each one as-is. For example, ["a@x",
        // "b@x"] becomes "a@x,b@x", and an empty list gives an empty string.
        if (email.getRecipients() != null) {
            boolean first = true;
            StringBuilder recipientsText = new StringBuilder();
            for (String to : email.getRecipients()) {
                if (!first) {
                    recipientsText.append(",");
                } else {
                    first = false;
                }
                recipientsText.append(to);
            }
            values.put("EMAIL_TO", recipientsText.toString());
        }
        // Same joining as the recipients, stored in EMAIL_CC, which loadEmail reads back as the
        // attachments text.
        if (email.getAttachments() != null) {
            boolean first = true;
            StringBuilder attachmentsText = new StringBuilder();
            for (String cc : email.getAttachments()) {
                if (!first) {
                    attachmentsText.append(",");
                } else {
                    first = false;
                }
                attachmentsText.append(cc);
            }
            values.put("EMAIL_CC", attachmentsText.toString());
        }
        if (email.getServerId() != null) {
            values.put("CLIENT_ID", email.getServerId());
        }
        if (email.getRemoteId() != null) {
            values.put("CM_ID", email.getRemoteId());
        }
        if (email.getDate() != null) {
            values.put("EMAIL_DATE", email.getDate().getTime());
        }

        return values;
    }

    /**
     * Builds a text summary from the report query. When the query yields no rows, every count
     * stays 0 and the report is still produced, with a total of 0.
     */
    public static String buildReport(Context context) {
        StringBuilder report = new StringBuilder();

        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(reportUri, null, null, null, null);
            int inboxRead = 0;
            int inboxUnread = 0;
            int outboxSent = 0;
            int outboxPending = 0;
            int drafts = 0;
            int canceled = 0;

            if (cursor != null && cursor.moveToFirst()) {
                // each row: column 0 is a status code, column 1 the number of emails with it
                while (!cursor.isAfterLast()) {
                    int type = cursor.getInt(0);
                    // Each code fills one counter and codes outside 0 to 5 are ignored; if a code
                    // appears in two rows, the later row's count overwrites the earlier one.
                    switch (type) {
                        case 0:
                            inboxUnread = cursor.getInt(1);
                            break;
                        case 1:
                            drafts = cursor.getInt(1);
                            break;
                        case 2:
                            outboxPending = cursor.getInt(1);
                            break;
                        case 3:
                            outboxSent = cursor.getInt(1);
                            break;
                        case 4:
                            inboxRead = cursor.getInt(1);
                            break;
                        case 5:
                            canceled = cursor.getInt(1);
                            break;
                    }
                    cursor.moveToNext();
                }
            }

            // Example: rows (0,2), (3,5) and (4,1) give unread 2, sent 5, read 1 and a total of 8.
            int total = inboxRead + inboxUnread + drafts + outboxPending + outboxSent + canceled;
            report.append("Email Report\n\n");
            report.append("\tTotal Emails: ").append(total).append("\n");
            report.append("\tInbox:\n");
            report.append("\t\tRead: ").append(inboxRead).append("\n");
            report.append("\t\tUnread ").append(inboxUnread).append("\n");
            report.append("\tOutbox:\n");
            report.append("\t\tSent: ").append(outboxSent).append("\n");
            report.append("\t\tPending: ").append(outboxPending).append("\n");
            report.append("\tDrafts: ").append(drafts).append("\n");
            report.append("\tCancelled: ").append(canceled).append("\n\n");

            return report.toString();

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
