package org.raltalor.collect.android;

import java.io.File;

import android.content.Context;
import android.os.Environment;

import org.raltalor.collect.android.database.ActivityLogger;
import org.raltalor.collect.android.logic.FormController;
import org.raltalor.collect.android.logic.PropertyManager;

/**
 * The forms engine's paths under external storage and its per-process state. The app's
 * Application (CLSAApplication) calls init once with the application context.
 */
public class Collect {

    // Storage paths
    public static final String ODK_ROOT = Environment.getExternalStorageDirectory() + File.separator + "odk";
    public static final String FORMS_PATH = ODK_ROOT + File.separator + "forms";
    public static final String INSTANCES_PATH = ODK_ROOT + File.separator + "instances";
    public static final String CACHE_PATH = ODK_ROOT + File.separator + ".cache";
    public static final String METADATA_PATH = ODK_ROOT + File.separator + "metadata";

    private static Collect singleton = null;

    private final Context mContext;
    private ActivityLogger mActivityLogger;
    private FormController mFormController;

    private Collect(Context context) {
        mContext = context;
    }

    public static Collect getInstance() {
        return singleton;
    }

    public static void init(Context context) {
        singleton = new Collect(context);
        PropertyManager mgr = new PropertyManager(context);
        singleton.mActivityLogger = new ActivityLogger(mgr.getSingularProperty(PropertyManager.DEVICE_ID_PROPERTY));
    }

    public Context getContext() {
        return mContext;
    }

    public ActivityLogger getActivityLogger() {
        return mActivityLogger;
    }

    /**
     * The form being filled, set by FormEntryActivity once the form is loaded.
     */
    public FormController getFormController() {
        return mFormController;
    }

    public void setFormController(FormController controller) {
        mFormController = controller;
    }

    /**
     * Creates the required directories on the external storage.
     *
     * @throws RuntimeException if the storage is not mounted or a directory can't be made
     */
    public static void createODKDirs() throws RuntimeException {
        String cardstatus = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(cardstatus)) {
            throw new RuntimeException("External storage is not available: " + cardstatus);
        }

        String[] dirs = { ODK_ROOT, FORMS_PATH, INSTANCES_PATH, CACHE_PATH, METADATA_PATH };

        for (String dirName : dirs) {
            File dir = new File(dirName);
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    throw new RuntimeException("Cannot create directory: " + dirName);
                }
            } else if (!dir.isDirectory()) {
                throw new RuntimeException(dirName + " exists, but is not a directory");
            }
        }
    }
}
