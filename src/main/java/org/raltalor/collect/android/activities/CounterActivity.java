/*
 * Shows a row of tally counters that the user can add, rename, increment, decrement, reset and
 * delete, and keeps them across launches. Each counter is an inflated fragment_counter view whose
 * tag is a Double id taken from the static count. State lives in two preference files: MyPrefs
 * maps each tag's string form to the counter's current value, and MyTagPrefs holds the whole
 * CounterData list as one JSON string under "MyObject". Button handlers receive the clicked child
 * view, walk up to its parent to find the tag, update the on-screen text, and then write both
 * stores. onCreate must open both preference files before initializeViews or any handler runs.
 */
package org.raltalor.collect.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.raltalor.collect.android.R;
import org.raltalor.collect.android.pojo.CounterData;

public class CounterActivity extends SherlockActivity {
    public static final String MyPREFERENCES = "MyPrefs" ;
    public static final String CounterTagPREFERENCES = "MyTagPrefs" ;
    /**
     * Static, so they are shared by every instance of the activity and reassigned on each
     * onCreate.
     */
    static SharedPreferences sharedpreferences;
    static SharedPreferences sharedpreferencesTag;
    /**
     * Highest tag handed out so far; static, so it keeps growing across activity instances in one
     * process and is raised to the largest stored tag on load.
     */
    static Double count = 0.0;
    static Integer viewCount = 0;
    private static final String LOG_TAG = CounterActivity.class.getSimpleName();

    LinearLayout container;
    private int initValue = 0;
    /**
     * In-memory copy of the counters, serialized whole into MyTagPrefs; several methods replace it
     * with a fresh list rebuilt from the stored JSON.
     */
    private ArrayList<CounterData> mViews = new ArrayList<CounterData>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.counter_activity);
        this.container = (LinearLayout) findViewById(R.id.counterContainer);
        // Anchors the activity window to the bottom of the screen.
        this.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        sharedpreferencesTag = getSharedPreferences(CounterTagPREFERENCES, Context.MODE_PRIVATE);
        initializeViews();
    }

    public void initializeViews() {
        /* Try to retrieve the Json Array and its viewTags */
        String jsonValue = sharedpreferencesTag.getString("MyObject", "");
        Type listType = new TypeToken<List<CounterData>>() {}.getType();
        Gson gson = new Gson();
        // An empty or missing "MyObject" string makes Gson return null, which the check below
        // treats as no counters.
        ArrayList<CounterData> listTemp = gson.fromJson(jsonValue, listType);
        /* Create list of views that need to display in case the ViewTag is found */
        if (listTemp != null) {
            for (int i = 0; i < listTemp.size(); i++) {
                CounterData tempData = listTemp.get(i);
                // Inflated without a parent, then appended to the container below.
                final View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_counter, null);
                view.setTag(tempData.viewTag);
                // Raises count to the largest stored tag so AddCounter's count + 1 gives an unused
                // id; for stored tags 1.0 and 3.0, count becomes 3.0 and the next counter gets
                // 4.0.
                if (tempData.viewTag != null && tempData.viewTag > count) count = tempData.viewTag;
                TextView textView = (TextView)view.findViewById(R.id.textView);
                textView.setText(tempData.counterTitle);
                textView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
                TextView counterView = (TextView)view.findViewById(R.id.counterView);
                // The shown value comes from the JSON list, not from MyPrefs, which is why every
                // change writes both stores.
                counterView.setText("" + tempData.viewValue);
                counterView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
                this.container.addView(view);
                this.mViews.add(tempData);
            }
        }
    }

    /**
     * Appends a new counter with a fresh tag and value 0 and persists it to both preference files.
     */
    public void AddCounter(View v) {
        final View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_counter, null);
        count = count + 1;
        // The tag is the boxed Double from count, which is why the cast below succeeds and why
        // preference keys look like "4.0".
        view.setTag(count);
        this.container.addView(view);
        Double view_Tag;
        view_Tag = (Double)view.getTag();
        /* Initialize the view with default name
        From localization strings file corresponding to the locale */
        CounterData newData = new CounterData(0, view_Tag, this.getString(R.string.counter_rename));
        /* Add the object to the list of counters */
        this.mViews.add(newData);

        /* Serialize the list of counters to JSON */
        Gson gson = new Gson();
        // Serializes the full list, including the new entry, so the stored JSON replaces the
        // previous string rather than adding to it.
        String json = gson.toJson(this.mViews);
        /* Store the initial value of the new counter under its tag in shared preferences */
        viewCount = viewCount+1;
            SharedPreferences.Editor editor = sharedpreferences.edit();
            // Seeds MyPrefs so IncrCount and DcrCount find a parseable value; without this key
            // they log a parse error and do nothing.
            editor.putString("" + view.getTag(), String.valueOf(initValue));
            editor.commit();
            /* Stores the JSON Array of CounterData objects into share preferences object.
             * Also store the tag of the view associated with each CounterData object */
            SharedPreferences.Editor editor2 = sharedpreferencesTag.edit();
            editor2.putString("MyObject", json);
            editor2.commit();

    }

    /**
     * Removes every counter by finding the first HorizontalScrollView among the button's siblings,
     * emptying the layout inside it, and wiping both preference files. count is not reset, so tags
     * added later keep rising from the last id.
     */
    public void DeleteCounter(View v) {
        ViewGroup root = (ViewGroup) v.getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            View vv = root.getChildAt(i);
            if (vv instanceof HorizontalScrollView) {
                // Takes the scroll view's first child as the LinearLayout that holds the counters.
                final LinearLayout scroll = (LinearLayout) ((HorizontalScrollView) vv).getChildAt(0);
                scroll.removeAllViews();
                mViews.clear();
                /*
                 * Clear the contents of SharedPreferences when the counters are deleted
                */
                sharedpreferences.edit().clear().commit();
                sharedpreferencesTag.edit().clear().commit();
                // Stops after the first scroll view found.
                break;
            }
        }
    }

    /* Rename the views of the counter */
    public void ChangeText(View currentview) {
        final View counterView = currentview;
        // Builds a dialog with a single-line text field; the rename happens only when OK is
        // pressed.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(this.getString(R.string.counter_rename_dialog_title));
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        alert.setView(input);
        alert.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String title = input.getText().toString();
                /* Set the value in the SharedPreferences file for this counter view tag */
                View parentView = (View)counterView.getParent();
                // The tag is read from the parent, since the clicked view is a child of the
                // counter view that carries it.
                setName(title, parentView.getTag());

                /* For Real Time update of views */
                final View view = parentView;
                TextView textView = (TextView) view.findViewById(R.id.textView);
                textView.setText(title);
                textView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            }
        });
        alert.setNegativeButton(this.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancel closes the dialog without touching preferences or the label.
                        dialog.cancel();
                    }
                });
        alert.show();
    }

    /** After the user changed the name of the counter view, set the counter name in the data structure **/
    public void setName(String newName, Object viewTag){
        // Rebuilds mViews from the stored JSON rather than editing the current list, sets the
        // title of each entry whose tag equals viewTag, then writes the list back. Matching uses
        // Double.equals, so viewTag must be the Double tag set on the view.
        Gson gson = new Gson();
        String jsonValue = sharedpreferencesTag.getString("MyObject", "");
        Type listType = new TypeToken<List<CounterData>>() {}.getType();
        ArrayList<CounterData> listTemp = gson.fromJson(jsonValue, listType);

        this.mViews = new ArrayList<CounterData>();
        for(Integer i = 0; i < listTemp.size(); i++) {
            CounterData tempData = listTemp.get(i);
            if(tempData.viewTag.equals(viewTag)) {
                tempData.setCounterTitle(newName);
            }
            mViews.add(tempData);
        }
        commitTagSharedPreferences(gson.toJson(mViews));
    }

    /**
     * Sets the value of matching entries in the JSON list; a null tag or a negative value leaves
     * both mViews and the stored JSON unchanged.
     */
    private void setValueInTagPreferences(Object viewTag, int newValue){
        if(viewTag!=null&&newValue>=0) {
            Gson gson = new Gson();
            String jsonValue = sharedpreferencesTag.getString("MyObject", "");
            Type listType = new TypeToken<List<CounterData>>() {}.getType();
            ArrayList<CounterData> listTemp = gson.fromJson(jsonValue, listType);
            this.mViews = new ArrayList<CounterData>();
            for (Integer i = 0; i < listTemp.size(); i++) {
                CounterData tempData = listTemp.get(i);
                // Entries with a null tag are passed over by the null check.
                if (tempData.getViewTag() != null && tempData.getViewTag().equals(viewTag)) {
                    tempData.setViewValue(newValue);
                }
                mViews.add(tempData);
            }
            commitTagSharedPreferences(gson.toJson(mViews));
        }
    }
    /**
     * Replaces the whole "MyObject" JSON and returns whether commit wrote it to storage.
     */
    private boolean commitTagSharedPreferences(String json){
        SharedPreferences.Editor editor2 = sharedpreferencesTag.edit();
        editor2.putString("MyObject", json);
        return editor2.commit();
    }
    /* Reset counter to 0 */
    public void ResetCount(View v) {
        // The button's parent is the counter view that holds the tag and the value label.
        View view = (View)v.getParent();
        TextView counterView = (TextView)view.findViewById(R.id.counterView);
        counterView.setText(String.valueOf(0));
        /* Set the value in the SharedPreferences file for this counter view tag */
        setValueInTagPreferences(view.getTag(), 0);

        // Writes 0 to MyPrefs as well, so the next increment reads 0 and yields 1.
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(""+view.getTag(), String.valueOf(0));
        editor.commit();

    }

    /**
     * Removes one counter from the screen and drops its entry from the JSON list.
     */
    public void DeleteIndvCounter(View v) {
        View view = (View)v.getParent();
        // The view with id fragmentCounter is then removed from the layout that contains view.
        View testFragment = view.findViewById(R.id.fragmentCounter);
        String json;
        Gson gson = new Gson();
        ((LinearLayout) view.getParent()).removeView(testFragment);
        String jsonValue = sharedpreferencesTag.getString("MyObject", "");
        Type listType = new TypeToken<List<CounterData>>() {}.getType();
        ArrayList<CounterData> listTemp = gson.fromJson(jsonValue, listType);
        this.mViews = new ArrayList<CounterData>();
        for(Integer i = 0; i < listTemp.size(); i++) {
            CounterData tempData = listTemp.get(i);
            // Keeps each entry whose tag differs from the removed view's tag; the value stored in
            // MyPrefs under that tag is left in place.
            if(tempData.viewTag.equals(view.getTag()) == false) {
                mViews.add(tempData);
            }
        }
        json = gson.toJson(mViews);
        SharedPreferences.Editor editor2 = sharedpreferencesTag.edit();
        editor2.putString("MyObject", json);
        editor2.commit();
    }

    /* Increase the counter by 1 */
    public void IncrCount(View currentview ) {
        View view = (View)currentview.getParent();
        TextView counterView = (TextView)view.findViewById(R.id.counterView);
        int intValue;
        /*Get the current value from the SharedPreferences object*/
        String i = sharedpreferences.getString(String.valueOf(view.getTag()), null);
        try {
            // parseInt throws NumberFormatException for null or non-numeric text, so a counter
            // with no stored value is logged and left unchanged.
            intValue = Integer.parseInt(i);
            // A negative stored value restarts at 1; otherwise, for example, "4" becomes 5.
            if (intValue < 0) {
                intValue = 1;
            } else {
                /* Increment the existing value */
                intValue+=1;
            }
        } catch (NumberFormatException nfe) {
            Log.e(LOG_TAG, "Parsing error:(" + i + ") is not an integer");
            return;
        }
        counterView.setText(String.valueOf(intValue));
        counterView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        /* Set the value in the SharedPreferences file for this counter view tag */
        setValueInTagPreferences(view.getTag(), intValue);

        // MyPrefs is written after the JSON list, so both stores end up holding the same value.
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(""+view.getTag(), String.valueOf(intValue));
        editor.commit();
    }

    /* Decrement the counter by 1 */
    public void DcrCount(View currentview ) {
        /* Get the view object for the current view and set the text to the decremented value */
        View view = (View)currentview.getParent();
        /*Get the current value from the SharedPreferences object*/
        String i = sharedpreferences.getString(String.valueOf(view.getTag()), null);
        int intValue;
        try {
            intValue = Integer.parseInt(i);
            // A value of 0 or less returns early with nothing written, so the counter never goes
            // below 0; for example "3" becomes 2 but "0" stays 0.
            if (intValue <= 0){
                return;
            }
            else {
                /* Decrement the existing value */
                intValue=intValue-1;
            }
        } catch (NumberFormatException nfe) {
            Log.e(LOG_TAG, "Parsing error:(" + i + ") is not an integer");
            return;
        }

        TextView counterView = (TextView)view.findViewById(R.id.counterView);
        counterView.setText(String.valueOf(intValue));
        counterView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        /* Set the value in the SharedPreferences file for this counter view tag */
        setValueInTagPreferences(view.getTag(), intValue);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(""+view.getTag(), String.valueOf(intValue));
        editor.commit();
    }

    /**
     * These overrides only delegate to the superclass; counters are rebuilt from preferences in
     * onCreate, not saved in the bundle.
     */
    @Override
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
