/*
 * Mutable message record with a local id, a server id and a remote id, recipient and attachment
 * lists, subject, body, title, date and a TYPE_ code. The fields have no access modifier, so other
 * classes in the same package can read and write them directly. The ...Text methods turn each list
 * into a comma-joined string and back.
 */
package com.belvaren.data.contact;

import java.util.ArrayList;
import java.util.Date;

public class Message2 {
    /**
     * Values for type; none of the constructors or setType check that a given int is one of these.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_SMS = 1;
    public static final int TYPE_EMAIL = 2;
    public static final int TYPE_PHONE = 3;
    public static final int TYPE_FORM = 4;
    public static final int TYPE_ALERT = 5;

    Long id;
    Long serverId;
    Long remoteId;

    ArrayList<String> recipients;
    ArrayList<String> attachments;
    String subject;
    String body;

    Date date;
    String title;
    int type;

    public Message2() {

    }

    /**
     * Leaves the title and all three ids null.
     */
    public Message2(ArrayList<String> recipients, ArrayList<String> attachments, String subject, String body, int messageType, Date date) {
        this.recipients = recipients;
        this.attachments = attachments;
        this.subject = subject;
        this.body = body;
        this.date = date;
        this.type = messageType;
    }

    public Message2(ArrayList<String> recipients, ArrayList<String> attachments, String title, String subject, String body, int messageType, Date date) {
        this.recipients = recipients;
        this.attachments = attachments;
        this.title = title;
        this.subject = subject;
        this.body = body;
        this.date = date;
        this.type = messageType;
    }

    /**
     * Unlike the other constructors, date comes before messageType here; this is the only
     * constructor that sets remoteId.
     */
    public Message2(ArrayList<String> recipients, ArrayList<String> attachments, String subject, String body, Date date, int messageType, Long remoteId) {
        this.recipients = recipients;
        this.attachments = attachments;
        this.remoteId = remoteId;
        this.subject = subject;
        this.body = body;
        this.date = date;
        this.type = messageType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(Long remoteId) {
        this.remoteId = remoteId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Returns the list itself, so changes made to it by the caller change this message.
     */
    public ArrayList<String> getRecipients() {
        return recipients;
    }

    public void setRecipients(ArrayList<String> recipients) {
        this.recipients = recipients;
    }

    /**
     * For example, [a, b] becomes "a,b", an empty list becomes "" and a null list stays null.
     * Entries are not escaped, so a recipient containing a comma splits into two when read back.
     */
    public String getRecipientsText() {
        String text = null;

        if (recipients != null) {
            StringBuilder sb = new StringBuilder();
            boolean isFirst = true;

            for (String s : recipients) {
                if (!isFirst) {
                    sb.append(",");
                } else {
                    isFirst = false;
                }

                sb.append(s);
            }

            text = sb.toString();
        }

        return text;
    }

    /**
     * Null or "" sets the list to null; "a, b" becomes [a, b] because each part is trimmed. A
     * trailing comma adds no entry, but a leading one, as in ",a", adds an empty first entry.
     * Writing out an empty list gives "", which reads back as null.
     */
    public void setRecipientsText(String text) {
        if (text == null || text.length() == 0) {
            recipients = null;
        } else {
            String[] arr = text.split(",");
            recipients = new ArrayList<>();

            for (String s : arr) {
                recipients.add(s.trim());
            }
        }
    }

    public ArrayList<String> getAttachments() {
        return attachments;
    }

    public void setAttachments(ArrayList<String> attachments) {
        this.attachments = attachments;
    }

    /**
     * Joins attachments the same way as getRecipientsText; null in gives null out.
     */
    public String getAttachmentsText() {
        String text = null;

        if (attachments != null) {
            StringBuilder sb = new StringBuilder();
            boolean isFirst = true;

            for (String s : attachments) {
                if (!isFirst) {
                    sb.append(",");
                } else {
                    isFirst = false;
                }

                sb.append(s);
            }

            text = sb.toString();
        }

        return text;
    }

    /**
     * Parses the same way as setRecipientsText, including trimming and the null result for empty
     * text.
     */
    public void setAttachmentsText(String text) {
        if (text == null || text.length() == 0) {
            attachments = null;
        } else {
            String[] arr = text.split(",");
            attachments = new ArrayList<>();

            for (String s : arr) {
                attachments.add(s.trim());
            }
        }
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
