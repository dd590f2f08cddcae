/*
 * Lists received emails, the rows with EMAIL_STATUS 0 or 4, newest first, through a CursorLoader
 * feeding a SimpleCursorAdapter whose binder styles every column by status. Opening a row calls
 * EmailDao.cancelEmail for it, refreshes the status-bar email notification from ContentGateway's
 * count and starts EmailDetailActivity on the row's URI. A long press and the confirmation dialog
 * share selectedId to delete one row. The menu offers new compose, the address book and Up
 * navigation. context is taken from the activity in onCreate and used by the binder, the
 * new-compose intent and deletion.
 */
package com.belvaren.ui.fragment;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obvavik.utils.Logger;
import com.belvaren.cm.database.ContentGateway;
import com.belvaren.cm.service.CMService;
import com.belvaren.data.util.EmailDao;
import com.belvaren.demo.R;
import com.belvaren.ui.ContactActivity;
import com.belvaren.ui.EmailActivity;
import com.belvaren.ui.EmailComposeActivity;
import com.belvaren.ui.EmailDetailActivity;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.util.ContactListUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A fragment listing the e-mail inbox
 */
public class EmailInboxFragment extends com.actionbarsherlock.app.SherlockFragment implements DialogInterface.OnClickListener, android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final String TAG = EmailInboxFragment.class.getSimpleName();

    private android.support.v4.widget.SimpleCursorAdapter adapter;
    private ConfirmDialogFragment confirmDialog;
    private Context context;
    /**
     * Row id of the last long-pressed email. It stays null until a long press, and onClick skips
     * deletion while it is null.
     */
    private Long selectedId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured once here. The view binder, the compose intent and the delete handler all read
        // it, so they rely on onCreate having run first.
        context = getSherlockActivity();
        // The dialog reports its buttons back to this fragment's onClick.
        confirmDialog = new ConfirmDialogFragment(
                getString(R.string.dialog_deleteEmail_confirm), getString(R.string.delete), this);
        configureActionBar();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu items for use in the action bar
        getSherlockActivity().getSupportMenuInflater().inflate(R.menu.inbox_email_menu, menu);
    }

    public void configureActionBar() {
        getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Same layout as the drafts list, with the inbox empty text.
        View rootView = inflater.inflate(R.layout.fragment_email_inbox, null);
        ((StyleableTextView)rootView.findViewById(R.id.emptyText)).setText(R.string.email_inbox_empty);
        ListView listView = (ListView) rootView.findViewById(R.id.listview_email_inbox);
        // EMAIL_FROM fills the user-name view, so rows show the sender rather than the recipient.
        adapter = new android.support.v4.widget.SimpleCursorAdapter(
                getActivity(),
                R.layout.item_list_email_inbox_and_drafts, null,
                new String[] {"EMAIL_DATE", "EMAIL_SUBJECT", "EMAIL_FROM" },
                new int[] { R.id.txt_item_list_email_emailDate, R.id.txt_item_list_email_emailSubject, R.id.txt_item_list_email_userName },
                0);

        adapter.setViewBinder(new android.support.v4.widget.SimpleCursorAdapter.ViewBinder()
                  {
                      @Override
                      public boolean setViewValue(View view, Cursor cursor, int columnIndex)
                      {
                          // Read before the column branches, because every column, subject
                          // included, is styled by the row's status.
                          int emailStatus = cursor.getInt(cursor.getColumnIndex("EMAIL_STATUS"));
                          StyleableTextView text = (StyleableTextView) view;
                          Typeface tf = null;
                          int color = 0;
                          // This binder always returns true, so it sets the text for every mapped
                          // column itself, including the plain EMAIL_SUBJECT text in the last
                          // branch.
                          if (columnIndex == cursor.getColumnIndex("EMAIL_DATE"))
                          {
                              Date date = new Date(cursor.getLong(columnIndex));

                              DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                              DateFormat tmf = SimpleDateFormat.getTimeInstance(java.text.DateFormat.SHORT, Locale.getDefault());

                              if (df instanceof SimpleDateFormat) {
                                  SimpleDateFormat formatter = (SimpleDateFormat) df;
                                  String pattern = formatter.toPattern();

                                  // Force four-digit years and two-digit days and months
                                  pattern = pattern.replaceAll("y+", "yyyy");
                                  // Same widening as in the other lists: for example, dd/MM/yy
                                  // becomes dd/MM/yyyy, and the day and month fields are left
                                  // alone because both are already two letters.
                                  if (!pattern.contains("dd")) {
                                      pattern = pattern.replace("d", "dd");
                                  }
                                  if (!pattern.contains("MM")) {
                                      pattern = pattern.replace("M", "MM");
                                  }
                                  formatter.applyPattern(pattern);
                              }

                              text.setText(df.format(date.getTime()) + "\n" + tmf.format(date.getTime()));
                          }
                          else if (columnIndex == cursor.getColumnIndex("EMAIL_FROM"))
                          {
                              String userName = cursor.getString(columnIndex);
                              // Shows the result of ContactListUtils.orderByCoverage for the raw
                              // EMAIL_FROM string.
                              text.setText(ContactListUtils.orderByCoverage(getSherlockActivity(), userName));
                          }
                          else
                          {
                              text.setText(cursor.getString(columnIndex));
                          }

                          // Bold font for status 0, light font otherwise
                          if (emailStatus == 0)
                          {
                              // The font file name comes from a string resource and is loaded from
                              // the assets fonts folder, with a new Typeface created on each bound
                              // view.
                              tf = Typeface.createFromAsset(context.getAssets(), "fonts/"+ getString(R.string.font_robotoBold));
                              color = getResources().getColor(R.color.clsa_textcolor_primary_text);
                          }
                          else
                          {
                              tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + getString(R.string.font_robotoLight));
                              color = getResources().getColor(R.color.solid_gray_light);
                          }

                          // Typeface and color are set on every bind because list rows are
                          // recycled. A row shown bold earlier must be reset to light when it is
                          // reused.
                          text.setTypeface(tf);
                          text.setTextColor(color);
                          return true;
                      }
                  }
        );

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setSelection(0);
        listView.setEmptyView(rootView.findViewById(R.id.emptyViewRoot));

        // Started after the adapter exists, since onLoadFinished may run at once if the loader
        // already has data. Id 0 reattaches to the same loader when the view is recreated.
        getLoaderManager().initLoader(0, null, this);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {

            case R.id.menuItem_email_inbox_new:
                // Opens EmailComposeActivity with the custom action
                // INTENT_ACTION_EMAIL_COMPOSE_NEW and no data URI.
                Intent newEmailIntent = new Intent("INTENT_ACTION_EMAIL_COMPOSE_NEW", null, context, EmailComposeActivity.class);
                startActivity(newEmailIntent);
                break;

            case R.id.menuItem_open_address_book:
                // Starts the address book from the application context. The superclass result then
                // becomes the return value instead of true.
                startActivity(new Intent(getSherlockActivity().getApplicationContext(), ContactActivity.class));
                // Also passed on to the default handling
                handled = super.onOptionsItemSelected(item);
                break;

            case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                // in the Action Bar.
                android.support.v4.app.NavUtils.navigateUpFromSameTask(getSherlockActivity());
                break;

            default:
                // Unrecognised items defer to the superclass.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

        Logger.debug(TAG, "Clicked on pos: " + position + " id: " + id);

        Uri.Builder uriBuilder = EmailDao.contentUri.buildUpon();
        uriBuilder.appendPath(String.valueOf(id));
        // For example, id 42 yields contentUri/42, the URI handed to the detail screen.
        Uri emailUri = uriBuilder.build();

        // Runs before the notification update, so updateEmailNotification reads the count only
        // after this call has finished.
        EmailDao.cancelEmail(getActivity(), id);

        // Update notifications
        updateEmailNotification();

        // Start the email view detailed intent
        Intent emailViewIntent = new Intent(
                "INTENT_ACTION_EMAIL_VIEW",
                emailUri,
                getActivity(),
                EmailDetailActivity.class);

        // The detail screen receives the row URI with the action INTENT_ACTION_EMAIL_VIEW.
        getActivity().startActivity(emailViewIntent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {

        // Remembered for onClick, which runs only after the dialog's positive button.
        selectedId = id;
        confirmDialog.show(getSherlockActivity().getSupportFragmentManager(), ConfirmDialogFragment.TAG);
        return true;
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Selects rows whose EMAIL_STATUS is 0 or 4. The binder shows status 0 in bold and the
        // other status in light.
        return new android.support.v4.content.CursorLoader(getActivity(), EmailDao.contentUri, null,
                "EMAIL_STATUS = ? OR EMAIL_STATUS = ?",
                new String[]{String.valueOf(0), String.valueOf(4)},
                "EMAIL_DATE DESC");
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        // The loader keeps ownership of the cursor; swapCursor does not close the old one.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        // Clears the adapter before the loader closes its cursor.
        adapter.swapCursor(null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        switch (which){

            case DialogInterface.BUTTON_POSITIVE:

                // Delete the selected email
                if (selectedId != null) {
                    // Deletes through the context captured in onCreate rather than the current
                    // activity.
                    EmailDao.deleteEmail(context, selectedId);
                }
                break;
        }
    }

    /**
     * Syncs the email notification with ContentGateway.countReceivedOfTypeZero. Notification id 0
     * is used both to cancel and to post, so each post replaces the previous one.
     */
    private void updateEmailNotification(){
        // Nothing is done when getActivity() returns null.
        if (getActivity() != null) {

            Context appContext = getActivity();
            // The count is read fresh on every call; nothing is cached between taps.
            int receivedMails = ContentGateway.countReceivedOfTypeZero(getActivity());

            //get notification manager and create an email notification
            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // A count of zero removes the notification even when the Email config is disabled.
            if (receivedMails == 0) {
                notificationManager.cancel(0);
            } else {
                // With mails present and the Email config disabled, nothing is posted or
                // cancelled, so any existing notification stays.
                if (CMService.isConfigEnabled(appContext, "Email")) {

                    //define the target activity for the tap notification
                    Intent notificationIntent = new Intent(appContext, EmailActivity.class);
                    // Tapping the notification opens EmailActivity; the pending intent uses
                    // request code 0 and no flags.
                    PendingIntent pending = PendingIntent.getActivity(appContext, 0, notificationIntent, 0);

                    //build email notification
                    android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(appContext);
                    builder.setSmallIcon(R.drawable.clsa_ic_launcher);
                    builder.setContentIntent(pending);
                    builder.setContentTitle(getString(R.string.notification_email_title));
                    // The notification is removed when the user taps it.
                    builder.setAutoCancel(true);
                    // Example: with 3 mails, the multiple-text string is formatted with 3. Exactly
                    // 1 mail uses the fixed single text.
                    if (receivedMails > 1) {
                        builder.setContentText(String.format(getString(R.string.notification_email_multiple_text), receivedMails));
                    } else {
                        builder.setContentText(getString(R.string.notification_email_single_text));
                    }
                    // Builds the notification from the settings applied above.
                    Notification notification = builder.getNotification();
                    //show notification
                    notificationManager.notify(0, notification);
                }
            }
        }
    }
}
