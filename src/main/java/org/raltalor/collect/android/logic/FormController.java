/*
 * Wraps one javarosa FormEntryController together with the file its instance is saved to.
 * Stepping, answering and reading all go to that controller's model. getAnswers walks the model
 * from the start of the form to its end, and saveInstance serializes the same model's instance to
 * the current path.
 */
package org.raltalor.collect.android.logic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.javarosa.core.model.FormDef;
import org.javarosa.core.model.FormIndex;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.form.api.FormEntryController;
import org.javarosa.form.api.FormEntryModel;
import org.javarosa.form.api.FormEntryPrompt;
import org.javarosa.model.xform.XFormSerializingVisitor;

/**
 * Holds the form being filled: javarosa's entry controller and the file its instance is saved
 * to.
 */
public class FormController {

    /**
     * Holds all form state, so the index from getFormIndex moves each time stepToNextEvent is
     * called.
     */
    private final FormEntryController mFormEntryController;
    /**
     * Null when FormLoaderTask was given no instance path; setInstancePath may replace it, and
     * saveInstance needs a path that has a parent folder.
     */
    private File mInstancePath;

    /**
     * A question's id (its node name) with its current answer.
     */
    public static class Answer {
        private final String mId;
        private final IAnswerData mAnswer;

        public Answer(String id, IAnswerData answer) {
            mId = id;
            mAnswer = answer;
        }

        public String getId() {
            return mId;
        }

        public IAnswerData getAnswer() {
            return mAnswer;
        }
    }

    public FormController(FormEntryController fec, File instancePath) {
        mFormEntryController = fec;
        mInstancePath = instancePath;
    }

    public FormEntryController getmFormEntryController() {
        return mFormEntryController;
    }

    public FormDef getFormDef() {
        return mFormEntryController.getModel().getForm();
    }

    public FormIndex getFormIndex() {
        return mFormEntryController.getModel().getFormIndex();
    }

    public FormEntryPrompt getQuestionPrompt(FormIndex index) {
        return mFormEntryController.getModel().getQuestionPrompt(index);
    }

    public File getInstancePath() {
        return mInstancePath;
    }

    public void setInstancePath(File instancePath) {
        mInstancePath = instancePath;
    }

    public int stepToNextEvent() {
        return mFormEntryController.stepToNextEvent();
    }

    public int answerQuestion(FormIndex index, IAnswerData data) {
        return mFormEntryController.answerQuestion(index, data, true);
    }

    /**
     * Every answered question of the form, keyed by the question's full instance reference.
     */
    public HashMap<String, Answer> getAnswers() {
        HashMap<String, Answer> answers = new HashMap<String, Answer>();
        FormEntryModel model = mFormEntryController.getModel();
        // Starts one step past the beginning-of-form index, which is not a question; the true flag
        // makes incrementIndex descend into groups and repeats so nested questions are reached.
        FormIndex index = model.incrementIndex(FormIndex.createBeginningOfFormIndex(), true);
        while (!index.isEndOfFormIndex()) {
            // Only question events are collected; other events are still stepped past.
            if (model.getEvent(index) == FormEntryController.EVENT_QUESTION) {
                FormEntryPrompt prompt = model.getQuestionPrompt(index);
                if (prompt.getAnswerValue() != null) {
                    // The key is the full reference and the id only the last name segment, so
                    // /data/a/name and /data/b/name are two entries that both have the id name.
                    String id = index.getReference().getNameLast();
                    answers.put(index.getReference().toString(), new Answer(id, prompt.getAnswerValue()));
                }
            }
            index = model.incrementIndex(index, true);
        }
        return answers;
    }

    /**
     * Writes the instance XML to the instance path, creating its folder.
     */
    public void saveInstance() throws IOException {
        // Serialized before the file is opened, so a serialization failure leaves any existing
        // file untouched.
        byte[] xml = new XFormSerializingVisitor().serializeInstance(getFormDef().getInstance());
        // The mkdirs result is not checked; if the folder cannot be made, the FileOutputStream
        // constructor throws the IOException instead.
        mInstancePath.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(mInstancePath);
        try {
            out.write(xml);
        } finally {
            out.close();
        }
    }
}
