/*
 * Holds one form submission's state: form id and name, a client request id, an optional CM request
 * id, an integer status, an error message, a processed file path and string, and secondary and
 * tertiary text. The constructors cover different amounts of known data; the shorter ones leave
 * status 0 and the CM request id null. fromCursor builds an instance from the first row of a
 * cursor and closes that cursor. equals compares every field except tertiaryText.
 */
package com.belvaren.data.contact;

import android.database.Cursor;

public class FormSubmission {
    private Long formId;
    private String name;
    private String secondaryText;
    private long clientRequestId;
    /**
     * Null means no CM request id; fromCursor turns a SQL NULL in that column into null here.
     */
    private Long cmRequestId;
    private int status;
    private String errorMessage;
    private String processedFilePath;
    private String tertiaryText;
    private String processedString;

    public String getTertiaryText() {
        return tertiaryText;
    }

    /**
     * secondaryText and tertiaryText stay null with this constructor.
     */
    public FormSubmission(Long formId, String name, String processedFilePath,
                    long clientRequestId, Long cmRequestId, int status, String errorMessage, String processedString) {

        this.formId = formId;
        this.name = name;
        this.clientRequestId = clientRequestId;
        this.cmRequestId = cmRequestId;
        this.status = status;
        this.processedFilePath = processedFilePath;
        this.errorMessage = errorMessage;
        this.processedString = processedString;
    }

    /**
     * The CM request id starts null and the status 0, as in the two-argument constructor.
     */
    public FormSubmission(Long formId, String name,
                          long clientRequestId) {
        this.formId = formId;
        this.name = name;
        this.clientRequestId = clientRequestId;
        this.cmRequestId = null;
        status = 0;
    }

    public FormSubmission(Long formId, String name) {
        this.formId = formId;
        this.name = name;
        clientRequestId = 0;
        cmRequestId = null;
        status = 0;
    }

    /**
     * The only constructor that sets tertiaryText.
     */
    public FormSubmission(Long formId, String name, String processedFilePath, String tertiaryText) {
        this.formId = formId;
        this.name = name;
        clientRequestId = 0;
        cmRequestId = null;
        status = 0;
        this.processedFilePath = processedFilePath;
        this.tertiaryText = tertiaryText;
    }

    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getClientRequestId() {
        return clientRequestId;
    }

    public void setClientRequestId(long clientRequestId) {
        this.clientRequestId = clientRequestId;
    }

    public Long getCmRequestId() {
        return cmRequestId;
    }

    public void setCmRequestId(Long cmRequestId) {
        this.cmRequestId = cmRequestId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getSecondaryText() {
        return secondaryText;
    }

    public void setSecondaryText(String secondaryText) {
        this.secondaryText = secondaryText;
    }

    public String getProcessedFilePath() {
        return processedFilePath;
    }

    public void setProcessedFilePath(String processedFilePath) {
        this.processedFilePath = processedFilePath;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getProcessedString() {
        return processedString;
    }

    public void setProcessedString(String processedString) {
        this.processedString = processedString;
    }

    /**
     * Reads only the first row; a null or empty cursor yields null. The cursor is closed in every
     * case, including when reading throws, so the caller must not use it afterwards.
     */
    public static FormSubmission fromCursor(Cursor cursor) {
        FormSubmission submission = null;

        try {
            if (cursor != null && cursor.moveToFirst()) {
                // Column values go into the eight-argument constructor by position, so the order
                // here must match its parameters.
                submission = new FormSubmission(
                        cursor.getLong(cursor.getColumnIndex("FORM_ID")),
                        cursor.getString(cursor.getColumnIndex("SUBMISSIONS_NAME")),
                        cursor.getString(cursor.getColumnIndex("PROCESSED_FILE_PATH")),
                        cursor.getLong(cursor.getColumnIndex("SUBMISSIONS_CLIENT_REQUEST_ID")),
                        cursor.isNull(cursor.getColumnIndex("SUBMISSIONS_CM_REQUEST_ID")) ? null : cursor.getLong(cursor.getColumnIndex("SUBMISSIONS_CM_REQUEST_ID")),
                        cursor.getInt(cursor.getColumnIndex("SUBMISSIONS_STATUS")),
                        cursor.getString(cursor.getColumnIndex("ERROR_MESSAGE")),
                        cursor.getString(cursor.getColumnIndex("PROCESSED_STRING")));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return submission;
    }

    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;

        if (o instanceof FormSubmission) {
            FormSubmission f = (FormSubmission) o;

            // Each nullable field matches when both values are non-null and equal, or when both
            // are the same reference, which covers both being null. For example, two submissions
            // with null error messages match on that field. tertiaryText is not compared.
            isEqual = (f.getFormId().equals(this.formId)) &&
                    ((f.getName() != null && f.getName().equals(this.name)) || f.getName() == name) &&
                    ((f.getSecondaryText() != null && f.getSecondaryText().equals(this.secondaryText)) || f.getSecondaryText() == this.secondaryText) &&
                    (f.getClientRequestId() == this.clientRequestId) &&
                    ((f.getCmRequestId() != null && f.getCmRequestId().equals(this.cmRequestId)) || f.getCmRequestId() == this.cmRequestId) &&
                    (f.getStatus() == this.status) &&
                    ((f.getErrorMessage() != null && f.getErrorMessage().equals(this.errorMessage)) || f.getErrorMessage() == this.errorMessage) &&
                    ((f.getProcessedFilePath() != null && f.getProcessedFilePath().equals(this.processedFilePath)) || f.getProcessedFilePath() == this.processedFilePath) &&
                    ((f.getProcessedString() != null && f.getProcessedString().equals(this.processedString)) || f.getProcessedString() == this.processedString);
        }

        return isEqual;
    }
}
