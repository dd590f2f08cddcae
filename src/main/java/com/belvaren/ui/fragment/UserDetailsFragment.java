/*
 * Collects a user name, and in registration mode an optional custom email prefix, then sends them
 * through a CmClient bound to a service and records the outcome in shared preferences. onCreate
 * picks the mode from a stored completion flag or a demo build, and that mode chooses the layout,
 * the options menu and the checks that apply. The client is bound in onStart and disconnected in
 * onStop, and the host activity is taken as RegistrationCallbacks in onResume. submitForm
 * validates the form, sends the data and reports success or failure through those callbacks.
 * Profile updates are limited per calendar day by a stored date and counter.
 */
package com.belvaren.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obvavik.utils.Logger;
import com.belvaren.AppConstants;
import com.belvaren.cm.callback.CmClient;
import com.belvaren.cm.command.message.RegistrationInfo;
import com.belvaren.demo.R;
import com.belvaren.ui.RegistrationActivity;
import com.belvaren.ui.widget.StyleableEditText;
import com.belvaren.util.DeviceInfoUtil;
import com.belvaren.util.SampleData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserDetailsFragment extends com.actionbarsherlock.app.SherlockFragment {

    private static final String TAG = UserDetailsFragment.class.getSimpleName();
    /**
     * Public mode constants; the code in this class compares mode against the private pair below,
     * which holds the same values 1 and 2.
     */
    public static final int MODE_REGISTRATION = 1, MODE_PROFILE_UPDATE = 2;
    /**
     * Upper bound on the custom email prefix length checked in isEmailPrefixValid.
     */
    private static final int MAX_SUFFIX_LENGTH = 20;
    private static final int REGISTRATION_MODE = 1, PROFILE_UPDATE_MODE = 2;
    private RegistrationCallbacks callbacks;
    private CmClient registrationClient;
    private SharedPreferences preferences;
    /**
     * One editor shared by submitForm: registration date and time are put on it first and flushed
     * by the later commit.
     */
    private SharedPreferences.Editor preferencesEditor;
    /**
     * Set once in onCreate; it decides which layout onCreateView inflates and which views exist
     * afterwards.
     */
    private int mode;
    private StyleableEditText nameInput;
    private Button sendButton;
    private View rootView;
    /**
     * Set only in registration mode; it stays null in profile-update mode, which is why
     * saveEmailPrefix checks it for null.
     */
    private RadioButton changeEmailRadio;
    private TextView defaultEmailInfoView, emailSuffixView, emailPrefixView, thoriumIdView;
    public interface RegistrationCallbacks {
        public void onRegistrationSucceeded();
        public void onRegistrationFailed();
    }
    
    /**
     * Shows or hides the custom email section to match the selected radio button. When the custom
     * address is chosen, it also fills the suffix text and moves focus to the prefix field.
     */
    private RadioGroup.OnCheckedChangeListener emailOptionListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, final int checkedId) {
            final RadioButton button = (RadioButton) radioGroup.findViewById(checkedId);
            // Fires for the newly checked button, so nothing happens on an uncheck event.
            final boolean selected = button.isChecked();
            if (selected) {
                final View prefixInfoView = rootView.findViewById(R.id.txt_profileUpdate_info_set_email_prefix);
                final View changeEmailContainer = rootView.findViewById(R.id.linearLayout_profileUpdate_change_email);
                if (checkedId == R.id.radio_button_profileUpdate_keep_default_email) {
                    changeEmailContainer.setVisibility(View.GONE);
                    prefixInfoView.setVisibility(View.GONE);
                } else if (checkedId == R.id.radio_button_profileUpdate_change_email) {
                    changeEmailContainer.setVisibility(View.VISIBLE);
                    prefixInfoView.setVisibility(View.VISIBLE);
                    // Posted so the width is read after the newly visible view has been laid out,
                    // not while it still measures zero.
                    emailSuffixView.post(new Runnable() {
                        @Override
                        public void run() {
                            String thoriumIdString = preferences.getString("SHARED_PREF_KEY_REGISTRATION_THORIUMID", "TID");
                            String tmpString;
                            if ("thoriumDemo".contains("thorium")) {
                                tmpString = String.format(getString(R.string.txt_profileUpdate_default_email_suffix_part_clsa), thoriumIdString);
                            } else {
                                tmpString = String.format(getString(R.string.txt_profileUpdate_default_email_suffix_part_marlin), thoriumIdString);
                            }
                            String thoThaString = "<i>" + tmpString + "</i>";
                            float theWidth = emailSuffixView.getPaint().measureText(thoThaString);
                            String temp;
                            // When the italic suffix is wider than the view, a newline character
                            // is inserted after each '@'. For example, 320 px of text in a 280 px
                            // view takes the newline; 200 px does not.
                            if (theWidth > emailSuffixView.getWidth()) {
                                temp = thoThaString.replace("@", "@\n");
                            } else {
                                temp = thoThaString;
                            }
                            emailSuffixView.setText(Html.fromHtml(temp));
                        }
                    });
                    emailPrefixView.requestFocus();
                }
            }
        }
    };
    /**
     * Wired only in profile-update mode; in registration mode submitForm has to be called from
     * outside.
     */
    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submitForm();
        }
    };
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registers itself with a RegistrationActivity host; other hosts are left alone.
        if (RegistrationActivity.class.isInstance(activity)) {
            ((RegistrationActivity) activity).setUserDetailsFragment(this);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client is created here but bound only in onStart.
        registrationClient = new CmClient(getSherlockActivity(), 0, null);
        preferences = getSherlockActivity().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
        preferencesEditor = preferences.edit();
        // Profile-update mode is used once registration is recorded as complete or in a demo
        // build; otherwise the registration form is shown.
        mode = (preferences.getBoolean("SHARED_PREF_KEY_REGISTRATION_ISREGISTRATIONCOMPLETE", false) || SampleData.isDemoBuild()) ? PROFILE_UPDATE_MODE : REGISTRATION_MODE;
        // Only profile-update mode adds menu items, which allows the home-as-up handling in
        // onOptionsItemSelected.
        setHasOptionsMenu(mode == PROFILE_UPDATE_MODE);
    }
    @Override
    public void onStart() {
        super.onStart();
        // Skips binding when a connection already exists, so repeated starts do not bind twice.
        if (!registrationClient.isConnectedToService()) {
            registrationClient.bindService();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // A host that does not implement RegistrationCallbacks makes this cast throw
        // ClassCastException.
        callbacks = (RegistrationCallbacks) getSherlockActivity();
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onStop() {
        // Mirrors onStart, so the service stays connected only while the fragment is started.
        if (registrationClient != null && registrationClient.isConnectedToService()) {
            registrationClient.disconnect();
        }
        super.onStop();
    }
    @Override
    public void onDestroy() {
        ((InputMethodManager) getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        // rootView must already have been set by onCreateView, because its window token is used to
        // hide the soft keyboard just above.
        super.onDestroy();
    }
    
    /**
     * Wrapped in runOnUiThread so it can be called from any thread. In registration mode it shows
     * the stored ID and the default email text; in both modes it moves focus to the name field.
     */
    public void updateHeaderInfo() {
        Activity activity = getSherlockActivity();
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if (mode == REGISTRATION_MODE) {
                   // Re-reads the preferences so the ID stored since onCreate is shown; if no ID
                   // is stored, the not-available text is used.
                   preferences = getSherlockActivity().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
                   String uuId = preferences.getString("SHARED_PREF_KEY_REGISTRATION_THORIUMID", getString(R.string.not_available_long));
                   thoriumIdView.setText(R.string.text_thoriumId);
                   thoriumIdView.append(" " + uuId);
                   // Posted for the same reason as the suffix text: the view width has to be known
                   // before the text is measured.
                   defaultEmailInfoView.post(new Runnable() {
                       @Override
                       public void run() {
                           String thoriumIdString = preferences.getString("SHARED_PREF_KEY_REGISTRATION_THORIUMID", "TID");
                           String tmpString1 = getString(R.string.txt_profileUpdate_default_email_info_part_1);
                           String tmpString2;
                           if ("thoriumDemo".contains("thorium")) {
                               tmpString2 = String.format(getString(R.string.txt_profileUpdate_default_email_info_part_2_clsa), thoriumIdString);
                           } else {
                               tmpString2 = String.format(getString(R.string.txt_profileUpdate_default_email_info_part_2_marlin), thoriumIdString);
                           }
                           String thoThaString = "<i>" + tmpString2 + "</i>";
                           String temp;
                           // The check measures both parts without the space that is added when
                           // the text is set, and it breaks after '@' only when the total is wider
                           // than the view.
                           float theWidth = defaultEmailInfoView.getPaint().measureText(tmpString1 + thoThaString);
                           float theOtherWidth = defaultEmailInfoView.getWidth();
                           if (theWidth > theOtherWidth) {
                            temp = thoThaString.replace("@", "@\n");
                           } else {
                            temp = thoThaString;
                           }
                           defaultEmailInfoView.setText(Html.fromHtml(tmpString1 + " " + temp));
                       }
                   });
                }
                nameInput.requestFocus();
            }
        });
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        if (mode == PROFILE_UPDATE_MODE) {
            // The profile-update layout has no email views, so every email field in this class
            // stays null in this mode.
            rootView = inflater.inflate(R.layout.fragment_userdetails_profile_update, null);
            sendButton = (Button) rootView.findViewById(R.id.send_profileUpdate);
            sendButton.setOnClickListener(sendClickListener);
        } else if (mode == REGISTRATION_MODE) {
            rootView = inflater.inflate(R.layout.fragment_userdetails_registration, null);
            defaultEmailInfoView = (TextView) rootView.findViewById(R.id.txt_profileUpdate_default_email);
            emailSuffixView = (TextView) rootView.findViewById(R.id.txt_profileUpdate_mail_suffix);
            RadioGroup emailGroup = (RadioGroup) rootView.findViewById(R.id.radio_group_profileUpdate_email);
            changeEmailRadio = (RadioButton) rootView.findViewById(R.id.radio_button_profileUpdate_change_email);
            emailPrefixView = (TextView) rootView.findViewById(R.id.txt_profileUpdate_set_email_prefix);
            emailGroup.setOnCheckedChangeListener(emailOptionListener);
        }
        
        nameInput = (StyleableEditText) rootView.findViewById(R.id.edttxt_profileUpdate_name);
        // Prefills the name from an earlier successful submission, if one exists.
        if (preferences.getString("SHARED_PREF_KEY_REGISTRATION_USERNAME", null) != null) {
            nameInput.setText(preferences.getString("SHARED_PREF_KEY_REGISTRATION_USERNAME", ""));
        }
        
        // Looked up in both layouts; updateHeaderInfo writes to it only in registration mode.
        thoriumIdView = (TextView) rootView.findViewById(R.id.txt_thoriumId);

        return rootView;
    }
    
    public boolean isEmailPrefixValid() {
        boolean valid = true;
        // The prefix is checked only when the custom address is chosen; otherwise the method
        // returns true.
        if (changeEmailRadio.isChecked()) {
            // Clears any earlier error so that a now-valid entry shows none.
            emailPrefixView.setError(null);
            String email = emailPrefixView.getText().toString();
            Pattern pattern = Pattern.compile("^[A-Z0-9a-z]+$");
            Matcher matcher = pattern.matcher(email);
            // Length is checked before format. A 21-character entry fails on length. "john.doe"
            // has a valid length but fails the ASCII-letters-and-digits pattern.
            if (email.length() > MAX_SUFFIX_LENGTH || email.length() < 1) {
                // entered email is not valid
                emailPrefixView.setError(getString(R.string.error_profileUpdate_prefix_length));
                emailPrefixView.requestFocus();
                valid = false;
            } else {
                if (!matcher.matches()) {
                    emailPrefixView.setError(getString(R.string.error_profileUpdate_suffix_format));
                    emailPrefixView.requestFocus();
                    valid = false;
                }
            }
        }
        return valid;
    }

    private void saveEmailPrefix() {
        // changeEmailRadio is null in profile-update mode, so nothing is saved there.
        boolean changeAddress = changeEmailRadio != null && changeEmailRadio.isChecked();
        if (changeAddress) {
            TextView prefixView = (TextView) rootView.findViewById(R.id.txt_profileUpdate_set_email_prefix);
            // apply writes in the background; it runs before sending, so the prefix is stored even
            // if the send fails.
            preferences.edit().putString("SHARED_PREF_KEY_EMAIL_ADDRESS_PREFIX", prefixView.getText().toString()).apply();
            Logger.debug(TAG, "Email prefix address saved to shared prefs : " + prefixView.getText().toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean returnval;
        switch (item.getItemId()) {
            // The home button navigates up to the parent activity and consumes the event.
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(getSherlockActivity());
                returnval = true;
                break;
            default:
                returnval = super.onOptionsItemSelected(item);
                break;
        }
        return returnval;
    }

    /**
     * Returns false when getActivity() is null. Development builds skip field validation. Because of
     * short-circuiting, the prefix is checked only after the name passes, so one field shows an
     * error at a time.
     */
    private boolean isFormValid() {
        boolean valid = true;
        Resources res;
        if (getActivity() == null) {
            return false;
        }
        try {
            res = getActivity().getResources();
            // Validation is skipped in development builds
            if (!res.getBoolean(R.bool.isDevelopment) && (!isNameValid() || !isEmailPrefixValid())) {
                valid = false;
            }
        } catch (NullPointerException e) {}
        return valid;
    }
    
    private boolean isNameValid() {
        boolean valid = true;
        // Null or empty text counts as missing; whitespace alone passes.
        if (nameInput.getText() != null && nameInput.getText().length() != 0) {
            nameInput.setError(null);
        } else {
            nameInput.setError("Cannot be empty");
            nameInput.requestFocus();
            valid = false;
        }
        return valid;
    }

    /**
     * Order matters. Validation runs first, then the prefix is saved, then the connection and mode
     * are checked, then the daily limit, and only then is the data sent. Each failure path shows a
     * toast and calls onRegistrationFailed, except a failed validation, which only marks the
     * fields.
     */
    public void submitForm() {
        if(getActivity() == null) {
            Logger.debug(TAG, "UserDetailFragment Context is null");
            // callbacks is set in onResume, so it may be null here.
            if(callbacks != null){
                callbacks.onRegistrationFailed();
            }
            return;
        }
        if (isFormValid()) {
            saveEmailPrefix();
            try {
                // Registration mode also requires the static
                // RegistrationActivity.registrationCompleted flag; profile updates need only a
                // connected service.
                if (registrationClient.isConnectedToService() && ((mode == REGISTRATION_MODE && RegistrationActivity.registrationCompleted) || mode == PROFILE_UPDATE_MODE)) {
                    String appVersion = DeviceInfoUtil.getVersionName(getSherlockActivity());
                    String androidVersion = Build.VERSION.RELEASE;
                    String formVersion = Integer.toString(DeviceInfoUtil.getVersionCode(getSherlockActivity()));
                    // The limit applies only to profile updates and is checked before anything is
                    // sent.
                    if (mode == PROFILE_UPDATE_MODE && hasExceededDailyLimit()) {
                        showTooManyUpdatesDialog();
                    } else if (registrationClient.sendRegistration(DeviceInfoUtil.incrementClientId(getActivity()), new RegistrationInfo(nameInput.getText().toString(), 
                          "-",
                          "-",
                          appVersion,
                          androidVersion,
                          formVersion))) {
                        if (mode == REGISTRATION_MODE) {
                            Logger.debug(TAG, "UserDetailFragment Mode Registration");
                            Toast.makeText(getSherlockActivity(), "Registration Successful", Toast.LENGTH_LONG).show();
                            // Date and time are recorded in the default time zone, for example
                            // 2024/03/05 and 14:07:09.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                            Calendar cal = Calendar.getInstance();
                            String registrationDate = dateFormat.format(cal.getTime());
                            String registrationTime = timeFormat.format(cal.getTime());
                            preferencesEditor.putString("SHARED_PREF_KEY_REGISTRATION_DATE", registrationDate);
                            preferencesEditor.putString("SHARED_PREF_KEY_REGISTRATION_TIME", registrationTime);
                        } else {
                            preferencesEditor.putLong("SHARED_PREF_KEY_PROFILE_UPDATE_LAST_DATE", System.currentTimeMillis());
                            // After a day change, hasExceededDailyLimit has already reset the
                            // counter in memory, so this reads 0 and stores 1.
                            int nbTries = preferences.getInt("SHARED_PREF_KEY_PROFILE_UPDATE_NB_TRIES", 0);
                            preferencesEditor.putInt("SHARED_PREF_KEY_PROFILE_UPDATE_NB_TRIES", nbTries + 1);
                            // apply here, then commit below on the same editor, which flushes the
                            // remaining keys synchronously.
                            preferencesEditor.apply();
                            Toast.makeText(getSherlockActivity(), "Profile Update Successful", Toast.LENGTH_LONG).show();
                        }
                        preferencesEditor.putString("SHARED_PREF_KEY_REGISTRATION_USERNAME", nameInput.getText().toString());
                        preferencesEditor.putString("SHARED_PREF_KEY_REGISTRATION_USERADDRESS", "-");
                        preferencesEditor.putString("SHARED_PREF_KEY_REGISTRATION_USEREMAIL", "-");
                        // These three keys end in a space, so any code reading them must use the
                        // same spelling.
                        preferencesEditor.putString("SHARED_PREF_KEY_REGISTRATION_APP_VERSION ", appVersion);
                        preferencesEditor.putString("SHARED_PREF_KEY_REGISTRATION_ANDROID_VERSION ", androidVersion);
                        preferencesEditor.putString("SHARED_PREF_KEY_REGISTRATION_FORM_PACKAGE_VERSION ", formVersion);
                        preferencesEditor.commit();
                        // Reached only after commit has run, so a host reacting to success sees
                        // the stored values.
                        callbacks.onRegistrationSucceeded();
                    } else {
                        Toast.makeText(getSherlockActivity(), "Error, please check your connection", Toast.LENGTH_LONG).show();
                        callbacks.onRegistrationFailed();
                    }
                } else {
                    Toast.makeText(getSherlockActivity(), "Error, please check your connection", Toast.LENGTH_LONG).show();
                    callbacks.onRegistrationFailed();
                }
            } catch (NullPointerException e) {
                Logger.errorWithStackTrace(TAG, "Error sending registration: ", e);
            }
        }
    }
    
    /**
     * Static so the framework can recreate it. OK also finishes the host activity, which ends the
     * profile-update screen.
     */
    public static class TooManyUpdatesDialog extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity()).setTitle(R.string.form_warning_dialog_title).setMessage(R.string.profile_updates_too_many_dialog_message).setIcon(android.R.drawable.ic_dialog_alert)
                                             .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                 @Override
                                                 public void onClick(DialogInterface dialog, int which) {
                                                     dialog.dismiss();
                                                     getActivity().finish();
                                                 }
                                             }).create();
        }
    }
    
    private void showTooManyUpdatesDialog() {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Removes any earlier instance with the same tag in the same transaction, so at most one
        // warning is shown.
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("too_many_profile_updates_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        TooManyUpdatesDialog dialog = new TooManyUpdatesDialog();
        dialog.show(ft, "too_many_profile_updates_dialog");
    }

    public void clearNameError() {
        // nameInput is null before onCreateView runs, and in that case this does nothing.
        if (nameInput != null) {
            nameInput.setError(null);
        }
    }

    private boolean hasExceededDailyLimit() {
        boolean hasExceededLimit = false;
        // The default of -1 means no profile update has been recorded, so no limit applies.
        long lastProfileUpdate = preferences.getLong("SHARED_PREF_KEY_PROFILE_UPDATE_LAST_DATE", -1);
        if (lastProfileUpdate > 0) {
            int nbTries = preferences.getInt("SHARED_PREF_KEY_PROFILE_UPDATE_NB_TRIES", 0);
            Logger.debug(TAG, "Last Profile Update: " + new Date(lastProfileUpdate));
            Logger.debug(TAG, "Nb Tries today: " + nbTries);
            if (isSameDay(lastProfileUpdate)) {
                // Two updates already recorded today block a third: a counter of 2 gives true, and
                // 1 gives false.
                hasExceededLimit = nbTries >= 2;
            } else {
                // Reset the number of tries
                preferences.edit().putInt("SHARED_PREF_KEY_PROFILE_UPDATE_NB_TRIES", 0).apply();
            }
        }
        return hasExceededLimit;
    }

    private boolean isSameDay(long lastProfileUpdate) {
        Calendar previousCal = Calendar.getInstance();
        previousCal.setTimeInMillis(lastProfileUpdate);
        
        Calendar currentCal = Calendar.getInstance();
        // Compares calendar year and day of year in the default time zone, so 23:59 and 00:01 on
        // the next day count as different days.
        return currentCal.get(Calendar.YEAR) == previousCal.get(Calendar.YEAR) &&
               currentCal.get(Calendar.DAY_OF_YEAR) == previousCal.get(Calendar.DAY_OF_YEAR);
    }
}
