/*
 * A dialog holding a number picker limited to a minimum and maximum. Pressing Set hands the picked
 * value to a ValueSetListener and then dismisses. The range and the current value survive
 * recreation through the saved instance state.
 */
package com.belvaren.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvaren.demo.R;
import com.belvaren.ui.widget.StyleableButton;

import net.simonvt.numberpicker.NumberPicker;

public class NumberPickerDialog extends android.support.v4.app.DialogFragment implements View.OnClickListener {

    /**
     * Null until onCreateView inflates the layout.
     */
    private NumberPicker numberPicker = null;

    private int minValue = 0;
    private int maxValue = 100;
    private int initialValue = 0;
    private ValueSetListener listener;
    private StyleableButton setButton;

    private static final String STATE_MIN_VALUE = "minValue";
    private static final String STATE_MAX_VALUE = "maxValue";
    private static final String STATE_VALUE = "value";

    public NumberPickerDialog() {
        super();
    }

    /**
     * The range and current value are kept in the saved instance state; the listener is not. The
     * no-argument constructor gives a range of 0 to 100, a start value of 0 and no listener.
     */
    public NumberPickerDialog(int minValue, int maxValue, int initialValue, ValueSetListener listener) {
        super();
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.initialValue = initialValue;
        this.listener = listener;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(0, R.style.Theme_Sherlock_Dialog);
        if (savedInstanceState != null) {
            // Saved values override the constructor values or defaults. A missing key falls back
            // to the current field value.
            minValue = savedInstanceState.getInt(STATE_MIN_VALUE, minValue);
            maxValue = savedInstanceState.getInt(STATE_MAX_VALUE, maxValue);
            initialValue = savedInstanceState.getInt(STATE_VALUE, initialValue);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_MIN_VALUE, minValue);
        outState.putInt(STATE_MAX_VALUE, maxValue);
        // The picker's current value is saved rather than initialValue, so a rotation keeps the
        // user's choice. Before the view exists, initialValue is saved instead.
        outState.putInt(STATE_VALUE, numberPicker != null ? numberPicker.getValue() : initialValue);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_numberpicker, container, false);
        numberPicker = (NumberPicker) view.findViewById(R.id.numberPicker);
        // The range is set before the value so the starting value falls within the new bounds.
        numberPicker.setMinValue(minValue);
        numberPicker.setMaxValue(maxValue);
        numberPicker.setValue(initialValue);

        setButton = (StyleableButton) view.findViewById(R.id.btn_numberPickerDialog_set);
        setButton.setOnClickListener(this);

        return view;
    }

    /**
     * Works only after onCreateView has created the picker. The value is not copied to
     * initialValue; onSaveInstanceState reads it from the picker instead.
     */
    public void setValue(int value) {
        numberPicker.setValue(value);
    }

    /**
     * The only way to give a listener to an instance made with the no-argument constructor, which
     * is what the system uses when it recreates the fragment.
     */
    public void setListener(ValueSetListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_numberPickerDialog_set: {
                // The value is passed on only if a listener has been set, through the constructor
                // or setListener.
                if (listener != null) {
                    listener.onValueSet(numberPicker.getValue());
                }
                dismiss();
                break;
            }
            default: break;
        }
    }

    public static interface ValueSetListener {
        public void onValueSet(int value);
    }

}
