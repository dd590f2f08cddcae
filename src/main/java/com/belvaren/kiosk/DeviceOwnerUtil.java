/*
 * Static helpers that, when this app is the device owner, register its own activities as the
 * persistent preferred handlers for the home and settings intents and can clear those
 * registrations again. They also report which activity currently resolves each intent. Each
 * mutating method first calls isDeviceOwner, which checks admin and owner status and shows a toast
 * naming any failure. After changing the preferences, the methods resolve the intents again and
 * log or toast the result, so the effect can be confirmed on screen.
 */
package com.belvaren.kiosk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.belvaren.ui.SettingsActivity;
import com.belvaren.ui.SplashscreenActivity;

public class DeviceOwnerUtil {

    static final String TAG = DeviceOwnerUtil.class.getName();

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setDefaultHome(Context context) {
        // A null context must be rejected here, because isDeviceOwner calls getSystemService on
        // it.
        if (context == null) {
            Log.d(TAG, "Context is null");
            return;
        }

        if (isDeviceOwner(context)) {
            DevicePolicyManager dpm = (DevicePolicyManager)
                    context.getSystemService(Context.DEVICE_POLICY_SERVICE);

            ComponentName devAdmin = DeviceAdminComponents.getAdminComponent(context);

            // The filter covers MAIN with the DEFAULT and HOME categories, so the system starts
            // SplashscreenActivity for the home intent without offering a launcher chooser.
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addCategory(Intent.CATEGORY_HOME);
            dpm.addPersistentPreferredActivity(devAdmin, filter,
                    new ComponentName(context, SplashscreenActivity.class));
            Log.v("defaultActivity", "default activity:"
                    + getHomeActivityName(context));
            Toast.makeText(context, "Home activity: " + getHomeActivityName(context), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the component that the package manager picks for the action and category, as a short
     * "package/class" string, or "none" when no activity resolves.
     */
    static String resolveActivityName(Context context, final String action, final String category) {
        String name = "none";
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(action).addCategory(category);
        ComponentName defAppResolveInfo = intent.resolveActivity(pm);
        if (defAppResolveInfo != null) {
            name = defAppResolveInfo.flattenToShortString();
        }
        return name;
    }

    @SuppressLint("NewApi")
    public static void setDefaultSettings(Context context) {
        if (context == null) {
            Log.d("DeviceOwnerUtil", "Context is null");
            return;
        }

        if (isDeviceOwner(context)) {
            DevicePolicyManager dpm = (DevicePolicyManager)
                    context.getSystemService(Context.DEVICE_POLICY_SERVICE);

            ComponentName adm = DeviceAdminComponents.getAdminComponent(context);

            // The filter uses the same settings action that getSettingsActivityName resolves, so
            // that lookup should then report this app's SettingsActivity.
            IntentFilter filter = new IntentFilter("android.settings.SETTINGS");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            dpm.addPersistentPreferredActivity(adm, filter,
                    new ComponentName(context, SettingsActivity.class));
            Log.v("default settings", "defaultSettings:"
                    + getSettingsActivityName(context));
            Toast.makeText(context, "Settings activity: " + getSettingsActivityName(context), Toast.LENGTH_LONG).show();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void clearDefaultActivities(Context context) {
        // The null test comes first so that isDeviceOwner never receives a null context.
        if (context == null || !isDeviceOwner(context)) {
            return;
        }
        DevicePolicyManager dpm = (DevicePolicyManager)
                context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        ComponentName adm = DeviceAdminComponents.getAdminComponent(context);
        // This single call removes every persistent preferred activity registered for this
        // package, undoing both setDefaultHome and setDefaultSettings.
        dpm.clearPackagePersistentPreferredActivities(adm, context.getPackageName());
        showToast(context, "Home activity: " + getHomeActivityName(context));
        showToast(context, "Settings activity: " + getSettingsActivityName(context));
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static String getHomeActivityName(Context context) {
        return resolveActivityName(context, Intent.ACTION_MAIN, Intent.CATEGORY_HOME);
    }

    /**
     * Pairs the settings action with the default category, matching the filter that
     * setDefaultSettings registers.
     */
    public static String getSettingsActivityName(Context context) {
        return resolveActivityName(context, Settings.ACTION_SETTINGS, Intent.CATEGORY_DEFAULT);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static boolean isDeviceOwner(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName devAdmin = DeviceAdminComponents.getAdminComponent(context);
        boolean isDeviceOwner = false;
        // Admin status is checked before owner status, so the toast names the first requirement
        // that is missing.
        if (!dpm.isAdminActive(devAdmin)) {
            Toast.makeText(context, "This app is not a device admin!", Toast.LENGTH_SHORT).show();
        } else if (!dpm.isDeviceOwnerApp(context.getPackageName())) {
            Toast.makeText(context, "This app is not the device owner!", Toast.LENGTH_SHORT).show();
        } else {
            isDeviceOwner = true;
        }
        return isDeviceOwner;
    }
}
