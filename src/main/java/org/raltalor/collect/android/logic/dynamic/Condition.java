/*
 * Evaluates one node of a rule's condition tree to a boolean. evaluate picks a branch from the
 * type string set on the node: and, or and not nodes recurse into child conditions. The other
 * types read current-form answers, external answers keyed by form id, SharedPreferences or Tray
 * preferences, or instance and submission rows reached through a ContentResolver. Callers fill in
 * the node through its setters and add methods before calling evaluate. Evaluation reads the
 * node's fields without changing them, except that evaluateAnswer stores a default answer
 * operator. Several setup problems, such as a missing region, key or child, are reported as
 * ConditionException.
 */
package org.raltalor.collect.android.logic.dynamic;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.grandcentrix.tray.AppPreferences;
import net.grandcentrix.tray.core.WrongTypeException;

import org.raltalor.collect.android.logic.FormController;
import org.raltalor.collect.android.provider.InstanceProviderAPI;

/**
 * This class represents a condition of an "if" element in a rule
 * A condition can be of type 'answer', 'property', 'inRegion', 'formStatus', 'equals', 'contains', 'and', 'or', 'not'. Corresponding attributes of this class would be set.
 * If the condition is of type 'answer' then the answerOperator is 'and' or 'or', and if the condition is 'and' or 'or' then it can contain other conditions
 */
public class Condition {

    private static final String LOG_TAG = Condition.class.getSimpleName();

    /**
     * Recognised values of mType; evaluate compares them case-sensitively, and any other value, or
     * null, makes evaluate return false.
     */
    private static final String TYPE_ANSWER = "answer";
    private static final String TYPE_PROPERTY = "property";
    private static final String TYPE_IN_REGION = "inRegion";
    private static final String TYPE_FORM_STATUS = "formStatus";

    private static final String TYPE_EQUALS = "equals";
    private static final String TYPE_CONTAINS = "contains";

    private static final String TYPE_AND = "and";
    private static final String TYPE_OR = "or";
    private static final String TYPE_NOT = "not";

    /**
     * Values of mStatus that evaluateFormStatus understands; any other status yields false.
     */
    private static final String FORM_STATUS_EXISTING = "existing";
    private static final String FORM_STATUS_SUBMITTED = "submitted";

    /**
     * Values of mAnswerOperator; evaluateAnswer treats a null or blank operator as and.
     */
    private static final String ANSWER_OPERATOR_AND = "and";
    private static final String ANSWER_OPERATOR_OR = "or";

    private static final String FORM_STATUS_SUBMITTED_LAST = "submittedLast";
    private static final String FORM_STATUS_SUBMITTED_LOCALLY = "submittedLocally";

    /**
     * Messages carried by the ConditionException thrown when a node lacks what its type needs.
     */
    private static final String ERROR_NO_RESOLVER = "no resolver";
    private static final String ERROR_NO_QUESTIONS = "questions list is empty";
    private static final String ERROR_NO_PREFERENCES = "for property, no preferences";
    private static final String ERROR_NO_PROPERTY_KEY = "for property, no key";
    private static final String ERROR_NO_PROPERTY_VALUE = "for property, no value";
    private static final String ERROR_NO_REGION = "no region defined";

    private static final String ERROR_NO_CONDITIONS = "condition list empty";

    /**
     * Child nodes; and and or combine any number of them, while not needs exactly one.
     */
    private List<Condition> mConditions = new ArrayList<>();
    /**
     * Question and expected answer pairs tested by answer-type nodes; an empty list makes
     * evaluateAnswer throw.
     */
    private List<Question> mQuestions = new ArrayList<>();
    /**
     * Answer operands of equals and contains nodes; evaluateEquals and evaluateContains use them
     * before mProperties.
     */
    private List<Answer> mAnswers = new ArrayList<>();
    /**
     * Property operands of equals and contains nodes, read through getProperty.
     */
    private List<Property> mProperties = new ArrayList<>();

    /**
     * Content provider authority, table and columns that evaluateFormStatus queries for
     * per-instance submission records.
     */
    private static final String FORMS_PROVIDER_AUTHORITY = "com.belvaren.demo.data.provider.forms";
    private static final String FORMS_DB_TABLE_SUBMISSIONS = "FORM_SUBMISSIONS";
    private static final String FORMS_DB_SUBMISSIONS_COLUMN_FORM_ID = "FORM_ID";
    private static final String FORMS_DB_SUBMISSIONS_COLUMN_STATUS = "SUBMISSIONS_STATUS";

    /**
     * Submission status value that evaluateFormStatus counts as sent for the form-status value
     * submitted.
     */
    private static final int CM_REQUEST_STATUS_COMPLETED = 1;

    /**
     * How evaluateAnswer combines its question results: and needs every question to match, or
     * needs at least one.
     */
    private String mAnswerOperator;
    private String mScope;
    private String mType;
    private String mPropertyKey;
    private String mPropertyValue;
    /**
     * Selects which of the flags computed in evaluateFormStatus is returned.
     */
    private String mStatus;
    /**
     * Form id used by evaluateFormStatus queries and by the form scope of evaluateEquals property
     * reads, rather than the formId passed to evaluate.
     */
    private String mFormId;
    /**
     * Region name that evaluateInRegion checks and that the trip scope puts into preference keys.
     */
    private String mRegion;
    /**
     * When set, the text is read with Boolean.valueOf, so true in any letter case means the key
     * must exist and any other text means it must be absent.
     */
    private String mPropertyExists;
    /**
     * Context used to open Tray AppPreferences for region and property checks.
     */
    private Context mContext;

    public Condition(Context context) {
        mContext = context;
    }

    public void setType(String type) {
        mType = type;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public void setFormId(String formId) {
        mFormId = formId;
    }

    public void setRegion(String region) {
        mRegion = region;
    }

    public void setAnswerOperator(String answerOperator) {
        mAnswerOperator = answerOperator;
    }

    public void addAnswer(Answer answer) {
        mAnswers.add(answer);
    }

    public void addProperty(Property property) {
        mProperties.add(property);
    }

    public void addCondition(Condition condition) {
        mConditions.add(condition);
    }

    public void addQuestion(Question question) {
        mQuestions.add(question);
    }

    public void setScope(String scope) {
        mScope = scope;
    }

    public String getScope() {
        return mScope;
    }

    public String getPropertyKey() {
        return mPropertyKey;
    }

    public void setPropertyKey(String propertyKey) {
        mPropertyKey = propertyKey;
    }

    public String getPropertyValue() {
        return mPropertyValue;
    }

    public void setPropertyValue(String propertyValue) {
        mPropertyValue = propertyValue;
    }

    public String getPropertyExistsAttribute() {
        return mPropertyExists;
    }

    public void setPropertyExists(String exists) {
        mPropertyExists = exists;
    }

    /**
     * Picks the branch from mType and passes every argument on unchanged to child nodes.
     * changedQuestionId and changedAnswer carry the answer that just changed and take precedence
     * over allAnswers. externalAnswers maps form id to question id to answer text. accumulateEx
     * makes answer nodes read from externalAnswers only.
     */
    public boolean evaluate(String changedQuestionId, String changedAnswer,
            HashMap<String, FormController.Answer> allAnswers, SharedPreferences preferences,
            String formId, int instanceId, ContentResolver resolver, HashMap<String, HashMap<String, String>> externalAnswers, boolean accumulateEx) throws ConditionException {
        if (mType != null && mType.equals(TYPE_ANSWER)) {
            return evaluateAnswer(changedQuestionId, changedAnswer, allAnswers, formId, externalAnswers, accumulateEx);
        } else if (mType != null && mType.equals(TYPE_PROPERTY)) {
            return evaluateProperty(preferences, formId, instanceId);
        } else if (mType != null && mType.equals(TYPE_OR)) {
            // Starts false so an or node with no children is false; because || short-circuits,
            // children after the first true one are not evaluated and cannot throw.
            boolean result = false;
            for (Condition cond : mConditions) {
                result = result || cond.evaluate(changedQuestionId, changedAnswer, allAnswers,
                        preferences, formId, instanceId, resolver, externalAnswers, accumulateEx);
            }
            return result;
        } else if (mType != null && mType.equals(TYPE_AND)) {
            // Starts true so an and node with no children is true; && short-circuits, so
            // evaluation stops at the first false child.
            boolean result = true;
            for (Condition cond : mConditions) {
                result = result && cond.evaluate(changedQuestionId, changedAnswer, allAnswers,
                        preferences, formId, instanceId, resolver, externalAnswers, accumulateEx);
            }
            return result;
        } else if (mType != null && mType.equals(TYPE_NOT)) {
            // A not node with zero or several children is a setup error rather than a false
            // result.
            if (mConditions == null || mConditions.size() != 1) {
                throw new ConditionException(ERROR_NO_CONDITIONS);
            }
            return !mConditions.get(0).evaluate(changedQuestionId, changedAnswer, allAnswers,
                    preferences, formId, instanceId, resolver, externalAnswers, accumulateEx);
        } else if (mType != null && mType.equals(TYPE_FORM_STATUS)) {
            return evaluateFormStatus(resolver);
        } else if (mType != null && mType.equals(TYPE_IN_REGION)) {
            return evaluateInRegion(preferences);
        } else if (mType != null && mType.equals(TYPE_EQUALS)) {
            return evaluateEquals(resolver, preferences, changedQuestionId, changedAnswer,
                    allAnswers, externalAnswers, instanceId);
        } else if (mType != null && mType.equals(TYPE_CONTAINS)) {
            return evaluateContains(resolver, preferences, changedQuestionId, changedAnswer,
                    allAnswers, externalAnswers, instanceId, formId);
        }

        // Reached for a null or unrecognised type.
        return false;
    }

    /**
     * Evaluates with no form data, resolver or preferences. inRegion still works because it reads
     * Tray preferences through mContext. formStatus throws because the resolver is null, and
     * property throws because the preferences are null.
     */
    public boolean evaluate() throws ConditionException {
        return evaluate(null, null, null, null, null, -1, null, null, false);
    }

    /**
     * Returns whether the source text contains the target text as a substring. Answers are read
     * first; a property is used only for a slot that is still null. Example: two answers with
     * display texts red car and car give source red car and target car, so the result is true.
     */
    private boolean evaluateContains(final ContentResolver resolver,
            final SharedPreferences preferences, String changedQuestionId, String changedAnswer,
            final HashMap<String, FormController.Answer> allAnswers,
            final HashMap<String, HashMap<String, String>> externalAnswers, final int instanceId,
            String formId) {
        if (mAnswers == null && mProperties == null) {
            return false;
        }

        // The operand counts must add up to exactly two, so three answers, or one answer with two
        // properties, give false without reading anything.
        int sourceAnswerSize = mAnswers == null ? 0 : mAnswers.size();
        int targetAnswerSize = mProperties == null ? 0 : mProperties.size();
        //Only compare 2 at a time
        if (sourceAnswerSize + targetAnswerSize != 2) {
            return false;
        }

        //populate values
        String source, target;
        source = null;
        target = null;
        // The first answer becomes the source and the second the target; getAnswer may return
        // null, which leaves the slot for a property.
        if (mAnswers != null && mAnswers.size() > 0) {
            Answer answer1 = mAnswers.get(0);
            source =
                    getAnswer(answer1, changedQuestionId, changedAnswer, allAnswers, externalAnswers);
        }
        if (mAnswers != null && mAnswers.size() > 1) {
            Answer answer2 = mAnswers.get(1);
            target =
                    getAnswer(answer2, changedQuestionId, changedAnswer, allAnswers, externalAnswers);
        }

        if (source == null && mProperties != null && mProperties.size() > 0) {
            Property property = mProperties.get(0);
            source = getProperty(preferences, property.getKey(), property.getScope(), formId,
                    instanceId);
        }
        // The second property is read with the first property's scope.
        if (target == null && mProperties != null && mProperties.size() > 1) {
            Property property = mProperties.get(1);
            target = getProperty(preferences, property.getKey(), mProperties.get(0).getScope(),
                    formId, instanceId);
        }

        // A missing value on either side gives false rather than an exception.
        if (source != null && target != null) {
            return source.contains(target);
        }

        return false;
    }

    /**
     * Looks up an answer by form id and then by question id; it returns null when the map or the
     * form's entry is absent.
     */
    private String getExternalAnswer(HashMap<String, HashMap<String, String>> externalAnswers,
            String formId, String questionId) {
        if (externalAnswers != null && externalAnswers.get(formId) != null) {
            return externalAnswers.get(formId).get(questionId);
        }

        return null;
    }

    /**
     * Resolves one Answer operand to text. An operand without a form id belongs to the current
     * form. For that case the changed answer is used when its question id matches, and otherwise
     * the display text of the first allAnswers entry with that question id. An operand with a form
     * id is looked up in externalAnswers.
     */
    private String getAnswer(Answer answer, String changedQuestionId, String changedAnswer,
            HashMap<String, FormController.Answer> allAnswers,
            HashMap<String, HashMap<String, String>> externalAnswers) {
        String answerValue = null;
        String ansFormId = answer.getFormId();
        String ansQuestionId = answer.getQuestionId();

        if (ansFormId == null) { //The answer is in the same form
            // The changed answer is checked first because allAnswers may not yet hold the new
            // value.
            if (changedQuestionId != null && changedQuestionId.equals(ansQuestionId)) {
                answerValue = changedAnswer;
            } else { //scan the answers set
                if (allAnswers != null && allAnswers.size() > 0) {
                    for (Map.Entry<String, FormController.Answer> entry : allAnswers.entrySet()) {
                        if (entry.getValue() != null
                                && entry.getValue().getId() != null
                                && entry.getValue().getId().equals(ansQuestionId)) {
                            FormController.Answer ans = entry.getValue();
                            answerValue = ans.getAnswer() != null
                                    ? ans.getAnswer().getDisplayText() : null;
                            break;
                        }
                    }
                } else { //no answers
                    // Null or empty allAnswers means the question has no answer yet.
                    return null;
                }
            }
        } else {
            answerValue = getExternalAnswer(externalAnswers, ansFormId, ansQuestionId);
        }

        return answerValue;
    }

    /**
     * Builds a scoped key and reads it from the given SharedPreferences. The prefixes are app.key,
     * form.formId.key, trip.region.key (only while the trip flag for mRegion is set) and
     * instance.instanceId.key for any other or null scope. Example: scope form, form id f1 and key
     * count give form.f1.count. It returns null for a blank key, null preferences or a trip that
     * has not started.
     */
    private String getProperty(SharedPreferences preferences, String key, String scope,
            String formId, int instanceId) {
        String value = null;
        if (key == null || key.trim().equals("") || preferences == null) {
            return value;
        }
        String prefsKey = null;
        if (scope != null && scope.equals("app")) {
            prefsKey = "app." + key;
        } else if (scope != null && scope.equals("form")) {
            prefsKey = "form." + formId + "." + key;
        } else if (scope != null && scope.equals("trip")) {
            // The trip scope uses the same SharedPreferences to read the trip flag for mRegion;
            // any flag value other than TRIP_STARTED leaves prefsKey null.
            SharedPreferences trayPreferences = preferences;
            if (trayPreferences.getString("SHARED_PREF_KEY_TRIP_PREFIX" + mRegion,
                    "").equals("TRIP_STARTED")) {
                prefsKey = "trip." + mRegion + "." + key;
            }
        } else {
            prefsKey = "instance." + instanceId + "." + key;
        }

        if (prefsKey != null) {
            try {
                // SharedPreferences.getInt throws ClassCastException when the stored value is not
                // an int, which falls back to getString. A missing key yields the text -1 rather
                // than null.
                value = String.valueOf(preferences.getInt(prefsKey, -1));
            } catch (Exception e) {
                value = preferences.getString(prefsKey, null);
            }
        }
        return value;
    }

    /**
     * Returns true only when every answer operand and then every property operand has the same
     * text as the one before it. Each list's first comparison is the operand against itself.
     * Example: answers A and A followed by property A give true, while A, A and B give false. If
     * any operand resolves to null, or both lists are empty, the result is false.
     */
    private boolean evaluateEquals(final ContentResolver resolver,
            final SharedPreferences preferences, String changedQuestionId, String changedAnswer,
            final HashMap<String, FormController.Answer> allAnswers,
            final HashMap<String, HashMap<String, String>> externalAnswers, final int instanceId) {
        boolean res = true;
        String tmp = null;
        if (mAnswers != null && mAnswers.size() > 0) {
            tmp = getAnswer(mAnswers.get(0), changedQuestionId, changedAnswer, allAnswers,
                    externalAnswers);
            // tmp carries the previous value so each operand is compared with its neighbour;
            // equality is transitive, so the chain means all values are equal.
            for (Answer answer : mAnswers) {
                String ans =
                        getAnswer(answer, changedQuestionId, changedAnswer, allAnswers,
                                externalAnswers);
                if (ans == null || tmp == null) {
                    return false;
                }
                res = tmp != null ? res && tmp.equals(ans) : res;
                tmp = ans;
            }
        }
        // Properties continue the chain from the last answer, and start it from the first property
        // only when no answer was read.
        if (mProperties != null && mProperties.size() > 0) {
            if (tmp == null) {
                Property property = mProperties.get(0);
                tmp = getProperty(preferences, property.getKey(), property.getScope(), mFormId,
                        instanceId);
            }
            for (Property property : mProperties) {
                String ans = getProperty(preferences, property.getKey(), property.getScope(),
                        mFormId, instanceId);
                if (ans == null || tmp == null) {
                    return false;
                }
                res = tmp != null ? res && tmp.equals(ans) : res;
                tmp = ans;
            }
        }

        // Guards the case where neither list had operands, leaving tmp null.
        return tmp != null && res;
    }

    /**
     * Reads the region flag from Tray AppPreferences through mContext, not from the
     * SharedPreferences argument; a region with no stored flag counts as false.
     */
    private boolean evaluateInRegion(SharedPreferences preferences) throws ConditionException {
        if (mRegion == null) {
            throw new ConditionException(ERROR_NO_REGION);
        }

        AppPreferences trayPreferences = new AppPreferences(mContext);
        return trayPreferences.getBoolean("SHARED_PREF_KEY_REGION_PREFIX" + mRegion, false);
    }

    /**
     * Runs every query whatever mStatus is, then returns the flag mStatus selects: existing when
     * any instance of mFormId exists; submitted when that form's newest instance has a completed
     * submission record; submittedLocally when the newest instance has status submitted but no
     * completed record; submittedLast when the newest submitted instance of any form belongs to
     * mFormId.
     */
    private boolean evaluateFormStatus(ContentResolver resolver) throws ConditionException {
        if (resolver == null) {
            throw new ConditionException(ERROR_NO_RESOLVER);
        }

        boolean isExisting = false;

        // Instances of mFormId sorted newest first; the top row's _id is kept for the submissions
        // lookup.
        Cursor c = resolver.query(
                InstanceProviderAPI.InstanceColumns.CONTENT_URI,
                new String[]{
                        "status",
                        "_id"
                },
                "jrFormId = ?",
                new String[]{mFormId},
                "_id DESC");

        int inserted = -1;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            inserted = c.getInt(c.getColumnIndex("_id"));
            isExisting = true;
        }
        if (c != null){
            c.close();
        }

        // Reads the newest instance again, this time for its status column.
        c = resolver.query(
                InstanceProviderAPI.InstanceColumns.CONTENT_URI,
                new String[]{
                        "status",
                        "_id"
                },
                "jrFormId = ?",
                new String[]{mFormId},
                "_id DESC");

        boolean isSubmitted = false;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            String lastStatus = c.getString(
                    c.getColumnIndex("status")
            );
            // Only the newest instance's status counts; an older submitted instance does not make
            // isSubmitted true.
            isSubmitted = "submitted".equals(lastStatus);
        }
        if (c != null){
            c.close();
        }

        boolean isSubmittedAndSent = false;
        // Without any instance there is no id to look up, so isSubmittedAndSent stays false.
        if (inserted > -1) {
            Uri requestsTableUri = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(FORMS_PROVIDER_AUTHORITY)
                    .path(FORMS_DB_TABLE_SUBMISSIONS)
                    .build();

            int statusValue = -1;
            // Submission rows are matched on FORM_ID against the instance _id, so only records for
            // the newest instance are considered.
            c = resolver.query(
                    requestsTableUri,
                    new String[] { FORMS_DB_SUBMISSIONS_COLUMN_STATUS },
                    FORMS_DB_SUBMISSIONS_COLUMN_FORM_ID + " = ?",
                    new String[] { String.valueOf(inserted) },
                    BaseColumns._ID + " DESC"
            );
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                // Rows arrive newest first, so the status that decides is the one on the row with
                // the highest _ID for that instance.
                statusValue = c.getInt(c.getColumnIndex(FORMS_DB_SUBMISSIONS_COLUMN_STATUS));
            }
            if (c != null) {
                c.close();
            }

            // No matching row leaves statusValue at -1, which never equals the completed status.
            isSubmittedAndSent = (statusValue == CM_REQUEST_STATUS_COMPLETED);
        }

        // Newest instance of any form whose status is submitted.
        c = resolver.query(
                InstanceProviderAPI.InstanceColumns.CONTENT_URI,
                new String[]{
                        "jrFormId"
                },
                "status = ?",
                new String[]{"submitted"},
                "_id DESC");

        boolean isLastSubmitted = false;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            String lastSubmmitedForm = c.getString(c.getColumnIndex(
                    "jrFormId"));
            // Compares against mFormId, so a null mFormId with at least one submitted instance
            // would throw here.
            isLastSubmitted = mFormId.equals(lastSubmmitedForm);
            Log.i(LOG_TAG, "Last submitted form " + lastSubmmitedForm);
        }
        if (c != null) {
            c.close();
        }

        if (mStatus != null && mStatus.equals(FORM_STATUS_EXISTING)) {
            return isExisting;
        } else if (mStatus != null && mStatus.equals(FORM_STATUS_SUBMITTED)) {
            return isSubmittedAndSent;
        } else if (mStatus != null && mStatus.equals(FORM_STATUS_SUBMITTED_LOCALLY)) {
            // Submitted on the device but without a completed submission record for that instance.
            return isSubmitted && !isSubmittedAndSent;
        } else if (mStatus != null && mStatus.equals(FORM_STATUS_SUBMITTED_LAST)) {
            return isLastSubmitted;
        }

        return false;
    }

    /**
     * Compares a Tray preference with mPropertyValue, or checks only that the key exists or is
     * absent when mPropertyExists is set and the value is null. The key is built from mScope as in
     * getProperty, but read through Tray AppPreferences. A trip that has not started gives false.
     */
    private boolean evaluateProperty(SharedPreferences preferences, String formId, int instanceId)
            throws ConditionException {
        // && binds tighter than ||, so this throws when the value is blank and no exists flag is
        // set, or when the key is blank, or when the preferences are null. The more specific
        // message is chosen first, with the preferences message as the fallback.
        if ((mPropertyValue == null || mPropertyValue.trim().equals("")) && mPropertyExists == null
                || mPropertyKey == null || mPropertyKey.trim().equals("") || preferences == null) {
            if (mPropertyValue == null && mPropertyExists == null) {
                throw new ConditionException(ERROR_NO_PROPERTY_VALUE);
            }
            if (mPropertyKey == null) {
                throw new ConditionException(ERROR_NO_PROPERTY_KEY);
            }
            throw new ConditionException(ERROR_NO_PREFERENCES);
        }

        // The SharedPreferences argument is only validated above; all reads below go through Tray.
        AppPreferences trayPreferences = new AppPreferences(mContext);

        String prefsKey = mPropertyKey;
        if (mScope != null && mScope.equals("app")) {
            prefsKey = "app." + prefsKey;
        } else if (mScope != null && mScope.equals("form")) {
            prefsKey = "form." + formId + "." + prefsKey;
        } else if (mScope != null && mScope.equals("trip")) {
            if (trayPreferences
                    .getString("SHARED_PREF_KEY_TRIP_PREFIX" + mRegion, "")
                    .equals("TRIP_STARTED")) {
                prefsKey = "trip." + mRegion + "." + prefsKey;
            } else {
                prefsKey = null;
            }
        } else {
            boolean resulttt;
            // With an unrecognised scope and an exists flag, the scope text itself becomes the key
            // prefix. Example: scope region and key k check region.k. Without an exists flag the
            // instance prefix is used instead.
            if (mScope != null && mPropertyExists != null) {
                // only check for existence, not for value
                resulttt = trayPreferences.contains(mScope + "." + prefsKey)
                        == Boolean.valueOf(mPropertyExists);
                return resulttt;
            } else {
                prefsKey = "instance." + instanceId + "." + prefsKey;
            }
        }

        if (prefsKey == null) {
            return false;
        }

        // Existence mode ignores the stored value; contains is compared with the flag, so exists
        // false succeeds when the key is missing.
        if (mPropertyValue == null && mPropertyExists != null) {
            // only check for existence, not for value
            return trayPreferences.contains(prefsKey) == Boolean.valueOf(mPropertyExists);
        }

        // Numeric comparison is tried first. A missing key reads as -1, so a property value of -1
        // matches an absent key. Example: value 5 against stored int 5 is true.
        boolean result = true;
        try {
            Log.i(LOG_TAG,
                    "TRAY Property condition triggered, key (indicating scope) is " + prefsKey +
                            ", and value (int) is " + trayPreferences.getInt(prefsKey, -1));
            // Integer.parseInt throws NumberFormatException for non-numeric text, and Tray's
            // getInt can throw WrongTypeException for a non-int value; both fall through to a
            // string comparison.
            if (Integer.parseInt(mPropertyValue) != trayPreferences.getInt(prefsKey, -1)) {
                result = false;
            }
        } catch (ClassCastException e) {
            Log.i(LOG_TAG,
                    "TRAY Property condition triggered, key (indicating scope) is " + prefsKey +
                            ", and value (String) is " + trayPreferences.getString(prefsKey, ""));
            // String comparison against an empty default, so an absent key only matches an empty
            // property value.
            result = mPropertyValue.equals(trayPreferences.getString(prefsKey, ""));
        } catch (NumberFormatException | WrongTypeException e) {
            Log.i(LOG_TAG,
                    "TRAY Property condition triggered, key (indicating scope) is " + prefsKey +
                            ", and value (String) is " + trayPreferences.getString(prefsKey, ""));
            result = mPropertyValue.equals(trayPreferences.getString(prefsKey, ""));
        }
        return result;
    }

    /**
     * Tests the node's question and answer pairs, combined by mAnswerOperator. In accumulate mode
     * every answer comes from externalAnswers; otherwise it comes from the changed answer or
     * allAnswers. Example with operator or: questions q1 expecting yes and q2 expecting no, with
     * actual answers no and no, give false then true, so the result is true.
     */
    private boolean evaluateAnswer(String changedQuestionId, String changedAnswer,
            HashMap<String, FormController.Answer> allAnswers, String formId,
            HashMap<String, HashMap<String, String>> externalAnswers, boolean accumulateEx)
            throws ConditionException {
        if (mQuestions == null || mQuestions.isEmpty()) {
            throw new ConditionException(ERROR_NO_QUESTIONS);
        }

        // Under and the result starts true and any mismatch clears it; under or it starts false
        // and any match sets it.
        boolean result = true;

        // TODO some parts of the logic in the else blocks can be simplified: mAnswerOperator is not null at this point
        if (mAnswerOperator == null || mAnswerOperator.trim().length() == 0) {
            mAnswerOperator = ANSWER_OPERATOR_AND;
        }

        if (mAnswerOperator != null && mAnswerOperator.equals(ANSWER_OPERATOR_OR)) {
            result = false;
        }

        String scope = formId;
        String ansFormId;

        // A question that names its own form switches this evaluation to external lookups, even
        // when the caller passed accumulateEx false.
        if (!accumulateEx) {
            for (Question ques : mQuestions) {
                ansFormId = ques.getFormId();
                if (ansFormId != null) {
                    accumulateEx = true;
                    scope = formId;
                    break;
                }
            }
            scope = formId;
        } else {
            // In accumulate mode a question flagged with external answer false makes questions
            // without a form id read from the key_current_answers entry of externalAnswers instead
            // of the current form id.
            Question ques;
            Iterator<Question> iterator = mQuestions.iterator();
            while (iterator.hasNext()) {
                ques = iterator.next();
                if (ques.getExternalAnswer() != null && ques.getExternalAnswer().equals("false")) {
                    scope = "key_current_answers";
                    break;
                } else {
                    scope = formId;
                }
            }
        }
        String questionId;
        String answer;
        String value;
        if (accumulateEx) {
            for (Question question : mQuestions) {
                answer = question.getAnswer();
                ansFormId = question.getFormId();
                String formIdAux;

                // A question's own form id takes precedence over the scope chosen above.
                if (ansFormId != null) {
                    formIdAux = ansFormId;
                } else {
                    formIdAux = scope;
                }
                questionId = question.getId();

                value = getExternalAnswer(externalAnswers, formIdAux, questionId);
                // A missing external answer is null, which wildCardMatch treats as no match.
                boolean equality = wildCardMatch(value, answer);
                // all, or conditions, match external answers (same form)
                if (equality) {
                    // The nested branches reduce to: a match sets true under or, and a mismatch
                    // sets false under and; other outcomes keep the current result.
                    if (mAnswerOperator != null && mAnswerOperator.equals(ANSWER_OPERATOR_OR)) {
                        result = true;
                    } else if (result) {
                        result = true;
                    } else {
                        result = false;
                    }
                } else if (mAnswerOperator != null && mAnswerOperator.equals(ANSWER_OPERATOR_OR)) {
                    if (result) {
                        result = true;
                    } else {
                        result = false;
                    }
                } else {
                    result = false;
                }
            }
        } else {
            String answerF;
            boolean notFound;
            for (Question question : mQuestions) {
                // Incomplete questions are skipped, so under and they cannot make the result
                // false, and under or they cannot make it true.
                if (question == null || question.getId() == null
                        || question.getAnswer() == null) {
                    continue;
                } else if (question.getId().equals(changedQuestionId)) {
                    if (wildCardMatch(changedAnswer, question.getAnswer())) {
                        if (mAnswerOperator != null && mAnswerOperator
                                .equals(ANSWER_OPERATOR_OR)) {
                            result = true;
                        }
                    } else if (mAnswerOperator != null && mAnswerOperator
                            .equals(ANSWER_OPERATOR_OR)) {
                        // keep the current result
                    } else {
                        result = false;
                    }
                } else {
                    notFound = true;
                    // Every matching entry is checked, not just the first, so under and any entry
                    // with the same id whose text does not match clears the result.
                    for (Map.Entry<String, FormController.Answer> entry : allAnswers
                            .entrySet()) {
                        if (entry == null || entry.getValue() == null
                                || entry.getValue().getAnswer() == null
                                || entry.getValue().getAnswer()
                                .getDisplayText() == null
                                || entry.getValue().getId() == null) {
                            continue;
                        } else if (question.getId().equals(entry.getValue().getId())) {
                            answerF = entry.getValue().getAnswer().getDisplayText();
                            notFound = false;

                            if (wildCardMatch(answerF, question.getAnswer())) {
                                if (mAnswerOperator != null && mAnswerOperator
                                        .equals(ANSWER_OPERATOR_OR)) {
                                    result = true;
                                }
                            } else if (mAnswerOperator != null && mAnswerOperator
                                    .equals(ANSWER_OPERATOR_OR)) {
                                // keep the current result
                            } else {
                                result = false;
                            }
                        }
                    }
                    // A question absent from allAnswers makes the whole result false under the
                    // and operator.
                    if (notFound && !ANSWER_OPERATOR_OR.equals(mAnswerOperator)) {
                        // An entry without display text is skipped above, so it also counts as not
                        // found here.
                        result = false;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Matches text against a pattern in which * stands for any run of characters. Each literal
     * part must appear in order after the previous one, and the match is not anchored at either
     * end. Example: abcde with a*d finds a, leaving bcde, then d, leaving e, so the result is
     * true; abcde with c*a is false. Null text never matches.
     */
    private boolean wildCardMatch(String text, String pattern) {
        if (text == null) {
            return false;
        }

        // Without a star the match is exact, and a null pattern never matches.
        if (pattern == null || pattern.indexOf("*") < 0) {
            return text.equals(pattern);
        }

        // split drops trailing empty strings, so the pattern * alone gives no parts and matches
        // any non-null text; a leading empty part matches at index 0.
        for (String part : pattern.split("\\*")) {
            int idx = text.indexOf(part);

            if (idx == -1) {
                return false;
            }

            // Consuming the text up to the end of each found part keeps the parts in order and
            // stops them from overlapping.
            text = text.substring(idx + part.length());
        }

        return true;
    }
}
