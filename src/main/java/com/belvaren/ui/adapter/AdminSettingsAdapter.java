/*
 * Feeds the admin console's expandable list from two static tables. CATEGORIES gives the group
 * titles; ITEMS, indexed by the same group position, gives each group's rows as string resource
 * ids. Titles are resolved through the context only when a row is bound, and the resource ids also
 * serve as stable group and child ids. getChildView shows a switch only on the kiosk-mode and log
 * rows. It seeds the switch from the current setting and passes flips on to the listener.
 */
package com.belvaren.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belvaren.AppConstants;
import com.belvaren.demo.R;
import com.belvaren.util.KioskUtils;

import org.jraf.android.backport.switchwidget.Switch;

/**
 * The admin console's expandable list: one group per category, one child row per admin action.
 * Each child row is tagged with its title, which AdminConsoleFragment matches against the same
 * string resources. The kiosk-mode and comm-log rows carry a switch reporting to the listener.
 */
public class AdminSettingsAdapter extends BaseExpandableListAdapter {

    /**
     * Told when the kiosk-mode switch or the comm-log switch is flipped.
     */
    public interface AdminSettingsListener {
        /**
         * toBeEnabled is the switch's new checked state.
         */
        public void onKioskModeToggled(boolean toBeEnabled);

        /**
         * Gets the switch view along with its new state.
         */
        public void onThoriumLoggingToggled(Switch toggleView, boolean toBeEnabled);
    }

    /**
     * The order here fixes the group positions. ITEMS must hold exactly one row per entry, in the
     * same order, because every lookup indexes both arrays by the same groupPosition.
     */
    private static final int[] CATEGORIES = {
            R.string.admin_category_beacon, R.string.admin_category_files,
            R.string.admin_category_data, R.string.admin_category_device,
            R.string.admin_category_checklist };

    /**
     * Row i holds the children of group i. For example, ITEMS[3][0] is the kiosk-mode row and
     * ITEMS[0][3] the log row.
     */
    private static final int[][] ITEMS = {
            { R.string.admin_stop_beacon, R.string.admin_beacon_type, R.string.admin_timings, R.string.admin_logs },
            { R.string.admin_tcpip, R.string.admin_formsconfig, R.string.admin_error,
                    R.string.admin_upload_file, R.string.admin_upload_crash_report },
            { R.string.admin_db_report, R.string.admin_upload_diagnostic, R.string.admin_download_db,
                    R.string.admin_upload_db, R.string.admin_clear_forms_submissions,
                    R.string.admin_clear_forms_cache_folder },
            { R.string.admin_kiosk_mode, R.string.settings_location, R.string.admin_accounts,
                    R.string.admin_applications, R.string.admin_datetime, R.string.admin_system_update,
                    R.string.admin_app_update, R.string.admin_download_map },
            // The checklist group opens its own dialog and has no rows.
            {} };

    private final Context context;
    private final AdminSettingsListener listener;

    public AdminSettingsAdapter(Context context, AdminSettingsListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getGroupCount() {
        return CATEGORIES.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The checklist group returns 0, so it expands to nothing.
        return ITEMS[groupPosition].length;
    }

    @Override
    public String getGroup(int groupPosition) {
        return context.getString(CATEGORIES[groupPosition]);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return context.getString(ITEMS[groupPosition][childPosition]);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Resource ids are distinct ints, so using them as ids keeps them the same across rebinds,
        // as hasStableIds promises.
        return CATEGORIES[groupPosition];
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Each string resource appears only once in ITEMS, so child ids do not collide across
        // groups.
        return ITEMS[groupPosition][childPosition];
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused; a layout is inflated only when there is none.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_explist_parent_adminconsole, parent, false);
        }
        ((TextView) view.findViewById(R.id.txt_item_expList_parent_adminConsole_categoryName)).setText(getGroup(groupPosition));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_explist_child_adminconsole, parent, false);
        }
        String title = getChild(groupPosition, childPosition);
        view.setTag(title);
        ((TextView) view.findViewById(R.id.txt_item_expList_child_adminConsole_name)).setText(title);

        final Switch switchView = (Switch) view.findViewById(R.id.switch_item_expList_child_adminConsole);
        // A recycled row may still carry a listener; it is removed before the state is set.
        switchView.setOnCheckedChangeListener(null);
        // Branching on the resource id rather than on the resolved title keeps the match
        // independent of the language.
        int item = ITEMS[groupPosition][childPosition];
        if (item == R.string.admin_kiosk_mode) {
            switchView.setVisibility(View.VISIBLE);
            // Kiosk state is read again on every bind, so a redrawn row shows the current setting.
            // The listener is attached only after setChecked, so seeding the state does not fire a
            // callback.
            switchView.setChecked(KioskUtils.isKioskModeEnabled(context));
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    listener.onKioskModeToggled(isChecked);
                }
            });
        } else if (item == R.string.admin_logs) {
            switchView.setVisibility(View.VISIBLE);
            // A missing preference reads as off.
            switchView.setChecked(context.getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS)
                    .getBoolean("SHARED_PREF_KEY_LOG_THORIUM_ISENABLED", false));
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    listener.onThoriumLoggingToggled(switchView, isChecked);
                }
            });
        } else {
            // GONE rather than INVISIBLE, so rows without a switch reserve no space, even when a
            // recycled view had shown one.
            switchView.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row is selectable, the switch rows included.
        return true;
    }
}
