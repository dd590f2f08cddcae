/*
 * Applies one update rule to a form data map: the value under the last field named in the
 * definition is copied into, appended to, or added onto the fields named before it. The
 * constructor picks the mode from the type name case-insensitively, peels off a quoted separator
 * for concatenation, and splits the rest on commas. apply reads targetField, writes into
 * sourceFields, and reports whether it changed anything.
 */
package com.belvaren.forms;

import java.util.ArrayList;
import java.util.Map;

/**
 * The <b>UpdateField</b> class copies the value of the last listed field to
 * the fields before it. You can create a simple concatenation system by
 * creating a field with {@code
 * UpdateConcat,"<separator>",dest1,dest2,source}.
 */
public class UpdateField {

    /**
     * Mode codes chosen by the type names updateconcat, updatesum and updatesumfloat; a null or
     * any other type means assign.
     */
    private static final int MODE_ASSIGN = 1;
    private static final int MODE_CONCAT = 2;
    private static final int MODE_SUM = 3;
    private static final int MODE_SUM_FLOAT = 4;

    private ArrayList<String> sourceFields;
    private String targetField;
    private String separator = "";
    private int mode = MODE_ASSIGN;

    public UpdateField(String type, String def) {
        if (type != null) {
            String temp = type.trim().toLowerCase();

            if (temp.equals("updateconcat")) {
                mode = MODE_CONCAT;
            } else if (temp.equals("updatesum")) {
                mode = MODE_SUM;
            } else if (temp.equals("updatesumfloat")) {
                mode = MODE_SUM_FLOAT;
            }
        }

        String temp = def.trim();

        // A leading quoted string is the separator for concatenation
        if (mode == MODE_CONCAT && temp.length() > 1 && temp.charAt(0) == '"') {
            // Takes the text between the quotes as the separator, then skips past the next comma,
            // so "-",a,b,c leaves a,b,c. The comma search starts at the closing quote, so the
            // separator may itself contain commas.
            int i = temp.indexOf('\"', 1);

            if (i != -1) {
                separator = temp.substring(1, i);
                i = temp.indexOf(",", i);

                if (i != -1 && i + 1 < temp.length()) {
                    temp = temp.substring(i + 1);
                }
            }
        }

        // Every part except the last becomes a field to write, and the last becomes targetField.
        // Only the last is trimmed, so spaces around earlier names stay part of their keys. With
        // fewer than two parts, both stay null and apply returns false.
        String[] parts = temp.split(",");

        if (parts != null && parts.length > 1) {
            sourceFields = new ArrayList<String>(parts.length - 1);

            for (int i = 0; i < parts.length - 1; i++) {
                sourceFields.add(parts[i]);
            }

            targetField = parts[parts.length - 1].trim();
        }
    }

    public String getTargetField() {
        return targetField;
    }

    public boolean apply(Map<String, String> data) {
        boolean result = false;

        if (sourceFields != null) {
            if (targetField != null) {
                // Nothing happens unless the map holds targetField, whose value drives every mode.
                if (data.containsKey(targetField)) {
                    switch (mode) {
                        case MODE_CONCAT:
                            // Appends the separator and the targetField value to each listed key
                            // that exists; a missing key is created only when it is the sole
                            // listed key. For example, a="x" and c="y" with separator "-" makes a
                            // "x-y". This mode returns true even when nothing was written.
                            for (String key : sourceFields) {
                                if (data.containsKey(key) ||
                                        sourceFields.size() == 1) {
                                    if (data.containsKey(key)) {
                                        data.put(key, data.get(key)
                                                + separator
                                                + data.get(targetField));
                                    } else {
                                        data.put(key, data.get(targetField));
                                    }
                                }
                            }
                            result = true;
                            break;
                        case MODE_SUM:
                            try {
                                // Only the first listed field takes part: targetField's value is
                                // added to its integer value, or copied when it is absent, so 3
                                // onto 4 gives 7. A non-integer in either place prints the stack
                                // trace, writes nothing and returns false.
                                int sum, val = Integer.parseInt(
                                        data.get(targetField));

                                if (data.containsKey(sourceFields.get(0))) {
                                    sum = val + Integer.parseInt(
                                            data.get(sourceFields.get(0)));
                                } else {
                                    sum = val;
                                }

                                data.put(sourceFields.get(0),
                                        String.valueOf(sum));
                                result = true;
                            } catch (NumberFormatException ex) {
                                ex.printStackTrace();
                            }
                            break;
                        case MODE_SUM_FLOAT:
                            try {
                                // Same as the integer sum but in float, so whole numbers are
                                // stored with a fractional part; 3 plus 4 is written as 7.0.
                                float sum, val = Float.parseFloat(
                                        data.get(targetField));

                                if (data.containsKey(sourceFields.get(0))) {
                                    sum = val + Float.parseFloat(
                                            data.get(sourceFields.get(0)));
                                } else {
                                    sum = val;
                                }

                                data.put(sourceFields.get(0),
                                        String.valueOf(sum));
                                result = true;
                            } catch (NumberFormatException ex) {
                                ex.printStackTrace();
                            }
                            break;
                        default:
                            // Copies the targetField value over each listed key that exists, or
                            // onto the sole key even when it is absent; returns true only if at
                            // least one key was written.
                            for (String key : sourceFields) {
                                if (data.containsKey(key) ||
                                        sourceFields.size() == 1) {
                                    data.put(key, data.get(targetField));
                                    result = true;
                                }
                            }
                            break;
                    }
                }
            }
        }

        return result;
    }
}
