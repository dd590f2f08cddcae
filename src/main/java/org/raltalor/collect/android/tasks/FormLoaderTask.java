/*
 * Builds a FormController off the main thread from the form path given as the first execute
 * argument. It then merges a saved instance into a copy of the form's template, or starts a new
 * instance. onPostExecute stores the result and calls the listener, passing the error message if
 * loading failed.
 */
package org.raltalor.collect.android.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.javarosa.core.model.FormDef;
import org.javarosa.core.model.instance.TreeElement;
import org.javarosa.form.api.FormEntryController;
import org.javarosa.form.api.FormEntryModel;
import org.javarosa.xform.parse.XFormParser;
import org.javarosa.xform.util.XFormUtils;
import org.raltalor.collect.android.listeners.FormLoaderListener;
import org.raltalor.collect.android.logic.FormController;

/**
 * Loads a form file with javarosa, and a saved instance into it when an instance path is given
 * (execute(formPath, instancePath)).
 */
public class FormLoaderTask extends AsyncTask<String, Void, FormController> {

    private static final String TAG = FormLoaderTask.class.getSimpleName();

    private final String mInstancePath;
    private FormLoaderListener mListener;
    private FormController mFormController;
    private String mErrorMsg;

    public FormLoaderTask(String instancePath) {
        mInstancePath = instancePath;
    }

    @Override
    protected FormController doInBackground(String... path) {
        try {
            InputStream in = new FileInputStream(path[0]);
            FormDef fd;
            try {
                fd = XFormUtils.getFormFromInputStream(in);
            } finally {
                in.close();
            }
            // A path whose file does not exist still reaches the controller, so a later save
            // writes there.
            File instance = mInstancePath == null ? null : new File(mInstancePath);
            if (instance != null && instance.exists()) {
                InputStream saved = new FileInputStream(instance);
                try {
                    TreeElement savedRoot = XFormParser.restoreDataModel(saved, null).getRoot();
                    // Fills a copy of the template from the saved tree, so the loaded instance
                    // keeps the form's current structure with the saved values put in.
                    TreeElement templateRoot = fd.getMainInstance().getRoot().deepCopy(true);
                    templateRoot.populate(savedRoot, fd);
                    fd.getMainInstance().setRoot(templateRoot);
                } finally {
                    saved.close();
                }
                // false marks this as an existing instance, so javarosa keeps the loaded values
                // instead of setting new-form defaults.
                fd.initialize(false, null);
            } else {
                fd.initialize(true, null);
            }
            return new FormController(new FormEntryController(new FormEntryModel(fd)), instance);
        } catch (Exception e) {
            Log.e(TAG, "Error loading form " + path[0], e);
            // Falls back to toString, which gives at least the class name, for an exception that
            // has no message.
            mErrorMsg = e.getMessage() == null ? e.toString() : e.getMessage();
            return null;
        }
    }

    @Override
    protected void onPostExecute(FormController result) {
        // Stored before the listener runs, so loadingComplete can read it through
        // getFormController.
        mFormController = result;
        if (mListener != null) {
            if (result == null) {
                mListener.loadingError(mErrorMsg);
            } else {
                mListener.loadingComplete(this);
            }
        }
    }

    public FormController getFormController() {
        return mFormController;
    }

    public void setFormLoaderListener(FormLoaderListener listener) {
        mListener = listener;
    }
}
