package com.belvaren.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.obvavik.utils.Logger;
import com.belvaren.ui.widget.StyleableButton;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;

import org.apache.commons.io.IOUtils;
import org.raltalor.collect.android.Collect;
import org.raltalor.collect.android.tasks.DiskSyncTask;

/**
 * @usage: used to move asset files from assets folder into /clsaforms
 */

public class AssetCopyTask extends AsyncTask<Void, Void, Void> {

    /**
     * A soft reference, so the task does not keep the button alive. Every use checks for null.
     */
    private SoftReference<StyleableButton> buttonRef;
    private static Context appContext;
    private static final String TAG = "AssetCopyTask";
    private boolean upgradeForms;

    /**
     * Constructor
     *
     * @param button       button to toggle when completed this task
     * @param upgradeForms false when the initial most up to date forms are being loaded
     */
    public AssetCopyTask(StyleableButton button, boolean upgradeForms) {
        super();
        this.buttonRef = new SoftReference<StyleableButton>(button);
        // The application context is kept rather than the button's, and all instances share it
        // through the static field.
        this.appContext = button.getContext().getApplicationContext();
        this.upgradeForms = upgradeForms;
    }

    @Override
    protected void onCancelled(Void result) {
        StyleableButton button = buttonRef.get();
        if (button != null) {
            button.setEnabled(true);
        }
        Logger.debug(TAG, "cancelled");
    }

    @Override
    protected void onPostExecute(Void result) {

        // Forms are synced from disk before the button is enabled again.
        new DiskSyncTask(appContext).execute(new Void[0]);
        StyleableButton button = buttonRef.get();
        if (button != null) {
            button.setEnabled(true);
        }
        Logger.debug(TAG, "post execute");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        StyleableButton button = buttonRef.get();
        if (button != null) {
            button.setEnabled(false);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {

        // An upgrade copies only files whose asset version is at least the installed one. A first
        // load copies forms and both config files unconditionally.
        if (this.upgradeForms) {
            copyFolder("clsaforms");
            copyFolder("Config");
        } else {
            FormFileUtils.copyFormAssets(appContext);
            copyAsset(appContext, "Config", "tcpipconfig.properties");
            copyAsset(appContext, "FormsConfig", "formconfig.properties");
        }
        try {
            Thread.sleep(60000);
        } catch (InterruptedException e) {

        }
        return null;
    }


    private void copyFolder(String folderName) {

        try {
            //does a form exist in the /clcsaforms folder with the same name? Check before overwriting
            //if a form does exist in the /clcsaforms folder then check the version from both forms if the form in assets is a later version then copy this across
            String[] files = appContext.getResources().getAssets().list(folderName);

            if (files != null && files.length > 0) {

                for (String file : files) {

                    // The installed copy is looked up in the forms folder whatever the source
                    // folder, which is where copyAsset writes.
                    File xFormFile = new File(Collect.FORMS_PATH, file);

                    if (xFormFile.exists()) {

                        String version = DeviceInfoUtil.extractVersionFromFile(xFormFile);
                        String assetVersion = DeviceInfoUtil.extractVersion(appContext.getResources().getAssets().open(folderName + File.separator + file), file);

                        Log.d(TAG, "Checking versions "+file+": "+ assetVersion+", "+version);

                        // Anything but -1 copies, so an equal version is also overwritten.
                        if (DeviceInfoUtil.compareVersions(assetVersion, version) != -1) {
                            //if the asset version is newer then overwrite App version
                            Logger.debug(TAG, "file to update " + file);
                            copyAsset(appContext, folderName, file);

                        } else {
                            Logger.debug(TAG, "App file is newer than update! Ignoring file named " + file);
                        }

                    } else {
                        Logger.debug(TAG, "New form, " + file);
                        copyAsset(appContext, folderName, file);
                    }
                }
            }
        } catch (FileNotFoundException fe) {
            Logger.errorWithStackTrace(TAG, "error with file in app upgrade", fe);
        } catch (IOException ioe) {
            Logger.errorWithStackTrace(TAG, "error with file in app upgrade", ioe);
        }
    }


    /**
     * Copies an asset file into the forms folder
     *
     * @param context
     */
    public static void copyAsset(Context context, String assetFolder, String filename) {

        InputStream in = null;
        OutputStream out = null;

        // Every asset lands in the forms folder regardless of assetFolder. The old file is deleted
        // before the asset is opened, so it is already gone if opening fails.
        File xformFile = new File(Collect.FORMS_PATH + File.separator + filename);

        //if file exists then delete first so that file is overwritten properly
        if (xformFile.exists()) {
            xformFile.delete();
        }

        try {

            Logger.info(TAG, "copy " + assetFolder + File.separator + filename);

            in = new BufferedInputStream(context.getResources().getAssets().open(assetFolder + File.separator + filename));
            out = new BufferedOutputStream(new FileOutputStream(xformFile));
            DeviceInfoUtil.copyStream(in, out);

        } catch (FileNotFoundException fe) {

            Logger.errorWithStackTrace(TAG, "Error copying config file", fe);

        } catch (IOException ioe) {

            Logger.errorWithStackTrace(TAG, "Error copying config file", ioe);

        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }




}
