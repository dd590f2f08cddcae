/*
 * Runs an email compose screen. It fills the To, Cc, subject and body fields from the launching
 * intent, which may carry a stored draft, a message to reply to, reply-all to or forward, a
 * support request or a map pin. The user can then save, discard or send. Sending runs
 * validateInput, then saveDraft stores the fields through EmailDao and returns the row's Uri, and
 * SendEmailTask reloads that row in the background and hands it to the CmClient bound in onCreate.
 * Delivery results come back through onRequestUpdated, which stores a status and closes the
 * screen. The draft and draftUri fields are shared state: while draftUri is null the next save
 * inserts a row, and once it is set later saves update that row.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import cls.thoriumx.IridiumServiceAPI.IrdSvcReturnCode;

import com.obvavik.utils.Logger;
import com.belvaren.AppConstants;
import com.belvaren.ArrayMapHelper;
import com.belvaren.cm.callback.CmCallback;
import com.belvaren.cm.callback.CmClient;
import com.belvaren.cm.command.message.EmailMessage;
import com.belvaren.cm.database.ContentGateway;
import com.belvaren.data.contact.Contact;
import com.belvaren.data.contact.Message2;
import com.belvaren.data.util.ContactDbUtil;
import com.belvaren.data.util.EmailDao;
import com.belvaren.data.util.SubmissionStore;
import com.belvaren.demo.R;
import com.belvaren.ui.widget.StyleableEditText;
import com.belvaren.ui.widget.StyleableMultiAutoCompleteTextView;
import com.belvaren.ui.widget.StyleableTextView;
import com.belvaren.util.ContactListUtils;
import com.belvaren.util.DeviceInfoUtil;
import com.belvaren.util.EmailWhitelist;
import com.localytics.android.Localytics;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;

public class EmailComposeFragment extends com.actionbarsherlock.app.SherlockFragment implements
        DialogInterface.OnClickListener, TextWatcher, CmCallback, OnCompleteListener,
        SaveDiscardDialogFragment.SaveDiscardListener {

    private static final String LOG_TAG = EmailComposeFragment.class.getSimpleName();

    /**
     * Mode codes passed to SaveDiscardDialogFragment and handed back in onSave and onDiscard. On
     * discard, MODE_NONE (0) navigates up and MODE_EXIT (1) just finishes the activity.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_EXIT = 1;

    private ConfirmDialogFragment discardDialog;
    private StyleableEditText subjectField;
    /**
     * The message being edited. For a new email it stays null until saveDraft creates one. After a
     * reply or forward is prefilled it is cleared, so saving makes a new row instead of
     * overwriting the source message.
     */
    private Message2 draft;
    /**
     * Taken from the intent's data. A non-null value makes onViewCreated load that message, and
     * makes saveDraft update rather than insert.
     */
    private Uri draftUri;
    private StyleableMultiAutoCompleteTextView toField;
    private StyleableMultiAutoCompleteTextView ccField;
    private StyleableEditText bodyField;
    private String intentAction;
    private ProgressDialog progressDialog;
    /**
     * Bound in onCreate with this fragment as its callback, so its results arrive in the
     * CmCallback methods below, such as onServiceStatus and onRequestUpdated.
     */
    private CmClient emailQueue;
    private List<String> whitelist;

    /**
     * The text listeners are attached before the prefill in onViewCreated, so prefilling a draft,
     * reply, forward, support request or pin already sets this flag. It is assigned only here and
     * in onTextChanged, so once true it stays true.
     */
    private boolean textChanged = false;
    private SharedPreferences preferences;

    private Bundle extras;
    /**
     * Holds the last state value reported to onServiceStatus; it is only logged there.
     */
    private int thoriumId = 0;
    private EmailWhitelist whitelistChecker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSherlockActivity();
        // intentAction is compared with equalsIgnoreCase in onViewCreated without a null check, so
        // the launching intent is expected to carry an action.
        draftUri = getSherlockActivity().getIntent().getData();
        intentAction = getSherlockActivity().getIntent().getAction();
        extras = getSherlockActivity().getIntent().getExtras();
        emailQueue = new CmClient(getSherlockActivity(), 0, this);
        emailQueue.bindService();
        setHasOptionsMenu(true);

        // This fragment is the click listener, and onClick tells this dialog's clicks apart by
        // comparing the DialogInterface it receives.
        discardDialog = new ConfirmDialogFragment(getString(R.string.dialog_deleteEmail_confirm),getString(R.string.delete), this);


        preferences = getSherlockActivity().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
        whitelistChecker = EmailWhitelist.getInstance(getSherlockActivity());

    }




    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
        inflater.inflate(R.menu.compose_email_menu, menu);
    }

    @Override
    public void onDestroy() {
        // The client is only disconnected and cleared when it reports a live connection; otherwise
        // the reference is left as is.
        if (emailQueue!=null && emailQueue.isConnectedToService()) {
            emailQueue.disconnect();
            emailQueue = null;
        }

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_email_compose, container);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        StyleableTextView toLabel;
        StyleableTextView ccLabel;

        toLabel = (StyleableTextView) view.findViewById(R.id.txt_label_email_compose_to);
        ccLabel = (StyleableTextView) view.findViewById(R.id.txt_label_email_compose_cc);
        toField = (StyleableMultiAutoCompleteTextView) view.findViewById(R.id.edttxt_email_compose_to);
        ccField = (StyleableMultiAutoCompleteTextView) view.findViewById(R.id.edttxt_email_compose_cc);
        subjectField = (StyleableEditText) view.findViewById(R.id.edttxt_email_compose_subject);
        bodyField = (StyleableEditText) view.findViewById(R.id.edttxt_email_compose_body);

        // All four fields report edits to onTextChanged, which sets textChanged for the exit
        // prompt.
        toField.addTextChangedListener(this);
        ccField.addTextChangedListener(this);
        subjectField.addTextChangedListener(this);
        bodyField.addTextChangedListener(this);

        // The To and Cc labels take the body field's hint colour so they match the hints.
        toLabel.setTextColor(bodyField.getHintTextColors());
        ccLabel.setTextColor(bodyField.getHintTextColors());
        whitelist = ContactDbUtil.getAllNames(getSherlockActivity());

        // Each field gets its own adapter because filtering replaces the adapter's items list.
        // Sharing one adapter would let typing in To change the suggestions shown for Cc.
        ContactAdapter adapter = new ContactAdapter(getSherlockActivity(),ContactDbUtil.getAllContacts(getSherlockActivity()));
        ContactAdapter ccAdapter = new ContactAdapter(getSherlockActivity(),ContactDbUtil.getAllContacts(getSherlockActivity()));
        toField.setAdapter(adapter);
        // With CommaTokenizer, only the text after the last comma is filtered, and a chosen
        // suggestion is followed by a comma separator.
        toField.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        ccField.setAdapter(ccAdapter);
        ccField.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

        if (draftUri!=null) {
            draft = EmailDao.loadEmail(getActivity(), draftUri);
            if(draft != null) {
                // Reopening a saved draft restores every non-null field. The recipients and cc
                // text are passed through orderByCoverage first.
                if(intentAction.equalsIgnoreCase("INTENT_ACTION_EMAIL_COMPOSE_DRAFT")){
                    if (draft.getRecipientsText()!=null) {
                        toField.setText(ContactListUtils.orderByCoverage(getSherlockActivity(), draft.getRecipientsText()));
                    }
                    if (draft.getAttachmentsText()!=null) {
                        ccField.setText(ContactListUtils.orderByCoverage(getSherlockActivity(), draft.getAttachmentsText()));
                    }
                    if (draft.getSubject()!=null) {
                        subjectField.setText(draft.getSubject());
                    }
                    if (draft.getBody()!=null){
                        bodyField.setText(draft.getBody());
                    }
                }

                // For a reply, the To line comes from getTitle when it is set, and otherwise from
                // the stored recipients text.
                if(intentAction.equalsIgnoreCase("INTENT_ACTION_EMAIL_COMPOSE_REPLY")
                        || intentAction.equalsIgnoreCase("INTENT_ACTION_EMAIL_COMPOSE_REPLY_ALL")){
                    if (draft.getTitle()!=null)
                        toField.setText(ContactListUtils.orderByCoverage(getSherlockActivity(), draft.getTitle()));
                    else
                        toField.setText(ContactListUtils.orderByCoverage(getSherlockActivity(), draft.getRecipientsText()));

                    if (draft.getSubject()!=null) {
                        // The subject becomes the reply-prefix string followed by the original
                        // subject, or just the prefix when the original has none.
                        String temp = getString(R.string.email_subject_reply) + draft.getSubject();
                        subjectField.setText(temp);
                    }else {
                        subjectField.setText(getString(R.string.email_subject_reply));
                    }

                    // Only reply-all copies the original cc list. A plain reply leaves Cc empty.
                    if (intentAction.equalsIgnoreCase("INTENT_ACTION_EMAIL_COMPOSE_REPLY_ALL")) {
                        if(draft.getAttachmentsText() != null) {
                            ccField.setText(ContactListUtils.orderByCoverage(getSherlockActivity(), draft.getAttachmentsText()));
                        }
                    }

                    // Clearing both fields makes the next saveDraft insert a new message instead
                    // of updating the one being replied to.
                    draft = null;
                    draftUri = null;
                }else if(intentAction.equalsIgnoreCase("INTENT_ACTION_EMAIL_COMPOSE_FORWARD")){
                    if (draft.getSubject()!=null) {
                        String temp = getString(R.string.email_subject_forward) + draft.getSubject();
                        subjectField.setText(temp);
                    }else {
                        subjectField.setText(getString(R.string.email_subject_forward));
                    }

                    if(draft.getBody() != null) {
                        // The forwarded body sits between the start and end marker strings. The
                        // recipients are left blank for the user to fill in.
                        String temp = getString(R.string.email_body_originalTextStart) + draft.getBody() + getString(R.string.email_body_originalTextEnd);
                        bodyField.setText(temp);
                    }
                    draft = null;
                    draftUri = null;
                }

            }
        } else {
            // With no message Uri, only the support and map-pin actions prefill anything; any
            // other action opens an empty form.
            if(intentAction.equalsIgnoreCase("INTENT_ACTION_EMAIL_COMPOSE_CUSTOMER_SUPPORT")){
                // The support recipient depends on DeviceInfoUtil.isThoriumBuild.
                String email = DeviceInfoUtil.isThoriumBuild() ? "support@vendor-na.example" : "technicalsupport@vendor-eu.example";
                toField.setText(email);
                subjectField.setText(getString(R.string.email_subject_support));
                bodyField.setHint(getString(R.string.email_body_support_hint_message));
                bodyField.requestFocus();
            }else if(intentAction.equalsIgnoreCase("INTENT_ACTION_EMAIL_MAP_PIN")){
                String locations = null;
                // The body becomes "latitude, longitude" from the two string extras. A missing
                // extra is concatenated as the text "null".
                locations = extras.getString("PIN_LATITUDE") + ", " + extras.getString("PIN_LONGITUDE");
                subjectField.setText(R.string.pin_email_subject);
                bodyField.setText(locations);
                bodyField.requestFocus();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {


        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Going up asks to save or discard only after an edit; an unchanged form navigates
                // straight up.
                if(textChanged) {
                    showExitDialog(MODE_EXIT);

                }else {
                    android.support.v4.app.NavUtils.navigateUpFromSameTask(getSherlockActivity());
                }
                return true;
            case R.id.menuItem_compose_discard:
                discardDialog.show(getSherlockActivity().getSupportFragmentManager(), ConfirmDialogFragment.TAG);
                return true;
            case R.id.menuItem_compose_save_draft:
                // Saves whatever is in the fields, even if they are empty, then closes the screen.
                saveDraft();
                getSherlockActivity().finish();
                return true;
            case R.id.menuItem_compose_send:
                // saveDraft runs here on the UI thread before the task starts, so the background
                // task only ever sends a row that is already stored.
                if (validateInput()) {
                    InputMethodManager imm = (InputMethodManager)getSherlockActivity().getSystemService(
                            getSherlockActivity().INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(toField.getWindowToken(), 0);

                    SendEmailTask sendEmail = new SendEmailTask();
                    sendEmail.execute(new Uri[] {saveDraft()});
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public boolean validateInput() {
        // Contact names typed in the fields are resolved to addresses before checking. The checks
        // short-circuit: the whitelist runs only if To passes validation, and the size check only
        // if the whitelist passes. Cc gets no syntax or length check here, only the whitelist
        // check.
        String l_to = ContactListUtils.resolveContactNames(getSherlockActivity(),toField.getText().toString());
        String l_cc = ContactListUtils.resolveContactNames(getSherlockActivity(), ccField.getText().toString());

        return (validateEmailField(toField, l_to, true, 150) &&
                checkWhitelist(l_to, l_cc) &&
                isWithinSizeLimit(l_to, l_cc)
        );
    }

    /**
     * Each field is flagged on its own. The two lists are then merged into a set, so an address
     * that appears in both To and Cc is listed once in the dialog. The method returns true only
     * when no address is outside the whitelist.
     */
    private boolean checkWhitelist(String l_to, String l_cc) {
        Set<String> nonWhitelistedToCC;
        List<String> nonWhitelistTo = findNonWhitelisted(l_to);
        if(!nonWhitelistTo.isEmpty()) {
            toField.setError(getString(R.string.emails_not_in_whitelist));
        }
        List<String> nonWhitelistedCC = findNonWhitelisted(l_cc);
        if(!nonWhitelistedCC.isEmpty()) {
            ccField.setError(getString(R.string.emails_not_in_whitelist));
        }
        nonWhitelistedToCC = new HashSet<String>(nonWhitelistTo);
        nonWhitelistedToCC.addAll(nonWhitelistedCC);
        showNonWhitelistedDialog(nonWhitelistedToCC);
        return nonWhitelistedToCC.isEmpty();
    }

    boolean isWithinSizeLimit(String l_to, String l_cc) {
        int length = 0;
        boolean result = false;

        // The measured payload is the resolved To and Cc, the subject, the body and the account's
        // own address, counted in UTF-8 bytes, so non-ASCII characters count more than once.
        String concatString = l_to + l_cc + subjectField.getText()
                + bodyField.getText() + DeviceInfoUtil.getAccountEmailAddress(getSherlockActivity());

        try {
            length = concatString.getBytes("UTF-8").length;
        }
        catch (UnsupportedEncodingException e) {
            Logger.errorWithStackTrace(LOG_TAG, e.getMessage(), e);
        }

        // A fixed 9 bytes are added on top of the measured text.
        length += 9;

        // Example: 1995 bytes plus 9 gives 2004, which is over 2000, so the dialog reports 2004 -
        // 1990 = 14. At 1991 bytes, 1991 plus 9 gives exactly 2000, which still passes.
        if (length>2000) {
            int overSizeBy = length - 1990;
            DeviceInfoUtil.replaceFragment(getSherlockActivity().getSupportFragmentManager(),
                        EmailTooLongDialogFragment.newInstance(overSizeBy),
                        "email_too_long_fragment_tag");
        }
        else {
            result = true;
        }
        return result;
    }


    /**
     * Splits on commas, trims each part and skips empty parts. Duplicates are kept. Example: "a@x,
     * ,b@y" checks a@x and b@y only.
     */
    private List<String> findNonWhitelisted(String l_field) {
        List<String> nonwhiteListed = new ArrayList<String>();
        String[] addressList = l_field.split(",");
        String address = null;
        for(int i = 0; i < addressList.length; i++) {
            address = addressList[i].trim();
            if(!TextUtils.isEmpty(address) && !whitelistChecker.isWhitelisted(address)) {
                nonwhiteListed.add(address);
            }
        }
        return nonwhiteListed;
    }

    /**
     * The checks run in this order: blank mandatory field, then the syntax of each comma-separated
     * address, then the total length. Each failure sets an error on the field, focuses it and
     * returns false. An empty optional value splits to one empty part, which is skipped, so it
     * passes.
     */
    private boolean validateEmailField(EditText p_field, String p_value, boolean p_mandatory,
                                       int p_max_length) {
        if (TextUtils.isEmpty(p_value) && p_mandatory) {
            p_field.setError(getString(R.string.error_validation_fieldCannotBeBlank));
            p_field.requestFocus();
            return false;
        }
        String[] addressList = p_value.split(",");
        String address = null;
        List<String> nonWhitelisted = new ArrayList<String>();
        for(int i = 0; i < addressList.length; i++) {
            address = addressList[i].trim();
            if(!TextUtils.isEmpty(address)) {
                if(!Contact.isValidEmail(address)) {
                    p_field.setError(getString(R.string.error_validation_invalidEmail_list));
                    p_field.requestFocus();
                    return false;
                }
            }
        }

        // The limit applies to the whole resolved string, commas and spaces included. Passing
        // clears any error left from an earlier attempt.
        if (p_value.length()>p_max_length) {
            p_field.setError(String.format(getString(R.string.error_validation_email_length),
                    p_max_length));
            p_field.requestFocus();
            return false;
        }
        else {
            p_field.setError(null);
            return true;
        }
    }


    /**
     * Builds one message with a line per address. Nothing is shown when the set is empty.
     */
    private void showNonWhitelistedDialog(Set<String> nonWhiteListed) {
        if(!CollectionUtils.isEmpty(nonWhiteListed)) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getSherlockActivity());
            alert.setTitle(R.string.recipients_email_error);
            alert.setIcon(R.drawable.ic_report_problem_white_24dp);
            String message = getString(R.string.following_emails_not_in_whitelist);
            for (String s: nonWhiteListed) {
                message += "\n - " + s;
            }
            alert.setMessage(message);
            alert.setPositiveButton(R.string.ok_cammelcase, null);
            alert.show();
        }
    }

    /**
     * Creates a type-1 Message2 when none exists and stamps the current date. The first save
     * inserts a row and keeps its Uri, so later calls from Save, Send, onSave or a failed send
     * update that same row.
     */
    public Uri saveDraft() {
        Uri uri;

        if (draft==null) {
            draft = new Message2();
            draft.setType(1);
        }

        draft.setRecipientsText(ContactListUtils.resolveContactNames(getSherlockActivity(),toField.getText().toString()));
        draft.setAttachmentsText(ContactListUtils.resolveContactNames(getSherlockActivity(),ccField.getText().toString()));
        draft.setSubject(subjectField.getText().toString());
        draft.setBody(bodyField.getText().toString());
        draft.setDate(new Date());

        if (draftUri==null) {
            uri = EmailDao.insertEmail(getSherlockActivity(), draft);
            draftUri = uri;
        } else {
            EmailDao.updateEmail(getSherlockActivity(), draft);
            uri = draftUri;
        }
        return uri;
    }

    @Override
    public void onReady() {

    }

    @Override
    public void onCmDisconnected() {

    }

    @Override
    public void onDeviceConnected(int connectionState, BluetoothDevice deviceBTH) {

    }

    @Override
    public void onServiceStatus(int bthAdapter, int state) {

        // On each status report, the client is asked for transfer status and the state value is
        // kept in thoriumId.
        emailQueue.requestTransferStatus();

        thoriumId = state;
        Logger.debug(LOG_TAG, "thorium id "+thoriumId);

    }

    @Override
    public void onOperatingStatus(int signalStrength, int deviceId, BluetoothDevice device) {

    }

    @Override
    public void onLocationReport(boolean on, String errCode, String errDescription, int pidlength,
                  float pisTime, Date time, int pitActivationDelay, boolean isActivated) {

    }

    @Override
    public void onMessage(int softwareVersion, String deviceid) {

    }

    /**
     * Maps the incoming status to the stored one: 1 becomes 3, 4 becomes 5, and anything else
     * becomes 2. Status 2, with method code 6, 7, 8 or 9, offers a resubmit dialog unless the text
     * is the size-limit message.
     */
    @Override
    public void onRequestUpdated(final long p_recordId,
                  final long p_requestId,
                  int p_requestStatus,
                  int pMethodStatus,
                  String pMethodText,
                  int pMethodCode) {
        if (getSherlockActivity() != null) {
            int requestStatus = 2;
            boolean resubmitShown = false;
            if (p_requestStatus == 1) {
                requestStatus = 3;
            }
            if (p_requestStatus == 4) {
                requestStatus = 5;
            } else if (p_requestStatus == 2) {
                // A size-limit failure offers no resubmit; it is just stored as status 2 and the
                // screen closes.
                if(!"Eform size over 2kb".equals(pMethodText)) {
                    // failure codes for which a resubmission is offered
                    if(pMethodCode == 6 || pMethodCode == 8 || pMethodCode == 7 || pMethodCode == 9) {
                        if (getActivity() != null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.form_submission_failure_dialog_title);
                            // The dialog cannot be cancelled by tapping outside it. The negative
                            // button just finishes. The positive button requeues the request,
                            // resets the stored submission result to 0, then finishes.
                            builder.setMessage(pMethodText).setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setNegativeButton(R.string.form_submission_failure_dialog_negative, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            if (getActivity() != null) {
                                                getActivity().finish();
                                            }
                                        }
                                    })
                                    .setPositiveButton(R.string.form_submission_failure_dialog_positive, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            ContentGateway.requeueRequest(getActivity().getApplicationContext(), p_requestId);
                                            SubmissionStore.updateSubmissionResult(getActivity(), p_recordId, Long.valueOf(p_requestId), 0, null);
                                            dialog.dismiss();
                                            getActivity().finish();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            // If show throws, the exception is swallowed and resubmitShown stays
                            // false, so the activity finishes below as usual.
                            try {
                                alert.show();
                                resubmitShown = true;
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }

            Logger.debug(LOG_TAG, "Request updated: "+p_recordId +" "+p_requestId +" "+requestStatus);

            if (getSherlockActivity() != null) {
                EmailDao.updateStatusByClient(getActivity(), p_recordId, Long.valueOf(p_requestId), requestStatus);
            }

            // progressDialog is assigned only in SendEmailTask.onPreExecute, so this callback
            // expects a send to have started from this fragment.
            progressDialog.dismiss();
            // When the resubmit dialog is up, closing is left to its buttons.
            if (!resubmitShown) {
                getSherlockActivity().finish();
            }
        }
    }

    @Override
    public void onResponse(EmailMessage eMsg) {

    }

    @Override
    public void onWeatherForecastReceived(long subId, String clientId) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button of the discard dialog acts. It deletes the stored row if there
        // is one; a never-saved email is simply dropped. Either way it clears the draft state and
        // finishes.
        if (discardDialog.getDialog() != null && dialog == discardDialog.getDialog()) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    if (draft!=null) {
                        EmailDao.deleteEmail(getActivity(), draft.getId());
                    }
                    draft = null;
                    draftUri = null;
                    getSherlockActivity().finish();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    break;
            }
        }
    }

    @Override
    public void onMailboxCheckStatus(IrdSvcReturnCode sat) {}

    @Override
    public void onRepeatedPdrSetupStatus(IrdSvcReturnCode sat) {}

    @Override
    public void onRepeatedPdrStatus(boolean cc, int af) {

    }

    @Override
    public void onMarlinWeatherReceived(int satLevel) {

    }

    @Override
    public void onUpdateFileReceived(String deviceName) {}

    @Override
    public void onTransferActivity(int thoriumId) {}

    @Override
    public void onComplete() {
        // Completion asks the user to save or discard in exit mode.
        showExitDialog(MODE_EXIT);
    }

    @Override
    public void afterTextChanged(Editable editable) {}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        textChanged = true;
    }


    /**
     * Sends the saved row off the UI thread. The progress dialog shown before it starts stays up
     * until onRequestUpdated or the failure path dismisses it.
     */
    private class SendEmailTask extends AsyncTask<Uri, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate and not cancelable, so the user cannot leave while the send is in
            // flight.
            progressDialog=new ProgressDialog(getSherlockActivity());
            progressDialog.setMessage("Sending email, Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();

        }

        @Override
        protected Boolean doInBackground(Uri... params) {
            return sendEmail(params);
        }

        /**
         * Reloads the row by Uri, builds an EmailMessage from its recipients, attachments, title,
         * subject and body, and hands it to the queue. On acceptance, it tags an analytics event
         * with the stored registration id, which is empty if unset, and records the client id on
         * the row.
         */
        protected Boolean sendEmail(Uri... params) {
            boolean result = false;
            Message2 mail;
            mail = EmailDao.loadEmail(getSherlockActivity(), params[0]);
            // A client id is drawn only when the row has none, so sending the same saved row again
            // reuses its id.
            if (mail.getServerId() == null) {
                mail.setServerId(DeviceInfoUtil.incrementClientId(getSherlockActivity()));
            }
            Logger.debug(LOG_TAG, "Sending message to: "+mail.getRecipientsText());

            EmailMessage emailMessage = new EmailMessage(
                    mail.getRecipients(), mail.getAttachments(), mail.getTitle(), mail.getSubject(), mail.getBody());

            SharedPreferences preferences = getSherlockActivity().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
            if (emailQueue.sendEmail(mail.getServerId(), emailMessage)) {
                Localytics.tagEvent("submit_email", ArrayMapHelper.zipToMap(new String[] { "TID"}, new String[]{ preferences.getString("SHARED_PREF_KEY_REGISTRATION_THORIUMID","")}));
                Localytics.upload();


                EmailDao.assignClient(getSherlockActivity(), mail.getId(), mail.getServerId());
                result=true;


            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onSendResult(result);
        }


        /**
         * Success only shows a toast; the progress dialog stays until onRequestUpdated. Failure
         * re-saves the fields into the same row, which Send already created, then dismisses the
         * dialog and closes.
         */
        protected void onSendResult(Boolean result) {
            if (result) {
                Logger.debug(LOG_TAG, "Sent." );
                Toast.makeText(getSherlockActivity(),
                               getString(R.string.email_queue),
                               Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(getSherlockActivity(),
                               getString(R.string.email_fail),
                               Toast.LENGTH_LONG).show();
                saveDraft();
                progressDialog.dismiss();
                getSherlockActivity().finish();
            }
        }
    }

    public boolean isTextChanged() {
        return textChanged;
    }
    /**
     * Removes any earlier dialog carrying the same tag, then shows a fresh save/discard dialog
     * that reports back to this fragment with the given mode.
     */
    private void showExitDialog(int mode) {
        final android.support.v4.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("email_compose_exit_dialog");

        if (prev != null) {
            transaction.remove(prev);
        }

        transaction.addToBackStack(null);

        final SaveDiscardDialogFragment dialogFragment = SaveDiscardDialogFragment.newInstance();
        dialogFragment.setListener(this,mode);
        dialogFragment.show(getFragmentManager().beginTransaction(), "email_compose_exit_dialog");
    }

    @Override
    public void onSave(int mode) {
        // Both modes save the fields and close the screen.
        if(mode == 0 || mode ==1) {
            saveDraft();
            getActivity().finish();
        }
    }

    @Override
    public void onDiscard(int mode) {
        // Discarding deletes nothing. Mode 0 navigates up and mode 1 finishes the activity.
        if(mode == 0) {
            android.support.v4.app.NavUtils.navigateUpFromSameTask(getSherlockActivity());
        }else if(mode == 1) {
            getActivity().finish();
        }
    }

    @Override
    public void onCancel(int mode) {

    }
    /**
     * Keeps allItems as the full contact list and items as the current filtered view. getItem
     * returns the contact's name, so choosing a suggestion inserts a name, not an address.
     */
    private class ContactAdapter extends BaseAdapter implements Filterable {

        LayoutInflater inflater;
        List<Contact> items, allItems;
        String filterText;

        public ContactAdapter(Context context, List<Contact> items) {
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = new ArrayList<Contact>(items);
            this.allItems = new ArrayList<Contact>(items);
            this.filterText = null;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position).getName();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A new row view is inflated on every call; the recycled view passed in is not used.
            View v = inflater.inflate(R.layout.item_contact_adapter, parent, false);
            Contact item = items.get(position);
            TextView tv = (TextView)v.findViewById(R.id.txt_contact_adapter_name);
            TextView emails = (TextView) v.findViewById(R.id.txt_contact_adapter_emails);

            // The name and email are highlighted with the last filter constraint, which
            // publishResults stores.
            tv.setText(Html.fromHtml(highlightMatch(item.getName(), filterText)));

            emails.setText(Html.fromHtml(highlightMatch(item.getEmail(), filterText)));
            return v;
        }

        /**
         * Wraps each case-insensitive match in grey font tags. Example: "Anna" with filter "an"
         * matches at 0 and becomes a grey-tagged "An"; insertPos = 0 + 2 + 26 = 28, the end of the
         * closing tag. The remaining "na" has no match, so it is appended as is.
         */
        private String highlightMatch(String itemText, String filterText) {
            String filterTextLC = filterText.toLowerCase();
            String itemTextLC = itemText.toLowerCase();

            String result = "";
            while(true) {
                int startIndex = itemTextLC.indexOf(filterTextLC);
                if(startIndex == -1) {
                    result += itemText;
                    break;
                }

                String hightlightText = itemText.substring(startIndex, startIndex + filterText.length());
                // indexOf found the earliest case-insensitive match, so the first exact occurrence
                // of that substring is the same spot. Quoting keeps regex characters in the text
                // literal.
                itemText = itemText.replaceFirst(Pattern.quote(hightlightText),
                        Matcher.quoteReplacement("<font color=\"grey\">" + hightlightText + "</font>"));
                // 26 is the length of the inserted font tags
                int insertPos = startIndex + filterText.length() + 26;
                // The tagged prefix moves into the result, and the search continues on the rest of
                // the text only.
                result += itemText.substring(0, insertPos);
                itemText = itemText.substring(insertPos);
                itemTextLC = itemText.toLowerCase();
            }

            return result;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence text) {
                    FilterResults results = new FilterResults();
                    List<Contact> matches = new ArrayList<Contact>();
                    if (text!=null) {
                        matches = matchContacts(text.toString());
                    }
                    results.values = matches;
                    results.count = matches.size();
                    return results;
                }

                // A contact matches when its name, or any one of its emails, contains the text,
                // ignoring case. The else branch and the break add each contact at most once.
                private List<Contact> matchContacts(String text) {
                    ArrayList<Contact> matches = new ArrayList<Contact>();
                    for (Contact contact : allItems) {
                        if (contact.getName().toLowerCase().contains(text.toLowerCase())) {
                            matches.add(contact);
                        } else {
                            for (String item : contact.getEmails()) {
                                if (item.toLowerCase().contains(text.toLowerCase())) {
                                    matches.add(contact);
                                    break;
                                }
                            }
                        }
                    }
                    return matches;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Replaces the visible list and remembers the constraint for highlighting. An
                    // empty result invalidates the list instead of refreshing it.
                    items = (ArrayList<Contact>) results.values;
                    filterText = (constraint!=null) ? constraint.toString() : null;
                    if (results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }
    }
}
