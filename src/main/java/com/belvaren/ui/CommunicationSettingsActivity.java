package com.belvaren.ui;

import android.os.Bundle;

import com.belvaren.demo.R;
import com.belvaren.ui.fragment.CommunicationSettingsFragment;

/**
 * Hosts CommunicationSettingsFragment (pairing and connecting the beacon) outside registration.
 */
public class CommunicationSettingsActivity extends WeatherBaseActivity implements
        CommunicationSettingsFragment.ThoriumConnectedListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_communicationsettings);
    }

    /**
     * The fragment shows the connection itself; unlike registration, no step here waits for it.
     */
    @Override
    public void onCancelFilters() {
    }
}
