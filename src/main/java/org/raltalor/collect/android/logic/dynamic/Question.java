/*
 * Holds a question's id, its answer, the id of the form it belongs to, an order value and an
 * answer taken from outside the current form.
 */
package org.raltalor.collect.android.logic.dynamic;

public class Question {

    private String mId;
    private String mAnswer;
    private String mFormId;
    private int mOrder;
    /**
     * Kept apart from mAnswer so a value from another form does not replace the local answer.
     */
    private String mExternalAnswer;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getAnswer() {
        return mAnswer;
    }

    public void setAnswer(String answer) {
        mAnswer = answer;
    }

    public String getFormId() {
        return mFormId;
    }

    public void setFormId(String formId) {
        mFormId = formId;
    }

    public void setOrder(int order) {
        mOrder = order;
    }

    public String getExternalAnswer() {
        return mExternalAnswer;
    }

    public void setExternalAnswer(String answer) {
        mExternalAnswer = answer;
    }
}
