package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.javarosa.core.model.SelectChoice;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.Collect;
import org.raltalor.collect.android.logic.FormController;

/**
 * A question of the form on screen: its text, then the answer views a subclass adds.
 */
public abstract class QuestionWidget extends LinearLayout {

    private static final AtomicInteger sNextId = new AtomicInteger(1);

    protected FormEntryPrompt mPrompt;
    protected final int mQuestionFontsize;
    protected final int mAnswerFontsize;
    protected TextView mQuestionText;

    public QuestionWidget(Context context, FormEntryPrompt prompt) {
        super(context);
        mPrompt = prompt;
        mQuestionFontsize = 21;
        mAnswerFontsize = mQuestionFontsize + 2;
        setOrientation(LinearLayout.VERTICAL);

        mQuestionText = new TextView(context);
        mQuestionText.setId(newUniqueId());
        mQuestionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mQuestionFontsize);
        mQuestionText.setText(prompt.getLongText());
        addView(mQuestionText);
    }

    /**
     * A view id not used by any layout resource (those start at 0x7f000000).
     */
    public static int newUniqueId() {
        return sNextId.getAndIncrement();
    }

    public FormEntryPrompt getPrompt() {
        return mPrompt;
    }

    public abstract IAnswerData getAnswer();

    public abstract void clearAnswer();

    public abstract void setFocus(Context context);

    @Override
    public abstract void setOnLongClickListener(OnLongClickListener l);

    /**
     * Drops the listeners the widget set on its views.
     */
    public void unsetListeners() {
        setOnLongClickListener(null);
    }

    /**
     * Orders the choices by their label text, "ASC" or "DESC".
     */
    protected void sortItemsAlphabetically(final FormEntryPrompt prompt, List<SelectChoice> items, String order) {
        final int sign = "DESC".equals(order) ? -1 : 1;
        Collections.sort(items, new Comparator<SelectChoice>() {
            @Override
            public int compare(SelectChoice a, SelectChoice b) {
                return sign * String.valueOf(prompt.getSelectChoiceText(a))
                        .compareToIgnoreCase(String.valueOf(prompt.getSelectChoiceText(b)));
            }
        });
    }

    /**
     * The choices the question offers.
     */
    protected List<SelectChoice> getDynamicItems(Context context, FormEntryPrompt prompt, Boolean autoAdvance) {
        return prompt.getSelectChoices();
    }

    /**
     * Puts the widget's current answer into the form being filled, so rules and later questions
     * see it; constraints are checked when the question is left.
     */
    public void refreshWidgets() {
        FormController formController = Collect.getInstance() == null ? null
                : Collect.getInstance().getFormController();
        if (formController != null) {
            formController.getmFormEntryController().saveAnswer(mPrompt.getIndex(), getAnswer(), true);
        }
    }
}
