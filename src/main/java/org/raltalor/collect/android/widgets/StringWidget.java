/*
 * Shows a free-text question as an EditText under the question text and maps its text to a
 * StringData answer, with empty text read as no answer. The public constructor passes derived as
 * false so the saved answer is shown, and only it attaches a watcher that pushes every edit into
 * the form through refreshWidgets.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.widget.EditText;

import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.StringData;
import org.javarosa.form.api.FormEntryPrompt;

/**
 * Free-text answer in an EditText.
 */
public class StringWidget extends QuestionWidget {

    protected EditText mAnswer;

    public StringWidget(Context context, FormEntryPrompt prompt) {
        this(context, prompt, false);
        // Attached after the constructor chain has set the saved text, so filling it in does not
        // trigger a save.
        setupChangeListener();
    }

    /**
     * @param derived true for subclasses, which show the saved answer in their own format
     */
    protected StringWidget(Context context, FormEntryPrompt prompt, boolean derived) {
        super(context, prompt);
        mAnswer = new EditText(context);
        mAnswer.setId(QuestionWidget.newUniqueId());
        mAnswer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAnswerFontsize);
        // Subclasses pass derived as true and show the answer in their own format; a null saved
        // answer leaves the field empty.
        if (!derived && prompt.getAnswerText() != null) {
            mAnswer.setText(prompt.getAnswerText());
        }
        // Read-only questions still show their answer but cannot be edited.
        mAnswer.setEnabled(!prompt.isReadOnly());
        addView(mAnswer);
    }

    /**
     * Keeps the form's answer in step with the text as it is typed.
     */
    protected void setupChangeListener() {
        mAnswer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, saving the current text as the answer, or null once the
                // field is emptied.
                refreshWidgets();
            }
        });
    }

    @Override
    public IAnswerData getAnswer() {
        String s = mAnswer.getText().toString();
        // Empty text maps to null, so a cleared field counts as unanswered rather than as an empty
        // string.
        return s.length() == 0 ? null : new StringData(s);
    }

    @Override
    public void clearAnswer() {
        // With the watcher attached, this edit also saves null into the form.
        mAnswer.setText(null);
    }

    @Override
    public void setFocus(Context context) {
        mAnswer.requestFocus();
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        mAnswer.setOnLongClickListener(l);
    }

    @Override
    public void cancelLongPress() {
        super.cancelLongPress();
        // The long-click listener sits on the EditText, so its pending press is cancelled as well.
        mAnswer.cancelLongPress();
    }
}
