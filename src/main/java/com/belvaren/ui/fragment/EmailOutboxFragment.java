/*
 * Lists outgoing emails with EMAIL_STATUS 2, 3 or 5, newest first, via a CursorLoader and a
 * SimpleCursorAdapter. The binder formats the date, resolves recipients and turns the status
 * column into either an icon or a progress bar. Tapping a row opens EmailDetailActivity on its
 * URI, while a long press stores the id in selectedId and shows the confirmation dialog. On
 * confirm, the email is loaded, its remote request is cancelled through the hosting EmailActivity
 * when it has a remote id, and the row is deleted.
 */
package com.belvaren.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.obvavik.utils.Logger;
import com.belvaren.data.contact.Message2;
import com.belvaren.data.util.EmailDao;
import com.belvaren.demo.R;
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
 * A fragment listing the emails that are in the outbox
 */
public class EmailOutboxFragment extends com.actionbarsherlock.app.SherlockFragment implements DialogInterface.OnClickListener, android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final String TAG = EmailOutboxFragment.class.getSimpleName();

    private View rootView;

    private StyleableTextView emptyTextView;
    private ListView listView;

    private android.support.v4.widget.SimpleCursorAdapter adapter;
    private ConfirmDialogFragment confirmDialog;

    private Context context;
    /**
     * Row id chosen by the last long press; it is null until then, and onClick skips deletion
     * while it is null.
     */
    private Long selectedId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured once in onCreate and used later by the compose intent and the delete handler.
        context = getSherlockActivity();
        configureActionBar();
        setHasOptionsMenu(true);
        // Created once per fragment instance, with this fragment receiving its button clicks.
        confirmDialog = new ConfirmDialogFragment(
                getString(R.string.dialog_deleteEmail_confirm), getString(R.string.delete), this);
    }

    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu items for use in the action bar
        getSherlockActivity().getSupportMenuInflater().inflate(R.menu.outbox_email_menu, menu);
    }

    public void configureActionBar() {
        getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Uses the outbox layout, not the inbox layout shared by the other two lists.
        rootView = inflater.inflate(R.layout.fragment_email_outbox, null);
        emptyTextView = (StyleableTextView)rootView.findViewById(R.id.emptyText);
        emptyTextView.setText(R.string.email_outbox_empty);
        listView = (ListView) rootView.findViewById(R.id.listview_email_outbox);
        // EMAIL_STATUS is mapped to a layout container, not a text view, so the binder must handle
        // it instead of the default text binding.
        adapter = new android.support.v4.widget.SimpleCursorAdapter(
                getActivity(),
                R.layout.item_list_email_outbox, null,
                new String[] {"EMAIL_DATE", "EMAIL_SUBJECT", "EMAIL_TO", "EMAIL_STATUS" },
                new int[] { R.id.txt_item_list_email_emailDate, R.id.txt_item_list_email_emailSubject, R.id.txt_item_list_email_userName, R.id.linearLayout_item_list_email_outbox_emailStatus },
                0);

        adapter.setViewBinder(new android.support.v4.widget.SimpleCursorAdapter.ViewBinder() {
                      @Override
                      public boolean setViewValue(View view, Cursor cursor, int columnIndex)
                      {
                          // Date, status and recipient get custom handling. Returning false for
                          // EMAIL_SUBJECT leaves it to the default text binding.
                          if (columnIndex == cursor.getColumnIndex("EMAIL_DATE"))
                          {
                              StyleableTextView text = (StyleableTextView) view;
                              Date date = new Date(cursor.getLong(columnIndex));

                              DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                              DateFormat tf = SimpleDateFormat.getTimeInstance(java.text.DateFormat.SHORT, Locale.getDefault());

                              if (df instanceof SimpleDateFormat)
                              {
                                  SimpleDateFormat formatter = (SimpleDateFormat) df;
                                  String pattern = formatter.toPattern();

                                  // Force four-digit years and two-digit days and months
                                  pattern = pattern.replaceAll("y+", "yyyy");
                                  // Example: a short pattern of d.M.yy becomes d.M.yyyy, then
                                  // dd.M.yyyy, then dd.MM.yyyy.
                                  if (pattern.indexOf("dd") == -1) {
                                      pattern = pattern.replace("d", "dd");
                                  }
                                  if (pattern.indexOf("MM") == -1) {
                                      pattern = pattern.replace("M", "MM");
                                  }
                                  formatter.applyPattern(pattern);
                              }

                              // Shows the date on the first line and the short time on the second.
                              text.setText(df.format(date.getTime()) + "\n" + tf.format(date.getTime()));

                              return true;
                          }
                          else if (columnIndex == cursor.getColumnIndex("EMAIL_STATUS"))
                          {
                              // Both child views are looked up inside the status container passed
                              // in as view.
                              ProgressBar emailSendingProgressBar = ((ProgressBar) view.findViewById(R.id.progressBar_item_list_email_outbox_sending));
                              ImageView emailSentImageView = (ImageView)view.findViewById(R.id.img_item_list_email_outbox_sent);

                              int status = cursor.getInt(columnIndex);
                              // Status 3 shows the checkmark and status 5 the clear icon, and each
                              // hides the progress bar.
                              if (status == 3)
                              {
                                  emailSentImageView.setImageResource(R.drawable.btn_checkmark);
                                  emailSentImageView.setVisibility(View.VISIBLE);
                                  emailSendingProgressBar.setVisibility(View.GONE);
                              }
                              else if (status == 5)
                              {
                                  emailSentImageView.setImageResource(R.drawable.ic_clear_grey_24dp);
                                  emailSentImageView.setVisibility(View.VISIBLE);
                                  emailSendingProgressBar.setVisibility(View.GONE);
                              }
                              else
                              {
                                  // Any other status, which the loader's selection limits to 2,
                                  // hides the icon and shows the progress bar.
                                  emailSentImageView.setVisibility(View.GONE);
                                  emailSendingProgressBar.setVisibility(View.VISIBLE);
                              }

                              return true;
                          }
                          else if (columnIndex == cursor.getColumnIndex("EMAIL_TO"))
                          {
                              StyleableTextView text = (StyleableTextView) view;
                              String userName = cursor.getString(columnIndex);
                              // Shows the result of ContactListUtils.orderByCoverage for the raw
                              // EMAIL_TO string.
                              text.setText(ContactListUtils.orderByCoverage(getSherlockActivity(), userName));
                              return true;
                          }

                          return false;
                      }
                  }
        );

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setSelection(0);
        listView.setEmptyView(rootView.findViewById(R.id.emptyViewRoot));

        // Started after the adapter exists, so an immediate onLoadFinished has somewhere to put
        // its cursor.
        getLoaderManager().initLoader(0, null, this);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {

            case R.id.menuItem_email_outbox_new:
                // Opens a blank compose screen with ACTION_EDIT and request code 1, as the drafts
                // list does.
                Intent newEmailIntent = new Intent(Intent.ACTION_EDIT, null, context, EmailComposeActivity.class);
                startActivityForResult(newEmailIntent, 1);
                break;

            case android.R.id.home:

                // This is called when the Home (Up) button is pressed
                // in the Action Bar.
                android.support.v4.app.NavUtils.navigateUpFromSameTask(getSherlockActivity());

                break;
            default:
                // Unhandled items defer to the superclass.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

        Logger.debug(TAG, "Clicked on pos: " + position + " id: " + id);

        Uri.Builder uriBuilder = EmailDao.contentUri.buildUpon();
        // The id becomes the last path segment; for example, id 7 gives contentUri/7.
        uriBuilder.appendPath(String.valueOf(id));

        // Start the email view detailed intent
        Intent emailViewIntent = new Intent(
                "INTENT_ACTION_EMAIL_VIEW",
                uriBuilder.build(),
                getSherlockActivity(),
                EmailDetailActivity.class);

        // The detail screen receives that URI with the action INTENT_ACTION_EMAIL_VIEW.
        getSherlockActivity().startActivity(emailViewIntent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {

        selectedId = id;
        confirmDialog.show(getSherlockActivity().getSupportFragmentManager(), ConfirmDialogFragment.TAG);
        // True consumes the long press so no click follows it.
        return true;
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Selects rows whose EMAIL_STATUS is 2, 3 or 5, matching the three cases the status binder
        // distinguishes, newest first.
        return new android.support.v4.content.CursorLoader(getActivity(), EmailDao.contentUri, null,
                "EMAIL_STATUS IN (?, ?, ?)",
                new String[]{String.valueOf(2),
                             String.valueOf(3),
                             String.valueOf(5)},
                "EMAIL_DATE DESC");
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        // The loader owns the delivered cursor; swapCursor leaves the old one open for the loader
        // to manage.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        // Releases the adapter's cursor reference before the loader closes it.
        adapter.swapCursor(null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:

                // Delete the selected email
                if (selectedId != null) {

                    // Load the email
                    Uri.Builder uriBuilder = EmailDao.contentUri.buildUpon();
                    uriBuilder.appendPath(String.valueOf(selectedId));
                    // The row is loaded before deletion so its remote id can still be read. The
                    // row is deleted afterwards whether or not it has a remote id or the
                    // cancellation succeeds.
                    Message2 email = EmailDao.loadEmail(getActivity(), uriBuilder.build());

                    // Cancel the transmission of the email if it has a remote id
                    if (email != null && email.getRemoteId() != null)  {

                        // Cancellation needs the hosting activity to be an EmailActivity. If it is
                        // not, the ClassCastException is logged here and deletion still goes
                        // ahead.
                        try
                        {
                            ((EmailActivity)getSherlockActivity()).cancelRequest(email.getRemoteId());
                        }
                        catch (ClassCastException exc)
                        {
                            Logger.errorWithStackTrace(TAG, "Parent activity not EmailActivity?", exc);
                        }
                    }

                    // Delete the email by id
                    EmailDao.deleteEmail(context, selectedId);
                }

                break;
        }
    }
}
