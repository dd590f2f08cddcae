package org.raltalor.collect.android.logic.dynamic;

/**
 * When a condition of a rule is evaluated, then that rule's actions must be carried out, so this class when constructed from the
 * rule's action, would have a true value if the condition evaluated to true, and would have a false value if the condition evaluated to false
 */
public class EvaluationResult extends Action{

    private boolean mAct;
    /**
     * False unless setPropertyExists is called, and reported through
     * dependsOnCalculatedSharedPrefs.
     */
    private boolean mPropertyExistsCondition = false ;

    /**
     * Only the decision is set; every action field keeps its default.
     */
    public EvaluationResult(boolean act) {
        mAct = act;
    }

    /**
     * Copies each field of the action so the result carries the rule's action settings alongside
     * the decision. A field added to Action is absent here unless it is copied too.
     */
    public EvaluationResult(boolean act, Action action) {
        super();
        mAct = act;
        mAlertText = action.getAlertText();
        mOptions = action.getOptions();
        mExceptions = action.getExceptions();
        mPropertyKey = action.getPropertyKey();
        mPropertyValue = action.getPropertyValue();
        mPropertyMethod = action.getPropertyMethod();
        mType = action.getType();
        mScope = action.getScope();
        mFormId = action.getFormId();
        mQuestionId = action.getQuestionId();
        mLatDegId = action.getLatDegId();
        mLatMinId = action.getLatMinId();
        mLatSecId = action.getLatSecId();
        mLatHemId = action.getLatHemId();
        mLatId = action.getLatId();
        mLonDegId = action.getLonDegId();
        mLonMinId = action.getLonMinId();
        mLonSecId = action.getLonSecId();
        mLonHemId = action.getLonHemId();
        mLonId = action.getLonId();
        mDecimalId = action.getDecimalId();
        mDatetimeId = action.getDatetimeId();
        mTimezoneId = action.getTimezoneId();
        mQuestionIds = action.getQuestionIds();
        mDisable = action.getDisable();
        mAlertMethod = action.getAlertMethod();
        mBlocking = action.getAlertBlockingStatus();
        mRegion = action.getRegion();
        mAnswerValue = action.getAnswerValue();
        mRuleId = action.getRuleId();
        mPrefsOperation = action.getPrefsOperation();
        mSharedPrefsKeyPrefix = action.getSharedPrefsKeyPrefix();
        mSharedPrefsMultiplierSuffix = action.getSharedPrefsMultiplierSuffix();
        mSharedPrefsValuesSuffix = action.getSharedPrefsValuesSuffix();
    }

    public boolean shouldAct() {
        return mAct;
    }

    public void setPropertyExists(boolean propertyExists) {
        mPropertyExistsCondition = propertyExists;
    }

    public boolean dependsOnCalculatedSharedPrefs(){
        return mPropertyExistsCondition;
    }
}
