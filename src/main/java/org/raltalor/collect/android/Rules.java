/*
 * Loads rule files and runs their submission rules. getRule resolves a file name, parses the file
 * once with RuleXmlParser and caches the FormRules by absolute path in the single shared instance.
 * Every caller therefore gets the same object and sees answers that other callers set on it.
 * executeSubmissionRules finds the forms tied to a processing file and fills each form's rules
 * with answers from the newest saved instances. It then evaluates the rules and writes the
 * resulting property actions into Tray preferences.
 */
package org.raltalor.collect.android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import net.grandcentrix.tray.AppPreferences;

import org.raltalor.collect.android.logic.dynamic.Action;
import org.raltalor.collect.android.logic.dynamic.EvaluationResult;
import org.raltalor.collect.android.logic.dynamic.FormRules;
import org.raltalor.collect.android.logic.dynamic.RuleXmlParser;
import org.raltalor.collect.android.provider.FormsProviderAPI;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The rule files of the forms (rule_file in the forms table), parsed once each and kept.
 */
public class Rules {

    private static final String TAG = Rules.class.getSimpleName();
    private static Rules sInstance;

    /**
     * Keyed by absolute path, so a relative name and an absolute name of the same file share one
     * entry.
     */
    private final HashMap<String, FormRules> mRules = new HashMap<String, FormRules>();

    /**
     * Created lazily; synchronized so that two threads cannot create two separate caches.
     */
    public static synchronized Rules getInstance() {
        if (sInstance == null) {
            sInstance = new Rules();
        }
        return sInstance;
    }

    /**
     * The rules of a rule file, named relative to Collect.FORMS_PATH (or by absolute path); null
     * when the name is empty or the file is missing or unreadable.
     */
    public synchronized FormRules getRule(String fileName) {
        // Null or blank names are rejected before any file access.
        if (fileName == null || fileName.trim().length() == 0) {
            return null;
        }
        File file = new File(fileName);
        if (!file.isAbsolute()) {
            // For example, "visit_rules.xml" resolves to Collect.FORMS_PATH/visit_rules.xml.
            file = new File(Collect.FORMS_PATH, fileName);
        }
        // Missing files are not cached, so a file that appears later is picked up on the next
        // call.
        if (!file.exists()) {
            return null;
        }
        FormRules rules = mRules.get(file.getAbsolutePath());
        if (rules == null) {
            try {
                // Collect.init must have run; otherwise getInstance is null and the failure lands
                // in the catch below, returning null.
                rules = new RuleXmlParser().parse(new FileInputStream(file), Collect.getInstance().getContext());
                rules.setFilename(file.getAbsolutePath());
                // Starts with an empty map; executeSubmissionRules replaces it with real answers
                // before evaluating.
                rules.setExternalAnswers(new HashMap<String, HashMap<String, String>>());
                mRules.put(file.getAbsolutePath(), rules);
            } catch (Exception e) {
                Log.e(TAG, "Cannot read rules " + file, e);
                // A failed parse is not cached, so the next call tries the file again.
                return null;
            }
        }
        return rules;
    }

    /**
     * Runs the submission rules of the forms processed by this processing file, against the
     * newest instance of each form and of the forms the rules refer to, and applies the property
     * actions that fire (method save or delete, in Tray preferences).
     */
    public static void executeSubmissionRules(String processingFilePath, Context context) {
        if (processingFilePath == null) {
            return;
        }
        ContentResolver cr = context.getContentResolver();
        // Matches by bare file name: "/sdcard/x/proc.xml" selects the forms whose
        // clsaProcessingFile is "proc.xml".
        Cursor c = cr.query(FormsProviderAPI.FormsColumns.CONTENT_URI,
                new String[] { FormsProviderAPI.FormsColumns.JR_FORM_ID, "rule_file" },
                "clsaProcessingFile = ?", new String[] { new File(processingFilePath).getName() }, null);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                String formId = c.getString(0);
                // A form whose rules are missing or unreadable is skipped.
                FormRules rules = getInstance().getRule(c.getString(1));
                if (rules == null) {
                    continue;
                }
                HashMap<String, HashMap<String, String>> external = new HashMap<String, HashMap<String, String>>();
                for (String ref : rules.getFormRefs()) {
                    // Each form the rules refer to gets the answers of its newest instance, or an
                    // empty map if it has none.
                    external.put(ref, newestAnswers(cr, ref));
                }
                rules.setExternalAnswers(external);
                rules.setCurrentAnswers(newestAnswers(cr, formId));
                List<EvaluationResult> results = rules.evaluateSubmission(formId, null, null,
                        context.getSharedPreferences("shared_preferences", 0), null, -1, cr, true);
                AppPreferences prefs = new AppPreferences(context);
                for (EvaluationResult result : results) {
                    if (!result.shouldAct() || !Action.TYPE_PROPERTY.equals(result.getType())
                            || result.getPropertyKey() == null) {
                        continue;
                    }
                    // With form scope, formId "visit" and key "done", the key is
                    // "form.visit.done"; any other scope gives "app.done".
                    String key = (Action.SCOPE_FORM.equals(result.getScope()) ? "form." + formId : "app")
                            + "." + result.getPropertyKey();
                    // Delete removes the key; any other method stores the value, and nothing
                    // happens when the value is null.
                    if (Action.METHOD_DELETE.equals(result.getPropertyMethod())) {
                        prefs.remove(key);
                    } else if (result.getPropertyValue() != null) {
                        prefs.put(key, result.getPropertyValue());
                    }
                }
            }
        } catch (Exception e) {
            // An exception stops the remaining form rows; the cursor is still closed in finally.
            Log.e(TAG, "Submission rules failed for " + processingFilePath, e);
        } finally {
            c.close();
        }
    }

    /**
     * The leaf values of the newest instance of a form, by element name; empty when none.
     */
    private static HashMap<String, String> newestAnswers(ContentResolver cr, String formId) {
        HashMap<String, String> answers = new HashMap<String, String>();
        // Sorting by descending _id makes the first row the most recently inserted instance.
        Cursor c = cr.query(InstanceProviderAPI.InstanceColumns.CONTENT_URI,
                new String[] { "instanceFilePath" }, "jrFormId = ?", new String[] { formId }, "_id DESC");
        if (c == null) {
            return answers;
        }
        try {
            // No row, a null path or a missing file leaves the map empty.
            if (c.moveToFirst() && c.getString(0) != null && new File(c.getString(0)).exists()) {
                NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new File(c.getString(0))).getElementsByTagName("*");
                for (int i = 0; i < nodes.getLength(); i++) {
                    Element e = (Element) nodes.item(i);
                    Node child = e.getFirstChild();
                    // Only elements without child elements are kept, so parents and the root are
                    // skipped. An element with no child node gives "", any other its trimmed text.
                    // For example, <data><age> 42 </age><note/></data> yields age "42" and note
                    // "". A tag repeated in the file keeps the value of its last occurrence.
                    if (e.getElementsByTagName("*").getLength() == 0) {
                        answers.put(e.getTagName(), child == null ? "" : e.getTextContent().trim());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot read instance of " + formId, e);
        } finally {
            c.close();
        }
        return answers;
    }
}
