package com.belvaren.forms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.Pair;

import com.obvavik.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds a text template with <name> placeholders and one value slot per placeholder in order of
 * appearance. Values are stored in SQLite as one row per form id and slot index.
 */
public class FormTemplate
{
    private String template;
    private ArrayList<String> fieldNames;
    private ArrayList<String> fieldValues;
    /**
     * Start (inclusive) and end (exclusive) of each whole <name> match in the raw template, at the
     * same index as its name.
     */
    private ArrayList<Pair<Integer,Integer>> fieldSpans;

    private TemplateDbHelper dbHelper;
    private static final String TABLE_NAME = "TEMPLATE_TABLE";
    private static final String ID_COLUMN = "_id";
    private static final String FORM_ID_COLUMN = "FORM_ID";
    private static final String FIELD_COLUMN = "FIELD";
    private static final String VALUE_COLUMN = "VALUE";
    private String currentFormId;
    private static final String TAG = FormTemplate.class.getSimpleName();

    // String replacements
    private HashMap<String, String> replacements;

    // Stuffing
    private boolean useStuffing;

    public FormTemplate(final Context context,final String rawTemplate) throws FormProcessingException
    {
        Logger.debug(TAG, "FormProcessorTemplate raw Template " + rawTemplate);
		this.template = rawTemplate;
        fieldValues = new ArrayList<String>();
        this.fieldNames = new ArrayList<String>();
        this.fieldSpans = new ArrayList<Pair<Integer,Integer>>();
        this.dbHelper = new TemplateDbHelper(context);
        this.currentFormId = null;
        this.replacements = new HashMap<String, String>();

        // Stuffing starts of FALSE by default
        this.useStuffing = false;

        //
        // Parse template for field names
        //
        parseTemplate(rawTemplate);

        // Build up values array
        for (int i=0;i < fieldNames.size(); i++)
            fieldValues.add(null);
    }

    //
    // Clears all values
    //
    public void clearValues()
    {
        fieldValues.clear();
        // Refilled with nulls to keep one slot per field name, which setFieldValue checks indexes
        // against.
        for (int i = 0; i < fieldNames.size(); i++) this.fieldValues.add(null);
    }


    //
    // Marks a field as having a particular value
    // @param fieldNumber - index of field in the template (zero based)
    // @param value - value of the field
    // @throws FormProcessingException - if the field index is invalid
    //
    public void setFieldValue(int fieldNumber, String value,boolean isReplace) throws FormProcessingException
    {
        if ((fieldNumber<0) || (fieldNumber>=this.fieldValues.size()))
            throw new FormProcessingException("Null field name");

        String newVal=value;
        if (isReplace)
        {newVal=this.applyReplacements(value);}

        this.fieldValues.set(fieldNumber, newVal);
    }

    public void setFieldValue(int fieldNumber, String value) throws FormProcessingException
    {
        setFieldValue(fieldNumber, value, true);
    }



    //
    // Loads entire set of current field values from DB, overwrites
    // all value slots that have data in the DB (but leaves all other alone)
    // @param formId of form who's field values we want to load
    //
    public void loadFieldValues(final String formId) throws FormProcessingException
    {
        Log.d("FP", "Loading field values for: " + formId);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db==null)
            throw new FormProcessingException("Unable to get template database.");

        // Query the DB and populate the following values for each row returned:
        //   1. Take numeric FIELD value and jump to that in this.fieldValues
        //   2. Then take value of the column VALUE and put that in the slot.
        String cols[] = null;
        String selection = FORM_ID_COLUMN+" = ?";
        String selectionArgs[] = {formId};

        Cursor c = db.query(TABLE_NAME,cols,selection,selectionArgs,null,null,null);
        if (c!=null)
        {
            try {
            // On an empty result isAfterLast is already true, so the loop does not run and all
            // slots stay as they were.
            c.moveToFirst();
            while (!c.isAfterLast())
            {
                // FIELD is the zero-based slot index written by saveFieldValues. An index beyond
                // the current template makes setFieldValue throw.
                int fieldId=c.getInt(c.getColumnIndex(FIELD_COLUMN));
                String fieldValue=c.getString(c.getColumnIndex(VALUE_COLUMN));
                Log.d("FP", "Found: " + fieldId + " = " + fieldValue);
                this.setFieldValue(fieldId, fieldValue, false);
                c.moveToNext();
            }
            } finally {
            c.close();
            }
        }
    }



    //
    // Replaces all stored values for the form with the current field values
    //
    public void saveFieldValues(final String formId) throws FormProcessingException
    {
        Log.d("FP", "Saving field values for: " + formId);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db==null)
            throw new FormProcessingException("Unable to get template database.");

        // Delete existing entries for this formId
        String whereClause = FORM_ID_COLUMN+" = ?";
        String formIdArgs[] = { formId };
        db.delete(TABLE_NAME, whereClause, formIdArgs);

        // Now add all new values
        for (int i=0; i < this.fieldValues.size(); i++)
        {
            ContentValues c = new ContentValues();
            c.put(FORM_ID_COLUMN, formId);
            c.put(FIELD_COLUMN, i);
            // A null value leaves VALUE unset, so the row stores SQL NULL but still records its
            // index.
            if (this.fieldValues.get(i)!=null)
                c.put(VALUE_COLUMN, this.fieldValues.get(i));

            Log.d("FP", "Saving: " + i + " = " + this.fieldValues.get(i));
            // FORM_ID and FIELD are always put, so the row is never empty and the null-column
            // argument has no effect.
            db.insert(TABLE_NAME, "BAD", c);
        }
    }


    public ArrayList<String> getFieldNames()
    {
        return this.fieldNames;
    }

    //
    // Returns a string represenatiom of the template with all its defined
    // values included in the template
    //
    public String toString()
    {
        StringBuilder sb = new StringBuilder(template);
        boolean isStuffing = false;

        // We need to go in reverse order so we don't have to mess with
        // calculating the span of the inserted items.
        for (int i = this.fieldNames.size()-1; i >= 0; i--)
        {
            // With stuffing on, a field named stuffing is left in place for applyStuffing. That
            // step runs after all substitutions, so its offset counts the final text before the
            // tag.
            if ((useStuffing) && (this.fieldNames.get(i) != null) && (this.fieldNames.get(i) .equals("stuffing")))
            {
                isStuffing=true;
            }
            else
            {
                Pair<Integer, Integer> aSpan = fieldSpans.get(i);
                if (this.fieldValues.get(i) != null)
                {
                    // A value of exactly backslash-n or backslash-s (two literal characters)
                    // becomes a newline or a single space.
                    if (this.fieldValues.get(i).equals("\\n"))
                        sb.replace(aSpan.first, aSpan.second, "\n");
                    else if (this.fieldValues.get(i).equals("\\s"))
                        sb.replace(aSpan.first, aSpan.second, " ");
                    else
                        sb.replace(aSpan.first, aSpan.second, this.fieldValues.get(i));
                }
                else
                    sb.replace(aSpan.first, aSpan.second, "");
            }
        }
        String finalStr = sb.toString();
        if (isStuffing) finalStr = applyStuffing(finalStr);
        return finalStr;
    }




    public String fillTemplate(Map<String, Map<String, String>> formMap)
    {
        StringBuilder sb = new StringBuilder(this.template);

        StringBuilder repeatBuilder = new StringBuilder();
        ArrayList<StringBuilder> repeatBuilderList = new ArrayList<StringBuilder>();
        Pair<Integer, Integer> repeatStartTag=null;
        int start=0;
        int end=0;
        boolean isRepeat = false;
        String repeatTagName=null;
        Map<String, Pair<Integer, Integer>> keySet = new HashMap<String,Pair<Integer, Integer>>();

        // We need to go in reverse order so we don't have to mess with
        // calculating the span of the inserted items and modifying it.
        for (int i = this.fieldNames.size()-1; i >= 0; i--)
        {
            // Walking backwards meets the closing tag first. The scan then goes back to the
            // nearest name starting with Repeat and records every placeholder in between as a key
            // for the copies.
            if(this.fieldNames.get(i).contains("/Repeat"))
            {
                repeatBuilderList.clear();
                Pair<Integer, Integer> aSpan = fieldSpans.get(i);

                keySet.clear();
                int j;
                for (j=i-1; j>=0; j--)
                {
                    if(this.fieldNames.get(j).startsWith("Repeat"))
                    {
                        // The opening tag reads Repeat,name, and the second comma-separated part
                        // selects the formMap keys. For example, Repeat,item reads item1, item2
                        // and so on.
                        repeatStartTag = fieldSpans.get(j + 1);
                        repeatTagName = this.fieldNames.get(j).split(",")[1];
                        break;
                    }
                    else
                    {
                        keySet.put(this.fieldNames.get(j),fieldSpans.get(j));
                    }
                }
                // No opening Repeat tag found: keep the previous start
                if (j < 0) j = start;
                // Each copy runs from the first placeholder after the opening Repeat tag up to the
                // closing tag, so text between the opening tag and its first placeholder is not
                // copied.
                repeatBuilder = new StringBuilder(sb.substring(repeatStartTag.first,aSpan.first));
                isRepeat=true;
                end=i;
                start=j;
            }
            else if(this.fieldNames.get(i).startsWith("Repeat"))
            {
                isRepeat=false;
            }
            else if(isRepeat){
                // Copies are made only for keys numbered 1 to formMap.size(). With three entries
                // this checks name3, name2 and name1, and a key numbered above the map size is
                // never reached.
                for(int k=formMap.size(); k>=1; k--)
                {
                    if(formMap.containsKey(repeatTagName+k) && keySet!=null)
                    {
                        StringBuilder rb= new StringBuilder(repeatBuilder);
                        Log.d(TAG,""+repeatTagName+k+" Template: "+rb.toString());

                        for(String key: keySet.keySet())
                        {
                            String next=null;
                            String st="<"+key+">";

                            if(formMap.get(repeatTagName+k).containsKey(key) && formMap.get(repeatTagName+k).get(key)!=null)
                            {
                                next=this.applyReplacements(formMap.get(repeatTagName + k).get(key));

                                if(next.equals("\\n")) next="\n";
                                else if(next.equals("\\s")) next=" ";

                                if(rb.toString().contains(st))
                                {
                                    int repeatStart=rb.indexOf(st);
                                    int repeatEnd=rb.indexOf(""+"<"+key+">")+key.length()+2;
                                    rb.replace(repeatStart,repeatEnd,next);
                                }
                                else Logger.error(TAG, "Cannot find "+st+" in: "+rb.toString());
                            }
                            else if(rb.toString().contains(st))
                            {
                                int repeatStart=rb.indexOf(st);
                                int repeatEnd=rb.indexOf(st)+key.length()+2;
                                rb.replace(repeatStart,repeatEnd,"");
                            }
                        }
                        repeatBuilderList.add(rb);
                    }
                }

                StringBuilder tt= new StringBuilder();
                // Copies were collected from the highest number down, so reversing puts them in
                // ascending order.
                for(int rbi=repeatBuilderList.size()-1; rbi>=0; rbi--)
                {
                    tt.append(repeatBuilderList.get(rbi));
                }

                // The whole block, from the opening Repeat tag to the end of the closing tag,
                // becomes the expanded copies. Raw template spans still hold here because every
                // earlier edit lay after this block.
                sb.replace(fieldSpans.get(start).first, fieldSpans.get(end).second, tt.toString());
                Log.d(TAG, "repeatBuilder "+tt.toString());
                Log.d(TAG, "sb Repeat: "+sb.toString());
                // Remaining inner placeholders now go to the plain branch. Their text is already
                // gone from sb, so they only match if the same placeholder also appears elsewhere.
                isRepeat=false;
            }
            else
            {
                Pair<Integer, Integer> aSpan = fieldSpans.get(i);
                String fieldName = this.fieldNames.get(i);
                if(aSpan.first < sb.length() && isRepeat==false)
                {
                    if((fieldName != null) && sb.toString().contains("<"+fieldName+">"))
                    {
                        String st="<"+fieldName+">";
                        if(this.fieldValues.get(i) != null)
                        {
                            String next=this.fieldValues.get(i);
                            if(next.equals("\\n"))
                                next="\n";
                            else if(next.equals("\\s"))
                                next=" ";
                            sb.replace(sb.lastIndexOf(st), sb.lastIndexOf(st) + fieldName.length() + 2, next);
                        }
                        else
                        {
                            sb.replace(sb.lastIndexOf(st), sb.lastIndexOf(st) + fieldName.length() + 2, "");
                        }
                    }
                    Log.d(TAG, "Field:" + fieldName + " Value:" + this.fieldValues.get(i));
                }
            }
        }
        Log.d("LT", "sb FINAL :"+sb.toString());
        return sb.toString();
    }


    //
    // Parse the raw template pulling out field names, values and spans
    // @throws FormProcessingException - if underlying template is null or empty
    //
    private void parseTemplate(String raw) throws FormProcessingException
    {
        if ((raw==null) || (raw.trim().length()==0))
            throw new FormProcessingException("Empty template!");

        Pattern p = Pattern.compile("<([^>]+)>", Pattern.DOTALL);
        Matcher m = p.matcher(raw);
        while (m.find())
        {
            // Names are trimmed but spans cover the full match: in ab<x>c the name is x and the
            // span is (2, 5). An empty <> does not match.
            this.fieldNames.add(m.group(1).trim());
            this.fieldSpans.add(new Pair<Integer,Integer> (m.start(), m.end()));
        }
    }

    public void parseReplacements(String rawReplacementCharacters)
    {
        if ((rawReplacementCharacters!=null) && (rawReplacementCharacters.trim().length()!=0))
        {
            Pattern p = Pattern.compile("'([^']+)'", Pattern.DOTALL);
            Matcher m = p.matcher(rawReplacementCharacters);
            String strKeyPair = null;
            int pos = 0;
            while (m.find())
            {
                Logger.debug(TAG, "FormProcessorTemplate replace Characters :: " + m.group(1).trim());

                // Quoted strings pair up in order, so 'a' 'b' 'c' 'd' maps a to b and c to d. Keys
                // and values keep their spaces. A trailing key without a value is ignored, and
                // later pairs overwrite earlier ones.
                if ((pos % 2) == 0)
                {
                    // even value
                    strKeyPair = m.group(1).replaceAll("^'|'$", "");
                } else
                    {
                        // odd value
                        String strValue = m.group(1);
                        this.replacements.put(strKeyPair, strValue.replaceAll("^'|'$", ""));
                    }
                    pos++;
            }
        }

        Log.d(TAG, "ReplacedMap:" + replacements.toString());
    }

    private String applyReplacements(String input)
    {
        // Apply every configured replacement to the input
        if ((this.replacements!=null) && (this.replacements.size()>0))
        {
            // HashMap order is unspecified, so when one replacement produces another key the
            // result can depend on iteration order.
            for (Map.Entry<String, String> aPair : this.replacements.entrySet())
            {
                String key = aPair.getKey();
                if ((key!=null) && (aPair.getValue()!=null))
                    input = input.replace(key, aPair.getValue());
            }
        }

        return input;
    }


    public void setStuffing(boolean isStuffing)
    {
        this.useStuffing = isStuffing;
    }


    //
    // If we find <stuffing> replace it with the number of zeroes
    // needed to make up the difference so the next entry starts
    // on a byte boundary.
    //
    private String applyStuffing(String input)
    {
        if (input!=null)
        {
            int numberOfZero=0;
            String initialAppendZeroValue="";
            // When the tag is present, this is the index of its opening bracket, which is the
            // count of characters ahead of it. A result of 0 or less (tag at the start, or absent)
            // adds no zeroes.
            int indexOf = input.indexOf("stuffing")-1;
            if (indexOf>0)
            {
                // Zeroes needed to reach the next multiple of 8. With 13 characters before the
                // tag, 13 % 8 = 5 gives 3 zeroes; with 16 characters none are added.
                numberOfZero = (8 - (indexOf % 8)) % 8;
                if (numberOfZero>0)
                    initialAppendZeroValue=String.format("%0"+numberOfZero+"d",0);
                Logger.debug(TAG, "Nb bits before <stuffing> " + indexOf);
                Logger.debug(TAG, "Stuffing with " + numberOfZero + " bits");
            }

            if (input.contains("<stuffing>"))
            {
                input = input.replace("<stuffing>", initialAppendZeroValue);
            }
        }

        return input;
    }

    ////////////////////////////////////////////////////////////////
    // SQLITE HELPER
    //
    private class TemplateDbHelper extends SQLiteOpenHelper
    {
        private static final String DB_NAME = "template_values_db";
        private static final int DB_VERSION = 1;
        public TemplateDbHelper(final Context context)
        {
            super(context,DB_NAME,null,DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // create table
            String createTableSql = "CREATE TABLE "+TABLE_NAME+"(" +
                    ID_COLUMN+" INTEGER PRIMARY KEY," +
                    FORM_ID_COLUMN+" TEXT NON NULL," +
                    FIELD_COLUMN+" INT NON NULL,"+
                    VALUE_COLUMN+" TEXT);";
            db.execSQL(createTableSql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Nothing
        }
    }
}
