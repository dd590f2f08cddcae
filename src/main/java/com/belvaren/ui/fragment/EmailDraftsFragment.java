/*
 * Shows emails whose EMAIL_STATUS is 1 in a list, newest first, loaded from EmailDao.contentUri
 * through a CursorLoader into a SimpleCursorAdapter. onCreateView builds the adapter and its view
 * binder, then starts the loader, whose callbacks swap cursors into that adapter. A tap reopens
 * the row in EmailComposeActivity by its content URI. A long press stores the row id in selectedId
 * and shows the confirmation dialog, whose positive button deletes that id. The action bar gets an
 * Up button and a menu item that starts a new compose.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obvavik.utils.Logger;
import com.belvaren.data.util.EmailDao;
import com.belvaren.demo.R;
import com.belvaren.ui.EmailComposeActivity;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.util.ContactListUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A fragment listing the drafts of emails
 */
public class EmailDraftsFragment extends com.actionbarsherlock.app.SherlockFragment implements DialogInterface.OnClickListener, android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final String TAG = "EmailDraftsFragment";

    private View rootView;

    private StyleableTextView emptyTextView;
    private ListView listView;

    private android.support.v4.widget.SimpleCursorAdapter adapter;
    private ConfirmDialogFragment confirmDialog;

    /**
     * Row id of the last long-pressed email. It is null until the first long press, and the delete
     * handler checks for that before deleting. Each long press overwrites it, so the dialog acts
     * on the most recent one.
     */
    private Long selectedId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureActionBar();
        setHasOptionsMenu(true);
        // Built once per fragment instance with this fragment as its click listener, so the
        // dialog's buttons reach onClick below.
        confirmDialog = new ConfirmDialogFragment(
                getString(R.string.dialog_deleteEmail_confirm), getString(R.string.delete), this);
    }

    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu items for use in the action bar
        getSherlockActivity().getSupportMenuInflater().inflate(R.menu.drafts_email_menu, menu);
    }

    public void configureActionBar() {
        getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reuses the inbox layout; only the empty text set just below differs from the inbox
        // screen.
        rootView = inflater.inflate(R.layout.fragment_email_inbox, null);
        emptyTextView = (StyleableTextView)rootView.findViewById(R.id.emptyText);
        emptyTextView.setText(R.string.email_drafts_empty);
        listView = (ListView) rootView.findViewById(R.id.listview_email_inbox);
        // Starts with no cursor, so rows appear only after onLoadFinished swaps one in. Each
        // listed column fills the view at the same position in the id array, so EMAIL_TO goes to
        // the user-name view.
        adapter = new android.support.v4.widget.SimpleCursorAdapter(
                getActivity(),
                R.layout.item_list_email_inbox_and_drafts, null,
                new String[] {"EMAIL_DATE", "EMAIL_SUBJECT", "EMAIL_TO" },
                new int[] { R.id.txt_item_list_email_emailDate, R.id.txt_item_list_email_emailSubject, R.id.txt_item_list_email_userName },
                0);

        adapter.setViewBinder(new android.support.v4.widget.SimpleCursorAdapter.ViewBinder() {
                      @Override
                      public boolean setViewValue(View view, Cursor cursor, int columnIndex)
                      {
                          // Date and recipient columns get custom text. Returning false for any
                          // other column, here EMAIL_SUBJECT, lets the adapter bind the plain
                          // string itself.
                          if (columnIndex == cursor.getColumnIndex("EMAIL_DATE"))
                          {
                              StyleableTextView text = (StyleableTextView) view;
                              // EMAIL_DATE is read as epoch milliseconds.
                              Date date = new Date(cursor.getLong(columnIndex));

                              DateFormat  df = SimpleDateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                              DateFormat  tf = SimpleDateFormat.getTimeInstance(java.text.DateFormat.SHORT, Locale.getDefault());

                              if (df instanceof SimpleDateFormat)
                              {
                                  SimpleDateFormat formatter = (SimpleDateFormat)df;
                                  String pattern = formatter.toPattern();

                                  // Force four-digit years and two-digit days and months
                                  pattern = pattern.replaceAll("y+", "yyyy");
                                  // Worked example: a short pattern of M/d/yy becomes M/d/yyyy,
                                  // then M/dd/yyyy, then MM/dd/yyyy. A pattern already holding dd
                                  // or MM keeps those fields as they are.
                                  if (pattern.indexOf("dd") == -1) {
                                      pattern = pattern.replace("d", "dd");
                                  }
                                  if (pattern.indexOf("MM") == -1) {
                                      pattern = pattern.replace("M", "MM");
                                  }
                                  formatter.applyPattern(pattern);
                              }

                              // Puts the widened date on the first line and the locale's short
                              // time on the second, in the same view.
                              text.setText(df.format(date.getTime()) +"\n"+ tf.format(date.getTime()));

                              return true;
                          }
                          else if (columnIndex == cursor.getColumnIndex("EMAIL_TO"))
                          {
                              StyleableTextView text = (StyleableTextView) view;
                              String userName = cursor.getString(columnIndex);
                              // The raw EMAIL_TO string is passed to
                              // ContactListUtils.orderByCoverage, and its result is shown instead.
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
        // Shown while the adapter has no rows, including before the first load delivers a cursor.
        listView.setEmptyView(rootView.findViewById(R.id.emptyViewRoot));

        // Started last, after the adapter exists, because a loader that already holds data can
        // call onLoadFinished at once. Loader id 0 lets a recreated view reattach to the same
        // loader.
        getLoaderManager().initLoader(0, null, this);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {

            case R.id.menuItem_email_drafts_new:
                Intent newEmailIntent = new Intent(Intent.ACTION_EDIT, null, getActivity(), EmailComposeActivity.class);
                // Opens a blank compose screen with ACTION_EDIT and no data URI, using request
                // code 1.
                startActivityForResult(newEmailIntent, 1);
                break;

            case android.R.id.home:

                // This is called when the Home (Up) button is pressed
                // in the Action Bar.
                android.support.v4.app.NavUtils.navigateUpFromSameTask(getSherlockActivity());

                break;
            default:
                // Items not handled here go to the superclass, and its result is returned.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

        Logger.debug(TAG, "Clicked on pos: " + position + " id: " + id);

        Uri.Builder uriBuilder = EmailDao.contentUri.buildUpon();
        // The row id becomes the last path segment; for example, id 42 gives contentUri/42, so the
        // intent carries a URI naming that one row.
        uriBuilder.appendPath(String.valueOf(id));

        // Send the selected email as a new compose intent to the compose activity
        Intent emailViewIntent = new Intent(
                "INTENT_ACTION_EMAIL_COMPOSE_DRAFT",
                uriBuilder.build(),
                getSherlockActivity(),
                EmailComposeActivity.class);

        getSherlockActivity().startActivity(emailViewIntent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {

        selectedId = id;
        // Returning true consumes the long press so no normal click follows it.
        confirmDialog.show(getSherlockActivity().getSupportFragmentManager(), ConfirmDialogFragment.TAG);
        return true;
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // A null projection returns all columns. Only rows with EMAIL_STATUS equal to 1 are
        // selected, newest EMAIL_DATE first.
        return new android.support.v4.content.CursorLoader(getActivity(), EmailDao.contentUri, null,
                "EMAIL_STATUS = ?",
                new String[]{String.valueOf(1)},
                "EMAIL_DATE DESC");
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the previous cursor; the loader owns the cursors it delivers.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes its cursor.
        adapter.swapCursor(null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:

                // Delete the selected email
                if (selectedId != null) {
                    // Only the positive button deletes. Any other button is ignored, and
                    // selectedId keeps its value.
                    EmailDao.deleteEmail(getActivity(), selectedId);
                }
                break;
        }
    }
}
