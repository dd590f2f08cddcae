/*
 * Extends the text widget for typed numeric answers: its key listener accepts only digits, '.',
 * '-', '+', space and comma, and a saved numeric answer is shown in its string form. The optional
 * "digits" attribute sets a width for zero-padding the answer. When the text is not a plain
 * integer, the answer keeps it as typed.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;

import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.StringData;
import org.javarosa.form.api.FormEntryPrompt;

public class StringNumberWidget extends StringWidget {

    private static final String DIGITS = "digits";
    /**
     * -1 means no padding; a missing or non-numeric digits attribute falls back to -1 through the
     * catch below.
     */
    private int digit = -1;

    public StringNumberWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt, true);

        mAnswer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAnswerFontsize);
        mAnswer.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED);
        mAnswer.setHorizontallyScrolling(false);
        mAnswer.setSingleLine(false);
        mAnswer.setKeyListener(new DigitsKeyListener() {

            @Override
            protected char[] getAcceptedChars() {
                return new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.', '-', '+', ' ', ','};
            }
        });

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
            if (prompt.getAnswerValue().getValue() instanceof Integer || prompt.getAnswerValue().getValue() instanceof Double)
            {
                // A saved Double is shown in Java's string form, so 3.0 appears as "3.0" rather
                // than being truncated.
                s = String.valueOf(prompt.getAnswerValue().getValue());
            }
            else {
                s = (String) prompt.getAnswerValue().getValue();
            }
        }

        if (s != null) {
            mAnswer.setText(s);
        }

        setupChangeListener();
    }

    @Override
    public IAnswerData getAnswer() {
        // Empty text gives a null answer, not an empty string.
        String s = mAnswer.getText().toString();
        StringData data = null;
        try {
            if (s != null && !s.equals("")) {
                // With digit=4, "12" becomes "0012". Text that is not a plain integer, such as
                // "12.5", makes parseInt fail, and the text is then kept as typed.
                if (this.digit < 1)
                    data = new StringData(s);
                else
                    data = new StringData(String.format("%0" + this.digit + "d", Integer.parseInt(s)));
            } else data = null;
        }catch (Exception e)
        {
            data = new StringData(s);
        }
        return data;
    }
}
