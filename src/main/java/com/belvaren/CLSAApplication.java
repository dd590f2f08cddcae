/*
 * Sets up process-wide services when the app process starts: inspection tooling in development
 * builds, analytics lifecycle callbacks, file logging, a default crash handler and optional crash
 * reporting. It then starts CMService and initializes Collect only if CMService is not already
 * running, so a restarted process does not set them up twice. It always starts KioskService last.
 * The static context stored at the top of onCreate is what getAppContext hands to other classes.
 */
package com.belvaren;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;

import com.obvavik.utils.Logger;
import com.belvaren.cm.service.CMService;
import com.belvaren.demo.R;
import com.crashlytics.android.Crashlytics;
import com.facebook.stetho.Stetho;
import com.localytics.android.LocalyticsActivityLifecycleCallbacks;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.raltalor.collect.android.Collect;

public class CLSAApplication extends Application {

    private static final String APP_TAG = CLSAApplication.class.getSimpleName();

    /**
     * Set once in onCreate; getAppContext returns null until then.
     */
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();

        // Stetho inspection is wired up only when the isDevelopment resource flag is true.
        boolean isDev = getResources().getBoolean(R.bool.isDevelopment);

        if (isDev) {
            Stetho.initialize(
                    Stetho.newInitializerBuilder(this)
                            .enableDumpapp(
                                    Stetho.defaultDumperPluginsProvider(this))
                            .enableWebKitInspector(
                                    Stetho.defaultInspectorModulesProvider(this))
                            .build());
        }

        registerActivityLifecycleCallbacks(new LocalyticsActivityLifecycleCallbacks(this));

        // The properties read here and both version numbers below are only written to the debug
        // log; onCreate makes no decision on them.
        ConfigPropertyReader reader = new ConfigPropertyReader(this);
        Properties properties = reader.loadFromFile("tcpipconfig.properties");
        // Stays -1 if the package manager cannot find this package, while the stored version
        // defaults to 0 when it was never saved.
        int currentAppVersion = -1;
        try {
            currentAppVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        SharedPreferences sharedPreferences = getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
        int installedAppVersion = sharedPreferences.getInt("SHARED_PREF_VERSION", 0);

        Logger.debug(APP_TAG, "CLSA version " + properties.getProperty("version"));
        Logger.debug(APP_TAG, "CLSA url " + properties.getProperty("url"));
        Logger.debug(APP_TAG, "appVersionPreference " + installedAppVersion);
        Logger.debug(APP_TAG, "appVersion " + currentAppVersion);

        // Checked before anything is started, so a true result means the service survived from an
        // earlier process, and the one-time setup below is skipped.
        boolean cmServiceRunning = isServiceRunning(CMService.class.getName());

        Logger.debug(APP_TAG, "CMService running " + cmServiceRunning);

        // Logger writes to ErrorLog.log in app-private storage, while CrashReporter gets a
        // separate path under external storage.
        String stacktraceLogFile = getFilesDir().getAbsolutePath() + File.separator + "ErrorLog.log";
        Logger.setLogFilePath(stacktraceLogFile);

        String externalErrorFile = Environment.getExternalStorageDirectory() + File.separator + "unhandled/CLSA";

        // setup handler for uncaught exception
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(externalErrorFile, getApplicationContext()));

        // Fabric.with runs before initCrashlytics so that the Crashlytics kit exists when the user
        // fields are set.
        if (getResources().getBoolean(R.bool.crashLogging)) {
            Fabric.with(this, new Crashlytics());
            initCrashlytics();
        }

        /*
		 * Only start CMService once.
		 */
        if (!cmServiceRunning) {
            startCmService(getApplicationContext());
            Collect.init(getApplicationContext());
            Collect.createODKDirs();
        }

		/*
		 * Re-initialize Collect when its activity logger is missing.
		 */
        if (Collect.getInstance() != null && Collect.getInstance().getActivityLogger() == null) {
            Logger.debug(APP_TAG, "Collect.getActivityLogger() null");
            Collect.init(getApplicationContext());
        }

        // Runs on every process start, whatever the CMService check above found.
        startKioskService();
    }

    /**
     * Logs leaked SQLite objects, closable objects and activities; once set, the policy applies to
     * the whole VM.
     */
    private void configureStrictMode() {
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects()
                .detectLeakedClosableObjects()
                .detectActivityLeaks()
                .penaltyLog()
                .build());
    }

    /**
     * Starts a separate logcat process that dumps every tag at verbose level with timestamps into
     * Loooog.txt on external storage; Runtime.exec returns without waiting, so the dump keeps
     * running after this method ends.
     */
    public static void writeLogcatToFile() {
        Runtime runtime = Runtime.getRuntime();
        try {
            String dumpFilePath = Environment.getExternalStorageDirectory() + File.separator + "Loooog.txt";
            runtime.exec(new String[] {"logcat", "-v", "time", "-f", dumpFilePath, "*:V" });
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    private void startKioskService() {
        Intent kioskService = new Intent(this, KioskService.class);
        startService(kioskService);
    }

    /**
     * Check whether or not a specific service is currently being run by the system.
     * @param className Name of the service
     * @return True if running, false if not
     */
    private boolean isServiceRunning(String className) {
        boolean result = false;
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 50 running services the system reports are compared, matched on the fully
        // qualified class name that CMService.class.getName() yields.
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(50);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (runningServiceInfo.service.getClassName().equals(className)){
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Static so that other components can start CMService from any Context; calling startService
     * on a service that is already running just delivers another start command.
     */
    public static void startCmService(Context context) {
        Log.i(APP_TAG, "Send intent to start CMService");
        context.startService(new Intent(context, CMService.class));
    }

    /**
     * Reads the registration id and address from the same preferences file used in onCreate; each
     * one falls back to "-1" when it has not been stored yet.
     */
    private void initCrashlytics() {
        SharedPreferences sharedPreferences = getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
        String userId = sharedPreferences.getString("SHARED_PREF_KEY_REGISTRATION_THORIUMID", "-1");
        String userName = sharedPreferences.getString("SHARED_PREF_KEY_REGISTRATION_USERADDRESS", "-1");
        Crashlytics.setUserIdentifier(userId);
        Crashlytics.setUserName(userName);
    }

    public static Context getAppContext() {
        return appContext;
    }
}
