/*
 * Hosts the contact screens in one container and swaps between a contact list, a create form, an
 * edit form and an outgoing email whitelist. Each screen change goes through showFragment, which
 * records the visible screen in currentTag and caches the fragment in fragmentsByTag. Those two
 * fields let the up button, the back button and the save, delete and discard callbacks route back
 * to the list. On rotation or process restore, the tags are saved in the bundle and the fragments
 * are looked up again by their tag strings.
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
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.belvaren.data.util.ContactDbUtil;
import com.belvaren.demo.R;
import com.belvaren.ui.fragment.CreateContactFragment;
import com.belvaren.ui.fragment.ContactListFragment;
import com.belvaren.ui.fragment.EditContactFragment;
import com.belvaren.ui.fragment.OnCompleteListener;
import com.belvaren.ui.fragment.Refreshable;
import com.belvaren.ui.fragment.WhitelistFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives callbacks from the list, create and edit fragments, and answers each completion (saved,
 * deleted, discarded) by returning to the contact list.
 */
public class ContactActivity extends WeatherBaseActivity implements ContactListFragment.OnUserActionListener,
        CreateContactFragment.CreateContactListener, EditContactFragment.EditContactActionListener {

    private static final String TAG = ContactActivity.class.getSimpleName();

    /**
     * Bundle key for the single tag of the screen on display.
     */
    private static final String KEY_DISPLAYED_FRAGMENTS = "state_displayed_fragments";

    /**
     * Bundle key for the list of tags whose fragments were cached when state was saved.
     */
    private static final String KEY_FRAGMENTS_BY_TAG = "state_fragments_by_tag_keys";

    /**
     * Identifies each screen; it is Parcelable so it can be stored in a Bundle as it stands.
     */
    private enum FragmentTag implements Parcelable {
        EDIT_CONTACT("contact_edit_tag"), CREATE_CONTACT("create_contact_tag"), LIST_CONTACT(
                "contact_list_tag"), OUTGOING_EMAIL_WHITELIST("outgoing_email_whitelist");

        private String label;

        FragmentTag(String label) {
            this.label = label;
        }

        /**
         * The label, not the constant name, is the tag string given to the FragmentManager, so
         * restoreState must look fragments up with toString().
         */
        public String toString() {
            return label;
        };

        // Parcelable methods
        public int describeContents() {
            return 0;
        }

        // Used for persisting instance state on a bundle
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the constant name rather than the label, because createFromParcel rebuilds it
            // with valueOf, which only accepts names such as "LIST_CONTACT".
            dest.writeString(name());
        }

        public static final Parcelable.Creator<FragmentTag> CREATOR = new Parcelable.Creator<FragmentTag>() {
            public FragmentTag createFromParcel(Parcel in) {
                return FragmentTag.valueOf(in.readString());
            }

            public FragmentTag[] newArray(int size) {
                return new FragmentTag[size];
            }
        };
    }

    /**
     * Screen now shown; null until the first showFragment call or a restore.
     */
    private FragmentTag currentTag;

    /**
     * Cache of fragments by screen, so the list fragment can be reused instead of rebuilt and the
     * current one can be reached for back and up handling.
     */
    private Map<FragmentTag, Fragment> fragmentsByTag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be created before restoreState, which fills it.
        fragmentsByTag = new HashMap<FragmentTag, Fragment>();

        setContentView(R.layout.activity_contact);

        restoreState(savedInstanceState);

        // A null tag means a fresh start or a saved state with no screen, so the list is shown by
        // default.
        if (currentTag == null) {
            showContactList();
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A tag saved as null comes back null here, which also leads to the default list.
            currentTag = savedInstanceState.getParcelable(KEY_DISPLAYED_FRAGMENTS);
            ArrayList<FragmentTag> tags = savedInstanceState.getParcelableArrayList(KEY_FRAGMENTS_BY_TAG);

            if (tags != null) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                for (FragmentTag tag : tags) {
                    // The FragmentManager recreates its fragments itself; this re-links them to
                    // the cache by label, and tags whose fragment is gone are skipped.
                    Fragment fragment = fragmentManager.findFragmentByTag(tag.toString());
                    if (fragment != null) {
                        fragmentsByTag.put(tag, fragment);
                    }
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_DISPLAYED_FRAGMENTS, currentTag);
        // The key set is copied into an ArrayList because the Bundle API needs one for Parcelable
        // lists.
        outState.putParcelableArrayList(KEY_FRAGMENTS_BY_TAG, new ArrayList<FragmentTag>(fragmentsByTag.keySet()));
    }

    @Override
    public void onCreateContact() {
        showFragment(new CreateContactFragment(), FragmentTag.CREATE_CONTACT);
    }

    @Override
    public void onContactSelected(String name) {
        EditContactFragment fragment = new EditContactFragment();
        Bundle args = new Bundle();
        // EditContactFragment reads the contact to edit from this argument key.
        args.putString("contact_name_to_edit", name);
        fragment.setArguments(args);
        showFragment(fragment, FragmentTag.EDIT_CONTACT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.menuItem_export_contacts:
                exportContacts();
                handled = true;
                break;
            case R.id.menuItem_whitelist:
                showFragment(new WhitelistFragment(), FragmentTag.OUTGOING_EMAIL_WHITELIST);
                handled = true;
                break;
            case android.R.id.home:
                // The up button steps back one level: whitelist to list, form to its own refresh,
                // list up to the email screen.
                if (currentTag == FragmentTag.OUTGOING_EMAIL_WHITELIST) {
                    showContactList();
                    handled = true;
                } else if (currentTag == FragmentTag.CREATE_CONTACT || currentTag == FragmentTag.EDIT_CONTACT) {
                    // Forms that implement Refreshable handle up themselves; otherwise the base
                    // class decides.
                    if (currentFragment() != null && currentFragment() instanceof Refreshable) {
                        ((Refreshable) currentFragment()).refresh();
                        handled = true;
                    } else {
                        handled = super.onOptionsItemSelected(item);
                    }
                } else if (currentTag == FragmentTag.LIST_CONTACT) {
                    // From the list, up goes to the parent email screen.
                    NavUtils.navigateUpTo(this, new Intent(this, EmailActivity.class));
                    handled = true;
                } else {
                    // Every constant is handled above, so only a null currentTag reaches here, and
                    // the press is consumed with no action.
                    handled = true;
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private void showFragment(Fragment fragment, FragmentTag tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        // The label tag is what restoreState later passes to findFragmentByTag.
        transaction.replace(R.id.root_activity_contact, fragment, tag.toString());
        transaction.commit();
        // commit() runs later, but the tag and cache are updated at once, so currentFragment()
        // already sees the new screen.
        currentTag = tag;
        // Replacing an entry keeps one fragment per screen, so a second edit overwrites the first
        // in the cache.
        fragmentsByTag.put(tag, fragment);
    }

    @Override
    public void onContactSaved() {
        showContactList();
    }

    @Override
    public void onContactSaved2() {
        showContactList();
    }

    private void showContactList() {
        // Reuses the cached list fragment if there is one, keeping its state; otherwise a new one
        // is built and cached by showFragment.
        Fragment fragment = fragmentsByTag.get(FragmentTag.LIST_CONTACT);
        if (fragment != null) {
            showFragment(fragment, FragmentTag.LIST_CONTACT);
        }
        else {
            showFragment(new ContactListFragment(), FragmentTag.LIST_CONTACT);
        }
    }

    @Override
    public void onContactDeleted() {
        showContactList();
    }

    private void exportContacts() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.export_contact);
        dialogBuilder.setMessage(R.string.admin_export_contact_details);

        dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // exportToCsv returns whether the export worked, and that picks the success or
                // failure toast.
                if (ContactDbUtil.exportToCsv(ContactActivity.this)) {
                    Toast.makeText(ContactActivity.this, R.string.admin_export_contact_success, Toast.LENGTH_LONG)
                            .show();
                } else {
                    Toast.makeText(ContactActivity.this, R.string.admin_export_contact_fail, Toast.LENGTH_LONG).show();
                }
            }

        });
        // "No" only closes the dialog.
        dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        dialogBuilder.show();
    }

    @Override
    public void onExportContacts() {
        exportContacts();
    }

    @Override
    public void onWhitelistToggle() {
        showFragment(new WhitelistFragment(), FragmentTag.OUTGOING_EMAIL_WHITELIST);
    }

    @Override
    public void onBackPressed() {
        // A fragment that implements OnCompleteListener takes over back handling entirely, and the
        // activity does nothing more.
        if (currentFragment() != null && currentFragment() instanceof OnCompleteListener) {
            ((OnCompleteListener) currentFragment()).onComplete();
        } else {
            // Manually handle whitelist, override default back behavior of exiting
            if (currentTag == FragmentTag.OUTGOING_EMAIL_WHITELIST) {
                // Back from the whitelist returns to the list instead of leaving the activity.
                showContactList();
            } else {
                super.onBackPressed();
            }
        }
    }

    private Fragment currentFragment() {
        // Returns null when currentTag is null or the screen was never cached.
        return fragmentsByTag.get(currentTag);
    }

    @Override
    public void onDiscardRequested() {
        showContactList();
    }

    @Override
    public void onEditDiscarded() {
        showContactList();
    }

}
