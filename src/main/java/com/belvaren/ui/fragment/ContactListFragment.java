/*
 * Lists every stored contact by name, sorted ascending, through a CursorLoader, and forwards user
 * actions to the host activity through OnUserActionListener. onCreateView builds a
 * SimpleCursorAdapter with no cursor and starts the loader. Loaded cursors are swapped into the
 * adapter and removed again on reset. Taps on a row, the add button and the menu items each end in
 * one listener call.
 */
package com.belvaren.ui.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.belvaren.data.contact.Contact;
import com.belvaren.data.util.ContactDbUtil;
import com.belvaren.demo.R;
import com.belvaren.util.EmailWhitelistUtils;

public class ContactListFragment extends com.actionbarsherlock.app.SherlockFragment
                                 implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor> {

    private final static String TAG = ContactListFragment.class.getSimpleName();
    private SimpleCursorAdapter adapter;
    private ListView listView;
    private OnUserActionListener actionListener;

    /**
     * The host activity must implement this; onAttach throws otherwise.
     */
    public interface OnUserActionListener {
        void onExportContacts();
        void onContactSelected(String contactName);
        void onWhitelistToggle();
        void onCreateContact();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the fragment across configuration changes, while its view
        // is rebuilt each time in onCreateView.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_contact_list, menu);

        com.actionbarsherlock.view.MenuItem whiteListMenuItem = menu.findItem(R.id.menuItem_whitelist);
        // The whitelist item is only made visible when the whitelist is enabled; otherwise it
        // keeps the visibility set in the menu resource.
        if (whiteListMenuItem != null && EmailWhitelistUtils.isWhitelistEnabled(getSherlockActivity())) whiteListMenuItem.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menuItem_whitelist:
                actionListener.onWhitelistToggle();
                return true;
            case R.id.menuItem_export_contacts:
                actionListener.onExportContacts();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void updateTitle() {
        getSherlockActivity().getSupportActionBar().setTitle(getString(R.string.title_fragment_list_contact));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        updateTitle();

        View rootView = inflater.inflate(R.layout.fragment_contact_list, null);

        // Maps the NAME column to the row's text view. The cursor starts null and is supplied
        // later by onLoadFinished.
        adapter     = new SimpleCursorAdapter(getSherlockActivity(), R.layout.item_list_contact, null, new String[] {"NAME"}, new int[] { R.id.txt_item_list_contact_name}, 0);
        listView = (ListView)    rootView.findViewById(R.id.listview_contacts_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        TextView emptyText = (TextView) rootView.findViewById(R.id.emptyText);
        emptyText.setText(R.string.address_book_empty);

        // The empty view replaces the list whenever the adapter has no rows, including before the
        // first load.
        listView.setEmptyView(rootView.findViewById(R.id.emptyViewRoot));

        // Uses loader id 0 with this fragment as callback; an existing loader with that id is
        // reused instead of querying again.
        getLoaderManager().initLoader(0, null, this);

        FloatingActionButton addButton = (FloatingActionButton) rootView.findViewById(R.id.fab_create_contact);
        addButton.setOnClickListener(addClickListener);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            actionListener = (OnUserActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                                         + " must implement ContactListFragment.OnUserActionListener");
        }
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Null projection, selection and arguments load all columns of all contacts. CursorAdapter
        // needs the _id column, which becomes the id passed to row clicks.
        return new android.support.v4.content.CursorLoader(getSherlockActivity(), ContactDbUtil.CONTACT_URI, null, null, null, "NAME ASC");
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the old cursor; the loader owns and closes its cursors.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        adapter.swapCursor(null);
    }

    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            actionListener.onCreateContact();
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row id is the cursor's _id; if no contact matches it, the tap is ignored.
            Contact contact = ContactDbUtil.getContactById(getSherlockActivity(), id);

            if (contact != null) {
                actionListener.onContactSelected(contact.getName());
            }
        }
    };

}
