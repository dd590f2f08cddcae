package com.belvaren.forms;

import java.util.ArrayList;

/**
 * A cell of a lookup table such as "YFT && !*small* || BET": terms joined by && (binding first)
 * and ||. A term holds when one of the values equals it; a term with "*" holds when a value
 * contains the term without its asterisks; a leading "!" negates the term.
 */
public class BooleanExpression {

    /** Alternatives (||), each a list of terms that must all hold (&&). */
    private final ArrayList<String[]> alternatives = new ArrayList<String[]>();

    public BooleanExpression(String expression) {
        for (String alternative : expression.split("\\|\\|")) {
            String[] terms = alternative.split("&&");
            for (int i = 0; i < terms.length; i++) {
                terms[i] = terms[i].trim();
            }
            alternatives.add(terms);
        }
    }

    public boolean matches(String[] values) {
        for (String[] terms : alternatives) {
            boolean all = true;
            for (String term : terms) {
                all &= termHolds(term, values);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static boolean termHolds(String term, String[] values) {
        if (term.startsWith("!")) {
            return !termHolds(term.substring(1).trim(), values);
        }
        for (String value : values) {
            if (value == null) {
                continue;
            }
            if (term.contains("*") ? value.contains(term.replace("*", "")) : value.equals(term)) {
                return true;
            }
        }
        return false;
    }
}
