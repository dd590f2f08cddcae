/*
 * Shows a single numeric text field for a decimal question, filled from the stored answer and read
 * back as a decimal answer. The constructor restricts what can be typed into the inherited answer
 * field, then formats any stored number into it. getAnswer parses the current text each time it is
 * called, so the field's text is the only state kept between display and save.
 */
package org.raltalor.collect.android.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;

import java.text.NumberFormat;

import org.javarosa.core.model.data.DecimalData;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.form.api.FormEntryPrompt;

/**
 * A Decimal widget. It is essentially a Android EditView that does not allow
 * entry of characters that would not parse into an Double.
 * 
 */
@SuppressLint("ViewConstructor")
public class DecimalWidget extends StringWidget {

    /**
     * Returns the stored answer as a Double, or null when there is no answer or its value is null;
     * an Integer answer such as 5 is widened to 5.0.
     */
    private Double getDoubleAnswerValue() {

        Double d = null;

        IAnswerData dataHolder = mPrompt.getAnswerValue();

        if (dataHolder != null) {
            Object dataValue = dataHolder.getValue();
            if (dataValue != null) {
                // could be an integer or a double apparently...
                if (dataValue instanceof Integer) {
                    d = ((Integer) dataValue).doubleValue();
                } else {
                    d = (Double) dataValue;
                }
            }
        }
        return d;
    }

    public DecimalWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt, true);

        mAnswer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAnswerFontsize);
        mAnswer.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
        mAnswer.setHorizontallyScrolling(false);
        mAnswer.setSingleLine(false);
        // Accepts digits plus a sign and a decimal point, so letters and grouping characters
        // cannot be typed.
        mAnswer.setKeyListener(new DigitsKeyListener(true, true));
        InputFilter[] fa = new InputFilter[1];
        // Caps the text at 15 characters, matching the 15-digit limits used when formatting below.
        fa[0] = new InputFilter.LengthFilter(15);
        mAnswer.setFilters(fa);
        Double d = getDoubleAnswerValue();

        // format and display them double for this question...
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(15);
        nf.setMaximumIntegerDigits(15);
        // Grouping is off so a value like 12345.5 is not shown as "12,345.5", which would not
        // parse back.
        nf.setGroupingUsed(false);

        if (d != null) {
            // In a locale with a decimal comma, 2.5 formats as "2,5"; replacing the comma gives
            // "2.5", which Double.parseDouble accepts.
            String df = nf.format(d);
            // truncates 5.000 to 5...
            df = df.replace(',', '.'); // cope with comma as decimal point
            // separator...
            d = Double.parseDouble(df);
            mAnswer.setText(d.toString());
        }

        if (prompt.isReadOnly()) {
            setBackgroundDrawable(null);
            setFocusable(false);
            setClickable(false);
        }

        setupChangeListener();
    }

    @Override
    public IAnswerData getAnswer() {

        String s = mAnswer.getText().toString();

        DecimalData data = null;

        // Empty text gives a null answer, and text that does not parse, such as a lone "-" or ".",
        // is caught and also gives null.
        if (s != null && !s.equals("")) {
            try {
                data = new DecimalData(Double.valueOf(s));
            } catch (Exception e) {

            }
        }

        return data;
    }

}
