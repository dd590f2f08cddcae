package com.belvaren.ui.adapter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvaren.AppConstants;
import com.belvaren.demo.R;
import com.belvaren.util.DeviceInfoUtil;
import com.belvaren.util.KioskUtils;

import org.raltalor.collect.android.Collect;

import java.io.File;

/**
 * The admin's set-up checklist: one row per item, with a check mark when the tablet meets it. The
 * states are read once, when the adapter is built.
 */
public class AdminChecklistAdapter extends ArrayAdapter<String> {

    private final boolean[] done;

    public AdminChecklistAdapter(Activity activity) {
        super(activity, R.layout.item_list_admin_checklist, R.id.txt_item_adminChecklist_name,
                activity.getResources().getStringArray(R.array.array_admin_checklist));
        SharedPreferences prefs = activity.getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
        // Same order as array_admin_checklist.
        done = new boolean[] {
                prefs.getBoolean("SHARED_PREF_KEY_REGISTRATION_ISREGISTRATIONCOMPLETE", false),
                prefs.contains("SHARED_PREF_KEY_REGISTRATION_THORIUMID"),
                // The Iridium service app stands in for a paired beacon on iX devices.
                DeviceInfoUtil.isIxDevice() || prefs.contains("SHARED_PREF_KEY_REGISTRATION_BLUETOOTHMAC"),
                new File(Collect.FORMS_PATH, "tcpipconfig.properties").exists(),
                new File(Collect.FORMS_PATH, "formconfig.properties").exists(),
                KioskUtils.isKioskModeEnabled(activity) };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        ((ImageView) row.findViewById(R.id.img_item_adminChecklist_done))
                .setVisibility(position < done.length && done[position] ? View.VISIBLE : View.INVISIBLE);
        return row;
    }
}
