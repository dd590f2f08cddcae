/*
 * Shows a dialog listing zone messages under a title chosen by the kind of zone event. newInstance
 * stores the event mode and the messages in the arguments, onCreate reads them back, and
 * onCreateDialog joins the messages one per line. ZoneEventMode is a Parcelable enum so it can
 * travel in the arguments Bundle.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.belvaren.demo.R;

import java.util.ArrayList;
import java.util.List;

public class ZonesDialogFragment extends com.actionbarsherlock.app.SherlockDialogFragment {

  private List<String> zoneMessages = new ArrayList<String>();
  private ZoneEventMode mode;

  public static ZonesDialogFragment newInstance(ZoneEventMode enterMode, List<String> zones) {
    ZonesDialogFragment fragment = new ZonesDialogFragment();
    Bundle args = new Bundle();
    args.putParcelable("mode", enterMode);
    // Copied into an ArrayList because putStringArrayList takes only that type.
    args.putStringArrayList("zonesMessage", new ArrayList<String>(zones));
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      // The keys "mode" and "zonesMessage" must match those written in newInstance. When getArguments() is
      // null, mode stays null and the list stays empty.
      mode = getArguments().getParcelable("mode");
      zoneMessages = getArguments().getStringArrayList("zonesMessage");
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    // A null mode leaves the dialog without a title.
    if (mode == ZoneEventMode.ENTER_POLYGON) {
      builder.setTitle(R.string.entered_zones);
    } else if (mode == ZoneEventMode.EXIT_POLYGON) {
      builder.setTitle(R.string.exited_zones);
    }else if (mode == ZoneEventMode.CROSS_LINE) {
      builder.setTitle(R.string.crossing_line);
    }
    StringBuilder sb = new StringBuilder();
    // Each message ends with a newline, so ["Zone A", "Zone B"] shows as two lines.
    for (String m : zoneMessages) {
      sb.append(m).append("\n");
    }
    builder.setMessage(sb.toString());
    builder.setPositiveButton(R.string.ok_cammelcase, null);
    return builder.create();
  }

  public enum ZoneEventMode implements Parcelable {
    ENTER_POLYGON("enter_polygon"),
    EXIT_POLYGON("exit_polygon"),
    CROSS_LINE("cross_polygon");

    private String label;

    private ZoneEventMode(String label) {
      this.label = label;
    }
    /**
     * Returns the label, e.g. "cross_polygon" for CROSS_LINE, which differs from the constant
     * name.
     */
    @Override
    public String toString() {
      return label;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // the constant name is written so that valueOf can read it back
      dest.writeString(name());
    }

    /**
     * getParcelable needs this creator to rebuild the value; createFromParcel reads back the
     * string that writeToParcel wrote.
     */
    public static final Parcelable.Creator<ZoneEventMode> CREATOR = new Parcelable.Creator<ZoneEventMode>() {
      @Override
      public ZoneEventMode[] newArray(int size) {
        return newModeArray(size);
      }

      @Override
      public ZoneEventMode createFromParcel(Parcel source) {
        return readMode(source);
      }

      public ZoneEventMode readMode(Parcel in) {
        // valueOf throws IllegalArgumentException for a string that is no constant name.
        return valueOf(in.readString());
      }
      
      public ZoneEventMode[] newModeArray(int size){
        return new ZoneEventMode[size];
      }
    };

  }



}
