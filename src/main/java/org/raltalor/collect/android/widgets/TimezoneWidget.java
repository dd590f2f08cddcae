package org.raltalor.collect.android.widgets;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.javarosa.core.model.SelectChoice;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.StringData;
import org.javarosa.core.model.data.helper.Selection;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.R;

public class TimezoneWidget extends SpinnerWidget {

    public TimezoneWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);
    }

    @Override
    public void setItems(Context context, FormEntryPrompt prompt, Boolean readOnly) {
        String[] tzs = context.getResources().getStringArray(R.array.timezones_array);
        mItems = setSelectChoices(tzs);
    }

    @Override
    public void setChoices(FormEntryPrompt prompt) {
        // choices must hold at least mItems.size() slots.
        for (int i = 0; i < mItems.size(); i++) {
            String value = mItems.get(i).getValue();
            choices[i] = value;
        }
    }

    @Override
    public IAnswerData getAnswer() {
        int i = spinner.getSelectedItemPosition();

        // if nothing is selected, or they clicked the "clear" option, return null.
        if (i == -1 || i == spinner.getCount() - 1) {
            return null;
        } else {
            SelectChoice sc = mItems.get(i);
            return new StringData(sc.getValue());
        }
    }

    @Override
    public void fillInPreviousAnswer() {
        // Fill in answer entered previously if it exists, otherwise put in
        // default TZ
        String tz;

        if (mPrompt.getAnswerValue() != null) {
            Object response = mPrompt.getAnswerValue().getValue();
            if (response instanceof Selection) {
                tz = ((Selection) response).getValue();
            } else {
                // Any non-Selection answer is taken as a String; other types throw
                // ClassCastException.
                tz = (String) response;
            }
        } else {
            tz = TimeZone.getDefault().getID(); // default if no value exists
        }

        // Search for tz and set spinner to it.
        String zoneId = tz.substring(tz.lastIndexOf(' ') + 1);
        for (int i = 0; i < mItems.size(); i++) {
            SelectChoice sc = mItems.get(i);
            // Match on the zone ID after the offset prefix, so a bare ID or a stored value with
            // an older offset still finds its entry; the first match wins.
            if (sc.getValue().endsWith(" " + zoneId)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    private ArrayList<SelectChoice> setSelectChoices(String[] tzs) {
        ArrayList<SelectChoice> cs = new ArrayList<SelectChoice>();
        int i = 0;
        for (String value : tzs) {
            String offset = formatGMTOffset(value);
            String display = offset + " " + value;
            // Label and value are both "offset id", so stored answers carry the offset prefix, not
            // the bare zone ID.
            SelectChoice c = new SelectChoice(display, display);
            cs.add(c);
            // The index equals the list position that mItems.get(i) relies on elsewhere.
            c.setIndex(i);
            i++;
        }

        return cs;

    }

    public String formatGMTOffset(String zoneId) {
        TimeZone tz = TimeZone.getTimeZone(zoneId);
        SimpleDateFormat formatter = new SimpleDateFormat("ZZZZ", Locale.US);
        formatter.setTimeZone(tz);
        // The offset is read at the current instant, so zones with daylight saving get a different
        // prefix in summer and winter. Unknown IDs resolve to GMT rather than failing.
        return formatter.format(new Date());
    }


}
