package com.belvaren.forms;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;
import android.util.Log;

import com.obvavik.utils.Logger;
import com.belvaren.data.util.SubmissionStore;
import net.grandcentrix.tray.AppPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.raltalor.collect.android.utilities.CuracaoFormsUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Turns a submitted form instance (XML) into output text using the templates and field definitions
 * read from one processing file. The output is plain text, or a string of '0'/'1' characters for
 * binary output. Position, date and transaction id must be set through the setters before
 * processing if the templates use them.
 */
public class FormProcessor {

    // Template fields
    private final static String TEMPLATE_LAT = "tlat";
    private final static String TEMPLATE_LON = "tlon";
    private final static String TEMPLATE_DATE = "tdate";
    private final static String LAT = "lat";
    private final static String LON = "lon";
    private final static String DATE = "date";
    private final static String TID = "tid";
    private final static String SEQUENCE = "_seq";
    private final static String LIB_CAN = "Lib_CAN";
    private final static String SDATE = "sdate";

    // Binary fields
    private final static String BT_LAT = "btlat";
    private final static String BT_LON = "btlon";
    private final static String BT_ID = "btid";

    private final static String B_LAT = "blat";
    private final static String B_LON = "blon";
    private final static String BT_DATE = "btdate";
    private final static String B_DATE = "bdate";

    private final static String FIXED = "fixed";

    private final static String FORM_ID_KEY = "QFORMID_FOR_FORM_PROCESSOR";

    public final static String STUFFING = "stuffing";

    private final static String QUESTIONS_TABLE_NAME = "QUESTIONS_TABLE";
    private final static String ID_COLUMN = "_id";
    private final static String FORM_ID_COLUMN = "FORM_ID";
    private final static String QUESTION_COLUMN = "QUESTION";
    private final static String VALUE_COLUMN = "VALUE";

    private static final String TAG = FormProcessor.class.getSimpleName();

    /**
     * Shared by all instances and by the static encoders; holds 64 '0' characters.
     */
    private static char[] paddingChars;

    ArrayList<String> outputParts = new ArrayList<>();
    int repeatNodeCount = 0;
    int groupIndex = 0;
    int repeatGroupCount=0;
    String repeatGroupName = "";
    String currentNodeName = "";
    String previousNodeName = "";
    boolean inRepeat = false;
    String pendingText = "";
    boolean enabled = false;

    private boolean overLimit = false;
    String concatenatedOutput = "";
    /**
     * Group name to number of occurrences in the last parsed instance.
     */
    HashMap<String, Integer> repeatGroupCounts = new HashMap<>();
    /**
     * Group name to the template fields inside that group, in template order.
     */
    HashMap<String, ArrayList<String>> repeatGroupFieldMap = new HashMap<>();
    boolean inRepeatGroup = false;
    String currentRepeatName = "";

    boolean pending = false;

    Map<String, String> currentGroupValues;
    String repeatCountString;

    private FormTemplate subjectTemplate;
    private FormTemplate freeformNameTemplate;
    private FormTemplate binaryTemplate;
    private FormTemplate templateArchive;
    private FormTemplate submissionEmailTemplate;

    private ArrayList<String> requiredFields;

    private boolean hasUpdateRules = false;

    private boolean gpsRequested = false;
    private boolean timeRequested = false;
    private boolean tidRequested = false;

    private Date positionDate;
    private double latitude;
    private double longitude;
    private double gpsLatitude;
    private double gpsLongitude;
    private int binaryMode;
    private int transactionId;
    private String version;
    private String replaceValue;

    private Context context;
    private File currentFile;

    private HashMap<String, FormField> fieldsByName;
    private ArrayList<String> repeatedFieldNames;
    private ArrayList<String> currentRepeatFields;
    private ArrayList<String> repeatGroupNames;
    private ArrayList<UpdateField> updateRules;
    private HashSet<String> updateFieldNames;

    private TemplateValuesHelper templateDbHelper;

    /**
     * Set up FormProcessor for a particular processing file.
     */
    public FormProcessor(Context context, File file) throws FormProcessingException {
        Logger.debug(TAG, "FormProcessor");
        this.context = context.getApplicationContext();
        if (file == null) {
            throw new FormProcessingException("Null file creating FormProcessor");
        } else if (!file.exists()) {
            throw new FormProcessingException("File not found creating FormProcessor: "
                    + file.getAbsolutePath());
        }

        fieldsByName = new HashMap<>();
        repeatedFieldNames = new ArrayList<>();
        currentRepeatFields = new ArrayList<>();
        repeatGroupNames = new ArrayList<>();
        updateRules = new ArrayList<>();
        updateFieldNames = new HashSet<>();

        templateDbHelper = new TemplateValuesHelper(this.context);

        overLimit = false;

        // Initialize padding characters array
        paddingChars = new char[64];
        // paddingChars is static and is reset by every construction; the static bit encoders
        // depend on it.
        Arrays.fill(paddingChars, '0');

        // Runs last, because parsing fills the collections and helper created above.
        parseProcessingFile(file);
    }

    public boolean isTimeRequested() {
        return timeRequested;
    }

    public boolean isGpsRequested() {
        return gpsRequested;
    }

    public boolean isTidRequested() {
        return tidRequested;
    }

    private long overrideTime = 0;

    private Date useDate;

    /**
     * Only blat and blon read these. btlat, btlon, lat and lon read latitude and longitude.
     */
    public void setGpsPosition(double latitude, double longitude) {
        this.gpsLatitude = latitude;
        this.gpsLongitude = longitude;
        gpsRequested = false;
    }

    public void setOverrideTime(long overrideTime) {
        this.overrideTime = overrideTime;
    }

    private boolean dateFromGps = false;

    /**
     * overrideTime comes first, then the location time. When both are 0, useDate keeps its
     * previous value.
     */
    public void useCurrentDate() {
        if (overrideTime != 0) {
            useDate = new Date(overrideTime);
            dateFromGps = true;
        } else if (getLocationTime() != 0){
            useDate =  new Date(getLocationTime());
            dateFromGps = true;
        }
        Log.d("LT date","useCurrentDate " + (useDate != null ? new SimpleDateFormat("HH:mm").format(useDate) : "none") + " (From GPS:" + dateFromGps +")");
    }

    /**
     * Sets both position pairs and clears the time and gps requests. useDate becomes positionDate
     * until useCurrentDate replaces it.
     */
    public void setPositionAndDate(double latitude, double longitude, Date positionDate) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.positionDate = positionDate;
        timeRequested = false;
        this.gpsLatitude = latitude;
        this.gpsLongitude = longitude;
        gpsRequested = false;
        Log.d("LT date","Thorium date " + new SimpleDateFormat("HH:mm").format(positionDate));
        dateFromGps = false;
        useDate = positionDate;
    }

    public void setTransactionId(int transactionId) {
        this.transactionId = transactionId;
        tidRequested = false;
    }

    /**
     * Fills the template_archive template from the flat form values only; repeat blocks are not
     * expanded. Returns null when the processing file has no archive template.
     */
    public String processTemplateArchive(File originalFormInstance) throws FormProcessingException{
        Logger.logDaily(TAG, "Processing template archive", true);
        if (templateArchive == null) {
            return null;
        }

        Map<String, String> submittedValues = readFormValues(originalFormInstance);
        // Same merge-and-save of stored answers as in fillTemplate.
        if (hasUpdateRules) {
            Map<String, String> storedValues = loadStoredAnswers(submittedValues);
            if (storedValues != null) {
                boolean updateApplied = false;
                for (UpdateField rule : updateRules) {
                    if (rule.apply(storedValues)) {
                        updateApplied = true;
                    }
                }
                if (!updateApplied) {
                    storedValues = submittedValues;
                }
            } else {
                storedValues = submittedValues;
            }
            saveAnswers(storedValues);
            submittedValues = storedValues;
        }

        for (int i = 0; i < templateArchive.getFieldNames().size(); i++) {
            String tag = templateArchive.getFieldNames().get(i);
            if (isTemplateTag(tag, false)) {
                templateArchive.setFieldValue(i, resolveValue(tag));
            } else if (fieldsByName.containsKey(tag)) {
                String value = fieldsByName.get(tag).format(submittedValues);

                // Same fallback as in fillTemplate: an empty required field takes the value saved
                // under "app." + tag.
                if (TextUtils.isEmpty(value) && isRequiredField(tag)) {
                    value = loadSavedValue(tag);
                    Logger.logDaily(TAG, "Required field " + tag + " is empty, value from shared prefs: " + value, true);
                }

                templateArchive.setFieldValue(i, value);
            }
        }
        return templateArchive.toString();
    }

    public String processMainTemplate(File originalFormInstance) throws FormProcessingException {
        /**
         * perform repeat group calculation and store it in hash map
         * while creation of repeat groups collect the data from the collect generated xml
         * Add all the questions to the list that are part of the repeat groups on the firstpass
         * Also if the question is not part of the repeat group, keep the question and response in place in a hashmap
         * Now create another list of the questions in the second pass
         * When you reach the repeat question, process the list of questions by fetching the current loop iteration responses from hashmap
         * Still have to process the question exists in the binary template file and not in the Repeat group and not in the hash map list of responses
         * Check if the hashmap list of response value exists for the question,
         * i.e question and the response both exists in the hash map before trying to get the current loop iteration value frp, generated map pf response loop iterations.
         */
        return processTemplate(binaryTemplate, originalFormInstance);
    }

    public String processFreeformName(File originalFormInstance) throws FormProcessingException {
        Logger.logDaily(TAG, "Processing freeform name", true);
        return freeformNameTemplate != null ? fillTemplate(freeformNameTemplate, originalFormInstance, true) : null;
    }

    public String processEformSubject(File originalFormInstance) throws FormProcessingException {
        Logger.logDaily(TAG, "Processing eform subject", true);
        return subjectTemplate != null ? fillTemplate(subjectTemplate, originalFormInstance, true) : null;
    }

    public String processSubmissionEmail(File originalFormInstance) throws FormProcessingException {
        return submissionEmailTemplate != null ? fillTemplate(submissionEmailTemplate, originalFormInstance, true) : null;
    }

    public String processTemplate(FormTemplate template, File originalFormInstance) throws FormProcessingException {
        Logger.logDaily(TAG, "Processing template", true);
        return fillTemplate(template, originalFormInstance, false);
    }

    /**
     * Merges stored answers when update rules exist, then fills the template. With override, or
     * when the template has no repeat groups, each tag is filled once from the flat values.
     * Otherwise repeat blocks are expanded. subject, ff_name and submission_email always use the
     * flat path.
     */
    public String fillTemplate(FormTemplate template, File originalFormInstance, boolean override) throws FormProcessingException {

        currentFile = originalFormInstance;

        Map<String, String> submittedValues = readFormValues(originalFormInstance);
        // loadStoredAnswers gives null when this form id has no stored rows. If rows exist but no
        // rule changes them, the submission is used unchanged. In every case the chosen values are
        // saved back and become submittedValues.
        if (hasUpdateRules) {
            Map<String, String> storedValues = loadStoredAnswers(submittedValues);
            if (storedValues != null) {
                boolean updateApplied = false;
                for (UpdateField rule : updateRules) {
                    if (rule.apply(storedValues)) {
                        updateApplied = true;
                    }
                }
                if (!updateApplied) {
                    storedValues = submittedValues;
                }
            } else {
                storedValues = submittedValues;
            }
            saveAnswers(storedValues);
            submittedValues = storedValues;
        }

        int currentRepeatTagLoopCount;

        // Check if this form utilizes repeats and fill template if not
        if ((repeatedFieldNames.size() == 0) || override) {
            for (int i = 0; i < template.getFieldNames().size(); i++) {
                String tag = template.getFieldNames().get(i);
                Logger.debug(TAG, "getTemplateFields field " + tag + isTemplateTag(tag, false));
                if (isTemplateTag(tag, false)) {
                    template.setFieldValue(i, resolveValue(tag));
                } else if (fieldsByName.containsKey(tag) && fieldsByName.get(tag) != null) {
                    String value = fieldsByName.get(tag).format(submittedValues);

                    // An empty required field falls back to the value saved under "app." + tag, or
                    // "" if nothing is saved.
                    if (TextUtils.isEmpty(value) && isRequiredField(tag)) {
                        value = loadSavedValue(tag);
                        Logger.logDaily(TAG, "Required field " + tag + " is empty, value from shared prefs: " + value, true);
                    }
                    // The field's enabled flag comes from the "_noReplace" suffix on its type.
                    template.setFieldValue(i, value, fieldsByName.get(tag).isEnabled());
                }
            }
            Logger.debug(TAG, "Processed Template String " + template.toString());
            return template.toString();
        } else {
            String currentRepeatName = "";
            int groupCount = 0;
            // Must run before the Repeat tags below are handled. It is what fills
            // repeatGroupCounts from this instance.
            HashMap<String, Map<String, String>> mainHashMap = collectRepeatGroupValues(originalFormInstance);

            for (int i = 0; i < template.getFieldNames().size(); i++) {
                String tag = template.getFieldNames().get(i);
                if (isTemplateTag(tag, false)) {
                    template.setFieldValue(i, resolveValue(tag));

                } else {
                    if (tag.startsWith("Repeat")) {
                        inRepeat = true;
                        String[] fieldsInTag = tag.trim().split(",");
                        if (fieldsInTag.length == 2) {
                            // The number after the first space is the digit width. "Repeat
                            // 3,Catch" gives 3; text that is not a number throws
                            // NumberFormatException.
                            currentRepeatTagLoopCount = Integer.valueOf(fieldsInTag[0].substring(fieldsInTag[0].indexOf(" ") + 1));
                            currentRepeatName = fieldsInTag[1];
                            if (repeatGroupCounts != null && repeatGroupCounts.containsKey(currentRepeatName)) {
                                groupCount = repeatGroupCounts.get(currentRepeatName);
                            }
                            if (currentRepeatTagLoopCount > 0) {
                                // The group count is zero-padded in decimal to that width: 7
                                // groups with width 3 gives "007".
                                String fieldString = String.format("%0" + currentRepeatTagLoopCount + "d", groupCount);
                                outputParts.add(fieldString);
                            }
                        }
                    } else if (tag.startsWith("/Repeat")) {
                        //If end of repeat, reset variables
                        inRepeat = false;
                        // Groups are numbered from 1. The key is group name plus number, as in
                        // "Catch2", which matches the keys built by collectRepeatGroupValues.
                        for (int repeatGroupValue = 1; repeatGroupValue <= groupCount; repeatGroupValue++) {
                            Map<String, String> mainrepeatHashMap = new HashMap<>();
                            mainrepeatHashMap = (Map) mainHashMap.get(currentRepeatName + String.valueOf(repeatGroupValue));
                            for (String repeatfield : repeatGroupFieldMap.get(currentRepeatName)) {
                                if (fieldsByName.get(repeatfield) != null) {
                                    String value = fieldsByName.get(repeatfield).format(mainrepeatHashMap);
                                    outputParts.add(value);
                                }
                            }
                        }
                    } else if (fieldsByName.containsKey(tag) && !repeatedFieldNames.contains(tag) && fieldsByName.get(tag) !=null) {
                        // Fields that belong to a repeat group are left out here; they are
                        // produced only inside their block.
                        template.setFieldValue(i, fieldsByName.get(tag).format(submittedValues), fieldsByName.get(tag).isEnabled());
                        outputParts.add(fieldsByName.get(tag).format(submittedValues));
                    }
                }
            }

            for (String partText : outputParts) {
                concatenatedOutput += partText;
            }

            return template.fillTemplate(mainHashMap);
        }
    }

    /**
     * @param binaryForm File containing a Binary xml form.
     * @return Output for binary format, or debug information, based on the format handler set up at construction.
     */
    public String processBinaryForm(File binaryForm) throws FormProcessingException {
        binaryTemplate.setStuffing(true);

        int repeatCount = 0;
        int currentRepeatTagLoopCount=0;

        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(binaryForm));

            String line;
            // The file is read here only to log each line; the values come from the parses below.
            while ((line = in.readLine()) != null) {
                Logger.debug(TAG, " instanceFile line " + line);
            }
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Must come before the template loop. It parses the instance and fills repeatGroupCounts,
        // which the Repeat tags read.
        HashMap<String, Map<String, String>> repeatHashmap = collectRepeatGroupValues(binaryForm);

        Map<String, String> valuesFromForm = readFormValues(binaryForm);

        // The form id is the "id" attribute of the root element. Every form-specific branch below
        // depends on it.
        String formId = valuesFromForm.get(FORM_ID_KEY);
        String onBoardSpeciesVariableName = "";

        overLimit = false;

        // Without repeat groups, every tag is written straight into the template.
        if (repeatedFieldNames.size() == 0) {
            Map<String, String> submittedValues = readFormValues(binaryForm);

            for (int i = 0; i < binaryTemplate.getFieldNames().size(); i++) {
                String tag = binaryTemplate.getFieldNames().get(i);

                if (isBinaryTag(tag, false)) {
                    Logger.debug(TAG, "Reserved field: " + tag);
                    binaryTemplate.setFieldValue(i, resolveBinaryValue(tag));
                } else if (fieldsByName.containsKey(tag) && fieldsByName.get(tag) != null) {
                    if (fieldsByName.get(tag) instanceof BinarySpeciesField) {
                    }

                    String value = fieldsByName.get(tag).format(submittedValues);

                    if (!TextUtils.isEmpty(value))
                        Logger.debug(TAG, "Adding " + tag + " = " + value);

                    binaryTemplate.setFieldValue(i, value);
                }
            }

            //Ecuador tidying up values
            if (formId != null) {
                // Runs only after all values have been formatted, so that formatting can still
                // read the keys being cleared.
                if (formId.equals("Ecuador_DP")) {
                    Logger.debug(TAG, "Remove all Ecuador keys");
                    CuracaoFormsUtils.clearAllKeys(context);
                }
            }


            String listString = binaryTemplate.toString();
            Logger.debug(TAG, "Processed Binary Template without Repeats String " + listString);
            return listString;

        } else {
            int countIndex = -1;
            int onboardSpeciesCountIndex = -1;
            int onboardSpeciesCount=-1;

            // labels runs alongside outputParts and is used only for the debug log. Overload
            // copies add parts without labels, so the lists can differ in length.
            ArrayList<String> labels = new ArrayList<>();

            int startOfRepeatGroup=-1;

            for (int i = 0; i < binaryTemplate.getFieldNames().size(); i++) {
                String tag = binaryTemplate.getFieldNames().get(i);

                Logger.debug(TAG, "getTemplateFields Binary field " + tag);

                if (isBinaryTag(tag, false)) {
                    outputParts.add(resolveBinaryValue(tag));
                    labels.add(tag);
                } else {
                    if (tag.startsWith("Repeat")) {
                        Logger.debug(TAG, "Repeat Group FIeld  " + tag);

                        inRepeat = true;
                        String[] fieldsInTag = tag.trim().split(",");
                        if (fieldsInTag.length == 2) {
                            currentRepeatTagLoopCount = Integer.valueOf(fieldsInTag[0].substring(fieldsInTag[0].indexOf(" ") + 1));
                            this.repeatGroupName = fieldsInTag[1];
                            if (repeatGroupNames.contains(this.repeatGroupName)) {
                                if (repeatGroupCounts != null && repeatGroupCounts.containsKey(this.repeatGroupName)) {
                                    // A group with no entry in the count map did not occur in
                                    // this instance, so its count is 0.
                                    repeatGroupCount = repeatGroupCounts.get(this.repeatGroupName);
                                } else {
                                    repeatGroupCount = 0;
                                }
                                // The onboard species total starts from the count of the first
                                // repeat group met.
                                if (onboardSpeciesCount < 0) {
                                    onboardSpeciesCount = repeatGroupCount;
                                }
                            }
                            Logger.debug(TAG, "noofgroups:: " + repeatGroupCount + "  and repeatgroupname  is:: " + this.repeatGroupName);
                            // The count is written with silent clamping: 20 groups in a 4-bit
                            // count becomes "1111", and overLimit is set so a broadcast follows.
                            checkOverLimit(repeatGroupCount, currentRepeatTagLoopCount);
                            repeatCount = currentRepeatTagLoopCount;
                            repeatCountString = encodeBitsClamped(repeatGroupCount, repeatCount, true);
                            outputParts.add(repeatCountString);
                            labels.add("Repeat group COUNT");
                            // Remembered so that overloadRepeatGroup can rewrite this count after
                            // groups are added.
                            countIndex = outputParts.size() - 1;
                        }
                    } else if (tag.startsWith("/Repeat")) {
                        //If end of repeat, reset variables
                        inRepeat = false;
                        for (int repeatGroupValue = 1; repeatGroupValue <= repeatGroupCount; repeatGroupValue++) {
                            // A NullPointerException inside one group is logged, and the loop
                            // moves on to the next group. Parts already added for the failed group
                            // stay in outputParts.
                            try {
                                currentGroupValues = new HashMap<>();
                                Logger.debug(TAG, "alice Group name " + this.repeatGroupName + String.valueOf(repeatGroupValue));
                                currentGroupValues = (Map) repeatHashmap.get(this.repeatGroupName + String.valueOf(repeatGroupValue));
                                Logger.debug(TAG, "alice " + repeatGroupValue + " :key: " + currentGroupValues.keySet());
                                Logger.debug(TAG, "alice " + repeatGroupValue + " :value: " + currentGroupValues.values());

                                Logger.debug(TAG, " carol mRepeatedGroupFields : " + repeatGroupFieldMap.get(this.repeatGroupName).toString());

                                //Ecuador update shared preferences
                                if (formId != null) {
                                    // For these three forms, each group that has Species and
                                    // Quantity_calc updates a stored running total under the
                                    // species key. The total is kept as "quantity,units" with an
                                    // optional ",size".
                                    if (formId.equals("Ecuador_FA") ||
                                            formId.equals("Ecuador_TRA")||
                                            formId.equals("Ecuador_RP")) {
                                        AppPreferences prefs = new AppPreferences(context);

                                        if (currentGroupValues.containsKey("Species") && currentGroupValues.containsKey("Quantity_calc")) {
                                            String sharedPrefsKey = CuracaoFormsUtils.getSpeciesKeyInSharedPrefs(currentGroupValues.get("Species"));

                                            String currentValue = prefs.getString(sharedPrefsKey, "null");

                                            // Quantity_calc must be whole-number text; "12.5"
                                            // throws NumberFormatException, which the
                                            // NullPointerException handler does not catch.
                                            int newQuantity = Integer.valueOf(currentGroupValues.get("Quantity_calc"));
                                            String newUnits = currentGroupValues.get("Unit");

                                            // Integer division: a tons quantity below 1000 becomes
                                            // 0.
                                            if(CuracaoFormsUtils.isTonsUnit(newUnits))
                                                newQuantity /= 1000;

                                            Log.d(TAG,"Current stored value :"+ sharedPrefsKey + " => " + currentValue);

                                            if (currentValue.equals("null")) {
                                                Logger.debug(TAG,"New species");
                                            } else {
                                                int currentQuantity = Integer.valueOf(currentValue.split(",")[0]);
                                                String currentUnits = currentValue.split(",")[1].trim();

                                                // Unit mismatch. If the stored total is in tons it
                                                // is multiplied by 1000 and the new units become
                                                // "1". If the stored total is in kilograms, the new
                                                // quantity is multiplied by 1000 instead. Stored
                                                // "3,<tons code>" plus a new 500 in "1" units gives
                                                // 3000 + 500 = 3500 for a form that adds.
                                                if (!newUnits.equals(currentUnits)) {
                                                    if (CuracaoFormsUtils.isTonsUnit(currentUnits)) {
                                                        currentQuantity *= 1000;
                                                        newUnits="1";
                                                    } else if (CuracaoFormsUtils.isKgsUnit(currentUnits)) {
                                                        newQuantity *= 1000;
                                                        newUnits="1";
                                                    }
                                                }

                                                // Ecuador_FA always adds. The other forms add only
                                                // when DonorYN formats to "1" and otherwise subtract
                                                // the new quantity from the stored one.
                                                if (formId.equals("Ecuador_FA") ||
                                                        (fieldsByName.containsKey("DonorYN") &&
                                                                fieldsByName.get("DonorYN").format(valuesFromForm) != null &&
                                                                fieldsByName.get("DonorYN").format(valuesFromForm).equals("1"))) {
                                                    Logger.debug(TAG,"Quantity added: "+ newQuantity);
                                                    newQuantity += currentQuantity;
                                                } else {
                                                    Logger.debug(TAG,"Quantity subtracted: "+ newQuantity);
                                                    newQuantity = currentQuantity - newQuantity;
                                                }
                                            }

                                            // Update with new quantity (if > 0) or remove key (if <= 0)
                                            if (newQuantity > 0) {
                                                // Store in tons if whole thousands
                                                if(newQuantity%1000==0&&CuracaoFormsUtils.isKgsUnit(newUnits))
                                                {
                                                    // A kilogram total that is a whole multiple of 1000
                                                    // is divided by 1000 and stored with unit code
                                                    // "1.2": 4000 becomes "4,1.2".
                                                    newUnits="1.2";
                                                    newQuantity/=1000;
                                                    Logger.debug(TAG,"Storing "+newQuantity+" in tons");
                                                }

                                                String currentValueToStore = newQuantity + "," + newUnits;

                                                if (currentGroupValues.get("Size_flag") != null &&
                                                        currentGroupValues.get("Size_flag").equals("1")) {
                                                    // Size1 and Size2 are joined as text before parsing,
                                                    // so "1" and "5" give 15, not 6. A missing part
                                                    // makes the text non-numeric and throws
                                                    // NumberFormatException.
                                                    currentValueToStore += "," + Integer.valueOf(currentGroupValues.get("Size1") + currentGroupValues.get("Size2"));
                                                }

                                                Log.d(TAG,"Discarded " +currentGroupValues.get("DiscardYN"));

                                                // The entry is written unless one of these holds: an
                                                // Ecuador_FA group has DiscardYN "0", an Ecuador_TRA
                                                // form has DonorYN "0", or an Ecuador_RP form has no
                                                // existing entry for the species.
                                                if (((!formId.equals("Ecuador_FA")) ||
                                                        currentGroupValues.get("DiscardYN") == null ||
                                                        !currentGroupValues.get("DiscardYN").equals("0"))&&
                                                        ((!formId.equals("Ecuador_TRA")) ||
                                                        (!fieldsByName.containsKey("DonorYN") ||
                                                                fieldsByName.get("DonorYN").format(valuesFromForm) == null ||
                                                                !fieldsByName.get("DonorYN").format(valuesFromForm).equals("0")))&&
                                                        ((!formId.equals("Ecuador_RP") ||
                                                                !prefs.getString(sharedPrefsKey, "null").equals("null")))) {
                                                    prefs.put(sharedPrefsKey, currentValueToStore);
                                                }
                                            } else {
                                                prefs.remove(sharedPrefsKey);
                                            }

                                            Log.d(TAG,"Updated species info: "+ prefs.getString(sharedPrefsKey, "null")+" "+sharedPrefsKey);
                                        }
                                    }
                                }

                                BinaryNumberField onboardSpeciesField = null;
                                int onboardSpeciesPos = -1;

                                // Marks where this group's parts begin in outputParts, so
                                // overloadRepeatGroup can copy just this group.
                                startOfRepeatGroup=outputParts.size();
                                //Repeat Blocks
                                for (String currentfield : repeatGroupFieldMap.get(this.repeatGroupName)) {

                                    if (!fieldsByName.containsKey(currentfield) || fieldsByName.get(currentfield) == null)
                                        continue;

                                    String value = fieldsByName.get(currentfield).format(currentGroupValues);

                                    Logger.debug(TAG, "Repeat Group field: " + currentfield + " - Value: " + value);

                                    outputParts.add(value);
                                    labels.add(currentfield);

                                    if (fieldsByName.get(currentfield) instanceof BinaryNumberField) {
                                        BinaryNumberField numberField = (BinaryNumberField) fieldsByName.get(currentfield);
                                        // A number field with more than one packet needs extra
                                        // repeat blocks. This applies only after a count part has
                                        // been written. If several such fields are in one group,
                                        // the last one is used.
                                        if (numberField.getPacketCount() > 1 &&
                                                countIndex > -1 && countIndex < outputParts.size()) {
                                            onboardSpeciesPos = outputParts.size() - 1;
                                            onboardSpeciesField = numberField;
                                        }
                                    }
                                }

                                // The new total returned here replaces onboardSpeciesCount for the
                                // groups that follow.
                                if (onboardSpeciesField != null && onboardSpeciesPos > 0) {
                                    Logger.debug(TAG, "Overloaded quantity");
                                    onboardSpeciesCount = overloadRepeatGroup(onboardSpeciesField, startOfRepeatGroup, onboardSpeciesPos,
                                            countIndex, onboardSpeciesCountIndex, onboardSpeciesCount);
                                    labels.add("Overloaded quantity stuffing");
                                }
                            } catch (NullPointerException ne) {
                                Logger.errorWithStackTrace(TAG, ne.getMessage(), ne);
                            }
                        }
                    } else if (fieldsByName.containsKey(tag) && !repeatedFieldNames.contains(tag) && fieldsByName.get(tag) !=null) {
                        String value = fieldsByName.get(tag).format(valuesFromForm);

                        Logger.debug(TAG, "Repeat Case Field: " + tag + ":: Value: " + value);

                        // The formatted species value starts with countBits bits that give the
                        // number of onboard species, followed by the species bits.
                        if (fieldsByName.get(tag) instanceof BinarySpeciesField) {
                            BinarySpeciesField species = (BinarySpeciesField) fieldsByName.get(tag);
                            // The value starts with the species count bits, followed by the species
                            if(value!=null&&value.length()>0)
                            {
                                onBoardSpeciesVariableName = tag;
                            }

                            // Only a repeat group literally named "Repeat" feeds this count.
                            if (repeatGroupNames.contains("Repeat")) {
                                if (repeatGroupCounts != null && repeatGroupCounts.containsKey("Repeat")) {
                                    repeatGroupCount = repeatGroupCounts.get("Repeat");
                                } else {
                                    repeatGroupCount = 0;
                                }
                            }
                            if (onboardSpeciesCount < 0) {
                                onboardSpeciesCount = repeatGroupCount;
                            }
                            int countBits = species.getCountBits();

                            if (species.getOverLimit()) {
                                overLimit = true;
                            }

                            // Needs at least countBits characters. A value shorter than that but
                            // not empty gets no count part and is appended as it is.
                            if (value!=null && value.length() > countBits-1) {
                                // The leading bits are read in base 2. With countBits 5,
                                // "00011..." gives 3 onboard species.
                                repeatCount = Integer.parseInt(species.format(valuesFromForm).substring(0,countBits),2);
                                Logger.debug(TAG, "noofgroups:: " + repeatGroupCount + "  and onboard species  is:: " + repeatCount);
                                // Onboard count = repeat groups + onboard species. 2 groups and 3
                                // species give 5, written in 5 bits as "00101" and clamped if too
                                // large.
                                onboardSpeciesCount += repeatCount;
                                Logger.debug(TAG, "Calculated noofgroups:: " + onboardSpeciesCount);
                                checkOverLimit(onboardSpeciesCount, countBits);
                                String countString = encodeBitsClamped(onboardSpeciesCount, countBits, true);
                                outputParts.add(countString);
                                labels.add("Onboard Count");
                                onboardSpeciesCountIndex = outputParts.size() - 1;
                                // The count bits are removed from the value, because a separate
                                // count part has just been added.
                                value = value.substring(countBits);
                            }
                            else if(value!=null&&value.length()==0)
                            {
                                // An empty species value still writes a count part, equal to the
                                // repeat group count alone.
                                Logger.debug(TAG, "noofgroups:: " + repeatGroupCount + "  and NO onboard species");
                                Logger.debug(TAG, "Calculated noofgroups:: " + onboardSpeciesCount);
                                checkOverLimit(onboardSpeciesCount, countBits);
                                String countString = encodeBitsClamped(onboardSpeciesCount, countBits, true);
                                outputParts.add(countString);
                                labels.add("Onboard Count");
                                onboardSpeciesCountIndex = outputParts.size() - 1;
                                value="";
                            }
                        }

                        outputParts.add(value);
                        labels.add(tag);
                    }
                }
            }

            int index = 0;
            for (String partText : outputParts) {
                // Parts are joined in order. The index guard covers overload copies, which have no
                // label.
                Logger.debug(TAG, "Adding " + (index < labels.size() ? labels.get(index) : "NULL")
                        + " = " + partText);
                concatenatedOutput += partText;
                index++;
            }

            Logger.debug(TAG, "processBinaryForm Repeat Case listString :: " + concatenatedOutput);
            Logger.debug(TAG, "Onboard Species :: " + onBoardSpeciesVariableName);

            // For Ecuador_TRA and Ecuador_RP, the free text of the onboard species question also
            // adjusts the stored totals, after all parts have been joined.
            if(formId != null &&
                    (formId.equals("Ecuador_TRA") ||
                            formId.equals("Ecuador_RP")) &&
                    !onBoardSpeciesVariableName.equals("") &&
                    fieldsByName.get(onBoardSpeciesVariableName) instanceof BinarySpeciesField)
            {
                Logger.debug(TAG, "Ecuador transhipment" +
                        "" +
                        " or Return Port");
                BinarySpeciesField onboardField = (BinarySpeciesField) fieldsByName.get(onBoardSpeciesVariableName);

                String speciesMessage = onboardField.getQuestion();

                if (valuesFromForm.get(speciesMessage) != null &&
                        valuesFromForm.get(speciesMessage).length() > 0) {

                    // One entry per line; runs of blank lines are skipped.
                    String[] messageSplit = valuesFromForm.get(speciesMessage).split("\\n+");

                    String donorYN = null;
                    if (formId.equals("Ecuador_TRA") && fieldsByName != null && fieldsByName.get("DonorYN")!=null)
                    {
                        donorYN = fieldsByName.get("DonorYN").format(valuesFromForm);
                    }

                    for (int j = 0; j < messageSplit.length; j++) {
                        String[] itemSplit = messageSplit[j].split(",");

                        // A line needs at least three comma-separated items: name, quantity and
                        // units.
                        if (itemSplit.length > 2) {

                            // The quantity is the first numeric item. isNumeric ignores
                            // surrounding spaces, so " 12" counts. For "Tuna, big,12,kg" the
                            // quantity is at index 2, and the species name is "Tuna, big",
                            // everything before it minus the separating comma. If no item is
                            // numeric, index 1 is tried.
                            int valuePosition = 1;
                            for (int k = 0; k < itemSplit.length; k++) {
                                if (isNumeric(itemSplit[k])) {
                                    valuePosition = k;
                                    break;
                                }
                            }

                            int quantityStart = 0;
                            for (int k = 0; k < valuePosition; k++) {
                                quantityStart += itemSplit[k].length() + 1;
                            }
                            String speciesCode = messageSplit[j].substring(0, Math.max(0, quantityStart - 1));
                            speciesCode = CuracaoFormsUtils.getSpeciesCodeFromSpeciesName(speciesCode);
                            int newQuantity;
                            try {
                                newQuantity = Integer.valueOf(itemSplit[valuePosition].trim());
                            } catch (NumberFormatException e) {
                                Logger.error(TAG, itemSplit[valuePosition] + " is not a valid quantity");
                                continue;
                            }
                            // The item after the quantity is mapped through the field's answers.
                            // An unmatched unit becomes "1" just below.
                            String newUnits = onboardField.findMatchingAnswer(itemSplit[valuePosition+1].trim());

                            if(newUnits.length()==0)
                            {
                                newUnits="1";
                            }

                            AppPreferences prefs = new AppPreferences(context);
                            String sharedPrefsKey = CuracaoFormsUtils.getSpeciesKeyInSharedPrefs(speciesCode);

                            String currentValue = prefs.getString(sharedPrefsKey, "null");

                            Log.d(TAG,"Before :"+ sharedPrefsKey + " => " + currentValue);

                            if (currentValue.equals("null")) {
                                Logger.debug(TAG,"New species");
                            } else {
                                int currentQuantity = Integer.valueOf(currentValue.split(",")[0]);
                                String currentUnits = currentValue.split(",")[1].trim();

                                if (!newUnits.equals(currentUnits)) {
                                    if (CuracaoFormsUtils.isTonsUnit(currentUnits)) {
                                        currentQuantity *= 1000;
                                        newUnits="1";
                                    } else if (CuracaoFormsUtils.isKgsUnit(currentUnits)) {
                                        newQuantity *= 1000;
                                        newUnits="1";
                                    }
                                }

                                if (!"1".equals(donorYN)) {
                                    Logger.debug(TAG,"Quantity subtracted: "+ newQuantity);
                                    newQuantity = currentQuantity - newQuantity;
                                } else {
                                    Logger.debug(TAG,"Quantity added: "+ newQuantity);
                                    newQuantity += currentQuantity;
                                }
                            }

                            // Clamp negative quantities to zero
                            if (newQuantity < 0) {
                                // A negative result is stored as 0, with the units unchanged.
                                newQuantity=0;
                            } else {

                                // Store in tons if whole thousands
                                if(newQuantity%1000==0&&CuracaoFormsUtils.isKgsUnit(newUnits))
                                {
                                    newUnits="1.2";
                                    newQuantity/=1000;
                                    Logger.debug(TAG,"Storing "+newQuantity+" in tons");
                                }
                            }
                            String currentValueToStore = newQuantity + "," + newUnits;

                            // Append the size band when the line has one after the units
                            if (valuePosition == (itemSplit.length - 3)) {
                                // With items "name,12,kg,A" the quantity is at index 1 = length −
                                // 3, so the size band is read from index 3.
                                valuePosition += 2;
                                currentValueToStore += "," + onboardField.findMatchingAnswer(itemSplit[valuePosition].trim());
                            }

                            prefs.put(sharedPrefsKey, currentValueToStore);


                            Log.d(TAG,"After computation: "+ sharedPrefsKey + " => "+ prefs.getString(sharedPrefsKey, "null"));
                        }
                    }
                }
            }

            // The broadcast is sent only from the repeat path; the flag is set by checkOverLimit
            // or by a species field.
            if (overLimit) {
                sendOverLimitBroadcast();
            }

            return concatenatedOutput;
        }
    }


    /**
     * Begin code to handle repeat-group stuffing
     */

    private int overloadRepeatGroup(BinaryNumberField overloadedField, int groupStart, int overloadedFieldIndex,
                                    int countPosition, int onboardSpeciesCountPosition, int noofgroups) throws FormProcessingException {
        // Adds packets − 1 extra copies of the current group and raises the counts to match. With
        // 3 groups and a field of 4 packets, the new count is 3 + 4 − 1 = 6. A position of 0 or
        // less is never rewritten.
        Logger.debug(TAG, "Overloading repeat group");

        int nbOverloads = overloadedField.getPacketCount();

        Logger.debug(TAG, "Current count of repeat groups: "+noofgroups);
        int newCount = noofgroups + nbOverloads-1;
        Logger.debug(TAG, "Overload quantity, new count of repeat groups: "+newCount);

        int countLength=-1;

        // Each count is rewritten at its existing width, with silent clamping, so the bit layout
        // stays the same.
        if(countPosition>0&&outputParts.get(countPosition).length()>0) {
            countLength = outputParts.get(countPosition).length();
            checkOverLimit(newCount, countLength);
            outputParts.set(countPosition, encodeBitsClamped(newCount, countLength, true));
        }
        if(onboardSpeciesCountPosition>0&&outputParts.get(onboardSpeciesCountPosition).length()>0)
        {
            Logger.debug(TAG, "Onboard Count Value: "+outputParts.get(onboardSpeciesCountPosition));
            countLength = outputParts.get(onboardSpeciesCountPosition).length();
            checkOverLimit(newCount, countLength);
            outputParts.set(onboardSpeciesCountPosition, encodeBitsClamped(newCount, countLength, true));
        }

        StringBuilder codeString = new StringBuilder();

        // This branch only logs; the clamping itself happens in encodeBitsClamped above.
        if(countLength>0&&(noofgroups+nbOverloads-1) > (int) (Math.pow(2,countLength)-1))
        {
            Logger.debug(TAG, "Limiting total nb of repeat groups");
        }

        int newgroups = noofgroups + nbOverloads-1;

        Logger.debug(TAG, "Concatenate "+(nbOverloads-1)+" times");

        // In every copy the overloaded field carries its maximum value. The original group keeps
        // its own value.
        String overloadedValue = overloadedField.getMaxBinary();

        // Concatenate parts of the array with overloaded part substituted for each group
        for(int i=groupStart; i<outputParts.size(); i++)
        {
            // Copies everything from groupStart to the end. Because this runs right after the
            // group's fields are added, that is exactly the current group.
            if(i!=overloadedFieldIndex)
                codeString.append(outputParts.get(i));
            else
                codeString.append(overloadedValue);
        }

        // Copy code string once for each extra packet
        for(int i=1; i<nbOverloads; i++) {
            outputParts.add(codeString.toString());
        }

        return newgroups;
    }

    /**
     * Action string that receivers must match exactly.
     */
    private void sendOverLimitBroadcast() {
        Intent intent = new Intent("INTENT_ACTION_CURACAO_OVER_LIMIT");
        context.sendBroadcast(intent);
    }


    /**
     * Checks if a value is too large for the available bits, sets overLimit to true if so.
     * @param value
     * @param bits
     */
    private void checkOverLimit(long value, int bits) {
        // Uses the same length test as encodeBitsClamped. Value 8 against 3 bits is "1000", 4
        // digits, so it is flagged. A width of 0 or less never flags, and any negative value flags
        // for widths below 64. overLimit is only ever set here, never cleared, apart from the
        // resets at the start of processBinaryForm.
        if (bits > 0) {
            String valueString = Long.toBinaryString(value);
            if (valueString.length() > bits) {
                Logger.warn(TAG, "Over Limit");
                overLimit = true;
            }
        }
    }

    /**For checking the parsed value of string is number
     * @param stringInput
     * @return result type boolean
     */
    public static boolean isNumeric(String stringInput) {
        // Double.parseDouble also accepts "1e3", "NaN", "Infinity" and surrounding spaces. A null
        // input throws NullPointerException rather than returning false.
        boolean result;

        try {
            Double.parseDouble(stringInput);
            result = true;
        } catch (NumberFormatException e) {
            result = false;
        }

        return result;
    }

    /**
     * Returns one map per repeat group instance, keyed by group name plus number, as in "Catch2",
     * with field names as keys. Parse errors are swallowed; repeatGroupCounts then holds whatever
     * earlier calls left.
     */
    private HashMap<String, Map<String, String>> collectRepeatGroupValues(File originalFormInstance) throws FormProcessingException {

        HashMap<String, String> values = new HashMap<>();
        HashMap<String, Map<String, String>> repeathashmap = new HashMap<>();
        if (originalFormInstance.exists()) {
            try {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(originalFormInstance);
                Element dataElem = (Element) doc.getFirstChild();
                String id = dataElem.getAttribute("id");
                values.put(FORM_ID_KEY, id);
                Logger.debug("FP", "Processing: " + id);
                collectRepeatGroupNodes("", dataElem.getChildNodes(), values, repeathashmap);
            } catch (ParserConfigurationException e) {
            } catch (SAXException e) {
            } catch (IOException e) {
            } catch (ClassCastException e) {
            }
        }

        //Iterating the repeat groupnames and calculating the group value counts
        if(repeatGroupCounts!=null && repeatGroupNames!=null) {
            for (int i = 0; i < repeatGroupNames.size(); i++) {
                 Map<String, String> sigleGroupMap = null;
                if (repeatGroupCounts.containsKey(repeatGroupNames.get(i))) {
                    int nofoCurrentGroups = repeatGroupCounts.get(repeatGroupNames.get(i));
                    Logger.debug(TAG, "bob GroupName is " + repeatGroupNames.get(i) + " noofgroups is " + nofoCurrentGroups);
                       for (int countofgroups = 1; countofgroups <= nofoCurrentGroups; countofgroups++) {
                            sigleGroupMap = new HashMap<>();
                            Logger.debug(TAG, "Basic keySet " + values.keySet());

                            for (String key : values.keySet()) {
                                //Fetching from asked group count
                                if (key.contains(repeatGroupNames.get(i) + String.valueOf(countofgroups))) {
                                    String replacedValue = values.get(key);
                                    // Stored keys are field + group + number, for example
                                    // "SpeciesCatch2". Removing "Catch2" gives back "Species".
                                    String replacedKey = key.replace(repeatGroupNames.get(i) + countofgroups, "");
                                    Logger.debug(TAG, "bob countofgroups : " + countofgroups + " key:: " + replacedKey + " value::" + replacedValue);
                                    sigleGroupMap.put(replacedKey, replacedValue);
                                }
                            }
                           Logger.debug(TAG, "bob Adding for : " + repeatGroupNames.get(i) + String.valueOf(countofgroups));
                           repeathashmap.put(repeatGroupNames.get(i) + String.valueOf(countofgroups), sigleGroupMap);
                        }
                }
            }
        }else {
            Logger.debug("LT","mRepeatedGroupCount null");
        }
        return repeathashmap;
    }

    /**
     * Counts repeat group elements and stores repeated leaf values as field + group + index.
     * previousNodeName and groupIndex are instance fields, so counting continues across calls on
     * the same instance.
     */
    private boolean collectRepeatGroupNodes(String parent, NodeList nodes, HashMap<String, String> mainresponseHashMap, HashMap<String, Map<String, String>> mainHashMap) {
        boolean hasSubNodes = false;
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);

            if(repeatGroupNames.contains(n.getNodeName())) {
                repeatNodeCount++;
                currentNodeName = n.getNodeName();

                // Consecutive occurrences of one group raise the index: 1, 2, 3. A different group
                // restarts at 1. The map ends up holding the last index, which is the number of
                // occurrences.
                if (previousNodeName.equals(currentNodeName)) {
                    groupIndex++;
                } else {
                    previousNodeName = currentNodeName;
                    groupIndex = 0;
                    groupIndex++;
                }

                Logger.debug("FP", "processNonRepeatAnswers repeatgroupname" + currentNodeName + " countofgroupstest " + groupIndex);
                repeatGroupCounts.put(currentNodeName, groupIndex);
                Logger.debug("FP", "processNonRepeatAnswers Adding repeat group for node: " + currentNodeName);
                Logger.debug("FP", "processNonRepeatAnswers countofgroups: " + repeatNodeCount);

            }

            if (n.getNodeType() == Node.ELEMENT_NODE) {
                String name;
                if (parent.trim().length() > 0)
                    name = n.getNodeName();
                else
                    name = n.getNodeName();

                if (n.hasChildNodes()) {
                    if (!collectRepeatGroupNodes(name, n.getChildNodes(), mainresponseHashMap, mainHashMap)) {
                        String value = n.getTextContent();
                        if (value != null && value.trim().length() > 0)
                        {
                            //If the current node is is group of repeat group put adding the element name and element top in the foloowing format
                            // element name+rootnode+noofgroup count
                            if(repeatedFieldNames.contains(name))
                            {
                                // Uses the index of the most recent group element in document
                                // order. A leaf named "Species" in the second "Catch" becomes
                                // "SpeciesCatch2".
                                name = name+currentNodeName+String.valueOf(groupIndex);
                                Logger.debug("FP", "Addingk group no:" + groupIndex + ":" + name + " = " + value);
                                mainresponseHashMap.put(name, value);
                            }
                        }

                        hasSubNodes = true;
                        continue;
                    }
                } else {
                    // An element with no children has empty text, so in practice only the repeated
                    // leaves above are stored.
                    String value = n.getTextContent();
                    if (value != null && value.trim().length() > 0) {
                        // element name+rootnode+noofgroup count
                         name = name+currentNodeName+String.valueOf(groupIndex);
                         Logger.debug("FP", "Addingk else group no:" + groupIndex + ":" + name + " = " + value);
                        mainresponseHashMap.put(name, value);
                    }
                }
                hasSubNodes = true;
            }
        }
        return hasSubNodes;
    }

    public String getVersion() {
        return version;
    }

    public int getBinaryMode() {
        return binaryMode;
    }

    public String getReplaceValue(){
        return replaceValue;
    }

    /**
     * Reads the processing file: templates, settings and field definitions.
     */
    private void parseProcessingFile(File file) throws FormProcessingException {
        Logger.debug(TAG, "In parse");
        BufferedReader in;
        try {
            in = new BufferedReader(new FileReader(file));

            StringBuilder fileContents = new StringBuilder();
            String line = in.readLine();
            while (line != null) {
                fileContents.append(line);
                fileContents.append("\n");
                line = in.readLine();
            }
            in.close();

            String contents = fileContents.toString();

            /*
             * Group 1 is the tag name, group 3 the optional 'type' attribute value
             * and group 4 the content between the opening and closing tags.
             */
            final String REGEX = "<(\\w+)\\s*(type=(\\w+))?\\s*>(.*?)</\\1>";

            // DOTALL lets content span lines. The back-reference \1 pairs each opening tag with
            // the next closing tag of the same name. The lazy match stops at that first closing
            // tag, so an element cannot contain another element of its own name.
            Pattern pattern = Pattern.compile(REGEX, Pattern.DOTALL);
            Matcher matcher = pattern.matcher(contents);

            boolean hasReplace = false;

            // Elements are handled in file order, and field elements capture binaryMode and
            // templateArchive as they stand when the field is met. A binary or template_archive
            // element that comes after a field definition does not reach that field. A later
            // element with the same field name replaces the earlier definition.
            while (matcher.find()) {

                String fieldTag = matcher.group(1).trim();

                if (fieldTag.toLowerCase().equals("template")) {
                    // Main template
                    binaryTemplate = new FormTemplate(context, matcher.group(4));
                } else if (fieldTag.toLowerCase().equals("template_archive")) {
                    // Template to save email forms in the archive
                    templateArchive = new FormTemplate(context, matcher.group(4));
                } else if (fieldTag.toLowerCase().equals("binary")) {
                    // Binary, debug or plain output
                    if (matcher.group(4).equals("true"))
                        binaryMode = 2;
                    else if (matcher.group(4).equals("debug"))
                        binaryMode = 1;
                    else if (matcher.group(4).equals("false"))
                        binaryMode = 0;

                    // "true" gives 2, "debug" gives 1 and "false" gives 0. Any other text leaves
                    // binaryMode unchanged, which is 0 if no binary element was seen before.
                    Logger.debug("com.belvaren", "Binary is " + matcher.group(4));

                } else if (fieldTag.toLowerCase().equals("version")) {
                    version = matcher.group(4);
                    Log.d("com.belvaren", "Version is " + version);
                } else if (fieldTag.toLowerCase().equals("submission_email")) {
                    submissionEmailTemplate = new FormTemplate(context, matcher.group(4));
                } else if (fieldTag.toLowerCase().equals("subject")) {
                    subjectTemplate = new FormTemplate(context, matcher.group(4));
                } else if (fieldTag.toLowerCase().startsWith("update")) {
                    // Only rules that name a target field are kept. Those targets are recorded so
                    // that saveAnswers leaves them out and loadStoredAnswers takes them from the
                    // current submission.
                    UpdateField update = new UpdateField(fieldTag, matcher.group(4));

                    // Flag fields if an update source field has been created for them
                    if (update.getTargetField() != null) {
                        updateRules.add(update);
                        updateFieldNames.add(update.getTargetField());
                        hasUpdateRules = true;
                    }
                } else if (fieldTag.toLowerCase().equals("replace")) {
                    hasReplace = true;
                    replaceValue = matcher.group(4);
                } else if (fieldTag.toLowerCase().equals("ff_name")) {
                    freeformNameTemplate = new FormTemplate(context, matcher.group(4));
                } else if (fieldTag.toLowerCase().equals("required")) {
                    // Only the field names of this template are used: the list of tags that fall
                    // back to a saved value when empty.
                    FormTemplate requiredFields = new FormTemplate(context, matcher.group(4));
                    this.requiredFields = requiredFields.getFieldNames();
                } else {
                    // This is an individual variable or piece of constant text
                    String type = matcher.group(3);
                    // Every element not matched above is a field and must carry a type=...
                    // attribute. The "_noReplace" suffix is removed before the type reaches
                    // FormField.createField and is kept only as the enabled flag.
                    FormField field = FormField.createField(matcher.group(3).replace("_noReplace", ""), matcher.group(4),
                            binaryMode, templateArchive);
                    if (field != null) {
                        field.setEnabled(!type.contains("_noReplace"));
                    }
                    // createField may return null, and the null is still stored under the tag.
                    // That is why later lookups check both containsKey and get(...) != null.
                    fieldsByName.put(fieldTag, field);
                }
            }

            // A processing file without a template element cannot be used.
            if (binaryTemplate == null) {
                throw new FormProcessingException("No template in processing file: " + file.getAbsolutePath(), submissionEmailTemplate != null ? submissionEmailTemplate.toString() : null);
            }

            if (hasReplace) {
                // Replacements are applied only after the whole file is read, so the replace
                // element may come before or after the template.
                binaryTemplate.parseReplacements(replaceValue);
            }

            // Validate fields in templates

            ArrayList<String> binaryFields = binaryTemplate.getFieldNames();

            Logger.debug(TAG, "mBinary is " + binaryMode);

            // This pass over the main template builds repeatedFieldNames, repeatGroupFieldMap and
            // repeatGroupNames, and validates every tag. A Repeat tag has the form "Repeat
            // N,name": "Repeat 4,Catch" opens group "Catch", whose count field is 4 bits or 4
            // digits wide. Groups do not nest; a second Repeat before /Repeat starts collecting
            // under the new name.
            for (String fieldName : binaryFields) {
                if (fieldName != null) {

                    //Repeat Group definitions
                    if (fieldName.startsWith("/Repeat")) {
                        //If end of repeat, reset variables
                        inRepeatGroup = false;
                        // The finished list is stored under the group name, and a fresh list is
                        // started. Reusing the same list would mix the fields of the next group
                        // into this one.
                        repeatGroupFieldMap.put(currentRepeatName, currentRepeatFields);
                        Logger.debug(TAG, " :mRepeatedGroupFields1:" + currentRepeatName + "::" + repeatGroupFieldMap.get(currentRepeatName).toString());
                        currentRepeatFields = new ArrayList<>();
                        Logger.debug(TAG, " :mRepeatedGroupFields2:" + currentRepeatName + "::" + repeatGroupFieldMap.get(currentRepeatName).toString());
                    }

                    if (inRepeatGroup) {
                        repeatedFieldNames.add(fieldName);
                        currentRepeatFields.add(fieldName);
                        Logger.debug(TAG, "repeated field is :: repeatname " + currentRepeatName + "::" + fieldName);
                    }

                    //This check is repeated because the above if logic is applied above for ending tag and below for starting tag so that for the starting and ending tags will not form part of the group
                    if (fieldName.startsWith("Repeat")) {
                        inRepeatGroup = true;
                        String[] fieldsInTag = fieldName.trim().split(",");
                        currentRepeatName = fieldsInTag[1];
                        Logger.debug(TAG, "Adding Repeat Group:: " + fieldsInTag[1]);
                        repeatGroupNames.add(fieldsInTag[1]);
                    }

                    // isTemplateTag and isBinaryTag are called with requestLocation true only
                    // here. This is where the gps, time and tid request flags get set for the
                    // template.
                    if (binaryMode == 0) {
                        // Check for invalid fields
                        if (!isTemplateTag(fieldName, true) && !fieldsByName.containsKey(fieldName)
                                && !fieldName.startsWith("Repeat") && !fieldName.startsWith("/Repeat"))
                            throw new FormProcessingException("Field not defined: " + fieldName, submissionEmailTemplate != null ? submissionEmailTemplate.toString() : null);
                    } else if ((binaryMode == 2) || (binaryMode == 1)) {
                        // Debug mode (1) validates the same way as binary mode (2).
                        if (!isBinaryTag(fieldName, true) && !fieldsByName.containsKey(fieldName)
                                && !fieldName.startsWith("Repeat") && !fieldName.startsWith("/Repeat"))
                            throw new FormProcessingException("Binary Field not defined: " + fieldName, submissionEmailTemplate != null ? submissionEmailTemplate.toString() : null);
                    }
                }
            }

        } catch (FileNotFoundException e) {
            throw new FormProcessingException(e);
        } catch (IOException e) {
            throw new FormProcessingException(e);
        }
    }

    /**
     * Matches by prefix, because binary tags carry arguments after the keyword, as in "btlat
     * 17,1000". The bt* keywords are tested before the b* keywords. With requestLocation set, a
     * match raises the flag for the value the tag will need.
     */
    private boolean isBinaryTag(String tag, boolean requestLocation) {
        final String binaryTag = tag.trim().toLowerCase();
        boolean result = true;
        if (binaryTag.startsWith(BT_LAT) || binaryTag.startsWith(BT_LON)) {
            if (requestLocation)
                timeRequested = true;
        } else if (binaryTag.startsWith(B_LAT) || binaryTag.startsWith(B_LON)) {
            if (requestLocation)
                gpsRequested = true;
        } else if (binaryTag.startsWith(BT_ID)) {
            if (requestLocation)
                tidRequested = true;
        } else if (binaryTag.startsWith(BT_DATE)) {
            if (requestLocation)
                timeRequested = true;
        } else if (binaryTag.startsWith(B_DATE)) {
            // Do nothing
        } else if (binaryTag.startsWith(FIXED)) {
            // Do nothing
        } else if (binaryTag.startsWith(STUFFING)) {
            // Do nothing
        } else
            result = false;

        return result;
    }

    /**
     * lat, lon, tlat, tlon, tid, _seq and lib_can must match exactly. date, tdate and sdate match
     * by prefix because a date pattern may follow the keyword.
     */
    private boolean isTemplateTag(String tag, boolean requestLocation) {
        final String templateTag = tag.trim().toLowerCase();
        boolean result = true;
        if (templateTag.equals(TEMPLATE_LAT) || templateTag.equals(TEMPLATE_LON)) {
            if (requestLocation)
                timeRequested = true;
        } else if (templateTag.startsWith(TEMPLATE_DATE)) {
            if (requestLocation)
                timeRequested = true;
        } else if (templateTag.equals(LAT) || templateTag.equals(LON)) {
            if (requestLocation)
                timeRequested = true;
        } else if (templateTag.startsWith(DATE)) {
            if (requestLocation)
                timeRequested = true;
        } else if (templateTag.equals(TID)) {
            if (requestLocation)
                tidRequested = true;
        } else if (templateTag.equals(SEQUENCE)) {
            // Do nothing
        } else if (templateTag.equals(LIB_CAN.toLowerCase())) {
            // Do nothing
        } else if (templateTag.startsWith(SDATE)) {
            // Do nothing
        } else
            result = false;

        return result;
    }

    /**
     * Text value for a reserved template tag. Tags that are not reserved give "".
     */
    private String resolveValue(String tag) throws FormProcessingException {
        String resolution = "";
        final String templateTag = tag.trim().toLowerCase();

        if (templateTag.equals(LAT)) {
            // The value goes through float before formatting, which keeps about 7 significant
            // digits. 12.3456789 prints as "12.34568".
            resolution = String.format("%.5f", Float.parseFloat(String.valueOf(latitude)));
        } else if (templateTag.equals(LON)) {
            resolution = String.format("%.5f", Float.parseFloat(String.valueOf(longitude)));
        } else if (templateTag.equals(TID)) {
            resolution = String.valueOf(transactionId);
        } else if (templateTag.startsWith(DATE)) {
            // The pattern is cut from the original tag, not the lower-cased one, because
            // SimpleDateFormat patterns are case-sensitive ("MM" is month, "mm" is minute). "date
            // HH:mm" uses "HH:mm".
            String pattern = tag.trim().substring("date".length()).trim();
            if (pattern.length() == 0)
                pattern = "yyyy/MM/dd HH:mm:ss";
            // Any failure, including a bad pattern or a missing positionDate, turns into a "Date
            // Error" text instead of stopping the template.
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);

                resolution = format.format(positionDate);
                Logger.debug("LT date", "isFromGPS:" + dateFromGps + " Date " + resolution);
            } catch (Exception e) {
                if (e.getMessage() != null)
                    resolution = "Date Error: " + e.getMessage();
                else
                    resolution = "Date Error";
            }
        } else if (templateTag.equals(TEMPLATE_LAT)) {
            resolution = String.format("%.5f", Float.parseFloat(String.valueOf(latitude)));
        } else if (templateTag.equals(TEMPLATE_LON)) {
            resolution = String.format("%.5f", Float.parseFloat(String.valueOf(longitude)));
        } else if (templateTag.startsWith(TEMPLATE_DATE)) {
            String pattern = tag.trim().substring("tdate".length()).trim();
            if (pattern.length() == 0)
                pattern = "yyyy/MM/dd HH:mm:ss";
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                resolution = format.format(positionDate);
            } catch (Exception e) {
                if (e.getMessage() != null)
                    resolution = "Date Error: " + e.getMessage();
                else
                    resolution = "Date Error";
            }
        } else if (templateTag.equals(SEQUENCE)) {
            resolution = nextSequenceNumber();
        } else if (templateTag.equals(LIB_CAN.toLowerCase())) {
            resolution = getRecordReference();
        } else if (templateTag.startsWith(SDATE)) {
            String pattern = tag.trim().substring(SDATE.length()).trim();
            if (pattern.length() == 0)
                pattern = "yyyy/MM/dd HH:mm:ss";
            try {
                // sdate formats the current time in UTC, not positionDate.
                resolution = DateTimeFormat.forPattern(pattern).print(new DateTime(DateTimeZone.UTC));
            } catch (Exception e) {
                if (e.getMessage() != null)
                    resolution = "Date Error: " + e.getMessage();
                else
                    resolution = "Date Error";
            }
        }
        return resolution;
    }

    /**
     * Builds the bit string for a reserved binary tag. btlat, btlon and btdate use latitude,
     * longitude and positionDate. blat and blon use gpsLatitude and gpsLongitude, and bdate uses
     * useDate. Argument errors are raised as FormProcessingException.
     */
    private String resolveBinaryValue(String tag) throws FormProcessingException {
        String resolution = "";
        final String binaryTag = tag.trim().toLowerCase();

        if (binaryTag.startsWith(BT_LAT)) {//btlat
            Logger.debug(TAG, "btlat:: " + binaryTag);

            String[] tagArgs = binaryTag.split("\\s+", 2);
            if (tagArgs.length != 2)
                throw new FormProcessingException("Missing arguments for btlat");

            String argString = tagArgs[1];
            String[] args = argString.split(",");

            if ((args.length != 1) && (args.length != 2))
                throw new FormProcessingException("Wrong argument count for btlat");

            try {
                int bits = Integer.valueOf(args[0].trim());
                int scale = 1;
                if (args.length == 2)
                    scale = Integer.valueOf(args[1].trim());
                // Shifts latitude into 0..180 before scaling, then truncates toward zero. Latitude
                // -33.5 with scale 1000 gives 56500, which fits in 17 bits (max 131071).
                // encodeBits keeps only the low bits if the width is too small.
                int lat = (int) ((latitude + 90.0) * scale);
                resolution = encodeBits(lat, bits);
            } catch (NumberFormatException e) {
                throw new FormProcessingException(e);
            }
            Logger.debug(TAG, "btlat final value" + resolution);

        } else if (binaryTag.startsWith(BT_LON)) {
            Logger.debug(TAG, "btlon:: " + binaryTag);

            String[] tagArgs = binaryTag.split("\\s+", 2);
            if (tagArgs.length != 2)
                throw new FormProcessingException("Missing arguments for btlon");

            String argString = tagArgs[1];
            String[] args = argString.split(",");

            if ((args.length != 1) && (args.length != 2))
                throw new FormProcessingException("Wrong argument count for btlon");

            try {
                int bits = Integer.valueOf(args[0].trim());
                int scale = 1;
                if (args.length == 2)
                    scale = Integer.valueOf(args[1].trim());
                // Negative longitudes are moved into 180..360, so the range becomes 0..360. -70.25
                // with scale 100 gives 289.75 × 100 = 28975.
                double temp = longitude < 0 ? longitude + 360 : longitude;
                int lon = (int) (temp * scale);
                resolution = encodeBits(lon, bits);
            } catch (NumberFormatException e) {
                throw new FormProcessingException(e);
            }
            Logger.debug(TAG, "btlon final value" + resolution);

        } else if (binaryTag.startsWith(B_LAT)) {
            Logger.debug(TAG, "blat:: " + binaryTag);

            String[] tagArgs = binaryTag.split("\\s+", 2);
            if (tagArgs.length != 2)
                throw new FormProcessingException("Missing arguments for blat");

            String argString = tagArgs[1];
            String[] args = argString.split(",");

            if ((args.length != 1) && (args.length != 2))
                throw new FormProcessingException("Wrong argument count for blat");

            try {
                int bits = Integer.valueOf(args[0].trim());
                int scale = 1;
                if (args.length == 2)
                    scale = Integer.valueOf(args[1].trim());
                int lat = (int) ((gpsLatitude + 90.0) * scale);
                resolution = encodeBits(lat, bits);
            } catch (NumberFormatException e) {
                throw new FormProcessingException(e);
            }
            Logger.debug(TAG, "blat final value" + resolution);

        } else if (binaryTag.startsWith(B_LON)) {
            Logger.debug(TAG, "blon tag:: " + binaryTag);

            String[] tagArgs = binaryTag.split("\\s+", 2);
            if (tagArgs.length != 2)
                throw new FormProcessingException("Missing arguments for blon");

            String argString = tagArgs[1];
            String[] args = argString.split(",");

            if ((args.length != 1) && (args.length != 2))
                throw new FormProcessingException("Wrong argument count for blon");

            try {
                int bits = Integer.valueOf(args[0].trim());
                int scale = 1;
                if (args.length == 2)
                    scale = Integer.valueOf(args[1].trim());
                double temp = gpsLongitude < 0 ? gpsLongitude + 360 : gpsLongitude;
                int lon = (int) (temp * scale);
                resolution = encodeBits(lon, bits);
            } catch (NumberFormatException e) {
                throw new FormProcessingException(e);
            }
            Logger.debug(TAG, "blon final value" + resolution);

        } else if (binaryTag.startsWith(BT_ID)) {
            // The width is always 20 bits: ids up to 1048575 fit, and larger ids keep only their
            // low 20 bits.
            resolution = encodeBits(transactionId, 20);
            Logger.debug(TAG, "btid: " + resolution);
        } else if (binaryTag.startsWith(BT_DATE)) {
            String[] tagArgs = binaryTag.split("\\s+", 2);
            if (tagArgs.length != 2)
                throw new FormProcessingException("Missing arguments for btdate");

            String argString = tagArgs[1];
            String[] args = argString.split(",");

            // The seven arguments are epochYear, then the bit widths for year, month, day, hour,
            // minute and second. A width of 0 leaves that part out. The parts are joined in that
            // order.
            if (args.length != 7)
                throw new FormProcessingException("Wrong argument count for btdate");

            try {
                int epochYear = Integer.valueOf(args[0].trim());
                int yearBits = Integer.valueOf(args[1].trim());
                int monthBits = Integer.valueOf(args[2].trim());
                int dayBits = Integer.valueOf(args[3].trim());
                int hourBits = Integer.valueOf(args[4].trim());
                int minuteBits = Integer.valueOf(args[5].trim());
                int secondsBits = Integer.valueOf(args[6].trim());

                // Process in sequence, concatenating the results as we go
                String dateValue = "";

                if (yearBits > 0) {
                    // Date.getYear counts from 1900, so this is years since epochYear. Seven years
                    // after epochYear in 6 bits gives "000111". getMonth is 0-based, hence the +1
                    // below. All parts use the default time zone.
                    dateValue += encodeBits(positionDate.getYear() + 1900 - epochYear, yearBits);
                }
                if (monthBits > 0) {
                    dateValue += encodeBits(positionDate.getMonth() + 1, monthBits);
                }
                if (dayBits > 0) {
                    dateValue += encodeBits(positionDate.getDate(), dayBits);
                }
                if (hourBits > 0) {
                    dateValue += encodeBits(positionDate.getHours(), hourBits);
                }
                if (minuteBits > 0) {
                    dateValue += encodeBits(positionDate.getMinutes(), minuteBits);
                }
                if (secondsBits > 0) {
                    dateValue += encodeBits(positionDate.getSeconds(), secondsBits);
                }

                resolution = dateValue;
            } catch (NumberFormatException e) {
                throw new FormProcessingException(e);
            }
            Log.d(TAG, "Binary Date : "+positionDate.getYear()+"-"+positionDate.getMonth()+"-"+positionDate.getDate()+" "+
                    positionDate.getHours()+":"+positionDate.getMinutes()+":"+positionDate.getSeconds());
            Logger.debug(TAG, "Date Value is " + resolution);

        } else if (binaryTag.startsWith(B_DATE)) {
            // With no useDate this tag adds no bits at all, so later fields in the bit string move
            // up.
            if (useDate == null) {
                resolution = "";
            } else {
                String[] tagArgs = binaryTag.split("\\s+", 2);
                if (tagArgs.length != 2)
                    throw new FormProcessingException("Missing arguments for bdate");

                String argString = tagArgs[1];
                String[] args = argString.split(",");

                if (args.length != 7)
                    throw new FormProcessingException("Wrong argument count for bdate");

                try {
                    int epochYear = Integer.valueOf(args[0].trim());
                    int yearBits = Integer.valueOf(args[1].trim());
                    int monthBits = Integer.valueOf(args[2].trim());
                    int dayBits = Integer.valueOf(args[3].trim());
                    int hourBits = Integer.valueOf(args[4].trim());
                    int minuteBits = Integer.valueOf(args[5].trim());
                    int secondsBits = Integer.valueOf(args[6].trim());

                    // Process in sequence, concatenating the results as we go
                    String dateValue = "";

                    if (yearBits > 0) {
                        dateValue += encodeBits(useDate.getYear() + 1900 - epochYear, yearBits);
                    }
                    if (monthBits > 0) {
                        dateValue += encodeBits(useDate.getMonth() + 1, monthBits);
                    }
                    if (dayBits > 0) {
                        dateValue += encodeBits(useDate.getDate(), dayBits);
                    }
                    if (hourBits > 0) {
                        dateValue += encodeBits(useDate.getHours(), hourBits);
                    }
                    if (minuteBits > 0) {
                        dateValue += encodeBits(useDate.getMinutes(), minuteBits);
                    }
                    if (secondsBits > 0) {
                        dateValue += encodeBits(useDate.getSeconds(), secondsBits);
                    }

                    resolution = dateValue;
                } catch (NumberFormatException e) {
                    throw new FormProcessingException(e);
                }
                Logger.debug(TAG, "Date Value is " + resolution);
            }
        } else if (binaryTag.startsWith(FIXED)) {
            // Fixed bit value
            String[] tagArgs = binaryTag.split("\\s+", 2);
            if (tagArgs.length != 2)
                throw new FormProcessingException("Missing arguments for fixed");

            String argString = tagArgs[1];
            String[] args = argString.split(",");

            if (args.length != 2)
                throw new FormProcessingException("Wrong argument count for fixed");

            try {
                int bits = Integer.valueOf(args[0].trim());
                // Integer.decode also accepts "0x", "#" and leading-zero octal forms. "fixed
                // 8,0x1F" gives "00011111".
                int value = Integer.decode(args[1].trim());
                resolution = encodeBits(value, bits);
            } catch (NumberFormatException e) {
                throw new FormProcessingException(e);
            }
        } else if (binaryTag.startsWith(STUFFING)) {
            // Stuffing adds nothing here. Extra repeat blocks come from overloadRepeatGroup.
            resolution = "";
        }
        return resolution;
    }


    private boolean isRequiredField(String tag) {
        return requiredFields != null ? requiredFields.contains(tag) : false;
    }

    private String loadSavedValue(String tag) {
        AppPreferences prefs = new AppPreferences(context);
        return prefs.getString("app." + tag, "");
    }

    /**
     * Load user-specified answers from XML file into a Map
     * @param  originalFormInstance XML file whose values to read.
     * @return Map keyed on fully-qualified value name.
     */
    private Map<String, String> readFormValues(File originalFormInstance) throws FormProcessingException {
        // Parse errors are raised as FormProcessingException.
        Map<String, String> values = new HashMap<>();
        if (originalFormInstance.exists()) {
            try {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(originalFormInstance);
                // The document's first child must be the root element. A comment or processing
                // instruction before it throws ClassCastException, which is raised as
                // FormProcessingException.
                Element dataElem = (Element) doc.getFirstChild();
                String id = dataElem.getAttribute("id");
                // getAttribute gives "" when the root has no id.
                values.put(FORM_ID_KEY, id);
                Logger.debug("FP", "Processing: " + id);
                collectNodeValues("", dataElem.getChildNodes(), values);
            } catch (ParserConfigurationException e) {
                throw new FormProcessingException(e);
            } catch (SAXException e) {
                throw new FormProcessingException(e);
            } catch (IOException e) {
                throw new FormProcessingException(e);
            } catch (ClassCastException e) {
                throw new FormProcessingException(e);
            }
        }

        return values;
    }

    /**
     * Recursively collect all leaf nodes from the form's XML into map keyed by fully-qualified node name.
     * @param parent Fully-qualified name of parent node.
     * @param nodes NodeList of children at the current level.
     * @param values Map into which leaf nodes' names and nodeValues are added.
     * @return Whether the current level had any element children.
     */
    private boolean collectNodeValues(String parent, NodeList nodes, Map<String, String> values) {
        // Keys are slash paths below the root, such as "meta/instanceID". Only leaf text is
        // stored, trimmed; whitespace-only text is skipped. A path that occurs more than once
        // keeps its last value.
        boolean hasSubNodes = false;
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);

            if (n.getNodeType() == Node.ELEMENT_NODE) {
                String name;
                if (parent.trim().length() > 0)
                    name = parent + "/" + n.getNodeName();
                else
                    name = n.getNodeName();

                if (n.hasChildNodes()) {
                    if (!collectNodeValues(name, n.getChildNodes(), values)) {
                        String value = n.getTextContent();
                        if (value != null && value.trim().length() > 0) {
                            Logger.logDaily("FP", "Adding " + name + " = " + value, true);
                            values.put(name, value.trim());
                        }
                        hasSubNodes = true;
                        continue;
                    }
                } else {
                    String value = n.getTextContent();
                    if (value != null && value.trim().length() > 0) {
                        Logger.logDaily("FP", "Adding " + name + " = " + value, true);
                        values.put(name, value.trim());
                    }
                }
                hasSubNodes = true;
            }
        }
        return hasSubNodes;
    }


    /**
     * Returns null when there is no form id or no stored row for it. Otherwise returns the stored
     * answers plus the form id.
     */
    private Map<String, String> loadStoredAnswers(Map<String, String> formValues) {
        Map<String, String> newAnswers = null;
        if (formValues.containsKey(FORM_ID_KEY)) {
            SQLiteDatabase db = templateDbHelper.getReadableDatabase();
            if (db != null) {
                Cursor cursor = db.query(QUESTIONS_TABLE_NAME, new String[] {QUESTION_COLUMN, VALUE_COLUMN},
                        FORM_ID_COLUMN + " = ?", new String[] {formValues.get(FORM_ID_KEY)}, null, null, null);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        newAnswers = new HashMap<>();
                        newAnswers.put(FORM_ID_KEY, formValues.get(FORM_ID_KEY));
                        while (!cursor.isAfterLast()) {
                            newAnswers.put(cursor.getString(0), cursor.getString(1));
                            cursor.moveToNext();
                        }

                        cursor.close();

                        // Don't update fields excluded by update fields
                        for (String field : updateFieldNames) {
                            // Update targets are never saved, so they are always taken from the
                            // current submission.
                            if (formValues.containsKey(field)) {
                                newAnswers.put(field, formValues.get(field));
                            }
                        }
                    } else {
                        cursor.close();
                    }
                }
            }
        }

        return newAnswers;
    }

    /**
     * Replaces all rows of this form id with the given values, form id entry included, leaving out
     * update targets. Only the latest set of answers is kept.
     */
    private void saveAnswers(Map<String, String> formValues) {
        if (formValues.containsKey(FORM_ID_KEY)) {
            String formId = formValues.get(FORM_ID_KEY);
            SQLiteDatabase db = templateDbHelper.getWritableDatabase();
            if (db != null) {
                db.delete(QUESTIONS_TABLE_NAME, FORM_ID_COLUMN + " = ?", new String[] {formId});
                for (Map.Entry<String, String> value : formValues.entrySet()) {
                    if (!updateFieldNames.contains(value.getKey())) {
                        ContentValues values = new ContentValues();
                        values.put(FORM_ID_COLUMN, formId);
                        values.put(QUESTION_COLUMN, value.getKey());
                        values.put(VALUE_COLUMN, value.getValue());
                        db.insert(QUESTIONS_TABLE_NAME, "NULL", values);
                    }
                }
            }
        }
    }


    /**
     * Convenience method for encoding a number into a binary sequence of m bits.
     * @param n
     * @param m
     * @return String of the last m bits of the binary value of n, zero-padded to m bits.
     */
    public static String encodeBits(long n, int m) throws FormProcessingException {
        // Callers that need overflow to saturate instead of wrapping use encodeBitsClamped(...,
        // true).
        return encodeBitsClamped(n, m, false);
    }

    /**
     * Returns exactly numBits characters. For example, value 5 with 3 bits gives "101", and value
     * 2 with 4 bits gives "0010". A value that needs more bits, such as 9 in 3 bits ("1001"),
     * becomes all ones ("111") when silentClamping is set. Otherwise it keeps the low bits
     * ("001"). Zero bits always gives "".
     */
    public static String encodeBitsClamped(long value, int numBits, boolean silentClamping) throws FormProcessingException {
        if (numBits == 0) {
            return "";
        } else {
            // Long.toBinaryString writes a negative value as 64 two's-complement digits. Any
            // negative value with numBits below 64 is therefore treated as too large: it is
            // clamped to all ones or cut to its low bits.
            StringBuilder binaryValue = new StringBuilder(Long.toBinaryString(value));

            if (binaryValue.length() > numBits) {
                Logger.error(TAG, "Value (" + value + ") too large for bit"
                        + " count (" + numBits + ")!");
                if(silentClamping)
                {
                    binaryValue=new StringBuilder();
                    for(int index=0; index<numBits; index++)
                        binaryValue.append("1");
                }
                else
                {
                    binaryValue = new StringBuilder(binaryValue.substring(binaryValue.length() - numBits));
                }
            }

            while(binaryValue.length()<numBits) {
                // Zeros come from the static paddingChars, which only the constructor fills. At
                // least one FormProcessor must have been built before this static method is used.
                // Each pass inserts at most 64 zeros, so widths over 64 take several passes.
                binaryValue.insert(0, paddingChars, 0, Math.min(paddingChars.length, numBits - binaryValue.length()));
            }

            return binaryValue.toString();
        }
    }

    /**
     * Gives a running number that restarts at 1 when the year of the location time is later than
     * the year last stored. On first use the stored date defaults to now, so the result is 1.
     */
    public String nextSequenceNumber() {
        AppPreferences prefs = new AppPreferences(context);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getLocationTime());
        int sequenceNumber = prefs.getInt("LIBERIA_SQ", 0);

        String dateKey = prefs.getString("LIBERIA_SQ_DATE", formatter.format(getLocationTime()));
        int oldYear = calendar.get(Calendar.YEAR);
        // If the stored date does not parse, oldYear stays the current year and the number just
        // increments.
        try {
            Calendar cal = Calendar.getInstance();
            Date date = formatter.parse(dateKey);
            cal.setTime(date);
            oldYear = cal.get(Calendar.YEAR);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Log.i("LT", "old Year " + oldYear + ":Actual " + calendar.get(Calendar.YEAR)+" old SQ:"+sequenceNumber);

        if (oldYear < calendar.get(Calendar.YEAR))
            sequenceNumber = 1;
        else
            sequenceNumber++;

        prefs.put("LIBERIA_SQ", sequenceNumber);

        dateKey = formatter.format(calendar.getTime());
        prefs.put("LIBERIA_SQ_DATE", dateKey);
        // The processing id takes the form "yyyy/MM/dd_N", using the location-time date.
        setProcessingId(dateKey + "_" + String.valueOf(sequenceNumber));
        Logger.debug("LT", "Sequence Number:" + String.valueOf(sequenceNumber));
        return String.valueOf(sequenceNumber);
    }


    /**
     * Builds a reference from the first stored submission whose FORM_ID equals this form's formID
     * field. It reads the currentFile set by fillTemplate. The result is "" when nothing matches.
     */
    public String getRecordReference() {
        try {
            // Setup variables
            String formID = "";
            String recordReference = "";
            Map<String, String> submittedValues = readFormValues(currentFile);

            Log.d("mFields", fieldsByName.keySet().toString());

            formID = fieldsByName.get("formID").format(submittedValues);

            Log.d("LT", "processed formId:" + formID);
            Cursor cursor = context.getContentResolver().query(
                    SubmissionStore.submissionsUri,
                    new String[]{"PROCESSED_STRING"}, "FORM_ID = ?",
                    new String[]{formID}, null);

            // If a record is found, process it
            if (cursor != null) {
                try {
                    if(cursor.getCount()>0) {

                        cursor.moveToFirst();
                        String processedString = cursor.getString(cursor.getColumnIndex("PROCESSED_STRING"));
                        if (processedString != null) {
                            // Takes the text from "RC/" to the next '/', then from "SQ/" to the
                            // next '/'. After that come the two characters starting 5 past "DA/".
                            // From "RC/ABC/SQ/12/DA/ab12cd" the result is "ABC//RSQ/12//YR/12".
                            int indexFrom = processedString.indexOf("RC/") + 3;
                            String value = processedString.substring(indexFrom, processedString.indexOf("/", indexFrom));
                            recordReference += value + "//";

                            indexFrom = processedString.indexOf("SQ/") + 3;
                            value = processedString.substring(indexFrom, processedString.indexOf("/", indexFrom));
                            recordReference += "RSQ/" + value + "//";

                            indexFrom = processedString.indexOf("DA/") + 5;
                            value = processedString.substring(indexFrom, indexFrom + 2);
                            recordReference += "YR/" + value;
                        }
                    }
                } finally {
                    cursor.close();
                }
            }

            return recordReference;

        } catch (FormProcessingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Time of the last known fix, preferring GPS over network. Returns 0 when there is no fix or
     * both providers are off. When a provider is on, the result also becomes overrideTime, even
     * when it is 0.
     */
    public long getLocationTime() {
        long locationTime = 0;
        final LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (isGPSEnabled || isNetworkEnabled) {

            Location locationGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location locationNet = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if (locationGPS != null) {
                locationTime = locationGPS.getTime();
            } else if (locationNet != null) {
                locationTime = locationNet.getTime();
            } else {
                locationTime = 0;
            }
            setOverrideTime(locationTime);
        }
        return locationTime;
    }

    public void setProcessingId(String value) {
        processingId = value;
    }

    public String getProcessingId() {
        return processingId;
    }

    /**
     * 1-based position in the list: "3 - 10 kg" gives 2. The three words for unknown give 9, as
     * does "Unknown" in the list. Empty, null or unmatched values give -1.
     */
    private int getWeightBandIndex(String value) {
        int weightBandIndex = -1;

        if ((value != null) && !value.equals("")) {
            if (value.toLowerCase().equals("unknown") || value.toLowerCase().equals("desconocido") ||
                    value.toLowerCase().equals("inconnu")) {
                weightBandIndex = 9;
            } else {
                String[] weightBands = {"< 3 kg", "3 - 10 kg", "10 - 30 kg", "6 - 20 kg", "30 - 50 kg", "20 - 40 kg",
                        "> 50 kg", "40 - 60 kg", "Unknown", "< 10 kg", "> 10 kg", "12", "> 30 kg"};


                for (int i = 0; i < weightBands.length; i++) {
                    if (value.equals(weightBands[i])) {
                        weightBandIndex = i + 1;
                        break;
                    }
                }
            }
        }

        return weightBandIndex;
    }

    private String processingId;

    /**
     * Database schema:
     * Table QUESTIONS_TABLE:
     * _id INTEGER PRIMARY KEY
     * FORM_ID TEXT NON NULL
     * QUESTION TEXT NON NULL
     * VALUE TEXT
     */
    private class TemplateValuesHelper extends SQLiteOpenHelper {
        /**
         * No migration is defined: onUpgrade does nothing, so changing the schema needs a version
         * change and handling there.
         */
        private static final int DB_VERSION = 1;
        private static final String DB_NAME = "template_values_db";

        public TemplateValuesHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + QUESTIONS_TABLE_NAME + "(" +
                    ID_COLUMN + " INTEGER PRIMARY KEY," +
                    FORM_ID_COLUMN + " TEXT NON NULL," +
                    QUESTION_COLUMN + " TEXT NON NULL," +
                    VALUE_COLUMN + " TEXT" +
                    ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
