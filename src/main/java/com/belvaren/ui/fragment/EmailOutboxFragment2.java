/*
 * Shows the outbox: emails with status 2 (sending) or 3 (sent), newest first, loaded from the
 * email content provider by a support CursorLoader whose cursor is swapped into a
 * SimpleCursorAdapter. A view binder formats the date column as a short date plus time and turns
 * the status column into either a sent icon or a progress bar. Tapping a row opens the detail
 * screen for that row's URI. Long-pressing stores the row id and shows a confirm dialog; its
 * positive button deletes the email, first asking the host EmailActivity to cancel the server
 * request when the email has a remote id.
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EmailOutboxFragment2 extends com.actionbarsherlock.app.SherlockFragment implements DialogInterface.OnClickListener,
        android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private final static String TAG = EmailOutboxFragment2.class.getSimpleName();

    private View rootView;

    private StyleableTextView emptyTextView;

    private ListView outboxList;

    private android.support.v4.widget.SimpleCursorAdapter adapter;

    private ConfirmDialogFragment confirmDialog;

    /**
     * Row id of the last long-pressed email; it stays null until the first long press, which the
     * null check in onClick relies on.
     */
    private Long selectedEmailId;

    /**
     * Host activity captured in onCreate; used as the Intent context for compose and as the
     * context for deleting.
     */
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getSherlockActivity();
        configureActionBar();
        setHasOptionsMenu(true);
        // One dialog instance is reused for every delete, and this fragment is its click listener,
        // so the user's choice arrives in onClick.
        confirmDialog = new ConfirmDialogFragment(getString(R.string.dialog_deleteEmail_confirm), getString(R.string.delete), this);
    }
    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getSherlockActivity().getSupportMenuInflater().inflate(R.menu.outbox_email_menu, menu);

    }

    /**
     * Configures the actionbar for this fragment
     */
    public void configureActionBar() {
        getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_email_outbox, null);

        emptyTextView = (StyleableTextView) rootView.findViewById(R.id.emptyText);
        emptyTextView.setText(R.string.email_outbox_empty);

        outboxList = (ListView) rootView.findViewById(R.id.listview_email_outbox);
        // Maps four cursor columns to row views; the cursor is null until the loader delivers one,
        // and flag 0 leaves requerying to the loader.
        adapter = new android.support.v4.widget.SimpleCursorAdapter(getActivity(), R.layout.item_list_email_outbox, null,
                new String[]{"EMAIL_DATE", "EMAIL_SUBJECT", "EMAIL_TO", "EMAIL_STATUS"},
                new int[]{R.id.txt_item_list_email_emailDate, R.id.txt_item_list_email_emailSubject,
                        R.id.txt_item_list_email_userName, R.id.linearLayout_item_list_email_outbox_emailStatus}, 0);

        // Only the date and status columns get custom binding; returning false for the others lets
        // the adapter bind subject and recipient as plain text.
        adapter.setViewBinder(new android.support.v4.widget.SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                boolean processed = false;
                if (columnIndex == cursor.getColumnIndex("EMAIL_DATE")) {

                    final StyleableTextView txtEmailDate = (StyleableTextView) view;
                    Date emailDate = new Date(cursor.getLong(columnIndex));

                    DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                    DateFormat timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

                    //Always use 4 digits for years and 2 digits for day and month
                    if (dateFormat instanceof SimpleDateFormat) {
                        SimpleDateFormat sdf = ((SimpleDateFormat) dateFormat);
                        // Widens the locale's short pattern, e.g. M/d/yy becomes M/d/yyyy here,
                        // then M/dd/yyyy and MM/dd/yyyy below; replace changes every single d or
                        // M, so it only runs when no doubled form exists yet.
                        String pattern = sdf.toPattern().replaceAll("y+", "yyyy");

                        if (pattern.indexOf("dd") == -1) {
                            pattern = pattern.replace("d", "dd");
                        }

                        if (pattern.indexOf("MM") == -1) {
                            pattern = pattern.replace("M", "MM");
                        }

                        sdf.applyPattern(pattern);
                    }

                    // Date and time go on two lines of the same view; only the date format was
                    // widened, the time keeps the locale's short form.
                    txtEmailDate.setText( dateFormat.format(emailDate.getTime()) + "\n" +
                                    timeFormat.format(emailDate.getTime()));

                    processed = true;

                } else if (columnIndex == cursor.getColumnIndex("EMAIL_STATUS")) {

                    ProgressBar sendingProgressBar =
                            (ProgressBar) view.findViewById(R.id.progressBar_item_list_email_outbox_sending);
                    ImageView sentImageView = (ImageView) view.findViewById(R.id.img_item_list_email_outbox_sent);

                    int status = cursor.getInt(columnIndex);
                    // Status 3 shows the sent icon; any other value, in practice 2 since the
                    // loader selects only 2 and 3, shows the sending spinner. Both views are set
                    // each time because rows are recycled.
                    if (status == 3) {
                        sentImageView.setVisibility(View.VISIBLE);
                        sendingProgressBar.setVisibility(View.GONE);
                    } else {
                        sentImageView.setVisibility(View.GONE);
                        sendingProgressBar.setVisibility(View.VISIBLE);
                    }

                    processed = true;
                }

                return processed;
            }
        });

        outboxList.setAdapter(adapter);
        outboxList.setOnItemClickListener(this);
        outboxList.setOnItemLongClickListener(this);
        outboxList.setSelection(0);
        // The empty view shows the outbox-empty text whenever the cursor is null or has no rows.
        outboxList.setEmptyView(rootView.findViewById(R.id.emptyViewRoot));

        // create the loader to load the outbox emails
        getLoaderManager().initLoader(0, null, this);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        // Starts true so the two handled items consume the event; other ids take the superclass
        // result.
        boolean processed = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                android.support.v4.app.NavUtils.navigateUpFromSameTask(getSherlockActivity());
                break;
            case R.id.menuItem_email_outbox_new:

                final Intent i = new Intent(Intent.ACTION_EDIT, null, this.context, EmailComposeActivity.class);
                // Opens the compose screen with request code 1.
                startActivityForResult(i, 1);

                break;
            default:
                processed = super.onOptionsItemSelected(item);
                break;
        }

        return processed;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Logger.debug(TAG, "Clicked on pos: " + position + " id: " + id);

        // Builds the item URI by appending the row id, which the cursor adapter takes from the _id
        // column, e.g. id 42 gives the content URI followed by /42.
        Uri.Builder builder = EmailDao.contentUri.buildUpon();
        builder.appendPath(String.valueOf(id));

        final Intent intent = new Intent("INTENT_ACTION_EMAIL_VIEW",
                builder.build(), getSherlockActivity(), EmailDetailActivity.class);
        getSherlockActivity().startActivity(intent);

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Remembers the row so the dialog callback knows what to delete; returning true consumes
        // the press so no click follows.
        selectedEmailId = id;
        confirmDialog.show(getSherlockActivity().getSupportFragmentManager(), ConfirmDialogFragment.TAG);
        return true;
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Sending (2) and sent (3) emails, newest first.
        return new android.support.v4.content.CursorLoader(getActivity(),
                EmailDao.contentUri, null,
                "EMAIL_STATUS IN (?, ?)", new String[]{String.valueOf(2), String.valueOf(3)},
                "EMAIL_DATE DESC");
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        // swapCursor leaves the previous cursor open, since the loader owns and closes the cursors
        // it delivers.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        // Drops the reference before the loader closes its cursor, so the list stops reading from
        // it.
        adapter.swapCursor(null);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Only the positive button acts; any other button just lets the dialog close.
        switch (i) {
            case DialogInterface.BUTTON_POSITIVE:
                if (selectedEmailId != null) {
                    Uri.Builder builder = EmailDao.contentUri.buildUpon();
                    builder.appendPath(String.valueOf(selectedEmailId));
                    // Load the email from the ID so we can get the remote ID if there is one.
                    Message2 email = EmailDao.loadEmail(getActivity(), builder.build());
                    if (email != null) {
                        Long remoteId = email.getRemoteId();
                        // If the email is on the server then cancel the send.
                        if (remoteId != null) {
                            // The cast fails if the fragment is hosted by another activity; that
                            // failure is logged and the deletion below still goes ahead.
                            try {
                                ((EmailActivity) getSherlockActivity()).cancelRequest(email.getRemoteId());
                            } catch (ClassCastException e) {
                                Logger.errorWithStackTrace(TAG, "Parent activity not EmailActivity?", e);
                            }
                        }
                    }
                    // Delete the email after the above checks because: we need to get the email before
                    // we delete it, otherwise we can't get the remote ID and send a cancel request to the server.
                    EmailDao.deleteEmail(context, selectedEmailId);
                }
                break;
        }
    }
}
