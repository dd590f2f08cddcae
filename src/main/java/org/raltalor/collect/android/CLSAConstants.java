/*
 * Holds the shared-preference file name and the key for skipping a form's first screen.
 */
package org.raltalor.collect.android;

public class CLSAConstants {

    public static final String SHARED_PREF_FILENAME = "shared_preferences";
    public static final String SKIP_FORM_FIRST_SCREEN_KEY = "SKIP_FORM_FIRST_SCREEN";

}
