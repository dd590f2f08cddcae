/*
 * Hosts the email compose screen: onCreate turns on the action bar's up arrow, inflates the layout
 * and keeps the fragment found in it, and a back press hands control to that fragment when its
 * text was edited.
 */
package com.belvaren.ui;

import android.os.Bundle;

import com.belvaren.demo.R;
import com.belvaren.ui.fragment.EmailComposeFragment;
import com.belvaren.ui.fragment.OnCompleteListener;

public class EmailComposeActivity extends WeatherBaseActivity {

    private static final String TAG = EmailComposeActivity.class.getSimpleName();
    EmailComposeFragment composeFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onCancelFilters();

        setContentView(R.layout.activity_email_compose);
        // Null if the layout has no fragment with this id, in which case back just finishes.
        composeFragment = (EmailComposeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_email_composeOrRead);
    }

    public void onCancelFilters() {

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackPressed() {

        // Unedited text, or no fragment, closes the screen directly.
        if (composeFragment != null && composeFragment.isTextChanged() && composeFragment instanceof OnCompleteListener) {

            composeFragment.onComplete();

        } else {
            finish();
        }
    }
}
