/*
 * Reads and writes the outgoing-email whitelist kept in the "shared_preferences" file. It has two
 * parts: a boolean enabled flag and a string set of addresses, each stored under a key from
 * AppConstants. exportWhitelist writes the set to AppConstants.WHITELIST_FILE, sorted by the
 * default locale's collation.
 */
package com.belvaren.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.obvavik.utils.Logger;
import com.belvaren.AppConstants;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Static helpers over the outgoing-email whitelist kept in the "shared_preferences" file: the
 * address set and the enabled flag.
 */
public class EmailWhitelistUtils {

    private static final String TAG = EmailWhitelistUtils.class.getSimpleName();

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
    }

    public static boolean isWhitelistEnabled(Context context) {
        // An absent flag reads as false, so the whitelist starts out disabled.
        return getPreferences(context).getBoolean(AppConstants.PREF_KEY_OUTGOING_WHITELIST_ENABLED, false);
    }

    /**
     * Returns false when the flag could not be written.
     */
    public static boolean setWhitelistEnabled(Context context, boolean enabled) {
        // commit writes synchronously and reports whether the write succeeded.
        return getPreferences(context).edit()
                .putBoolean(AppConstants.PREF_KEY_OUTGOING_WHITELIST_ENABLED, enabled).commit();
    }

    public static List<String> getWhitelistEmails(Context context) {
        // Copies the stored set into a new list, so callers can sort or change it without touching
        // the preference. With nothing stored, the list is empty.
        return new ArrayList<String>(getPreferences(context)
                .getStringSet(AppConstants.PREF_KEY_WHITELIST_EMAILS, new HashSet<String>()));
    }

    /**
     * Replaces any existing file with one address per line, the format the whitelist update file
     * reads. Returns false on a write error.
     */
    public static boolean exportWhitelist(Context context) {
        File whitelistFile = new File(AppConstants.WHITELIST_FILE);
        if (whitelistFile.exists()) {
            whitelistFile.delete();
        }
        // Missing parent directories are created so FileWriter can create the file.
        whitelistFile.getParentFile().mkdirs();
        List<String> emails = getWhitelistEmails(context);
        // Collator orders the addresses by the rules of the default locale rather than by raw char
        // codes.
        Collections.sort(emails, Collator.getInstance());
        FileWriter writer = null;
        try {
            writer = new FileWriter(whitelistFile);
            for (String email : emails) {
                writer.write(email);
                writer.write("\n");
            }
            // Closing here flushes the data; a flush failure lands in the catch and yields false.
            // The second close in finally then has no effect on an already closed writer.
            writer.close();
            return true;
        } catch (IOException e) {
            Logger.errorWithStackTrace(TAG, e.getMessage(), e);
            return false;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Logger.errorWithStackTrace(TAG, e.getMessage(), e);
                }
            }
        }
    }
}
