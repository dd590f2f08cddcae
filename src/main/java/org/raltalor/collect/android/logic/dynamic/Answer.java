/*
 * Holds a form id and question id pair with plain getters and setters and no validation, and both
 * stay null until set.
 */
package org.raltalor.collect.android.logic.dynamic;

public class Answer {
    private String mFormId;
    private String mQuestionId;

    public String getFormId() {
        return mFormId;
    }

    public void setFormId(String formId) {
        this.mFormId = formId;
    }

    public String getQuestionId() {
        return mQuestionId;
    }

    public void setQuestionId(String questionId) {
        this.mQuestionId = questionId;
    }
}
