/*
 * Shows one stored email whose URI comes from the hosting activity's intent data, and offers
 * reply, reply-all, forward and delete from the action bar. onCreate captures the URI and builds
 * the delete confirmation dialog, with this fragment as its click listener. onViewCreated loads
 * the message through EmailDao, and the bind methods copy its date, sender, cc, subject and body
 * into the views and the action bar. The message field is set only in onViewCreated and is shared
 * by the menu code, which hides reply-all when there are no attachments, and by onClick, which
 * deletes the message by id and closes the activity.
 */
package com.belvaren.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.belvaren.demo.R;
import com.belvaren.ui.EmailComposeActivity;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.data.contact.Message2;
import com.belvaren.data.util.EmailDao;
import com.belvaren.util.ContactListUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The detail of an email.
 */
public class EmailDetailFragment extends SherlockFragment implements DialogInterface.OnClickListener
{

    /**
     * Data URI of the hosting activity's intent; when it is null nothing is loaded, so every view
     * keeps its layout text and message stays null.
     */
    private Uri emailUri;

    private Context context;

    /**
     * Loaded in onViewCreated; stays null when there is no URI or EmailDao returns nothing, and
     * every later reader checks for that.
     */
    private Message2 message;

    /**
     * Confirmation dialog that pops up upon deleting an email.
     */
    private ConfirmDialogFragment confirmDialog;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them, for
     * example after a configuration change.
     */
    public EmailDetailFragment()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = getSherlockActivity();

        emailUri = getSherlockActivity().getIntent().getData();
        // Without this flag onCreateOptionsMenu and onOptionsItemSelected below are never called
        // for this fragment.
        setHasOptionsMenu(true); // Show options menu

        // Built once per fragment instance with delete as the confirming button label; the button
        // pressed is reported to this fragment's onClick.
        confirmDialog = new ConfirmDialogFragment(getString(R.string.dialog_deleteEmail_confirm), getString(R.string.delete),
                this);

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle inSavedInstanceBundle)
    {
        return layoutInflater.inflate(R.layout.fragment_email_detail, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle inSavedInstanceBundle)
    {

        StyleableTextView fromEditText = (StyleableTextView) view.findViewById(R.id.txt_email_detail_from);
        StyleableTextView ccEditText = (StyleableTextView) view.findViewById(R.id.txt_email_detail_cc);
        HorizontalScrollView ccScroller = (HorizontalScrollView) view.findViewById(R.id.email_cc_container);
        StyleableTextView subjectEditText = (StyleableTextView) view.findViewById(R.id.txt_email_detail_subject);
        StyleableTextView messageEditText = (StyleableTextView) view.findViewById(R.id.txt_email_detail_body);
        StyleableTextView dateEditText = (StyleableTextView) view.findViewById(R.id.txt_email_detail_date);

        // The bind methods all dereference message, so they run only when both the URI and the
        // loaded message are non-null.
        if (emailUri != null)
        {
            message = EmailDao.loadEmail(context, emailUri);

            // Bind the data if there is one.
            if (message != null)
            {
                bindDate(dateEditText);
                bindFrom(fromEditText);
                bindCc(ccEditText, ccScroller);
                bindSubject(subjectEditText);
                bindBody(messageEditText);
            }
        }
    }

    /**
     * Sets the date TextView to the date of the email and shows it in the action bar.
     */
    private void bindDate(TextView tvDate)
    {
        // A null date leaves both the date view and the action bar subtitle untouched.
        if (message.getDate() != null)
        {

            // The locale's medium date-time format is the base; when it is a SimpleDateFormat its
            // pattern is widened so years show four digits and day and month two.
            DateFormat dateFormat = DateFormat
                    .getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());

            if (dateFormat instanceof SimpleDateFormat)
            {
                SimpleDateFormat sdf = (SimpleDateFormat) dateFormat;
                String pattern = sdf.toPattern();

                // For a pattern such as d.M.yy H:mm:ss this gives dd.MM.yyyy H:mm:ss. replace
                // changes every lone d or M, while the contains checks skip a pattern that already
                // has dd or MM; MMM counts as containing MM, so a month written as text is kept.
                pattern = pattern.replaceAll("y+", "yyyy");
                if (!pattern.contains("dd"))
                {
                    pattern = pattern.replace("d", "dd");
                }
                if (!pattern.contains("MM"))
                {
                    pattern = pattern.replace("M", "MM");
                }
                sdf.applyPattern(pattern);
            }

            String dateString = dateFormat.format(message.getDate());
            // The same string is used for the action bar subtitle and the date view.
            getSherlockActivity().getSupportActionBar().setSubtitle(dateString);
            tvDate.setText(dateString);
        }
    }

    /**
     * Sets the cc TextField to the list of recipients.
     */
    private void bindCc(TextView ccEditText, View ccContainer)
    {
        // The cc row is shown only for a non-empty attachments list; otherwise its whole scroll
        // container is hidden, not just the text.
        if (message.getAttachments() != null && !message.getAttachments().isEmpty())
        {
            ccContainer.setVisibility(View.VISIBLE);

            SpannableStringBuilder builder = new SpannableStringBuilder();
            // The text after the label comes from getAttachmentsText, passed through
            // ContactListUtils.orderByCoverage.
            String attachments = ContactListUtils.orderByCoverage(getSherlockActivity(), message.getAttachmentsText());

            builder.append(getString(R.string.email_cc)).append(": ").append(attachments);
            // Bold covers only the label and its colon and space: for a label of Cc the span runs
            // from character 0 to 4, and the names stay regular.
            builder.setSpan(new StyleSpan(Typeface.BOLD), 0, getString(R.string.email_cc).length() + ": ".length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            ccEditText.setText(builder);
        }
        else
        {
            ccContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the sender TextView; falls back to the recipients when there is no sender.
     */
    private void bindFrom(TextView fromEditText)
    {	
        // With a title the row reads label, colon and title, with the label bold as in bindCc;
        // without one it shows only the recipients text, with no label.
        if (message.getTitle() != null)
        {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            String from = ContactListUtils.orderByCoverage(getSherlockActivity(), message.getTitle());
            builder.append(getString(R.string.email_from)).append(": ").append(from);
            builder.setSpan(new StyleSpan(Typeface.BOLD), 0, getString(R.string.email_from).length() + ": ".length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            fromEditText.setText(builder);
        }
        else
        {
            String recipients = ContactListUtils.orderByCoverage(getSherlockActivity(), message.getRecipientsText());
            fromEditText.setText(recipients);
        }
    }

    /**
     * Sets the subject EditText to the emails subject.
     */
    private void bindSubject(TextView subjectEditText)
    {
        // A null subject leaves both the subject view and the action bar title unchanged.
        if (message.getSubject() != null)
        {
            subjectEditText.setText(message.getSubject());
            getSherlockActivity().getSupportActionBar().setTitle(message.getSubject());
        }
    }

    /**
     * Sets the EditText containing the emails message body.
     */
    private void bindBody(TextView messageEditText)
    {
        // A null body leaves the body view with its layout text.
        if (message.getBody() != null)
        {
            messageEditText.setText(message.getBody());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu mudole, MenuInflater inflater)
    {
        inflater.inflate(R.menu.detail_email_menu, mudole);

        // Reply-all is hidden when there is no message or it has no attachments, the same test
        // that hides the cc row in bindCc.
        if (message == null || message.getAttachments() == null || message.getAttachments().isEmpty())
        {
            MenuItem replyAll = mudole.findItem(R.id.menuItem_email_detail_reply_all);
            if (replyAll != null)
            {
                replyAll.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handled items fall through to return true after the switch; unknown ids go to the
        // superclass instead.
        switch (item.getItemId())
        {

            case android.R.id.home:
            {
                android.support.v4.app.NavUtils.navigateUpFromSameTask(getSherlockActivity());
                break;
            }

            case R.id.menuItem_email_detail_reply_all:
            {
                Intent DetailReplyAllIntent = new Intent();
                DetailReplyAllIntent.setAction("INTENT_ACTION_EMAIL_COMPOSE_REPLY_ALL");
                // All three compose actions pass the URI this screen was opened with, so only the
                // action string tells reply, reply-all and forward apart.
                DetailReplyAllIntent.setData(getSherlockActivity().getIntent().getData());
                DetailReplyAllIntent.setClass(getSherlockActivity(), EmailComposeActivity.class);
                startActivity(DetailReplyAllIntent);
                break;
            }

            case R.id.menuItem_email_detail_reply:
            {
                Intent DetailReplyIntent = new Intent();
                DetailReplyIntent.setAction("INTENT_ACTION_EMAIL_COMPOSE_REPLY");
                DetailReplyIntent.setData(getSherlockActivity().getIntent().getData());
                DetailReplyIntent.setClass(getSherlockActivity(), EmailComposeActivity.class);
                startActivity(DetailReplyIntent);
                break;
            }

            case R.id.menuItem_email_detail_forward:
            {
                Intent DetailForwardIntent = new Intent();
                DetailForwardIntent.setAction("INTENT_ACTION_EMAIL_COMPOSE_FORWARD");
                DetailForwardIntent.setData(getSherlockActivity().getIntent().getData());
                DetailForwardIntent.setClass(getSherlockActivity(), EmailComposeActivity.class);
                startActivity(DetailForwardIntent);
                break;
            }

            case (R.id.menuItem_email_detail_delete):
            {
                // Deletion waits for the dialog; the button pressed arrives in onClick.
                confirmDialog.show(getSherlockActivity().getSupportFragmentManager(), ConfirmDialogFragment.TAG);
                break;
            }

            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }

        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (which)
        {
            case DialogInterface.BUTTON_POSITIVE:

                // With no loaded message nothing is deleted, but the positive button still
                // finishes the activity.
                if (message != null)
                {
                    EmailDao.deleteEmail(context, message.getId());
                }

                getSherlockActivity().finish();
                break;

            // Any other button leaves the email and the screen as they are.
            default:
                break;
        }
    }
}
