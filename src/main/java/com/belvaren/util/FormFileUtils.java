/*
 * Groups form-file tasks: deleting a form or instance by id, copying bundled form assets into
 * Collect.FORMS_PATH, and writing a string to a ".bin" file under AppConstants.ODK_BINARY_DIR.
 * Each delete method wraps the single id in a Long array, gives the task the context's content
 * resolver and the caller's listener, then calls execute. The methods are static and share only
 * the log tag.
 */
package com.belvaren.util;

import android.content.Context;
import android.content.res.AssetManager;

import com.obvavik.utils.Logger;
import com.belvaren.AppConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.raltalor.collect.android.Collect;
import org.raltalor.collect.android.listeners.DeleteFormsListener;
import org.raltalor.collect.android.listeners.DeleteInstancesListener;
import org.raltalor.collect.android.tasks.DeleteFormsTask;
import org.raltalor.collect.android.tasks.DeleteInstancesTask;

public class FormFileUtils {

    /**
     * The simple class name is used as the tag for every Logger call here.
     */
    private static final String TAG = FormFileUtils.class.getSimpleName();

    /**
     * The task's listener is the caller's own, so any report the task makes goes straight back to
     * the caller.
     */
    public static void deleteFormById(Context context, long formId, DeleteFormsListener listener){

        Long[] toDelete = new Long[]{formId};
        DeleteFormsTask deleteTask = new DeleteFormsTask();
        deleteTask.setContentResolver(context.getContentResolver());
        deleteTask.setDeleteListener(listener);
        deleteTask.execute(toDelete);
    }

    public static void deleteInstanceById(Context context, long instanceId, DeleteInstancesListener listener){
        Long[] toDelete = new Long[]{instanceId};
        DeleteInstancesTask deleteTask = new DeleteInstancesTask();
        deleteTask.setContentResolver(context.getContentResolver());
        deleteTask.setDeleteListener(listener);
        deleteTask.execute(toDelete);
    }




    /**
     * Performs the same steps as deleteInstanceById with the same task type.
     */
    public static void removeInstanceById(Context context, long instanceId, DeleteInstancesListener listener){
        Long[] toDelete = new Long[]{instanceId};
        DeleteInstancesTask deleteTask = new DeleteInstancesTask();
        deleteTask.setContentResolver(context.getContentResolver());
        deleteTask.setDeleteListener(listener);
        deleteTask.execute(toDelete);
    }


    /**
     * Copies each file listed directly under the asset folder "clsaforms" to a file of the same
     * name in Collect.FORMS_PATH. FileOutputStream truncates an existing file, so earlier copies
     * are overwritten.
     */
    public static void copyFormAssets(Context context){

        AssetManager assetManager = context.getResources().getAssets();
        String[] files = null;
        try {
            files = assetManager.list("clsaforms");
        } catch (IOException e1) {
            Logger.errorWithStackTrace(TAG, e1.getMessage(), e1);
        }
        for(int i=0; i<files.length; i++) {
            String fileName = files[i];
            Logger.debug(TAG, "filename :  " + fileName);
            InputStream in = null;
            OutputStream out = null;
            // An exception while copying one file is logged, and the loop goes on to the next
            // file.
            try {
                in = context.getResources().getAssets().open("clsaforms" + File.separator + fileName);
                out = new FileOutputStream(Collect.FORMS_PATH + File.separator + fileName);
                DeviceInfoUtil.copyStream(in, out);
                in.close();
                out.flush();
                out.close();
            } catch(Exception e) {
                Logger.errorWithStackTrace(TAG, e.getMessage(), e);
            } finally {
                // The finally block closes the streams again, so they are released even when the
                // copy or the first close throws.
                try { if (in != null) in.close(); } catch (IOException ignored) {}
                try { if (out != null) out.close(); } catch (IOException ignored) {}
            }
        }

    }

    /**
     * @param fname  is current form path, the name in this path would be the same s for saved binary file
     * @param bin content written to the binary file
     */
    public static void saveFormBinary(Context context, String fname, String bin){
        // The label reads "date:" but the value logged is the bin content.
        Logger.debug(TAG, "writeToFile :" + fname + "date: " +bin);


        // Only the last path segment is kept. "/forms/survey.xml" becomes "survey.bin", and
        // "survey" becomes "survey.bin".
        File formFile = new File(fname);
        String binName = formFile.getName();
        //check the extension
        if(binName.endsWith(".xml")){
            // replace changes every ".xml" occurrence, so "a.xml.xml" becomes "a.bin.bin".
            binName = binName.replace(".xml",".bin");
        }else{
            binName = binName+".bin";
        }
        try {
            File root = new File(AppConstants.ODK_BINARY_DIR);
            // Creates the directory and any missing parents; its result is not checked, and a
            // failure shows up as the IOException below.
            root.mkdirs();
            File gpxfile = new File(root, binName);
            // FileWriter without the append flag truncates, so bin replaces any earlier content of
            // the same ".bin" file.
            FileWriter writer = new FileWriter(gpxfile);
            try {
                writer.append(bin);
                writer.flush();
            } finally {
                writer.close();
            }

        } catch (IOException e) {
            // The IOException is printed only and not rethrown, so the caller is not told that the
            // write failed.
            e.printStackTrace();
        }




    }



}
