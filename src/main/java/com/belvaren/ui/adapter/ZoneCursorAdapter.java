/*
 * Shows forecast zones from a cursor as one formatted line per row, both for the selected item and
 * for the dropdown list. bindView and getDropDownView share formatZone, which joins name and code
 * and falls back to a string resource read once in the constructor. getDropDownView does not
 * receive a cursor, so it reads the cursor field, which swapCursor keeps in step, and moves it to
 * the requested row itself.
 */
package com.belvaren.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.belvaren.demo.R;

public class ZoneCursorAdapter extends CursorAdapter {

    private static final String TAG = ZoneCursorAdapter.class.getSimpleName();

    private LayoutInflater inflater;
    private String notAvailableText;

    /**
     * Starts as the constructor's cursor, is replaced in swapCursor, and is repositioned by
     * getDropDownView.
     */
    private Cursor cursor;

    public ZoneCursorAdapter (Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        this.cursor = cursor;
        inflater = LayoutInflater.from(context);
        notAvailableText = context.getString(R.string.not_available_long);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The layout root must be a TextView, since bindView casts the whole view to one.
        View v = inflater.inflate(R.layout.clsa_zone_item, parent, false);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView textView = (TextView)view;

        String zoneName = cursor.getString(cursor.getColumnIndexOrThrow("NOAAFORECASTZONE_ZONE_NAME"));
        String zoneCode = cursor.getString(cursor.getColumnIndexOrThrow("NOAAFORECASTZONE_ZONE_CODE"));

        textView.setText(formatZone(zoneName, zoneCode));
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // getDropDownView reads this field directly. Cursors set through swapCursor are
        // stored here, as is the constructor's cursor.
        cursor = newCursor;
        // The base class returns the previous cursor without closing it.
        return super.swapCursor(newCursor);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // Dropdown rows use their own layout, whose root must be a CheckedTextView.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.clsa_zone_dropdown_item, parent, false);
        }

        // This moves the shared cursor, so position must be a valid row for the reads below.
        cursor.moveToPosition(position);

        // Get zone data from cursor
        String zoneName = cursor.getString(cursor.getColumnIndexOrThrow("NOAAFORECASTZONE_ZONE_NAME"));
        String zoneCode = cursor.getString(cursor.getColumnIndexOrThrow("NOAAFORECASTZONE_ZONE_CODE"));
        // Format and display
        final CheckedTextView textView = (CheckedTextView)convertView;
        textView.setText(formatZone(zoneName, zoneCode));

        // Posted to the view's queue, so multi-line text is enabled after this method has
        // returned.
        convertView.post(new Runnable() {
            @Override
            public void run() {
                textView.setSingleLine(false);
            }
        });

        return convertView;
    }

    /**
     * Format zone name and zone code
     */
    private String formatZone(String zoneName, String zoneCode) {
        // Examples: "Coastal" with "XZ001" gives "Coastal - XZ001". A name alone gives just the
        // name, a code alone gives just the code, and neither gives the resource text.
        String str;
        if (zoneName != null && zoneCode != null) {
            str = zoneName + " - " + zoneCode;
        } else if (zoneName != null) {
            str = zoneName;
        } else if (zoneCode != null) {
            str = zoneCode;
        } else {
            str = notAvailableText;
        }
        return str;
    }

}
