/*
 * Shows settings entries as rows, each pairing an icon with a title. The icon is taken by row
 * position from one of two resource arrays, chosen once in the constructor by device type. Because
 * rows are recycled, every getView call sets the switch visibility again; the whitelist row shows
 * a switch whose checked state mirrors the stored whitelist setting.
 */
package com.belvaren.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvaren.demo.R;
import com.belvaren.util.DeviceInfoUtil;
import com.belvaren.util.EmailWhitelistUtils;
import com.belvaren.util.KioskUtils;

import org.jraf.android.backport.switchwidget.Switch;

public class SettingsListAdapter extends ArrayAdapter<String>{

    private Switch switchView;
    private String[] titles;
    private TypedArray icons;
    private AdminSettingsAdapter.AdminSettingsListener listener;

    /**
     * Chains to the three-argument constructor, so the icon array is loaded before the listener is
     * stored.
     */
    public SettingsListAdapter(Context context, int resource, String[] titleArray, AdminSettingsAdapter.AdminSettingsListener listener) {
        this(context, resource, titleArray);
        this.listener = listener;
    }

    public SettingsListAdapter(Context context, int resource, String[] titleArray) {
        super(context, resource, titleArray);
        Resources res = context.getResources();
        titles = titleArray;
        
        // The icon array must have at least as many entries as titleArray, because getView reads
        // one drawable per title position.
        if(DeviceInfoUtil.isIxDevice()) {
            icons = res.obtainTypedArray(R.array.array_settings_iconsList_thoriumx);
        }else {
            icons = res.obtainTypedArray(R.array.array_settings_iconsList_thorium_mpro);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView when given and inflates a new row only otherwise. Each call rebinds
        // the icon, the title and the switch state.
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = convertView;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.item_list_settings, null);
        }

        ImageView image = (ImageView) rowView.findViewById(R.id.img_list_settings_item);
        TextView text = (TextView) rowView.findViewById(R.id.txt_item_list_settings_item);

        image.setImageDrawable(icons.getDrawable(position));
        text.setText(titles[position]);
        // Rows are matched by comparing their title with the whitelist string resource, not by
        // position. This row's checked state is refreshed from EmailWhitelistUtils on every bind,
        // and no change listener is attached here.
        if(getContext().getString(R.string.title_activity_whitelist).equals(titles[position])) {
            Switch switchSettings = (Switch) rowView.findViewById(R.id.switch_settings);
            switchSettings.setVisibility(View.VISIBLE);
            switchSettings.setChecked(EmailWhitelistUtils.isWhitelistEnabled(getContext()));
        } else if ("thorium".equals("marlin") && getContext().getString(R.string.admin_kiosk_mode).equals(titles[position])) {
            switchView = (Switch) rowView.findViewById(R.id.switch_settings);
            switchView.setVisibility(View.VISIBLE);
            switchView.setOnCheckedChangeListener(null);
            switchView.setChecked(KioskUtils.isKioskModeEnabled(getContext()));
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (listener != null) {
                        listener.onKioskModeToggled(switchView.isChecked());
                    }
                }
            });
        } else {
            // Hiding the switch here stops a recycled whitelist row from showing it under another
            // title.
            rowView.findViewById(R.id.switch_settings).setVisibility(View.GONE);
        }
        return rowView;
    }

}
