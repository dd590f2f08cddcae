/*
 * Collects static helpers for device and app state (airplane mode, model, serial, package
 * version), first-run and client-ID values kept in one private preferences file, copying, zipping
 * and reading files, pulling version strings out of text, XML and properties files and ordering
 * them, mapping headings to compass points, swapping dialog fragments, and building account email
 * addresses. The class keeps no state of its own beyond that preferences file.
 * extractVersionFromPath and extractVersionFromFile both end in extractVersion, whose strings
 * compareVersions can order. Both public email getters end in buildEmailAddress, which differs
 * from them only in where the prefix comes from.
 */
package com.belvaren.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.obvavik.utils.Logger;
import com.belvaren.AppConstants;
import com.belvaren.demo.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This is a util class to hold methods related to the device
 */

public class DeviceInfoUtil
{
    /**
     * Preferences file shared by isFirstRun, setFirstRunComplete and incrementClientId; the two
     * keys below are stored only in it.
     */
    private static final String preferencesFileName = "PREFERENCE_FILE_UTIL";
    private static final String firstRunKey = "PREFERENCE_KEY_FIRSTRUNCOMPLETE";
    private static final String clientIdKey = "PREFERENCE_KEY_CLIENT_ID";

    private static final String logTag = DeviceInfoUtil.class.getSimpleName();

    //                                             0   1    2    3    4      5    6    7    8
    private static final String[] compassPoints = {"N","NE","E","SE","S","SW","W","NW","N"};

    /**
     * The lookbehind and lookahead keep the tags out of the match, so only the number and the
     * spaces around it are returned. At least one digit is required, so an empty tag pair never
     * matches.
     */
    private static final Pattern versionPattern
            = Pattern.compile("(?<=<version>)\\s*(\\d+\\.?)+\\s*(?=</version>)");
    /**
     * Same shape as versionPattern, but for the clsaversion element that extractVersion looks for
     * in .xml files.
     */
    private static final Pattern clsaVersionPattern
            = Pattern.compile("(?<=<clsaversion>)\\s*(\\d+\\.?)+\\s*(?=</clsaversion>)");
    /**
     * Matches the whole "version = x.y" text; the number alone is in group 1, which extractVersion
     * reads through Scanner.match().
     */
    private static final Pattern propertiesVersionPattern
            = Pattern.compile("version\\s*=\\s*((?:\\d+\\.?)+)");


    public static boolean isAirplaneModeOn(Context context) {

        // An absent setting is read as 0, so the mode counts as on only when a non-zero value is
        // stored.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;

    }

    public static boolean isIxDevice() {

        // The prefix test is case-sensitive, so a model starting with "ix" does not count.
        return android.os.Build.MODEL.startsWith("iX");

    }

    public static boolean isIxDeviceSupported() {

        // Both the model check and SampleData.isDemoBuild() must hold.
        return isIxDevice() && SampleData.isDemoBuild();

    }


    @SuppressLint("NewApi")
    public static String getDeviceSerial() {

        // Stays empty when the chosen source gives no value.
        String result = "";

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // From API 9 (Gingerbread) onward Build.SERIAL is used; older releases fall back to the
        // Bluetooth adapter's hardware address.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            result = Build.SERIAL;
        }
        else
        {
            if (adapter.getAddress() != null)
                result = adapter.getAddress();
        }

        return result;
    }


    ///////////////////////////////////////////////////////////
    // First Run

    public static boolean isFirstRun(Context context) {

        // An absent key means nothing was ever stored, so it counts as a first run; otherwise the
        // stored flag is inverted, so a stored false still reports a first run.
        boolean result = true;
        String key = firstRunKey;
        SharedPreferences prefs = context.getSharedPreferences(preferencesFileName,
                AppConstants.SDK_FLAGS);
        if (prefs.contains(key)) {
            Logger.debug(logTag, "isFirstRunComplete : " + prefs.getBoolean(key, false));
            result = !prefs.getBoolean(key, false);
        }

        return result;
    }

    public static boolean setFirstRunComplete(Context context) {

        Logger.debug(logTag, "setFirstRunComplete");
        SharedPreferences prefs = context.getSharedPreferences(preferencesFileName,
                AppConstants.SDK_FLAGS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(firstRunKey, true);

        // commit writes synchronously and returns whether the write reached storage, which is
        // passed back to the caller.
        return editor.commit();
    }


    /**
     * Increments the ClientID and returns the new client ID
     */
    public static long incrementClientId(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(preferencesFileName,
                AppConstants.SDK_FLAGS);

        // A missing key starts from 0, so the first call returns 1, the next 2, and so on.
        long clientId = prefs.getLong(clientIdKey, 0);
        clientId += 1;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(clientIdKey, clientId);
        // The new value is returned whether or not this commit succeeds.
        editor.commit();

        return clientId;
    }


    public static int getVersionCode(Context context)
    {
        // If the package can't be found, the error is printed and 0 is returned;
        // ForecastZoneLoader compares this code with the version it last recorded for each file.
        int versionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static String getVersionName(Context context)
    {
        // Stays null if the package can't be found.
        String versionName = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static String readTextFile(String path) {

        // null comes back only for a null or empty path; a missing or unreadable file is logged
        // and yields whatever was read before the error, possibly "".
        String result = null;

        if (path != null && path.length() != 0)
        {
            File file = new File(path);
            StringBuilder text = new StringBuilder();

            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                try {
                    String line;

                    while ((line = br.readLine()) != null) {
                        // Each line is trimmed and then ends with a single '\n', so indentation
                        // and trailing blanks are lost and any non-empty result ends with a
                        // newline.
                        text.append(line.trim());
                        text.append('\n');
                    }
                } finally {
                    br.close();
                }

            } catch (IOException e) {

                Logger.errorWithStackTrace(logTag, e.getMessage(), e);
            }

            result = text.toString();
        }

        return result;
    }

    public static void copyStream(InputStream is, OutputStream os) throws IOException {

        // Copies in 10 KB chunks until read reports end of stream.
        byte[] buf = new byte[10240];
        int count = -1;

        while ((count = is.read(buf)) != -1)
            os.write(buf, 0, count);

        // The streams are closed only after a full copy; if read or write throws, both stay open
        // for the caller to close.
        is.close();
        os.close();
    }

    public static String getCompassDirection(int degrees) {

        // PreCondition:
        //      Degrees must be between -360 and 360

        if (degrees < 0)
            degrees += 360;

        // Folds 360 to 0 and keeps the value in 0..359; the compound assignment casts the result
        // back to int. Example: -90 becomes 270 above and stays 270 here.
        degrees %= 360.0;

        // Each point covers 45 degrees centred on it. Example: 270/45 = 6 gives "W"; 350/45 ≈ 7.78
        // rounds to 8, the second "N" at the end of the table, so headings from 337.5 up wrap back
        // to north.
        int index = (int) Math.round(degrees / 45.0f);

        // Returned only when the rounded index falls past the end of the table.
        String result = "XX";

        if (index < compassPoints.length)
            result = compassPoints[index];

        return result;
    }

    public static String extractVersionFromPath(String path) throws FileNotFoundException {

        File f = new File(path);

        return extractVersionFromFile(f);
    }

    public static String extractVersionFromFile(File file) throws FileNotFoundException {

        String result = null;
        // The stream is closed inside extractVersion, so it is not closed here.
        InputStream is = new BufferedInputStream(new FileInputStream(file));

        result = extractVersion(is, file.getName());

        return result;
    }

    public static String extractVersion(InputStream input, String fileName)
            throws FileNotFoundException {

        // A valid .txt version file should contain the keyword <version> followed by whitespace
        // and then the version number followed by whitespace and the keyword </version>.
        // For e.g.
        // <version>1.25</version> is valid
        // <version></version> is not valid

        String result = null;
        // A horizon of 0 lets findWithinHorizon search the whole input, and only the first match
        // is used.
        Scanner scanner = new Scanner(input);

        try
        {
            // The extension picks the pattern, and any other extension returns null. Example:
            // "<version> 1.25 </version>" matches " 1.25 ", which is trimmed to "1.25".
            if ( fileName.endsWith(".txt")) {

                result = scanner.findWithinHorizon( versionPattern, 0 );

                if (result != null)
                {
                    result = result.trim();
                }
            }
            else if (fileName.endsWith(".xml"))
            {
                result = scanner.findWithinHorizon(clsaVersionPattern, 0);
                if (result != null)
                    result = result.trim();
            }
            else if (fileName.endsWith(".properties"))
            {
                result = scanner.findWithinHorizon(propertiesVersionPattern, 0);
                if (result != null)
                    result = scanner.match().group(1);
            }
        }
        finally
        {
            // The scanner and the stream are both closed whether a version was found or not; a
            // failure closing the stream is ignored.
            scanner.close();

            try {
                input.close();
            } catch (IOException e) {
                // Ignore
            }
        }

        return result;
    }

    public static int compareVersions(String lhs, String rhs) {

        // Works like a comparator: -1 when lhs is older, 0 when equal, 1 when newer.
        int returnValueInt = 0;

        // Empty values are treated as null
        if (lhs != null && lhs.isEmpty())
            lhs = null;

        if (rhs != null && rhs.isEmpty())
            rhs = null;

        if (lhs == null) {
            // A null or empty version sorts before any real one, and two missing values are equal.
            returnValueInt = rhs == null ? 0 : -1;
        }
        else if (rhs != null)
        {
            // Only the whole string is trimmed; each part must be a plain integer, or
            // Integer.parseInt throws NumberFormatException out of this method.
            String[] s1String = lhs.trim().split("\\."); // Escape '.' to be treated literally
            String[] s2String = rhs.trim().split("\\.");
            int index = 0;

            // Parts are compared as numbers, not text. Example: "1.2" against "1.10" gives 1 = 1,
            // then 2 < 10, so -1.
            for (index = 0; index < s1String.length; index++) {
                // lhs has extra parts after an equal prefix, so it counts as newer: "1.2.0"
                // against "1.2" gives 1.
                if (index >= s2String.length) {
                    returnValueInt = 1;
                    break;
                }
                int l = Integer.parseInt(s1String[index]);
                int r = Integer.parseInt(s2String[index]);

                Logger.debug(logTag, "l String" + l);
                Logger.debug(logTag, "r String" + r);

                if (l > r) {
                    returnValueInt = 1;
                    break;
                } else if (r > l) {
                    // Any subsequent checks will be insignificant
                    returnValueInt = -1;
                    break;
                }
            }

            // A longer right-hand version with an equal prefix is newer
            if (returnValueInt == 0 && s2String.length > s1String.length)
                returnValueInt = -1;
        }
        else if (lhs != null)
            returnValueInt = 1;

        Logger.debug(logTag, "returnValueString " + returnValueInt);

        return returnValueInt;
    }

    /************************************************************************************
     * copyFile() - Copies the passed in file to a temporary file with the same extension
     * @param orig - java.io.File to copy
     * @return a copy of the file or null if failure
     ************************************************************************************/
    public static File copyFile(File orig) {
        // The extension is taken from the last dot: "zones.csv" gives ".csv", "archive.tar.gz"
        // gives ".gz", and "README" has no dot, so ".tmp".
        File result = null;
        try {
            String ext = "";
            String origName = orig.getName();
            int index = origName.lastIndexOf('.');
            if (index != -1) {
                ext = origName.substring(index);
            } else {
                ext = ".tmp";
            }
            // Created in the default temp directory; on success the caller owns the copy and must
            // delete it.
            result = File.createTempFile("COPY_TEMP_", ext);

            InputStream in = new BufferedInputStream(new FileInputStream(orig));
            try {
                OutputStream out = new BufferedOutputStream(new FileOutputStream(result));
                try {
                    // Buffer it out so that it can handle large files
                    byte[] buffer = new byte[10240];
                    int bytesRead = 0;
                    // Loops until read returns -1; a read of 0 bytes writes nothing.
                    while( bytesRead != -1 ) {
                        bytesRead = in.read(buffer);
                        if( bytesRead > 0 ) {
                            out.write(buffer, 0, bytesRead);
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.errorWithStackTrace(logTag, "Error copying file: ", e);
            // On any I/O failure the partly written temp file is removed and null is returned.
            if (result != null) {
                result.delete();
            }
            result = null;
        }
        return result;
    }

    public static File zipFile(File file, String name) {

        // Stays null when the file is null, missing or not a regular file, or when zipping fails.
        File zip = null;
        String entryName = null;

        if (file != null && file.exists() && file.isFile()) {

            int count;
            // A null or blank name falls back to the source file's own name for the single entry
            // in the archive.
            if (name == null || name.trim().isEmpty())
                entryName = file.getName();
            else
                entryName = name;

            try {

                // On success the temp archive is left for the caller to delete.
                zip = File.createTempFile("ZIP_TEMP_", ".zip");

                int BUFFER = 10000;
                ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                        new FileOutputStream(zip)));
                try {
                    ZipEntry entry = new ZipEntry(entryName);
                    out.putNextEntry(entry);
                    byte data[] = new byte[BUFFER];

                    BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
                    try {
                        while ((count = in.read(data)) != -1) {
                            out.write(data, 0, count);
                        }
                    } finally {
                        in.close();
                    }
                    // The entry is closed before the stream, so its data is finished before the
                    // archive is completed.
                    out.closeEntry();
                } finally {
                    out.close();
                }
            }
            catch(IOException e)
            {
                // A partly written archive is removed, so failure always returns null and leaves
                // no temp file.
                if (zip != null)
                    zip.delete();
                zip = null;
                Logger.errorWithStackTrace("Util", "Error creating temp zip file: ", e);
            }

        }

        return zip;
    }


    public static boolean isMarlinBuild() {

        // Tests a fixed string literal, so the answer is the same on every call; isThoriumBuild
        // works the same way.
        return "thoriumDemo".contains("marlin");
    }

    public static boolean isThoriumBuild() {

        return "thoriumDemo".contains("thorium");
    }

    public static void replaceFragment(FragmentManager fragmentManager, com.actionbarsherlock.app.SherlockDialogFragment fragment, String tag) {

        // Removes any fragment already shown under the tag and shows the new one in the same
        // transaction, so at most one dialog holds that tag; show(transaction, tag) adds the
        // fragment and commits.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment prevFragment = fragmentManager.findFragmentByTag(tag);
        if(prevFragment != null){

            transaction.remove(prevFragment);
        }
        fragment.show(transaction, tag);
    }

    public static void replaceFragment(FragmentManager fragmentManager, DialogFragment fragment, String tag) {

        // Same steps as the overload above, for a support-library DialogFragment.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment prevFragment = fragmentManager.findFragmentByTag(tag);
        if(prevFragment != null){

            transaction.remove(prevFragment);
        }
        fragment.show(transaction, tag);
    }

    public static String getAccountEmailAddress(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("shared_preferences",
                AppConstants.SDK_FLAGS);

        // Uses "captain" when no prefix is stored.
        String emailAddressPrefix = prefs.getString("SHARED_PREF_KEY_EMAIL_ADDRESS_PREFIX",
                "captain");

        return buildEmailAddress(context, emailAddressPrefix);
    }


    public static String getDefaultEmailAddress(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("shared_preferences",
                AppConstants.SDK_FLAGS);

        // Any stored prefix is ignored here; the prefix is always "captain".
        String emailAddressPrefix = "captain";

        return buildEmailAddress(context, emailAddressPrefix);
    }

    private static String buildEmailAddress(Context context, String emailAddressPrefix) {

        SharedPreferences prefs = context.getSharedPreferences("shared_preferences",
                AppConstants.SDK_FLAGS);

        // Uses "TID" when no registration ID is stored.
        String thoriumId = prefs.getString("SHARED_PREF_KEY_REGISTRATION_THORIUMID", "TID");
        String format;

        // Tests the same fixed literal as isThoriumBuild, which picks the thorium format resource.
        if ("thoriumDemo".contains("thorium"))
            format = context.getString(R.string.thorium_email_format);
        else
            format = context.getString(R.string.marlin_email_format);

        // The prefix fills the format's first argument and the ID its second; String.format
        // ignores arguments the format doesn't use.
        return String.format(format,
                emailAddressPrefix,
                thoriumId);
    }
}
