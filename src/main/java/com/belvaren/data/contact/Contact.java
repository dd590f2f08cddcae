/*
 * Holds a contact's name, comma-separated email list, phone and database id. The constructor trims
 * its arguments and compacts the email list. Static checks validate names and phones against
 * regular expressions and email lists against the Apache Commons email validator. The split email
 * list is built once, either at construction when the list validates or lazily in getEmails, and
 * is then cached. After construction only the database id can change.
 */
package com.belvaren.data.contact;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.validator.routines.DomainValidator;
import org.apache.commons.validator.routines.EmailValidator;

public class Contact {
    private String name;
    private String email;
    private List<String> emails;
    private String phone;
    /**
     * Starts at NO_ID (-1) until setDbId is called. isSaved treats only positive values as saved.
     */
    private int dbId;

    public final static String SEPARATOR = ",";
    private static final int NO_ID = -1;
    public static final int MAX_NAME_LENGTH = 50;
    /**
     * Checked against the whole comma-joined string in isValidEmailList.
     */
    public static final int MAX_EMAIL_LIST_LENGTH = 150;
    public static final int MAX_PHONE_LENGTH = 15;
    // Also accepts the ".example" top-level domain of the app's own addresses (support, contacts).
    private static final EmailValidator EMAIL_VALIDATOR = new EmailValidator(false, false,
            DomainValidator.getInstance(false, Collections.singletonList(new DomainValidator.Item(
                    DomainValidator.ArrayType.GENERIC_PLUS, new String[] { "example" }))));

    public Contact(String name) {
        this(name, "");
    }

    public Contact(String name, String email) {
        this(name, email, "");
    }

    /**
     * Every argument is trimmed, so none may be null. The shorter constructors pass "" for the
     * email or phone they omit.
     */
    public Contact(String name, String email, String phone) {

        this.setDbId(NO_ID);
        this.setName(name.trim());
        this.setEmail(normalizeEmailList(email));
        this.setPhone(phone.trim());
    }


    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    private void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    private String normalizeEmailList(String str) {
        if (!TextUtils.isEmpty(str)) {
            StringBuilder sb = new StringBuilder();

            for (String s : str.split(SEPARATOR)) {
                if (sb.length() > 0) {
                    sb.append(SEPARATOR);
                }

                sb.append(s.trim());
            }

            str = sb.toString();
        }

        return str;
    }

    /**
     * Uses the list cached by setEmail when the email string validated. Otherwise it splits the
     * string as it is, invalid or not, so an empty email yields a one-element list holding "".
     */
    public List<String> getEmails() {
        if (emails != null) {
            return emails;
        }

        emails = new ArrayList<String>();

        if (getEmail() == null) {
            return emails;
        }

        for (String s : getEmail().split(SEPARATOR)) {
            emails.add(s);
        }

        return emails;
    }

    private void setEmail(String email) {
        this.email = email;

        // Only a valid list is split here; for an invalid one, emails stays null until getEmails
        // fills it.
        if (isValidEmailList(email)) {
            emails = new ArrayList<String>();

            for (String e : email.split(SEPARATOR)) {
                emails.add(e);
            }
        }
    }

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public boolean isSaved() {
        // True only for positive ids, so both 0 and -1 count as unsaved.
        return getDbId() != NO_ID && getDbId() > 0;
    }

    public static boolean isValidName(String name) {
        // Letters and digits of any script, whitespace, '_', '-' and '.'
        final String ValidName = "^[\\p{L}\\p{N}\\s\\_\\-\\.]+$";

        // The pattern needs at least one character, so an empty name fails; "José-2.0" passes.
        return Pattern.compile(ValidName).matcher(name).matches();

    }

    public static boolean isValidEmailList(String emailList) {
        boolean result = false;
        boolean valid = true;

        if (!TextUtils.isEmpty(emailList)) {
            String[] arr = emailList.split(SEPARATOR);
            result = arr.length != 0 && emailList.length() <= MAX_EMAIL_LIST_LENGTH && !emailList.trim().endsWith(SEPARATOR);

            if (result) {
                for (String email : arr) {
                    // Checks every entry without stopping early; once any entry fails, valid stays
                    // false.
                    valid = valid && isValidEmail(email);
                }
            }
        }

        return result && valid;
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && EMAIL_VALIDATOR.isValid(email);
    }

    public static boolean isValidPhone(String phone) {
        // Accepts digits, whitespace and + - ( ) . , #, e.g. "+1 (555) 010-0000". Any letter
        // fails, and so does an empty string.
        final String ValidPhone = "^[0-9\\s\\+\\-\\(\\)\\.\\,\\#]+$";

        return Pattern.compile(ValidPhone).matcher(phone).matches();
    }

    @Override
    public String toString() {
        return "Contact name : " + getName() + ", email : " + getEmail() + ", phone number : " + getPhone() + ", dbId :" + getDbId();
    }

    @Override
    public boolean equals(Object o) {
        boolean isEqual = true;

        if (o == null || !(o instanceof Contact)) {
            return false;
        }

        if (this == o) {
            isEqual = true;
        } else {
            Contact other = (Contact) o;

            // Compares name, email and phone only; two contacts with different dbIds but the same
            // details are equal.
            if (!getName().equals(other.getName())
                    || !getEmail().equals(other.getEmail())
                    || !getPhone().equals(other.getPhone())) {
                isEqual = false;
            }
        }

        return isEqual;
    }

}
