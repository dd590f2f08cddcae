/*
 * Holds the rules loaded for one form, with its file name, the ids of forms it refers to and the
 * answers taken from those forms, and evaluates those rules for a question, group, form or
 * submission. Each evaluate method scans the rules for ones whose type and id match, hands them to
 * Rule.evaluate, and checks for results that should act. Every evaluate method returns at least
 * one result: when nothing qualifies, it returns a single non-acting EvaluationResult. The current
 * answers given to setCurrentAnswers are only read by evaluateSubmission, so they must be set
 * before that call.
 */
package org.raltalor.collect.android.logic.dynamic;

import android.content.ContentResolver;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.raltalor.collect.android.logic.FormController;
import org.raltalor.collect.android.utilities.FileUtils;

public class FormRules {

	private List<Rule> mRules;
    private String mFilename;

    /**
     * Keys are the referenced form ids passed to the constructor and every value starts as null,
     * so getFormRefs reads only the keys.
     */
    private HashMap<String, HashMap<String, FormController.Answer>> mFormRefAnswers;
    /**
     * Maps a form id to its question ids and their answer strings, and is passed into every
     * question and submission rule evaluation.
     */
    private HashMap<String, HashMap<String, String>> mExternalFormRefAnswers;

    /**
     * Key under which evaluateSubmission places the current answers in the external-answer map, so
     * submission rules can read them like answers from another form.
     */
    public static final String KEY_CURRENT_ANSWERS = "key_current_answers";

	private HashMap<String, String> mCurrentAnswers;

	/**
	 * Duplicate refs collapse into one key. externalAnswers may be null; getExternalAnswer and
	 * evaluateSubmission both handle that.
	 */
	public FormRules(String filename, List<Rule> rules, List<String> refs, HashMap<String,
            HashMap<String, String>> externalAnswers) {
		mFilename = filename;
		mRules = rules;
        mFormRefAnswers = new HashMap<String, HashMap<String, FormController.Answer>>();
        for(String ref:refs) {
            mFormRefAnswers.put(ref, null);
        }
        mExternalFormRefAnswers = externalAnswers;
	}

    public void setExternalAnswers(HashMap<String, HashMap<String, String>> answers) {
        mExternalFormRefAnswers = answers;
    }

    /**
     * Returns null when the map is null, the form id is absent, or the form has no answer for the
     * question.
     */
    public String getExternalAnswer(String formId, String question) {
        FileUtils.Log("FormRules", "getExternalAnswer " + formId + " " + question);
        if(mExternalFormRefAnswers != null && mExternalFormRefAnswers.get(formId) != null) {
            FileUtils.Log("FormRules", mExternalFormRefAnswers.toString());
            FileUtils.Log("FormRules", "Return: " + mExternalFormRefAnswers.get(formId).get(question));
            return mExternalFormRefAnswers.get(formId).get(question);
        } else {
            return null;
        }
    }

    /**
     * The order follows HashMap iteration, not the order of the refs given to the constructor.
     */
    public List<String> getFormRefs() {
        List<String> keys = new ArrayList<String>();
        for(HashMap.Entry<String, HashMap<String, FormController.Answer>> entry:mFormRefAnswers.entrySet()) {
            keys.add(entry.getKey());
        }
        return keys;
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

    public String getFilename() {
        return mFilename;
    }

	/**
	 * A rule is used only if its type, id and timing ("pre" or "post") all match. The first such
	 * rule with an acting result wins, and its whole list comes back, including any non-acting
	 * entries. For example, if rules A and B both match and A returns only non-acting results
	 * while B returns one acting result, B's list is returned.
	 */
	public List<EvaluationResult> evaluate(String type, String question, String value, HashMap<String, FormController.Answer> answers, String when, SharedPreferences prefs, String groupId, int index, ContentResolver cr) throws ConditionException {
		for(Rule r: mRules) {
			if(r.getType() != null
					&& r.getType().equals(type)
					&& r.getId() != null
					&& r.getId().equals(question)
					&& r.getWhen().equals(when)) {
				List<EvaluationResult> res = r.evaluate(question, value, answers, prefs, groupId, index, cr, mExternalFormRefAnswers);
				if(res != null && res.size() > 0) {
					for(EvaluationResult result: res) {
						if(result.shouldAct()) {
							return res;
						}
					}
				}
			}
		}
		// With no acting result, callers get a one-element list rather than an empty one, so they
		// can read index 0.
		List<EvaluationResult> res = new ArrayList<EvaluationResult>();
		res.add(new EvaluationResult(false));
		return res;
	}

    public List<EvaluationResult> evaluateGroup(String type, String question, HashMap<String, FormController.Answer> answers, String when, SharedPreferences prefs, ContentResolver cr) throws ConditionException {
        for(Rule r: mRules) {
            if(r.getType() != null
                    && r.getType().equals(type)
                    && r.getId() != null
                    && r.getId().equals(question)
                    && r.getWhen().equals(when)) {
                // This overload has no old value, group id, index or external answers, so group
                // conditions see only the answers map.
                List<EvaluationResult> res = r.evaluate(question, answers, prefs, cr);
                if(res != null && res.size() > 0) {
                    for(EvaluationResult result: res) {
                        if(result.shouldAct()) {
                            return res;
                        }
                    }
                }
            }
        }
        List<EvaluationResult> res = new ArrayList<EvaluationResult>();
        res.add(new EvaluationResult(false));
        return res;
    }

    /**
     * Unlike the other evaluate methods, this one keeps going after the first match and gathers
     * the acting results of every submission rule for this form id.
     */
    public List<EvaluationResult> evaluateSubmission(String formId, String question, HashMap<String, FormController.Answer> answers, SharedPreferences prefs, String groupId, int index, ContentResolver cr, boolean shouldAct) throws ConditionException {
        List<EvaluationResult> res = new ArrayList<EvaluationResult>();
        for (Rule r : mRules) {
            if (r.getType() != null
                    && r.getType().equals(Rule.SUBMISSION)
                    && r.getFormId() != null
                    && r.getFormId().equals(formId)) {
                if (mExternalFormRefAnswers == null) {
                    mExternalFormRefAnswers = new HashMap<String, HashMap<String, String>>();
                }
                // This writes into the shared map itself, so the entry stays after the call and
                // getExternalAnswer can also read it. It is null if setCurrentAnswers was never
                // called.
                mExternalFormRefAnswers.put(KEY_CURRENT_ANSWERS, mCurrentAnswers);
                List<EvaluationResult> tempRes = r.evaluate(formId, question, answers, prefs, groupId, index, cr, mExternalFormRefAnswers, shouldAct);
                if (tempRes != null && tempRes.size() > 0) {
                    for (EvaluationResult result : tempRes) {
                        if (result.shouldAct()) {
                            res.add(result);
                        }
                    }
                }
            }
        }
        if(res.size() == 0) {
            res.add(new EvaluationResult(false));
        }
        return res;
    }

    public List<EvaluationResult> evaluateForm(String actionType, ContentResolver cr, SharedPreferences prefs, String formId) throws ConditionException {
        for(Rule r: mRules) {
            if(r.getType() != null
                    && r.getType().equals(Rule.FORM)
                    && r.getId() != null
                    && r.getId().equals(formId)) {
                List<EvaluationResult> res = r.evaluate(cr, prefs);
                if(res != null && res.size() > 0) {
                    for(EvaluationResult result: res) {
                        // A list is also accepted when a result's type equals actionType even
                        // though it is not marked to act.
                        if(result.shouldAct() || (result.getType() != null && result.getType().equals(actionType))) {
                            return res;
                        }
                    }
                }
            }
        }
        List<EvaluationResult> res = new ArrayList<EvaluationResult>();
        res.add(new EvaluationResult(false));
        return res;
    }

	/**
	 * Stored until the next evaluateSubmission, which exposes it under KEY_CURRENT_ANSWERS.
	 */
	public void setCurrentAnswers(HashMap<String, String> answers) {
		mCurrentAnswers = answers;
	}
}
