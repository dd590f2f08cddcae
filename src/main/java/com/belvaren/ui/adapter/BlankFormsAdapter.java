/*
 * Shows a category-to-forms map as an expandable list. The constructor copies the keys once, in
 * the map's iteration order, so group positions stay fixed. Each group lookup goes back through
 * the map by its key, and children are FormSubmission objects shown by name. The map is held as
 * given, not copied, and getFormsByCategory hands back that same map.
 */
package com.belvaren.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.belvaren.data.contact.FormSubmission;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Blank forms grouped by category: one group per category, in the map's order, one child per
 * form. A child's id is the form's row id and its view is tagged with the FormSubmission.
 */
public class BlankFormsAdapter extends BaseExpandableListAdapter {

    private final LayoutInflater inflater;
    private final HashMap<String, ArrayList<FormSubmission>> formsByCategory;
    private final ArrayList<String> categories;

    public BlankFormsAdapter(Context context, HashMap<String, ArrayList<FormSubmission>> allForms) {
        this.inflater = LayoutInflater.from(context);
        this.formsByCategory = allForms;
        // Because the keys are snapshotted here, keys added to the map later do not show up as
        // groups.
        this.categories = new ArrayList<String>(allForms.keySet());
    }

    public HashMap<String, ArrayList<FormSubmission>> getFormsByCategory() {
        return formsByCategory;
    }

    @Override
    public int getGroupCount() {
        return categories.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A category's list must be present in the map, since its size is read directly.
        return getGroup(groupPosition).size();
    }

    @Override
    public ArrayList<FormSubmission> getGroup(int groupPosition) {
        return formsByCategory.get(categories.get(groupPosition));
    }

    @Override
    public FormSubmission getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Position works as a stable id because the category list never changes after
        // construction.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The form id is the child id, so stable ids hold only while ids are unique across all
        // categories.
        return getChild(groupPosition, childPosition).getFormId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The cast relies on recycled group views coming from this same platform layout, whose
        // root is a TextView.
        TextView view = (TextView) (convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false));
        view.setText(categories.get(groupPosition));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
        FormSubmission form = getChild(groupPosition, childPosition);
        view.setText(form.getName());
        // With the FormSubmission as the tag, a click handler can get the form straight from the
        // view.
        view.setTag(form);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
