/*
 * Gives the app one static access path to a set of tables behind a single content provider
 * authority; one table URI per record kind is built once when the class loads. Request rows are
 * the hub: each holds a TYPE and a REF_ID that points at a row in another table, and
 * processAndDeleteRequest uses dispatchRequest to remove that child row before deleting the
 * request. Request and received rows move through integer STATUS values, which the mark, complete,
 * fail and cancel methods write and the pending and awaiting-reply queries read. The *ToValues
 * helpers turn keyed Bundles into column values for the insert methods, and each insert recovers
 * the new row id from the URI the provider returns. Methods that return a Cursor leave closing it
 * to the caller; methods that return counts or lists close their own cursors.
 */
package com.belvaren.cm.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.obvavik.utils.Logger;
import com.belvaren.cm.message.DataBlockPacket;
import com.belvaren.data.contact.ForecastPoint;
import com.belvaren.data.contact.TyphoonAlert;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Every method is static and takes a Context only to reach its ContentResolver, so callers never
 * need an instance to read or write the tables.
 */
@SuppressWarnings("unused")
public class ContentGateway
{
    /**
     * Tag for every Logger.debug call in this class; getSimpleName yields the bare class name
     * without the package.
     */
    private static final String LOG_TAG = ContentGateway.class.getSimpleName();
	
	// Content URIs for each table
    public static Uri requestTableUri;
    public static Uri receivedTableUri;
    public static Uri registrationTableUri;
    public static Uri emailTableUri;
    public static Uri fileTableUri;
    public static Uri weatherRequestTableUri;
    public static Uri weatherReportTableUri;
    public static Uri marlinWeatherReportTableUri;
    public static Uri marlinWeatherAlertTableUri;
    public static Uri transferTableUri;
    public static Uri formTableUri;
    public static Uri zoneListTableUri;
    public static Uri orphansTableUri;
	
	SharedPreferences preferences;
	
    static
    {        
        //uri for accessing request table 
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("content");
        // The authority must match the authority the provider is registered under; otherwise
        // resolver calls on these URIs cannot reach the provider. Every builder below repeats this
        // same string.
        builder.authority("com.belvaren.demo.cm.provider");
        builder.path("REQUEST_TABLE");
        requestTableUri = builder.build();
        
        //uri for accessing received message table 
        Uri.Builder builder_received = new Uri.Builder();
        builder_received.scheme("content");
        builder_received.authority("com.belvaren.demo.cm.provider");
        builder_received.path("RECEIVED_TABLE");
        receivedTableUri = builder_received.build();
        
        //uri for accessing registration table 
        Uri.Builder builder_registration = new Uri.Builder();
        builder_registration.scheme("content");
        builder_registration.authority("com.belvaren.demo.cm.provider");
        builder_registration.path("REGISTRATION_TABLE");
        registrationTableUri = builder_registration.build();
        
        //uri for accessing email table 
        Uri.Builder builder_email = new Uri.Builder();
        builder_email.scheme("content");
        builder_email.authority("com.belvaren.demo.cm.provider");
        builder_email.path("EMAIL_TABLE");
        emailTableUri = builder_email.build();
        
        //uri for accessing file table 
        Uri.Builder builder_file = new Uri.Builder();
        builder_file.scheme("content");
        builder_file.authority("com.belvaren.demo.cm.provider");
        builder_file.path("FILE_TABLE");
        fileTableUri = builder_file.build();
        
        //uri for accessing weather request table 
        Uri.Builder builder_w_request = new Uri.Builder();
        builder_w_request.scheme("content");
        builder_w_request.authority("com.belvaren.demo.cm.provider");
        builder_w_request.path("WEATHER_REQUEST_TABLE");
        weatherRequestTableUri = builder_w_request.build();
        
        //uri for accessing weather report table 
        Uri.Builder builder_w_report = new Uri.Builder();
        builder_w_report.scheme("content");
        builder_w_report.authority("com.belvaren.demo.cm.provider");
        builder_w_report.path("WEATHER_REPORT_TABLE");
        weatherReportTableUri = builder_w_report.build();
        
        //uri for accessing marlin weather report table 
        Uri.Builder builder_weather_report = new Uri.Builder();
        builder_weather_report.scheme("content");
        builder_weather_report.authority("com.belvaren.demo.cm.provider");
        builder_weather_report.path("MARLIN_WEATHER_REPORT_TABLE");
        marlinWeatherReportTableUri = builder_weather_report.build();
        
        //uri for accessing storm alert table 
        Uri.Builder builder_storm_alert = new Uri.Builder();
        builder_storm_alert.scheme("content");
        builder_storm_alert.authority("com.belvaren.demo.cm.provider");
        builder_storm_alert.path("MARLIN_WEATHER_ALERT_TABLE");
        // The alert table URI is shared by addMarlinWeatherAlert, deleteMarlinWeatherAlert and
        // clearMarlinWeatherAlerts, and clearMarlinWeatherAlerts is also reached from
        // dispatchRequest for request type 32.
        marlinWeatherAlertTableUri = builder_storm_alert.build();
        
        //uri for accessing transfers table 
        Uri.Builder builder_transfers = new Uri.Builder();
        builder_transfers.scheme("content");
        builder_transfers.authority("com.belvaren.demo.cm.provider");
        builder_transfers.path("TRANSFER_TABLE");
        transferTableUri = builder_transfers.build();
        
        //uri for accessing form table 
        Uri.Builder builder_form = new Uri.Builder();
        builder_form.scheme("content");
        builder_form.authority("com.belvaren.demo.cm.provider");
        builder_form.path("FORM_TABLE");
        formTableUri = builder_form.build();
        
        //uri for accessing zone list table 
        Uri.Builder builder_zone = new Uri.Builder();
        builder_zone.scheme("content");
        builder_zone.authority("com.belvaren.demo.cm.provider");
        builder_zone.path("ZONE_LIST_TABLE");
        zoneListTableUri = builder_zone.build();
        
        //uri for accessing orphans table 
        Uri.Builder builder_orphan = new Uri.Builder();
        builder_orphan.scheme("content");
        builder_orphan.authority("com.belvaren.demo.cm.provider");
        builder_orphan.path("ORPHANS_TABLE");
        orphansTableUri = builder_orphan.build();
    } // end static
    
    
    //*******************************************************************
    // All Requests and Associated Messages
    //******************************************************************* 
    public static Cursor getRequests(Context context)
    {
        ContentResolver resolver = context.getContentResolver();
        // Returns every request row in ascending _ID order with all columns. The caller owns the
        // returned Cursor and must close it, and a ContentResolver query can return null, so
        // callers should check for that.
        Cursor cursor = resolver.query(requestTableUri, null, null, null, "_ID ASC");
        return cursor;
    }


    //*******************************************************************
    // Pending Requests and Associated Messages
    //******************************************************************* 
    public static Cursor getPendingRequests(Context context)
    {
        ContentResolver resolver = context.getContentResolver();
        // STATUS 0 is the value that insertRequest, insertRequestWithMessage, requeueRequest and
        // setRequestRefIdAndReset write, so this selects rows that have not reached 1, 2, 3 or 4.
        // The literal selection needs no arguments.
        String selection = "STATUS = 0";
        Cursor cursor = resolver.query(requestTableUri, null, selection, null, "_ID ASC");
        return cursor;
    }


    //*******************************************************************
    // Pending Requests and Associated Messages (Ignoring TYPE)
    //******************************************************************* 
    public static Cursor getPendingRequestsIgnoringType(Context context, int type)
    {
        ContentResolver resolver = context.getContentResolver();
        // Runs exactly the same query as getPendingRequests, so it returns every pending row
        // whatever its TYPE; the type parameter does not enter the query.
        String selection = "STATUS = 0";
        Cursor cursor = resolver.query(requestTableUri, null, selection, null, "_ID ASC");
        return cursor;
    }

    
    //*******************************************************************
    // Pending Requests of Type
    //******************************************************************* 
    public static Cursor getPendingRequestsOfType(Context context, int type)
    {
        ContentResolver resolver = context.getContentResolver();
        // TYPE is compared for exact equality. A row whose type was passed through flagRequestType
        // carries bit 0x10000, so a flagged type-2 row stores 65538 and is not returned when type
        // is 2.
        String selection = "TYPE = ? AND STATUS = ?";
        // Both values are bound as strings; the pending status 0 is bound here rather than written
        // into the selection as in getPendingRequests.
        String[] selectionArgs = new String[]{String.valueOf(type), String.valueOf(0)};
        Cursor cursor = resolver.query(requestTableUri, null, selection, selectionArgs, "_ID ASC");
        return cursor;
    }
    
    
    //*******************************************************************
    // Get Single Request
    //*******************************************************************
    public static Cursor getRequest(Context context, long requestId)
    {
        ContentResolver resolver = context.getContentResolver();
        // Builds the single-row URI, e.g. requestId 17 gives .../REQUEST_TABLE/17. The row id
        // reaches the provider as the second path segment. The caller must close the returned
        // Cursor, which is empty if no row has that id.
        Uri.Builder builder = requestTableUri.buildUpon();
        builder.appendPath(String.valueOf(requestId));
        Uri uri = builder.build();
        Cursor cursor = resolver.query(uri, null, null, null, null);
        return cursor;
    }
    
    
    //*******************************************************************
    // Get Requests by refId
    //*******************************************************************
    public static Cursor getRequestsByRefId(Context context, long refId)
    {
        ContentResolver resolver = context.getContentResolver();
        // Matches REF_ID in any STATUS, so more than one row can come back; no sort order is
        // given, so the provider's default order applies.
        Cursor cursor = resolver.query(requestTableUri, null, "REF_ID = ?", new String[]{String.valueOf(refId)}, null);
        return cursor;
    }
    
    
    //*******************************************************************
    // Get Requests Awaiting Reply by refId
    //*******************************************************************
    public static Cursor getAwaitingReplyByRefId(Context context, long refId)
    {
        ContentResolver resolver = context.getContentResolver();
        // STATUS 3 together with REF_ID is exactly what markRequestAwaitingReply writes (it stores
        // the messageId in REF_ID), so passing that messageId here finds the request that is
        // waiting for a reply to that message.
        Cursor cursor = resolver.query(requestTableUri, null, "REF_ID = ? AND STATUS = ?", 
                new String[]{String.valueOf(refId), String.valueOf(3)}, null);
        return cursor;
    }
    
    
    //*******************************************************************
    // Get Request refId By clientId
    //*******************************************************************
    public static short getRefIdByClientId(Context context, long clientId)
    {
        // -1 is returned when the cursor is null or no row has this CLIENT_ID.
        short returnVal = -1;
        ContentResolver resolver = context.getContentResolver();
        String[] projection = {"REF_ID"};
        String selection = "CLIENT_ID = ?";
        String[] selectionArgs = {String.valueOf(clientId)};
        Cursor cursor = resolver.query(requestTableUri, projection, selection, selectionArgs, null);
        if (cursor != null)
        {
            try
            {
                // Only the first matching row is read; if several requests share the CLIENT_ID,
                // the others are ignored and the result depends on the provider's default order.
                if (cursor.moveToFirst())
                {
                    // The column index is looked up by name from the one-column projection, and
                    // the value is read with getShort, so the REF_ID is returned as a 16-bit
                    // value.
                    returnVal = cursor.getShort(cursor.getColumnIndex("REF_ID"));
                }
            }
            finally
            {
                cursor.close();
            }
        }
        return returnVal;
    }
    
    
    //*******************************************************************
    // Insert New Request
    //*******************************************************************
    public static long insertRequest(Context context, long clientID, int type, long location)
    {
        // Stays -1 when the provider's returned URI does not have exactly two path segments.
        long result = -1;
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("CLIENT_ID", clientID);
        values.put("TYPE", type);
        values.put("STATUS", 0);
        // The location argument is stored in REF_ID, the same column that dispatchRequest later
        // receives as refId when the request is processed and deleted.
        values.put("REF_ID", location);
        // START_DATE holds wall-clock epoch milliseconds at insert time; END_DATE is only set
        // later by completeRequest, failRequest or cancelRequest.
        values.put("START_DATE", System.currentTimeMillis());
        Uri uri = resolver.insert(requestTableUri, values);
        //Parse out the new row ID
        if (uri.getPathSegments().size() == 2) 
        {
            result = Long.parseLong(uri.getPathSegments().get(1));
        }
        return result;
    }
    
    
    //*******************************************************************
    // Insert New Request with a Message
    //*******************************************************************
    public static long insertRequestWithMessage(Context context, long clientID, int type, String message, long location)
    {
        long result = -1;
        // A null message delegates to insertRequest, so the MESSAGE column is never put and the
        // result is otherwise identical.
        if (message == null)
        {
            return insertRequest(context, clientID, type, location);
        }
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("CLIENT_ID", clientID);
        values.put("TYPE", type);
        values.put("STATUS", 0);
        values.put("REF_ID", location);
        values.put("START_DATE", System.currentTimeMillis());
        // MESSAGE is the column getRequestMessage reads back, and the column failRequest
        // overwrites with its error text.
        values.put("MESSAGE", message);
        Uri uri = resolver.insert(requestTableUri, values);
        //Parse out the new row ID
        if (uri.getPathSegments().size() == 2) 
        {
            // Same parsing as insertRequest: a two-segment returned URI yields the new row id,
            // otherwise -1 is returned.
            result = Long.parseLong(uri.getPathSegments().get(1));
        }
        return result;
    }
    
    
    //*******************************************************************
    // Mark Request Complete
    //******************************************************************* 
    public static int completeRequest(Context context, long requestId)
    {
        // Logged before the update runs, so the line appears even when no row with this id exists.
        Logger.debug(LOG_TAG,"Mark request " + requestId + " as completed");
        int result = 0;
        ContentResolver resolver = context.getContentResolver();
        Uri.Builder builder = requestTableUri.buildUpon();
        builder.appendPath(String.valueOf(requestId));
        Uri uri = builder.build();
        ContentValues values = new ContentValues();
        // STATUS 1 marks completion. Writing END_DATE in the same update keeps the status and its
        // timestamp consistent for this row.
        values.put("STATUS", 1);
        values.put("END_DATE", System.currentTimeMillis());
        // update returns the number of rows changed, so 0 means no request row had this id and 1
        // means the row was marked.
        result += resolver.update(uri, values, null, null);
        return result;
    }


    //*******************************************************************
    // Mark Request Failed
    //******************************************************************* 
    public static int failRequest(Context context, long requestId, String errorMsg)
    {
        int result = 0;
        ContentResolver resolver = context.getContentResolver();
        Uri.Builder builder = requestTableUri.buildUpon();
        builder.appendPath(String.valueOf(requestId));
        Uri uri = builder.build();
        ContentValues values = new ContentValues();
        // STATUS 2 marks failure, stamped with END_DATE in the same update.
        values.put("STATUS", 2);
        values.put("END_DATE", System.currentTimeMillis());
        // Overwrites MESSAGE, so any message text stored by insertRequestWithMessage is replaced
        // by errorMsg and cannot be read back afterwards.
        values.put("MESSAGE", errorMsg);
        result += resolver.update(uri, values, null, null);
        return result;
    }


    //*******************************************************************
    // Requeue Request
    //******************************************************************* 
    public static int requeueRequest(Context context, long requestId)
    {
        int result = 0;
        ContentResolver resolver = context.getContentResolver();
        Uri.Builder builder = requestTableUri.buildUpon();
        builder.appendPath(String.valueOf(requestId));
        Uri uri = builder.build();
        ContentValues values = new ContentValues();
        // Only STATUS goes back to 0. END_DATE, MESSAGE and REF_ID keep whatever earlier calls
        // wrote, and the row reappears in getPendingRequests.
        values.put("STATUS", 0);
        result += resolver.update(uri, values, null, null);
        return result;
    }


    //*******************************************************************
    // Mark Request Awaiting Reply
    //******************************************************************* 
    public static int markRequestAwaitingReply(Context context, long requestId, long messageId)
    {
        int result = 0;
        ContentResolver resolver = context.getContentResolver();
        Uri.Builder builder = requestTableUri.buildUpon();
        builder.appendPath(String.valueOf(requestId));
        Uri uri = builder.build();
        ContentValues values = new ContentValues();
        // STATUS 3 is the value getAwaitingReplyByRefId selects on.
        values.put("STATUS", 3);
        // REF_ID is replaced by the messageId, so after this call the row is found by that message
        // id through getAwaitingReplyByRefId and getRequestsByRefId, not by its earlier REF_ID.
        values.put("REF_ID", messageId);
        result += resolver.update(uri, values, null, null);
        return result;
    }


    //*******************************************************************
    // Mark Request Cancelled
    //******************************************************************* 
    public static int cancelRequest(Context context, long requestId)
    {
        int result = 0;
        ContentResolver resolver = context.getContentResolver();
        Uri.Builder builder = requestTableUri.buildUpon();
        builder.appendPath(String.valueOf(requestId));
        Uri uri = builder.build();
        ContentValues values = new ContentValues();
        // STATUS 4 marks cancellation, stamped with END_DATE; none of the queries in this class
        // select on 4.
        values.put("STATUS", 4);
        values.put("END_DATE", System.currentTimeMillis());
        result += resolver.update(uri, values, null, null);
        return result;
    }


    //*******************************************************************
    // Set the flag bit on the Request Type
    //******************************************************************* 
    public static int flagRequestType(Context context, long requestId, int type)
    {
        // 0x10000 is bit 16, just above the low 16 bits that dispatchRequest keeps with its 0xFFFF
        // mask, so the flag never changes which cleanup branch runs.
        final int FLAG = 0x10000;
        int result = 0;
        ContentResolver resolver = context.getContentResolver();
        Uri.Builder builder = requestTableUri.buildUpon();
        builder.appendPath(String.valueOf(requestId));
        Uri uri = builder.build();
        ContentValues values = new ContentValues();
        // The flag is ORed into the type argument, not into the stored value, so the caller must
        // pass the row's current type. Example: type 3 becomes 0x10003 (65539); dispatchRequest
        // masks it back to 3.
        values.put("TYPE", type | FLAG);
        result += resolver.update(uri, values, null, null);
        return result;
    }


    //*******************************************************************
    // Set the request's Reference ID
    //******************************************************************* 
    public static int setRequestRefId(Context context, long requestId, long selectedForecastId)
    {
        int result = 0;
        ContentResolver resolver = context.getContentResolver();
        Uri.Builder builder = requestTableUri.buildUpon();
        builder.appendPath(String.valueOf(requestId));
        Uri uri = builder.build();
        ContentValues values = new ContentValues();
        // Replaces REF_ID only; STATUS is unchanged, in contrast to setRequestRefIdAndReset.
        values.put("REF_ID", selectedForecastId);
        result += resolver.update(uri, values, null, null);
        return result;
    }


    //*******************************************************************
    // Set the request's Reference ID and reset it to pending
    //******************************************************************* 
    public static int setRequestRefIdAndReset(Context context, long requestId, long selectedForecastId)
    {
        int result = 0;
        ContentResolver resolver = context.getContentResolver();
        Uri.Builder builder = requestTableUri.buildUpon();
        builder.appendPath(String.valueOf(requestId));
        Uri uri = builder.build();
        ContentValues values = new ContentValues();
        // REF_ID and STATUS 0 go into one ContentValues, so a single update both repoints the
        // request and returns it to the pending set read by getPendingRequests.
        values.put("REF_ID", selectedForecastId);
        values.put("STATUS", 0);
        result += resolver.update(uri, values, null, null);
        return result;
    }


    //*******************************************************************
    // Get Request Message
    //******************************************************************* 
    public static String getRequestMessage(Context context, long requestId)
    {
        // This text is returned when the cursor is null or no row has this id, so callers cannot
        // tell a missing row from a stored message with the same text.
        String msg = "No data found";
        ContentResolver resolver = context.getContentResolver();
        Uri.Builder builder = requestTableUri.buildUpon();
        builder.appendPath(String.valueOf(requestId));
        Uri uri = builder.build();
        String[] projection = {"MESSAGE"};
        Cursor cursor = resolver.query(uri, projection, null, null, null);
        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    // Index 0 is the only column in the one-column projection, MESSAGE.
                    msg = cursor.getString(0);  
                }
            }
            finally
            {
                cursor.close();
            }
        }
        return msg;
    }


    //*******************************************************************
    // Set Request Type Low Bits
    //******************************************************************* 
    public static int setRequestTypeLowBits(Context context, long requestId, int type)
    {
        // 0xFFFF keeps bits 0-15 and clears bit 16 and above, which undoes flagRequestType.
        final int FLAG = 0xFFFF;
        int result = 0;
        ContentResolver resolver = context.getContentResolver();
        Uri.Builder builder = requestTableUri.buildUpon();
        builder.appendPath(String.valueOf(requestId));
        Uri uri = builder.build();
        ContentValues values = new ContentValues();
        // Example: passing 0x10006 (65542) stores 6, and passing an unflagged 6 also stores 6.
        values.put("TYPE", type & FLAG);
        result += resolver.update(uri, values, null, null);
        return result;
    }


    //*******************************************************************
    // Delete Request
    //******************************************************************* 
    public static int deleteRequest(Context context, long requestId)
    {
        int result = 0;
        ContentResolver resolver = context.getContentResolver();
        Uri.Builder builder = requestTableUri.buildUpon();
        builder.appendPath(String.valueOf(requestId));
        Uri uri = builder.build();
        // Deletes only the request row; the child row named by REF_ID is left in its table, unlike
        // processAndDeleteRequest.
        result += resolver.delete(uri, null, null);
        return result;
    }
    
    
    //*******************************************************************
    // Delete Request and its Child Entries
    //******************************************************************* 
    public static int processAndDeleteRequest(Context context, long requestId)
    {
        int result = 0;
        ContentResolver resolver = context.getContentResolver();
        Uri.Builder builder = requestTableUri.buildUpon();
        builder.appendPath(String.valueOf(requestId));
        Uri uri = builder.build();
        // The projection order fixes the column indices used below: REF_ID is index 0 and TYPE is
        // index 1.
        String[] projection = {"REF_ID", "TYPE"};
        Cursor cursor = resolver.query(uri, projection, null, null, null);
        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    // The child row is cleaned up before the request row is deleted; if
                    // dispatchRequest throws, the request row stays and the cursor is still closed
                    // by finally.
                    dispatchRequest(context, cursor.getInt(1), cursor.getLong(0));
                    // The delete only happens when the request row was found, so a missing id
                    // returns 0 and touches no table.
                    result = resolver.delete(uri, null, null);
                }
            }
            finally
            {
                cursor.close();
            }
        }
        return result;
    }
    
    
    //*******************************************************************
    // Dispatch to clean up child messages, etc...
    //******************************************************************* 
    public static void dispatchRequest(Context context, int type, long refId)
    {
        // Only the low 16 bits choose the branch, so a type flagged by flagRequestType dispatches
        // like its unflagged type. Example: 0x10005 & 0xFFFF = 5, which deletes a file row.
        switch (type & 0xFFFF)
        {
            case 0:
                // Type 0 treats refId as an EMAIL_TABLE row id.
                deleteEmail(context, refId);
                break;
            case 1:
                // Type 1 treats refId as a REGISTRATION_TABLE row id.
                deleteRegistration(context, refId);
                break;
            case 2:
            // Types 2 and 10 both treat refId as a WEATHER_REQUEST_TABLE row id.
            case 10:
                deleteWeatherRequest(context, refId);
                break;
            case 3:
            // Types 3 and 5 both treat refId as a FILE_TABLE row id; only the table row is deleted
            // here, and the file at its PATH is not touched.
            case 5:
                deleteFile(context, refId);
                break;
            case 6:
                // Type 6 treats refId as a FORM_TABLE row id.
                deleteForm(context, refId);
                break;
            case 32:
                // Type 32 ignores refId and clears every row in the weather alert table.
                clearMarlinWeatherAlerts(context);
                break;
            // Any other type has no child cleanup here, so processAndDeleteRequest removes only
            // the request row.
            default:
                break;
        }
    }
    
    
    //*******************************************************************
    // All Received Messages
    //******************************************************************* 
    public static Cursor getReceivedMessages(Context context)
    {
        ContentResolver resolver = context.getContentResolver();
        // Returns every received row in _ID order; the caller must close the Cursor and check it
        // for null.
        Cursor cursor = resolver.query(receivedTableUri, null, null, null, "_ID ASC");
        return cursor;
    }


    //*******************************************************************
    // Pending Received Messages
    //******************************************************************* 
    public static int countPendingReceived(Context context)
    {
        int count = 0;
        ContentResolver resolver = context.getContentResolver();
        String selection = "STATUS = 0";
        Cursor cursor = resolver.query(receivedTableUri, null, selection, null, "_ID ASC");
        if (cursor != null)
        {
            try
            {
                // moveToFirst is false on an empty result, so an empty table gives 0; otherwise
                // getCount gives the total number of rows with STATUS 0.
                if (cursor.moveToFirst())
                    count = cursor.getCount();
            }
            finally
            {
                cursor.close();
            }
        }
        return count;
    }


    //*******************************************************************
    // Pending Received Messages
    //******************************************************************* 
    public static Cursor getPendingReceived(Context context)
    {
        ContentResolver resolver = context.getContentResolver();
        String selection = "STATUS = 0";
        // The Cursor version of countPendingReceived's query, with the same selection and order;
        // the caller closes it.
        Cursor cursor = resolver.query(receivedTableUri, null, selection, null, "_ID ASC");
        return cursor;
    }


    //*******************************************************************
    // Get Received Messages by type
    //******************************************************************* 
    public static Cursor getReceivedByType(Context context, int type)
    {
        ContentResolver resolver = context.getContentResolver();
        String selection = "TYPE = ?";
        // TYPE must equal the given value exactly; the received table has no flag handling like
        // the request table's.
        String[] selectionArgs = new String[]{String.valueOf(type)};
        Cursor cursor = resolver.query(receivedTableUri, null, selection, selectionArgs, "_ID ASC");
        return cursor;
    }


    //*******************************************************************
    // Get Single Received
    //*******************************************************************
    public static Cursor getReceived(Context context, long receivedId)
    {
        ContentResolver resolver = context.getContentResolver();
        Uri.Builder builder = receivedTableUri.buildUpon();
        // Single-row URI, e.g. .../RECEIVED_TABLE/8; the caller closes the Cursor, which is empty
        // when the id is absent.
        builder.appendPath(String.valueOf(receivedId));
        Uri uri = builder.build();
        Cursor cursor = resolver.query(uri, null, null, null, null);
        return cursor;
    }


    //*******************************************************************
    // Insert Received Message
    //*******************************************************************
    public static long insertReceived(Context context, int type, long refId)
    {
        long result = -1;
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("TYPE", type);
        values.put("STATUS", 0);
        // Received rows store their timestamp in DATE, whereas request rows use START_DATE.
        values.put("REF_ID", refId);
        values.put("DATE", System.currentTimeMillis());
        Uri uri = resolver.insert(receivedTableUri, values);
        //Let's parse out the ID for quick access
        if (uri.getPathSegments().size() == 2) 
        {
            // A returned URI such as .../RECEIVED_TABLE/8 yields 8; any other shape leaves -1.
            result = Long.parseLong(uri.getPathSegments().get(1));
        }
        return result;
    }


    //*******************************************************************
    // Mark Received Message Complete
    //******************************************************************* 
    public static int markReceivedCompleted(Context context, long receivedId)
    {
        int result = 0;
        ContentResolver resolver = context.getContentResolver();
        Uri.Builder builder = receivedTableUri.buildUpon();
        builder.appendPath(String.valueOf(receivedId));
        Uri uri = builder.build();
        ContentValues values = new ContentValues();
        // STATUS 1 with END_DATE, the same pair completeRequest writes for requests;
        // countPendingReceived and getPendingReceived then stop returning this row.
        values.put("STATUS", 1);
        values.put("END_DATE", System.currentTimeMillis());
        result += resolver.update(uri, values, null, null);
        return result;
    }


    //*******************************************************************
    // Delete Received Message
    //******************************************************************* 
    public static int deleteReceived(Context context, long receivedId)
    {
        int result = 0;
        ContentResolver resolver = context.getContentResolver();
        Uri.Builder builder = receivedTableUri.buildUpon();
        builder.appendPath(String.valueOf(receivedId));
        Uri uri = builder.build();
        // Returns the number of rows removed, 0 when the id is absent.
        result += resolver.delete(uri, null, null);
        return result;
    }



    //*******************************************************************
    // Get All
    //******************************************************************* 
    public static Cursor getRegistrations(Context context)
    {
        ContentResolver resolver = context.getContentResolver();
        // No selection and no sort order, so every registration row comes back in the provider's
        // default order.
        Cursor cursor = resolver.query(registrationTableUri, null, null, null, null);
        return cursor;
    }


    //*******************************************************************
    // Get Single
    //******************************************************************* 
    public static Cursor getRegistration(Context context, long regId)
    {
        ContentResolver resolver = context.getContentResolver();

        Uri.Builder builder = registrationTableUri.buildUpon();
        builder.appendPath(String.valueOf(regId));
        Uri uri = builder.build();
        Cursor cursor = resolver.query(uri, null, null, null, null);
        return cursor;
    }


    //*******************************************************************
    // Add Thorium ID, Device ID and Application Name to Bundle Data
    //******************************************************************* 
    public static long insertRegistration(Context context, int thoriumId, String deviceID, String appName, Bundle eP)
    {
        long result = -1;
        ContentResolver resolver = context.getContentResolver();
        // Starts from whatever registration keys the Bundle holds; the three columns put below are
        // added to that set.
        ContentValues values = registrationToValues(eP);
        // TID, DEV_ID and APP_NAME come from the arguments, not the Bundle, so they are always
        // written even when the Bundle is empty.
        values.put("TID", thoriumId);
        values.put("DEV_ID", deviceID);
        values.put("APP_NAME", appName);
        Uri uri = resolver.insert(registrationTableUri, values);
        //Let's parse out the result ID for quick access
        if (uri.getPathSegments().size() == 2) 
        {
            // Same two-segment URI parsing as the other inserts; -1 means the new id could not be
            // read.
            result = Long.parseLong(uri.getPathSegments().get(1));
        }
        return result;
    }


    //*******************************************************************
    // Delete Registration
    //******************************************************************* 
    public static int deleteRegistration(Context context, long registrationId)
    {
        int result = 0;
        ContentResolver resolver = context.getContentResolver();
        Uri.Builder builder = registrationTableUri.buildUpon();
        builder.appendPath(String.valueOf(registrationId));
        Uri uri = builder.build();
        // Also reached from dispatchRequest for type 1, where the request's REF_ID is passed as
        // registrationId.
        result += resolver.delete(uri, null, null);
        return result;
    }



    //*******************************************************************
    // Get emailTable
    //******************************************************************* 
    public static Cursor getEmails(Context context)
    {
        ContentResolver resolver = context.getContentResolver();
        // All email rows with all columns; the caller closes the Cursor.
        Cursor cursor = resolver.query(emailTableUri, null, null, null, null);
        return cursor;
    }


    //*******************************************************************
    // Get Single Email
    //******************************************************************* 
    public static Cursor getEmail(Context context, long emailId)
    {
        ContentResolver resolver = context.getContentResolver();

        Uri.Builder builder = emailTableUri.buildUpon();
        builder.appendPath(String.valueOf(emailId));
        Uri uri = builder.build();
        // Single-row query on .../EMAIL_TABLE/<emailId>; empty when the id is absent.
        Cursor cursor = resolver.query(uri, null, null, null, null);
        return cursor;
    }


    //*******************************************************************
    // Add Bundle Data to Email Table
    //******************************************************************* 
    public static long insertEmail(Context context, Bundle eP)
    {
        long result = -1;
        ContentResolver resolver = context.getContentResolver();
        //Add Entity
        ContentValues values = emailToValues(eP);
        // Inserts only the columns emailToValues found keys for; a Bundle with none of them
        // inserts a row with no explicit values.
        Uri uri = resolver.insert(emailTableUri, values);
        //Let's parse out the result ID for quick access
        if (uri.getPathSegments().size() == 2) 
        {
            result = Long.parseLong(uri.getPathSegments().get(1));
        }
        return result;
    }


    //*******************************************************************
    // Add only the provided info to Email Table
    //******************************************************************* 
    public static long insertEmailContent(Context context, String toAddress, String subject, String body)
    {
        long result = -1;
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        // Only EMAIL_TO, SUBJECT and BODY are written; EMAIL_FROM, CC and EMAIL_DATE are left to
        // the table's defaults.
        values.put("EMAIL_TO", toAddress);
        values.put("SUBJECT", subject);
        values.put("BODY", body);
        Uri uri = resolver.insert(emailTableUri, values);
        //Let's parse out the result ID for quick access
        if (uri.getPathSegments().size() == 2) 
        {
            // New row id from the returned URI, or -1.
            result = Long.parseLong(uri.getPathSegments().get(1));
        }
        return result;
    }


    //*******************************************************************
    // Delete Email
    //******************************************************************* 
    public static int deleteEmail(Context context, long emailId)
    {
        int result = 0;
        ContentResolver resolver = context.getContentResolver();
        Uri.Builder builder = emailTableUri.buildUpon();
        builder.appendPath(String.valueOf(emailId));
        Uri uri = builder.build();
        // Also reached from dispatchRequest for type 0 with the request's REF_ID.
        result += resolver.delete(uri, null, null);
        return result;
    }


    //*******************************************************************
    // Clear Weather Reports
    //******************************************************************* 
    public static int clearMarlinWeatherReports(Context context)
    {
        int result = 0;
        ContentResolver resolver = context.getContentResolver();
        // This query only checks whether the table has any rows; its data is never read.
        Cursor cursor = resolver.query(marlinWeatherReportTableUri, null, null, null, null);
        if (cursor != null)
        {
            try
            {
                // On a non-empty result moveToFirst is true and the cursor is on row 0, so the
                // isAfterLast check is also satisfied; an empty table skips the delete and returns
                // 0.
                if (cursor.moveToFirst() && !cursor.isAfterLast())
                {   
                    Uri.Builder builder = marlinWeatherReportTableUri.buildUpon();
                    Uri uri = builder.build();
                    // buildUpon().build() yields the same table URI, and the delete passes no
                    // selection, asking the provider to remove every report row; the return value
                    // is the provider's deleted-row count.
                    result = resolver.delete(uri, null, null);
                }
            }
            finally
            {
                cursor.close();
            }
        }
        return result;
    }


    //*******************************************************************
    // Clear Weather Alerts
    //******************************************************************* 
    public static int clearMarlinWeatherAlerts(Context context)
    {
        int result = 0;
        ContentResolver resolver = context.getContentResolver();
        // As in clearMarlinWeatherReports, the query only tests for at least one alert row before
        // deleting.
        Cursor cursor = resolver.query(marlinWeatherAlertTableUri, null, null, null, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst() && !cursor.isAfterLast())
            {   
                Uri.Builder builder = marlinWeatherAlertTableUri.buildUpon();
                Uri uri = builder.build();
                // The delete passes no selection on the table URI, so all alert rows are targeted,
                // not one named storm.
                result = resolver.delete(uri, null, null);
            }
            // Closed after the delete on every path that has a non-null cursor.
            cursor.close();
        }
        return result;
    }


    //*******************************************************************
    // Count Received Zero's
    //******************************************************************* 
    public static int countReceivedOfTypeZero(Context context)
    {
        int count = 0;
        ContentResolver resolver = context.getContentResolver();
        String selection = "TYPE = ?";
        // Counts received rows whose TYPE equals 0, bound as the string "0".
        String[] selectionArgs = new String[]{String.valueOf(0)};
        Cursor cursor = resolver.query(receivedTableUri, null, selection, selectionArgs, null);
        if (cursor != null)
        {
            try
            {
                // An empty result gives 0 because moveToFirst fails; otherwise the full row count
                // is returned.
                if (cursor.moveToFirst())
                    count = cursor.getCount();
            }
            finally
            {
                cursor.close();
            }
        }
        return count;
    }


    //*******************************************************************
    // Get All
    //******************************************************************* 
    public static Cursor getFiles(Context context)
    {
        ContentResolver resolver = context.getContentResolver();
        // All file rows with all columns, in the provider's default order; the caller closes the
        // Cursor.
        Cursor cursor = resolver.query(fileTableUri, null, null, null, null);
        return cursor;
    }


    //*******************************************************************
    // Get Single
    //******************************************************************* 
    public static Cursor getFile(Context context, long fileId)
    {
        ContentResolver resolver = context.getContentResolver();

        Uri.Builder builder = fileTableUri.buildUpon();
        builder.appendPath(String.valueOf(fileId));
        Uri uri = builder.build();
        // Single-row query on .../FILE_TABLE/<fileId>.
        Cursor cursor = resolver.query(uri, null, null, null, null);
        return cursor;
    }


    //*******************************************************************
    // Add Bundle Data
    //******************************************************************* 
    public static long insertFile(Context context, Bundle eP)
    {
        long result = -1;
        ContentResolver resolver = context.getContentResolver();
        // Only the keys fileToValues finds in the Bundle become columns.
        ContentValues values = fileToValues(eP);
        Uri uri = resolver.insert(fileTableUri, values);
        //Let's parse out the result ID for quick access
        if (uri.getPathSegments().size() == 2) 
        {
            // New row id from the two-segment returned URI, or -1.
            result = Long.parseLong(uri.getPathSegments().get(1));
        }
        return result;
    }


    //*******************************************************************
    // Insert File by Path (name taken from the path)
    //******************************************************************* 
    public static long insertFileByPath(Context context, String filePath, int type)
    {
        // Passing a null name makes insertFileWithName take the name from the path.
        return insertFileWithName(context, filePath, null, type);
    }
    
    //*******************************************************************
    // Insert File with Name (falls back to the path's file name)
    //******************************************************************* 
    public static long insertFileWithName(Context context, String filePath, String fileName, int type)
    {
        long result = -1;
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        // A non-null fileName is stored as given, even when it differs from the last path
        // component.
        if (fileName != null)
        {
            values.put("NAME", fileName);
        }
        else
        {
            // Example: the path /data/out/report.txt gives NAME "report.txt". A null filePath here
            // would make the File constructor throw a NullPointerException.
            File file = new File(filePath);
            values.put("NAME", file.getName());    
        }
        // PATH always stores the full path argument, independent of which NAME was chosen.
        values.put("PATH", filePath);
        values.put("TYPE", type);
        Uri uri = resolver.insert(fileTableUri, values);
        //Let's parse out the result ID for quick access
        if (uri.getPathSegments().size() == 2) 
        {
            result = Long.parseLong(uri.getPathSegments().get(1));
        }
        return result;
    }


    //*******************************************************************
    // Delete File
    //******************************************************************* 
    public static int deleteFile(Context context, long requestId)
    {
        int result = 0;
        ContentResolver resolver = context.getContentResolver();
        Uri.Builder builder = fileTableUri.buildUpon();
        builder.appendPath(String.valueOf(requestId));
        Uri uri = builder.build();
        // The id is a FILE_TABLE row id; dispatchRequest passes the request's REF_ID here for
        // types 3 and 5.
        result += resolver.delete(uri, null, null);
        return result;
    }


    //*******************************************************************
    // Add Bundle Data
    //******************************************************************* 
    public static long insertWeatherRequest(Context context, Bundle bundle)
    {
        long result = -1;
        ContentResolver resolver = context.getContentResolver();
        // Columns come only from the keys weatherRequestToValues finds.
        ContentValues values = weatherRequestToValues(bundle);
        Uri uri = resolver.insert(weatherRequestTableUri, values);
        //Parse out the new row ID
        if (uri.getPathSegments().size() == 2) 
        {
            // New row id from the returned URI, or -1.
            result = Long.parseLong(uri.getPathSegments().get(1));
        }
        return result;
    }


    //*******************************************************************
    // Get Single Weather Request
    //******************************************************************* 
    public static Cursor getWeatherRequest(Context context, long requestID)
    {
        ContentResolver resolver = context.getContentResolver();
        Uri.Builder builder = weatherRequestTableUri.buildUpon();
        builder.appendPath(String.valueOf(requestID));
        Uri uri = builder.build();
        // Single-row query on .../WEATHER_REQUEST_TABLE/<requestID>; the caller closes it.
        Cursor cursor = resolver.query(uri, null, null, null, null);
        return cursor;
    }


    //*******************************************************************
    // Clear Weather Request
    //******************************************************************* 
    public static int deleteWeatherRequest(Context context, long requestid)
    {
        int result = 0;
        ContentResolver resolver = context.getContentResolver();
        Uri.Builder builder = weatherRequestTableUri.buildUpon();
        builder.appendPath(String.valueOf(requestid));
        Uri uri = builder.build();
        // Reached from dispatchRequest for types 2 and 10 with the request's REF_ID.
        result += resolver.delete(uri, null, null);
        return result;
    }


    //*******************************************************************
    // Insert Weather Report (first message of count)
    //******************************************************************* 
    public static long insertWeatherReport(Context context, long requestID, int count, String report)
    {
        long result = -1;
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        // REQUEST_ID links this report to a request; getWeatherReportsByRequestId and
        // collectCompleteForecasts read it back.
        values.put("REQUEST_ID", requestID);
        // The first message of a report starts the received count at 1; updateWeatherReport raises
        // it as later parts arrive.
        values.put("MESSAGE_COUNT", 1);
        // TOTAL_MESSAGE_COUNT is fixed here. Example: count 3 leaves the row incomplete until
        // updateWeatherReport writes MESSAGE_COUNT 3, after which collectCompleteForecasts returns
        // it.
        values.put("TOTAL_MESSAGE_COUNT", count);
        values.put("FORECAST", report);
        Uri uri = resolver.insert(weatherReportTableUri, values);
        //Parse out the new row ID
        if (uri.getPathSegments().size() == 2) 
        {
            result = Long.parseLong(uri.getPathSegments().get(1));
        }
        return result;
    }
    
    //*******************************************************************
    // Add Marlin Weather Report
    //******************************************************************* 
    public static long addMarlinWeatherReport(Context context, ForecastPoint forecastPoint)
    {
        // The logged label differs from the method name, so search the log for
        // "addNewMarlinWeatherReport".
        Logger.debug(LOG_TAG, "addNewMarlinWeatherReport");
        long result = -1;
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        // Each forecast point becomes one row holding its day, hour, position, resolution and
        // point measurements.
        values.put("DAY", forecastPoint.getDay());
        values.put("HOUR", forecastPoint.getHour());
        values.put("LAT", forecastPoint.getLatitude());
        values.put("LON", forecastPoint.getLongitude());
        values.put("LON", forecastPoint.getLongitude());
        values.put("RESOLUTION", forecastPoint.getResolution());
        
        // The four point measurements come straight from the ForecastPoint getters without
        // conversion.
        values.put("POINT_PRESSURE", forecastPoint.getPressure());
        values.put("POINT_WAVE_HEIGHT", forecastPoint.getWaveHeight());
        values.put("POINT_WIND_SPEED", forecastPoint.getWindSpeed());
        values.put("POINT_WIND_DIRECTION", forecastPoint.getWindDirection());
        
        
        // Returns the new row id parsed from the returned URI, or -1.
        Uri uri = resolver.insert(marlinWeatherReportTableUri, values);
        //Parse out the new row ID
        if (uri.getPathSegments().size() == 2) 
        {
            result = Long.parseLong(uri.getPathSegments().get(1));
        }
        return result;
    }
    
    //*******************************************************************
    // Add Marlin Weather Alert
    //******************************************************************* 
    public static long addMarlinWeatherAlert(Context context, TyphoonAlert tropical_storm)
    {
        // As above, the logged label is "addNewMarlinWeatherAlert", not the method name.
        Logger.debug(LOG_TAG, "addNewMarlinWeatherAlert");
        long result = -1;
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        // The alert time is stored as separate month, day, hour and minute columns rather than one
        // timestamp.
        values.put("ALERT_MONTH", tropical_storm.getMonth());
        values.put("ALERT_DAY", tropical_storm.getDay());
        values.put("ALERT_HOUR", tropical_storm.getHour());
        values.put("ALERT_MINUTE", tropical_storm.getMinute());
        
        values.put("ALERT_LAT", tropical_storm.getLatitude());
        values.put("ALERT_LON", tropical_storm.getLongitude());
        
        // ALERT_TYPHOON_NAME is the column deleteMarlinWeatherAlert matches on.
        values.put("ALERT_TYPHOON_NAME", tropical_storm.getTyphoonName());
        values.put("ALERT_TYPHOON_INTENSITY", tropical_storm.getTyphoonIntensity());
        values.put("ALERT_WAVE_HEIGHT", tropical_storm.getWaveHeight());
        values.put("ALERT__WIND_SPEED", tropical_storm.getWindSpeed());
        values.put("ALERT_WIND_DIRECTION", tropical_storm.getWindDirection());
        // Two track points follow, each stored as a delta time plus latitude and longitude taken
        // from the alert.
        values.put("ALERT_POINT_ONE_DELTA_TIME", tropical_storm.getPointOneDeltaTime());
        values.put("ALERT_POINT_ONE_LATITUDE", tropical_storm.getPointOneLatitude());
        values.put("ALERT_POINT_ONE_LONGITUDE", tropical_storm.getPointOneLongitude());
        values.put("ALERT_POINT_TWO_DELTA_TIME", tropical_storm.getPointTwoDeltaTime());
        values.put("ALERT_POINT_TWO_LATITUDE", tropical_storm.getPointTwoLatitude());
        values.put("ALERT_POINT_TWO_LONGITUDE", tropical_storm.getPointTwoLongitude());
        values.put("ALERT_SIZE", tropical_storm.getSize());
        values.put("ALERT_VAR_FIELD", tropical_storm.getVariableField());
        
        // New row id from the two-segment returned URI, or -1.
        Uri uri = resolver.insert(marlinWeatherAlertTableUri, values);
        //Parse out the new row ID
        if (uri.getPathSegments().size() == 2) 
        {
            result = Long.parseLong(uri.getPathSegments().get(1));
        }
        return result;
    }
    
    /**
     * Deletes every alert row whose ALERT_TYPHOON_NAME equals the given name and returns how many
     * the provider removed. A full-table query first supplies a row count that is only written to
     * the log.
     */
    public static int deleteMarlinWeatherAlert(Context context, String name)
    {
        Logger.debug(LOG_TAG, "deleteWeatherAlert name: " + name);
        ContentResolver resolver = context.getContentResolver();
        
        // This cursor is used only for the logged count and is closed at once; its result does not
        // affect the delete.
        Cursor cursorChk = resolver.query(marlinWeatherAlertTableUri, null, null, null, null);
        if (cursorChk != null)
        {
            Logger.debug(LOG_TAG, "deleteWeatherAlert count: " + cursorChk.getCount());
            cursorChk.close();
        }
        // An exact string match, so several alerts with the same name are all removed, and a name
        // with no match returns 0.
        int result = resolver.delete(marlinWeatherAlertTableUri, "ALERT_TYPHOON_NAME = ?", new String[]{name});
        Logger.debug(LOG_TAG, "deleteWeatherAlert res: " + result);
        return result;
    }
    
    
    //*******************************************************************
    // Update Weather Report
    //******************************************************************* 
    public static int updateWeatherReport(Context context, long reportID, int count, String report)
    {
        int result = 0;
        ContentResolver resolver = context.getContentResolver();
        Uri.Builder builder = weatherReportTableUri.buildUpon();
        builder.appendPath(String.valueOf(reportID));
        Uri uri = builder.build();
        ContentValues values = new ContentValues();
        // MESSAGE_COUNT is set to the value given, not incremented, so the caller supplies the
        // running total of parts received.
        values.put("MESSAGE_COUNT", count);
        // FORECAST is replaced by report, so text from earlier parts is kept only if the caller
        // passes the combined text.
        values.put("FORECAST", report);
        result += resolver.update(uri, values, null, null);
        return result;
    }


    //*******************************************************************
    // Delete Weather Report
    //******************************************************************* 
    public static int deleteWeatherReport(Context context, long reportID)
    {
        int result = 0;
        ContentResolver resolver = context.getContentResolver();
        Uri.Builder builder = weatherReportTableUri.buildUpon();
        builder.appendPath(String.valueOf(reportID));
        Uri uri = builder.build();
        // Returns the number of report rows removed, 0 if the id is absent.
        result += resolver.delete(uri, null, null);
        return result;
    }


    //*******************************************************************
    // Get Single Weather Report
    //******************************************************************* 
    public static Cursor getWeatherReport(Context context, long reportID)
    {
        ContentResolver resolver = context.getContentResolver();

        Uri.Builder builder = weatherReportTableUri.buildUpon();
        builder.appendPath(String.valueOf(reportID));
        Uri uri = builder.build();
        // Single-row query on .../WEATHER_REPORT_TABLE/<reportID>; the caller closes it.
        Cursor cursor = resolver.query(uri, null, null, null, null);
        return cursor;
    }


    //*******************************************************************
    // Get Weather Reports by Request ID
    //******************************************************************* 
    public static Cursor getWeatherReportsByRequestId(Context context, long requestId)
    {
        String selection = "REQUEST_ID = ?";
        String[] selectionArgs = new String[]{String.valueOf(requestId)};
        ContentResolver resolver = context.getContentResolver();
        // Every report row linked to this request, in the provider's default order; the caller
        // closes the Cursor.
        Cursor cursor = resolver.query(weatherReportTableUri, null, selection, selectionArgs, null);
        return cursor;
    }


    //*******************************************************************
    // Collect forecasts whose messages have all been received
    //******************************************************************* 
    public static void collectCompleteForecasts(Context context, ArrayList<Long> requestIds, ArrayList<String> accumulator)
    {
        // Compares two columns of the same row, so only reports whose received count has reached
        // their total are selected.
        String selection = "MESSAGE_COUNT = TOTAL_MESSAGE_COUNT";
        // Index 0 is REQUEST_ID and index 1 is FORECAST in the loop below.
        String[] projection = {"REQUEST_ID", "FORECAST"};

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(weatherReportTableUri, projection, selection, null, null);
        if (cursor != null)
        {
            try
            {
                // An empty result skips the loop and leaves both lists unchanged.
                if (cursor.moveToFirst())
                {
                    while (!cursor.isAfterLast()) 
                    {
                        // Both lists are appended in step, so index i of requestIds belongs to
                        // index i of accumulator. Neither list is cleared first, so earlier
                        // contents stay in front.
                        requestIds.add(cursor.getLong(0));
                        accumulator.add(cursor.getString(1));
                        cursor.moveToNext();
                    }
                }
            }
            finally
            {
                cursor.close();
            }
        }
    }


    //*******************************************************************
    // Count Received One's
    //******************************************************************* 
    public static int countReceivedOfTypeOne(Context context)
    {
        int count = 0;
        ContentResolver resolver = context.getContentResolver();
        String selection = "TYPE = ?";
        // Counts received rows whose TYPE equals 1.
        String[] selectionArgs = new String[]{String.valueOf(1)};
        Cursor cursor = resolver.query(receivedTableUri, null, selection, selectionArgs, null);
        if (cursor != null)
        {
            try
            {
                // 0 for an empty result, otherwise the number of matching rows.
                if (cursor.moveToFirst())
                    count = cursor.getCount();
            }
            finally
            {
                cursor.close();
            }
        }
        return count;
    }


    //*******************************************************************
    // Insert New Transfer
    //******************************************************************* 
    public static long insertTransfer(Context context, String filePath, boolean isIncoming, int id, int totalPackets,
            int blockSize, int totalBytes)
    {
        long result = -1;
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        // TRANSFER_ID is the id supplied by the caller, separate from the provider's own row id
        // returned by this method.
        values.put("TRANSFER_ID", id);
        // The boolean is what getIncomingPackets and getOutgoingPackets later test as 1 or 0.
        values.put("IS_INCOMING", isIncoming);
        values.put("TRANSFER_PATH", filePath);
        values.put("PACKET_COUNT", totalPackets);
        // Progress starts at zero packets and bytes received, block 0 with block status 0;
        // updateTransferProgress overwrites these.
        values.put("PACKETS_RECEIVED", 0);
        values.put("BYTE_COUNT", totalBytes);
        values.put("BYTES_RECEIVED", 0);
        values.put("CURRENT_BLOCK", 0);
        values.put("CURRENT_BLOCK_STATUS", 0);
        // The blockSize argument is stored in the PACKET_SIZE column.
        values.put("PACKET_SIZE", blockSize);
        Uri uri = resolver.insert(transferTableUri, values);
        //Parse out the new row ID
        if (uri.getPathSegments().size() == 2) 
        {
            // New row id from the returned URI, or -1; updateTransferProgress, getTransfer and
            // deleteTransfer address the row by this id.
            result = Long.parseLong(uri.getPathSegments().get(1));
        }
        return result;
    }
    

    //*******************************************************************
    // Insert New Transfer with a Local Path
    //******************************************************************* 
    public static long insertTransferWithLocalPath(Context context, String filePath, String localFilePath, boolean isIncoming, int id, int totalPackets,
            int blockSize, int totalBytes)
    {
        long result = -1;
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("TRANSFER_ID", id);
        values.put("IS_INCOMING", isIncoming);
        values.put("TRANSFER_PATH", filePath);
        // The only column this writes that insertTransfer does not; all other columns and their
        // starting values match.
        values.put("LOCAL_PATH", localFilePath);
        values.put("PACKET_COUNT", totalPackets);
        values.put("PACKETS_RECEIVED", 0);
        values.put("BYTE_COUNT", totalBytes);
        values.put("BYTES_RECEIVED", 0);
        values.put("CURRENT_BLOCK", 0);
        values.put("CURRENT_BLOCK_STATUS", 0);
        values.put("PACKET_SIZE", blockSize);
        Uri uri = resolver.insert(transferTableUri, values);
        //Parse out the new row ID
        if (uri.getPathSegments().size() == 2) 
        {
            // New row id from the two-segment URI, or -1.
            result = Long.parseLong(uri.getPathSegments().get(1));
        }
        return result;
    }
    

    //*******************************************************************
    // Transfer specific method
    //******************************************************************* 
    public static int updateTransferProgress(Context context, long rowID, int packetsReceived, int bytesReceived, 
            int currentBlock, int currentBlockStatus)
    {
        int result = 0;
        ContentResolver resolver = context.getContentResolver();
        Uri.Builder builder = transferTableUri.buildUpon();
        builder.appendPath(String.valueOf(rowID));
        Uri uri = builder.build();
        ContentValues values = new ContentValues();
        // All four progress columns are replaced with the absolute values given, not added to, so
        // the caller keeps the running totals.
        values.put("PACKETS_RECEIVED", packetsReceived);
        values.put("BYTES_RECEIVED", bytesReceived);
        values.put("CURRENT_BLOCK", currentBlock);
        values.put("CURRENT_BLOCK_STATUS", currentBlockStatus);
        result += resolver.update(uri, values, null, null);
        return result;
    }


    //*******************************************************************
    // Single Transfer specific method
    //******************************************************************* 
    public static Cursor getTransfer(Context context, long rowID)
    {
        ContentResolver resolver = context.getContentResolver();
        Uri.Builder builder = transferTableUri.buildUpon();
        builder.appendPath(String.valueOf(rowID));
        Uri uri = builder.build();
        // Addresses the row by its provider row id, not by TRANSFER_ID; the caller closes the
        // Cursor.
        Cursor cursor = resolver.query(uri, null, null, null, null);
        return cursor;
    }
    
    //*******************************************************************
    // Incoming Transfers by Transfer ID
    //******************************************************************* 
    public static Cursor getIncomingPackets(Context context, int transferId)
    {
        ContentResolver resolver = context.getContentResolver();
        // Rows with this TRANSFER_ID whose IS_INCOMING holds 1; the same transfer id used for an
        // outgoing row is not matched.
        Cursor cursor = resolver.query(transferTableUri, null, "TRANSFER_ID = ? AND IS_INCOMING = 1", new String[]{String.valueOf(transferId)}, null);
        return cursor;
    }
    
    //*******************************************************************
    // Outgoing Transfers by Transfer ID
    //******************************************************************* 
    public static Cursor getOutgoingPackets(Context context, int transferId)
    {
        ContentResolver resolver = context.getContentResolver();
        // The outgoing counterpart, matching IS_INCOMING = 0 with the same TRANSFER_ID binding.
        Cursor cursor = resolver.query(transferTableUri, null, "TRANSFER_ID = ? AND IS_INCOMING = 0", new String[]{String.valueOf(transferId)}, null);
        return cursor;
    }
    
    
    //*******************************************************************
    // Delete Transfer
    //******************************************************************* 
    public static int deleteTransfer(Context context, long rowID)
    {
        int result = 0;
        ContentResolver resolver = context.getContentResolver();
        Uri.Builder builder = transferTableUri.buildUpon();
        builder.appendPath(String.valueOf(rowID));
        Uri uri = builder.build();
        // Deletes by provider row id, the value returned from insertTransfer.
        result += resolver.delete(uri, null, null);
        return result;
    }


    //*******************************************************************
    // Add Bundle Data
    //******************************************************************* 
    public static long insertZoneList(Context context, Bundle bundle)
    {
        long result = -1;
        ContentResolver resolver = context.getContentResolver();
        // Only the keys zoneListToValues finds become columns.
        ContentValues values = zoneListToValues(bundle);
        Uri uri = resolver.insert(zoneListTableUri, values);
        // Logs the returned URI's segment count, which shows whether the row id could be parsed
        // below.
        Logger.debug(LOG_TAG, "addNewZoneList getPathSegments.size(): " + uri.getPathSegments().size());
        //Parse out the new row ID
        if (uri.getPathSegments().size() == 2) 
        {
            result = Long.parseLong(uri.getPathSegments().get(1));
        }
        return result;
    }
    
    
    //*******************************************************************
    // Add Bundle Data to Form Table
    //******************************************************************* 
    public static long insertForm(Context context, Bundle eP)
    {
        long result = -1;
        ContentResolver resolver = context.getContentResolver();
        // Only the keys formToValues finds become columns.
        ContentValues values = formToValues(eP);
        Uri uri = resolver.insert(formTableUri, values);
        //Let's parse out the result ID for quick access
        if (uri.getPathSegments().size() == 2) 
        {
            // New row id from the returned URI, or -1.
            result = Long.parseLong(uri.getPathSegments().get(1));
        }
        return result;
    }


    //*******************************************************************
    // Delete Zone List
    //******************************************************************* 
    public static int deleteZoneList(Context context, long requestId)
    {
        int result = 0;
        ContentResolver resolver = context.getContentResolver();
        Uri.Builder builder = zoneListTableUri.buildUpon();
        builder.appendPath(String.valueOf(requestId));
        Uri uri = builder.build();
        // Deletes one zone list row by its row id.
        result += resolver.delete(uri, null, null);
        return result;
    }


    //*******************************************************************
    // Delete Form
    //******************************************************************* 
    public static int deleteForm(Context context, long requestId)
    {
        int result = 0;
        ContentResolver resolver = context.getContentResolver();
        Uri.Builder builder = formTableUri.buildUpon();
        builder.appendPath(String.valueOf(requestId));
        Uri uri = builder.build();
        // Reached from dispatchRequest for type 6 with the request's REF_ID.
        result += resolver.delete(uri, null, null);
        return result;
    }


    //*******************************************************************
    // Get Single Form
    //******************************************************************* 
    public static Cursor getForm(Context context, long requestId)
    {
        ContentResolver resolver = context.getContentResolver();
        Uri.Builder builder = formTableUri.buildUpon();
        builder.appendPath(String.valueOf(requestId));
        Uri uri = builder.build();
        // Single-row query on .../FORM_TABLE/<requestId>; the caller closes it.
        Cursor cursor = resolver.query(uri, null, null, null, null);
        return cursor;
    }


    //*******************************************************************
    // Get Single Zone List
    //******************************************************************* 
    public static Cursor getZoneList(Context context, long id)
    {
        ContentResolver resolver = context.getContentResolver();

        Uri.Builder builder = zoneListTableUri.buildUpon();
        builder.appendPath(String.valueOf(id));
        Uri uri = builder.build();
        // Single-row query on .../ZONE_LIST_TABLE/<id>; the caller closes it.
        Cursor cursor = resolver.query(uri, null, null, null, null);
        return cursor;
    }
    
    
    //*******************************************************************
    // Update Form
    //******************************************************************* 
    public static int updateForm(Context context, long requestID, String processedFile, 
            String emailAddress, String subject, String filename)
    {
        int result = 0;
        ContentResolver resolver = context.getContentResolver();
        Uri.Builder builder = formTableUri.buildUpon();
        builder.appendPath(String.valueOf(requestID));
        Uri uri = builder.build();
        ContentValues values = new ContentValues();
        // FORM_PROCESSED_FILE is always written, so passing null stores null in that column.
        values.put("FORM_PROCESSED_FILE", processedFile);
        // The remaining three columns are put only when non-null, so a null argument leaves that
        // column's stored value unchanged.
        if (emailAddress != null)
            values.put("FORM_SUBMISSION_EMAIL", emailAddress);
        if (subject != null)
            values.put("FORM_EMAIL_SUBJECT", subject);
        if (filename != null)
            values.put("FORM_FF_NAME", filename);
        // Returns the rows updated, 0 when no form has this id.
        result += resolver.update(uri, values, null, null);
        
        return result;
    }
    
    
    //*******************************************************************
    // Add Orphan Packet
    //******************************************************************* 
    public static void insertOrphan(Context context, DataBlockPacket packet)
    {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        // THORIUM_ID is filled from the packet's message id, and getOrphansByTransferId reads it
        // back as the first constructor argument.
        values.put("THORIUM_ID", packet.getMessageId());
        values.put("TRANSFER_ID", packet.getTransferId());
        values.put("ACK_REQUESTED", packet.isAckRequested());
        // The sequence number is stored in PACKET_NUMBER, which getOrphansByTransferId reads back
        // with getShort.
        values.put("PACKET_NUMBER", packet.getSequenceNumber());
        // Store binary data as Base64 encoded string
        String base64Data = Base64.encodeToString(packet.getData(), Base64.NO_PADDING | Base64.NO_WRAP);
        // NO_PADDING drops the trailing '=' characters and NO_WRAP drops line breaks, so the whole
        // payload is stored as one text line; getOrphansByTransferId decodes it back to bytes.
        values.put("DATA", base64Data);
        // The insert result is not used, so callers get no row id for the orphan they stored.
        resolver.insert(orphansTableUri, values);
    }
    
    
    //*******************************************************************
    // Delete Orphan Packet
    //******************************************************************* 
    public static int deleteOrphan(Context context, long id)
    {
        ContentResolver resolver = context.getContentResolver();
        Uri.Builder builder = orphansTableUri.buildUpon();
        builder.appendPath(String.valueOf(id));
        Uri uri = builder.build();
        // Returns the number of orphan rows removed, 0 when the id is absent.
        return resolver.delete(uri, null, null);
    }
    
    
    //*******************************************************************
    // Delete Orphans by Transfer ID
    //******************************************************************* 
    public static int deleteOrphansByTransferId(Context context, short transferId)
    {
        ContentResolver resolver = context.getContentResolver();
        String selection = "TRANSFER_ID = ?";
        String[] selectionArgs = new String[]{String.valueOf(transferId)};
        // Removes every orphan with this TRANSFER_ID in one provider call; the short is bound as
        // its decimal string, so -5 binds as "-5".
        return resolver.delete(orphansTableUri, selection, selectionArgs);
    }
    
    
    //*******************************************************************
    // Get Orphan Packets by Transfer ID
    //******************************************************************* 
    public static ArrayList<DataBlockPacket> getOrphansByTransferId(Context context, short transferId)
    {
        // Stays empty when the cursor is null or no orphan has this transfer id.
        ArrayList<DataBlockPacket> orphans = new ArrayList<DataBlockPacket>();
        ContentResolver resolver = context.getContentResolver();
        String selection = "TRANSFER_ID = ?";
        String[] selectionArgs = new String[]{String.valueOf(transferId)};
        Cursor cursor = resolver.query(orphansTableUri, null, selection, selectionArgs, null);
        
        if (cursor != null)
        {
            // A fresh cursor starts before the first row, so moveToNext visits every row and the
            // loop ends after the last.
            while (cursor.moveToNext())
            {
                int thoriumId = cursor.getInt(cursor.getColumnIndex("THORIUM_ID"));
                // Any nonzero stored value counts as an acknowledgement request; 0 means none was
                // requested.
                boolean ackRequested = cursor.getInt(cursor.getColumnIndex("ACK_REQUESTED")) != 0;
                short packetNumber = cursor.getShort(cursor.getColumnIndex("PACKET_NUMBER"));
                String base64Data = cursor.getString(cursor.getColumnIndex("DATA"));
                // Decode Base64 string back to binary data
                byte[] data = Base64.decode(base64Data, Base64.DEFAULT);
                
                // The transfer id passed to the packet is read from the row's TRANSFER_ID column
                // rather than taken from the argument.
                DataBlockPacket packet = new DataBlockPacket(thoriumId, (short) 0, 
                    cursor.getShort(cursor.getColumnIndex("TRANSFER_ID")), ackRequested, packetNumber, data);
                orphans.add(packet);
            }
            // Closed after the loop so the whole list is built before the cursor is released.
            cursor.close();
        }
        return orphans;
    }
    
    
    //*******************************************************************
    // Purge Expired Orphan Packets (older than 48 hours)
    //******************************************************************* 
    public static int purgeExpiredOrphans(Context context)
    {
        // The cutoff holds the current time; each row's age is measured against it.
        Date cutoffDate = new Date();
        ContentResolver resolver = context.getContentResolver();
        int deletedCount = 0;
        
        // Get all orphans and check their dates
        Cursor cursor = resolver.query(orphansTableUri, 
            new String[]{"_ID", "RECEIVED_DATETIME"}, null, null, null);
        
        // Every orphan row is read, and each expired one is deleted one at a time while the cursor
        // is still open.
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                long id = cursor.getLong(0);
                // RECEIVED_DATETIME is read as epoch milliseconds; insertOrphan does not write
                // this column.
                Date receivedDate = new Date(cursor.getLong(1));
                // Age in milliseconds, positive when the orphan was received in the past.
                long diffMillis = (cutoffDate.getTime() - receivedDate.getTime());
                
                // Delete if older than 48 hours
                if (diffMillis > 172800000L)
                {
                    // 172800000 ms is 48 h × 3600 s × 1000 ms. An orphan received 50 hours ago has
                    // an age of 180000000 and is deleted; one exactly 48 hours old is kept because
                    // the test is strict.
                    Uri.Builder builder = orphansTableUri.buildUpon();
                    builder.appendPath(String.valueOf(id));
                    Uri uri = builder.build();
                    // Each delete targets a single row by _ID, and the per-row counts add up to
                    // the total returned.
                    deletedCount += resolver.delete(uri, null, null);
                }
            }
            // Closed after every expired row has been deleted.
            cursor.close();
        }
        return deletedCount;
    }
    
    
    //*******************************************************************
    // Bundle to Values
    //******************************************************************* 
    public static ContentValues emailToValues(Bundle bndl)
    {
        // Each column is put only when its Bundle key is present, so missing keys leave the column
        // out of the insert entirely.
        ContentValues values = new ContentValues();
        
        if (bndl.containsKey("key_email_from"))
                values.put("EMAIL_FROM", bndl.getString("key_email_from"));
        if (bndl.containsKey("key_email_subject"))
                        values.put("SUBJECT", bndl.getString("key_email_subject"));
        if (bndl.containsKey("key_email_body"))
                        values.put("BODY", bndl.getString("key_email_body"));
        // The email date is read as a long, so a value stored under this key with another type
        // comes back as the Bundle default 0.
        if (bndl.containsKey("key_email_date"))
            values.put("EMAIL_DATE", bndl.getLong("key_email_date"));
        
        if (bndl.containsKey("key_email_to"))
        {
            // Recipient arrays are joined into one comma-separated string because the column holds
            // text.
            String[] recipients = bndl.getStringArray("key_email_to");
            if (recipients.length > 0)
            {
                // Entries after the first are trimmed before joining. Example: ["ann", " bob ",
                // "cy"] gives "ann,bob,cy". An empty array puts no EMAIL_TO at all.
                StringBuilder sb = new StringBuilder(recipients[0]);
                for (int i = 1; i < recipients.length; i++)
                {
                    sb.append(",");
                    sb.append(recipients[i].trim());
                }
                values.put("EMAIL_TO", sb.toString());
            }
        }
        
        if (bndl.containsKey("key_email_cc"))
        {
            // Carbon-copy recipients are joined the same way and stored in CC.
            String[] recipients = bndl.getStringArray("key_email_cc");
            if (recipients.length > 0)
            {
                StringBuilder sb = new StringBuilder(recipients[0]);
                for (int i = 1; i < recipients.length; i++)
                {
                    sb.append(",");
                    sb.append(recipients[i].trim());
                }
                values.put("CC", sb.toString());
            }
        }
        
        return values;
    }
    
    
    //*******************************************************************
    // Registration Bundle to Values
    //******************************************************************* 
    public static ContentValues registrationToValues(Bundle bndl)
    {
        // Copies only the registration keys present in the Bundle, all read as strings.
        ContentValues values = new ContentValues();
        
        if (bndl.containsKey("key_reg_name"))
            values.put("NAME", bndl.getString("key_reg_name"));
        
        if (bndl.containsKey("key_reg_addr"))
            values.put("ADDRESS", bndl.getString("key_reg_addr"));
        
        if (bndl.containsKey("key_reg_email"))
            values.put("EMAIL", bndl.getString("key_reg_email"));
        
        if (bndl.containsKey("key_reg_app_version"))
            values.put("APP_VERSION", bndl.getString("key_reg_app_version"));
        
        if (bndl.containsKey("key_reg_android_version"))
            values.put("ANDROID_VERSION", bndl.getString("key_reg_android_version"));
        
        if (bndl.containsKey("key_reg_form_package_version"))
            values.put("FORM_PACKAGE_VERSION", bndl.getString("key_reg_form_package_version"));
        
        return values;
    }
    
    
    //*******************************************************************
    // File Bundle to Values
    //******************************************************************* 
    public static ContentValues fileToValues(Bundle bndl)
    {
        // Only present keys are copied; TYPE is read as an int, the other columns as strings.
        ContentValues values = new ContentValues();
        
        if (bndl.containsKey("key_file_name"))
        {
            values.put("NAME", bndl.getString("key_file_name"));
        }
        
        if (bndl.containsKey("key_file_url"))
        {
            values.put("NAME", bndl.getString("key_file_url"));
        }
        
        if (bndl.containsKey("key_file_local_path"))
        {
            values.put("PATH", bndl.getString("key_file_local_path"));
        }
        
        if (bndl.containsKey("key_file_type"))
        {
            // Stored in the same TYPE column that insertFileWithName writes.
            values.put("TYPE", bndl.getInt("key_file_type"));
        }
        return values;
    }
    
    
    //*******************************************************************
    // Weather Request Bundle to Values
    //******************************************************************* 
    public static ContentValues weatherRequestToValues(Bundle bndl)
    {
        // Each key is read with the getter that matches its column: a long for the id, an int for
        // the type, a string for the zone and doubles for the coordinates.
        ContentValues values = new ContentValues();
        
        if (bndl.containsKey("key_weather_id"))
        {
            // REQUEST_ID here ties the weather request row to the id carried under key_weather_id.
            values.put("REQUEST_ID", bndl.getLong("key_weather_id"));
        }
        
        if (bndl.containsKey("key_weather_type"))
        {
            values.put("REQUEST_TYPE", bndl.getInt("key_weather_type"));
        }
        
        if (bndl.containsKey("key_weather_zone"))
        {
            values.put("AREA_OR_ZONE", bndl.getString("key_weather_zone"));
        }
        
        if (bndl.containsKey("key_weather_lat"))
        {
            // Latitude and longitude are stored only when their keys are present, so a zone-only
            // request can carry no coordinates.
            values.put("LAT", bndl.getDouble("key_weather_lat"));
        }
        
        if (bndl.containsKey("key_weather_lon"))
        {
            values.put("LON", bndl.getDouble("key_weather_lon"));
        }
        return values;
    }
    
    
    //*******************************************************************
    // Form Specific
    //******************************************************************* 
    public static ContentValues formToValues(Bundle bndl)
    {
        // Uses the same local-path key as fileToValues but stores it in FORM_FILE.
        ContentValues values = new ContentValues();
        
        if (bndl.containsKey("key_file_local_path"))
            values.put("FORM_FILE", bndl.getString("key_file_local_path"));
        if (bndl.containsKey("key_processing_file"))
            values.put("FORM_PROCESSING_FILE", bndl.getString("key_processing_file"));
        // Stored as a boolean column value; absent keys leave the column unset.
        if (bndl.containsKey("key_is_regulatory"))
            values.put("FORM_IS_REGULATORY", bndl.getBoolean("key_is_regulatory"));
        return values;
    }
    
    
    //*******************************************************************
    // Zone List Bundle to Values
    //******************************************************************* 
    public static ContentValues zoneListToValues(Bundle bndl)
    {
        // Zone list rows hold an id and the local zone file path.
        ContentValues values = new ContentValues();
        
        if (bndl.containsKey("key_thoriumid"))
        {
            // The id is read as a string here, whereas the orphan table's THORIUM_ID is filled
            // from an int packet field.
            values.put("THORIUM_ID", bndl.getString("key_thoriumid"));
        }
        
        if (bndl.containsKey("key_zone_list_local_path"))
        {
            values.put("ZONE_FILE_PATH", bndl.getString("key_zone_list_local_path"));
        }
        
        return values;
    }


}
