/*
 * Shows email whitelist screens in one container, switching between a list page and an
 * enable-or-disable page. showFragment swaps the container content, records the page in
 * currentPage and keeps the fragment for each page in fragmentsByPage. On recreation the saved
 * page keys are read back, and each fragment is found in the fragment manager by the tag its page
 * supplies. Back and Up from the enable-or-disable page return to the list page, while Up from the
 * list page goes to AdminConsoleActivity. Callbacks from the list fragment open an export prompt
 * and the second page.
 */
package com.belvaren.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.belvaren.demo.R;
import com.belvaren.ui.fragment.EditWhitelistFragment;
import com.belvaren.ui.fragment.WhitelistStateFragment;
import com.belvaren.util.EmailWhitelistUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WhiteListActivity extends WeatherBaseActivity implements
                                                         EditWhitelistFragment.OnUserActionListener {

    private static final String TAG = WhiteListActivity.class.getSimpleName();
    /**
     * Bundle keys for the list of pages and for the shown page; both are written in
     * onSaveInstanceState and read in restoreFragments.
     */
    private static final String FRAGMENT_KEYS_STATE = "state_fragments_by_tag_keys";
    private static final String DISPLAYED_FRAGMENT_STATE = "state_displayed_fragments";

    /**
     * Holds at most one fragment per page; a later showFragment for the same page overwrites the
     * entry.
     */
    private Map<WhiteListPage, Fragment> fragmentsByPage;
    /**
     * Null only until a page is first shown or restored; onCreate uses null to recognise a fresh
     * start.
     */
    private WhiteListPage currentPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map must exist before restoreFragments fills it.
        this.fragmentsByPage = new HashMap<WhiteListActivity.WhiteListPage, Fragment>();
        setContentView(R.layout.activity_whitelist_email);
        restoreFragments(savedInstanceState);
        // After recreation the fragment manager has already put the saved fragment back, so the
        // list page is shown here only on a fresh start or when no page was saved.
        if (currentPage == null) {
            showListFragment();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only page keys are saved; the fragment manager restores the fragments themselves, and
        // they are found again by tag.
        outState.putParcelable(DISPLAYED_FRAGMENT_STATE, currentPage);
        outState.putParcelableArrayList(FRAGMENT_KEYS_STATE,
                                        new ArrayList<WhiteListPage>(fragmentsByPage.keySet()));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // From the list page Up leaves for AdminConsoleActivity; from the state page it
            // returns to the list. handled stays true either way, even when currentPage matches
            // neither page.
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                if (currentPage == WhiteListPage.LIST_EMAIL) {
                    Intent upIntent = new Intent(this, AdminConsoleActivity.class);
                    NavUtils.navigateUpTo(this, upIntent);
                }
                else if (currentPage == WhiteListPage.ENABLE_DISABLE_WHITELIST) {
                    // Change to list
                    showListFragment();
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void showFragment(Fragment fragment, WhiteListPage key) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

        // replace removes the page shown before, so only one page is in the container at a time.
        // The page's tag, for example "email_list_tag", is what restoreFragments later searches
        // for.
        fragmentTransaction.replace(R.id.root_activity_whitelist_email, fragment, key.toString());
        fragmentTransaction.commit();
        this.currentPage = key;

        fragmentsByPage.put(key, fragment);

    }

    /**
     * Does nothing on a fresh start. A saved page whose fragment cannot be found by tag is left
     * out of the map, so currentPage can name a page with no entry, and currentFragment then
     * returns null.
     */
    private void restoreFragments(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            currentPage =
                    (WhiteListPage) savedInstanceState.getParcelable(DISPLAYED_FRAGMENT_STATE);
            ArrayList<Parcelable> fragmentKeys =
                    savedInstanceState.getParcelableArrayList(FRAGMENT_KEYS_STATE);

            if (fragmentKeys != null) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                for (Parcelable parcelableId : fragmentKeys) {
                    WhiteListPage key = (WhiteListPage) parcelableId;
                    Fragment fragment = fragmentManager.findFragmentByTag(key.toString());
                    if (fragment != null) {
                        fragmentsByPage.put(key, fragment);
                    }
                }
            }
        }

    }

    private void showListFragment() {
        // Reuses the list fragment instance from the map when there is one; otherwise a new
        // EditWhitelistFragment is created and stored.
        Fragment fragment = fragmentsByPage.get(WhiteListPage.LIST_EMAIL);
        if (fragment != null) {
            showFragment(fragment, WhiteListPage.LIST_EMAIL);
        }
        else {
            fragment = new EditWhitelistFragment();
            showFragment(fragment, WhiteListPage.LIST_EMAIL);
        }
    }

    /**
     * Asks whether to export the whitelist. Yes runs the export and shows a success or failure
     * toast according to its boolean result; No only closes the prompt.
     */
    @Override
    public void onCancelFilters() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.export_whitelist);
        alert.setMessage(R.string.export_whitelist_details);

        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (EmailWhitelistUtils.exportWhitelist(WhiteListActivity.this)) {
                    Toast.makeText(WhiteListActivity.this, R.string.export_whitelist_success,
                                   Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(WhiteListActivity.this, R.string.export_whitelist_fail,
                                   Toast.LENGTH_LONG).show();
                }
            }
        });

        alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    @Override
    public void onToggleEnabled() {
        // A new state fragment is created on every call and replaces the previous one in the map.
        Fragment stateFragment = new WhitelistStateFragment();
        showFragment(stateFragment, WhiteListPage.ENABLE_DISABLE_WHITELIST);
    }

    @Override
    public void onBackPressed() {
        // Back from the state page returns to the list; with any other fragment, or none known,
        // the default back handling runs.
        if (currentFragment() == null
            || !(currentFragment() instanceof WhitelistStateFragment)) {
            super.onBackPressed();
        }
        else {
            showListFragment();
        }
    }

    private Fragment currentFragment() {
        return fragmentsByPage.get(currentPage);
    }

    /**
     * Parcelable so a page can be put in the saved-state bundle, both on its own and inside a
     * list.
     */
    private enum WhiteListPage implements Parcelable {
        LIST_EMAIL("email_list_tag"),
        ENABLE_DISABLE_WHITELIST("enable_disable_whitelist_tag");

        private String tag;

        WhiteListPage(String tagValue) {
            tag = tagValue;
        }

        /**
         * Returns the fragment tag, not the constant name.
         */
        @Override
        public String toString() {
            return tag;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int arg1) {
            // The constant name is written so that valueOf() can read it back
            dest.writeString(name());
        }

        public static final Parcelable.Creator<WhiteListPage> CREATOR =
                new Creator<WhiteListPage>() {

                    @Override
                    public WhiteListPage createFromParcel(Parcel source) {
                        return readPage(source);
                    }

                    @Override
                    public WhiteListPage[] newArray(int size) {
                        return newPageArray(size);
                    }

                    // valueOf needs the constant name: "LIST_EMAIL" reads back correctly, while
                    // the tag "email_list_tag" from toString would throw IllegalArgumentException.
                    public WhiteListPage readPage(Parcel in) {
                        return WhiteListPage.valueOf(in.readString());
                    }

                    public WhiteListPage[] newPageArray(int size) {
                        return new WhiteListPage[size];
                    }

                };

    }
}
