/*
 * Shows a read-only, alphabetically sorted list of the email addresses stored in the
 * SHARED_PREF_KEY_WHITELIST_EMAILS string set. onCreate keeps the preferences, and each
 * onCreateView copies and sorts the set, shows it through an ArrayAdapter and sets the action bar
 * title. An empty view appears when no addresses are stored.
 */
package com.belvaren.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvaren.AppConstants;
import com.belvaren.demo.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class WhitelistFragment extends com.actionbarsherlock.app.SherlockFragment {

    /**
     * Rebuilt from the preferences on every onCreateView.
     */
    List<String> whitelistEmails;

    private SharedPreferences prefs;

    private static final String WHITELIST_TITLE = "Outgoing Email Whitelist";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, onCreate is not repeated on configuration changes and
        // prefs carries over.
        setRetainInstance(true);
        prefs = getSherlockActivity().getSharedPreferences("shared_preferences", AppConstants.SDK_FLAGS);
    }

    public void setActionBarTitle() {
        getSherlockActivity().getSupportActionBar().setTitle(WHITELIST_TITLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setActionBarTitle();
        View view = inflater.inflate(R.layout.fragment_read_only_whitelist, null);

        // The set is copied into a list because sorting needs a List and the returned set must not
        // be modified; a missing key gives an empty list.
        whitelistEmails = new ArrayList<String>(prefs.getStringSet("SHARED_PREF_KEY_WHITELIST_EMAILS", new HashSet<String>()));
        // A Collator gives locale-aware ordering instead of raw character order.
        Collections.sort(whitelistEmails, Collator.getInstance());
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getSherlockActivity(), R.layout.item_read_only_whitelist, whitelistEmails);
        ListView listView = (ListView) view.findViewById(R.id.listview_read_only_whitelist_email);
        listView.setAdapter(adapter);

        TextView emptyText = (TextView) view.findViewById(R.id.emptyText);
        emptyText.setText(R.string.outgoing_email_whitelist_empty);
        listView.setEmptyView(view.findViewById(R.id.emptyViewRoot));
        return view;
    }
}
