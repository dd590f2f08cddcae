/*
 * Builds one text value from a set of answers by repeating an item template once for each matching
 * answer key. The constructor reads a definition whose first non-empty line is a five-part header
 * and whose later lines say, by placeholder name, how each placeholder of the item template gets
 * its value. format then uses that stored state to join the items with the separator and wrap them
 * as count, count prefix, items and list suffix.
 */
package com.belvaren.forms;

import com.obvavik.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiQuestionField extends FormField
{

    private static final String TAG = MultiQuestionField.class.getSimpleName();
    /**
     * Placeholder names from itemTemplate, in the order they appear; a name that appears twice is
     * listed twice.
     */
    private ArrayList<String> templateKeys;
    /**
     * Definition rows keyed by their trimmed first entry, each holding the whole row with later
     * entries untrimmed, so the kind in entry 1 must match exactly; a repeated name keeps the last
     * row.
     */
    private HashMap<String, String[]> definitions;
    private String itemTemplate;
    private String keySuffix;
    private String countPrefix;
    private String itemSeparator;
    private String listSuffix;

    public MultiQuestionField(final String definition)
            throws FormProcessingException
    {
        super(22);

        if (definition == null)
            throw new FormProcessingException("Null field definition for multi question field.");

        this.templateKeys = new ArrayList<String>();
        this.definitions = new HashMap<String, String[]>();
        BufferedReader r = new BufferedReader(new StringReader(definition));
        try
        {
            // The first non-empty line is the header, every following line
            // defines one placeholder of the item template
            String currentLine = r.readLine();
            // Only the first non-empty line is read as the header, and blank lines are skipped
            // wherever they occur.
            boolean isHeader = true;

            while (currentLine != null)
            {
                if (currentLine.trim().length() > 0)
                {
                    // Split the fields from this row into their various parts
                    String[] fields = currentLine.split(",");
                    // FIXME: if a given field has comma in it this will break
                    if (isHeader)
                    {
                        // header row
                        if (fields.length != 5)
                            throw new FormProcessingException("Group field row has wrong number of entries: " + currentLine);
                        // Header entries in order: item template, answer-key suffix, text after
                        // the count, separator between items, text after the list.
                        this.itemTemplate = fields[0].trim();
                        this.keySuffix = fields[1].trim();
                        this.countPrefix = fields[2].trim();
                        this.itemSeparator = fields[3].trim();
                        this.listSuffix = fields[4].trim();

                        // Set up list of keys for templates
                        this.templateKeys = parsePlaceholders(this.itemTemplate);
                        isHeader = false;
                    } else
                        {
                            // We will use the first element as the key to map to the remaining fields
                            this.definitions.put(fields[0].trim(), fields);
                        }
                }

                currentLine = r.readLine();
            }
        } catch (IOException e)
            {
                // Read errors from the in-memory reader are wrapped so the constructor reports
                // them as FormProcessingException.
                throw new FormProcessingException(e);
            }
    }

    @Override
    public String format(Map<String, String> answers) throws FormProcessingException
    {
        String result = "";
        int count = 0;
        boolean first = true;

        for (String qid : answers.keySet())
        {
            // Each answer key ending with the suffix yields one item, so items follow the
            // iteration order of the answers map.
            if ((qid.endsWith(this.keySuffix)))
            {
                // replace removes every occurrence of the suffix, not only the trailing one; what
                // remains is the prefix used to look up the answers that raw definitions name.
                String itemPrefix = qid.replace(this.keySuffix, "");
                String item = this.itemTemplate;
                for (String key : this.templateKeys)
                {
                    String[] defs = definitions.get(key);
                    String value = null;

                    // Get the data value based on the data definition
                    switch (defs == null ? "" : defs[1])
                    {
                        // Takes the key's text after its last slash, then characters start to end
                        // of it; for key a/Q1234_n with start 1 and end 5 this gives 1234, and
                        // bounds outside that text throw StringIndexOutOfBoundsException.
                        case "questionId":
                            int start = Integer.parseInt(defs[2]);
                            int end = Integer.parseInt(defs[3]);
                            int length = qid.lastIndexOf("/");
                            value = qid.substring(length + 1);
                            value = value.substring(start, end);
                            break;
                        // Multiplies the integer answers named by entry 2 split on '*': with
                        // prefix p, parts qty*size and answers p+qty = 3 and p+size = 4, the value
                        // is 12; one missing or non-integer answer makes the value empty.
                        case "raw":
                            // Split any parts and multiple to form raw value
                            // if all question exist. If not then return empty.
                            String[] parts = defs[2].split("\\*");
                            int rawValue = 1;
                            boolean isMissing = false;
                            for (String part : parts)
                            {
                                if (answers.containsKey(itemPrefix + part) && isInteger(answers.get(itemPrefix + part)))
                                    rawValue *= Integer.parseInt(answers.get(itemPrefix + part));
                                else
                                {
                                    Logger.debug(TAG, "Question " + itemPrefix + part + " not found or not an integer");
                                    isMissing = true;
                                    break;
                                }
                            }
                            value = isMissing ? "" : String.valueOf(rawValue);
                            break;
                        // Placeholders with no definition row or an unknown kind become empty.
                        default:
                            value = "";
                            break;
                    }

                    // Now replace placeholder with value
                    String pattern = "<" + key + ">";
                    // Replaces every occurrence of the placeholder, so a name listed twice in
                    // templateKeys changes nothing the second time.
                    item = item.replace(pattern, value);
                }

                // Now append this item to the result set
                if (first)
                    first = false;
                else
                    result += itemSeparator;
                Logger.debug(TAG, "Adding item: " + item);
                result += item;
                count++;
            }
        }

        Logger.debug(TAG, "Number of items: " + count);
        // With items A and B, count prefix ':', separator ';' and list suffix '.', the result is
        // 2:A;B.; with no matching keys it is just 0, with no prefix or suffix.
        return count != 0 ? count + countPrefix + result + listSuffix : "0";
    }

    //
    // Returns the name of each match placeholder in the template, in sequence
    // @throws FormProcessingException - if the template is null or empty
    //
    private ArrayList<String> parsePlaceholders(String raw) throws FormProcessingException
    {
        ArrayList<String> fieldNames = new ArrayList<String>();

        if ((raw == null) || (raw.trim().length() == 0))
            throw new FormProcessingException("Empty template!");

        Pattern p = Pattern.compile("<([^>]+)>", Pattern.DOTALL);
        Matcher m = p.matcher(raw);
        while (m.find())
        {
            // Names are trimmed, so < a > and <a> give the same key.
            fieldNames.add(m.group(1).trim());
        }

        return fieldNames;
    }

    private static boolean isInteger(String s)
    {
        try
        {
            // Integer.parseInt throws NumberFormatException for null, non-numeric text and values
            // outside the int range, so each of these returns false.
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e)
            {
                return false;
            }
    }
}
