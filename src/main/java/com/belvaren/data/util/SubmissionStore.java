/*
 * Static helpers that read and write form submission rows through a content provider at
 * submissionsUri, read status counts from reportUri, and also query or change the collect forms
 * and instances providers. Inserts, status updates and archive marking pick rows by row id, client
 * request id or CM request id, and lookups turn cursors into FormSubmission objects through
 * FormSubmission.fromCursor. discardSubmission and cancelSubmission fetch a row, ask for the
 * remote request to be cancelled, then delete the row and its instance. cleanUpSubmissions and
 * removeDuplicateForms compare submissions and blank forms against the other providers. The only
 * shared state is the two URIs built once when the class loads.
 */
package com.belvaren.data.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.net.Uri;
import android.util.Log;

import com.obvavik.utils.Logger;
import com.belvaren.cm.callback.CmClient;
import com.belvaren.data.contact.FormSubmission;
import com.belvaren.ui.FormsActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.raltalor.collect.android.provider.FormsProviderAPI;
import org.raltalor.collect.android.provider.InstanceProviderAPI;

// Contains various CRUD operations to perform on the sqlite database
// For Submissions
public class SubmissionStore {


    public static final String LOG_TAG = SubmissionStore.class.getSimpleName();

    public static Uri submissionsUri;
    /**
     * Sub-path whose rows buildReport reads as (status, count) pairs rather than submission rows.
     */
    public static Uri reportUri;

    static {
        // Both fields are public and not final, and every method reads them at call time, so this
        // block must have run before any query; Java class loading ensures that.
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("content");
        builder.authority("com.belvaren.demo.data.provider.forms");
        builder.path("FORM_SUBMISSIONS");
        submissionsUri = builder.build();

        Uri.Builder reportBuilder = new Uri.Builder();
        reportBuilder.scheme("content");
        reportBuilder.authority("com.belvaren.demo.data.provider.forms");
        reportBuilder.path("FORM_SUBMISSIONS/report");
        reportUri = reportBuilder.build();
    }

    /**
     * Builds one ContentValues row from the submission and returns the URI the provider gives back
     * for the new row, which ContentResolver.insert may return as null.
     */
    public static Uri insertSubmission(Context activity, FormSubmission formSubmission) {

        ContentValues values = new ContentValues();
        values.put("SUBMISSIONS_NAME", formSubmission.getName());
        values.put("FORM_ID", formSubmission.getFormId());

        // With no secondary text the date column gets the current epoch milliseconds as a long;
        // otherwise the secondary text string is stored in that same column.
        if(formSubmission.getSecondaryText() == null){
            values.put("SUBMISSIONS_SUBMISSION_DATE", System.currentTimeMillis());
        }else{
            values.put("SUBMISSIONS_SUBMISSION_DATE", formSubmission.getSecondaryText());
        }


        values.put("SUBMISSIONS_STATUS", formSubmission.getStatus());
        values.put("SUBMISSIONS_CLIENT_REQUEST_ID", formSubmission.getClientRequestId());

        // Optional columns are left out of the insert entirely instead of being written as null.
        if (formSubmission.getCmRequestId() != null)
            values.put("SUBMISSIONS_CM_REQUEST_ID", formSubmission.getCmRequestId());
        if(formSubmission.getProcessedFilePath() != null)
            values.put("PROCESSED_FILE_PATH", formSubmission.getProcessedFilePath());
        return activity.getContentResolver().insert(submissionsUri, values);
    }

    /**
     * Deletes by the single-row URI and returns the row count the provider reports, normally 0 or
     * 1.
     */
    public static int deleteSubmission(Context activity, long id) {
        Uri.Builder builder = submissionsUri.buildUpon();
        builder.appendPath(String.valueOf(id));

        int result = activity.getContentResolver().delete(builder.build(), null, null);
        return result;
    }


    /**
     * A null projection asks for every column, sorted by ascending _id; the caller owns the
     * returned cursor and must close it.
     */
    public static Cursor querySubmissions(Context activity) {

        String sortOrder = "_id ASC";
        Cursor c = activity.getContentResolver().query(submissionsUri, null, null, null, sortOrder);

        return c;
    }

    /**
     * Queries the single-row URI and hands the cursor to FormSubmission.fromCursor as returned,
     * without moving or closing it here, including when the query gives null.
     */
    public static FormSubmission getSubmission(Context activity, long id){

        Uri.Builder builder = submissionsUri.buildUpon();
        builder.appendPath(String.valueOf(id));

        Cursor c = activity.getContentResolver().query(builder.build(), null, null, null, null);

        return FormSubmission.fromCursor(c);
    }

    /**
     * Never returns null: a null cursor or an empty result both give an empty list.
     */
    public static ArrayList<FormSubmission> getSubmissionsForForm(Context activity, long formId){

        ArrayList<FormSubmission> result = new ArrayList<>();

        String selection = "FORM_ID = ?";
        String[] selectionArgs = { String.valueOf(formId) };
        Cursor c = activity.getContentResolver().query(submissionsUri, null, selection, selectionArgs, null);

        if (null != c) {

            // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
            // body never runs.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                FormSubmission submission = FormSubmission.fromCursor(c);
                result.add(submission);
                c.moveToNext();
            }
            c.close();
        }
        return result;
    }

    /**
     * Same lookup pattern as getSubmission but selected by client request id; every matching row
     * is left in the cursor passed to fromCursor.
     */
    public static FormSubmission findByClientRequestId(Context activity, long id){
        String selection = "SUBMISSIONS_CLIENT_REQUEST_ID = ?";
        String[] selectionArgs = { String.valueOf(id) };

        Cursor c = activity.getContentResolver().query(submissionsUri, null, selection, selectionArgs, null);

        return FormSubmission.fromCursor(c);
    }

    /**
     * Returns how many rows matched FORM_ID and were deleted.
     */
    public static int deleteSubmissionsForForm(Context activity, long formId){

        String selection = "FORM_ID = ?";
        String[] selectionArgs = { String.valueOf(formId) };

        return activity.getContentResolver().delete(submissionsUri, selection, selectionArgs);

    }

    /**
     * Deletes the submissions whose form instance row no longer exists (removed by a form update
     * or a delete), and returns how many went.
     */
    public static int cleanUpSubmissions(Context activity){
        // Each submission's FORM_ID is checked as an _id in the instances provider.
        int deleted = 0;
        // Only FORM_ID is projected, which is why the loop reads column 0.
        Cursor c = activity.getContentResolver().query(submissionsUri, new String[]{"FORM_ID"}, null, null, null);
        if (c == null) {
            return deleted;
        }
        try {
            // The cursor starts before the first row, so moveToNext visits every row, and the loop
            // ends at once when there are none.
            while (c.moveToNext()) {
                // One instance query is made per submission row, so rows sharing a FORM_ID repeat
                // the same lookup.
                Cursor instance = activity.getContentResolver().query(InstanceProviderAPI.InstanceColumns.CONTENT_URI,
                        new String[]{InstanceProviderAPI.InstanceColumns._ID}, InstanceProviderAPI.InstanceColumns._ID + " = ?",
                        new String[]{String.valueOf(c.getLong(0))}, null);
                // A null cursor counts as "instance missing", so such submissions are deleted too.
                boolean exists = instance != null && instance.getCount() > 0;
                if (instance != null) {
                    instance.close();
                }
                if (!exists) {
                    // Removes every submission with that FORM_ID, not only the current row, and
                    // adds the provider's count to the total.
                    deleted += deleteSubmissionsForForm(activity, c.getLong(0));
                }
            }
        } finally {
            c.close();
        }
        return deleted;
    }

    /**
     * Reads SUBMISSIONS_STATUS from the row with this id, looking the column up by name.
     */
    public static int getStatus(Context activity, long id){
        Uri.Builder builder = submissionsUri.buildUpon();
        builder.appendPath(String.valueOf(id));

        Cursor c = activity.getContentResolver().query(builder.build(), null, null, null, null);

        // The finally block closes the cursor both after the return value is read and when reading
        // it throws.
        try {
            c.moveToFirst();
            return c.getInt(c.getColumnIndex("SUBMISSIONS_STATUS"));
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Writes only the status column of the row with this id and returns the update count, which is
     * 0 when no row has that id.
     */
    public static int updateStatus(Context activity, long id, int status) {
        Uri.Builder builder = submissionsUri.buildUpon();
        builder.appendPath(String.valueOf(id));

        ContentValues values = new ContentValues();
        values.put("SUBMISSIONS_STATUS", status);

        int result = activity.getContentResolver().update(builder.build(), values, null, null);

        return result;
    }

    /**
     * Rows are matched by CM request id. A non-empty processedString is saved together with the
     * given archive flag, and the update count is returned. A null or empty processedString only
     * resets DISPLAY_ARCHIVE to 0 and returns 0 whatever the update count was; e.g.
     * processedString "" with archive 1 stores DISPLAY_ARCHIVE 0 and returns 0.
     */
    public static int markArchived(Context activity, long cmRequestId, String processedString, int archive){
        int result = 0;
        ContentValues values = new ContentValues();
        Log.i("LT Submit", "Archive "+archive);
        if(processedString!=null && !processedString.isEmpty()) {
            Log.i("LT Submit", processedString);
            values.put("PROCESSED_STRING", processedString);
            values.put("DISPLAY_ARCHIVE", archive);
            String selection = "SUBMISSIONS_CM_REQUEST_ID = ?";
            String[] selectionArgs = { String.valueOf(cmRequestId) };

            result = activity.getContentResolver().update(submissionsUri, values, selection, selectionArgs);
        }else {
            Log.i("LT Submit", "processing vide");
            values.put("DISPLAY_ARCHIVE", 0);
            String selection = "SUBMISSIONS_CM_REQUEST_ID = ?";
            String[] selectionArgs = {String.valueOf(cmRequestId)};

            activity.getContentResolver().update(submissionsUri, values, selection, selectionArgs);
        }
        return result;
    }

    /**
     * Same branches and return rule as markArchived, except SEQUENCE_NUMBER is written in both
     * branches; getClientRequestIdBySequence later searches that column.
     */
    public static int markArchivedWithSequence(Context activity, long cmRequestId, String processedString, int archive, String sequence){
        int result = 0;
        ContentValues values = new ContentValues();
        Log.i("LT Submit", "Archive "+archive);
        if(processedString!=null && !processedString.isEmpty()) {
            Log.i("LT Submit", processedString);
            values.put("PROCESSED_STRING", processedString);
            values.put("DISPLAY_ARCHIVE", archive);
            values.put("SEQUENCE_NUMBER", sequence);
            String selection = "SUBMISSIONS_CM_REQUEST_ID = ?";
            String[] selectionArgs = { String.valueOf(cmRequestId) };

            result = activity.getContentResolver().update(submissionsUri, values, selection, selectionArgs);
        }else {
            Log.i("LT Submit", "processing vide");
            values.put("DISPLAY_ARCHIVE", 0);
            values.put("SEQUENCE_NUMBER", sequence);
            String selection = "SUBMISSIONS_CM_REQUEST_ID = ?";
            String[] selectionArgs = {String.valueOf(cmRequestId)};

            activity.getContentResolver().update(submissionsUri, values, selection, selectionArgs);
        }
        return result;
    }

    /**
     * Status is always written. cmRequestId and error are written only when non-null, so passing
     * null keeps the values already stored. The row is matched by client request id.
     */
    public static int updateSubmissionResult(Context activity, long clientRequestId, Long cmRequestId, int status, String error) {

        ContentValues values = new ContentValues();
        values.put("SUBMISSIONS_STATUS", status);
        if (null != cmRequestId)
            values.put("SUBMISSIONS_CM_REQUEST_ID", cmRequestId);
        if (null != error)
            values.put("ERROR_MESSAGE", error);

        String selection = "SUBMISSIONS_CLIENT_REQUEST_ID = ?";
        String[] selectionArgs = { String.valueOf(clientRequestId) };

        int result = activity.getContentResolver().update(submissionsUri, values, selection, selectionArgs);

        return result;
    }

    /**
     * Collects CM request ids of rows with status 0, the status buildReport counts as Pending.
     * Returns null, not an empty list, when the query fails or nothing matches, so callers must
     * check for null.
     */
    public static ArrayList<Long> getPendingCmRequestIds(Context activity){
        ArrayList<Long> result = null;

        String[] projection = { "SUBMISSIONS_CM_REQUEST_ID" };
        String selection = "SUBMISSIONS_STATUS = ?";
        String[] selectionArgs = { String.valueOf(0) };

        // The projection holds only the CM request id, so getLong(0) reads it.
        Cursor c = activity.getContentResolver().query(submissionsUri, projection, selection, selectionArgs, null);

        if (null != c) {
            try {
                if(c.moveToFirst()) {

                    result = new ArrayList<Long>();

                    while (!c.isAfterLast()) {
                        result.add(c.getLong(0));
                        c.moveToNext();
                    }
                }
            } finally {
                c.close();
            }
        }

        return result;
    }

    /**
     * Finds rows that have no CM request id yet and reloads each one in full by _id through
     * getSubmission, one extra query per row. Like getPendingCmRequestIds, it returns null when
     * nothing matches.
     */
    public static ArrayList<FormSubmission> getUnsentSubmissions(Context activity){
        ArrayList<FormSubmission> result = null;

        String[] projection = { "_id" };
        String selection = "SUBMISSIONS_CM_REQUEST_ID IS NULL";

        Cursor c = activity.getContentResolver().query(submissionsUri, projection, selection, null, null);

        if (null != c) {
            try {
                if(c.moveToFirst()) {

                    result = new ArrayList<FormSubmission>();

                    while (!c.isAfterLast()) {
                        // The int _id is widened to long for getSubmission; null results from that
                        // lookup are skipped, not added.
                        FormSubmission submission = SubmissionStore.getSubmission(activity, c.getInt(0));
                        if(submission != null)
                            result.add(submission);
                        c.moveToNext();
                    }
                }
            } finally {
                c.close();
            }
        }

        return result;
    }

    /**
     * Combines three sources into a tab-indented text report: status counts from reportUri, the
     * number of forms in the forms provider, and the number of incomplete instances.
     */
    public static String buildReport(Context activity){

        int formTotal = 0;
        int submissionTotal = 0;
        int submissionPending = 0;
        int submissionSent = 0;
        int submissionFailed = 0;
        int submissionCancelled = 0;

        StringBuilder builder = new StringBuilder();

        // each row holds a submission status and the number of submissions with it
        Cursor c = activity.getContentResolver().query(reportUri, null, null, null, null);
        if (null != c) {

            if(c.moveToFirst()) {

                while (!c.isAfterLast()) {
                    Logger.debug(LOG_TAG, "Type: " + c.getInt(0) + " Count: " + c.getInt(1));
                    // Status codes map as 0 Pending, 1 Sent, 2 Failed and 4 Cancelled; other
                    // codes, including 3, are ignored. Rows (0,3) and (1,5) give Pending 3, Sent
                    // 5, Failed 0, Cancelled 0; if a code came twice, the later count would
                    // overwrite the earlier one.
                    switch (c.getInt(0)){
                        case 0:
                            submissionPending = c.getInt(1);
                            break;
                        case 1:
                            submissionSent = c.getInt(1);
                            break;
                        case 2:
                            submissionFailed = c.getInt(1);
                            break;
                        case 4:
                            submissionCancelled = c.getInt(1);
                            break;
                        default:
                            break;
                    }
                    c.moveToNext();
                }
            }

            c.close();
        }

        // Counts every row in the forms provider, with no soft_delete filter; an empty cursor
        // leaves the total at 0.
        Cursor f = activity.getContentResolver().query(FormsProviderAPI.FormsColumns.CONTENT_URI, new String[]{"_id"}, null, null, null);

        if(f != null){
            if(f.moveToFirst())
                formTotal = f.getCount();

            f.close();
        }

        // The "Draft Forms" line counts instances whose status is "incomplete".
        Cursor s = activity.getContentResolver().query(InstanceProviderAPI.InstanceColumns.CONTENT_URI, new String[]{"_id"}, "status = ?", new String[]{"incomplete"}, null);

        if(s != null){
            if(s.moveToFirst())
                submissionTotal = s.getCount();
            s.close();
        }

        builder.append("Forms Report\n\n");
        builder.append("\tBlank Forms: "+formTotal+"\n");
        builder.append("\tDraft Forms: "+submissionTotal+"\n");
        builder.append("\tSubmitted:\n");
        builder.append("\t\tSent: "+submissionSent+"\n");
        builder.append("\t\tPending: "+submissionPending+"\n");
        builder.append("\t\tFailed: "+submissionFailed+"\n");
        builder.append("\t\tCancelled: "+submissionCancelled+"\n\n");

        return builder.toString();
    }

    /**
     * The pattern "%"+sequence matches any SEQUENCE_NUMBER ending in the given text: "17" matches
     * both "0017" and "117". Any % or _ inside sequence also acts as a LIKE wildcard.
     */
    public static long getClientRequestIdBySequence(Context activity, String sequence){
        ///// to get client request id by sequence number
        Cursor c=null;
        try {
            // Sorting by CM request id descending makes the first row, the one returned, the match
            // with the highest CM request id; -1 is returned when nothing matches.
            c = activity.getContentResolver().query(submissionsUri, new String[]{"SUBMISSIONS_CLIENT_REQUEST_ID"},
                    "SEQUENCE_NUMBER LIKE ?", new String[]{"%"+sequence},
                    "SUBMISSIONS_CM_REQUEST_ID DESC");

            if (c != null && c.moveToFirst()) {
                return c.getLong(c.getColumnIndex("SUBMISSIONS_CLIENT_REQUEST_ID"));
            }
        }finally{
            if(c!=null) c.close();
        }
        return -1L;
    }

    /**
     * The client request id is used here as the row id for both getSubmission and
     * deleteSubmission.
     */
    public static void discardSubmission(Context activity, long clientRequestId){

        // The row is read before it is deleted because its CM request id and form id are still
        // needed afterwards.
        FormSubmission submission = SubmissionStore.getSubmission(activity, clientRequestId);

        if(submission != null && submission.getCmRequestId() != null) {
            try {
                // The remote cancel only happens when the context is a FormsActivity; for any
                // other context the ClassCastException is logged and the local deletes still go
                // ahead.
                FormsActivity submitActivity = (FormsActivity) activity;
                submitActivity.cancelRequest(submission.getCmRequestId());

            } catch (ClassCastException e) {
                Logger.errorWithStackTrace(LOG_TAG, "Parent activity not FormsActivity?", e);
            }
        }

        deleteSubmission(activity, clientRequestId);

        // Deletes the instance whose _id equals the submission's form id, the same pairing
        // cleanUpSubmissions relies on.
        if(submission != null && submission.getFormId() != null) {
            Uri.Builder instanceBuilder = InstanceProviderAPI.InstanceColumns.CONTENT_URI.buildUpon();
            instanceBuilder.appendPath(String.valueOf(submission.getFormId()));

            activity.getContentResolver().delete(instanceBuilder.build(), null, null);
        }
    }

    /**
     * Same steps as discardSubmission, but the remote cancel goes through the given CmClient and
     * is skipped when it is null.
     */
    public static void cancelSubmission(Context activity, long clientRequestId, CmClient cmClient){

        FormSubmission submission = SubmissionStore.getSubmission(activity, clientRequestId);

        if(submission != null && submission.getCmRequestId() != null) {
            Logger.debug(LOG_TAG, "Cancelling request "+submission.getCmRequestId());
            if(cmClient != null)
                cmClient.cancelRequest(submission.getCmRequestId());
        }

        deleteSubmission(activity, clientRequestId);

        if(submission != null && submission.getFormId() != null) {
            Uri.Builder instanceBuilder = InstanceProviderAPI.InstanceColumns.CONTENT_URI.buildUpon();
            instanceBuilder.appendPath(String.valueOf(submission.getFormId()));
            activity.getContentResolver().delete(instanceBuilder.build(), null, null);

        }
    }

    // soft delete any duplicate entries & only use latest blank form (Forms Table)
    public static void removeDuplicateForms(Context activity){
        // softDeleteMap holds the soft_delete flag of the oldest row per jrFormId. latestMap holds
        // the newest row id, filled only from the second row onward. duplicateLatestMap counts
        // live rows, set only when a later row is live.
        HashMap<String, Integer> softDeleteMap = new HashMap<>();
        HashMap<String, String> latestMap = new HashMap<>();
        HashMap<String, Integer> duplicateLatestMap = new HashMap<>();

        Cursor c = null;
        try {
            // Rows come oldest first, so the last id written to latestMap for a jrFormId is its
            // newest form.
            c = activity.getContentResolver().query(FormsProviderAPI.FormsColumns.CONTENT_URI, new String[]{"jrFormId", "_id", "soft_delete"}, null, null, "date ASC");

            if (c != null) {

                if(c.getCount() > 0){
                    c.moveToFirst();
                    do{
                        String jrId = c.getString(c.getColumnIndex("jrFormId"));
                        int softDelete = c.getInt(c.getColumnIndex("soft_delete"));

                        // The first row of each jrFormId only records its flag; `continue` in a
                        // do-while still runs moveToNext. A jrFormId with a single row never
                        // reaches latestMap and is never changed.
                        if(!softDeleteMap.containsKey(jrId)) {
                            softDeleteMap.put(jrId, softDelete);
                            continue;
                        }

                        String id = c.getString(c.getColumnIndex("_id"));

                        // The counter counts live rows seen so far, the oldest one included. For A
                        // live, B live, the second row gives 2. A null latestCounter on a third or
                        // later row means no later row was live yet, so the count restarts from
                        // the oldest row's state before adding the current one.
                        if(softDelete == 0){
                            int counter = 0;

                            if(latestMap.containsKey(jrId)){
                                Integer latestCounter = duplicateLatestMap.get(jrId);
                                if(latestCounter == null)
                                    counter = softDeleteMap.get(jrId) == 0 ? 1 : 0;
                                else
                                    counter = latestCounter;

                                counter++;

                            }else if(softDeleteMap.get(jrId) == 0)
                                counter = 2;
                            else
                                counter = 1;

                            duplicateLatestMap.put(jrId, counter);
                        }
                        // The newest id is recorded whether or not that row is soft-deleted.
                        latestMap.put(jrId, id);
                    }while(c.moveToNext());
                }
            }

        }catch(SQLiteCantOpenDatabaseException e) {
            Logger.errorWithStackTrace(LOG_TAG, "Can't open Database", e);
        }finally{
            if(c!=null)
                c.close();
        }

        // Any jrFormId with at least two live rows, or with no live row after the oldest, gets its
        // newest row kept. For rows A live, B live, C deleted, the count is 2, so C becomes live
        // and A and B are soft-deleted. An exactly-one count is left alone.
        for (String key :latestMap.keySet()) {
            if(duplicateLatestMap.get(key) != null && duplicateLatestMap.get(key) <= 1)
                continue;

            softDeleteOthers(activity, key, latestMap.get(key));
        }
    }

    /**
     * First marks the kept row live, then soft-deletes every other row with the same jrFormId.
     * Only the second update count is returned, and removeDuplicateForms ignores it.
     */
    private static int softDeleteOthers(Context activity, String jrId, String id){

        ContentValues deleteValues = new ContentValues();
        deleteValues.put("soft_delete", 1);

        ContentValues keepValues = new ContentValues();
        keepValues.put("soft_delete", 0);

        activity.getContentResolver().update(FormsProviderAPI.FormsColumns.CONTENT_URI, keepValues, "_id = ?", new String[]{id});
        return activity.getContentResolver().update(FormsProviderAPI.FormsColumns.CONTENT_URI, deleteValues, "jrFormId = ? AND NOT _id = ?", new String[]{ jrId, id });
    }

}
