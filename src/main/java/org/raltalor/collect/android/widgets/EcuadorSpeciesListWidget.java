/*
 * Builds one editable row per tray preference entry whose key starts with "Ecuador_", each row
 * holding a weight field, a unit label and a species label. The constructor first walks the form's
 * questions to fill lookup maps of species names, unit labels and sizes. It then creates rows from
 * the tray entries and calls setAnswer, which overwrites rows from a saved answer. getAnswer turns
 * the rows into newline-separated "species, weight, unit" lines, and setAnswer parses that same
 * format back. Both methods match saved lines to rows by position through the values map.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.grandcentrix.tray.AppPreferences;
import net.grandcentrix.tray.core.TrayItem;

import org.javarosa.core.model.FormDef;
import org.javarosa.core.model.FormIndex;
import org.javarosa.core.model.SelectChoice;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.StringData;
import org.javarosa.core.model.data.helper.Selection;
import org.javarosa.core.services.locale.Localizer;
import org.javarosa.form.api.FormEntryController;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.Collect;
import org.raltalor.collect.android.logic.FormController;

/**
 * Shows one editable weight row per species entry stored in the tray preferences.
 *
 */
public class EcuadorSpeciesListWidget extends QuestionWidget implements CompoundButton.OnCheckedChangeListener {
    /**
     * Radio buttons kept single-choice by onCheckedChanged and cleared by clearAnswer.
     */
    private ArrayList<RadioButton> buttons;
    private LinearLayout mView;
    private LinearLayout.LayoutParams mLayout;
    /**
     * Holds whichever question's choices were read last while the constructor scans the form.
     */
    private List<SelectChoice> mItems;
    private AppPreferences mTrayPrefs;
    /**
     * Size labels keyed by species code, an underscore and the choice value, for example "YFT_"
     * plus the value.
     */
    private HashMap<String, String> sizes;
    /**
     * Species code taken from between the last parentheses of a choice label, mapped to the text
     * before them.
     */
    private HashMap<String, String> species;
    /**
     * Unit choice value mapped to its displayed label.
     */
    private HashMap<String, String> units;
    /**
     * Row index mapped to that row's views in a fixed order: weight EditText, unit TextView,
     * species TextView, size TextView. getAnswer and setAnswer read them by these positions.
     */
    private HashMap<Integer, ArrayList<View>> values;

    public EcuadorSpeciesListWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);
        mTrayPrefs = new AppPreferences(getContext());
        FormController formController = Collect.getInstance().getFormController();
        FormEntryController mFormEntryController = formController.getmFormEntryController();
        buttons = new ArrayList<RadioButton>();
        species = new HashMap<String, String>();
        units = new HashMap<String, String>();
        sizes = new HashMap<String, String>();
        values = new HashMap<Integer, ArrayList<View>>();
        mView = new LinearLayout(getContext());
        mView.setOrientation(LinearLayout.VERTICAL);
        mView.setGravity(Gravity.TOP);
        mView.setPadding(0, 7, 0, 0);

        mLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mLayout.setMargins(10, 0, 10, 0);

        // Steps through the question count one index at a time from the current form index,
        // checking the last name of each reference.
        int NQuestions = mFormEntryController.getModel().getNumQuestions();
        FormIndex fi = formController.getFormIndex();
        for (int j = 0; j < NQuestions; j++) {
            if (fi.getReference() != null) {
                if (fi.getReference().getNameLast().equals("Species")) {
                    mItems = formController.getQuestionPrompt(fi).getSelectChoices();
                    for (int i = 0; i < mItems.size(); i++) {
                        String aFullText = prompt.getSelectChoiceText(mItems.get(i));
                        if (aFullText.contains("(") && aFullText.contains(")")) {
                            // A label "Yellowfin tuna (YFT)" gives code "YFT" and name "Yellowfin
                            // tuna"; the -1 drops the space before the parenthesis. Labels without
                            // both parentheses are skipped.
                            String aCode = aFullText.substring(aFullText.lastIndexOf("(") + 1, aFullText.lastIndexOf(")"));
                            String aFamily = aFullText.substring(0, aFullText.lastIndexOf("(") - 1);
                            species.put(aCode, aFamily);
                        }
                    }
                } else if (fi.getReference().getNameLast().equals("Unit")) {
                    mItems = formController.getQuestionPrompt(fi).getSelectChoices();
                    for (int i = 0; i < mItems.size(); i++) {
                        units.put(mItems.get(i).getValue(), prompt.getSelectChoiceText(mItems.get(i)));
                    }
                    Log.d("LT", "units:" + units.toString());
                } else if (fi.getReference().getNameLast().equals("SizeALB")) {
                    mItems = formController.getQuestionPrompt(fi).getSelectChoices();
                    for (int i = 0; i < mItems.size(); i++) {
                        // The species prefix keeps the size choices of different species from
                        // overwriting each other under the same value.
                        sizes.put("ALB_" + mItems.get(i).getValue(), prompt.getSelectChoiceText(mItems.get(i)));
                    }
                } else if (fi.getReference().getNameLast().equals("SizeBET")) {
                    mItems = formController.getQuestionPrompt(fi).getSelectChoices();
                    for (int i = 0; i < mItems.size(); i++) {
                        sizes.put("BET_" + mItems.get(i).getValue(), prompt.getSelectChoiceText(mItems.get(i)));
                    }
                } else if (fi.getReference().getNameLast().equals("SizeFRI")) {
                    mItems = formController.getQuestionPrompt(fi).getSelectChoices();
                    for (int i = 0; i < mItems.size(); i++) {
                        sizes.put("FRI_" + mItems.get(i).getValue(), prompt.getSelectChoiceText(mItems.get(i)));
                    }
                } else if (fi.getReference().getNameLast().equals("SizeSKJ")) {
                    mItems = formController.getQuestionPrompt(fi).getSelectChoices();
                    for (int i = 0; i < mItems.size(); i++) {
                        sizes.put("SKJ_" + mItems.get(i).getValue(), prompt.getSelectChoiceText(mItems.get(i)));
                    }
                } else if (fi.getReference().getNameLast().equals("SizeYFT")) {
                    mItems = formController.getQuestionPrompt(fi).getSelectChoices();
                    for (int i = 0; i < mItems.size(); i++) {
                        sizes.put("YFT_" + mItems.get(i).getValue(), prompt.getSelectChoiceText(mItems.get(i)));
                    }
                }
            }

            fi = mFormEntryController.getModel().incrementIndex(fi, true);
        }
        Log.d("LT", "Sizes:" + sizes.toString());
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
        // The screen width is split across each row: for 1080 pixels the weight gets 360 - 90 =
        // 270, the unit 90 and the species 540 + 180 = 720.
        float width = displaymetrics.widthPixels;
        // Counts only accepted entries, so rows are numbered 0 to n-1 in the order getAll returns
        // them, which is the order setAnswer expects.
        int TrayItemId = 0;
        for (TrayItem trayObj : mTrayPrefs.getAll()) {
            if (trayObj == null || !trayObj.key().startsWith("Ecuador_")) {
                continue;
            }
            ArrayList<View> viewlist = new ArrayList<>();
            // A key "Ecuador_YFT" gives the species code "YFT", the text after the first
            // underscore.
            String tray_ID = trayObj.key().substring(trayObj.key().indexOf("_") + 1);
            Log.d("WIDGET", "SpeciesID : " + tray_ID);

            String weight_const;
            // The stored value is comma separated, weight first and unit value second: "12.5,1"
            // shows weight "12.5" and the label that units holds for "1".
            String[] parts = trayObj.value().split(",");
            weight_const = "-3kg";

            LinearLayout fishView = new LinearLayout(getContext());
            fishView.setOrientation(LinearLayout.HORIZONTAL);
            fishView.setPadding(0, 7, 0, 0);
            LinearLayout.LayoutParams fishLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            fishLayout.setMargins(5, 0, 5, 0);

            EditText Weight = new EditText(getContext());
            TextView WeightSufix = new TextView(getContext());
            TextView SpeciesCodeView = new TextView(getContext());
            TextView SizeCodeView = new TextView(getContext());
            Weight.setId(QuestionWidget.newUniqueId());
            WeightSufix.setId(QuestionWidget.newUniqueId());
            SpeciesCodeView.setId(QuestionWidget.newUniqueId());
            SizeCodeView.setId(QuestionWidget.newUniqueId());

            Weight.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAnswerFontsize);
            WeightSufix.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAnswerFontsize - 6);
            SpeciesCodeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAnswerFontsize - 6);

            Weight.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            Weight.setHorizontallyScrolling(false);
            Weight.setSingleLine(false);

            SpeciesCodeView.setEllipsize(TextUtils.TruncateAt.END);
            SpeciesCodeView.setMinLines(3);

            SpeciesCodeView.setHorizontallyScrolling(false);
            SpeciesCodeView.setSingleLine(false);

            Weight.setKeyListener(new DigitsKeyListener() {

                @Override
                protected char[] getAcceptedChars() {
                    // Comma and space are allowed as well as digits, sign and point; getAnswer
                    // turns a typed comma into a point.
                    return new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.', '-', '+', ' ', ','};
                }
            });

            Weight.setLayoutParams(new LinearLayout.LayoutParams((int) width / 3 - (int) width / 12, LinearLayout.LayoutParams.WRAP_CONTENT));

            WeightSufix.setLayoutParams(new LinearLayout.LayoutParams((int) width / 12, LinearLayout.LayoutParams.WRAP_CONTENT));
            SpeciesCodeView.setLayoutParams(new LinearLayout.LayoutParams((int) width / 2 + (int) width / 6, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            fishView.addView(Weight);
            fishView.addView(WeightSufix);
            fishView.addView(SpeciesCodeView);
            // Tray values fill the row only when no answer is saved; otherwise the views stay
            // empty until setAnswer fills them by position.
            if (prompt.getAnswerValue() == null) {
                Weight.setText(parts[0]);
                WeightSufix.setText(units.get(parts[1]));
                SpeciesCodeView.setText(species.get(tray_ID) + " (" + tray_ID + ")");
                SizeCodeView.setText("");
            }


            ArrayList<String> details = new ArrayList<String>();
            details.add(WeightSufix.getText().toString());
            details.add(SpeciesCodeView.getText().toString());
            details.add(weight_const);
            viewlist.add(Weight);
            viewlist.add(WeightSufix);
            viewlist.add(SpeciesCodeView);
            viewlist.add(SizeCodeView);
            values.put(TrayItemId, viewlist);
            TrayItemId++;
            mView.addView(fishView, mLayout);
        }
        // Must run after every row is in values, because setAnswer only fills rows whose index
        // already exists.
        setAnswer();
        setGravity(Gravity.LEFT);
        addView(mView);
    }

    @Override
    public void clearAnswer() {
        // Unchecks only the first checked button, which is enough while onCheckedChanged keeps at
        // most one checked.
        for (RadioButton r : buttons) {
            if (r.isChecked()) {
                r.setChecked(false);
                break;
            }
        }
    }

    @Override
    public IAnswerData getAnswer() {
        clearFocus();
        StringBuilder sb = new StringBuilder();
        StringBuilder sb_specy = new StringBuilder();
        Iterator it = values.entrySet().iterator();
        IAnswerData data;
        // With no rows the answer is an empty string rather than null.
        if (values.size() == 0) {
            data = new StringData("");
        } else {
            while (it.hasNext()) {
                Map.Entry fish_result = (Map.Entry) it.next();
                ArrayList<View> details = (ArrayList<View>) fish_result.getValue();
                EditText Weight = (EditText) details.get(0);
                TextView WeightSuffix = (TextView) details.get(1);
                TextView SpeciesCode = (TextView) details.get(2);
                // A decimal comma is saved as a point, because commas separate the saved fields.
                String WeightValue = Weight.getText().toString().replace(',', '.');
                if (WeightValue.equals("")) {
                    // An empty weight is saved as "0", so every line keeps its three fields.
                    WeightValue = "0";
                }
                // Each row becomes a line such as "Yellowfin tuna (YFT), 12.5, kg".
                sb.append(SpeciesCode.getText().toString()).append(", ");

                sb.append(WeightValue).append(", ");
                sb.append(WeightSuffix.getText().toString());
                for (Map.Entry<String, String> ent : species.entrySet()) {
                    if (ent.getValue().equals(SpeciesCode.getText().toString())) {
                        sb_specy.append(ent.getKey());
                        sb_specy.append(",");
                        break;
                    }

                }
                sb_specy.append(WeightValue);
                sb_specy.append(",");

                for (Map.Entry<String, String> ent : units.entrySet()) {
                    if (ent.getValue().equals(WeightSuffix.getText().toString())) {
                        sb_specy.append(ent.getKey());
                        break;
                    }
                }
                // Lines are joined with "\n" and the last line gets no trailing separator, so
                // setAnswer's split yields one part per row.
                if (it.hasNext()) {
                    sb.append("\n");
                    sb_specy.append("-");

                }
            }

            // write out answer
            SelectChoice sc = new SelectChoice(null, sb.toString(), sb_specy.toString(), true);
            sc.setIndex(0);
            // Only the readable lines are stored as the answer.
            data = new StringData(sb.toString());
        }
        return data;
    }

    private void setAnswer() {
        if (mPrompt.getAnswerValue() != null) {
            String s;
            // A saved answer may hold a Selection or a plain String, and both are read as text.
            if (mPrompt.getAnswerValue().getValue() instanceof Selection) {
                s = ((Selection) mPrompt.getAnswerValue().getValue()).getValue();
            } else {
                s = (String) mPrompt.getAnswerValue().getValue();
            }

            Log.d("setAnswer", "answer:" + s);
            // Runs of newlines are split as one, so blank lines do not shift saved lines onto the
            // wrong rows.
            String[] parts = s.split("\\n+");
            for (int i = 0; i < parts.length; i++) {
                Log.d("setAnswer", "parts " + i + " " + parts[i]);
                String[] weight_size = parts[i].split(",");
                // A line is used only if a row exists at its index and it has at least three
                // comma-separated pieces.
                if (values.containsKey(i) && weight_size.length > 2) {
                    int j = 0;
                    for (; j < weight_size.length; j++) {
                        // Finds the first numeric piece; Double.parseDouble trims whitespace, so "
                        // 12.5" counts. This also copes with species names that contain commas.
                        if (isNumeric(weight_size[j])) {
                            break;
                        }
                    }
                    // no numeric part found: assume the weight is the second part
                    if (j >= weight_size.length) {
                        j = 1;
                    }
                    ArrayList<View> aFish = values.get(i);
                    ((EditText) aFish.get(0)).setText(weight_size[j].trim());
                    ((TextView) aFish.get(1)).setText(weight_size[j + 1].trim());
                    int m = 2;
                    // For "Yellowfin tuna (YFT), 12.5, kg" the weight piece " 12.5" starts right
                    // after the comma, so cutting one character earlier leaves "Yellowfin tuna
                    // (YFT)".
                    int chat = parts[i].indexOf(weight_size[j]);
                    String AspeciesName = parts[i].substring(0, chat - 1);
                    Log.d("setAnswer", "Species Name " + AspeciesName);
                    FormController formController = Collect.getInstance().getFormController();
                    String oIDCode = AspeciesName;
                    if (formController != null && formController.getFormDef() != null) {
                        FormDef formDef = formController.getFormDef();
                        if (formDef.getLocalizer() != null) {
                            Localizer loc = formDef.getLocalizer();
                            // When the name has a code in parentheses, the localized species text
                            // is looked up under this question's text ID, with its last name
                            // replaced by "Species/" and the code.
                            if (loc.getLocale() != null && mPrompt.getQuestion().getTextID() != null && oIDCode != null && oIDCode.contains(")") && oIDCode.contains("(")) {
                                String speciesIDCode = oIDCode.substring(oIDCode.lastIndexOf("(") + 1, oIDCode.lastIndexOf(")"));
                                oIDCode = loc.getRawText(loc.getLocale(), mPrompt.getQuestion().getTextID().replace(mPrompt.getIndex().getReference().getNameLast(), "Species/" + speciesIDCode));
                            }
                        }
                    }


                    // Falls back to the name parsed from the saved line when the lookup gives null
                    // or empty text.
                    if (oIDCode != null && oIDCode.length() > 0) {
                        ((TextView) aFish.get(m)).setText(oIDCode);
                    } else {
                        ((TextView) aFish.get(m)).setText(AspeciesName);

                    }
                    // The size view follows the species view and is always cleared.
                    m++;
                    ((TextView) aFish.get(m)).setText("");


                }

            }
        } else {
            // Without a saved answer, the rows keep the tray values set in the constructor.
            clearAnswer();
        }
    }

    @Override
    public void setFocus(Context context) {
        // Hide the soft keyboard if it's showing.
        InputMethodManager inputManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard instead of focusing any weight field.
        inputManager.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener l) {
        // long clicks are ignored by this widget
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecks every other checked button, so at most one stays selected.
        if (isChecked) {
            for (RadioButton r : buttons) {
                if (r.isChecked() && buttonView != r) {
                    r.setChecked(false);
                }
            }
        }
    }

    @Override
    public void cancelLongPress() {
        super.cancelLongPress();
    }


    /**
     * Returns true exactly when Double.parseDouble accepts the text, including text with
     * surrounding spaces.
     */
    public static boolean isNumeric(String str) {
        try {
            @SuppressWarnings("unused")
            double num = Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

}
