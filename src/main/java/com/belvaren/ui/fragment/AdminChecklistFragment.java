/*
 * Shows a dialog titled with the admin checklist category. Its list is filled by an
 * AdminChecklistAdapter built from the host activity, and no other state is kept.
 */
package com.belvaren.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belvaren.demo.R;
import com.belvaren.ui.adapter.AdminChecklistAdapter;

public class AdminChecklistFragment extends android.support.v4.app.DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_adminconsole_checklist, container, false);
        // getDialog() is only non-null while the fragment is shown as a dialog, so embedding it as
        // a plain fragment would fail here.
        getDialog().setTitle(getString(R.string.admin_category_checklist));

        ListView checklistListView = (ListView) rootView.findViewById(R.id.checklist);
        android.support.v4.app.FragmentActivity activity = getActivity();
        AdminChecklistAdapter checklistAdapter = new AdminChecklistAdapter(activity);
        checklistListView.setAdapter(checklistAdapter);

        return rootView;
    }

}
