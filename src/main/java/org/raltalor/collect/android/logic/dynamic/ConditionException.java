/*
 * Checked exception thrown while evaluating a Condition whose setup or inputs lack what its type
 * needs.
 */
package org.raltalor.collect.android.logic.dynamic;

public class ConditionException extends Exception {

    public ConditionException() {

    }

    public ConditionException(String message) {
        super(message);
    }

    public ConditionException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public ConditionException(Throwable throwable) {
        super(throwable);
    }
}
