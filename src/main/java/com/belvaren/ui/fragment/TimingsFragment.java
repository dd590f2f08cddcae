/*
 * Lets the user view and edit five timing values kept as ints in the timing_shared_pref
 * preferences. onCreateView reads each key, falling back to the matching AppConstants default, and
 * shows it in its EditText; onPause reads the fields back and writes them under the same keys.
 * Each key string is written out separately in both methods, so the two spellings must stay
 * identical or edits will be saved where they are never read.
 */
package com.belvaren.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;
import com.belvaren.AppConstants;
import com.belvaren.demo.R;
import com.belvaren.forms.BinaryNumberField;

public class TimingsFragment extends SherlockFragment
{
    private EditText onEventEdit;

    private EditText openSessionEdit;

    private EditText btStatusEdit;

    private EditText btInitEdit;

    private EditText cmServiceEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_timings, null);

        // SharedPreferences.getInt throws ClassCastException if a key holds a value of another
        // type, so only ints may be stored under these keys.
        SharedPreferences timings = getActivity().getSharedPreferences("timing_shared_pref",
                AppConstants.SDK_FLAGS);

        cmServiceEdit = (EditText) rootView.findViewById(R.id.edttxt_timings_cmservice);
        // A missing key shows the AppConstants default, so after onPause removes a key the field
        // shows the default the next time it is opened.
        int cmservicetime = timings.getInt("timing_cmservice_key", AppConstants.TIMING_CMSERVICE_DELAY);
        cmServiceEdit.setText(String.valueOf(cmservicetime));

        btInitEdit = (EditText) rootView.findViewById(R.id.edttxt_timings_bt_init);
        int btinit_time = timings.getInt("timing_bt_init_key", AppConstants.TIMING_BT_INIT_DELAY);
        btInitEdit.setText(String.valueOf(btinit_time));

        btStatusEdit = (EditText) rootView.findViewById(R.id.edttxt_timings_bt_status);
        int btstatus_time = timings.getInt("timing_bt_status_key", AppConstants.TIMING_BT_STATUS_DELAY);
        btStatusEdit.setText(String.valueOf(btstatus_time));

        openSessionEdit = (EditText) rootView
                .findViewById(R.id.edttxt_timings_tst_open_session);
        int openSession_time = timings.getInt(
                "timing_thorium_open_session_key", AppConstants.TIMING_THORIUM_OPEN_SESSION_DELAY);
        openSessionEdit.setText(String.valueOf(openSession_time));

        onEventEdit = (EditText) rootView.findViewById(R.id.edttxt_timings_tst_on_event);
        int onEvent_time = timings.getInt("timing_thorium_on_event_key", AppConstants.TIMING_THORIUM_ON_EVENT_DELAY);
        onEventEdit.setText(String.valueOf(onEvent_time));

        return rootView;
    }

    /**
     * Relies on the five fields set in onCreateView and on the fragment still having an activity
     * when it pauses.
     */
    @Override
    public void onPause()
    {
        SharedPreferences timings = getActivity().getSharedPreferences("timing_shared_pref",
                AppConstants.SDK_FLAGS);
        SharedPreferences.Editor editor = timings.edit();

        // Save the values based on the text fields
        String cmService = cmServiceEdit.getText().toString();
        // An empty field, or text that is not an int such as "-" or "3000000000", removes the key
        // instead of storing 0, so readers fall back to their default.
        if (BinaryNumberField.isInteger(cmService))
        {
            // No range check is made here: any text that passes isInteger, including 0, is stored
            // as it was typed.
            editor.putInt("timing_cmservice_key", Integer.parseInt(cmService));
        }
        else
        {
            editor.remove("timing_cmservice_key");
        }

        String btInit = btInitEdit.getText().toString();
        // The same rule applies to each remaining field: store the parsed int, or remove the key
        // so the default is used.
        if (BinaryNumberField.isInteger(btInit))
        {
            editor.putInt("timing_bt_init_key", Integer.parseInt(btInit));
        }
        else
        {
            editor.remove("timing_bt_init_key");
        }

        String btStatus = btStatusEdit.getText().toString();
        if (BinaryNumberField.isInteger(btStatus))
        {
            editor.putInt("timing_bt_status_key", Integer.parseInt(btStatus));
        }
        else
        {
            editor.remove("timing_bt_status_key");
        }

        String openSession = openSessionEdit.getText().toString();
        if (BinaryNumberField.isInteger(openSession))
        {
            editor.putInt("timing_thorium_open_session_key",
                    Integer.parseInt(openSession));
        }
        else
        {
            editor.remove("timing_thorium_open_session_key");
        }

        String onEvent = onEventEdit.getText().toString();
        if (BinaryNumberField.isInteger(onEvent))
        {
            editor.putInt("timing_thorium_on_event_key",
                    Integer.parseInt(onEvent));
        }
        else
        {
            editor.remove("timing_thorium_on_event_key");
        }

        // commit writes synchronously and finishes before super.onPause() is called.
        editor.commit();

        super.onPause();
    }

}
