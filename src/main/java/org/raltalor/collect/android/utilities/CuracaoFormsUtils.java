package org.raltalor.collect.android.utilities;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.grandcentrix.tray.AppPreferences;
import net.grandcentrix.tray.core.TrayItem;

import org.javarosa.core.model.SelectChoice;
import org.javarosa.form.api.FormEntryPrompt;

/**
 * The Ecuador species stock kept in Tray preferences: one key "Ecuador_<species code>" per
 * species, valued "quantity,unit[,size]", where unit "1" is kilograms and "1.2" tons (see
 * FormProcessor).
 */
public class CuracaoFormsUtils {

    private static final String KEY_PREFIX = "Ecuador_";
    private static final String UNIT_KGS = "1";
    private static final String UNIT_TONS = "1.2";

    public static String getSpeciesKeyInSharedPrefs(String species) {
        return KEY_PREFIX + getSpeciesCodeFromSpeciesName(species);
    }

    /**
     * "Yellowfin (YFT)" gives "YFT"; a bare code is returned trimmed.
     */
    public static String getSpeciesCodeFromSpeciesName(String species) {
        if (species == null) {
            return null;
        }
        if (species.contains("(") && species.lastIndexOf(")") > species.lastIndexOf("(")) {
            return species.substring(species.lastIndexOf("(") + 1, species.lastIndexOf(")")).trim();
        }
        return species.trim();
    }

    public static boolean isTonsUnit(String unit) {
        return unit != null && unit.trim().equals(UNIT_TONS);
    }

    public static boolean isKgsUnit(String unit) {
        return unit != null && unit.trim().equals(UNIT_KGS);
    }

    public static void clearAllKeys(Context context) {
        AppPreferences prefs = new AppPreferences(context);
        ArrayList<String> keys = new ArrayList<String>();
        for (TrayItem item : prefs.getAll()) {
            if (item != null && item.key().startsWith(KEY_PREFIX)) {
                keys.add(item.key());
            }
        }
        for (String key : keys) {
            prefs.remove(key);
        }
    }

    /**
     * Fills unitToWeight with each unit choice's label mapped to its value, and returns the label
     * of the unit already stored for the species in stock when exactly one species is stored;
     * otherwise null (no restriction).
     */
    public static String enforceEcuadorWeightUnits(Context context, List<SelectChoice> items,
            FormEntryPrompt prompt, HashMap<String, String> unitToWeight) {
        for (SelectChoice choice : items) {
            unitToWeight.put(prompt.getSelectChoiceText(choice), choice.getValue());
        }
        String storedUnit = null;
        int stored = 0;
        for (TrayItem item : new AppPreferences(context).getAll()) {
            if (item != null && item.key().startsWith(KEY_PREFIX) && item.value().split(",").length > 1) {
                storedUnit = item.value().split(",")[1].trim();
                stored++;
            }
        }
        if (stored != 1) {
            return null;
        }
        for (HashMap.Entry<String, String> entry : unitToWeight.entrySet()) {
            if (entry.getValue().equals(storedUnit)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Labels of the units in the same category (same whole part of the unit code: kilograms and
     * tons are both weights) as the selected label.
     */
    public static ArrayList<String> getUnitsOfSameCategory(HashMap<String, String> unitToWeight, String selectedUnit) {
        ArrayList<String> units = new ArrayList<String>();
        String selected = selectedUnit == null ? null : unitToWeight.get(selectedUnit);
        if (selected == null) {
            return units;
        }
        String category = selected.split("\\.")[0];
        for (HashMap.Entry<String, String> entry : unitToWeight.entrySet()) {
            if (entry.getValue().split("\\.")[0].equals(category)) {
                units.add(entry.getKey());
            }
        }
        return units;
    }

    public static boolean isAllowedUnit(String unitLabel, ArrayList<String> allowedUnits) {
        return allowedUnits != null && allowedUnits.contains(unitLabel);
    }
}
