/*
 * Form field that adds up the integer values of the fields named in its comma-separated
 * definition. Absent or blank fields are skipped, and the result is empty when none contributed.
 */
package com.belvaren.forms;

import java.util.ArrayList;
import java.util.Map;

public class SumField extends FormField {
    ArrayList<String> fieldNames = new ArrayList<String>();

    public SumField(final String definition) {
        super(4);
        String parts[] = definition.trim().split(",");
        if (parts.length > 0) {
            for (String part : parts) {
                // Names are stored untrimmed, so the definition "a, b" looks up " b" with its
                // leading space.
                fieldNames.add(part);
            }
        }
    }

    @Override
    public String format(final Map<String, String> field_values) throws FormProcessingException {
        int sum = 0;
        int found = 0;

        for (String name : fieldNames) {
            if (field_values.containsKey(name)) {
                String value = field_values.get(name);
                // Blank values are skipped, but any other value that parseInt rejects, including
                // one with surrounding spaces, makes format throw.
                if (value.trim().length() > 0) {
                    try {
                        int intVal = Integer.parseInt(value);
                        found++;
                        sum += intVal;
                    } catch (NumberFormatException nfe) {
                        throw new FormProcessingException(nfe);
                    }
                }
            }
        }
        // Values "3" and "4" give "7"; the empty string marks that nothing was summed, as distinct
        // from a real total of 0.
        return (found == 0) ? "" : String.valueOf(sum);
    }
}
