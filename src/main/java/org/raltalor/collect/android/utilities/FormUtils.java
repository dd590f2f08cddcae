/*
 * Reads and writes one boolean, whether form entry skips its instruction screen, kept in the app's
 * "shared_preferences" file; both methods open that file with the same name and mode.
 */
package org.raltalor.collect.android.utilities;

import android.content.Context;

import com.belvaren.AppConstants;

/**
 * Form-entry settings kept in the app's shared preferences.
 */
public class FormUtils {

    private static final String KEY_SKIP_INSTRUCTIONS = "skip_form_instructions";

    public static boolean skipInstructionScreen(Context context) {
        // Defaults to false, so the instruction screen shows until a value is stored.
        return context.getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS)
                .getBoolean(KEY_SKIP_INSTRUCTIONS, false);
    }

    public static void setSkipFormInstructions(Context context, boolean skip) {
        context.getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS).edit()
                .putBoolean(KEY_SKIP_INSTRUCTIONS, skip).commit();
    }
}
