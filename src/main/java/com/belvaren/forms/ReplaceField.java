/*
 * Produces a form field whose output is another field's value with literal text substitutions
 * applied. The constructor takes the first comma-separated token as the source field name and
 * passes everything after the first comma to parseDefinition. parseDefinition collects quoted
 * strings in key/value pairs into the replacements map. format looks the name up in the supplied
 * values and applies each replacement in turn.
 */
package com.belvaren.forms;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplaceField extends FormField {
    private String fieldName;
    private HashMap<String, String> replacements = new HashMap<>();

    public ReplaceField(final String definition) throws FormProcessingException {
        super(20);
        String[] parts = definition.trim().split(",");
        // The definition needs at least three comma-separated tokens, as in "name,'a','b'"; the
        // split is on every raw comma, so a comma inside quotes also counts toward the total.
        if (parts.length > 2) {
            fieldName = parts[0].trim();
            // The rest of the untrimmed definition after the first comma keeps its quotes, which
            // the pattern in parseDefinition needs to find the pairs.
            String replaceDef = definition.substring(definition.indexOf(",") + 1);
            parseDefinition(replaceDef);
        } else {
            throw new FormProcessingException("Replace field requires at least three parts in definition: " + definition);
        }
    }

    @Override
    public String format(final Map<String, String> field_values) throws FormProcessingException {
        String value = "";
        // A field missing from the map yields the empty string, while a field present with a null
        // value yields null.
        if (field_values.containsKey(fieldName)) {
            value = field_values.get(fieldName);
            value = ((value != null) ? applyReplacements(value) : null);
        }
        return value;
    }

    public void parseDefinition(final String definition) {
        if (!(definition == null || definition.trim().length() == 0)) {
            final Pattern pattern = Pattern.compile("\'([^\']+)\'", Pattern.DOTALL);
            final Matcher matcher = pattern.matcher(definition);

            int counter = 0;
            String key = null;
            String val = null;

            // Quoted runs alternate between key and value: for "'x','y'" the first match sets key
            // x and the second stores x→y. An unpaired trailing key is never stored.
            while (matcher.find()) {
                if (counter % 2 == 0) {
                    key = matcher.group(1).replaceAll("^'|'$", "");
                } else {
                    val = matcher.group(1).replaceAll("^'|'$", "");
                    replacements.put(key, val);
                }
                counter++;
            }
        }
        Log.d("ReplaceField", "ReplacedMap:" + replacements.toString());
    }

    private String applyReplacements(final String value) {
        String ret = value;
        if (replacements != null && replacements.size() > 0) {
            // Each replacement runs on the result of the previous one, so a later key can match
            // text inserted by an earlier value, and HashMap iteration order decides which runs
            // first.
            for (Map.Entry<String, String> entry : replacements.entrySet()) {
                String key = entry.getKey();
                String val = entry.getValue();
                if (key != null && val != null) {
                    ret = ret.replace(key, val);
                }
            }
        }
        return ret;
    }
}
