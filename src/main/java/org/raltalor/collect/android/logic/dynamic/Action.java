/*
 * Carries the settings of one dynamic-rule action as mutable string fields with getters and
 * setters, filled in by whatever parses the rule. The type constants name kinds of action, and the
 * scope, method, alert and operation constants name values that other fields may hold. Most
 * getters return the stored value unchanged, but the coordinate component getters, getDecimalId
 * and getPropertyMethod substitute defaults when nothing usable was set. createEvaluationResult
 * wraps the configured action in an EvaluationResult for the caller.
 */
package org.raltalor.collect.android.logic.dynamic;

public class Action {
    public static final String TYPE_POPULATE      = "populate";
    public static final String   TYPE_PROPERTY  = "property";
    public static final String TYPE_HIDE = "hide";
    public static final String TYPE_PRE_POPULATE  = "prepopulate";
    public static final String TYPE_PRE_POPULATE_LOCATION = "prepopulatelocation";
    public static final String TYPE_SPECIES_CALCULATION = "species_calculation";

    /**
     * These are the fallback question ids returned by the coordinate getters below when the
     * matching field is null. For example, getLatDegId() gives "Lat_deg" until setLatDegId is
     * called with a non-null value.
     */
    public static final String DEFAULT_LAT_DEG_ID = "Lat_deg";
    public static final String DEFAULT_LAT_MIN_ID = "Lat_min";
    public static final String DEFAULT_LAT_SEC_ID = "Lat_sec";
    public static final String DEFAULT_LAT_HEM_ID = "Lat_hem";
    public static final String DEFAULT_LAT_ID = "Lat";
    public static final String DEFAULT_LON_DEG_ID = "Lon_deg";
    public static final String DEFAULT_LON_MIN_ID = "Lon_min";
    public static final String DEFAULT_LON_SEC_ID = "Lon_sec";
    public static final String DEFAULT_LON_HEM_ID = "Lon_hem";
    public static final String DEFAULT_LON_ID = "Lon";
    public static final String LAT_LON_NA = "n/a";
    /**
     * It is kept as a String to match mDecimalId, and getDecimalId returns it whenever the stored
     * value is null or does not parse as an int.
     */
    public static final String DEFAULT_DECIMAL_ID = "4";

    public static final String   TYPE_MODIFY_FORM      = "modifyForm";
    public static final String TYPE_NEW_FORM = "newForm";
    public static final String TYPE_HIDE_FORM = "hideForm";
    public static final String TYPE_ALERT_USER    = "alertUser";
    public static final String   TYPE_DISABLE   = "disable";

    /**
     * Scope names are plain strings with no ordering or validation here, and getScope returns null
     * when no scope was set.
     */
    public static final String SCOPE_APP      = "app";
    public static final String SCOPE_FORM      = "form";
    public static final String SCOPE_TRIP     = "trip";
    public static final String SCOPE_INSTANCE = "instance";

    public static final String METHOD_GET    = "get";
    public static final String METHOD_SAVE   = "save";
    public static final String METHOD_DELETE = "delete";

    public static final String ALERT_METHOD_DIALOG = "dialog";
    public static final String ALERT_METHOD_TOAST  = "toast";

    public static final String OPERATION_ADD         = "add";
    public static final String OPERATION_SUBSTRACT   = "substract";
    public static final String OPERATION_CLEAR       = "clear";

    /**
     * By convention this holds one of the TYPE_ constants, but the setter accepts any string and
     * nothing in this class checks it.
     */
    protected String mType;
    //region components
    protected String mDatetimeId;
    protected String mTimezoneId;
    protected String mLatDegId;
    protected String mLatMinId;
    protected String mLatSecId;
    protected String mLatHemId;
    protected String mLatId;
    protected String mLonDegId;
    protected String mLonMinId;
    protected String mLonSecId;
    protected String mLonHemId;
    protected String mLonId;
    protected String mDecimalId;
    //endregion
    protected String mRuleId;
    protected String mOptions;

    /**
     * Alert text and method are stored unchanged, and ALERT_METHOD_DIALOG and ALERT_METHOD_TOAST
     * are the named method values.
     */
    protected String mAlertText;
    protected String mAlertMethod;
    protected String mExceptions;

    /**
     * As a primitive this defaults to false, unlike the String fields, which default to null.
     */
    protected boolean mDisable;
    protected String mRegion;
    protected String mQuestionIds;
    protected String mAnswerValue;

    /**
     * These are parts of shared-preference key names, stored and returned unchanged with no
     * defaults, so each getter yields null until it is set.
     */
    protected String mSharedPrefsMultiplierSuffix;
    protected String mSharedPrefsKeyPrefix;
    protected String mSharedPrefsValuesSuffix;

    protected String mPropertyKey;
    protected String mPropertyValue;
    protected String mPropertyMethod;
    /**
     * The blocking flag is held as a String rather than a boolean and is read and written through
     * the AlertBlockingStatus accessors.
     */
    protected String mBlocking;

    protected String mScope;
    protected String mFormId;
    protected String mQuestionId;

    protected String mPrefsOperation;

    public String getAnswerValue() {
        return mAnswerValue;
    }

    public void setAnswerValue(String AnswerValue) {
        this.mAnswerValue = AnswerValue;
    }

    public String getRegion() {
        return mRegion;
    }

    public void setRegion(String reg) {
        this.mRegion = reg;
    }

    public String getAlertMethod() {
        return mAlertMethod;
    }

    public void setAlertMethod(String alertMethod) {
        this.mAlertMethod = alertMethod;
    }

    public boolean getDisable() {
        return mDisable;
    }

    public void setDisable(boolean disable) {
        this.mDisable = disable;
    }

    public String getQuestionIds() {
        return mQuestionIds;
    }

    public void setQuestionIds(String questionIds) {
        this.mQuestionIds = questionIds;
    }

    public String getTimezoneId() {
        return mTimezoneId;
    }

    public void setTimezoneId(String timezoneId) {
        this.mTimezoneId = timezoneId;
    }

    public String getDatetimeId() {
        return mDatetimeId;
    }

    public void setDatetimeId(String datetimeId) {
        this.mDatetimeId = datetimeId;
    }

    public String getLatDegId() {
        // Null means unset, so setLatDegId(null) restores the default, whereas an empty string is
        // not null and is returned as is.
        return mLatDegId == null ? DEFAULT_LAT_DEG_ID : mLatDegId;
    }

    public void setLatDegId(String latDegId) {
        this.mLatDegId = latDegId;
    }

    public String getLatMinId() {
        return mLatMinId == null ? DEFAULT_LAT_MIN_ID : mLatMinId;
    }

    public void setLatMinId(String latMinId) {
        this.mLatMinId = latMinId;
    }

    public String getLatSecId() {
        return mLatSecId == null ? DEFAULT_LAT_SEC_ID : mLatSecId;
    }

    public void setLatSecId(String latSecId) {
        this.mLatSecId = latSecId;
    }

    public String getLatHemId() {
        return mLatHemId == null ? DEFAULT_LAT_HEM_ID : mLatHemId;
    }

    public void setLatHemId(String latHemId) {
        this.mLatHemId = latHemId;
    }

    public String getLatId() {
        return mLatId == null ? DEFAULT_LAT_ID : mLatId;
    }

    public void setLatId(String latId) {
        this.mLatId = latId;
    }

    public String getLonDegId() {
        return mLonDegId == null ? DEFAULT_LON_DEG_ID : mLonDegId;
    }

    public void setLonDegId(String lonDegId) {
        this.mLonDegId = lonDegId;
    }

    public String getLonMinId() {
        return mLonMinId == null ? DEFAULT_LON_MIN_ID : mLonMinId;
    }

    public void setLonMinId(String lonMinId) {
        this.mLonMinId = lonMinId;
    }

    public String getLonSecId() {
        return mLonSecId == null ? DEFAULT_LON_SEC_ID : mLonSecId;
    }

    public void setLonSecId(String lonSecId) {
        this.mLonSecId = lonSecId;
    }

    public String getLonHemId() {
        return mLonHemId == null ? DEFAULT_LON_HEM_ID : mLonHemId;
    }

    public void setLonHemId(String lonHemId) {
        this.mLonHemId = lonHemId;
    }

    public String getLonId() {
        return mLonId == null ? DEFAULT_LON_ID : mLonId;
    }

    public void setLonId(String lonId) {
        this.mLonId = lonId;
    }

    public String getDecimalId() {
        // This falls back to "4" for null or non-integer text: "2" is returned, while "2.5" or ""
        // gives "4". Negative text such as "-1" passes isInteger and is returned unchanged.
        return mDecimalId == null || !isInteger(mDecimalId) ? DEFAULT_DECIMAL_ID : mDecimalId;
    }

    public void setDecimalId(String decimalId) {
        this.mDecimalId = decimalId;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public String getOptions() {
        return mOptions;
    }

    public void setOptions(String options) {
        this.mOptions = options;
    }

    public String getAlertText() {
        return mAlertText;
    }

    public void setAlertText(String alertText) {
        this.mAlertText = alertText;
    }

    public String getAlertBlockingStatus() {
        return mBlocking;
    }

    public void setAlertBlockingStatus(String blocking) {
        this.mBlocking = blocking;
    }

    public String getPropertyKey() {
        return mPropertyKey;
    }

    public void setPropertyKey(String key) {
        this.mPropertyKey = key;
    }

    public String getPropertyValue() {
        return mPropertyValue;
    }

    public void setPropertyValue(String value) {
        this.mPropertyValue = value;
    }

    public String getPropertyMethod() {
        // A null method reads as METHOD_SAVE, and any other value, including one matching no
        // METHOD_ constant, passes through as stored.
        return mPropertyMethod == null ? METHOD_SAVE : mPropertyMethod;
    }

    public void setPropertyMethod(String propertyMethod) {
        this.mPropertyMethod = propertyMethod;
    }

    public String getScope() {
        return mScope;
    }

    public void setScope(String scope) {
        this.mScope = scope;
    }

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

    public String getRuleId() {
        return mRuleId;
    }

    public void setRuleId(String ruleId) {
        this.mRuleId = ruleId;
    }

    public EvaluationResult createEvaluationResult() {
        // It passes true together with this instance itself, not a copy.
        return new EvaluationResult(true, this);
    }

    /**
     * This accepts what Integer.parseInt accepts: an optional sign and decimal digits within int
     * range. null, "", "4.0", " 4" and "2147483648" all throw NumberFormatException and therefore
     * give false.
     */
    public static boolean isInteger(String s) {
        boolean isValidInteger = false;
        try
        {
            Integer.parseInt(s);

            isValidInteger = true;
        }
        catch (NumberFormatException ex)
        {

        }

        return isValidInteger;
    }

    public String getExceptions() {
        return mExceptions;
    }

    public void setExceptions(String mExceptions) {
        this.mExceptions = mExceptions;
    }

    public String getPrefsOperation() {
        return mPrefsOperation;
    }

    public void setPrefsOperation(String mPrefsKey) {
        this.mPrefsOperation = mPrefsKey;
    }

    public String getSharedPrefsKeyPrefix() {
        return mSharedPrefsKeyPrefix;
    }

    public void setSharedPrefsKeyPrefix(String mSharedPrefsKeyPrefix) {
        this.mSharedPrefsKeyPrefix = mSharedPrefsKeyPrefix;
    }

    public String getSharedPrefsMultiplierSuffix() {
        return mSharedPrefsMultiplierSuffix;
    }

    public void setSharedPrefsMultiplierSuffix(String mSharedPrefsMultiplierSuffix) {
        this.mSharedPrefsMultiplierSuffix = mSharedPrefsMultiplierSuffix;
    }

    public void setSharedPrefsValuesSuffix(String suffix) {
        this.mSharedPrefsValuesSuffix = suffix;
    }

    public String getSharedPrefsValuesSuffix() {
        return mSharedPrefsValuesSuffix;
    }
}
