/*
 * Shows a row of named counters that the user can add, rename, raise, lower, reset and delete, and
 * keeps them across launches in two preference files. prefs holds each counter's count as a string
 * keyed by the counter's id, and tagPrefs holds the whole list of ValueHolder records as one Gson
 * JSON array under "MyObject". Each counter view is tagged with its Double id (the payload). The
 * button handlers find the counter's row through view.getParent() and that tag, then update the
 * view, the JSON list and the per-id count. loadCounters runs from onCreate and rebuilds the rows
 * from the JSON.
 */
package com.belvaren.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvavik.utils.Logger;
import com.belvaren.demo.R;
import com.belvaren.model.ValueHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CounterActivity extends WeatherBaseActivity {

    private static final String TAG = CounterActivity.class.getSimpleName();
    public static final String PREFS_NAME = "MyPrefs";
    public static final String TAG_PREFS_NAME = "MyTagPrefs";
    /**
     * Static, so these are shared by every instance; onCreate reassigns both before any handler
     * uses them.
     */
    static SharedPreferences prefs;
    static SharedPreferences tagPrefs;
    /**
     * Count written to prefs for a newly added counter.
     */
    private int initialCount = 0;
    LinearLayout counterContainer;
    /**
     * In-memory copy of the records; the rename, value and delete paths rebuild it from the stored
     * JSON instead of editing it in place.
     */
    private ArrayList<ValueHolder> counters = new ArrayList<ValueHolder>();
    /**
     * New counter ids come from pre-incrementing this. It starts at 0.0 and loadCounters raises it
     * to the largest stored payload, so with no saved counters the first gets payload 1.0 and key "1.0".
     */
    static Double counterIdSeed = 0.0;
    /**
     * Only ever incremented in AddCounter.
     */
    static Integer nextCounterId = 0;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.counter_activity);
        counterContainer = (LinearLayout) findViewById(R.id.counterContainer);

        Window window = this.getWindow();

        WindowManager.LayoutParams wlayoutParams = window.getAttributes();
        // Asks for the window to sit at the bottom of the screen.
        wlayoutParams.gravity = Gravity.BOTTOM;

        // access preferences
        prefs = getSharedPreferences(PREFS_NAME, 0);
        tagPrefs = getSharedPreferences(TAG_PREFS_NAME, 0);

        // Needs tagPrefs, so it must follow the preference setup.
        loadCounters();
    }

    public void loadCounters() {
        Gson gson = new Gson();
        ArrayList<ValueHolder> CounterData;

        Type ListType = new TypeToken<List<ValueHolder>>(){}.getType();
        // With nothing stored, the default "" makes Gson return null, which the check below skips.
        CounterData = gson.fromJson(tagPrefs.getString("MyObject", ""), ListType);

        if(CounterData != null){
            for (int i=0; i < CounterData.size(); i++) {

                ValueHolder cd = CounterData.get(i);

                Object storedPayload = cd.getPayload();
                // Gson turns numbers in an Object field into Double, so stored ids arrive as
                // Double; keeping the largest stops new ids from reusing one, e.g. stored 1.0 and
                // 3.0 give a next id of 4.0.
                if (storedPayload instanceof Double && (Double) storedPayload > counterIdSeed) {
                    counterIdSeed = (Double) storedPayload;
                }

                Logger.debug(TAG, "CounterData initialize " + cd.getNumber());
                Logger.debug(TAG, "CounterData initialize " + cd.getPayload());
                Logger.debug(TAG, "CounterData initialize " + cd.getLabel());

                LayoutInflater inflater = (LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                View insertPoint = inflater.inflate(R.layout.fragment_counter, null);
                // The id tag is how every handler later matches this row to its JSON record and
                // prefs entry.
                insertPoint.setTag(cd.getPayload());

                TextView nameView = (TextView) insertPoint.findViewById(R.id.textView);
                nameView.setText(cd.getLabel());
                nameView.setGravity(Gravity.CENTER);

                TextView valView = (TextView) insertPoint.findViewById(R.id.counterView);
                valView.setText(cd.getNumber() + "");
                valView.setGravity(Gravity.CENTER);

                counterContainer.addView(insertPoint);
                // Records are appended to whatever the list already holds.
                counters.add(cd);

            }
        }
    }

    public void AddCounter(View view) {



        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View insertPoint = inflater.inflate(R.layout.fragment_counter, null);

        // Pre-increment gives a new id above every loaded one, e.g. seed 3.0 gives tag 4.0.
        insertPoint.setTag(++counterIdSeed);

        counterContainer.addView(insertPoint);

        Double payload = (Double) insertPoint.getTag();

        // New counters start at 0 with the default rename text as their label.
        ValueHolder myObject = new ValueHolder(0, payload, getString(R.string.counter_rename));

        counters.add(myObject);

        Gson gson = new Gson();

        // The whole list, new record included, is serialized and written over "MyObject" below.
        String json = gson.toJson(counters);

        SharedPreferences.Editor editor = prefs.edit();

        // The count key is the id's string form, e.g. "4.0" with value "0", the same key IncrCount
        // and DcrCount read.
        editor.putString(insertPoint.getTag() + "", String.valueOf(initialCount));
        editor.commit();

        nextCounterId += 1;
        tagPrefs = getSharedPreferences(TAG_PREFS_NAME, 0);
        SharedPreferences.Editor tagEditor = tagPrefs.edit();

        tagEditor.putString("MyObject", json);
        tagEditor.commit();
    }


    /**
     * Clears the rows inside any HorizontalScrollView beside the button, then both preference
     * files and the list. counterIdSeed is not reset, so later ids keep climbing.
     */
    public void DeleteCounter(View view) {

        ViewGroup content = (ViewGroup) view.getParent();

        for(int i = 0; i < content.getChildCount(); i++){
            View v = content.getChildAt(i);
            if(v instanceof HorizontalScrollView){
                LinearLayout llscroll =(LinearLayout)(
                        (HorizontalScrollView)v).getChildAt(0);

                llscroll.removeAllViews();

            }
        }

        prefs.edit().clear().commit();
        tagPrefs.edit().clear().commit();
        counters.clear();
    }

    /**
     * Opens a text dialog; OK renames the counter in the button's parent row.
     */
    public void ChangeText(final View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.counter_rename_dialog_title));

        // Set up the input
        final EditText input = new EditText(this);
        // Specify the type of input expected
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


                String name = input.getText().toString();

                View parent = (View) view.getParent();

                // The row's id tag picks the record to relabel in the stored JSON.
                renameCounter(name, parent.getTag());

                TextView nameView = (TextView) parent.findViewById(R.id.textView);

                nameView.setText(name);
                nameView.setGravity(Gravity.CENTER);

            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Reloads the JSON list, sets the label on each record whose payload equals the given id, and
     * writes the list back. Double.equals compares values, so the view tag matches the
     * deserialized payload.
     */
    public void renameCounter(String str, Object payload){

        Gson gson = new Gson();
        ArrayList<ValueHolder> CounterData;

        Type ListType = new TypeToken<List<ValueHolder>>(){}.getType();
        CounterData = gson.fromJson(tagPrefs.getString("MyObject", ""), ListType);
        counters = new ArrayList<ValueHolder>();

        for (Integer i=0; i < CounterData.size(); i++) {
            ValueHolder cd = CounterData.get(i);
            if (cd.getPayload().equals(payload)){
                cd.setLabel(str);
            }
            counters.add(cd);
        }

        String CDarryStr =  gson.toJson(counters);

        saveCounters(CDarryStr);

    }

    /**
     * Same reload, update and save pass as renameCounter, but for the count. A null id or a
     * negative value leaves storage unchanged.
     */
    private void setCounterValue(Object payload, int val){
        if(payload != null && val >= 0){
            Gson gson = new Gson();
            ArrayList<ValueHolder> CounterData;

            Type ListType = new TypeToken<List<ValueHolder>>(){}.getType();
            CounterData = gson.fromJson(tagPrefs.getString("MyObject", ""), ListType);
            counters = new ArrayList<ValueHolder>();

            for (Integer i=0; i < CounterData.size(); i++) {
                ValueHolder cd = CounterData.get(i);
                if(cd.getPayload() != null){
                    if(cd.getPayload().equals(payload)){
                        cd.setNumber(val);
                    }
                }
                counters.add(cd);
            }

            saveCounters(gson.toJson(counters));
        }
    }

    /**
     * Overwrites the whole "MyObject" JSON; returns whether the commit succeeded.
     */
    private boolean saveCounters(String str){
        SharedPreferences.Editor tagEditor = tagPrefs.edit();
        tagEditor.putString("MyObject", str);
        return tagEditor.commit();
    }

    /**
     * Sets the row to 0 in the view, in the JSON record and in the per-id prefs entry.
     */
    public void ResetCount(View view) {
        TextView mTextView;

        View parent = (View) view.getParent();

        mTextView = (TextView) parent.findViewById(R.id.counterView);

        mTextView.setText(String.valueOf(0));

        setCounterValue(parent.getTag(), 0);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(parent.getTag() + "", String.valueOf(0));
        editor.commit();
    }

    /**
     * Removes the counter's view from its container, then rewrites the JSON without any record
     * whose payload equals the row's id.
     */
    public void DeleteIndvCounter(View view){

        View parent = (View) view.getParent();

        View insertPoint = parent.findViewById(R.id.fragmentCounter);

        LinearLayout counterParent = (LinearLayout) parent.getParent();
        counterParent.removeView(insertPoint);

        Gson gson = new Gson();
        ArrayList<ValueHolder> CounterData;
        Type ListType = new TypeToken<List<ValueHolder>>(){}.getType();
        CounterData = gson.fromJson(tagPrefs.getString("MyObject", ""), ListType);
        counters = new ArrayList<ValueHolder>();

        for (Integer i=0; i < CounterData.size(); i++) {
            ValueHolder cd = CounterData.get(i);

            if(!(cd.getPayload().equals(parent.getTag()))){
                counters.add(cd);
            }

        }

        String CDarryStr =  gson.toJson(counters);


        SharedPreferences.Editor tagEditor = tagPrefs.edit();
        tagEditor.putString("MyObject", CDarryStr);
        tagEditor.commit();



    }

    /**
     * The current count comes from prefs, not from the view or the JSON.
     */
    public void IncrCount(View view) {

        TextView mTextView;

        View parent = (View) view.getParent();

        mTextView = (TextView) parent.findViewById(R.id.counterView);

        String getID = String.valueOf(parent.getTag());
        String CURvalue = prefs.getString(getID, null);
        int value;
        try{
            // A missing entry gives null, and parseInt(null) throws NumberFormatException, so the
            // method logs and returns with nothing changed.
            value = Integer.parseInt(CURvalue);
            // A negative stored count restarts at 1 instead of counting up from below zero, e.g.
            // "-3" becomes 1 while "4" becomes 5.
            if(value < 0){
                value = 1;
            }
            else{
                value += 1;
            }
        } catch(NumberFormatException e) {
            Logger.errorWithStackTrace(TAG,  "Parsing error:(" + CURvalue + ") is not an integer", e);
            return;
        }

        String cntSTR = String.valueOf(value);
        mTextView.setText(cntSTR);
        mTextView.setGravity(Gravity.CENTER);

        // Both stores are updated, so the JSON count and the prefs count stay in step.
        setCounterValue(parent.getTag(), value);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(parent.getTag() + "", String.valueOf(value));
        editor.commit();
    }

    public void DcrCount(View view) {

        TextView mTextView;


        View parent = (View) view.getParent();
        String getID = String.valueOf(parent.getTag());
        String curvalue = prefs.getString(getID, null);

        int value;

        try{
            value = Integer.parseInt(curvalue);
            // Counts never go below zero: "0" returns with no change, and "3" becomes 2.
            if(value <= 0){
                return;
            }
            value -= 1;
        } catch(NumberFormatException e) {
            Logger.errorWithStackTrace(TAG,  "Parsing error:(" + curvalue + ") is not an integer", e);
            return;
        }


        // The view is looked up only after parsing succeeds, so an early return leaves it alone.
        mTextView = (TextView) parent.findViewById(R.id.counterView);


        String carStr = String.valueOf(value);
        mTextView.setText(carStr);
        mTextView.setGravity(Gravity.CENTER);

        setCounterValue(parent.getTag(), value);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(parent.getTag() + "", String.valueOf(value));
        editor.commit();

    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }








}
