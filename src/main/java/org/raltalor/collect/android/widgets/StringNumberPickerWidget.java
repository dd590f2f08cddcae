/*
 * Answers a whole-number question with a scroll picker bounded by the given minimum and maximum,
 * and stores the result as text. The constructor sets up the picker, reads the optional "digits"
 * width and presets any saved value. getAnswer zero-pads the value to that width when it is 1 or
 * more.
 */
package org.raltalor.collect.android.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import net.simonvt.numberpicker.NumberPicker;

import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.StringData;
import org.javarosa.form.api.FormEntryPrompt;

public class StringNumberPickerWidget extends QuestionWidget {

    private NumberPicker mNumberPicker;
    private int mMinValue;
    private int mMaxValue;
    private static final String DIGITS = "digits";
    /**
     * -1 means no padding; a missing or non-numeric digits attribute falls back to -1 through the
     * catch below.
     */
    private int digit = -1;
    boolean mReadOnly = false;

    @SuppressLint("NewApi")
    public StringNumberPickerWidget(Context context, FormEntryPrompt prompt, int min, int max) {
        super(context, prompt);

        mReadOnly = prompt.isReadOnly();

        mNumberPicker = new NumberPicker(getContext());
        mNumberPicker.setId(QuestionWidget.newUniqueId());
        mNumberPicker.setFocusable(!prompt.isReadOnly());
        mNumberPicker.setEnabled(!prompt.isReadOnly());
        mNumberPicker.setOrientation(NumberPicker.VERTICAL);

        mNumberPicker.setMinValue(min);
        mNumberPicker.setMaxValue(max);

        // The minimum is kept so clearAnswer can reset to it.
        mMinValue = min;
        mMaxValue = max;

        try {
            this.digit = Integer.parseInt(prompt.getQuestion().getAdditionalAttribute(null,DIGITS));
        }catch (Exception e)
        {
            this.digit = -1;
        }

        if (prompt.isReadOnly()) {
            setBackgroundDrawable(null);
            setFocusable(false);
            setClickable(false);
        }

        String s = null;
        if (prompt.getAnswerValue() != null) {
            // A saved Integer or Double is cut to its integer part, so 7.9 shows as 7; any other
            // value is cast to String and must parse as an integer below.
            if (prompt.getAnswerValue().getValue() instanceof Integer || prompt.getAnswerValue().getValue() instanceof Double)
            {
                s = String.valueOf(((Number) prompt.getAnswerValue().getValue()).intValue());
            }
            else {
                s = (String) prompt.getAnswerValue().getValue();
            }
        }

        if (s != null) {
            mNumberPicker.setValue(Integer.valueOf(s));
        }

        setGravity(Gravity.LEFT);
        addView(mNumberPicker);
    }

    @Override
    public IAnswerData getAnswer() {
        clearFocus();
        String s = String.valueOf(mNumberPicker.getValue());
        StringData data = null;
        try {
            if (s != null && !s.equals("")) {
                // With digit 3, the value 7 becomes "007" and -5 becomes "-05"; a digit below 1
                // keeps the plain number.
                if (this.digit < 1)
                    data = new StringData(s);
                else
                    data = new StringData(String.format("%0" + this.digit + "d", Integer.parseInt(s)));
            } else data = null;
        }catch (Exception e)
        {
            data = null;
        }
        return data;
    }

    @Override
    public void clearAnswer() {
        // The picker always holds a value, so clearing means going back to the minimum.
        mNumberPicker.setValue(mMinValue);
    }

    @Override
    public void setFocus(Context context) {
        mNumberPicker.requestFocus();
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft keyboard is shown only for editable questions and hidden for read-only ones.
        if (!mReadOnly) {
            imm.showSoftInput(mNumberPicker, 0);
        } else {
            imm.hideSoftInputFromWindow(mNumberPicker.getWindowToken(), 0);
        }
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        // Long clicks are sent to the picker, the child that receives the touches.
        mNumberPicker.setOnLongClickListener(l);

    }

    @Override
    public void cancelLongPress() {
        super.cancelLongPress();
        mNumberPicker.cancelLongPress();
    }
}
