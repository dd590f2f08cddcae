package com.belvaren.map.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.belvaren.demo.R;
import com.belvaren.map.zone.Zone;
import com.belvaren.map.zone2.MapConstants;

import java.util.List;

/**
 * The ZoneRowAdapter class is an Adapter that binds a list of Zones to rows showing each Zone's
 * description together with a button to hide that Zone.
 */
public class ZoneRowAdapter extends BaseAdapter {

  private final Context mContext; // Context used to inflate the rows
  private final List<Zone> zones; // Zones to be displayed
  private OnHideZoneListener hideListener;

  public ZoneRowAdapter(Context context, List<Zone> zoneList, OnHideZoneListener listener) {
    mContext = context;
    zones = zoneList;
    this.hideListener = listener;
  }// end ZoneRowAdapter method

  @Override
  public int getCount() {
    return zones.size();
  }// end getCount method

  @Override
  public Object getItem(int position) {
    return null;
  }// end getItem method

  @Override
  public long getItemId(int position) {
    return 0;
  }// end getItemId method

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) mContext
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Recycled rows skip inflation, but every call looks the views up again and rebinds all of
      // them.
      convertView = inflater.inflate(R.layout.single_zone_row,
          parent, false);

    }// end outer if block

    // My Views
    final TextView zoneText = (TextView) convertView.findViewById(R.id.clicked_zone_TextView);
    Button hideButton = (Button) convertView.findViewById(R.id.btn_hide_zone);

    // Highlight Zone Titles
    String record = zones.get(position).describe();
    SpannableString ss = new SpannableString(record);
    // Each label is highlighted only at its first occurrence in the record, and labels not in the
    // record are skipped.
    highlightLabel(record, "Zone Name ", ss);
    highlightLabel(record, "Description ", ss);
    highlightLabel(record, "Family ", ss);
    highlightLabel(record, "Type ", ss);
    highlightLabel(record, "Relevant Region ", ss);
    highlightLabel(record, "Point Of Contact ", ss);
    zoneText.setText(ss);

    // Apply Background Color
    int checksum_index = position % MapConstants.CHECKSUM_VALUES.length;
    zoneText.setBackgroundColor(MapConstants.CHECKSUM_VALUES[checksum_index]);
    
    // Captured per bind, so a recycled row's new listener reports the zone it now shows.
    final String zoneId = zones.get(position).getId();
    hideButton.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        if (hideListener != null) {
          hideListener.onHideZone(zoneId);
        }
      }
    });

    return convertView;
  }// end getView method

  /**
   * Shows the given zone record label in bold white, leaving out its trailing space.
   */
  private void highlightLabel(String text, String label, SpannableString spanText) {
    String searchText = text;
    String lbl = label;
    SpannableString spannableText = spanText;

    // A null argument leaves the text unstyled and raises no error.
    if ((searchText != null) && (lbl != null) && (spannableText != null)) {

      // textContained will be negative if the label is non-existent
      int textContained = searchText.indexOf(lbl);

      if (textContained >= 0) {
        // For example, "Type " found at 10 gives the span 10 to 14, which covers "Type" without
        // the space.
        int mainIndex = textContained;
        int subIndex = mainIndex + lbl.length() - 1; // end
        // spaces
        // at
        // specified
        // index
        spannableText.setSpan(new StyleSpan(Typeface.BOLD),
            mainIndex, subIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableText.setSpan(new ForegroundColorSpan(Color.WHITE),
            mainIndex, subIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
      }// end inner if block
    }// end outer if block
  }// end highlightLabel method
  
  /**
   * Receives the id of the zone whose hide button was pressed. If no listener was given, clicks
   * are ignored.
   */
  public interface OnHideZoneListener {
    void onHideZone(String zoneId);
  }
}// end ZoneRowAdapter class
