/*
 * Lets a user enter one coordinate, latitude or longitude as the appearance hint chooses, through
 * three number pickers and a pair of hemisphere radio buttons. The value is entered either as
 * degrees-minutes-seconds or as degrees and minutes with a fixed number of fraction digits. The
 * constructor builds the pickers and buttons, then setAnswer splits any stored string back into
 * them. getAnswer joins the current picker values and the checked hemisphere into a string of the
 * same shape, so a stored answer is read back into the same pickers. The buttons and pickers lists
 * are used for building, clearing, answer reading and long-press forwarding, and
 * setPrepopulationTime reveals an extra line showing a time and the stored answer.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.simonvt.numberpicker.NumberPicker;

import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.StringData;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.R;

/**
 * Displays a widget for users to select GPS coordinates manually, either as
 * Degree - Minutes - Seconds like 10 Deg 3' 3'' N or as Decimal Minutes, like
 * 11 Deg 44.231' N. The widget will adapt its behavior and precision of values
 * depending on the provided appearance hints.
 */
public class LatLonWidget extends QuestionWidget implements CompoundButton.OnCheckedChangeListener {
    private static final String LOG_TAG = LatLonWidget.class.getSimpleName();

    private NumberPicker mDegPicker;
    private NumberPicker mMinPicker;
    /**
     * Holds whole seconds (0-59) in degrees-minutes-seconds mode. In decimal mode it holds the
     * minute fraction as an integer of secPrecision digits, so 123 at precision 3 stands for .123
     * of a minute.
     */
    private NumberPicker mSecPicker;
    private TextView mLocationDateText;
    /**
     * Digits after the decimal point of the minutes in decimal mode; stays 2 unless the appearance
     * hint supplies an integer.
     */
    private int secPrecision = 2;

    private boolean isLatitude;
    private boolean isDecimalMinutes;

    /**
     * The first button is N or E and the second is S or W; getHem and setAnswer find a button by
     * its text.
     */
    ArrayList<RadioButton> buttons = new ArrayList<RadioButton>();
    /**
     * Filled in degrees, minutes, seconds order; the layout loop uses each picker's position to
     * choose its label and spacing.
     */
    ArrayList<NumberPicker> pickers = new ArrayList<NumberPicker>();

    public LatLonWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);

        // Defines the format of the location and how the answer should given
        // depending on hints provided on the question
        String appearance = prompt.getAppearanceHint();
        // Both flags are substring checks on the same hint, so one hint can set either, both or
        // neither.
        isLatitude = appearance.contains("lat");
        isDecimalMinutes = appearance.contains("decimal");

        if (isDecimalMinutes) {
            try {
                // The precision is the text after the last hyphen, so a hint ending "-3" gives 3
                // digits. With no hyphen, lastIndexOf gives -1 and the whole hint is parsed, which
                // throws; the exception is caught and the default of 2 stays.
                secPrecision = Integer.parseInt(appearance.substring(appearance.lastIndexOf("-") + 1));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // A radio group to choose between N S and E W
        RadioGroup roboGroup = new RadioGroup(getContext());
        roboGroup.setOrientation(RadioGroup.VERTICAL);

        RadioButton north = new RadioButton(getContext());
        if (isLatitude) {
            north.setText("N");
        } else {
            north.setText("E");
        }
        north.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAnswerFontsize);
        north.setTag(0);
        north.setId(QuestionWidget.newUniqueId());
        north.setEnabled(!prompt.isReadOnly());
        north.setFocusable(!prompt.isReadOnly());
        north.setGravity(Gravity.CENTER_VERTICAL);
        buttons.add(north);
        // Both buttons also sit in roboGroup, but this listener keeps at most one checked itself,
        // as onCheckedChanged shows.
        north.setOnCheckedChangeListener(this);

        RadioButton south = new RadioButton(getContext());
        if (appearance.contains("lat")) {
            south.setText("S");
        } else {
            south.setText("W");
        }
        south.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAnswerFontsize);
        south.setTag(0);
        south.setId(QuestionWidget.newUniqueId());
        south.setEnabled(!prompt.isReadOnly());
        south.setFocusable(!prompt.isReadOnly());
        south.setGravity(Gravity.CENTER_VERTICAL);
        buttons.add(south);
        south.setOnCheckedChangeListener(this);

        roboGroup.addView(north);
        roboGroup.addView(south);
        roboGroup.setGravity(Gravity.CENTER_VERTICAL);

        // Define the NumberPickers.
        // Values will vary depending on the location
        mDegPicker = new NumberPicker(getContext());
        mMinPicker = new NumberPicker(getContext());
        mSecPicker = new NumberPicker(getContext());

        if (isLatitude) {
            // Degrees run 0-89 for latitude and 0-179 for longitude; the minimum of 0 is set for
            // every picker in the loop below.
            mDegPicker.setMaxValue(89);
        } else {
            mDegPicker.setMaxValue(179);
        }

        mMinPicker.setMaxValue(59);
        // In decimal mode the last picker spans every value with secPrecision digits, so precision
        // 3 gives 0-999. Otherwise, or for a precision of 0 or less, it holds seconds 0-59.
        mSecPicker.setMaxValue(isDecimalMinutes && secPrecision > 0 ? (int) Math.pow(10, secPrecision) - 1 : 59);

        pickers.add(mDegPicker);
        pickers.add(mMinPicker);
        pickers.add(mSecPicker);

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout secs = new LinearLayout(getContext());
        secs.setOrientation(LinearLayout.HORIZONTAL);
        secs.setPadding(0, 7, 0, 0);

        // One params object is shared by the label, the picker and the column of each entry, and
        // it is replaced below for the second and third pickers in decimal mode.
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
        params1.setMargins(10, 0, 10, 0);

        int index = 0;
        for (NumberPicker picker : pickers) {
            picker.setOrientation(NumberPicker.VERTICAL);
            picker.setMinValue(0);
            picker.setId(QuestionWidget.newUniqueId());
            picker.setEnabled(!prompt.isReadOnly());
            picker.setFocusable(!prompt.isReadOnly());

            LinearLayout picker_labels = new LinearLayout(getContext());
            picker_labels.setOrientation(LinearLayout.VERTICAL);
            picker_labels.setGravity(Gravity.TOP);

            TextView tvlabel = new TextView(getContext());

            switch (index) {
                case 0:
                    tvlabel.setText(getContext().getString(R.string.location_degrees));
                    break;
                case 1:
                    tvlabel.setText(!isDecimalMinutes ? getContext().getString(R.string.location_minutes) : getContext()
                            .getString(R.string.location_decimal_min));
                    break;
                case 2:
                    // In decimal mode the third column gets no label, because the dot added after
                    // the minutes column marks it as the fraction.
                    if (!isDecimalMinutes) {
                        tvlabel.setText(getContext().getString(R.string.location_seconds));
                    }
                    break;
            }

            if (index != 0 && isDecimalMinutes) {
                // A narrow weight for the minutes and fraction columns in decimal mode, so both
                // fit beside the dot separator.
                params1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.2f);
                params1.setMargins(10, 0, 1, 0);
            }

            picker_labels.addView(tvlabel, params1);
            picker_labels.addView(picker, params1);
            secs.addView(picker_labels, params1);

            // Since we don't use seconds and are using decimal minutes, we add a
            // dot separator
            if (index == 1 && isDecimalMinutes) {
                LinearLayout.LayoutParams dotLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 0.1f);
                TextView dot = new TextView(getContext());
                dot.setText(".");
                dot.setGravity(Gravity.CENTER);
                dot.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAnswerFontsize);
                secs.addView(dot, dotLP);
            }
            index++;
        }

        // Add the N S or E W radio group
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1.0f);
        params2.setMargins(10, 0, 10, 0);
        secs.addView(roboGroup, params2);

        // Runs only after all pickers and buttons exist, since it writes into them.
        setAnswer();

        // Set gravity to the left
        mLocationDateText = new TextView(getContext());
        // Stays hidden until setPrepopulationTime has both a time and a stored answer.
        mLocationDateText.setVisibility(View.GONE);
        setGravity(Gravity.LEFT);
        linearLayout.addView(secs);
        linearLayout.addView(mLocationDateText, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        addView(linearLayout);

    }

    // Split the value we receive from the form back into the 3 NumberPickers and
    // the Radio Button group.
    private void setAnswer() {
        if (mPrompt.getAnswerValue() != null) {
            String answer = (String) ((StringData) mPrompt.getAnswerValue()).getValue();
            Log.d("LatLonWidget", "Value: " + answer);
            // A decimal answer such as "N 05° 03.123'" splits into 3 parts, and a seconds answer
            // such as "N 05° 03' 04''" into 4; containsSeconds tests for the second shape.
            String[] parsed = answer.split(" ");
            boolean containsSeconds = parsed.length == 4;

            // With fewer than three parts the widget is left as built: no hemisphere checked and
            // every picker at 0.
            if (parsed != null && parsed.length > 2) {

                for (int i = 0; i < buttons.size(); i++) {
                    RadioButton c = buttons.get(i);
                    // A hemisphere text that matches neither button leaves both unchecked, so
                    // getAnswer later returns null.
                    if (c.getText().equals(parsed[0])) {
                        c.setChecked(true);
                        break;
                    }
                }

                mDegPicker.setValue(Integer.valueOf(parsed[1].replace("°", "")));

                // Covers every mix of stored shape and widget mode except a seconds answer shown
                // in seconds mode, which the else branch copies straight across.
                if (isDecimalMinutes || !containsSeconds) {

                    int intValue = 0;

                    if (containsSeconds) {
                        // The stored value has whole minutes and seconds but is shown as decimal
                        // minutes; the seconds are turned into a fraction further down.
                        intValue = Integer.valueOf(parsed[2].replace("'", ""));
                    } else {
                        // floor keeps only the whole minutes, so "03.123'" gives 3.
                        intValue = (int) Math.floor(Double.parseDouble(parsed[2].replace("'", "").trim()));
                    }

                    mMinPicker.setValue(intValue);
                    int decPart = 0;
                    if (isDecimalMinutes && !containsSeconds) {
                        // Takes the digits after the point at the widget's precision: 3.123 at
                        // precision 3 gives round(3123) % 1000 = 123. Extra digits are rounded, so
                        // 3.1239 gives 3124 % 1000 = 124.
                        decPart = (int) (Math.round((Double.parseDouble(parsed[2].replace("'", "").trim())) * Math.pow(10, secPrecision)) % Math.pow(10, secPrecision));
                    } else if (!containsSeconds) {
                        // A stored minute fraction becomes seconds when this picker holds seconds.
                        decPart = (int) Math.min(59, Math.round((Double.parseDouble(parsed[2].replace("'", "").trim()) - intValue) * 60));
                    } else {
                        // Turns seconds into a fraction of a minute with secPrecision digits,
                        // truncated: 30 seconds at precision 2 gives 30 * 100 / 60 = 50, and 10
                        // seconds gives 16.
                        decPart = (int) (((Integer.valueOf(parsed[3].replace("'", ""))) * Math.pow(10, secPrecision)) / 60);
                    }
                    mSecPicker.setValue(decPart);
                } else {
                    // A straight copy; replace strips both quote marks from a seconds part such as
                    // "04''".
                    mMinPicker.setValue(Integer.valueOf(parsed[2].replace("'", "")));
                    mSecPicker.setValue(Integer.valueOf(parsed[3].replace("'", "")));
                }

            }
        } else {
            clearAnswer();
        }

    }

    @Override
    public void clearAnswer() {
        // One break is enough because onCheckedChanged never leaves more than one button checked.
        for (RadioButton c : buttons) {
            if (c.isChecked()) {
                c.setChecked(false);
                break;
            }
        }
        mDegPicker.setValue(0);
        mMinPicker.setValue(0);
        mSecPicker.setValue(0);
    }

    @Override
    public IAnswerData getAnswer() {
        // Focus is dropped before the pickers are read, so input typed into a picker's text field
        // is applied to its value first.
        clearNumberPickersFocus();

        // With no checked hemisphere, getHem returns "" and null is returned even if the pickers
        // are set, so the question counts as unanswered.
        if (getHem() != null && !getHem().equals("")) {
            if (isDecimalMinutes) {
                // Degrees are padded to 2 digits for latitude and 3 for longitude, and the
                // fraction to secPrecision digits. E, 5, 3 and 7 at precision 3 give "E 005°
                // 03.007'", which setAnswer reads back as minutes 3 and fraction 7.
                return new StringData(getHem() + " " + String.format("%0" + (isLatitude ? "2d" : "3d"), mDegPicker.getValue()) + "° "
                        + String.format("%02d", mMinPicker.getValue()) + "." + String.format("%0" + secPrecision + "d", mSecPicker.getValue()) + "'");
            } else {
                // Produces the four-part form, such as "N 05° 03' 04''", which setAnswer
                // recognises by its part count.
                return new StringData(getHem() + " " + String.format("%0" + (isLatitude ? "2d" : "3d"), mDegPicker.getValue()) + "° "
                        + String.format("%02d", mMinPicker.getValue()) + "' " + String.format("%02d", mSecPicker.getValue()) + "''");
            }
        } else {
            return null;
        }
    }

    private void clearNumberPickersFocus() {
        mDegPicker.clearFocus();
        mMinPicker.clearFocus();
        mSecPicker.clearFocus();
        this.clearFocus();
    }

    @Override
    public void setFocus(Context context) {
        // Hide the soft keyboard if it's showing.
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only hides the keyboard; it does not move focus to any picker.
        inputManager.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Returns the text of the first checked button, or "" when none is checked; getAnswer depends
     * on the empty value to return null.
     */
    public String getHem() {
        for (int i = 0; i < buttons.size(); i++) {
            RadioButton c = buttons.get(i);
            if (c.isChecked()) {
                return (String) c.getText();
            }
        }
        return "";
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking the other buttons fires this listener again with isChecked false, and this
        // test makes that call do nothing.
        if (isChecked) {
            for (RadioButton c : buttons) {
                if (c.isChecked()) {
                    if (buttonView != c) {
                        c.setChecked(false);
                    }
                }
            }
        }
    }

    @Override
    public void cancelLongPress() {
        super.cancelLongPress();
        // Forwards to the same pickers and buttons that receive the listener in
        // setOnLongClickListener.
        mDegPicker.cancelLongPress();
        mMinPicker.cancelLongPress();
        mSecPicker.cancelLongPress();

        for (RadioButton c : buttons) {
            c.cancelLongPress();
        }
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        // The listener goes only to the pickers and buttons; super is not called, so the widget
        // itself gets none.
        mDegPicker.setOnLongClickListener(l);
        mMinPicker.setOnLongClickListener(l);
        mSecPicker.setOnLongClickListener(l);

        for (RadioButton c : buttons) {
            c.setOnLongClickListener(l);
        }
    }
    
    public void setPrepopulationTime(long prepopulationTime) {
        // display prepopulation date and time
        // only if prepopulation time and answer value exist
        if (prepopulationTime > 0 && mPrompt.getAnswerValue() != null) {
            // The pattern gives hour and minute, time zone, weekday, month, day and year, with
            // English names whatever the device locale.
            String date = (new SimpleDateFormat("HH:mm z EEE MMM dd yyyy", Locale.ENGLISH)).format(new Date(prepopulationTime));
            String answer = mPrompt.getAnswerValue().getDisplayText();
            Log.d(LOG_TAG, "Displaying prepopulation date/time " + date + " " + answer);
            // The string resource receives the formatted date first and the answer's display text
            // second.
            mLocationDateText.setText(getContext().getString(R.string.prepopulation_time_string, date, answer));
            mLocationDateText.setVisibility(View.VISIBLE);
        }
    }
}
