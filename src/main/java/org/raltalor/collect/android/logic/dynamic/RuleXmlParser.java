/*
 * Turns a rule XML document into a FormRules object by walking it with an Android pull parser in a
 * single forward pass. parse opens the parser and hands it to readRuleList, which sends each child
 * of the root to readRule or readFormRef. readRule then sends its children to readCondition (which
 * calls itself for nested conditions) and to readAction. Each read method must be entered with the
 * parser on its own start tag and leaves it on that element's end tag, so the caller's loop can
 * step past it. Elements with unknown names are passed over whole by skip.
 */
package org.raltalor.collect.android.logic.dynamic;

import android.content.Context;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RuleXmlParser {
    /**
     * A null namespace makes require skip the namespace check and makes getAttributeValue match
     * attributes by name alone, which fits the parser running with namespace processing off.
     */
    private static final String ns = null;

    /**
     * Element names. Matching in the read loops is exact and case-sensitive.
     */
    private static final String TAG_FORM_REF = "form-ref";
    private static final String TAG_RULE_LIST = "rule-list";
    private static final String TAG_RULE = "rule";
    private static final String TAG_CONDITION = "condition";
    private static final String TAG_QUESTION = "question";
    private static final String TAG_PROPERTY = "property";
    private static final String TAG_ANSWER = "answer";
    private static final String TAG_ACTION = "action";

    /**
     * Attribute names. An attribute missing from an element reads as null and is passed to the
     * setter as null.
     */
    private static final String ATTRIBUTE_TYPE = "type";
    private static final String ATTRIBUTE_FORM_ID = "formId";
    private static final String ATTRIBUTE_ID = "id";
    private static final String ATTRIBUTE_WHEN = "when";
    private static final String ATTRIBUTE_STATUS = "status";
    private static final String ATTRIBUTE_REGION = "region";
    private static final String ATTRIBUTE_KEY = "key";
    private static final String ATTRIBUTE_QUESTION_ID = "questionId";
    private static final String ATTRIBUTE_ORDER = "order";
    private static final String ATTRIBUTE_EXTERNAL_ANSWER = "external";
    private static final String ATTRIBUTE_PROPERTY_KEY = "propertyKey";
    private static final String ATTRIBUTE_PROPERTY_VALUE = "propertyValue";
    private static final String ATTRIBUTE_PROPERTY_EXISTS = "propertyExists";
    private static final String ATTRIBUTE_SCOPE = "scope";
    private static final String ATTRIBUTE_OPTIONS = "options";
    private static final String ATTRIBUTE_PROPERTY_METHOD = "method";
    private static final String ATTRIBUTE_EXCEPTIONS = "exceptions";
    private static final String ATTRIBUTE_DISABLE = "disable";
    private static final String ATTRIBUTE_QUESTION_IDS = "questionIds";
    private static final String ATTRIBUTE_ANSWER_VALUE = "answerValue";
    private static final String ATTRIBUTE_ANSWER_OPERATOR = "answerOperator";
    private static final String ATTRIBUTE_ALERT_TEXT = "alertText";
    private static final String ATTRIBUTE_ALERT_BLOCKING = "blocking";
    private static final String ATTRIBUTE_ALERT_METHOD = "alertMethod";

    private static final String ATTRIBUTE_DATETIME_ID = "datetimeId";
    private static final String ATTRIBUTE_TIMEZONE_ID = "timezoneId";

    private static final String ATTRIBUTE_LAT_DEG_ID = "latDegId";
    private static final String ATTRIBUTE_LAT_MIN_ID = "latMinId";
    private static final String ATTRIBUTE_LAT_SEC_ID = "latSecId";
    private static final String ATTRIBUTE_LAT_HEM_ID = "latHemId";
    private static final String ATTRIBUTE_LAT_ID = "latId";

    private static final String ATTRIBUTE_LON_DEG_ID = "lonDegId";
    private static final String ATTRIBUTE_LON_MIN_ID = "lonMinId";
    private static final String ATTRIBUTE_LON_SEC_ID = "lonSecId";
    private static final String ATTRIBUTE_LON_HEM_ID = "lonHemId";
    private static final String ATTRIBUTE_LON_ID = "lonId";

    private static final String ATTRIBUTE_DECIMAL_ID = "decimal";

    private static final String ATTRIBUTE_SHARED_PREFS_KEY_PREFIX = "keyPrefix";
    private static final String ATTRIBUTE_SHARED_PREFS_OPERATION = "operation";
    private static final String ATTRIBUTE_SHARED_PREFS_MULTIPLIER_PREFIX = "multiplierSuffix";
    private static final String ATTRIBUTE_SHARED_PREFS_VALUES_PREFIX = "valuesSuffix";

    /**
     * The stream is closed in the finally block whether parsing returns or throws, so callers must
     * not reuse it.
     */
    public FormRules parse(InputStream inputStream, Context context)
            throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the XML declaration or the
            // bytes.
            parser.setInput(inputStream, null);
            // nextTag skips the prolog and leading whitespace so the parser rests on the root
            // start tag, which readRuleList then requires to be rule-list.
            parser.nextTag();
            return readRuleList(parser, context);
        } finally {
            inputStream.close();
        }
    }

    /**
     * The loop ends at the first END_TAG it sees at this level, the root's own, because every
     * child reader consumes its element through the matching end tag.
     */
    private FormRules readRuleList(XmlPullParser parser, Context context) throws
            XmlPullParserException, IOException {
        List<Rule> rules = new ArrayList<Rule>();
        List<String> formRefs = new ArrayList<String>();

        parser.require(XmlPullParser.START_TAG, ns, TAG_RULE_LIST);

        while (parser.next() != XmlPullParser.END_TAG) {
            // Text, whitespace and other non-start events between children are ignored.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            if (name.equals(TAG_RULE)) {
                rules.add(readRule(parser, context));
            } else if (name.equals(TAG_FORM_REF)) {
                formRefs.add(readFormRef(parser));
            } else {
                skip(parser);
            }
        }

        // Only the rule and form-ref lists come from the XML; the first and last constructor
        // arguments are always null here.
        return new FormRules(null, rules, formRefs, null);
    }

    /**
     * Expects text-only content: for <form-ref>abc</form-ref> it returns "abc" and nextTag moves
     * onto the end tag. For an empty element next() already lands on the end tag and null is
     * returned.
     */
    private String readFormRef(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, TAG_FORM_REF);
        String formRef = null;

        if (parser.next() == XmlPullParser.TEXT) {
            formRef = parser.getText();
            parser.nextTag();
        }

        return formRef;
    }

    /**
     * Attributes are read first because they can only be read while the parser sits on the start
     * tag.
     */
    private Rule readRule(XmlPullParser parser, Context context) throws XmlPullParserException,
            IOException {
        String ruleId;

        parser.require(XmlPullParser.START_TAG, ns, TAG_RULE);

        Rule rule = new Rule();
        rule.setType(parser.getAttributeValue(ns, ATTRIBUTE_TYPE));
        // The rule id is kept in a local so each action read below can be stamped with the rule it
        // belongs to.
        rule.setId(ruleId = parser.getAttributeValue(ns, ATTRIBUTE_ID));
        rule.setWhen(parser.getAttributeValue(ns, ATTRIBUTE_WHEN));
        rule.setFormId(parser.getAttributeValue(ns, ATTRIBUTE_FORM_ID));

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            // Child conditions and actions may come in any order and any number; each action is
            // added in document order.
            if (name.equals(TAG_CONDITION)) {
                rule.setCondition(readCondition(parser, context));
            } else if (name.equals(TAG_ACTION)) {
                rule.addAction(readAction(parser, ruleId));
            } else {
                skip(parser);
            }
        }

        return rule;
    }

    /**
     * A condition may nest other conditions to any depth through the recursive call, and each
     * level reads its own attributes before its children.
     */
    private Condition readCondition(XmlPullParser parser, Context context)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, TAG_CONDITION);

        // The Context is handed to every Condition, nested ones included.
        Condition condition = new Condition(context);
        condition.setType(parser.getAttributeValue(ns, ATTRIBUTE_TYPE));
        condition.setStatus(parser.getAttributeValue(ns, ATTRIBUTE_STATUS));
        condition.setFormId(parser.getAttributeValue(ns, ATTRIBUTE_FORM_ID));
        condition.setRegion(parser.getAttributeValue(ns, ATTRIBUTE_REGION));
        condition.setAnswerOperator(parser.getAttributeValue(ns, ATTRIBUTE_ANSWER_OPERATOR));
        condition.setPropertyKey(parser.getAttributeValue(ns, ATTRIBUTE_PROPERTY_KEY));
        condition.setPropertyValue(parser.getAttributeValue(ns, ATTRIBUTE_PROPERTY_VALUE));
        condition.setPropertyExists(parser.getAttributeValue(ns, ATTRIBUTE_PROPERTY_EXISTS));
        condition.setScope(parser.getAttributeValue(ns, ATTRIBUTE_SCOPE));

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            if (name.equals(TAG_CONDITION)) {
                condition.addCondition(readCondition(parser, context));
            } else if (name.equals(TAG_QUESTION)) {
                condition.addQuestion(readQuestion(parser));
            } else if (name.equals(TAG_ANSWER)) {
                condition.addAnswer(readAnswer(parser));
            } else if (name.equals(TAG_PROPERTY)) {
                condition.addProperty(readProperty(parser));
            } else {
                skip(parser);
            }
        }

        return condition;
    }

    /**
     * Reads attributes only. The single next() assumes an empty element such as <answer formId="f"
     * questionId="q"/>, whose next event is its end tag, so the caller's loop resumes after it.
     */
    private Answer readAnswer(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, TAG_ANSWER);

        Answer answer = new Answer();
        answer.setFormId(parser.getAttributeValue(ns, ATTRIBUTE_FORM_ID));
        answer.setQuestionId(parser.getAttributeValue(ns, ATTRIBUTE_QUESTION_ID));
        parser.next();

        return answer;
    }

    /**
     * Same pattern as readAnswer: attributes only, one next() onto the end tag of an empty
     * element.
     */
    private Property readProperty(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, TAG_PROPERTY);

        Property property = new Property();
        property.setKey(parser.getAttributeValue(ns, ATTRIBUTE_KEY));
        property.setScope(parser.getAttributeValue(ns, ATTRIBUTE_SCOPE));
        parser.next();

        return property;
    }

    private Question readQuestion(XmlPullParser parser) throws XmlPullParserException,
            IOException {
        parser.require(XmlPullParser.START_TAG, ns, TAG_QUESTION);

        Question question = new Question();
        question.setId(parser.getAttributeValue(ns, ATTRIBUTE_ID));
        question.setFormId(parser.getAttributeValue(ns, ATTRIBUTE_FORM_ID));
        question.setExternalAnswer(parser.getAttributeValue(ns, ATTRIBUTE_EXTERNAL_ANSWER));

        // The order is optional; when present it goes through Integer.parseInt, so a non-numeric
        // value such as "x" throws NumberFormatException out of parse.
        String orderStr = parser.getAttributeValue(ns, ATTRIBUTE_ORDER);
        if (orderStr != null) {
            question.setOrder(Integer.parseInt(orderStr));
        }

        // The answer defaults to an empty string, so <question id="q1"/> gives "" rather than
        // null, while <question id="q1">yes</question> gives "yes".
        String questionAnswer = "";
        if (parser.next() == XmlPullParser.TEXT) {
            questionAnswer = parser.getText();
            parser.nextTag();
        }
        question.setAnswer(questionAnswer);

        return question;
    }

    /**
     * Copies attributes of the action element onto an Action, then tags it with the enclosing
     * rule's id.
     */
    private Action readAction(XmlPullParser parser, String ruleId) throws XmlPullParserException,
            IOException {
        parser.require(XmlPullParser.START_TAG, ns, TAG_ACTION);

        Action action = new Action();
        action.setType(parser.getAttributeValue(ns, ATTRIBUTE_TYPE));
        action.setOptions(parser.getAttributeValue(ns, ATTRIBUTE_OPTIONS));
        action.setExceptions(parser.getAttributeValue(ns, ATTRIBUTE_EXCEPTIONS));
        action.setAlertText(parser.getAttributeValue(ns, ATTRIBUTE_ALERT_TEXT));
        action.setPropertyKey(parser.getAttributeValue(ns, ATTRIBUTE_PROPERTY_KEY));
        action.setPropertyValue(parser.getAttributeValue(ns, ATTRIBUTE_PROPERTY_VALUE));
        action.setPropertyMethod(parser.getAttributeValue(ns, ATTRIBUTE_PROPERTY_METHOD));
        action.setScope(parser.getAttributeValue(ns, ATTRIBUTE_SCOPE));
        action.setQuestionId(parser.getAttributeValue(ns, ATTRIBUTE_QUESTION_ID));
        action.setFormId(parser.getAttributeValue(ns, ATTRIBUTE_FORM_ID));

        boolean disable = false;
        // Boolean.parseBoolean is case-insensitive, so "TRUE" gives true and "yes" or "1" gives
        // false; a missing attribute also leaves false.
        String disableRaw = parser.getAttributeValue(ns, ATTRIBUTE_DISABLE);
        if (disableRaw != null) {
            try {
                disable = Boolean.parseBoolean(disableRaw);
            } catch (Exception exception) {
                // Nothing to do here
            }
        }
        action.setDisable(disable);

        action.setQuestionIds(parser.getAttributeValue(ns, ATTRIBUTE_QUESTION_IDS));
        action.setAlertMethod(parser.getAttributeValue(ns, ATTRIBUTE_ALERT_METHOD));
        action.setAlertBlockingStatus(parser.getAttributeValue(ns, ATTRIBUTE_ALERT_BLOCKING));
        action.setRegion(parser.getAttributeValue(ns, ATTRIBUTE_REGION));
        action.setRuleId(ruleId);

        action.setDatetimeId(parser.getAttributeValue(ns, ATTRIBUTE_DATETIME_ID));
        action.setTimezoneId(parser.getAttributeValue(ns, ATTRIBUTE_TIMEZONE_ID));

        String latDegVal = parser.getAttributeValue(ns, ATTRIBUTE_LAT_DEG_ID);
        String lonDegVal = parser.getAttributeValue(ns, ATTRIBUTE_LON_DEG_ID);
        String latSecVal = parser.getAttributeValue(ns, ATTRIBUTE_LAT_SEC_ID);
        String latMinVal = parser.getAttributeValue(ns, ATTRIBUTE_LAT_MIN_ID);
        String lonMinVal = parser.getAttributeValue(ns, ATTRIBUTE_LON_MIN_ID);

        // With lat and lon degree ids present and no lat seconds id, a degrees-and-minutes layout
        // is assumed. For example, latDegId="a" lonDegId="b" latMinId="c" gives lat minutes "c",
        // lon minutes "n/a", and every seconds and hemisphere field "n/a". latId and lonId are not
        // set on this path.
        if (latDegVal != null && lonDegVal != null && latSecVal == null) {
            action.setLatDegId(latDegVal);

            if (latMinVal == null) {
                latMinVal = "n/a";
            }

            action.setLatMinId(latMinVal);
            action.setLatSecId("n/a");
            action.setLatHemId("n/a");
            action.setLonDegId(lonDegVal);

            if (lonMinVal == null) {
                lonMinVal = "n/a";
            }

            action.setLonMinId(lonMinVal);
            // Lon seconds is forced to "n/a" here even when a lonSecId attribute is given, because
            // only the lat seconds attribute chooses the branch.
            action.setLonSecId("n/a");
            action.setLonHemId("n/a");
            action.setDecimalId(parser.getAttributeValue(ns, ATTRIBUTE_DECIMAL_ID));
        } else {
            action.setLatDegId(latDegVal);
            action.setLatMinId(parser.getAttributeValue(ns, ATTRIBUTE_LAT_MIN_ID));
            action.setLatSecId(latSecVal);
            action.setLatHemId(parser.getAttributeValue(ns, ATTRIBUTE_LAT_HEM_ID));
            action.setLonDegId(lonDegVal);
            action.setLonMinId(parser.getAttributeValue(ns, ATTRIBUTE_LON_MIN_ID));
            action.setLonSecId(parser.getAttributeValue(ns, ATTRIBUTE_LON_SEC_ID));
            action.setLonHemId(parser.getAttributeValue(ns, ATTRIBUTE_LON_HEM_ID));
            action.setLatId(parser.getAttributeValue(ns, ATTRIBUTE_LAT_ID));
            action.setLonId(parser.getAttributeValue(ns, ATTRIBUTE_LON_ID));
            action.setDecimalId(parser.getAttributeValue(ns, ATTRIBUTE_DECIMAL_ID));
        }

        action.setAnswerValue(parser.getAttributeValue(ns, ATTRIBUTE_ANSWER_VALUE));
        action.setPrefsOperation(parser.getAttributeValue(ns, ATTRIBUTE_SHARED_PREFS_OPERATION));
        action.setSharedPrefsKeyPrefix(parser.getAttributeValue(ns,
                ATTRIBUTE_SHARED_PREFS_KEY_PREFIX));
        action.setSharedPrefsMultiplierSuffix(parser.getAttributeValue(ns,
                ATTRIBUTE_SHARED_PREFS_MULTIPLIER_PREFIX));
        action.setSharedPrefsValuesSuffix(parser.getAttributeValue(ns,
                ATTRIBUTE_SHARED_PREFS_VALUES_PREFIX));
        // As with answer and property, one next() assumes an empty action element and moves onto
        // its end tag.
        parser.next();

        return action;
    }

    /**
     * Consumes the current element and all its descendants, ending on its matching end tag. For
     * <x><y/></x> depth goes 1 at x, 2 at y's start, 1 at y's end and 0 at x's end. It throws
     * IllegalStateException if called when not on a start tag.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            // Text and other events leave the depth unchanged; only tag events count.
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
