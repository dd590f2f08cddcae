/*
 * Form field that outputs a slice of another field's value, defined as "name,start,length". The
 * constructor turns the length into an exclusive end offset, and format applies it only when the
 * value is long enough.
 */
package com.belvaren.forms;

import java.util.Map;

public class SubstringField extends FormField {
    private String fieldName;
    private int start;
    private int end;

    public SubstringField(final String definition) throws FormProcessingException {
        super(3);
        String parts[] = definition.trim().split(",");
        if (parts.length == 3) {
            fieldName = parts[0].trim();
            try {
                start = Integer.parseInt(parts[1].trim());
                // end is start plus length: "code,2,3" gives start 2 and end 5, so "ABCDEFG"
                // formats as "CDE".
                end = Integer.parseInt(parts[2].trim()) + start;
            } catch (NumberFormatException nfe) {
                throw new FormProcessingException(nfe);
            }
        } else {
            throw new FormProcessingException("Substring field requires three parts in definition: " + definition);
        }
    }

    @Override
    public String format(final Map<String, String> field_values) throws FormProcessingException {
        String value = "";
        if (field_values.containsKey(fieldName)) {
            value = field_values.get(fieldName);
            // Shorter values are returned whole rather than cut: "ABCD" with end 5 stays "ABCD".
            if (value.length() >= end) {
                value = value.substring(start, end);
            }
        }
        return value;
    }
}
