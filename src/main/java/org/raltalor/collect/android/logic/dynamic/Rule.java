/*
 * Defines one dynamic rule: its type (question, group, form or submission), the id it applies to,
 * when it runs, an optional condition and a list of actions. Every evaluate overload calls the
 * nine-argument evaluate, filling the inputs it lacks with null and the index with -1. That method
 * turns each non-null action into an EvaluationResult when the condition is missing or true. It
 * returns a non-acting result when the condition fails and throws when a non-submission rule has
 * no actions.
 */
package org.raltalor.collect.android.logic.dynamic;

import android.content.ContentResolver;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.raltalor.collect.android.logic.FormController;

public class Rule {

    private String mFormId;

    public static final String QUESTION = "question";
    public final static String GROUP = "group";
    public final static String FORM = "form";
    public static final String SUBMISSION = "submission";

	private String mType;
	private String mId;
	private String mWhen;
	private Condition mCondition;
	/**
	 * Never reassigned in this class, so only addAction changes its contents.
	 */
	private List<Action> mActions = new ArrayList<Action>();
	
	public static final String POST = "post";
	public static final String PRE = "pre";
	public static final String DEFAULT_WHEN = POST;

	private static final String ERROR_NO_ACTION = "no action";
	private static final String ERROR_NO_CONDITION_OR_ACTION = "rule not defined";

	public String getFormId() {
        return mFormId;
    }

    public void setFormId(String formId) {
        mFormId = formId;
    }

    public String getType() {
		return mType;
	}
	public void setType(String type) {
		mType = type;
	}

	public String getId() {
		return mId;
	}
	public void setId(String question) {
		mId = question;
	}

	public String getWhen() {
		return mWhen;
	}
	/**
	 * A null timing becomes POST, so rules built through this setter always match a "post"
	 * evaluation unless told otherwise.
	 */
	public void setWhen(String when) {
		if(when != null) {
			mWhen = when;
		} else {
			mWhen = POST;
		}
	}
	public void setCondition(Condition condition) {
		mCondition = condition;
	}
	public void addAction(Action action) {
		mActions.add(action);
	}

    public List<EvaluationResult> evaluate(String question, HashMap<String, FormController.Answer> answers, SharedPreferences prefs, ContentResolver cr) throws ConditionException {
        // Used for group rules: no old value, group id, external answers, or repeat index (-1).
        return evaluate(question, null, answers, prefs, null, -1, cr, null);
    }

    /**
     * evaluate will evaluate the condition and return the actions if it is met
     * @param prefs 
	 * @return the action results after the condition is met
     * @throws ConditionException
	 */
    public List<EvaluationResult> evaluate(ContentResolver cursor, SharedPreferences prefs) throws ConditionException {
        return evaluate(null, null, null, prefs, null, -1, cursor, null);
    }

    public List<EvaluationResult> evaluate(ContentResolver cursor) throws ConditionException {
        return evaluate(null, null, null, null, null, -1, cursor, null);
    }

    public List<EvaluationResult> evaluate() throws ConditionException {
        return evaluate(null, null, null, null, null, -1, null, null);
    }

    public List<EvaluationResult> evaluate(String question, String oldValue, HashMap<String, FormController.Answer> answers,
                                           SharedPreferences prefs, String groupId, int index, ContentResolver cr, HashMap<String,
            HashMap<String, String>> mExternalFormRefAnswers) throws ConditionException {
        // Passes false for shouldAct to the condition.
        return evaluate(question, oldValue, answers, prefs, groupId, index, cr, mExternalFormRefAnswers, false);
    }
	
	public List<EvaluationResult> evaluate(String question, String oldValue, HashMap<String, FormController.Answer> answers, SharedPreferences prefs, String groupId, int index, ContentResolver cursor, HashMap<String, HashMap<String, String>> mExternalFormRefAnswers, boolean shouldAct) throws ConditionException {
        if(mActions != null && mActions.size() > 0) {
            // A rule without a condition fires on every evaluation.
            if(mCondition == null || mCondition.evaluate(question, oldValue, answers, prefs, groupId, index, cursor, mExternalFormRefAnswers, shouldAct)) {
                List<EvaluationResult> results = new ArrayList<EvaluationResult>();
                for(Action action: mActions) {
                    if(action != null) {
                        EvaluationResult r = action.createEvaluationResult();
                        // Results are marked when the condition has a property-exists attribute,
                        // so callers know a property check drove the outcome.
                        if(mCondition != null) {
                            if(mCondition.getPropertyExistsAttribute() != null) {
                                r.setPropertyExists(true);
                            }
                        }
                        results.add(r);
                    }
                }
                return results;
            }
        } else {
            // Submission rules with no actions do not throw. Because mActions is empty here, the
            // loop adds nothing and an empty list comes back, which FormRules.evaluateSubmission
            // counts as no acting result.
            if(mType != null && mType.equals(SUBMISSION)) {
                List<EvaluationResult> results = new ArrayList<EvaluationResult>();
                for(Action action:mActions) {
                    if(action != null) {
                        EvaluationResult r = action.createEvaluationResult();
                        results.add(r);
                    }
                }
                return results;
            }
	        // For every other type, an empty action list is an error: "no action" when a condition
	        // exists, "rule not defined" when neither part exists.
	        if(mCondition != null && (mActions == null || mActions.size() == 0)) {
	            throw new ConditionException(ERROR_NO_ACTION);
	        }
	        if(mCondition == null && (mActions == null || mActions.size() == 0)) {
	        	throw new ConditionException(ERROR_NO_CONDITION_OR_ACTION);
	        }
        }
        // Reached only when actions exist but the condition returned false. The result is
        // non-acting and carries the first action.
        List<EvaluationResult> result = new ArrayList<EvaluationResult>();
        result.add(new EvaluationResult(false, mActions.get(0)));
        return result;
	}
}
