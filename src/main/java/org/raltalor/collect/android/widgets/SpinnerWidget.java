/*
 * Shows a select-one question as a drop-down whose last entry stands for "no answer". The
 * constructor loads the items, sorts them when asked, and for the "ecuador_unit" option works out
 * a selected unit and its allowed units. It then fills the labels and, in that case, the list of
 * allowed item indexes, and wraps everything in the inner adapter. When that index list is
 * non-empty, the adapter's count, both row views, getAnswer and the selection log all map spinner
 * positions through it to item indexes. The reload flag lets the first selection callback after a
 * programmatic preset skip refreshWidgets.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.javarosa.core.model.SelectChoice;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.SelectOneData;
import org.javarosa.core.model.data.helper.Selection;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.Collect;
import org.raltalor.collect.android.R;
import org.raltalor.collect.android.utilities.CuracaoFormsUtils;

public class SpinnerWidget extends QuestionWidget implements AdapterView.OnItemSelectedListener {

    /**
     * Names of extra question attributes read in the constructor: ORDER takes ASC or DESC for
     * sorting, OPTION switches on unit filtering for "ecuador_unit", and FONT is an integer taken
     * off the font size.
     */
    private final static String ORDER = "order";
    private final static String OPTION = "option";
    private final static String FONT = "font";
    private static final int BROWN = 0xFF936931;
    /**
     * Text colour of the last, no-answer entry in both the collapsed view and the drop-down.
     */
    private static final int GRAY = 0xFF616161;
    Spinner spinner;
    protected String[] choices;
    private static final String LOG_TAG = SpinnerWidget.class.getSimpleName();
    List<SelectChoice> mItems;
    protected FormEntryPrompt mPrompt;
    /**
     * Indexes into mItems of the allowed choices, in item order; spinner position k shows item
     * get(k). When empty, spinner positions equal item indexes.
     */
    protected ArrayList<Integer> mCuracaoItemPositions = new ArrayList<>();
    /**
     * When true, the next onItemSelected calls refreshWidgets; fillInPreviousAnswer sets it false
     * before its own setSelection so that one callback only resets it.
     */
    private boolean reload = true;
    /**
     * Set only on the ecuador_unit path; when non-null, setChoices fills the position list and
     * fillInPreviousAnswer always selects position 0.
     */
    private String selectedUnit = null;
    public ArrayList<String> allowedUnits = new ArrayList<>();

    public SpinnerWidget(Context context, FormEntryPrompt prompt, boolean autoAdvance) {
        super(context, prompt);

        this.mPrompt = prompt;

        spinner = new Spinner(context);
        // Handed to enforceEcuadorWeightUnits and then read by getUnitsOfSameCategory on the
        // ecuador_unit path.
        HashMap<String, String> unitToWeight = new HashMap<>();
        mCuracaoItemPositions = new ArrayList<>();

        // Must run first, because sorting, the size of the choices array and every later lookup
        // read mItems.
        setItems(context, prompt, autoAdvance);

        // Any other value of the attribute, or none, keeps the items in their loaded order.
        String appearance = prompt.getQuestion().getAdditionalAttribute(null, ORDER);
        if (appearance != null && (appearance.equals("ASC") || appearance.equals("DESC"))) {
            sortItemsAlphabetically(prompt, mItems, appearance);
        }

        String option = prompt.getQuestion().getAdditionalAttribute(null, OPTION);
        // A non-numeric FONT value falls back to 0; for example, FONT "4" with a question font
        // size of 20 gives drop-down text of size 16.
        int adjustFont = 0;
        if(prompt.getQuestion().getAdditionalAttribute(null,FONT)!=null)
        {
            try
            {
                adjustFont = Integer.valueOf(prompt.getQuestion().getAdditionalAttribute(null,FONT));
            }
            catch(NumberFormatException nfe)
            {
                adjustFont = 0;
            }
        }

        // Only the exact value "ecuador_unit" turns on unit filtering.
        if (option != null && option.length() != 0 && option.equals("ecuador_unit")) {
            selectedUnit = CuracaoFormsUtils.enforceEcuadorWeightUnits(getContext(), mItems, mPrompt, unitToWeight);
            allowedUnits = CuracaoFormsUtils.getUnitsOfSameCategory(unitToWeight, selectedUnit);
            Log.d(LOG_TAG, "Selected unit: " + selectedUnit);
            Log.d(LOG_TAG, "Allowed units: " + allowedUnits);
        }

        // Now create the UI elements for it...
        choices = new String[mItems.size() + 1]; // "Clear answer"
        // Runs after the unit block because it reads selectedUnit and allowedUnits to build the
        // position list.
        setChoices(prompt);
        // The extra last slot is the no-answer entry; the collapsed view shows this label, while
        // the drop-down row shows the clear_answer text instead.
        choices[mItems.size()] = getContext().getString(R.string.select_one);

        // A text unit of 1 is TypedValue.COMPLEX_UNIT_DIP, so the size is in density-independent
        // pixels.
        SpinnerAdapter adapter = new SpinnerAdapter(getContext(), android.R.layout.simple_spinner_item, choices, 1, mQuestionFontsize-adjustFont);
        spinner.setAdapter(adapter);
        spinner.setPrompt(prompt.getQuestionText());
        spinner.setEnabled(!prompt.isReadOnly());
        spinner.setFocusable(!prompt.isReadOnly());

        // Fill in previous answer
        fillInPreviousAnswer();

        // Registered after the preset selection; the reload flag set there makes the callback for
        // that selection skip refreshWidgets.
        spinner.setOnItemSelectedListener(SpinnerWidget.this);
        addView(spinner);
    }

    public SpinnerWidget(Context context, FormEntryPrompt prompt) {
        this(context, prompt, false);
    }

    /**
     * Reads the saved answer as either a Selection or a plain String. With no answer, it selects
     * the last entry. With unit filtering on, it selects position 0 whatever was saved. Otherwise
     * it selects the item whose value matches; if none matches, nothing is set and reload stays
     * true.
     */
    public void fillInPreviousAnswer() {
        String s = null;
        if (mPrompt.getAnswerValue() != null) {
            Object a = mPrompt.getAnswerValue().getValue();
            // For out-of-range values loaded from a different language,
            // getValue returns null, so guard against the possibility here.
            if (a instanceof Selection) {
                s = ((Selection) a).getValue();
            } else {
                s = (String) a;
            }
        }

        if (s != null) {
            if (selectedUnit != null) {
                // Position 0 maps through the position list to the first allowed item.
                spinner.setSelection(0);
            } else {
                for (int i = 0; i < mItems.size(); i++) {
                    if (mItems.get(i).getValue().equals(s)) {
                        reload = false;
                        spinner.setSelection(i);
                    }
                }
            }
        } else {
            reload = false;
            spinner.setSelection(spinner.getCount() - 1);
        }
    }

    /**
     * Positions are added in item order. For example, allowed items at indexes 2 and 5 give the
     * list [2, 5], an adapter count of 3, position 1 showing item 5, and position 2 as the
     * no-answer entry.
     */
    public void setChoices(FormEntryPrompt prompt) {
        for (int i = 0; i < mItems.size(); i++) {
            choices[i] = prompt.getSelectChoiceText(mItems.get(i));
            if (selectedUnit != null &&
                    CuracaoFormsUtils.isAllowedUnit(choices[i], allowedUnits)) {
                mCuracaoItemPositions.add(i);
            }
        }
    }

    public void setItems(Context context, FormEntryPrompt prompt, Boolean autoAdvance) {
        mItems = getDynamicItems(context, prompt, autoAdvance);
    }

    @Override
    public IAnswerData getAnswer() {
        // -1 means nothing is selected, and the last position is the no-answer entry; both give a
        // null answer.
        int i = spinner.getSelectedItemPosition();
        SelectOneData mAnswer;
        if (i == -1 || i == spinner.getCount() - 1) {
            mAnswer = null;
        } else {

            // Adapt the index in case Curacao must pick from a limited set of elements.
            if (mCuracaoItemPositions.size() > 0 &&
                    i < mCuracaoItemPositions.size())
                i = mCuracaoItemPositions.get(i);

            SelectChoice sc = mItems.get(i);
            // In the case of Ecuador we need to extract the choice from the labels
            if (mCuracaoItemPositions.size() > 0 && (!spinner.getItemAtPosition(i).toString().equals(sc.getLabelInnerText()))) {
                for (int j = 0; j < mItems.size(); j++) {
                    if (mItems.get(j) != null && mItems.get(j).getLabelInnerText()!=null && mItems.get(j).getLabelInnerText().equals(spinner.getItemAtPosition(i).toString())) {
                        sc = mItems.get(j);
                        break;
                    }
                }
            }
            mAnswer = new SelectOneData(new Selection(sc));
        }
        return mAnswer;
    }

    @Override
    public void clearAnswer() {
        // Selecting the last position makes getAnswer return null.
        spinner.setSelection(spinner.getCount() - 1); // see SpinnerAdapter.getView()...
    }

    @Override
    public void setFocus(Context context) {
        // Hide the soft keyboard if it's showing.
        InputMethodManager inputManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }

    /**
     * Items is the widget's choices array. Its count, and the index of every non-last row, follow
     * mCuracaoItemPositions when that list is non-empty.
     */
    private class SpinnerAdapter extends ArrayAdapter<String> {

        String[] items = new String[]{};
        Context context;

        float textSize;
        int textUnit;

        public SpinnerAdapter(Context context, int resource, String[] items, int textUnit, float textSize) {
            super(context, resource, items);
            this.items = items;
            this.context = context;
            this.textUnit = textUnit;
            this.textSize = textSize;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                // The drop-down row uses a custom layout; the collapsed view uses the platform's
                // simple_spinner_item.
                convertView = inflater.inflate(R.layout.custom_spinner_item, parent, false);
            }

            TextView txtView = (TextView) convertView.findViewById(android.R.id.text1);
            txtView.setTextSize(textUnit, textSize);
            txtView.setBackgroundColor(Color.WHITE);
            txtView.setPadding(10,10,10,10);

            // The last drop-down row always reads clear_answer in grey, with a light grey
            // background when it is the current selection.
            if (position == getCount() - 1) {
                txtView.setText(parent.getContext().getString(R.string.clear_answer));
                txtView.setTextColor(GRAY);
                txtView.setTypeface(null, Typeface.NORMAL);
                if (spinner.getSelectedItemPosition() == position) {
                    txtView.setBackgroundColor(Color.LTGRAY);
                }
            } else {
                // Adapt the index in case Curacao must pick from a limited set of elements.
                boolean isSelected = spinner.getSelectedItemPosition() == position;
                if (mCuracaoItemPositions.size() > 0 &&
                        position < mCuracaoItemPositions.size())
                    position = mCuracaoItemPositions.get(position);

                txtView.setText(items[position]);
                txtView.setTextColor(Color.BLACK);

                txtView.setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);

            }
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            } // else use the convertView provided

            // Adapt the index in case Curacao must pick from a limited set of elements.
            if (mCuracaoItemPositions.size() > 0) {
                // The last spinner position maps to the final choices slot, the select_one label.
                // A position past the list is logged and used without mapping.
                if (position != getCount()-1) {
                    if (position < mCuracaoItemPositions.size())
                        position = mCuracaoItemPositions.get(position);
                    else
                        Log.wtf(LOG_TAG, "Unexpected position: " + position + " Curacao list of positions: " + mCuracaoItemPositions.size());
                } else
                    position = items.length-1;
            }

            TextView txtView = (TextView) convertView.findViewById(android.R.id.text1);
            txtView.setText(items[position]);
            txtView.setTextSize(textUnit, textSize);
            // Normal entries are white in the collapsed view; the no-answer label is switched to
            // grey below.
            txtView.setTextColor(Color.WHITE);
            txtView.setTypeface(null, Typeface.NORMAL);

            if (position == items.length - 1) {
                txtView.setTextColor(GRAY);
                txtView.setTypeface(null, Typeface.NORMAL);
            }

            return convertView;
        }

        @Override
        public int getCount() {
            // With filtering, this is the allowed count plus one no-answer entry; otherwise it is
            // all items plus that entry.
            return mCuracaoItemPositions.size() > 0 ? mCuracaoItemPositions.size() + 1 : items.length;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int i, long j) {
        // Each selection hides the soft keyboard, then either refreshes the form or only re-arms
        // the reload flag.
        setFocus(getContext());

        Log.d(LOG_TAG, "Refresh: " + reload);
        if (reload) {
            refreshWidgets();
        } else {
            reload = true;
        }

        // See if this needs to be logged.
        // The last item in the list is the clear answer entry.
        if (i == spinner.getCount() - 1) {
            Collect.getInstance()
                    .getActivityLogger()
                    .logInstanceAction(this,
                            "onCheckedChanged.clearValue", "",
                            mPrompt.getIndex());
        } else {
            Collect.getInstance()
                    .getActivityLogger()
                    .logInstanceAction(this, "onCheckedChanged",
                            mItems.get(mCuracaoItemPositions.size() > 0 ? mCuracaoItemPositions.get(i) : i).getValue(), mPrompt.getIndex());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        // Long clicks are sent to the spinner, the child view that receives the touches.
        spinner.setOnLongClickListener(l);
    }

    @Override
    public void cancelLongPress() {
        super.cancelLongPress();
        spinner.cancelLongPress();
    }

    @Override
    public void unsetListeners() {
        super.unsetListeners();
        spinner.setOnLongClickListener(null);
    }

}
