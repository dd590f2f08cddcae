/*
 * Binds weather report rows from a database cursor to list items. newView inflates the item layout
 * and caches its three text views in a ViewHolder tag, and bindView reads that tag back, so
 * bindView only works on views made by newView. bindView shows type and location on one line, the
 * report time as a short locale date above a short time, and the report content. It then styles
 * all three views bold for status 103 and light for any other status.
 */
package com.belvaren.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvaren.demo.R;
import com.belvaren.ui.widget.StyleableTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * CursorAdapter for Weather Reports to be displayed in ListViews.
 *
 */
public class WeatherReportCursorAdapter extends CursorAdapter {

    /**
     * Style codes understood by applyTypeface. Any other code leaves the view unchanged.
     */
    private final static int STYLE_BOLD = 1;
    private final static int STYLE_LIGHT = 2;

    private LayoutInflater inflater;
    private Context context;
    /**
     * Holds the most recently inflated item; each newView call overwrites it.
     */
    private View itemView;

    private static class ViewHolder {
        StyleableTextView locationView;
        StyleableTextView dateView;
        StyleableTextView detailsView;
    }

    /**
     * The context is kept because applyTypeface loads fonts and colours through it on every bind.
     */
    public WeatherReportCursorAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);

        this.context = context;
        inflater = LayoutInflater.from(this.context);

    }

    /**
     * Bind the cursor to the View.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // Column indexes are looked up on every bind. getColumnIndexOrThrow throws
        // IllegalArgumentException if the cursor lacks a column.
        String type = cursor.getString(cursor.getColumnIndexOrThrow("WEATHER_TYPE"));
        String location = cursor.getString(cursor.getColumnIndexOrThrow("WEATHER_LOCATION"));
        // Type and location share one line, separated by a space. String concatenation turns a
        // null part into the text "null".
        type = type + " " + location;

        // The report date is read as epoch milliseconds.
        Date date = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("WEATHER_REPORT_DATE")));
        String details = cursor.getString(cursor.getColumnIndexOrThrow("WEATHER_REPORT_CONTENT"));
        int status = cursor.getInt(cursor.getColumnIndexOrThrow("WEATHER_STATUS"));

        ViewHolder viewHolder = (ViewHolder) view.getTag();

        if (type != null) {
            viewHolder.locationView.setText(type);
        }

        if (date != null) {
            // Both short formats follow the device's default locale.
            java.text.DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, Locale.getDefault());
            java.text.DateFormat timeFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, Locale.getDefault());
            // Only a SimpleDateFormat can have its pattern rewritten; any other DateFormat keeps
            // its locale pattern.
            if (dateFormat instanceof SimpleDateFormat) {
                //Ensure that 4-digit year format enforced:
                SimpleDateFormat sdf = (SimpleDateFormat) dateFormat;
                String pattern = sdf.toPattern();
                // Example: "M/d/yy" becomes "M/d/yyyy", then "M/dd/yyyy", then "MM/dd/yyyy". Each
                // replace acts on every matching letter, and is skipped when the doubled form is
                // already present.
                String newPattern = pattern.replaceAll("y+", "yyyy");
                //Ensure that 2-digit day of month:
                if (!newPattern.contains("dd")) {
                    newPattern = newPattern.replace("d", "dd");
                }
                //Ensure that 2-digit month of year:
                if (!newPattern.contains("MM")) {
                    newPattern = newPattern.replace("M", "MM");
                }
                sdf.applyPattern(newPattern);
            }
            String dateString = dateFormat.format(Long.valueOf(date.getTime()));
            String timeString = timeFormat.format(Long.valueOf(date.getTime()));

            // The date is shown above the time, on two lines.
            viewHolder.dateView.setText(dateString + "\n" + timeString);
        }

        // Null content clears the text, so a recycled row does not keep the previous report.
        if (details != null) {
            viewHolder.detailsView.setText(details);
        } else {
            viewHolder.detailsView.setText("");
        }

        // Status 103 is bold; 104 and every other value are light.
        switch (status) {
            case 103:
                applyTypeface(viewHolder.detailsView, STYLE_BOLD);
                applyTypeface(viewHolder.locationView, STYLE_BOLD);
                applyTypeface(viewHolder.dateView, STYLE_BOLD);
                break;
            case 104:
                applyTypeface(viewHolder.detailsView, STYLE_LIGHT);
                applyTypeface(viewHolder.locationView, STYLE_LIGHT);
                applyTypeface(viewHolder.dateView, STYLE_LIGHT);
                break;
            default:
                applyTypeface(viewHolder.detailsView, STYLE_LIGHT);
                applyTypeface(viewHolder.locationView, STYLE_LIGHT);
                applyTypeface(viewHolder.dateView, STYLE_LIGHT);
                break;
        }

    }

    /**
     * Generates a new View for the WeatherReport ViewHolder.
     *
     * @return itemView with an attached ViewHolder (see @link ViewHolder)
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // The holder is attached as the view's tag here, so bindView can fetch the three views
        // without searching the layout again.
        itemView = inflater.inflate(R.layout.item_list_weather_reports, parent, false);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.dateView = (StyleableTextView) itemView.findViewById(R.id.txt_item_list_weatherReports_date);
        viewHolder.locationView = (StyleableTextView) itemView.findViewById(R.id.txt_item_list_weatherReports_location);
        viewHolder.detailsView = (StyleableTextView) itemView.findViewById(R.id.txt_item_list_weatherReports_details);

        itemView.setTag(viewHolder);

        return itemView;
    }

    /**
     * On every call, loads both typefaces from assets and both colours, then applies only the pair
     * chosen by style. A null view is ignored. STYLE_BOLD uses the primary text colour and
     * STYLE_LIGHT uses the light gray.
     */
    private void applyTypeface(StyleableTextView view, int style) {

        if (view != null) {

            Typeface tfBold = Typeface.createFromAsset(context.getAssets(), "fonts/" + context.getString(R.string.font_robotoBold));
            Typeface tfLight = Typeface.createFromAsset(context.getAssets(), "fonts/" + context.getString(R.string.font_robotoLight));

            int styleBold = context.getResources().getColor(R.color.clsa_textcolor_primary_text);
            int styleLight = context.getResources().getColor(R.color.solid_gray_light);

            switch (style) {

                case STYLE_BOLD:
                    view.setTypeface(tfBold);
                    view.setTextColor(styleBold);
                    break;
                case STYLE_LIGHT:
                    view.setTypeface(tfLight);
                    view.setTextColor(styleLight);
                    break;
                default: {
                    break;
                }
            }
        }
    }

}
