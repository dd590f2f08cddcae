/*
 * Shows one stored weather report, loaded in onCreate from the database by the data URI of the
 * host activity's intent, and offers a delete action from the options menu. Delete first opens a
 * confirmation dialog with this fragment as its listener. A positive answer removes the report by
 * its received time and finishes the activity. When no report is found, the layout is shown empty
 * and delete does nothing.
 */
package com.belvaren.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvaren.data.contact.Notice;
import com.belvaren.data.util.WeatherDbUtil;
import com.belvaren.demo.R;
import com.belvaren.ui.widget.StyleableTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class WeatherReportDetailFragment extends com.actionbarsherlock.app.SherlockFragment implements DialogInterface.OnClickListener {

    private static final String TAG = WeatherReportDetailFragment.class.getSimpleName();

    private Context context;
    private View rootView;
    /**
     * Built once in onCreate with this fragment as the click listener, so its answer reaches
     * onClick below.
     */
    private ConfirmDialogFragment deleteDialog;
    /**
     * Loaded once in onCreate; null when the URI matches no report, and every use checks for that
     * except onClick, which is reachable only after a non-null check.
     */
    private Notice report;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getSherlockActivity();
        setHasOptionsMenu(true);
        deleteDialog = new ConfirmDialogFragment(getString(R.string.dialog_deleteWeatherReport_confirm),
                                         getString(R.string.delete),
                                         this);
        // getActivity is used before any view exists, so the host activity's intent must already
        // carry the report's URI.
        report = WeatherDbUtil.getWeatherReport(getActivity(), getActivity().getIntent().getData());
    }

    // ******************************************************************************************************************
    // UI
    // ******************************************************************************************************************

    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_weather_reportdetail, menu);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_weather_reportdetail, null);
        // With no report, the inflated layout is returned without any text filled in.
        if (report != null) {
            StyleableTextView textView = (StyleableTextView) rootView.findViewById(R.id.txt_weatherReport_type);
            textView.setText(report.getTitle());
            textView = (StyleableTextView) rootView.findViewById(R.id.txt_weatherReport_location);
            textView.setText(report.getBody());
            StyleableTextView dateTextView = (StyleableTextView) rootView.findViewById(R.id.txt_weatherReport_date);
            // Starts from the locale's short date-time pattern and widens it to a four-digit year
            // and two-digit day and month.
            DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
            if (dateFormat instanceof SimpleDateFormat) {
                SimpleDateFormat format = (SimpleDateFormat) dateFormat;
                String aPattern = format.toPattern();
                // Traced on the pattern M/d/yy h:mm a: this step gives M/d/yyyy h:mm a, the day
                // step gives M/dd/yyyy h:mm a, and the month step gives MM/dd/yyyy h:mm a.
                aPattern = aPattern.replaceAll("y+", "yyyy");
                // Each replace changes every single letter only when no doubled form is present,
                // so patterns that already use dd or MM are left as they are.
                if (aPattern.indexOf("dd") == -1) {
                    aPattern = aPattern.replace("d", "dd");
                }
                if (aPattern.indexOf("MM") == -1) {
                    aPattern = aPattern.replace("M", "MM");
                }
                format.applyPattern(aPattern);
            }
            dateTextView.setText(dateFormat.format(report.getDismissedDate()));
            textView = (StyleableTextView) rootView.findViewById(R.id.txt_weatherReport_content);
            textView.setText(report.getNote());

        }
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        // true for both handled items, so only other items reach the superclass.
        boolean returnval = true;
        switch (item.getItemId()) {
            case R.id.menuItem_weather_reportDetail_delete:
                // Skipped when no report was loaded, which keeps onClick from running with a null
                // report.
                if (report != null) {
                    deleteDialog.show(getSherlockActivity().getSupportFragmentManager(), ConfirmDialogFragment.TAG);
                }
                break;
            case android.R.id.home:
                android.support.v4.app.NavUtils.navigateUpFromSameTask(getSherlockActivity());
                break;
            default:
                returnval = super.onOptionsItemSelected(item);
        }
        return returnval;
    }

    // ******************************************************************************************************************
    // DIALOG
    // ******************************************************************************************************************

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Reports are deleted by their received time rather than by the URI, and the
                // activity closes because its report no longer exists.
                WeatherDbUtil.deleteWeather(getActivity(), report.getReceivedTime().longValue());
                getActivity().finish();
                break;
            // Other buttons, such as cancel, leave the report untouched.
            default:
                break;
        }
    }
}
