/*
 * Drives form filling on top of FormController. onCreate turns the intent URI into a form file
 * path and an instance file path, reads the forms row into mFormValues, and starts a
 * FormLoaderTask. When loading finishes, the controller is shared through Collect, and
 * showNextQuestion steps past questions that mHidden or a pre rule hides. The next button saves
 * the shown answer with checks and runs post rules that add to mHidden, then steps again.
 * saveAndFinish writes the instance file, inserts or updates the instance row built from
 * mFormValues, and clears the shared controller.
 */
package org.raltalor.collect.android.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.javarosa.form.api.FormEntryController;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.Collect;
import org.raltalor.collect.android.R;
import org.raltalor.collect.android.Rules;
import org.raltalor.collect.android.listeners.FormLoaderListener;
import org.raltalor.collect.android.logic.FormController;
import org.raltalor.collect.android.logic.dynamic.Action;
import org.raltalor.collect.android.logic.dynamic.ConditionException;
import org.raltalor.collect.android.logic.dynamic.EvaluationResult;
import org.raltalor.collect.android.logic.dynamic.FormRules;
import org.raltalor.collect.android.logic.dynamic.Rule;
import org.raltalor.collect.android.provider.FormsProviderAPI;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.raltalor.collect.android.tasks.FormLoaderTask;
import org.raltalor.collect.android.widgets.QuestionWidget;
import org.raltalor.collect.android.widgets.StringWidget;

/**
 * Fills a blank form (ACTION_EDIT on a forms URI) or goes on with a saved one (an instances URI):
 * one question at a time, with the widget the question's appearance names (StringWidget
 * otherwise). The form's rules hide questions: a "hide" action of a question's pre rule hides
 * that question, one of a post rule hides the questions in its questionIds. "Save as draft"
 * stores the instance as incomplete and returns RESULT_OK; "Save and send", at the end of the
 * form, stores it as complete and returns RESULT_FIRST_USER, which FormsActivity submits.
 * ACTION_VIEW (a submitted instance) only pages through the answers and saves nothing.
 */
public class FormEntryActivity extends Activity implements FormLoaderListener {

    private static final String TAG = FormEntryActivity.class.getSimpleName();
    /**
     * Prefix for the class names that a question's appearance passes to createWidget.
     */
    private static final String WIDGETS_PACKAGE = "org.raltalor.collect.android.widgets.";

    /** The forms row the form comes from, copied into the instance row. */
    private static final String[] FORM_COLUMNS = { "displayName", "jrFormId", "jrVersion",
            "clsaversion", "clsaFormType", "clsaProcessingFile", "communication_strategy", "region",
            "show_in", "show_out", "rule_file" };

    /**
     * Forms row columns as strings, filled by readForm and copied into every instance row that
     * saveAndFinish writes.
     */
    private final ContentValues mFormValues = new ContentValues();
    /**
     * Element names hidden by post rules; entries are only ever added, so a hidden question stays
     * hidden for the rest of this activity.
     */
    private final HashSet<String> mHidden = new HashSet<String>();
    /**
     * Null for a new form until the first save inserts a row; for a saved instance it is the URI
     * that opened the activity.
     */
    private Uri mInstanceUri;
    private FormController mFormController;
    private FormRules mRules;
    private QuestionWidget mWidget;
    private ViewGroup mQuestionHolder;
    private boolean mViewOnly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_entry);
        mQuestionHolder = (ViewGroup) findViewById(R.id.form_entry_question);
        // In view mode the draft button is hidden, and showNextQuestion finishes the activity at
        // the end instead of offering send.
        mViewOnly = Intent.ACTION_VIEW.equals(getIntent().getAction());
        findViewById(R.id.form_entry_save_draft).setVisibility(mViewOnly ? View.GONE : View.VISIBLE);
        findViewById(R.id.form_entry_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored until loadingComplete has set the controller; the form moves on only if
                // the answer passes its checks.
                if (mFormController != null && saveCurrentAnswer(true)) {
                    showNextQuestion();
                }
            }
        });
        findViewById(R.id.form_entry_save_draft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The draft path saves without checks, so an unanswered required question does not
                // block it.
                if (mFormController != null && saveCurrentAnswer(false)) {
                    saveAndFinish(InstanceProviderAPI.STATUS_INCOMPLETE, RESULT_OK);
                }
            }
        });
        findViewById(R.id.form_entry_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button is visible only once showNextQuestion has reached the end, where no
                // widget is left whose answer needs saving.
                saveAndFinish(InstanceProviderAPI.STATUS_COMPLETE, RESULT_FIRST_USER);
            }
        });

        Uri uri = getIntent().getData();
        String formPath = null;
        String instancePath = null;
        // The provider's MIME type tells an instance URI apart from a form URI.
        if (InstanceProviderAPI.InstanceColumns.CONTENT_ITEM_TYPE.equals(getContentResolver().getType(uri))) {
            mInstanceUri = uri;
            Cursor c = getContentResolver().query(uri, new String[] { "instanceFilePath", "jrFormId" }, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    instancePath = c.getString(0);
                    // The form is found by its jrFormId among forms that are not soft-deleted; the
                    // lookup also fills mFormValues.
                    formPath = readForm(FormsProviderAPI.FormsColumns.JR_FORM_ID + " = ? AND soft_delete = 0",
                            c.getString(1), FormsProviderAPI.FormsColumns.CONTENT_URI);
                }
                c.close();
            }
        } else {
            formPath = readForm(null, null, uri);
            // A new instance is named after the form file: "visit.xml" loaded at millisecond time
            // T gives visit_T, stored as INSTANCES_PATH/visit_T/visit_T.xml. replace removes every
            // ".xml" in the name, not only the ending.
            String name = new File(formPath == null ? "form" : formPath).getName().replace(".xml", "")
                    + "_" + System.currentTimeMillis();
            instancePath = Collect.INSTANCES_PATH + File.separator + name + File.separator + name + ".xml";
        }
        // Either branch leaves this null when no row or no file path was found, which ends the
        // activity as a load error.
        if (formPath == null) {
            loadingError(null);
            return;
        }
        // rule_file comes from the row that readForm read; without rules, evaluate returns an
        // empty list, so nothing is hidden.
        mRules = Rules.getInstance().getRule(mFormValues.getAsString("rule_file"));
        // Loading runs in the task, which calls loadingComplete or loadingError back.
        FormLoaderTask task = new FormLoaderTask(instancePath);
        task.setFormLoaderListener(this);
        task.execute(formPath);
    }

    /**
     * Reads the forms row into mFormValues and returns its form file path, or null.
     */
    private String readForm(String selection, String arg, Uri uri) {
        // The file path is appended after FORM_COLUMNS, so its index is FORM_COLUMNS.length and
        // the other indexes line up with the names.
        String[] projection = new String[FORM_COLUMNS.length + 1];
        System.arraycopy(FORM_COLUMNS, 0, projection, 0, FORM_COLUMNS.length);
        projection[FORM_COLUMNS.length] = FormsProviderAPI.FormsColumns.FORM_FILE_PATH;
        Cursor c = getContentResolver().query(uri, projection, selection,
                arg == null ? null : new String[] { arg }, null);
        String path = null;
        if (c != null) {
            if (c.moveToFirst()) {
                for (int i = 0; i < FORM_COLUMNS.length; i++) {
                    mFormValues.put(FORM_COLUMNS[i], c.getString(i));
                }
                path = c.getString(FORM_COLUMNS.length);
            }
            c.close();
        }
        return path;
    }

    @Override
    public void loadingComplete(FormLoaderTask task) {
        mFormController = task.getFormController();
        // Shared so that other code can reach the form through Collect while it is being filled.
        Collect.getInstance().setFormController(mFormController);
        showNextQuestion();
    }

    @Override
    public void loadingError(String errorMsg) {
        Log.e(TAG, "Form not loaded: " + errorMsg);
        Toast.makeText(this, R.string.form_entry_load_error, Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Steps to the next question that no rule hides, or to the end of the form.
     */
    private void showNextQuestion() {
        // mWidget is reset first because a null widget after the loop is what marks the end of the
        // form.
        mQuestionHolder.removeAllViews();
        mWidget = null;
        int event;
        // Group, repeat and other non-question events are passed over.
        while ((event = mFormController.stepToNextEvent()) != FormEntryController.EVENT_END_OF_FORM) {
            if (event != FormEntryController.EVENT_QUESTION) {
                continue;
            }
            FormEntryPrompt prompt = mFormController.getQuestionPrompt(mFormController.getFormIndex());
            // Questions are identified by the last name of their reference, the same id that rules
            // and mHidden use.
            String id = prompt.getIndex().getReference().getNameLast();
            // mHidden is checked first, so a question that a post rule hid is not evaluated again.
            if (!mHidden.contains(id) && !isHidden(evaluate(id, Rule.PRE, null))) {
                mWidget = createWidget(this, prompt);
                mQuestionHolder.addView(mWidget);
                break;
            }
        }
        boolean end = mWidget == null;
        // In view mode, reaching the end finishes the activity with nothing saved.
        if (end && mViewOnly) {
            finish();
        }
        // Next is offered while a question is shown; send is offered only at the end.
        findViewById(R.id.form_entry_next).setVisibility(end ? View.GONE : View.VISIBLE);
        findViewById(R.id.form_entry_send).setVisibility(end ? View.VISIBLE : View.GONE);
    }

    /**
     * Puts the shown widget's answer into the form. With check, a required or constrained
     * question refuses a wrong answer with the form's message, and the post rules of the question
     * run on the answer given.
     */
    private boolean saveCurrentAnswer(boolean check) {
        // At the end no widget is shown, so there is no answer to save.
        if (mWidget == null) {
            return true;
        }
        FormEntryPrompt prompt = mWidget.getPrompt();
        if (!check) {
            // Bypasses answerQuestion, whose result codes drive the checks below, and runs no post
            // rules.
            mFormController.getmFormEntryController().saveAnswer(prompt.getIndex(), mWidget.getAnswer(), true);
            return true;
        }
        int result = mFormController.answerQuestion(prompt.getIndex(), mWidget.getAnswer());
        if (result != FormEntryController.ANSWER_OK) {
            // The form's own message is preferred: the constraint text for a violated constraint,
            // otherwise the requiredMsg text, with a built-in string when the form gives none.
            String message = result == FormEntryController.ANSWER_CONSTRAINT_VIOLATED
                    ? prompt.getConstraintText() : prompt.getSpecialFormQuestionText("requiredMsg");
            if (message == null) {
                message = getString(result == FormEntryController.ANSWER_CONSTRAINT_VIOLATED
                        ? R.string.form_entry_invalid : R.string.form_entry_required);
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            return false;
        }
        String id = prompt.getIndex().getReference().getNameLast();
        // Post rules get the answer's display text, or null when the question is unanswered.
        for (EvaluationResult r : evaluate(id, Rule.POST,
                mWidget.getAnswer() == null ? null : mWidget.getAnswer().getDisplayText())) {
            if (r.shouldAct() && Action.TYPE_HIDE.equals(r.getType()) && r.getQuestionIds() != null) {
                // questionIds is a comma list: "q2, q3" hides q2 and q3.
                for (String hidden : r.getQuestionIds().split(",")) {
                    mHidden.add(hidden.trim());
                }
            }
        }
        return true;
    }

    /**
     * Returns an empty list when the form has no rules or a condition fails, so a failing rule
     * neither hides nor acts.
     */
    private List<EvaluationResult> evaluate(String questionId, String when, String value) {
        if (mRules != null) {
            try {
                return mRules.evaluate(Rule.QUESTION, questionId, value, mFormController.getAnswers(), when,
                        getSharedPreferences("shared_preferences", 0), null, -1, getContentResolver());
            } catch (ConditionException e) {
                Log.e(TAG, "Rule of " + questionId + " failed", e);
            }
        }
        return new ArrayList<EvaluationResult>();
    }

    private static boolean isHidden(List<EvaluationResult> results) {
        for (EvaluationResult r : results) {
            // A single acting hide result is enough to hide the question.
            if (r.shouldAct() && Action.TYPE_HIDE.equals(r.getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The QuestionWidget subclass of the widgets package that the question's appearance names,
     * else a StringWidget.
     */
    static QuestionWidget createWidget(Context context, FormEntryPrompt prompt) {
        String appearance = prompt.getAppearanceHint();
        if (appearance != null && appearance.trim().length() > 0) {
            try {
                // The appearance is taken as a class name in the widgets package: "DateWidget"
                // loads org.raltalor.collect.android.widgets.DateWidget, which must have a
                // (Context, FormEntryPrompt) constructor.
                Class<?> widget = Class.forName(WIDGETS_PACKAGE + appearance.trim());
                // A class that is not a QuestionWidget falls through to StringWidget without a log
                // entry.
                if (QuestionWidget.class.isAssignableFrom(widget)) {
                    return (QuestionWidget) widget.getConstructor(Context.class, FormEntryPrompt.class)
                            .newInstance(context, prompt);
                }
            } catch (ReflectiveOperationException e) {
                // A missing class, a missing constructor or a failing constructor all land here.
                Log.w(TAG, "No widget " + appearance + ", using StringWidget", e);
            }
        }
        return new StringWidget(context, prompt);
    }

    /**
     * Writes the instance file and its row, and returns the row's URI to the caller.
     */
    private void saveAndFinish(String status, int resultCode) {
        try {
            // The file is written first; if that fails, the row is left untouched and the activity
            // stays open.
            mFormController.saveInstance();
        } catch (IOException e) {
            Log.e(TAG, "Instance not saved", e);
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        // Starts from the form columns so that the instance row carries the form's metadata.
        ContentValues values = new ContentValues(mFormValues);
        values.put("instanceFilePath", mFormController.getInstancePath().getAbsolutePath());
        values.put("status", status);
        values.put("date", System.currentTimeMillis());
        // The first save of a new form inserts a row; an opened instance is updated in place.
        if (mInstanceUri == null) {
            mInstanceUri = getContentResolver().insert(InstanceProviderAPI.InstanceColumns.CONTENT_URI, values);
        } else {
            getContentResolver().update(mInstanceUri, values, null, null);
        }
        // The form is done, so the shared controller is cleared.
        Collect.getInstance().setFormController(null);
        // The caller receives the instance row URI as the result data.
        setResult(resultCode, new Intent().setData(mInstanceUri));
        finish();
    }
}
